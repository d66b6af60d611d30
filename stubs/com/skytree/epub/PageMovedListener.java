/*
 * Stand-in for com.skytree.epub.PageMovedListener of the SkyEpub EPUB engine (no registry serves it). It declares
 * exactly the methods the app implements (without @Override), so the app's classes can implement it.
 */
package com.skytree.epub;

public interface PageMovedListener {
	public void onPageMoved(PageInformation pageInformation);

	public void onChapterLoaded(int chapterIndex);

	/** A turn past an end of the book: isFirst is true at the first page, false at the last. */
	public void onFailedToMove(boolean isFirst);
}
