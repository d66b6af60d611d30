package com.zalratec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.GridView;

import com.daltezo.BookselfTabFragment;
import com.daltezo.LoginActivity;
import com.daltezo.R;
import com.model.DataLoader;
import com.zalratec.data.SkyDatabase;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J79 (position kept), J81, J82, J83, J87, J91, J92: reading while logged in. */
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
		String token = DataLoader.getInstance(reader).getToken();
		assertEquals("1", post("user/bookshelf", "", token).getJSONArray("booklist").getJSONObject(0).getString("id"));

		// J79: the position is kept on the device and in the server's reading history
		assertEquals(1 / 3f, reader.getSharedPreferences("ReaderSave", Context.MODE_PRIVATE).getFloat("record_1", 0), 1e-6);
		JSONObject history = new JSONObject(post("user/getshelfmsg", "", token).getString("readhistory"));
		assertEquals(1, history.getInt("chapter"));
		assertEquals(1 / 3.0, history.getDouble("paragrah"), 1e-6);

		// ... and the shelf's "continue reading" card opens the book there again
		main.mTabBarView.selectItem(0);
		final BookselfTabFragment shelf = (BookselfTabFragment) main.getFragment(BookselfTabFragment.class.getName());
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				System.out.println("T card " + DataLoader.getInstance(main).getBookselfArr() + " " + shelf.getView() + " " + (main.findViewById(R.id.text_chapter) == null ? null : text(main, R.id.text_chapter)));
				return DataLoader.getInstance(main).getBookselfArr() != null && shelf.getView() != null
						&& "夏".equals(text(main, R.id.text_chapter));
			}
		}, 5000);
		main.findViewById(R.id.text_read).performClick();
		reader = reader(started(main, 5000));
		assertEquals("夏", text(reader, R.id.tv_chapter_name));

		// J91: paging past the last page opens the end-of-book page; it shares (the share service fails
		// here) and goes back to the shelf
		swipe(reader.mCoreView, true);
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
		end.findViewById(R.id.btn_right).performClick();
		idleFor(50);
		assertTrue(end.isFinishing());
		assertEquals(0, main.mTabBarView.getCurrentPosition());
	}
}
