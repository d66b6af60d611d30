/*
 * Stand-in for com.skytree.epub.Setting of the SkyEpub EPUB engine (no registry serves it): the
 * engine's debug switch and log tag.
 */
package com.skytree.epub;

public class Setting {
	public static boolean isDebug() {
		return false;
	}

	public static String getTag() {
		return "SkyEpub";
	}
}
