package com.daltezo;

interface StartupDataLoaderInterface {
	// required callbacks
	public void beginLoading();

	// the real load data work goes here
	public void doLoading();

	public void finishLoading();
}
