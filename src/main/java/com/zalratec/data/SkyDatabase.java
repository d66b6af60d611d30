/*
 * Wraps one SQLite file holding the four tables that onCreate makes, and gives the reader typed
 * reads and writes over them. Each fetch runs a parameterised query, copies the cursor's rows into
 * the reader engine's objects and closes the cursor before returning. Each write builds
 * ContentValues and inserts, updates or deletes through the helper's writable database. A bookmark
 * is found by position, not by row code: a page counts as bookmarked when a stored row lies within
 * half a page of it, and toggleBookmark builds on that lookup. Highlights are matched by their
 * text range, and paging and the single settings row are upserted by replacing on their key.
 */
package com.zalratec.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.skytree.epub.Highlight;
import com.skytree.epub.Highlights;
import com.skytree.epub.PageInformation;
import com.skytree.epub.PagingInformation;

import java.util.ArrayList;

/**
 * The reader's SQLite store: bookmarks (PageInformation) and highlights/notes (Highlight) per book
 * code, the page count of each chapter, and the display settings. A datetime left empty marks a
 * bookmark or note not uploaded yet (BookSyncManager); a bookmark's pageIndex and a highlight's
 * style hold the server's id.
 */
public class SkyDatabase extends SQLiteOpenHelper {

	/**
	 * Name of the database file in the app's private database folder; a different name opens a
	 * new, empty store.
	 */
	private static final String DB_NAME = "sky_reader.db";
	/**
	 * Passed to SQLiteOpenHelper, which calls onUpgrade when the stored file has a lower version.
	 */
	private static final int DB_VERSION = 1;

	/**
	 * The file is created or opened on the first getReadableDatabase or getWritableDatabase call
	 * below, not here.
	 */
	public SkyDatabase(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// A bookmark keeps its page position both within its chapter, which getBookmarkCode
		// compares, and within the book, which orders fetchBookmarks.
		db.execSQL("CREATE TABLE Bookmark (code INTEGER PRIMARY KEY AUTOINCREMENT, bookCode INTEGER, chapterIndex INTEGER,"
				+ " pagePositionInChapter REAL, pagePositionInBook REAL, chapterTitle TEXT, pageIndexInBook INTEGER,"
				+ " pageDescription TEXT, datetime TEXT, pageIndex INTEGER)");
		// Nothing makes a text range unique, so updateHighlight and deleteHighlight act on every
		// row that has the same range.
		db.execSQL("CREATE TABLE Highlight (code INTEGER PRIMARY KEY AUTOINCREMENT, bookCode INTEGER, chapterIndex INTEGER,"
				+ " startIndex INTEGER, startOffset INTEGER, endIndex INTEGER, endOffset INTEGER, color INTEGER,"
				+ " text TEXT, note TEXT, isNote INTEGER, datetime TEXT, pagePositionInBook REAL, style INTEGER)");
		// The composite key lets insertPagingInformation replace a chapter's page count instead of
		// adding a second row.
		db.execSQL("CREATE TABLE Paging (bookCode INTEGER, chapterIndex INTEGER, numberOfPagesInChapter INTEGER,"
				+ " PRIMARY KEY (bookCode, chapterIndex))");
		// Settings live in one row, id 1, which fetchSetting reads and updateSetting replaces.
		db.execSQL("CREATE TABLE Setting (id INTEGER PRIMARY KEY, background INTEGER, fontSize INTEGER, lineSpacing INTEGER)");
	}

	/**
	 * onCreate runs only when the file is new, so any table change shipped with a higher
	 * DB_VERSION has to be applied here for existing installs.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	// ---------------------------------------------------------------- bookmarks

	public ArrayList<PageInformation> fetchBookmarks(int bookCode) {
		// Rows are ordered by pagePositionInBook, so the list runs from the start of the book; an
		// unknown book gives an empty list, not null.
		ArrayList<PageInformation> list = new ArrayList<PageInformation>();
		Cursor c = getReadableDatabase().rawQuery("SELECT * FROM Bookmark WHERE bookCode=? ORDER BY pagePositionInBook",
				new String[] { String.valueOf(bookCode) });
		while (c.moveToNext()) {
			list.add(readBookmark(c));
		}
		c.close();
		return list;
	}

	/**
	 * Always adds a row, even for a page that is already bookmarked; toggleBookmark checks first.
	 */
	public void insertBookmark(PageInformation pi) {
		ContentValues values = new ContentValues();
		values.put("bookCode", pi.bookCode);
		values.put("chapterIndex", pi.chapterIndex);
		values.put("pagePositionInChapter", pi.pagePositionInChapter);
		values.put("pagePositionInBook", pi.pagePositionInBook);
		values.put("chapterTitle", pi.chapterTitle);
		values.put("pageIndexInBook", pi.pageIndexInBook);
		values.put("pageDescription", pi.pageDescription);
		// A null datetime is stored as the empty not-uploaded marker, so this column never holds
		// NULL.
		values.put("datetime", pi.datetime == null ? "" : pi.datetime);
		values.put("pageIndex", pi.pageIndex);
		// The new row's code comes from AUTOINCREMENT and is not written back into pi.
		getWritableDatabase().insert("Bookmark", null, values);
	}

	/** Removes the page's bookmark when it has one, else bookmarks it. */
	public void toggleBookmark(PageInformation pi) {
		int code = getBookmarkCode(pi);
		// Example: pi at position 0.42 in a 10-page chapter matches a stored 0.40, since 0.02 <
		// 0.05, and that row is deleted.
		if (code > -1) {
			deleteBookmarkByCode(code);
		} else {
			insertBookmark(pi);
		}
	}

	/**
	 * Uses the same lookup as toggleBookmark, so a page reported as bookmarked is exactly the one
	 * the toggle would delete.
	 */
	public boolean isBookmarked(PageInformation pi) {
		return getBookmarkCode(pi) > -1;
	}

	/**
	 * The code of the bookmark on pi's page: same book and chapter, and a position in the chapter
	 * within half a page of pi's. -1 when there is none.
	 */
	public int getBookmarkCode(PageInformation pi) {
		// Half of one page's share of the chapter: with 20 pages it is 0.5 / 20 = 0.025. When the
		// page count is 0 or less, the tolerance shrinks to 0.000001, which in effect needs the
		// same position, and no division by zero happens.
		double halfPage = pi.numberOfPagesInChapter > 0 ? 0.5 / pi.numberOfPagesInChapter : 0.000001;
		// Arguments are bound as strings, so CAST makes SQLite compare them as numbers; when
		// several rows lie in range, the first one returned is used.
		Cursor c = getReadableDatabase().rawQuery(
				"SELECT code FROM Bookmark WHERE bookCode=? AND chapterIndex=?"
						+ " AND ABS(pagePositionInChapter-CAST(? AS REAL))<CAST(? AS REAL)",
				new String[] { String.valueOf(pi.bookCode), String.valueOf(pi.chapterIndex),
						String.valueOf(pi.pagePositionInChapter), String.valueOf(halfPage) });
		// -1 means no match; AUTOINCREMENT codes start at 1, so a real code never equals it.
		int code = c.moveToFirst() ? c.getInt(0) : -1;
		c.close();
		return code;
	}

	/**
	 * Both the book and the code must match, so a code that belongs to another book gives null.
	 */
	public PageInformation getBookmarkByCode(int bookCode, int code) {
		Cursor c = getReadableDatabase().rawQuery("SELECT * FROM Bookmark WHERE bookCode=? AND code=?",
				new String[] { String.valueOf(bookCode), String.valueOf(code) });
		PageInformation pi = c.moveToFirst() ? readBookmark(c) : null;
		c.close();
		return pi;
	}

	/**
	 * Deletes by row code alone, without checking bookCode.
	 */
	public void deleteBookmarkByCode(int code) {
		getWritableDatabase().delete("Bookmark", "code=?", new String[] { String.valueOf(code) });
	}

	/** Deletes every bookmark of the book. */
	public void resetBookmarkByCode(int bookCode) {
		// Removes the book's rows whatever their datetime, uploaded or not.
		getWritableDatabase().delete("Bookmark", "bookCode=?", new String[] { String.valueOf(bookCode) });
	}

	/**
	 * Columns are found by name, so the column order of SELECT * does not matter; the cursor must
	 * already be on a row. numberOfPagesInChapter is not stored and is left unset.
	 */
	private PageInformation readBookmark(Cursor c) {
		PageInformation pi = new PageInformation();
		pi.code = c.getInt(c.getColumnIndex("code"));
		pi.bookCode = c.getInt(c.getColumnIndex("bookCode"));
		pi.chapterIndex = c.getInt(c.getColumnIndex("chapterIndex"));
		pi.pagePositionInChapter = c.getDouble(c.getColumnIndex("pagePositionInChapter"));
		pi.pagePositionInBook = c.getDouble(c.getColumnIndex("pagePositionInBook"));
		pi.chapterTitle = c.getString(c.getColumnIndex("chapterTitle"));
		pi.pageIndexInBook = c.getInt(c.getColumnIndex("pageIndexInBook"));
		pi.pageDescription = c.getString(c.getColumnIndex("pageDescription"));
		pi.datetime = c.getString(c.getColumnIndex("datetime"));
		pi.pageIndex = c.getInt(c.getColumnIndex("pageIndex"));
		return pi;
	}

	// ---------------------------------------------------------------- highlights and notes

	/** Every highlight and note of the book, in reading order. */
	public Highlights fetchAllHighlights(int bookCode) {
		return queryHighlights("bookCode=?", new String[] { String.valueOf(bookCode) });
	}

	/**
	 * Only the one chapter's rows, in the same start order as fetchAllHighlights.
	 */
	public Highlights fetchHighlights(int bookCode, int chapterIndex) {
		return queryHighlights("bookCode=? AND chapterIndex=?",
				new String[] { String.valueOf(bookCode), String.valueOf(chapterIndex) });
	}

	public void insertHighlight(Highlight h) {
		// Starts from the colour, note and isNote columns shared with updateHighlight, then adds
		// the range and the fields that an update never changes.
		ContentValues values = highlightValues(h);
		values.put("bookCode", h.bookCode);
		values.put("chapterIndex", h.chapterIndex);
		values.put("startIndex", h.startIndex);
		values.put("startOffset", h.startOffset);
		values.put("endIndex", h.endIndex);
		values.put("endOffset", h.endOffset);
		values.put("text", h.text);
		values.put("pagePositionInBook", h.pagePositionInBook);
		// A null datetime becomes the empty not-uploaded marker, as for bookmarks.
		values.put("datetime", h.datetime == null ? "" : h.datetime);
		values.put("style", h.style);
		// The row code is not written back, so h.code keeps its old value until the highlight is
		// fetched again.
		getWritableDatabase().insert("Highlight", null, values);
	}

	/** Stores h's colour and note on the stored highlight that covers the same text. */
	public void updateHighlight(Highlight h) {
		// Only color, note and isNote change; the range, text, datetime and style stay as stored.
		getWritableDatabase().update("Highlight", highlightValues(h), SAME_TEXT, sameText(h));
	}

	/** Deletes the stored highlight that covers the same text as h (h may be a copy). */
	public void deleteHighlight(Highlight h) {
		getWritableDatabase().delete("Highlight", SAME_TEXT, sameText(h));
	}

	public void deleteHighlightByCode(int code) {
		// Deletes one row by its code, without checking bookCode.
		getWritableDatabase().delete("Highlight", "code=?", new String[] { String.valueOf(code) });
	}

	public void resetHighlightsByBookCode(int bookCode) {
		// Clears every highlight and note of the book, uploaded or not.
		getWritableDatabase().delete("Highlight", "bookCode=?", new String[] { String.valueOf(bookCode) });
	}

	/**
	 * WHERE clause naming a text range; sameText fills its six placeholders in the same order.
	 */
	private static final String SAME_TEXT = "bookCode=? AND chapterIndex=? AND startIndex=? AND startOffset=?"
			+ " AND endIndex=? AND endOffset=?";

	private static String[] sameText(Highlight h) {
		return new String[] { String.valueOf(h.bookCode), String.valueOf(h.chapterIndex), String.valueOf(h.startIndex),
				String.valueOf(h.startOffset), String.valueOf(h.endIndex), String.valueOf(h.endOffset) };
	}

	/**
	 * The three columns that an update may change; isNote is stored as 1 or 0 because SQLite has
	 * no boolean type.
	 */
	private static ContentValues highlightValues(Highlight h) {
		ContentValues values = new ContentValues();
		values.put("color", h.color);
		values.put("note", h.note);
		values.put("isNote", h.isNote ? 1 : 0);
		return values;
	}

	/**
	 * where is pasted into the SQL as it is, so every value in it must be a ? placeholder bound
	 * through args.
	 */
	private Highlights queryHighlights(String where, String[] args) {
		Highlights highlights = new Highlights();
		Cursor c = getReadableDatabase().rawQuery(
				"SELECT * FROM Highlight WHERE " + where + " ORDER BY chapterIndex, startIndex, startOffset", args);
		while (c.moveToNext()) {
			Highlight h = new Highlight();
			h.code = c.getInt(c.getColumnIndex("code"));
			h.bookCode = c.getInt(c.getColumnIndex("bookCode"));
			h.chapterIndex = c.getInt(c.getColumnIndex("chapterIndex"));
			h.startIndex = c.getInt(c.getColumnIndex("startIndex"));
			h.startOffset = c.getInt(c.getColumnIndex("startOffset"));
			h.endIndex = c.getInt(c.getColumnIndex("endIndex"));
			h.endOffset = c.getInt(c.getColumnIndex("endOffset"));
			h.color = c.getInt(c.getColumnIndex("color"));
			h.text = c.getString(c.getColumnIndex("text"));
			h.note = c.getString(c.getColumnIndex("note"));
			// Any non-zero stored value reads back as true.
			h.isNote = c.getInt(c.getColumnIndex("isNote")) != 0;
			h.datetime = c.getString(c.getColumnIndex("datetime"));
			h.pagePositionInBook = c.getDouble(c.getColumnIndex("pagePositionInBook"));
			h.style = c.getInt(c.getColumnIndex("style"));
			highlights.addHighlight(h);
		}
		c.close();
		return highlights;
	}

	// ---------------------------------------------------------------- paging cache

	public void insertPagingInformation(PagingInformation pgi) {
		// Calling this again for the same chapter keeps one row, holding the latest count.
		ContentValues values = new ContentValues();
		values.put("bookCode", pgi.bookCode);
		values.put("chapterIndex", pgi.chapterIndex);
		values.put("numberOfPagesInChapter", pgi.numberOfPagesInChapter);
		getWritableDatabase().insertWithOnConflict("Paging", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** The stored paging of key's book and chapter, or null. */
	public PagingInformation fetchPagingInformation(PagingInformation key) {
		// Only key's bookCode and chapterIndex are read.
		Cursor c = getReadableDatabase().rawQuery(
				"SELECT numberOfPagesInChapter FROM Paging WHERE bookCode=? AND chapterIndex=?",
				new String[] { String.valueOf(key.bookCode), String.valueOf(key.chapterIndex) });
		PagingInformation pgi = null;
		if (c.moveToFirst()) {
			// A new object carries the key's book and chapter plus the stored count; no other
			// field of key is copied.
			pgi = new PagingInformation();
			pgi.bookCode = key.bookCode;
			pgi.chapterIndex = key.chapterIndex;
			pgi.numberOfPagesInChapter = c.getInt(0);
		}
		c.close();
		return pgi;
	}

	// ---------------------------------------------------------------- settings

	/** The stored settings, or unset ones (-1). */
	public SkySetting fetchSetting() {
		// Every field starts at -1, so a missing row gives not-set values rather than null.
		SkySetting setting = new SkySetting();
		// Reads only row 1, the one that updateSetting writes.
		Cursor c = getReadableDatabase().rawQuery("SELECT background, fontSize, lineSpacing FROM Setting WHERE id=1", null);
		if (c.moveToFirst()) {
			setting.background = c.getInt(0);
			setting.fontSize = c.getInt(1);
			setting.lineSpacing = c.getInt(2);
		}
		c.close();
		return setting;
	}

	public void updateSetting(SkySetting setting) {
		ContentValues values = new ContentValues();
		// Fixing id at 1 makes CONFLICT_REPLACE overwrite the single settings row instead of
		// adding another.
		values.put("id", 1);
		values.put("background", setting.background);
		values.put("fontSize", setting.fontSize);
		values.put("lineSpacing", setting.lineSpacing);
		getWritableDatabase().insertWithOnConflict("Setting", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
}
