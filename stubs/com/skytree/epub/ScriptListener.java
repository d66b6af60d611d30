/*
 * Stand-in for com.skytree.epub.ScriptListener of the SkyEpub EPUB engine (no registry serves it). It declares
 * exactly the methods the app implements (without @Override), so the app's classes can implement it.
 */
package com.skytree.epub;

public interface ScriptListener {
	public String getScriptForChapter(int chapterIndex);

	public String getStyleForChapter(int chapterIndex);
}
