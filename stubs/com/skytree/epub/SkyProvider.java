/*
 * Stand-in for com.skytree.epub.SkyProvider of the SkyEpub EPUB engine (a commercial library no
 * registry serves). ReflowableControl reads every file of the book through getContentData, so a
 * subclass (the app's EpubContentProvider) can decrypt what it returns.
 */
package com.skytree.epub;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class SkyProvider {
	public SkyProvider() {
	}

	/**
	 * Returns the file baseDirectory + "/" + contentPath as an open stream. A file that cannot be
	 * opened gives a ContentData with no stream and length 0.
	 */
	public ContentData getContentData(String baseDirectory, String contentPath) {
		ContentData data = new ContentData();
		File file = new File(baseDirectory + "/" + contentPath);
		try {
			data.inputStream = new FileInputStream(file);
			data.contentLength = file.length();
		} catch (IOException e) {
			data.inputStream = null;
			data.contentLength = 0;
		}
		return data;
	}

	/** The control hands over its Book; the stand-in reads no EPUB-encrypted content, so keeps none. */
	public void setBook(Book book) {
	}

	/** The stand-in reads no EPUB-encrypted content, so it never asks for a key. */
	public void setKeyListener(KeyListener keyListener) {
	}
}
