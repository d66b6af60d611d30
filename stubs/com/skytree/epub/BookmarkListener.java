/*
 * Stand-in for com.skytree.epub.BookmarkListener of the SkyEpub EPUB engine (no registry serves it). It declares
 * exactly the methods the app implements (without @Override), so the app's classes can implement it.
 */
package com.skytree.epub;

import android.graphics.Bitmap;
import android.graphics.Rect;

public interface BookmarkListener {
	public boolean isBookmarked(PageInformation pageInformation);

	public Rect getBookmarkRect(boolean isBookmarked);

	public Bitmap getBookmarkBitmap(boolean isBookmarked);

	public void onBookmarkHit(PageInformation pageInformation, boolean isBookmarked);
}
