/*
 * Stand-in for com.skytree.epub.ClickListener of the SkyEpub EPUB engine (no registry serves it). It declares
 * exactly the methods the app implements (without @Override), so the app's classes can implement it.
 */
package com.skytree.epub;

public interface ClickListener {
	public void onClick(int x, int y);

	public void onImageClicked(int x, int y, String src);

	public void onLinkClicked(int x, int y, String href);

	public boolean ignoreLink(int x, int y, String href);

	public void onLinkForLinearNoClicked(int x, int y, String href);

	public void onIFrameClicked(int x, int y, String src);

	public void onVideoClicked(int x, int y, String src);

	public void onAudioClicked(int x, int y, String src);
}
