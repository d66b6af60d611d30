package com.zalratec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.daltezo.BookDetailsActivity;
import com.daltezo.BookselfTabFragment;
import com.daltezo.BuyBookChapterActivity;
import com.daltezo.CheckoutActivity;
import com.daltezo.LoginActivity;
import com.daltezo.PublishCommentActivity;
import com.daltezo.R;
import com.model.DataLoader;
import com.widget.MsgDialog;
import com.zalratec.data.SkyDatabase;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J79 (position kept), J81, J82, J83, J85, J87, J90, J91, J92: reading while logged in. */
public class ReaderAccountJobsTest extends ReaderTestCase {

	@Test
	public void positionKeptThroughServerAndEndOfBook() throws Exception {
		String name = register();
		main = startApp();
		EpubBookActivity reader = open("1");

		// a bookmark needs a login: the reader asks for one first
		tap(reader.mCoreView);
		reader.findViewById(R.id.fm_btn_label).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(reader).peekNextStartedActivity().getComponent()
				.getClassName());
		assertTrue(new SkyDatabase(reader).fetchBookmarks(1).isEmpty());
		readerControl.pause();
		logIn(reader, name);
		readerControl.resume();

		// J92: leaving after reading on to 夏, with the book not on the shelf, offers to add it
		swipe(reader.mCoreView, true);
		reader.findViewById(R.id.btn_back).performClick();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(reader.getString(R.string.add_to_bookself), shadowOf(offer).getMessage());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		readerClosed();
		final String token = DataLoader.getInstance(reader).getToken();
		assertEquals("1", post("user/bookshelf", "", token).getJSONArray("booklist").getJSONObject(0).getString("id"));

		// J79: opened again from the shelf, the book is back at 夏 (kept on the device) ...
		main.mTabBarView.getChildAt(0).performClick();
		final BookselfTabFragment shelf = (BookselfTabFragment) main.getFragment(BookselfTabFragment.class.getName());
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shelfCover(shelf, "山居笔记") != null;
			}
		}, 5000);
		shelfCover(shelf, "山居笔记").performClick();
		reader = reader(started(main, 5000));
		assertEquals("夏", text(reader, R.id.tv_chapter_name));
		assertEquals(1 / 3f, reader.getSharedPreferences("ReaderSave", Context.MODE_PRIVATE).getFloat("record_1", 0), 1e-6);
		swipe(reader.mCoreView, true);
		reader.findViewById(R.id.btn_back).performClick();
		readerClosed();

		// ... and in the server's reading history, from which the shelf's "continue reading" card opens it
		// when the app is started again
		idleUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return post("user/getshelfmsg", "", token).getString("readhistory").contains("\"秋\"");
			}
		}, 5000);
		JSONObject history = new JSONObject(post("user/getshelfmsg", "", token).getString("readhistory"));
		assertEquals(2, history.getInt("chapter"));
		assertEquals(2 / 3.0, history.getDouble("paragrah"), 1e-6);
		main = startApp();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "秋".equals(text(main, R.id.text_chapter));
			}
		}, 5000);
		main.findViewById(R.id.text_read).performClick();
		reader = reader(started(main, 5000));
		assertEquals("秋", text(reader, R.id.tv_chapter_name));

		// J91: paging past the last page opens the end-of-book page; it shares (the share service fails
		// here) and goes back to the shelf
		swipe(reader.mCoreView, true);
		Intent endIntent = started(reader, 2000);
		assertEquals(BookInfoManageActivity.class.getName(), endIntent.getComponent().getClassName());
		assertTrue(reader.isFinishing());
		readerClosed();
		BookInfoManageActivity end = Robolectric.buildActivity(BookInfoManageActivity.class, endIntent).setup().get();
		assertEquals(end.getString(R.string.book_info_finish), text(end, R.id.tv_chapter_price));
		end.findViewById(R.id.btn_left).performClick();
		GridView targets = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gridview);
		targets.performItemClick(null, 1, 1);
		idleFor(50);
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(end.getString(R.string.public_fail)));
		main.mTabBarView.getChildAt(1).performClick();
		end.findViewById(R.id.btn_right).performClick();
		idleFor(50);
		assertTrue(end.isFinishing());
		assertEquals(0, main.mTabBarView.getCurrentPosition());
	}

	@Test
	public void bookmarksNotesShareAndCommentWithTheServer() throws Exception {
		String name = register();
		main = startApp();
		EpubBookActivity reader = open("1");
		reader.findViewById(R.id.fm_btn_label).performClick();
		readerControl.pause();
		logIn(reader, name);
		readerControl.resume();
		final String token = DataLoader.getInstance(reader).getToken();

		// J81: a bookmark on 春, listed in the drawer and synced up whenever the reader is left
		reader.findViewById(R.id.fm_btn_label).performClick();
		assertEquals(1, new SkyDatabase(reader).fetchBookmarks(1).size());
		reader.findViewById(R.id.tv_btn_menu).performClick();
		drawer(reader, 1);
		assertEquals(1, rows(reader).getCount());
		assertTrue(rowText(reader, 0, R.id.tv_bookmark_content).contains("山里的春天来得晚"));
		reader.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		drawerFrames(reader);

		// J82: a highlight on 夏's first line, then a note on 秋's (new in EpubBookNoteActivity), synced up
		// when the reader is left
		swipe(reader.mCoreView, true);
		longPress(reader.mCoreView, 150);
		toolbar(reader, R.id.layout_tool_text, 0);
		toolbar(reader, R.id.layout_tool_color, 0);
		swipe(reader.mCoreView, true);
		longPress(reader.mCoreView, 150);
		toolbar(reader, R.id.layout_tool_text, 1);
		note(reader, null, R.id.btn_save, "好句");
		assertEquals(2, new SkyDatabase(reader).fetchAllHighlights(1).getSize());
		readerControl.pause();
		readerControl.resume();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return post("user/markdetail", "id=1", token).getJSONArray("marklist").length() == 1
						&& post("user/notesdetail", "id=1&pageno=1", token).getJSONArray("notelist").length() == 2;
			}
		}, 5000);

		// ... edited and then deleted from the note screen the note's line opens
		tap(reader.mCoreView, 150);
		toolbar(reader, R.id.layout_tool_text, 1);
		note(reader, "好句", R.id.btn_save, "好句子");
		assertEquals("好句子", new SkyDatabase(reader).fetchHighlights(1, 2).getHighlight(0).note);
		tap(reader.mCoreView, 150);
		toolbar(reader, R.id.layout_tool_text, 1);
		note(reader, "好句子", R.id.btn_del, null);
		assertEquals(0, new SkyDatabase(reader).fetchHighlights(1, 2).getSize());

		// J83: sharing a selection ends in the share service's failure
		longPress(reader.mCoreView, 150);
		toolbar(reader, R.id.layout_tool_text, 3);
		((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gridview)).performItemClick(null, 0, 0);
		idleFor(50);
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(reader.getString(R.string.public_fail)));

		// J81, J82: what another device synced is restored when the book is opened again; deleting in the
		// drawer deletes on the server
		post("user/marksubmit", "markcontent=" + enc("{\"ebookid\":1,\"marklist\":[{\"chapterindex\":2,"
				+ "\"pagepositioninbook\":0.6,\"chatptitle\":\"秋\",\"text\":\"秋天的山是一幅画\"}]}"), token);
		reader.findViewById(R.id.btn_back).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		readerClosed();
		reader = reader(read(detailsPage));
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return new SkyDatabase(main).fetchBookmarks(1).size() == 2;
			}
		}, 5000);
		assertEquals(1, new SkyDatabase(reader).fetchAllHighlights(1).getSize());
		reader.findViewById(R.id.tv_btn_notes).performClick();
		assertEquals(1, rows(reader).getCount());
		rows(reader).getView(0, null, (ViewGroup) reader.findViewById(R.id.listView)).findViewById(R.id.iv_btn_delete)
				.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		drawer(reader, 1);
		rows(reader).getView(0, null, (ViewGroup) reader.findViewById(R.id.listView)).findViewById(R.id.iv_btn_delete)
				.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return post("user/markdetail", "id=1", token).getJSONArray("marklist").length() == 1
						&& post("user/notesdetail", "id=1&pageno=1", token).getJSONArray("notelist").length() == 0;
			}
		}, 5000);

		// J87: a comment written from the reader reaches the book's comments
		reader.findViewById(R.id.fm_btn_comment).performClick();
		readerControl.pause();
		final PublishCommentActivity comment = (PublishCommentActivity) follow(reader, 2000);
		((EditText) comment.findViewById(R.id.et_comment_content)).setText("四季都写得好");
		comment.findViewById(R.id.tv_ensure).performClick();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return comment.isFinishing();
			}
		}, 5000);
		assertEquals("四季都写得好", post("ebook/comment", "id=1&pageno=1", null).getJSONArray("commentlist")
				.getJSONObject(0).getString("content"));
	}

	@Test
	public void sampleAndSerialChapterLeadToPurchase() throws Exception {
		String name = register();
		main = startApp();

		// J90: a sample's buy button asks for a login, then opens the checkout, where 0 coins are not enough
		EpubBookActivity reader = open("9");
		tap(reader.mCoreView);
		assertEquals(View.VISIBLE, reader.findViewById(R.id.fm_btn_buycar).getVisibility());
		reader.findViewById(R.id.fm_btn_buycar).performClick();
		readerControl.pause();
		logIn(reader, name);
		readerControl.resume();
		reader.findViewById(R.id.fm_btn_buycar).performClick();
		assertCheckout(started(reader, 2000));

		// J91: the sample's last page leads to the end page, whose purchase check offers to buy the book
		swipe(reader.mCoreView, true);
		Intent endIntent = started(reader, 2000);
		readerClosed();
		final BookInfoManageActivity end = Robolectric.buildActivity(BookInfoManageActivity.class, endIntent).setup()
				.get();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// the layout's button reads 立即购买 from the start; it shows once the purchase check has come
				return end.findViewById(R.id.btn_left).isShown()
						&& text(end, R.id.btn_left).equals(end.getString(R.string.text_now_buy));
			}
		}, 5000);
		end.findViewById(R.id.btn_left).performClick();
		assertCheckout(started(end, 2000));

		// J85: in a serial, paging on to a chapter not bought offers the chapter purchase
		final BookDetailsActivity serial = details("5");
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(serial).getDialogById(1002) == null;
			}
		}, 5000);
		serial.findViewById(R.id.btn_read_lianzai).performClick();
		reader = reader(started(serial, 10000));
		assertEquals("子时", text(reader, R.id.tv_chapter_name));
		requestsDone(reader);
		swipe(reader.mCoreView, true);
		assertEquals(reader.getString(R.string.reader_chapter_buy), text(reader, R.id.tv_error_msg));
		MsgDialog offer = (MsgDialog) ShadowDialog.getLatestDialog();
		offer.findViewById(R.id.left_btn).performClick();
		Intent buy = started(reader, 2000);
		assertEquals(BuyBookChapterActivity.class.getName(), buy.getComponent().getClassName());
		assertEquals("c502", buy.getStringExtra("chapterId"));
		assertTrue(buy.getBooleanExtra("fromReader", false));
	}

	/** The checkout of book 9 opens, and with no coins its pay button says the balance is short. */
	private static void assertCheckout(Intent intent) throws Exception {
		assertEquals(CheckoutActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("9", intent.getStringExtra("idList"));
		assertEquals(1, intent.getIntExtra("contentType", 0));
		final CheckoutActivity checkout = Robolectric.buildActivity(CheckoutActivity.class, intent).setup().get();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text(checkout, R.id.btn_pay).equals(checkout.getString(R.string.no_enough_menoy));
			}
		}, 5000);
		checkout.finish();
	}

	/** Opens a tab of the reader's drawer. */
	private static void drawer(EpubBookActivity reader, int tab) {
		((ViewGroup) reader.findViewById(R.id.tabBarView)).getChildAt(tab).performClick();
	}

	private static ListAdapter rows(EpubBookActivity reader) {
		return ((HeaderViewListAdapter) ((ListView) reader.findViewById(R.id.listView)).getAdapter()).getWrappedAdapter();
	}

	/** Waits until the screen's own requests have come back (a serial's chapter list tells which chapters are bought). */
	private static void requestsDone(final EpubBookActivity reader) throws Exception {
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				for (String key : DataLoader.getInstance(reader).getTaskMap().keySet()) {
					if (key.endsWith("" + reader.hashCode())) {
						return false;
					}
				}
				return true;
			}
		}, 5000);
	}

	private static String rowText(EpubBookActivity reader, int row, int id) {
		View view = rows(reader).getView(row, null, (ViewGroup) reader.findViewById(R.id.listView));
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Taps an item of the selection tool bar's text or colour row. */
	private static void toolbar(EpubBookActivity reader, int bar, int item) throws Exception {
		((ViewGroup) reader.findViewById(bar)).getChildAt(item).performClick();
		idleFor(50);
	}

	/**
	 * On the note screen the reader opened: checks the note it shows, types the text (if any), taps the
	 * button and hands the result back to the reader.
	 */
	private void note(EpubBookActivity reader, String shown, int button, String text) throws Exception {
		Intent intent = started(reader, 2000);
		readerControl.pause();
		settle(300);
		EpubBookNoteActivity note = Robolectric.buildActivity(EpubBookNoteActivity.class, intent).setup().get();
		EditText edit = (EditText) note.findViewById(R.id.edit_content);
		assertEquals(shown == null ? "" : shown, edit.getText().toString());
		if (text != null) {
			edit.setText(text);
		}
		note.onClick(note.findViewById(button));
		assertTrue(note.isFinishing());
		readerControl.resume();
		shadowOf(reader).receiveResult(intent, shadowOf(note).getResultCode(), shadowOf(note).getResultIntent());
		idleFor(50);
	}
}
