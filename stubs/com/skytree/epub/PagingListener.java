/*
 * Stand-in for com.skytree.epub.PagingListener of the SkyEpub EPUB engine (no registry serves it). It declares
 * exactly the methods the app implements (without @Override), so the app's classes can implement it.
 */
package com.skytree.epub;

public interface PagingListener {
	public void onPagingStarted(int bookCode);

	public void onPaged(PagingInformation pagingInformation);

	public void onPagingFinished(int bookCode);

	public int getNumberOfPagesForPagingInformation(PagingInformation pagingInformation);
}
