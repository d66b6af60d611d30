/*
 * Drives the reader end to end through ReaderTestCase. Each test starts the app, opens a book from
 * the bookstore and acts on the reader with swipes, taps, key events and clicks, then checks the
 * page counter, chapter name, toasts, page HTML, dialogs and window flags. Robolectric runs no
 * script and draws no frames, so pageShown, pageTextToApp and drawerFrames are called wherever the
 * reader waits on its WebView or on its drawer's slide. Screens the reader starts are built from
 * the intent it started. The reader's controller is paused while such a screen is in front and
 * resumed after it is destroyed.
 */
package com.zalratec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.daltezo.R;
import com.model.CacheHandler;
import com.tts.SpeechManager;
import com.zalratec.data.SkyDatabase;
import com.zalratec.data.SpeechSetting;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * J79, J80, J84, J86, J88, J89: reading a free EPUB (山居笔记: 春, 夏, 秋) without logging in; J94: a PDF; J82's
 * error (an empty note).
 */
public class ReaderJobsTest extends ReaderTestCase {

	@Test
	public void pagesTurnAndContentsAndSearchJump() throws Exception {
		// main must be set before open, because ReaderTestCase.details takes the bookstore
		// fragment from it.
		main = startApp();
		// open returns only after pageShown has seen a page count above zero, so the counters
		// checked below are already filled.
		EpubBookActivity reader = open("1");
		assertEquals("1/3", text(reader, R.id.tv_page));
		assertEquals("春", text(reader, R.id.tv_chapter_name));
		assertEquals("0.00%", text(reader, R.id.tv_read_progress));
		// A backward swipe on the first page turns nothing and only shows the message_first toast.
		swipe(reader.mCoreView, false);
		assertEquals(reader.getString(R.string.message_first), ShadowToast.getTextOfLatestToast());

		// J79: a swipe, the volume keys, taps at the sides, the tool bar's chapter buttons and the seek bar
		// turn the pages
		swipe(reader.mCoreView, true);
		assertEquals("2/3", text(reader, R.id.tv_page));
		assertEquals("夏", text(reader, R.id.tv_chapter_name));
		// Progress is 0.00% on page 1 of 3 and 33.33% on page 2, so it counts the pages before the
		// current one: 1 of 3 is 33.33%.
		assertEquals("33.33%", text(reader, R.id.tv_read_progress));
		// Key events go straight to onKeyDown: volume down turns forward and volume up turns back.
		// The counter is read only after idleFor(50).
		reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		idleFor(50);
		assertEquals("3/3", text(reader, R.id.tv_page));
		reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		idleFor(50);
		assertEquals("2/3", text(reader, R.id.tv_page));
		// A tap 10 px from the left edge turns back and one 10 px from the right edge turns
		// forward. A tap in the middle shows the tool bar instead, so each chapter button below
		// follows such a tap.
		tap(reader.mCoreView, 10, 400);
		assertEquals("1/3", text(reader, R.id.tv_page));
		tap(reader.mCoreView, reader.mCoreView.getWidth() - 10, 400);
		assertEquals("2/3", text(reader, R.id.tv_page));
		tap(reader.mCoreView);
		assertEquals(View.VISIBLE, reader.findViewById(R.id.reader_view_tools).getVisibility());
		reader.findViewById(R.id.btn_up_chapter).performClick();
		idleFor(50);
		assertEquals("春", text(reader, R.id.tv_chapter_name));
		tap(reader.mCoreView);
		reader.findViewById(R.id.btn_next_chapter).performClick();
		idleFor(50);
		assertEquals("夏", text(reader, R.id.tv_chapter_name));
		// The bar's range is 0 to max, so a three-page book gives max 2. The jump is made by
		// calling the listener's onStopTrackingTouch, as a lifted finger would.
		SeekBar bar = (SeekBar) reader.findViewById(R.id.sb_page);
		assertEquals(2, bar.getMax());
		bar.setProgress(2);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		idleFor(50);
		assertEquals("秋", text(reader, R.id.tv_chapter_name));
		swipe(reader.mCoreView, true);
		// On the last page a forward swipe only shows the message_end toast.
		assertEquals(reader.getString(R.string.message_end), ShadowToast.getTextOfLatestToast());

		// J80: the Notes button opens a working drawer; its contents tab lists the chapters and jumps to one
		tap(reader.mCoreView);
		reader.findViewById(R.id.tv_btn_notes).performClick();
		idleFor(50);
		ListView list = (ListView) reader.findViewById(R.id.listView);
		((ViewGroup) reader.findViewById(R.id.tabBarView)).getChildAt(0).performClick();
		// The list carries header views, so its adapter is a HeaderViewListAdapter. Rows are
		// counted on the wrapped adapter: 3, one per chapter.
		ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		assertEquals(3, rows.getCount());
		assertEquals("夏", ((TextView) rows.getView(1, null, list).findViewById(R.id.textView_title)).getText());
		// drawerFrames plays the slide before the click and again after it, since Robolectric
		// draws no frames.
		drawerFrames(reader);
		// List positions include the header, so position 2 lands on the wrapped row 1, 夏, not on
		// row 2, 秋.
		list.performItemClick(null, 2, 0);
		drawerFrames(reader);
		assertEquals("夏", text(reader, R.id.tv_chapter_name));

		// J84: a search lists the hits and jumps to the one picked
		pageShown(reader);
		// pageShown has just reported the jumped-to chapter loaded, so the search starts from a
		// finished page.
		tap(reader.mCoreView);
		reader.findViewById(R.id.fm_btn_search).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText("红叶");
		// The dialog's negative button starts the search. idleFor(100) runs before the hit list is
		// read as the latest dialog.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idleFor(100);
		ShadowAlertDialog hits = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(hits.getItems()[0].toString().contains("红叶"));
		// Picking the first hit jumps to 秋, the chapter holding the query.
		hits.clickOnItem(0);
		idleFor(50);
		assertEquals("秋", text(reader, R.id.tv_chapter_name));
	}

	@Test
	public void readsAloudAndKeepsAppearanceAndSettings() throws Exception {
		main = startApp();
		EpubBookActivity reader = open("1");
		// The page's highlight calls are read back from this WebView's last evaluated JavaScript.
		WebView page = reader.mCoreView.webViews.get(0);

		// J86: read aloud line by line, the line read highlighted, then on to the next page
		pageTextToApp(reader);
		// pageTextToApp has already sent back the page's text and lines, because the WebView runs
		// no script and the read-aloud step is checked against those lines.
		tap(reader.mCoreView);
		reader.findViewById(R.id.fm_btn_speech).performClick();
		assertTrue(SpeechManager.getInstance(reader).isSpeaking());
		assertEquals(View.VISIBLE, reader.findViewById(R.id.reader_view_speech).getVisibility());
		idleFor(100);
		assertEquals("setHightLight(0, '#4CBC1F');", shadowOf(page).getLastEvaluatedJavascript());
		idleFor(500);
		assertEquals("setHightLight(1, '#4CBC1F');", shadowOf(page).getLastEvaluatedJavascript());
		idleFor(5000);
		assertEquals("夏", text(reader, R.id.tv_chapter_name));
		// The new chapter has to be reported loaded and its text sent back again before its lines
		// are highlighted.
		pageShown(reader);
		pageTextToApp(reader);
		idleFor(100);
		assertTrue(shadowOf(page).getLastEvaluatedJavascript().startsWith("setHightLight("));
		assertTrue(SpeechManager.getInstance(reader).isSpeaking());
		// the panel's speed is kept for the next start, and its stop button ends reading
		SeekBar speed = (SeekBar) reader.findViewById(R.id.sb_speed);
		// Setting the progress is the only step before the speed is read back from the cache under
		// speech_setting.
		speed.setProgress(80);
		assertEquals(80, ((SpeechSetting) CacheHandler.getInstance().readObject(reader, "speech_setting")).speed);
		reader.findViewById(R.id.btn_set_speech).performClick();
		assertFalse(SpeechManager.getInstance(reader).isSpeaking());

		// J88: font size, line spacing, background and night mode, kept for the next opening
		tap(reader.mCoreView);
		// The settings panel is the latest dialog. Its buttons are clicked while it stays open.
		reader.findViewById(R.id.tv_btn_setting).performClick();
		Dialog tools = ShadowDialog.getLatestDialog();
		// A single tap on the bigger button leaves font-size:40px in the chapter's HTML.
		tools.findViewById(R.id.fm_btn_big).performClick();
		idleFor(50);
		assertNull(shadowOf(reader).getDialogById(1000));
		assertTrue(pageHtml(reader).contains("font-size:40px"));
		((ViewGroup) tools.findViewById(R.id.tbv_row_space)).getChildAt(0).performClick();
		// The first row-spacing option gives line-height:180%. The third background option gives
		// #CCE8CF on layout_slide.
		idleFor(50);
		assertTrue(pageHtml(reader).contains("line-height:180%"));
		((ViewGroup) tools.findViewById(R.id.tbv_reader_background)).getChildAt(2).performClick();
		idleFor(50);
		assertEquals(Color.parseColor("#CCE8CF"), background(reader));
		tools.cancel();
		tap(reader.mCoreView);
		// Night mode overrides the chosen background with #1E1E1E.
		reader.findViewById(R.id.tv_btn_days).performClick();
		idleFor(50);
		assertEquals(Color.parseColor("#1E1E1E"), background(reader));
		// readerClosed pauses, stops and destroys the finished reader. A new one is then opened
		// from the kept details page, and the three checks show the settings came back.
		reader.findViewById(R.id.btn_back).performClick();
		readerClosed();
		reader = reader(read(detailsPage));
		assertTrue(pageHtml(reader).contains("font-size:40px"));
		assertTrue(pageHtml(reader).contains("line-height:180%"));
		assertEquals(Color.parseColor("#1E1E1E"), background(reader));

		// J89: more settings: volume-key paging off, screen timeout, auto page turn; then reset
		tap(reader.mCoreView);
		reader.findViewById(R.id.tv_btn_more).performClick();
		// The reader is paused before the settings screen is built from the intent it started, and
		// is resumed once that screen is destroyed.
		readerControl.pause();
		ActivityController<BookMoreSettingActivity> more = next(reader, BookMoreSettingActivity.class);
		// This tap turns volume-key paging off, as the unchanged 2/3 after volume down below
		// shows.
		tap(more.get().findViewById(R.id.btn_volume_page));
		more.get().findViewById(R.id.fm_btn_screensave).performClick();
		// Row 1 of each time list gives the labels 1分钟 and 每10秒.
		pick(more, 1);
		more.get().findViewById(R.id.fm_btn_autopage).performClick();
		pick(more, 1);
		assertEquals("1分钟", text(more.get(), R.id.tv_screensave));
		assertEquals("每10秒", text(more.get(), R.id.tv_autopage));
		more.get().findViewById(R.id.btn_back).performClick();
		more.pause().stop().destroy();
		readerControl.resume();
		// Waits up to 3000 ms for the resumed reader to show 2/3 before the volume key is tried.
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "2/3".equals(text(readerControl.get(), R.id.tv_page));
			}
		}, 3000);
		reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		idleFor(50);
		assertEquals("2/3", text(reader, R.id.tv_page));
		// Keep-screen-on is set while the one-minute timeout runs, and it is cleared after 60000
		// ms.
		assertTrue((reader.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		idleFor(60000);
		assertEquals(0, reader.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		reader.findViewById(R.id.tv_btn_more).performClick();
		readerControl.pause();
		more = next(reader, BookMoreSettingActivity.class);
		// The reset button puts auto page turn back to 关闭, and the checks below show volume paging
		// and keep-screen-on restored too.
		more.get().findViewById(R.id.btn_init).performClick();
		assertEquals("关闭", text(more.get(), R.id.tv_autopage));
		more.get().findViewById(R.id.btn_back).performClick();
		more.pause().stop().destroy();
		readerControl.resume();
		// As in settle, a real sleep between the idles gives the app's requests real time to run.
		idleFor(200);
		Thread.sleep(200);
		idleFor(200);
		assertEquals("2/3", text(reader, R.id.tv_page));
		// Volume paging works again after the reset: 2/3 turns to 3/3.
		reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		idleFor(50);
		assertEquals("3/3", text(reader, R.id.tv_page));
		idleFor(600000);
		// The flag is still set after 600000 ms (ten minutes), so the reset screen timeout no
		// longer clears it.
		assertTrue((reader.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
	}

	/** J89: with auto page turn set to every 10 s, opening the book or coming back to it turns no page at once. */
	@Test
	public void autoPageTurnWaitsItsTimeAfterOpeningAndResuming() throws Exception {
		main = startApp();
		// The preference is written before open so the reader starts with auto turn at 10000 ms.
		// commit writes it at once, where apply would not.
		main.getSharedPreferences("ReaderSave", Context.MODE_PRIVATE).edit().putInt("reader_auto_flip", 10000).commit();
		EpubBookActivity reader = open("1");
		// settle lets 300 ms of real time pass. The page must still be 1/3 after that, and again
		// after a pause and resume.
		settle(300);
		assertEquals("1/3", text(reader, R.id.tv_page));
		readerControl.pause().resume();
		settle(300);
		assertEquals("1/3", text(reader, R.id.tv_page));
		readerControl.pause();
	}

	@Test
	public void pdfOpensInMuPdf() throws Exception {
		main = startApp();
		// For book 6 the read button starts MuPDFActivity rather than the EPUB reader.
		Intent pdf = read(details("6"));
		assertEquals(MuPDFActivity.class.getName(), pdf.getComponent().getClassName());
		assertEquals("英文短篇选", pdf.getStringExtra("title"));
		// The data Uri's path is the downloaded file, so it must be named 6.pdf and be non-empty.
		File file = new File(pdf.getData().getPath());
		assertEquals("6.pdf", file.getName());
		assertTrue(file.length() > 0);
		launch(pdf);
	}

	/** J82's error: a note left empty is refused, the note screen stays open and nothing is marked. */
	@Test
	public void emptyNoteIsRefused() throws Exception {
		main = startApp();
		EpubBookActivity reader = open("1");
		// A long press at height 150 selects text on the first page. The second child of
		// layout_tool_text then starts the note screen, built here from the intent the reader
		// started.
		longPress(reader.mCoreView, 150);
		((ViewGroup) reader.findViewById(R.id.layout_tool_text)).getChildAt(1).performClick();
		EpubBookNoteActivity note = Robolectric.buildActivity(EpubBookNoteActivity.class, started(reader, 2000))
				.setup().get();
		assertEquals("春", text(note, R.id.tv_choice_content));
		// Save is pressed with the note text left empty.
		note.onClick(note.findViewById(R.id.btn_save));
		idleFor(50);
		assertEquals(note.getString(R.string.text_note_not_null), ShadowToast.getTextOfLatestToast());
		assertFalse(note.isFinishing());
		// Book code 1 has no highlight, so the refused note marked nothing.
		assertEquals(0, new SkyDatabase(reader).fetchAllHighlights(1).getSize());
	}

	private static int background(EpubBookActivity reader) {
		// Throws ClassCastException if layout_slide's background is not a ColorDrawable.
		return ((ColorDrawable) reader.findViewById(R.id.layout_slide).getBackground()).getColor();
	}

	/** Picks a row of a time list the settings screen opened, as a tap on it does, and comes back. */
	private static void pick(ActivityController<BookMoreSettingActivity> more, int row) throws Exception {
		// The settings screen is paused while its time list is in front, and resumed after the
		// list finishes.
		more.pause();
		TimeSettingActivity list = (TimeSettingActivity) follow(more.get(), 2000);
		((ListView) list.findViewById(R.id.time_select_listview)).performItemClick(null, row, row);
		assertTrue(list.isFinishing());
		more.resume();
	}
}
