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
import com.model.ServerConfig;
import com.model.SharedPreference;
import com.utils.MD5;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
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
//@Config(qualifiers = "h800dp")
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

		// offline: the request fails and the list cached by the last load stays
		ServerConfig.use("http://127.0.0.1:1/mobile/", urls.portal, urls.wallet);
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		pull(shelf);
		idleFor(1000);
		assertNull(ShadowDialog.getLatestDialog() == null ? null : message(ShadowDialog.getLatestDialog()));
		assertNotNull(cell(shelf, "雨巷深处"));
		assertNotNull(cell(shelf, "江湖夜雨十年灯"));
	}

	// ------------------------------------------------------------------ the user and the server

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

	/** The shelf cell that shows this name. */
	static View cell(BookselfFragment shelf, String name) {
		View cell = find(shelf.mDragGridView, name);
		assertNotNull("no cell " + name, cell);
		return cell;
	}

	private static View find(View v, String name) {
		if (v.getId() == R.id.text_name && name.equals(((TextView) v).getText().toString())) {
			return (View) v.getParent();
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), name);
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

	static String message(Dialog dialog) {
		TextView message = (TextView) dialog.findViewById(R.id.message);
		return dialog.isShowing() && message != null ? message.getText().toString() : null;
	}
}
