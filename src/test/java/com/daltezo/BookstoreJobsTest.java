/*
 * Drives the bookstore tab and the app's outside entries under Robolectric. Most tests open the
 * bookstore and tap a banner, channel, section item or "all" button, then check which activity the
 * resulting intent targets and which extras it carries. Many then launch that intent and check the
 * next screen's titles, list rows and follow-on intents. The inherited fields store and main hold
 * the bookstore fragment and main activity the taps run on. After a sub-tab switch each test waits
 * for that tab's sections before reading them. The listening tests collect each ShadowMediaPlayer
 * as it is created and register media info or exceptions per URL to control playback.
 */
package com.daltezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.daltezo.bean.Tab;
import com.model.CacheHandler;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The bookstore tab's jobs (J31 per tab, J32, J33, J35-J41, J43) and the entries from outside (deep link, push). */
public class BookstoreJobsTest extends StoreTestCase {

	@Test
	public void j31_eachSubTabShowsItsOwnSectionsAndChannels() throws Exception {
		// Each sub-tab has its own ListView in store.mListViews, indexed like the tab bar, so
		// switching to tab 1 must show list 1 and hide list 0.
		openBookstore();
		store.mTabBarView.getItem(1).performClick();
		waitSections(store, 1);
		assertEquals(View.VISIBLE, store.mListViews.get(1).getVisibility());
		assertEquals(View.GONE, store.mListViews.get(0).getVisibility());
		// The fourth item (index 3) of the 出版新书 strip on sub-tab 1 is the book 海风与灯塔.
		assertEquals("海风与灯塔", text(section(store, 1, "出版新书"), R.id.text_name, 3));
		store.mTabBarView.getItem(2).performClick();
		waitSections(store, 2);
		section(store, 2, "原创连载");
		tapChannel(store, 2, 0);
		// Channel 0 of sub-tab 2 opens CategoryActivity, and its tabIndex extra carries the
		// sub-tab it came from, 2 here.
		Intent ranks = started(main);
		assertOpens(CategoryActivity.class, ranks);
		assertEquals(2, ranks.getIntExtra("tabIndex", -1));
	}

	/**
	 * Each sub-tab has its own header gallery: 4 banners on tab 0, 2 on tab 1 and 1 on tab 2.
	 */
	@Test
	public void j31_eachSubTabShowsItsOwnBanners() throws Exception {
		openBookstore();
		assertEquals(4, banners(store, 0));
		store.mTabBarView.getItem(1).performClick();
		waitSections(store, 1);
		assertEquals(2, banners(store, 1));
		tapBanner(store, 1, 1);
		assertOpens(WebViewActivity.class, started(main));
		store.mTabBarView.getItem(2).performClick();
		waitSections(store, 2);
		assertEquals(1, banners(store, 2));
		tapBanner(store, 2, 0);
		assertOpens(BookCategoryActivity.class, started(main));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void j32_bannersOpenWhatTheirUrlsName() throws Exception {
		// Banner 0 of sub-tab 0 names a book, so it opens BookDetailsActivity with the book's id
		// as a string, "3".
		openBookstore();
		tapBanner(store, 0, 0);
		Intent book = started(main);
		assertOpens(BookDetailsActivity.class, book);
		assertEquals("3", book.getStringExtra("id"));
		tapBanner(store, 0, 1);
		Intent theme = started(main);
		assertOpens(BookCategoryActivity.class, theme);
		// A list banner passes a serialized List<Tab> under "tabs"; the first tab's getParmas map
		// holds params_opt and params_id, which name the list to load.
		HashMap<String, Object> p = ((List<Tab>) theme.getSerializableExtra("tabs")).get(0).getParmas();
		assertEquals("theme", p.get("params_opt"));
		assertEquals("1", p.get("params_id"));
		tapBanner(store, 0, 3);
		Intent offers = started(main);
		assertOpens(BookCategoryActivity.class, offers);
		// The discount banner puts params_opt straight on the intent instead of inside "tabs".
		assertEquals("discount", offers.getStringExtra("params_opt"));
		// the other banners are the other sub-tabs'
		store.mTabBarView.getItem(2).performClick();
		waitSections(store, 2);
		tapBanner(store, 2, 0);
		p = ((List<Tab>) started(main).getSerializableExtra("tabs")).get(0).getParmas();
		assertEquals("top", p.get("params_opt"));
		assertEquals("sale", p.get("params_id"));
		store.mTabBarView.getItem(1).performClick();
		waitSections(store, 1);
		tapBanner(store, 1, 0);
		p = ((List<Tab>) started(main).getSerializableExtra("tabs")).get(0).getParmas();
		assertEquals("disCountBag", p.get("params_opt"));
		assertEquals("1", p.get("params_id"));
		tapBanner(store, 1, 1);
		Intent web = started(main);
		assertOpens(WebViewActivity.class, web);
		// A web banner passes its page address in the "url" extra of WebViewActivity.
		assertEquals("http://www.books.example/news/1.html", web.getStringExtra("url"));
		// the gift-book banner: its bag's books open with the bag's id
		tapBanner(store, 0, 2);
		Activity bag = launch(started(main));
		assertOpens(GiftBagDetailActivity.class, bag.getIntent());
		ListView rows = (ListView) bag.findViewById(R.id.lv_gift_bag);
		// The gift bag's books sit in a GridView inside the bag's first row.
		final GridView books = (GridView) row(rows, 1, 0).findViewById(R.id.gv_gift_bag);
		// The grid's books load asynchronously, so the looper runs until all three are in the
		// adapter or the 10000 limit runs out.
		idleUntil(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return books.getAdapter().getCount() == 3;
			}
		}, 10000);
		// The view built by getView for cell 0 carries the click handler, so clicking it acts as a
		// tap on the first book.
		books.getAdapter().getView(0, null, books).performClick();
		Intent giftBook = started(bag);
		assertEquals("8", giftBook.getStringExtra("id"));
		// A book opened from a gift bag carries the bag's id, "1", next to its own id "8".
		assertEquals("1", giftBook.getStringExtra("giftBagId"));
	}

	@Test
	public void j32_sectionItemsOpenWhatTheyHold() throws Exception {
		openBookstore();
		// Index 1 of the 新书上架 strip is book 7.
		tapItem(section(store, 0, "新书上架"), 1);
		Intent book = started(main);
		assertOpens(BookDetailsActivity.class, book);
		assertEquals("7", book.getStringExtra("id"));
		tapItem(section(store, 0, "海与山优惠套餐"), 0);
		assertOpens(BookCategoryActivity.class, started(main));
		tapItem(section(store, 0, "名家"), 1);
		Intent author = started(main);
		assertOpens(FamousAuthorDetailsActivity.class, author);
		// An author item passes the author's id under "userid", not "id".
		assertEquals("a2", author.getStringExtra("userid"));
		// "all" on the free section: two tabs, new and best liked
		section(store, 0, "免费专区").findViewById(R.id.btn_all).performClick();
		Activity free = launch(started(main));
		// The free section's "all" screen has two tabs, counted as children of its TabBarView.
		assertEquals(2, ((com.widget.TabBarView) free.findViewById(R.id.bookTag_tabBarView)).getChildCount());
		// The names are joined with commas in list order, so this checks both the books and their
		// order.
		assertEquals("山居笔记,城南旧梦,雨巷深处,英文短篇选", names(bookList(free, 4)));
	}

	@Test
	public void j33_aThemeListShowsItsIntroAndOpensItsBooks() throws Exception {
		openBookstore();
		tapBanner(store, 0, 1);
		Activity theme = launch(started(main));
		ListView list = bookList(theme, 3);
		assertEquals("主编推荐", text(theme, R.id.navbar_top_title));
		assertEquals("山居笔记,星河远航,量子之间", names(list));
		// The intro text is the first child of the tv_abstract group in the view for adapter
		// position 1.
		android.view.ViewGroup intro = (android.view.ViewGroup) list.getAdapter().getView(1, null, list).findViewById(R.id.tv_abstract);
		assertEquals("编辑部本月推荐的好书。", ((android.widget.TextView) intro.getChildAt(0)).getText().toString());
		// tap skips the list's headers, so index 1 is the second book, 星河远航, whose id is "3".
		tap(list, 1);
		assertEquals("3", started(theme).getStringExtra("id"));
	}

	@Test
	public void j33_aListPagesByTens() throws Exception {
		// a stored push item names the ranking of all books, with no title of its own
		CacheHandler.getInstance().saveUMPushMessage(RuntimeEnvironment.getApplication(), "openItem://top?id=sale");
		// At start the app reads the stored message and opens the ranking it names, so no tap is
		// needed.
		main = startApp();
		Activity top = launch(started(main));
		final ListView list = bookList(top, 10);
		waitText(top.getWindow().getDecorView(), R.id.navbar_top_title, "排行榜");
		// The first page holds exactly ten rows and the footer offers more.
		assertEquals(10, rows(list));
		assertEquals(View.VISIBLE, footer(list).findViewById(R.id.xlistview_footer_content).getVisibility());
		// Clicking the footer loads the next page: 12 books in all, and with no further page the
		// footer content hides.
		footer(list).performClick();
		bookList(top, 12);
		assertEquals(View.GONE, footer(list).findViewById(R.id.xlistview_footer_content).getVisibility());
	}

	@Test
	public void j35_rankingsOpenTheirBookLists() throws Exception {
		// Channel 0 opens CategoryActivity, which embeds its own BookstoreFragment with three
		// tabs; the test waits on that fragment, not on store.
		openBookstore();
		tapChannel(store, 0, 0);
		CategoryActivity ranks = (CategoryActivity) launch(started(main));
		BookstoreFragment embedded = ranks.mBookstoreFragment;
		waitSections(embedded, 0);
		assertEquals(3, embedded.mTabBarView.getChildCount());
		section(embedded, 0, "畅销榜").findViewById(R.id.btn_all).performClick();
		Activity sale = launch(started(ranks));
		ListView list = bookList(sale, 3);
		assertEquals("星河远航,量子之间,山居笔记", names(list));
		// The sale ranking's row for adapter position 1 shows the saleRankingIv rank mark.
		assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.saleRankingIv).getVisibility());
	}

	@Test
	public void j36_categoriesOpenTheirBooks() throws Exception {
		openBookstore();
		tapChannel(store, 0, 1);
		CategoryActivity cats = (CategoryActivity) launch(started(main));
		BookstoreFragment embedded = cats.mBookstoreFragment;
		waitSections(embedded, 0);
		// The embedded fragment's first row is a category, 文学, whose GridView lists
		// sub-categories; the first, 散文, opens a list titled with its name.
		View literature = embedded.mListAdapters.get(0).getView(0, null, embedded.mListViews.get(0));
		assertEquals("文学", text(literature, R.id.text_progress));
		GridView grid = (GridView) literature.findViewById(R.id.gridView);
		View essays = grid.getAdapter().getView(0, null, grid);
		assertEquals("散文", text(essays, R.id.text_name));
		essays.performClick();
		Activity books = launch(started(cats));
		assertEquals("散文", text(books, R.id.navbar_top_title));
		assertEquals("山居笔记,海风与灯塔", names(bookList(books, 2)));
	}

	@Test
	public void j37_theDiscountZoneHasATabPerOffer() throws Exception {
		openBookstore();
		// Channel 2 opens the discount zone, whose first tab lists two books and the offer's end
		// time after the tejiaOverTime text.
		tapChannel(store, 0, 2);
		BookCategoryActivity offers = (BookCategoryActivity) launch(started(main));
		ListView half = bookList(offers, 2);
		assertEquals("量子之间,海风与灯塔", names(half));
		assertEquals(str(R.string.tejiaOverTime) + "2099-12-31 23:59:59", text(offers, R.id.tv_overtime));
		tap(half, 0);
		Intent book = started(offers);
		assertEquals("7", book.getStringExtra("id"));
		// A book opened from an offer carries the offer's label, 五折, in the "discount" extra.
		assertEquals("五折", book.getStringExtra("discount"));
		((com.widget.TabBarView) offers.findViewById(R.id.bookTag_tabBarView)).getItem(1).performClick();
		// The second tab loads its list after the switch, so the looper runs 100 before the list
		// is read.
		idleFor(100);
		assertEquals("星河远航,云端的城", names(bookList(offers, 2)));
	}

	@Test
	public void j38_theMonthlyRentChannelListsRentableBooks() throws Exception {
		openBookstore();
		// Channel 5 lists rentable books, and each row's status text is the text_rent_by_month
		// string.
		tapChannel(store, 0, 5);
		Activity rent = launch(started(main));
		ListView list = bookList(rent, 2);
		assertEquals("云端的城,星河远航", names(list));
		assertEquals(str(R.string.text_rent_by_month), text(list.getAdapter().getView(1, null, list), R.id.bookList_bookstatus));
	}

	@Test
	public void j39_aDiscountBundleSellsWholeOrByTheBook() throws Exception {
		// A logged-in user is needed here because the buy buttons lead to checkout.
		logInNewUser();
		openBookstore();
		section(store, 0, "海与山优惠套餐").findViewById(R.id.btn_all).performClick();
		Activity bundle = launch(started(main));
		ListView list = bookList(bundle, 2);
		assertEquals("海风与灯塔,少年与山", names(list));
		assertEquals(str(R.string.text_giftbag_buy), text(bundle, R.id.buyGiftBagTv));
		// Buying one book of the bundle opens checkout with contentType 6 and the book's id, 8, in
		// idList.
		list.getAdapter().getView(1, null, list).findViewById(R.id.bookList_buy_one_book).performClick();
		Intent one = started(bundle);
		assertOpens(CheckoutActivity.class, one);
		assertEquals(6, one.getIntExtra("contentType", 0));
		assertEquals("8", one.getStringExtra("idList"));
		bundle.findViewById(R.id.buyGiftBagTv).performClick();
		Intent whole = started(bundle);
		// Buying the whole bundle uses contentType 5 and the bundle's id, 1, in idList.
		assertEquals(5, whole.getIntExtra("contentType", 0));
		assertEquals("1", whole.getStringExtra("idList"));
	}

	@Test
	public void j40_theFullCutListOpensTheBookTappedAndChecksOutAsFullCut() throws Exception {
		logInNewUser();
		openBookstore();
		section(store, 0, "满20减5").findViewById(R.id.btn_all).performClick();
		Activity fullcut = launch(started(main));
		ListView list = bookList(fullcut, 3);
		assertEquals("星河远航,量子之间,云端的城", names(list));
		assertEquals("所选图书一次购满20元立减5元。", text(fullcut, R.id.tv_content1));
		tap(list, 1);
		Intent second = started(fullcut);
		assertEquals("7", second.getStringExtra("id"));
		// Books from the full-cut list carry isMangeJian true, and the details screen keeps that
		// flag into checkout.
		assertTrue(second.getBooleanExtra("isMangeJian", false));
		final BookDetailsActivity details = (BookDetailsActivity) launch(second);
		waitText(details.getWindow().getDecorView(), R.id.bookNameTv, "量子之间");
		details.findViewById(R.id.menoyBtn).performClick();
		Intent pay = started(details);
		assertOpens(CheckoutActivity.class, pay);
		// The flag turns the buy into contentType 9 with the book's id, 7, as idList.
		assertEquals(9, pay.getIntExtra("contentType", 0));
		assertEquals("7", pay.getStringExtra("idList"));
	}

	@Test
	public void j41_famousAuthorsAndAnAuthorsPage() throws Exception {
		openBookstore();
		section(store, 0, "名家").findViewById(R.id.btn_all).performClick();
		Activity authors = launch(started(main));
		final ListView grid = (ListView) authors.findViewById(R.id.listView);
		View firstRow = row(grid, 2, 0);
		// Each row of the authors list holds several author cells; child 0 of the first row is
		// 林清远.
		View lin = ((android.view.ViewGroup) firstRow).getChildAt(0);
		assertEquals("林清远", text(lin, R.id.tv_name));
		lin.performClick();
		Activity page = launch(started(authors));
		waitText(page.getWindow().getDecorView(), R.id.tv_author, "林清远");
		ListView books = (ListView) page.findViewById(R.id.listView);
		View first = row(books, 2, 0);
		assertEquals("山居笔记", text(first, R.id.bookList_bookNameTv));
		first.performClick();
		// The first book on the author's page, 山居笔记, opens with id "1".
		assertEquals("1", started(page).getStringExtra("id"));
	}

	@Test
	public void j43_theListeningTabDownloadsAnItemAndListsAChannel() throws Exception {
		logInNewUser();
		openBookstore();
		// Sub-tab 3 is the listening tab.
		store.mTabBarView.getItem(3).performClick();
		waitSections(store, 3);
		View channel = section(store, 3, "名著精听");
		tapItem(channel, 0);
		// Tapping an item downloads its MP3 into the listener file directory and then asks the
		// system to play it with ACTION_VIEW.
		Intent play = started(main);
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("audio/MP3", play.getType());
		File mp3 = new File(CacheHandler.getInstance().getListenerFileDir(main), "山居夜话_名著精听_1.mp3");
		assertEquals(Uri.parse("file://" + mp3.getAbsolutePath()), play.getData());
		// A non-empty file shows the download finished before the intent was sent.
		assertTrue(mp3.length() > 0);
		channel.findViewById(R.id.btn_all).performClick();
		Activity detail = launch(started(main));
		// The channel's "all" passes the channel code, g1, to the detail screen.
		assertEquals("g1", detail.getIntent().getStringExtra("code"));
		ListView items = (ListView) detail.findViewById(R.id.lv_hearing_detail_shangce);
		View second = row(items, 2, 1);
		assertEquals("城南雨声", text(second, R.id.tv_name));
		items.performItemClick(second, 1, 1);
		assertOpens(HearingPlayActivity.class, started(detail));
	}

	@Test
	public void j43_thePlayerPlaysTheListsItemsAndStopsAtItsEnds() throws Exception {
		final List<ShadowMediaPlayer> players = new java.util.ArrayList<ShadowMediaPlayer>();
		// Every MediaPlayer the screen creates is recorded in creation order, so players.get(0) is
		// the first one made.
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(android.media.MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(shadow);
			}
		});
		Activity detail = openListeningChannel();
		ListView items = (ListView) detail.findViewById(R.id.lv_hearing_detail_shangce);
		items.performItemClick(row(items, 2, 1), 1, 1);
		Activity player = launch(started(detail));
		// The player gets the whole list as JSON under allHearingFileJson; each entry's url is its
		// data source.
		org.json.JSONArray list = new org.json.JSONArray(player.getIntent().getStringExtra("allHearingFileJson"));
		for (int i = 0; i < list.length(); i++) {
			// Each URL is given media info with a 60000 ms duration, so preparing it succeeds and
			// the total time reads 00:01:00.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(list.getJSONObject(i).getString("url")),
					new ShadowMediaPlayer.MediaInfo(60000, 0));
		}
		// play, then next at the end, previous twice (the second at the start), next
		int[] taps = { R.id.iv_stop_or_begin, R.id.iv_next, R.id.iv_last, R.id.iv_last, R.id.iv_next };
		// Index of the item expected to play after each tap: play starts item 1 (the tapped row),
		// next stays on 1, previous goes to 0, previous again stays on 0, next returns to 1.
		int[] plays = { 1, 1, 0, 0, 1 };
		for (int i = 0; i < taps.length; i++) {
			player.findViewById(taps[i]).performClick();
			// Every step checks the same first player, so one MediaPlayer is reused and switched
			// to each item's data source.
			assertEquals(DataSource.toDataSource(list.getJSONObject(plays[i]).getString("url")), players.get(0).getDataSource());
			assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		}
		assertEquals("00:01:00", text(player, R.id.tv_time_all));
		player.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
	}

	/** J43 errors: an item that can't be loaded is shown stopped and back still closes; a destroyed screen stops its sound. */
	@Test
	public void j43_aFailedItemIsShownStoppedAndADestroyedPlayerStops() throws Exception {
		final List<ShadowMediaPlayer> players = new java.util.ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(android.media.MediaPlayer player, ShadowMediaPlayer shadow) {
				// a call the state doesn't allow fails, as it throws on a device
				shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
				players.add(shadow);
			}
		});
		Activity detail = openListeningChannel();
		ListView items = (ListView) detail.findViewById(R.id.lv_hearing_detail_shangce);
		items.performItemClick(row(items, 2, 1), 1, 1);
		Intent play = started(detail);
		org.json.JSONArray list = new org.json.JSONArray(play.getStringExtra("allHearingFileJson"));
		// Item 1 fails to load with an IOException, while item 0 is given a valid 60-second media
		// info.
		ShadowMediaPlayer.addException(DataSource.toDataSource(list.getJSONObject(1).getString("url")),
				new java.io.IOException("unreachable"));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(list.getJSONObject(0).getString("url")),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		Activity player = launch(play);
		ImageView button = (ImageView) player.findViewById(R.id.iv_stop_or_begin);
		button.performClick();
		// After the failed start the button shows the icon_play drawable, so the item is shown as
		// stopped.
		assertEquals(R.drawable.icon_play, shadowOf(button.getDrawable()).getCreatedFromResId());
		player.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		assertTrue(player.isFinishing());

		// a rotation destroys the screen while the previous item plays
		ActivityController<HearingPlayActivity> again = Robolectric.buildActivity(HearingPlayActivity.class, play).setup();
		again.get().findViewById(R.id.iv_last).performClick();
		// Previous moves from the failing item 1 to item 0, which plays on players.get(1).
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
		again.destroy();
		// Destroying the screen must release its player, which puts it in the END state.
		assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
	}

	@Test
	public void j43_theSecondVolumeListsItsOwnItems() throws Exception {
		Activity detail = openListeningChannel();
		ListView first = (ListView) detail.findViewById(R.id.lv_hearing_detail_shangce);
		// Waits until the first volume shows its two rows before switching tabs.
		row(first, 2, 1);
		((com.widget.TabBarView) detail.findViewById(R.id.hearing_tabBarView)).getItem(1).performClick();
		ListView second = (ListView) detail.findViewById(R.id.lv_hearing_detail_xiace);
		assertEquals(View.VISIBLE, second.getVisibility());
		View item = row(second, 1, 0);
		assertEquals("灯塔夜读", text(item, R.id.tv_name));
		// Switching to the second volume leaves the first volume's list at two rows.
		assertEquals(2, rows(first));
		second.performItemClick(item, 0, 0);
		Intent play = started(detail);
		assertOpens(HearingPlayActivity.class, play);
		// The play intent's JSON holds the second volume's items, so 灯塔夜读 is in it.
		assertTrue(play.getStringExtra("allHearingFileJson").contains("灯塔夜读"));
	}

	@Test
	public void k_aListeningDeepLinkOpensItsChannel() throws Exception {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("daltezo://open?type=listening&code=g1"));
		// The link is sent to StartupActivity explicitly, by package and class name.
		link.setClassName("rmkj.android.daltezo", StartupActivity.class.getName());
		Activity current = launch(link);
		// Screens are followed one by one until MainActivity, skipping the guide if it appears;
		// each step waits up to the 20000 limit.
		while (!(current instanceof MainActivity)) {
			if (current instanceof GuidePageActivity) {
				skipGuide((GuidePageActivity) current);
			}
			current = follow(current, 20000);
		}
		main = (MainActivity) current;
		Intent channel = started(main);
		assertOpens(HearingDetailActivity.class, channel);
		assertEquals("g1", channel.getStringExtra("code"));
		store = (BookstoreFragment) main.getFragment(BookstoreFragment.class.getName());
		// The link selects main tab 1 (the bookstore) and its sub-tab 3 (listening) before opening
		// the channel.
		assertEquals(1, main.mTabBarView.getCurrentPosition());
		assertEquals(3, store.mTabBarView.getCurrentPosition());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void k_aStoredPushItemOpensWhatItNames() throws Exception {
		// The stored message names an image-info item with id 5, which opens a WebViewActivity at
		// start.
		CacheHandler.getInstance().saveUMPushMessage(RuntimeEnvironment.getApplication(), "openItem://imageinfo?id=5");
		main = startApp();
		Intent page = started(main);
		assertOpens(WebViewActivity.class, page);
		assertTrue(page.getBooleanExtra("compinfo", false));
		// The item's opt and id travel in a serialized map under "params", with the compinfo flag
		// set.
		HashMap<String, Object> params = (HashMap<String, Object>) page.getSerializableExtra("params");
		assertEquals("imageinfo", params.get("params_opt"));
		assertEquals("5", params.get("params_id"));
	}

	private static String text(View section, int id, int item) {
		com.widget.HorizontalListView strip = (com.widget.HorizontalListView) section.findViewById(R.id.horizontalListView);
		// getView with no convert view builds a fresh item view, and the text is read from it by
		// view id.
		return text(strip.getAdapter().getView(item, null, strip), id);
	}

	/** The banners a bookstore sub-tab shows. */
	private static int banners(BookstoreFragment f, int tab) {
		// The count comes from the adapter of the gallery in the sub-tab's list header.
		return ((com.widget.GuideGallery) f.mListHeaderViews.get(tab).findViewById(R.id.guideGallery)).getGallery()
				.getAdapter().getCount();
	}

	/** The listening tab's channel 名著精听, opened from its section's "all". */
	private Activity openListeningChannel() throws Exception {
		openBookstore();
		store.mTabBarView.getItem(3).performClick();
		waitSections(store, 3);
		section(store, 3, "名著精听").findViewById(R.id.btn_all).performClick();
		return launch(started(main));
	}

	/** Taps row i (0 = first book) of a book list, below its headers. */
	private static void tap(ListView list, int i) {
		// Worked case: with one header and i 0, position is 1, so the click hits the first book
		// and not the header.
		int position = list.getHeaderViewsCount() + i;
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
	}
}
