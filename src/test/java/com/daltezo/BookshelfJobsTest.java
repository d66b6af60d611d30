package com.daltezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltezo.stubserver.StubServer;
import com.daltezo.widget.PullToRefreshDragView;
import com.model.AutoLoginInfo;
import com.model.CacheHandler;
import com.model.DataLoader;
import com.model.ServerConfig;
import com.model.SharedPreference;
import com.utils.MD5;
import com.widget.MsgDialog;
import com.zalratec.EpubBookActivity;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The bookshelf jobs (J18-J25, J27, J28) from the app's start: a returning user whose login the app keeps logs in
 * at start, taps the shelf tab and works with the shelf the stand-in server holds for them.
 */
@Config(qualifiers = "h800dp")
public class BookshelfJobsTest extends AppTestCase {

	private static final String PASSWORD = "secret1";
	private static int users;

	/** J18: the synced shelf with covers and read progress; pull to refresh; offline, the cached list. */
	@Test
	public void shelfShowsTheUsersBooksRefreshesAndKeepsThemOffline() throws Exception {
		String[] user = newUser("1", "2", "4");
		readOnAnotherDevice(user[1], "2", 0.45);
		MainActivity main = startLoggedIn(user[0]);
		BookselfFragment shelf = shelf(main, 0);

		View read = cell(shelf, "城南旧梦");
		assertEquals("已读45%", text(read, R.id.text_progress));
		View unread = cell(shelf, "山居笔记");
		assertEquals("未读", text(unread, R.id.text_progress));
		assertEquals(View.VISIBLE, unread.findViewById(R.id.freeText).getVisibility());
		assertEquals(View.VISIBLE, unread.findViewById(R.id.view_download).getVisibility());
		assertEquals(View.GONE, cell(shelf, "江湖夜雨十年灯").findViewById(R.id.freeText).getVisibility());
		final ImageView cover = (ImageView) unread.findViewById(R.id.imageView);
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return cover.getDrawable() instanceof BitmapDrawable;
			}
		}, 10000);

		// another device puts a book on the shelf; a pull brings it
		post("user/bookshelfadd", user[1], "id", "10");
		pull(shelf);
		waitForCell(shelf, "雨巷深处");

		// offline: the request fails and the list cached by the last load comes back, with no error
		ServerConfig.use("http://127.0.0.1:1/mobile/", urls.portal, urls.wallet);
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		shelf.mJsArr = null;
		pull(shelf);
		idleUntil(loaded(shelf), 10000);
		assertNull(tips());
		assertEquals(4, shelf.mJsArr.length());
		assertNotNull(cell(shelf, "雨巷深处"));
	}

	/** J18 error: a login the server no longer knows gets its message shown. */
	@Test
	public void shelfShowsTheServersErrorWhenTheLoginIsGone() throws Exception {
		String[] user = newUser("1");
		MainActivity main = startLoggedIn(user[0]);
		post("user/loginout", DataLoader.getInstance(main).getToken());
		pull(shelf(main, 0));
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return tips() != null;
			}
		}, 10000);
		assertEquals(StubServer.MSG_LOGIN_FIRST, tips());
	}

	/** J19: the monthly sub-tabs show the shelf's books of their buytype; an empty one says so. */
	@Test
	public void monthlySubTabsFilterTheShelfByBuytype() throws Exception {
		String[] user = newUser("1", "3");
		credit(user[0], 200);
		assertEquals(200, post("user/ordersubmit", user[1], "id", "3", "buytype", "4").getInt("code"));
		MainActivity main = startLoggedIn(user[0]);
		BookselfTabFragment tabs = tabs(main);

		tabs.mTabBarView.getChildAt(1).performClick();
		idleFor(200);
		assertEquals(main.getString(R.string.bookself_nothas_monthlyrent), ShadowToast.getTextOfLatestToast());
		assertNull(find(shelf(main, 1).mDragGridView, "星河远航"));

		ShadowToast.reset();
		tabs.mTabBarView.getChildAt(2).performClick();
		idleFor(200);
		BookselfFragment rent = shelf(main, 2);
		View book = cell(rent, "星河远航");
		assertNull(find(rent.mDragGridView, "山居笔记"));
		assertTrue(text(book, R.id.monthText).startsWith(main.getString(R.string.bookself_timeout)));
		rent.mJsArr = null;
		pull(rent);
		idleUntil(loaded(rent), 10000);
		assertNotNull(cell(rent, "星河远航"));
		assertEquals(0, ShadowToast.shownToastCount());
	}

	/** J20: the card of the last-read book continues it in the reader, with the server's record. */
	@Test
	public void cardContinuesTheLastReadBook() throws Exception {
		String[] user = newUser("1", "2");
		readOnAnotherDevice(user[1], "2", 0.45);
		MainActivity main = startLoggedIn(user[0]);
		BookselfTabFragment tabs = tabs(main);
		assertEquals("城南旧梦", text(tabs.getView(), R.id.text_name));
		assertEquals("第二章", text(tabs.getView(), R.id.text_chapter));
		assertEquals("45%", text(tabs.getView(), R.id.progressBarText));

		Intent reader = openTwice(main, tabs.getView().findViewById(R.id.text_read), "2.epub");
		assertEquals(0.45, new JSONObject(reader.getStringExtra("bookinfo")).getJSONObject("asynRecord").getDouble("progress"), 0.001);

		// J20 error: the book has left the shelf since (another device deleted it)
		post("user/bookshelfdel", user[1], "id", "2");
		BookselfFragment shelf = shelf(main, 0);
		shelf.mJsArr = null;
		pull(shelf);
		idleUntil(loaded(shelf), 10000);
		tabs.getView().findViewById(R.id.text_read).performClick();
		idleFor(200);
		assertEquals(main.getString(R.string.bookself_book_not_exist), ShadowToast.getTextOfLatestToast());
	}

	/** J21: a shelf book not on the device is downloaded (user/dl) at the first tap, unpacked and read at the next. */
	@Test
	public void shelfBookIsDownloadedThenOpensInTheReader() throws Exception {
		String[] user = newUser("1");
		MainActivity main = startLoggedIn(user[0]);
		openTwice(main, cell(shelf(main, 0), "山居笔记").findViewById(R.id.imageView), "1.epub");
		assertTrue(new File(bookDir(main), "1/OEBPS/content.opf").exists());
	}

	/** J22: a cell's download icon downloads the book (a serial's from user/chapterdl), its progress on the cover. */
	@Test
	public void cellDownloadsItsBookWithProgress() throws Exception {
		String[] user = newUser("1", "5", "8");
		final MainActivity main = startLoggedIn(user[0]);
		final BookselfFragment shelf = shelf(main, 0);
		for (final String[] book : new String[][] { { "山居笔记", "1.epub" }, { "长安十二时辰记", "5.epub" } }) {
			final File file = new File(bookDir(main), book[1]);
			// a slow network: the stand-in server answers only once the progress bar shows on the cover
			synchronized (field(StubServer.class, null, "api")) {
				cell(shelf, book[0]).findViewById(R.id.view_download).performClick();
				idleUntil(new Callable<Boolean>() {
					public Boolean call() {
						View bar = cell(shelf, book[0]).findViewById(R.id.progressBar);
						return bar.getVisibility() == View.VISIBLE && text(bar, R.id.progressBarText).equals("0%");
					}
				}, 10000);
			}
			idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					return file.exists() && cell(shelf, book[0]).findViewById(R.id.view_download).getVisibility() == View.GONE;
				}
			}, 10000);
		}
		assertTrue(new String(readAll(new File(bookDir(main), "5.epub")), "ISO-8859-1").contains("OEBPS/toc.ncx"));

		// J22 error: a book not bought is refused by the server
		cell(shelf, "海风与灯塔").findViewById(R.id.view_download).performClick();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return main.getString(R.string.message_download_fail).equals(ShadowToast.getTextOfLatestToast());
			}
		}, 10000);
		assertFalse(new File(bookDir(main), "8.epub").exists());
	}

	/** J23: a book dragged onto the delete area and confirmed leaves the server's shelf and the device. */
	@Test
	public void draggedOutBookIsDeletedFromShelfAndDevice() throws Exception {
		String[] user = newUser("1", "2");
		File imported = new File(CacheHandler.getInstance().getBookImportDir(RuntimeEnvironment.getApplication()), "notes.txt");
		write(imported, "一段文字".getBytes("UTF-8"));
		MainActivity main = startLoggedIn(user[0]);
		final BookselfFragment shelf = shelf(main, 0);
		final File epub = new File(bookDir(main), "1.epub");
		cell(shelf, "山居笔记").findViewById(R.id.view_download).performClick();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return epub.exists();
			}
		}, 10000);

		dragToDelete(main, shelf, "山居笔记");
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return find(shelf.mDragGridView, "山居笔记") == null;
			}
		}, 10000);
		assertFalse(epub.exists());
		assertEquals("[\"2\"]", ids(post("user/bookshelf", user[1]).getJSONArray("booklist")));
		assertNull(shadowOf(main).getDialogById(BaseActivity.Dialog_CanntCancel));

		// an imported file goes from the import folder, with no request
		dragToDelete(main, shelf, "notes.txt");
		idleFor(300);
		assertNull(find(shelf.mDragGridView, "notes.txt"));
		assertFalse(imported.exists());
	}

	/** J24: folders made by dragging, renamed, emptied by dragging out; the order is uploaded and comes back. */
	@Test
	public void foldersAreMadeRenamedAndUploaded() throws Exception {
		final String[] user = newUser("1", "2", "10");
		MainActivity main = startLoggedIn(user[0]);
		BookselfFragment shelf = shelf(main, 0);
		drag(shelf.mDragGridView, cell(shelf, "山居笔记"), cell(shelf, "城南旧梦"));
		idleFor(300);
		View folder = folder(shelf, main.getString(R.string.bookself_def_folder_name) + "1");
		assertNull(find(shelf.mDragGridView, "山居笔记"));

		folder.performClick();
		idleFor(300);
		PullToRefreshDragView inFolder = (PullToRefreshDragView) shelf.getView().findViewById(R.id.bottom_gridView);
		assertNotNull(find(inFolder, "山居笔记"));
		View bar = tabs(main).getView().findViewById(R.id.text_folter_name);
		assertTrue(bar.isShown());
		bar.performClick();
		android.app.AlertDialog rename = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		((android.widget.EditText) shadowOf(rename).getView()).setText("散文");
		rename.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idleFor(100);
		assertEquals("散文", ((TextView) bar).getText().toString());
		// J24 error: a name a folder of this tab already has
		bar.performClick();
		rename = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		rename.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idleFor(100);
		assertEquals(main.getString(R.string.bookself_folder_name_exist), ShadowToast.getTextOfLatestToast());

		dragOut(inFolder, find(inFolder, "城南旧梦"));
		idleFor(300);
		assertNull(find(inFolder, "城南旧梦"));
		tabs(main).getView().findViewById(R.id.folter_veiw).performClick();
		idleFor(300);
		assertNotNull(find(shelf.mDragGridView, "城南旧梦"));

		// leaving the shelf uploads the order
		main.mTabBarView.getChildAt(1).performClick();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return post("user/getshelfmsg", user[1]).getString("sortlist").contains("散文");
			}
		}, 10000);
		JSONArray sortlist = new JSONArray(post("user/getshelfmsg", user[1]).getString("sortlist"));
		assertEquals("[\"10\",{\"books\":[\"1\"],\"title\":\"散文\"},\"2\"]", sortlist.toString());
	}

	/** J24: the order the server holds comes back at the next start; one the app can't read leaves the server's order. */
	@Test
	public void storedOrderComesBackAtTheNextStart() throws Exception {
		String[] user = newUser("1", "2", "10");
		post("user/shelfmsgsubmit", user[1], "sortlist", "[{\"books\":[\"1\",\"2\"],\"title\":\"散文\"},\"10\"]");
		BookselfFragment shelf = shelf(startLoggedIn(user[0]), 0);
		assertNotNull(folder(shelf, "散文"));
		assertNull(find(shelf.mDragGridView, "山居笔记"));

		// J24 error: another device stored an order that can't be read
		post("user/shelfmsgsubmit", user[1], "sortlist", "{散文");
		shelf = shelf(startLoggedIn(user[0]), 0);
		assertNull(find(shelf.mDragGridView, R.id.group_name, "散文"));
		assertNotNull(cell(shelf, "山居笔记"));
	}

	/** J25: an expired monthly book's overlay offers the renewal, which opens the book's details. */
	@Test
	public void expiredMonthlyBookLeadsToItsDetails() throws Exception {
		String[] user = newUser("3");
		credit(user[0], 200);
		post("user/ordersubmit", user[1], "id", "3", "buytype", "4");
		expireRent(user[0], "3");
		MainActivity main = startLoggedIn(user[0]);
		View book = cell(shelf(main, 0), "星河远航");
		View overlay = book.findViewById(R.id.view_month_date);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertTrue(text(book, R.id.monthText).startsWith(main.getString(R.string.bookself_is_timeout)));
		overlay.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.left_btn).performClick();
		Intent details = next(main);
		assertEquals(BookDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("3", details.getStringExtra("id"));
		assertTrue(details.getBooleanExtra("fromBookself", false));
	}

	/**
	 * Taps the view: the book is downloaded; taps it again: the reader opens on the downloaded file.
	 * Returns the reader's intent.
	 */
	private static Intent openTwice(MainActivity main, View view, String fileName) throws Exception {
		final File file = new File(bookDir(main), fileName);
		assertFalse(file.exists());
		view.performClick();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return file.exists();
			}
		}, 10000);
		assertEquals(main.getString(R.string.message_start_download), ShadowToast.getTextOfLatestToast());
		assertNull("the unzip dialog stays", shadowOf(main).getDialogById(BaseActivity.Dialog_UnZip));
		assertNull(shadowOf(main).getNextStartedActivity());
		view.performClick();
		Intent reader = next(main);
		assertEquals(EpubBookActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals(file.getAbsolutePath(), reader.getStringExtra("filePath"));
		return reader;
	}

	// ------------------------------------------------------------------ the user and the server

	/**
	 * The payment service's part, which the stand-in leaves unpaid: the user's coins on the stand-in server grow
	 * by the cents, as after a paid top-up.
	 */
	static void credit(String name, long cents) throws Exception {
		Object api = field(StubServer.class, null, "api");
		for (Object user : ((Map<?, ?>) field(api.getClass(), api, "users")).values()) {
			if (name.equals(field(user.getClass(), user, "name"))) {
				Field gcoin = user.getClass().getDeclaredField("gcoin");
				gcoin.setAccessible(true);
				gcoin.setLong(user, gcoin.getLong(user) + cents);
			}
		}
	}

	/** A month later: the user's rent of the book on the stand-in server has run out. */
	@SuppressWarnings("unchecked")
	static void expireRent(String name, String bookId) throws Exception {
		Object api = field(StubServer.class, null, "api");
		for (Object user : ((Map<?, ?>) field(api.getClass(), api, "users")).values()) {
			if (name.equals(field(user.getClass(), user, "name"))) {
				((Map<String, Long>) field(user.getClass(), user, "rent")).put(bookId, System.currentTimeMillis() - 3600000L);
			}
		}
	}

	private static Object field(Class<?> cls, Object owner, String name) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** Registers a user on the stand-in server, logs in and puts the books on their shelf; returns name and token. */
	static String[] newUser(String... bookIds) throws Exception {
		String name = "reader" + (++users) + "_" + (System.nanoTime() % 100000);
		String mobile = "13" + String.format("%09d", (System.nanoTime() / 1000) % 1000000000L);
		post("user/sendsms", null, "mobile", mobile, "type", "1");
		post("user/reg", null, "username", name, "mobile", mobile, "type", "1", "userpwd",
				MD5.getStringMD5String(PASSWORD), "code", StubServer.lastSmsCode(mobile));
		HttpURLConnection login = request("user/login", null, "XPS-Username", name, "XPS-Password",
				MD5.getStringMD5String(PASSWORD));
		String token = login.getHeaderField("XPS-Usertoken");
		assertNotNull(token);
		for (String id : bookIds) {
			post("user/bookshelfadd", token, "id", id);
		}
		return new String[] { name, token };
	}

	/** The reader on another device uploads its reading record of the book (as EpubBookActivity.onPause does). */
	static void readOnAnotherDevice(String token, String bookId, double progress) throws Exception {
		JSONArray shelf = post("user/bookshelf", token).getJSONArray("booklist");
		for (int i = 0; i < shelf.length(); i++) {
			JSONObject record = shelf.getJSONObject(i);
			if (record.getString("id").equals(bookId)) {
				record.put("bookid", bookId);
				record.put("chapter", 1);
				record.put("progress", progress);
				record.put("title", "第二章");
				record.put("url", record.getString("picurl"));
				post("user/shelfmsgsubmit", token, "readhistory", record.toString());
			}
		}
	}

	static JSONObject post(String path, String token, String... form) throws Exception {
		HttpURLConnection c = request(path, token, form);
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
	}

	private static HttpURLConnection request(String path, String token, String... form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(urls.api + path).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		if (token != null) {
			c.setRequestProperty("XPS-Usertoken", token);
		}
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < form.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
		}
		OutputStream out = c.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		c.getResponseCode();
		return c;
	}

	// ------------------------------------------------------------------ the app

	/** The app's start for a returning user whose login it keeps (J02); then the shelf tab, loaded. */
	static MainActivity startLoggedIn(String name) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		new SharedPreference().setFirstUse(app, false);
		AutoLoginInfo info = new AutoLoginInfo();
		info.name = name;
		info.pwd = PASSWORD;
		CacheHandler.getInstance().saveAutoInfo(app, info);
		MainActivity main = startApp();
		main.mTabBarView.getChildAt(0).performClick();
		idleFor(100);
		final BookselfFragment shelf = shelf(main, 0);
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shelf.mJsArr != null && shelf.mDragGridView.getChildCount() > 1;
			}
		}, 10000);
		idleFor(100);
		return main;
	}

	static BookselfTabFragment tabs(MainActivity main) {
		return (BookselfTabFragment) main.getFragment(BookselfTabFragment.class.getName());
	}

	static BookselfFragment shelf(MainActivity main, int subTab) {
		return tabs(main).mFragments.get(subTab);
	}

	/** Pulls the shelf grid down past its header and lets go, as a finger does. */
	static void pull(BookselfFragment shelf) throws Exception {
		PullToRefreshDragView grid = shelf.mDragGridView;
		long t = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 5, 0));
		for (int y = 25; y <= 400; y += 25) {
			grid.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 150, y, 0));
		}
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 150, 400, 0));
	}

	static void waitForCell(final BookselfFragment shelf, final String name) throws Exception {
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return find(shelf.mDragGridView, name) != null;
			}
		}, 10000);
	}

	/** Presses on the cell until the shelf lifts it, moves the finger over the target cell and lets go. */
	static void drag(PullToRefreshDragView grid, View from, View to) throws Exception {
		int[] target = centre(grid, to);
		gesture(grid, centre(grid, from), target[0], target[1]);
	}

	/** Lifts the cell and drops it below the shelf, on the delete area, then confirms. */
	static void dragToDelete(MainActivity main, BookselfFragment shelf, String name) throws Exception {
		PullToRefreshDragView grid = shelf.mDragGridView;
		int[] from = centre(grid, cell(shelf, name));
		gesture(grid, from, from[0], grid.getHeight() + 40);
		assertEquals(main.getString(R.string.bookself_del_book), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.message));
		ShadowDialog.getLatestDialog().findViewById(R.id.left_btn).performClick();
	}

	/** Lifts the cell out of the open folder, dropping it above the folder's grid. */
	static void dragOut(PullToRefreshDragView grid, View cell) throws Exception {
		int[] from = centre(grid, cell);
		gesture(grid, from, from[0], -40);
	}

	private static void gesture(PullToRefreshDragView grid, int[] from, int toX, int toY) throws Exception {
		long t = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from[0], from[1], 0));
		idleFor(800);
		// the finger first goes down a little, so that the list takes the move, then to the target
		int[][] path = { { from[0], from[1] + 40 }, { toX, toY } };
		int x = from[0];
		int y = from[1];
		for (int[] point : path) {
			for (int i = 1; i <= 5; i++) {
				grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 800 + i * 20, MotionEvent.ACTION_MOVE,
						x + (point[0] - x) * i / 5, y + (point[1] - y) * i / 5, 0));
			}
			x = point[0];
			y = point[1];
		}
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, toX, toY, 0));
		idleFor(100);
	}

	/** The centre of the view, in the grid's coordinates. */
	private static int[] centre(View grid, View view) {
		int[] g = new int[2];
		int[] v = new int[2];
		grid.getLocationInWindow(g);
		view.getLocationInWindow(v);
		return new int[] { v[0] - g[0] + view.getWidth() / 2, v[1] - g[1] + view.getHeight() / 2 };
	}

	/** The shelf's folder cell of this name (the grid's cell that holds it). */
	static View folder(BookselfFragment shelf, String name) {
		View folder = find(shelf.mDragGridView, R.id.group_name, name);
		assertNotNull("no folder " + name, folder);
		return (View) folder.getParent();
	}

	/** The shelf cell that shows this name. */
	static View cell(BookselfFragment shelf, String name) {
		View cell = find(shelf.mDragGridView, name);
		assertNotNull("no cell " + name, cell);
		return cell;
	}

	static View find(View v, String name) {
		return find(v, R.id.text_name, name);
	}

	/** The cell holding a TextView of this id that shows this text. */
	private static View find(View v, int id, String text) {
		if (v.getId() == id && v.isShown() && text.equals(((TextView) v).getText().toString())) {
			return (View) v.getParent();
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), id, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The message of the tips dialog showing, or null. */
	static String tips() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof MsgDialog && dialog.isShowing()) {
				return text(dialog.getWindow().getDecorView(), R.id.message);
			}
		}
		return null;
	}

	/** True once a shelf load has set the shelf's list (the test empties it before the load). */
	static Callable<Boolean> loaded(final BookselfFragment shelf) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return shelf.mJsArr != null;
			}
		};
	}

	static String ids(JSONArray books) throws Exception {
		JSONArray ids = new JSONArray();
		for (int i = 0; i < books.length(); i++) {
			ids.put(books.getJSONObject(i).getString("id"));
		}
		return ids.toString();
	}

	static byte[] readAll(File file) throws Exception {
		InputStream in = new java.io.FileInputStream(file);
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	static void write(File file, byte[] data) throws Exception {
		file.getParentFile().mkdirs();
		OutputStream out = new java.io.FileOutputStream(file);
		out.write(data);
		out.close();
	}

	static File bookDir(Context context) {
		return CacheHandler.getInstance().getBookDir(context, null);
	}

	/** The next activity the app started (waiting for it). */
	static Intent next(final MainActivity main) throws Exception {
		final Intent[] next = new Intent[1];
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				next[0] = shadowOf(main).getNextStartedActivity();
				return next[0] != null;
			}
		}, 10000);
		return next[0];
	}
}
