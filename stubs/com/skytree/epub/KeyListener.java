/*
 * Stand-in for com.skytree.epub.KeyListener of the SkyEpub EPUB engine (no registry serves it). It declares
 * exactly the methods the app implements (without @Override), so the app's classes can implement it.
 */
package com.skytree.epub;

public interface KeyListener {
	public String getKeyForEncryptedData(String uuidForContent, String contentName, String uuidForEpub);

	public Book getBook();
}
