/*
 * Stand-in for com.skytree.epub.MediaOverlayListener of the SkyEpub EPUB engine (no registry serves it). It declares
 * exactly the methods the app implements (without @Override), so the app's classes can implement it.
 */
package com.skytree.epub;

public interface MediaOverlayListener {
	public void onParallelStarted(Parallel parallel);

	public void onParallelEnded(Parallel parallel);

	public void onParallelsEnded();
}
