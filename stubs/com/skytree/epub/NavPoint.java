/*
 * Stand-in for com.skytree.epub.NavPoint of the SkyEpub EPUB engine (no registry serves it): one
 * entry of the book's table of contents (toc.ncx). sourcePath is relative to the folder of the
 * OPF (OEBPS/), chapterIndex is the spine index of sourcePath, depth is 0 for top-level entries.
 * The app builds these too (ReadUtils.loadChapters), so the fields are public and writable.
 */
package com.skytree.epub;

public class NavPoint {
	public String text;
	public String sourcePath;
	public String identifier;
	public int index;
	public int chapterIndex;
	public int depth;

	public NavPoint() {
	}
}
