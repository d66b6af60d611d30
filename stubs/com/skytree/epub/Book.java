/*
 * Stand-in for com.skytree.epub.Book of the SkyEpub EPUB engine (no registry serves it). The app
 * only passes it along (KeyListener.getBook, SkyProvider.setBook), so it has no members.
 */
package com.skytree.epub;

public class Book {
}
