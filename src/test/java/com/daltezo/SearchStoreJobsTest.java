/*
 * Drives the search screen and the store tab's web page through the app's own views, then checks
 * both what the screen shows and what the server holds, read back through post. Each test logs in
 * a new user first. openSearch and openMall both start from openBookstore, which sets the shared
 * main and store fields that later calls such as started(main) read. Any bridge call has to come
 * after openMall, because the bridge is taken from the WebView that openMall returns, and call
 * drives that bridge by reflection.
 */
package com.daltezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.model.DataLoader;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Searching the bookstore (J44) and the store tab's H5 mall (J45, J46). */
public class SearchStoreJobsTest extends StoreTestCase {

	@Test
	public void j44_searchFindsBooksByPartOfTheirNameAndKeepsTheKeyword() throws Exception {
		logInNewUser();
		final SearchActivity search = openSearch();
		final ListAdapter hot = ((GridView) search.findViewById(R.id.historyGridViw)).getAdapter();
		// The hot-word grid fills after the screen opens, so the test waits for its eight entries
		// before it tries an empty search.
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return hot.getCount() == 8;
			}
		}, 10000);
		EditText box = (EditText) search.findViewById(R.id.etext_search);
		// Searching with an empty box runs no search; it only raises the search_space toast.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitToast(str(R.string.search_space));

		// A single character is enough to find the book, so the match is on part of the name, and
		// exactly one row comes back.
		box.setText("星");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView found = (ListView) search.findViewById(R.id.listView);
		View first = row(found, 1, 0);
		assertEquals(1, rows(found));
		assertEquals("星河远航", text(first, R.id.text_book_name));
		// While results are listed, the history panel is hidden.
		assertEquals(View.GONE, search.findViewById(R.id.view_history).getVisibility());
		first.performClick();
		// Tapping a result starts the book screen with the book's id as the "id" extra.
		assertEquals("3", started(search).getStringExtra("id"));

		// clearing the box brings back the hot words and the history, which now holds the keyword
		search.findViewById(R.id.btn_etext_clean).performClick();
		assertEquals(View.VISIBLE, search.findViewById(R.id.view_history).getVisibility());
		ListView history = (ListView) search.findViewById(R.id.historyList);
		assertEquals("星", text(row(history, 1, 0), R.id.textView));
	}

	@Test
	public void j44_deleteOneHistoryEntryThenAll() throws Exception {
		logInNewUser();
		// The three searches go straight to the server, so the history already exists when the
		// screen opens.
		post("ebook/search", "pageno=1&keyword=" + enc("江湖"));
		post("ebook/search", "pageno=1&keyword=" + enc("山居"));
		post("ebook/search", "pageno=1&keyword=" + enc("雨巷"));
		SearchActivity search = openSearch();
		final ListView history = (ListView) search.findViewById(R.id.historyList);
		assertEquals("雨巷", text(row(history, 3, 0), R.id.textView));
		// Deleting position 1 removes 山居, as the server check below shows; the delete waits on a
		// confirm dialog whose left button confirms it.
		history.getAdapter().getView(1, null, history).findViewById(R.id.btn_del).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.left_btn).performClick();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return history.getAdapter().getCount() == 2;
			}
		}, 10000);
		String kept = post("ebook/searchoption", "");
		// Only the text from the history key onward is checked, so keywords elsewhere in the
		// answer can't satisfy or break the contains checks.
		kept = kept.substring(kept.indexOf("\"history\""));
		assertTrue(kept, kept.contains("江湖") && kept.contains("雨巷") && !kept.contains("山居"));

		search.findViewById(R.id.btn_clear_history).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.left_btn).performClick();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return history.getAdapter().getCount() == 0;
			}
		}, 10000);
		// After clear-all, the server's history is an empty array.
		assertTrue(post("ebook/searchoption", "").contains("\"history\":[]"));
	}

	@Test
	public void j45_theMallPageGetsTheUsersTokenAndItsBridgeOpensScreens() throws Exception {
		logInNewUser();
		WebView web = openMall();
		String url = shadowOf(web).getLastLoadedUrl();
		// The mall URL carries the logged-in user's token and user id, then the mobile and source
		// parameters at its end.
		assertTrue(url, url.startsWith(urls.portal + "/CNEPShop/EbookShop/indexHot?token=" + token + "&userid="));
		assertTrue(url, url.contains("&mobile=1") && url.endsWith("&source=APP_Android"));

		// gzebook is the name the page's script uses for the bridge: jsCallLogin with a page URL
		// opens the login screen, and jsCallMyOrder opens the goods screen.
		Object bridge = shadowOf(web).getJavascriptInterface("gzebook");
		call(bridge, "jsCallLogin", urls.portal + "/CNEPShop/EbookShop/indexHot?goods=1");
		assertOpens(LoginActivity.class, started(main));
		call(bridge, "jsCallMyOrder");
		assertOpens(MyGoodsActivity.class, started(main));
	}

	@Test
	public void j46_sharingTheMallPageReachesTheShareServicesFailure() throws Exception {
		logInNewUser();
		WebView web = openMall();
		// the page finishes loading, as the WebView reports it
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		View share = main.findViewById(R.id.tv_share_url);
		assertEquals(View.VISIBLE, share.getVisibility());
		share.performClick();
		GridView items = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gridview);
		// Item 1 of the share grid is tapped, and the test ends at that share's failure toast.
		items.performItemClick(null, 1, 0);
		waitToast("WEIXIN" + str(R.string.public_fail));
	}

	private SearchActivity openSearch() throws Exception {
		openBookstore();
		store.getView().findViewById(R.id.btn_search).performClick();
		return (SearchActivity) launch(started(main));
	}

	/** Starts the app, waits for the user's details (the mall needs the mobile) and taps the store tab. */
	private WebView openMall() throws Exception {
		openBookstore();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The mall URL needs the user's details, so the store tab is tapped only once
				// DataLoader holds them.
				return DataLoader.getInstance(RuntimeEnvironment.getApplication()).getUserInfo() != null;
			}
		}, 10000);
		// Child 2 of the tab bar is the store tab; the short idle lets it request its URL before
		// the check below.
		main.mTabBarView.getChildAt(2).performClick();
		idleFor(100);
		WebView web = (WebView) main.findViewById(R.id.webview_store);
		assertFalse(shadowOf(web).getLastLoadedUrl() == null);
		return web;
	}

	/** Calls the page's JavaScript bridge as the page's script does. */
	private static void call(Object bridge, String name, Object... args) throws Exception {
		// The method is found by name alone, so args must fit its parameters; setAccessible also
		// lets a non-public method be invoked.
		for (Method m : bridge.getClass().getDeclaredMethods()) {
			if (m.getName().equals(name)) {
				m.setAccessible(true);
				m.invoke(bridge, args);
			}
		}
		// The idle lets a screen started by the bridge be recorded before the caller reads
		// started(main).
		idleFor(100);
	}
}
