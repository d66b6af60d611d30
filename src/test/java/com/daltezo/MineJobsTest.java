/*
 * Tests that walk the "me" jobs from the app's start. Most tests log in a fresh user with
 * logInNewUser, then set up the server's data by posting straight to its API or by giveCoins. Each
 * then starts the app, opens the "me" tab and follows taps from screen to screen with the
 * MemberTestCase helpers. Assertions check the texts the screens show and, by posting again, what
 * the server now holds. j76 and j77 run without logging in.
 */
package com.daltezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.model.CacheHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The "me" jobs J58, J67-J77, each from the app's start and the "me" tab, against
 * the stand-in server.
 */
public class MineJobsTest extends MemberTestCase {

	@Test
	public void j67_header() throws Exception {
		// A just-registered user has only what the test posts next. The single cart add of id 3 is
		// why the badge below reads 1.
		logInNewUser();
		post("user/shoppingcartadd", "id=3");
		MainActivity main = startApp();
		View mine = openMine(main);
		// Waits on the score first because the header fills in only once the user's details
		// arrive. 10 is the score a new registration carries, matching the registration row
		// checked in j69. With no giveCoins, gcoin reads 0.00 and ecoin 0.
		waitText(mine, R.id.text_score, String.format(main.getString(R.string.mine_score), "10"));
		assertEquals(name, text(mine, R.id.text_name));
		assertEquals(main.getString(R.string.gIcon) + ":0.00", text(mine, R.id.text_gcoin));
		assertEquals(main.getString(R.string.eIcon) + ":0", text(mine, R.id.text_ecoin));
		assertEquals(String.format(main.getString(R.string.mine_level), "1"), text(mine, R.id.text_level));
		waitText(mine, R.id.text_buycar, "1");
		assertEquals(View.VISIBLE, mine.findViewById(R.id.text_buycar).getVisibility());
	}

	@Test
	public void j68_messages() throws Exception {
		logInNewUser();
		MainActivity main = startApp();
		MyMessageActivity messages = (MyMessageActivity) tapAndFollow(main, openMine(main).findViewById(R.id.btn_msg));
		ListView list = (ListView) messages.findViewById(R.id.listView);
		// Waits for at least one message row and returns the first one below any headers.
		View welcome = row(list, 1, 0);
		assertEquals("欢迎", text(welcome, R.id.text_title));
		// The message body reaches the WebView through loadDataWithBaseURL, so polling for it
		// waits until the detail screen has filled the page.
		final WebView page = (WebView) tapAndFollow(messages, welcome).findViewById(R.id.webview);
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(page).getLastLoadDataWithBaseURL() != null;
			}
		}, 10000);
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("欢迎来到书店"));
		// the opened message shows as read
		idleFor(100);
		// The row is fetched again rather than reusing welcome. Once opened, its title colour must
		// be the opaque ARGB value 0xFF999999.
		assertEquals(0xFF999999, ((TextView) row(list, 1, 0).findViewById(R.id.text_title)).getCurrentTextColor());
	}

	@Test
	public void j69_levelAndPoints() throws Exception {
		logInNewUser();
		MainActivity main = startApp();
		MyInfoActivity info = (MyInfoActivity) tapAndFollow(main, openMine(main).findViewById(R.id.image_header));
		// Both the level and the points screens are followed from the same info screen.
		MyLevelActivity level = (MyLevelActivity) tapAndFollow(info, info.findViewById(R.id.btn_level));
		// The level list must hold at least four rows; only the first is checked, with its icon
		// showing.
		View first = row((ListView) level.findViewById(R.id.levellistview), 4, 0);
		assertEquals("书童", text(first, R.id.levelTv));
		assertEquals(View.VISIBLE, first.findViewById(R.id.levelIv).getVisibility());
		assertEquals("10", text(level.findViewById(R.id.scoreLayout), R.id.scoreTv));
		MyIntegralAvtivity points = (MyIntegralAvtivity) tapAndFollow(info, info.findViewById(R.id.btn_score));
		View reg = row((ListView) points.findViewById(R.id.levelScorelistview), 1, 0);
		assertEquals("注册", text(reg, R.id.operationTv));
		assertEquals("10", text(reg, R.id.scoreTv));
	}

	@Test
	public void j58_myPurchases() throws Exception {
		logInNewUser();
		// 1000 cents is 10.00 gcoin. post asserts code 200, so both the order and the c502 chapter
		// purchase must be accepted.
		giveCoins(1000, 0);
		post("user/ordersubmit", "id=8&buytype=0&ecoin=0");
		post("user/chapterbuy", "id=5&chapterid=c502&isall=0&ecoin=0");
		MainActivity main = startApp();
		MyGoodsActivity goods = (MyGoodsActivity) tapAndFollow(main, openMine(main).findViewById(R.id.btn_order));
		ViewGroup lists = (ViewGroup) goods.findViewById(R.id.contentView);
		// contentView holds one ListView per tab: child 0 for bought books, child 1 for serials.
		View book = row((ListView) lists.getChildAt(0), 1, 0);
		assertEquals("海风与灯塔", text(book, R.id.text_book_name));
		// After the tap, the label turns to mygood_add and the server's bookshelf then lists the
		// title.
		book.findViewById(R.id.btn_add).performClick();
		waitText(book, R.id.btn_add, goods.getString(R.string.mygood_add));
		assertTrue(post("user/bookshelf", "").contains("海风与灯塔"));

		((ViewGroup) goods.findViewById(R.id.tabBarView)).getChildAt(1).performClick();
		View serial = row((ListView) lists.getChildAt(1), 1, 0);
		assertEquals("长安十二时辰记", text(serial, R.id.text_book_name));
		assertEquals(goods.getString(R.string.mygood_serialing), text(serial, R.id.text_type));
		serial.findViewById(R.id.chapter_item_arrow).performClick();
		// Waits for at least five chapter rows and takes index 2, the third. Its buy screen gets
		// book id 5 and chapterId c503, not the c502 bought above.
		View chapter = row((ListView) goods.findViewById(R.id.chapterLV), 5, 2);
		assertEquals("寅时", text(chapter, R.id.tv_chapter_name));
		Intent buy = tapAndFollow(goods, chapter).getIntent();
		assertEquals(BuyBookChapterActivity.class.getName(), buy.getComponent().getClassName());
		assertEquals("5", buy.getStringExtra("id"));
		assertEquals("c503", buy.getStringExtra("chapterId"));
	}

	@Test
	public void j70_wallet() throws Exception {
		logInNewUser();
		giveCoins(1000, 0);
		post("user/ordersubmit", "id=8&buytype=0&ecoin=0");
		// 10.00 given minus the 4.00 order leaves 6.00. That is the balance checked below, and the
		// single wallet record shows -4.00.
		MyWalletActivity wallet = openWallet(startApp());
		View record = row((ListView) wallet.findViewById(R.id.walletLv), 1, 0);
		assertEquals("购买《海风与灯塔》", text(record, R.id.operationTv));
		assertEquals("-4.00", text(record, R.id.mGCoinTv));
		assertEquals("6.00", text(wallet, R.id.guangCoinTv));
		final WebView page = (WebView) wallet.findViewById(R.id.webview_mywallet);
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(page).getLastLoadedUrl() != null;
			}
		}, 10000);
		// Unlike the message page, the wallet page comes through loadUrl, and its URL carries a
		// token query.
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(urls.wallet + "/index.php?token=ym"));
	}

	@Test
	public void j71_notes() throws Exception {
		logInNewUser();
		// The note JSON holds quotes, braces and non-ASCII text, so enc URL-encodes it for the
		// form body.
		post("user/notessubmit", "id=3&notecontent=" + enc("{\"ebookid\":\"3\",\"notelist\":[{\"text\":\"倒计时结束\","
				+ "\"note\":\"好句\",\"chatptitle\":\"启航\",\"pagepositioninbook\":\"2\",\"chapterindex\":\"1\"}]}"));
		MainActivity main = startApp();
		MyNoteActivity notes = (MyNoteActivity) tapAndFollow(main, openMine(main).findViewById(R.id.btn_notes));
		ListView list = (ListView) notes.findViewById(R.id.lv_note);
		View book = row(list, 1, 0);
		assertEquals("星河远航", text(book, R.id.tv_bookName));
		assertEquals("1", text(book, R.id.tv_notenum));
		// ListView item positions count headers, so the header count is the position of the first
		// book row.
		list.performItemClick(book, list.getHeaderViewsCount(), 0);
		// Picks up the note detail screen the item click started, waiting up to 5000 ms.
		MyNoteDetailActivity detail = (MyNoteDetailActivity) follow(notes, 5000);
		View note = row((ListView) detail.findViewById(R.id.lv_myNote), 1, 0);
		assertEquals("倒计时结束", text(note, R.id.tv_note_content));
		assertEquals("启航", text(note, R.id.tv_bookNMAE));
	}

	@Test
	public void j72_myComments() throws Exception {
		logInNewUser();
		post("user/commentsubmit", "id=3&title=&starnum=4&content=" + enc("好看的科幻"));
		MainActivity main = startApp();
		BookCommentsActivity mine = (BookCommentsActivity) tapAndFollow(main, openMine(main).findViewById(R.id.btn_comment));
		ListView list = (ListView) mine.findViewById(R.id.bookCommentsLv);
		View comment = row(list, 1, 0);
		assertEquals("《星河远航》", text(comment, R.id.bookNameTv));
		assertEquals("好看的科幻", text(comment, R.id.commentTv));
		// Clicking the user's own comment opens the book's comment screen, another
		// BookCommentsActivity. There bookNameTv shows the commenter's name and the title counts
		// one comment.
		list.performItemClick(comment, list.getHeaderViewsCount(), 0);
		BookCommentsActivity book = (BookCommentsActivity) follow(mine, 5000);
		View theirs = row((ListView) book.findViewById(R.id.bookCommentsLv), 1, 0);
		assertEquals(name, text(theirs, R.id.bookNameTv));
		assertEquals(book.getString(R.string.comment) + "(1)", text(book, R.id.navbar_top_title));
	}

	@Test
	public void j73_favourites() throws Exception {
		logInNewUser();
		post("user/favadd", "id=3");
		MainActivity main = startApp();
		final MyCollectActivity favs = (MyCollectActivity) tapAndFollow(main, openMine(main).findViewById(R.id.btn_collection));
		View fav = row((ListView) favs.findViewById(R.id.listView), 1, 0);
		assertEquals("星河远航", text(fav, R.id.text_book_name));
		assertEquals(String.format(favs.getString(R.string.collect_author), "周北辰"), text(fav, R.id.text_author));
		// Tapping the row opens a screen whose id extra is 3, the book posted to favadd.
		assertEquals("3", tapAndFollow(favs, fav).getIntent().getStringExtra("id"));

		// ll brings up a confirm dialog and left_btn confirms. The test then waits for an empty
		// list and checks that the server's favourites no longer hold the book.
		fav.findViewById(R.id.ll).performClick();
		waitDialog().findViewById(R.id.left_btn).performClick();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return rows((ListView) favs.findViewById(R.id.listView)) == 0;
			}
		}, 10000);
		assertFalse(post("user/fav", "pageno=1").contains("星河远航"));
	}

	@Test
	public void j74_subscriptions() throws Exception {
		logInNewUser();
		post("user/subscribe", "id=1");
		MainActivity main = startApp();
		final MySubscribeActivity subs = (MySubscribeActivity) tapAndFollow(main, openMine(main).findViewById(R.id.btn_subscribe));
		View series = row((ListView) subs.findViewById(R.id.listView), 1, 0);
		assertEquals("江湖系列", text(series, R.id.text_book_name));
		// The followed screen gets id 4 from the series row, while the subscription was posted
		// with id 1.
		assertEquals("4", tapAndFollow(subs, series).getIntent().getStringExtra("id"));

		// No dialog sits between this tap and the cancel. The list empties and a toast reports
		// success.
		series.findViewById(R.id.btn_sub).performClick();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return rows((ListView) subs.findViewById(R.id.listView)) == 0;
			}
		}, 10000);
		assertEquals(subs.getString(R.string.cancel_yidingyue_success), ShadowToast.getTextOfLatestToast());
		assertFalse(post("user/usersubscribe", "opt=submit").contains("江湖系列"));
	}

	@Test
	public void j75_feedback() throws Exception {
		logInNewUser();
		MainActivity main = startApp();
		final SuggestionFeedbackActivity feedback = (SuggestionFeedbackActivity) tapAndFollow(main,
				openMine(main).findViewById(R.id.btn_feedback));
		((TextView) feedback.findViewById(R.id.messageEt)).setText("希望多一些科幻书");
		feedback.findViewById(R.id.sendMessageBtn).performClick();
		// The sent text must come back as the first row, and the input must be cleared.
		View mine = row((ListView) feedback.findViewById(R.id.suggestion_feedback_lv), 1, 0);
		assertEquals("希望多一些科幻书", text(mine, R.id.meTv));
		assertEquals("", text(feedback, R.id.messageEt));
		assertTrue(post("user/feedback", "pageno=1").contains("希望多一些科幻书"));
	}

	@Test
	public void j75_emptyFeedbackIsRefused() throws Exception {
		logInNewUser();
		MainActivity main = startApp();
		SuggestionFeedbackActivity feedback = (SuggestionFeedbackActivity) tapAndFollow(main,
				openMine(main).findViewById(R.id.btn_feedback));
		((TextView) feedback.findViewById(R.id.messageEt)).setText("   ");
		feedback.findViewById(R.id.sendMessageBtn).performClick();
		idleFor(500);
		assertFalse(post("user/feedback", "pageno=1").contains("feedbackdate"));
	}

	@Test
	public void j76_aboutUs() throws Exception {
		// No login here; the about page and, in j77, settings are reached while signed out.
		MainActivity main = startApp();
		final WebViewActivity about = (WebViewActivity) tapAndFollow(main, openMine(main).findViewById(R.id.btn_about));
		final WebView page = (WebView) about.findViewById(R.id.webview);
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(page).getLastLoadDataWithBaseURL() != null;
			}
		}, 10000);
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("这是一个电子书店与阅读器"));
		assertEquals(main.getString(R.string.mine_about_gg), text(about, R.id.navbar_top_title));
	}

	@Test
	public void j77_settings() throws Exception {
		MainActivity main = startApp();
		// Writes 5 * 1024 = 5120 bytes into the image cache so that the shown size is not 0.00KB
		// before cleaning.
		File image = new File(CacheHandler.getInstance().getImageCacheDir(main), "cover.png");
		FileOutputStream out = new FileOutputStream(image);
		out.write(new byte[5 * 1024]);
		out.close();
		SettingActivity settings = (SettingActivity) tapAndFollow(main, openMine(main).findViewById(R.id.btn_setup));
		assertEquals("V1.1.117", text(settings, R.id.text_version));
		assertFalse("0.00KB".equals(text(settings, R.id.cacheSizeTv)));
		settings.findViewById(R.id.cleanCacheTv).performClick();
		// left_btn confirms the clean. The size then reads 0.00KB and the file written above is
		// gone.
		waitDialog().findViewById(R.id.left_btn).performClick();
		assertEquals("0.00KB", text(settings, R.id.cacheSizeTv));
		assertFalse(image.exists());
	}
}
