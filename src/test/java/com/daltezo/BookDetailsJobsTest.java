package com.daltezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.daltezo.stubserver.StubServer;
import com.model.CacheHandler;
import com.widget.MsgDialog;
import com.zalratec.EpubBookActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Book details jobs (J47, J48, J51, J52, J56, J57), a series from its intro (J42) and a book's comments (J72). */
public class BookDetailsJobsTest extends StoreTestCase {

	@Test
	public void j47_detailsShowTheBookAndItsIntroPage() throws Exception {
		BookDetailsActivity d = openBook(0, "新书上架", 0);
		assertEquals("星河远航", text(d, R.id.bookNameTv));
		assertEquals("周北辰", text(d, R.id.bookAuthoeNameTv));
		assertEquals("¥ 9.60", text(d, R.id.menoyBtn));
		assertEquals("980" + str(R.string.readering), text(d, R.id.readingQuantityTv));
		assertEquals(View.GONE, d.findViewById(R.id.freeReaderBtn).getVisibility());
		assertEquals(View.VISIBLE, d.findViewById(R.id.monthlyRentBtn).getVisibility());
		// The intro page comes from the api base with the book's id, so item 0 of this section is
		// book 3.
		assertEquals(urls.api + "ebook/getbookinfo?id=3", shadowOf((WebView) d.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void j48_aTrialReadDownloadsTheSampleAndOpensTheReader() throws Exception {
		// Item 1 of the same section offers a trial read; its sample is saved as the book's id
		// followed by _issample.epub, here 7.
		BookDetailsActivity d = openBook(0, "新书上架", 1);
		assertEquals(str(R.string.text_test_reader), text(d, R.id.freeReaderBtn));
		d.findViewById(R.id.freeReaderBtn).performClick();
		assertOpens(EpubBookActivity.class, started(d));
		// A length above zero rules out an empty file left in the book folder by a download that
		// did not finish.
		assertTrue(new File(CacheHandler.getInstance().getBookDir(d, null), "7_issample.epub").length() > 0);
	}

	@Test
	public void j51_addToShelf() throws Exception {
		logInNewUser();
		BookDetailsActivity d = openBook(0, "新书上架", 0);
		d.findViewById(R.id.putToShelfBtn).performClick();
		// The button's label turns to put_to_shlef only after the request has ended; only then is
		// the server's shelf checked for id 3.
		waitText(d.getWindow().getDecorView(), R.id.putToShelfBtn, str(R.string.put_to_shlef));
		assertTrue(post("user/bookshelf", "").contains("\"id\":\"3\""));
	}

	@Test
	public void j52_addToCartCountsOnTheBadges() throws Exception {
		logInNewUser();
		final BookDetailsActivity d = openBook(0, "新书上架", 0);
		d.findViewById(R.id.putToShoppingCarBtn).performClick();
		waitText(d.getWindow().getDecorView(), R.id.putToShoppingCarBtn, str(R.string.put_to_shoppingCar));
		assertEquals("1", text(d, R.id.btn_shoppingcar));
		// Both counters show the one cart entry: the badge on the details screen and shoppingNum
		// on the store fragment.
		assertEquals("1", text(store.getView(), R.id.shoppingNum));
		// a second tap finds the book in the cart: no request (no loading dialog), nothing counted again
		ShadowToast.reset();
		// Dialogs shown so far. The wait below ends at the first check where the count is
		// unchanged or a toast has appeared, and a request's loading dialog would raise the count.
		final int dialogs = ShadowDialog.getShownDialogs().size();
		d.findViewById(R.id.putToShoppingCarBtn).performClick();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getShownDialogs().size() == dialogs || ShadowToast.shownToastCount() > 0;
			}
		}, 10000);
		assertEquals("1", text(d, R.id.btn_shoppingcar));
		assertTrue(post("user/shoppingcart", "").contains("\"id\":\"3\""));
	}

	@Test
	public void j56_addToFavouritesFromTheShareDialog() throws Exception {
		logInNewUser();
		BookDetailsActivity d = openBook(0, "新书上架", 0);
		d.findViewById(R.id.shareIv).performClick();
		// Item 0 of the share dialog's grid is the add-to-favourites entry, as the success toast
		// shows.
		GridView items = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gridview);
		items.performItemClick(null, 0, 0);
		assertEquals(str(R.string.success_add_to_fav), waitTips());
		assertTrue(post("user/fav", "").contains("\"id\":\"3\""));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void j57_theIntroPagesLinksOpenTheirScreens() throws Exception {
		logInNewUser();
		// Sub-tab 2, item 1 is book 4, the id the catalog, comment and write links carry below.
		BookDetailsActivity d = openBook(2, "原创连载", 1);
		tapLink(d, "catalog");
		Intent catalog = started(d);
		assertOpens(WebViewActivity.class, catalog);
		// The catalog link reaches WebViewActivity as a serializable HashMap extra "params"
		// holding params_opt and params_id.
		assertEquals("catalog", ((HashMap<String, Object>) catalog.getSerializableExtra("params")).get("params_opt"));
		assertEquals("4", ((HashMap<String, Object>) catalog.getSerializableExtra("params")).get("params_id"));
		tapLink(d, "books");
		assertOpens(BookCategoryActivity.class, started(d));
		tapLink(d, "tobookinfo");
		Intent other = started(d);
		assertOpens(BookDetailsActivity.class, other);
		assertEquals("12", other.getStringExtra("id"));
		tapLink(d, "showcommentlist");
		Intent comments = started(d);
		assertOpens(BookCommentsActivity.class, comments);
		assertEquals("4", comments.getStringExtra("bookId"));
		tapLink(d, "commentbook");
		Intent write = started(d);
		assertOpens(PublishCommentActivity.class, write);
		assertEquals("4", write.getStringExtra("bookId"));
	}

	@Test
	public void j42_subscribeAndUnsubscribeASeries() throws Exception {
		logInNewUser();
		BookDetailsActivity d = openBook(2, "原创连载", 1);
		tapLink(d, "books");
		Activity series = launch(started(d));
		assertEquals("江湖夜雨十年灯,刀与剑的故事", names(bookList(series, 2)));
		View root = series.getWindow().getDecorView();
		waitText(root, R.id.navbar_top_title, "江湖系列");
		assertEquals(str(R.string.dingyue), text(series, R.id.tv_dingyue));
		series.findViewById(R.id.tv_dingyue).performClick();
		// The label turns to cancel_dingyue once the server has taken the subscription; the second
		// tap turns it back and removes the series from the server's list.
		waitText(root, R.id.tv_dingyue, str(R.string.cancel_dingyue));
		assertTrue(post("user/usersubscribe", "").contains("江湖系列"));
		series.findViewById(R.id.tv_dingyue).performClick();
		waitText(root, R.id.tv_dingyue, str(R.string.dingyue));
		assertTrue(!post("user/usersubscribe", "").contains("江湖系列"));
	}

	@Test
	public void j72_commentsPageByTensAndANewOneShowsFirst() throws Exception {
		logInNewUser();
		// Nine comments go to book 12 before the app opens it: less than a page of ten, so the
		// list's footer hides its "more" content.
		for (int i = 1; i <= 9; i++) {
			post("user/commentsubmit", "id=12&starnum=3&content=" + enc("读后感" + i));
		}
		// Item 2 of this section is book 12, the book the comments were posted to.
		BookDetailsActivity d = openBook(2, "原创连载", 2);
		tapLink(d, "showcommentlist");
		BookCommentsActivity comments = (BookCommentsActivity) launch(started(d));
		final ListView list = (ListView) comments.findViewById(R.id.bookCommentsLv);
		row(list, 9, 0);
		assertEquals(str(R.string.comment) + "(9)", text(comments, R.id.navbar_top_title));
		assertEquals(View.GONE, footer(list).findViewById(R.id.xlistview_footer_content).getVisibility());

		comments.findViewById(R.id.btn_publicComment).performClick();
		PublishCommentActivity write = (PublishCommentActivity) launch(started(comments));
		write.findViewById(R.id.tv_ensure).performClick();
		// An empty comment is refused with this toast and the screen stays open.
		waitToast(str(R.string.toast_validate_content));
		((EditText) write.findViewById(R.id.et_comment_content)).setText("刀光剑影，好看");
		((android.view.ViewGroup) write.findViewById(R.id.commentLevel)).getChildAt(3).performClick();
		write.findViewById(R.id.tv_ensure).performClick();
		waitFinishing(write);
		// Hands the finished screen's result to the comments screen, as Android does when the
		// started screen ends, so that the list reloads.
		returnResult(comments, write);
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Nine earlier comments plus the new one make ten rows, a full page.
				return rows(list) == 10;
			}
		}, 10000);
		assertEquals("刀光剑影，好看", text(list.getAdapter().getView(1, null, list), R.id.commentTv));
		assertTrue(post("ebook/comment", "id=12").contains("\"starnum\":4"));
		View more = footer(list);
		// A full page of ten shows the footer's "more"; the next page is empty, so after the tap
		// the footer hides again and the count stays 10.
		assertEquals(View.VISIBLE, more.findViewById(R.id.xlistview_footer_content).getVisibility());
		more.performClick();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return footer(list).findViewById(R.id.xlistview_footer_content).getVisibility() == View.GONE;
			}
		}, 10000);
		assertEquals(10, rows(list));
	}

	@Test
	public void anErrorOtherThanLoadingTheBookShowsOneDialog() throws Exception {
		logInNewUser();
		BookDetailsActivity d = openBook(0, "新书上架", 0);
		post("user/loginout", ""); // the login ends on the server (another device), the app still holds it
		d.findViewById(R.id.putToShoppingCarBtn).performClick();
		assertEquals(StubServer.MSG_LOGIN_FIRST, waitTips());
		// Counts every MsgDialog shown during the test; exactly one means the failed login is
		// reported once, not also by a second dialog.
		int shown = 0;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof MsgDialog) {
				shown++;
			}
		}
		assertEquals(1, shown);
	}

	/** Starts the app, taps item i of a section of a bookstore sub-tab, and waits for the book's details. */
	private BookDetailsActivity openBook(int tab, String section, int item) throws Exception {
		openBookstore();
		// Sub-tab 0 is the one the bookstore shows on opening, so only the other sub-tabs are
		// tapped and their sections awaited.
		if (tab > 0) {
			store.mTabBarView.getItem(tab).performClick();
			waitSections(store, tab);
		}
		tapItem(section(store, tab, section), item);
		// The details screen is started from main, the activity that holds the store fragment, so
		// its intent is taken from main.
		final BookDetailsActivity d = (BookDetailsActivity) launch(started(main));
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The name is filled in only when the book's details have arrived.
				return text(d, R.id.bookNameTv).length() > 0;
			}
		}, 10000);
		return d;
	}

	/** Taps the intro page's localAccess:// link to host, as the page the WebView loaded holds it. */
	private static void tapLink(BookDetailsActivity d, String host) throws Exception {
		WebView web = (WebView) d.findViewById(R.id.webView);
		InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream();
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			page.write(buf, 0, n);
		}
		in.close();
		Matcher m = Pattern.compile("href=\"(localAccess://" + host + "[^\"]*)\"").matcher(page.toString("UTF-8"));
		assertTrue("no link to " + host, m.find());
		// The link reaches the screen's client as a tapped link would; the screen the client
		// starts is then picked up by started(d).
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, m.group(1));
	}
}
