/*
 * Stand-in for com.skytree.epub.SearchListener of the SkyEpub EPUB engine (no registry serves it). It declares
 * exactly the methods the app implements (without @Override), so the app's classes can implement it.
 */
package com.skytree.epub;

public interface SearchListener {
	public void onKeySearched(SearchResult searchResult);

	public void onSearchFinishedForChapter(SearchResult searchResult);

	public void onSearchFinished(SearchResult searchResult);
}
