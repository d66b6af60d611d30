/*
 * Stand-in for com.skytree.epub.PageInformation of the SkyEpub EPUB engine (no registry serves
 * it): where a page is in the book. The app also keeps bookmarks in it (code, datetime and, for
 * the server id, pageIndex), so every field is public and writable.
 */
package com.skytree.epub;

public class PageInformation {
	public int bookCode;
	public int code;
	public int chapterIndex;
	public int numberOfChaptersInBook;
	public int pageIndex;
	public int numberOfPagesInChapter;
	public int pageIndexInBook;
	public int numberOfPagesInBook;
	public int firstCharacterOffsetInPage;
	public int textLengthInPage;
	public int startIndex;
	public double pagePositionInChapter;
	public double pagePositionInBook;
	public String chapterTitle;
	public String pageDescription;
	public String datetime;

	public PageInformation() {
	}
}
