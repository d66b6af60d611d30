/*
 * Stand-in for com.skytree.epub.SearchResult of the SkyEpub EPUB engine (no registry serves it):
 * one hit of ReflowableControl.searchKey, or the summary of a chapter or of the whole search.
 * text is the hit with a little of the text around it; startOffset is the hit's character offset
 * in the chapter's text.
 */
package com.skytree.epub;

public class SearchResult {
	public String text;
	public String chapterTitle;
	public String nodeName;
	public int startOffset;
	public int numberOfSearchedInChapter;
	/** The chapter of the hit, for gotoPageBySearchResult; the app does not read it. */
	int chapterIndex;
}
