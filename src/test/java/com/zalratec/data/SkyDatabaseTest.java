/*
 * Checks SkyDatabase's bookmark and highlight storage in the Robolectric application's database,
 * with a new SkyDatabase made before each test. Two helpers build pages and highlights with the
 * book code fixed at 42, so each test varies only the chapter, the position or the colour. The
 * tests show a bookmark matched by chapter and position and a highlight matched by its range,
 * whatever its colour.
 */
package com.zalratec.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.skytree.epub.Highlight;
import com.skytree.epub.Highlights;
import com.skytree.epub.PageInformation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SkyDatabaseTest {

	private SkyDatabase mDb;

	@Before
	public void setUp() {
		mDb = new SkyDatabase(RuntimeEnvironment.getApplication());
	}

	/**
	 * The page count and description are the same for every page, so only the chapter and position
	 * tell bookmarks apart.
	 */
	private static PageInformation page(int chapter, double position) {
		PageInformation pi = new PageInformation();
		pi.bookCode = 42;
		pi.chapterIndex = chapter;
		pi.pagePositionInChapter = position;
		pi.numberOfPagesInChapter = 4;
		pi.pageDescription = "第一页";
		return pi;
	}

	private static Highlight highlight(int color) {
		Highlight h = new Highlight();
		h.bookCode = 42;
		h.chapterIndex = 3;
		h.startIndex = 5;
		h.startOffset = 2;
		h.endIndex = 5;
		h.endOffset = 20;
		h.color = color;
		h.text = "划线的文字";
		return h;
	}

	@Test
	public void bookmarkIsFoundToggledAndDeleted() {
		mDb.toggleBookmark(page(2, 0.5));
		assertTrue(mDb.isBookmarked(page(2, 0.5)));
		// Changing either the position (0.75) or the chapter (1) misses, so both must match.
		assertFalse(mDb.isBookmarked(page(2, 0.75)));
		assertFalse(mDb.isBookmarked(page(1, 0.5)));
		int code = mDb.getBookmarkCode(page(2, 0.5));
		assertEquals("第一页", mDb.getBookmarkByCode(42, code).pageDescription);
		assertEquals(1, mDb.fetchBookmarks(42).size());

		// A bookmark read back from the list toggles off too.
		mDb.toggleBookmark(mDb.fetchBookmarks(42).get(0));
		assertFalse(mDb.isBookmarked(page(2, 0.5)));

		// insertBookmark adds without toggling. deleteBookmarkByCode removes the row whose code
		// getBookmarkCode finds for the page.
		mDb.insertBookmark(page(2, 0.5));
		mDb.deleteBookmarkByCode(mDb.getBookmarkCode(page(2, 0.5)));
		assertEquals(0, mDb.fetchBookmarks(42).size());
	}

	@Test
	public void highlightIsFoundUpdatedAndDeletedByItsFields() {
		mDb.insertHighlight(highlight(0xFFFF0000));
		assertEquals(1, mDb.fetchHighlights(42, 3).getSize());
		assertEquals(0, mDb.fetchHighlights(42, 4).getSize());

		// A copy with the same range changes and deletes the stored one.
		Highlight copy = highlight(0xFF00FF00);
		copy.note = "批注";
		copy.isNote = true;
		mDb.updateHighlight(copy);
		Highlights all = mDb.fetchAllHighlights(42);
		assertEquals(1, all.getSize());
		assertEquals(0xFF00FF00, all.getHighlight(0).color);
		assertTrue(all.getHighlight(0).isNote);

		// highlight(0) has the same range but colour 0, and it still deletes the stored green one,
		// so deletion matches on the range alone.
		mDb.deleteHighlight(highlight(0));
		assertEquals(0, mDb.fetchAllHighlights(42).getSize());
	}
}
