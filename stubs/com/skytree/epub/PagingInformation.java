/*
 * Stand-in for com.skytree.epub.PagingInformation of the SkyEpub EPUB engine (no registry serves
 * it): the page count of one chapter, which the app caches in its SkyDatabase keyed by bookCode
 * and chapterIndex. The stand-in control shows one page per chapter and never pages the book, so
 * it never makes one.
 */
package com.skytree.epub;

public class PagingInformation {
	public int bookCode;
	public int chapterIndex;
	public int numberOfPagesInChapter;
}
