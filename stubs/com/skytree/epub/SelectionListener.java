/*
 * Stand-in for com.skytree.epub.SelectionListener of the SkyEpub EPUB engine (no registry serves it). It declares
 * exactly the methods the app implements (without @Override), so the app's classes can implement it.
 */
package com.skytree.epub;

import android.graphics.Rect;

public interface SelectionListener {
	public void selectionStarted(Highlight highlight, Rect startRect, Rect endRect);

	public void selectionChanged(Highlight highlight, Rect startRect, Rect endRect);

	public void selectionEnded(Highlight highlight, Rect startRect, Rect endRect);

	public void selectionCancelled();
}
