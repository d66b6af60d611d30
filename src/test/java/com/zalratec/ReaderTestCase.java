package com.zalratec;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.daltezo.AppTestCase;
import com.daltezo.BookDetailsActivity;
import com.daltezo.BookstoreFragment;
import com.daltezo.LoginActivity;
import com.daltezo.MainActivity;
import com.daltezo.R;
import com.daltezo.stubserver.StubServer;
import com.model.DataLoader;
import com.utils.MD5;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The reader's tests start the app, open a book as a user does (a book row of the bookstore, then the read
 * button of its details page, which downloads it and opens it through DataLoader.tryRead) and play the
 * WebView's part where the engine's page needs it.
 */
public abstract class ReaderTestCase extends AppTestCase {

	protected MainActivity main;
	protected ActivityController<EpubBookActivity> readerControl;
	protected BookDetailsActivity detailsPage;

	/** Taps a book in the bookstore tab and waits for its details page to load. */
	protected BookDetailsActivity details(String bookId) throws Exception {
		BookstoreFragment store = (BookstoreFragment) main.getFragment(BookstoreFragment.class.getName());
		store.onBookClick(new JSONObject().put("id", bookId));
		final BookDetailsActivity details = (BookDetailsActivity) follow(main, 5000);
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text(details, R.id.bookNameTv).length() > 0;
			}
		}, 5000);
		return details;
	}

	/** Taps the details page's read button; returns what the app starts to show the book. */
	protected static Intent read(BookDetailsActivity details) throws Exception {
		details.findViewById(R.id.freeReaderBtn).performClick();
		return started(details, 10000);
	}

	/** Opens a book from the bookstore (keeping its details page) and waits for its first page. */
	protected EpubBookActivity open(String bookId) throws Exception {
		detailsPage = details(bookId);
		return reader(read(detailsPage));
	}

	/** Starts the reader the intent names, keeping its controller to pause it when it is left. */
	protected EpubBookActivity reader(Intent intent) throws Exception {
		readerControl = Robolectric.buildActivity(EpubBookActivity.class, intent).setup();
		EpubBookActivity reader = readerControl.get();
		pageShown(reader);
		return reader;
	}

	/** Lets Android take the reader away once the app has finished it (onPause, onStop, onDestroy). */
	protected void readerClosed() throws Exception {
		final EpubBookActivity reader = readerControl.get();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return reader.isFinishing();
			}
		}, 5000);
		readerControl.pause().stop().destroy();
		idleFor(50);
	}

	/** Starts the screen the activity started, keeping its controller (to pause and resume it). */
	protected static <T extends Activity> ActivityController<T> next(Activity from, Class<T> cls) throws Exception {
		return Robolectric.buildActivity(cls, started(from, 5000)).setup();
	}

	/** Lets the main looper and the app's requests run for a while of real time (what a pause syncs). */
	protected static void settle(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			idleFor(20);
			Thread.sleep(20);
		}
	}

	/** Waits for the page on screen and lets the WebView report it loaded (the scripts wait for that). */
	protected static void pageShown(final EpubBookActivity reader) throws Exception {
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return reader.mCoreView.getPageInformation().numberOfPagesInBook > 0;
			}
		}, 5000);
		WebView page = reader.mCoreView.webViews.get(0);
		shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
		idleFor(50);
	}

	/** The chapter's HTML as the WebView got it. */
	protected static String pageHtml(EpubBookActivity reader) {
		return shadowOf(reader.mCoreView.webViews.get(0)).getLastLoadDataWithBaseURL().data;
	}

	/**
	 * Plays what the scripts the reader runs on a page send back through window.control (the WebView runs no
	 * script here): showHtmlText(document.body.innerHTML), then getpoutertext.js's showPOuterTextArr.
	 */
	protected static void pageTextToApp(EpubBookActivity reader) throws Exception {
		String html = pageHtml(reader);
		String body = html.substring(html.indexOf('>', html.indexOf("<body")) + 1, html.indexOf("</body>"));
		EpubBookActivity.JsInteration control = (EpubBookActivity.JsInteration) shadowOf(
				reader.mCoreView.webViews.get(0)).getJavascriptInterface("control");
		control.showHtmlText(body);
		JSONArray outer = new JSONArray();
		Matcher m = Pattern.compile("<(h\\d|p)>([^<]*)</").matcher(body);
		while (m.find()) {
			outer.put(m.group(2));
		}
		control.showPOuterTextArr(outer.toString());
		idleFor(50);
	}

	/** A swipe over the page: forward (right to left) or back. */
	protected static void swipe(View view, boolean forward) throws Exception {
		long t = SystemClock.uptimeMillis();
		float from = forward ? 600 : 100, to = forward ? 100 : 600;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 400, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (from + to) / 2, 400, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, 400, 0));
		idleFor(50);
	}

	/** A tap in the middle of the page. */
	protected static void tap(View view) throws Exception {
		tap(view, view.getWidth() / 2, 400);
	}

	/** A tap in the middle of the page at this height. */
	protected static void tap(View view, int y) throws Exception {
		tap(view, view.getWidth() / 2, y);
	}

	/** A tap on the page at this point. */
	protected static void tap(View view, int x, int y) throws Exception {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idleFor(50);
	}

	/** A finger held on the page at this height (which selects text). */
	protected static void longPress(View view, int y) throws Exception {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() / 2, y, 0));
		idleFor(1000);
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, view.getWidth() / 2, y, 0));
		idleFor(50);
	}

	/** The frames of the drawer's slide, as the screen would draw them (Robolectric draws none). */
	protected static void drawerFrames(EpubBookActivity reader) throws Exception {
		View drawer = reader.findViewById(R.id.slideView);
		for (int i = 0; i < 40; i++) {
			idleFor(16);
			drawer.computeScroll();
		}
	}

	/** The cover of a book in the shelf grid (a tap on it opens the book), or null. */
	protected static View shelfCover(Fragment shelf, String name) {
		return shelf.getView() == null ? null : cover(shelf.getView(), name);
	}

	private static View cover(View v, String name) {
		if (v.getId() == R.id.text_name && name.equals(((TextView) v).getText().toString())
				&& ((View) v.getParent()).findViewById(R.id.imageView) != null) {
			return ((View) v.getParent()).findViewById(R.id.imageView);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = cover(((ViewGroup) v).getChildAt(i), name);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * A user registered on the server (by its SMS code), who has logged in once elsewhere (the new user's gift is
	 * behind them); returns the name, whose password is "secret1".
	 */
	protected static String register() throws Exception {
		String name = "reader" + System.nanoTime() % 1000000;
		String mobile = "139" + String.format("%08d", System.nanoTime() % 100000000);
		post("user/sendsms", "mobile=" + mobile + "&type=1", null);
		post("user/reg", "username=" + name + "&mobile=" + mobile + "&userpwd=" + MD5.getStringMD5String("secret1")
				+ "&code=" + StubServer.lastSmsCode(mobile), null);
		post("user/login", "XPS-Username=" + name + "&XPS-Password=" + MD5.getStringMD5String("secret1"), null);
		return name;
	}

	/** Fills in and sends the login screen the activity opened, and waits until it closes. */
	protected static void logIn(Activity from, String name) throws Exception {
		final LoginActivity login = (LoginActivity) follow(from, 5000);
		((EditText) login.findViewById(R.id.loginNameTv)).setText(name);
		((EditText) login.findViewById(R.id.loginPswTv)).setText("secret1");
		login.findViewById(R.id.loginBtn).performClick();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing();
			}
		}, 5000);
		assertTrue(DataLoader.getInstance(from).isLogin());
	}

	/** A request to the server (with a user's login token, if given); returns its JSON answer. */
	protected static JSONObject post(String path, String form, String token) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(urls.api + path).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		if (token != null) {
			c.setRequestProperty("XPS-Usertoken", token);
		}
		OutputStream out = c.getOutputStream();
		out.write(form.getBytes("UTF-8"));
		out.close();
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
		String body = s.hasNext() ? s.next() : "";
		in.close();
		return new JSONObject(body);
	}

	protected static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}
}
