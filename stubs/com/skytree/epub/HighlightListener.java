/*
 * Stand-in for com.skytree.epub.HighlightListener of the SkyEpub EPUB engine (no registry serves it). It declares
 * exactly the methods the app implements (without @Override), so the app's classes can implement it.
 */
package com.skytree.epub;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

public interface HighlightListener {
	public Highlights getHighlightsForChapter(int chapterIndex);

	public void onHighlightInserted(Highlight highlight);

	public void onHighlightUpdated(Highlight highlight);

	public void onHighlightDeleted(Highlight highlight);

	public void onHighlightHit(Highlight highlight, int x, int y, Rect startRect, Rect endRect);

	public void onDrawHighlightRect(Canvas canvas, Highlight highlight, Rect highlightRect);

	public void onDrawCaret(Canvas canvas, Caret caret);

	public Rect getNoteIconRect(int color, int style);

	public Bitmap getNoteIconBitmapForColor(int color, int style);

	public void onNoteIconHit(Highlight highlight);
}
