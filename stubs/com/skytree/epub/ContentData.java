/*
 * Stand-in for com.skytree.epub.ContentData of the SkyEpub EPUB engine (no registry serves it):
 * one file of the book as SkyProvider.getContentData hands it to the engine.
 */
package com.skytree.epub;

import java.io.InputStream;

public class ContentData {
	public InputStream inputStream;
	public long contentLength;
}
