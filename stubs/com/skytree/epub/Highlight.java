/*
 * Stand-in for com.skytree.epub.Highlight of the SkyEpub EPUB engine (no registry serves it): a
 * highlight or note. The app stores it in its own database and reuses style as the server's note
 * id, so every field is public and writable.
 */
package com.skytree.epub;

public class Highlight {
	public int bookCode;
	public int code;
	public int chapterIndex;
	public int startIndex;
	public int startOffset;
	public int endIndex;
	public int endOffset;
	public int color;
	public int style;
	public String text;
	public String note;
	public String datetime;
	public boolean isNote;
	public double pagePositionInBook;

	public Highlight() {
	}
}
