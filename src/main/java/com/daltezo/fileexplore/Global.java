package com.daltezo.fileexplore;

/**
 * Paths shared by the file browser.
 */
public class Global {

	/** The browser's top folder: external storage when mounted (set by FileExploreActivity), else "/". */
	public static String ROOT_PATH = "/";
}
