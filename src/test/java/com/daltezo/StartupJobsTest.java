/*
 * Starts the app from its launcher intent against StubServer and follows the start-up paths:
 * stored config and update offer, no network, guide versus ad, automatic login, exit, bookstore
 * contents, cart badge and a tapped push. Each test first sets up state, either through app
 * requests made with runTask or by writing CacheHandler and SharedPreference directly. It then
 * launches the start screen and follows the activities the start opens. register and
 * storeAutoLogin prepare users; register draws on the static seq counter, so each registered user
 * gets its own name and mobile.
 */
package com.daltezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.daltezo.stubserver.StubServer;
import com.model.AutoLoginInfo;
import com.model.CacheHandler;
import com.model.LoginInfo;
import com.model.SharedPreference;
import com.model.TaskType;
import com.utils.MD5;
import com.widget.GuideGallery;

import java.security.Permission;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start-up jobs J01-J04, J06, J07 and the bookstore home J31, from the
 * launcher against the stand-in server.
 */
public class StartupJobsTest extends AppTestCase {

	/**
	 * Counter for register; it only grows, so names and mobiles stay distinct across the tests of
	 * one run.
	 */
	private static int seq;

	@Test
	public void j01_configIsStoredAndANewerVersionOffersAnUpdate() throws Exception {
		// The server announces version 118 for this test only; the finally restores 117, so later
		// tests get no update offer.
		StubServer.announcedVersion = 118;
		try {
			Activity startup = launch(launcher());
			// The update dialog shows once the config has been fetched, so waiting for it also
			// means the config is stored.
			idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
					return d != null && d.isShowing();
				}
			}, 10000);
			JSONObject config = CacheHandler.getInstance().getBookConfig(app());
			assertEquals(118, config.getJSONObject("version_info").getInt("version"));
			assertEquals(4, config.getJSONArray("booksort").length());
			AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(startup.getString(R.string.check_new_version), shadowOf(update).getTitle().toString());
			// the update is optional: "cancel" goes on with the start
			update.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			// Cancelling the optional update goes on to the guide, because this is a first start.
			assertTrue(follow(startup, 10000) instanceof GuidePageActivity);
		} finally {
			StubServer.announcedVersion = 117;
		}
	}

	@Test
	public void j01_anOfflineFirstStartShowsNoNetworkAndStops() throws Exception {
		// With no active network info set, the app sees no connection.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Activity startup = launch(launcher());
		Dialog tips = ShadowDialog.getLatestDialog();
		assertTrue(tips != null && tips.isShowing());
		assertEquals(startup.getString(R.string.message_not_net), ((TextView) tips.findViewById(R.id.message)).getText().toString());
		// Three seconds of idle with no activity started show that the start stopped at the tips
		// dialog.
		idleFor(3000);
		assertNull(shadowOf(startup).getNextStartedActivity());
	}

	@Test
	public void j03_firstStartShowsTheGuideLaterStartsGoStraightToMain() throws Exception {
		Activity guide = follow(launch(launcher()), 10000);
		assertTrue(guide instanceof GuidePageActivity);
		skipGuide((GuidePageActivity) guide);
		assertTrue(follow(guide, 10000) instanceof MainActivity);

		// the next start shows the config's start-up ad (J04), which goes on by itself after its delay
		Activity startup = launch(launcher());
		// After the guide, the next launch is no longer a first start, so the ad shows instead of
		// the guide.
		waitAd(startup);
		assertTrue(follow(startup, 10000) instanceof MainActivity);
	}

	@Test
	public void j02_aStoredLoginIsLoggedInAgainAtStart() throws Exception {
		String name = register("abc123");
		// The auto-login is written straight to the cache; nobody is logged in until the app
		// starts, as the null check shows.
		storeAutoLogin(name, "abc123");
		assertNull(CacheHandler.getInstance().getLoginInfo(app()));

		startApp();
		LoginInfo login = CacheHandler.getInstance().getLoginInfo(app());
		assertEquals(name, login.userName);
		assertNotNull(login.userToken);
	}

	@Test
	public void j02_aStoredLoginWithAChangedPasswordFailsAndTheStartGoesOn() throws Exception {
		String name = register("abc123");
		// The stored password differs from the registered one, so the automatic login fails; the
		// start ends with a toast and no login info.
		storeAutoLogin(name, "abc999");

		startApp();
		assertEquals(app().getString(R.string.auto_login_fail), ShadowToast.getTextOfLatestToast());
		assertNull(CacheHandler.getInstance().getLoginInfo(app()));
	}

	@Test
	public void j04_theStartUpAdGoesToMainAtOnceOnIgnoreAndOpensItsUrlWhenTapped() throws Exception {
		// Marking the phone as used skips the guide, so the launch reaches the ad.
		new SharedPreference().setFirstUse(app(), false);
		Activity startup = launch(launcher());
		waitAd(startup);
		startup.findViewById(R.id.btn_ignore).performClick();
		// Ignore starts MainActivity at once and finishes the start-up screen.
		assertEquals(MainActivity.class.getName(), shadowOf(startup).getNextStartedActivity().getComponent().getClassName());
		assertTrue(startup.isFinishing());

		startup = launch(launcher());
		waitAd(startup);
		startup.findViewById(R.id.imageView).performClick();
		// Tapping the ad goes through MainActivity, which then opens the ad's openItem URL as the
		// book screen for id 3.
		Activity main = follow(startup, 1000);
		assertTrue(main instanceof MainActivity);
		String url = CacheHandler.getInstance().getBookConfig(app()).getJSONArray("adlist").getJSONObject(0).getString("url");
		assertEquals("openItem://book?id=3", url);
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(BookDetailsActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("3", opened.getStringExtra("id"));
	}

	@Test
	public void j06_backOnTheMainScreenAsksAndClosesTheApp() throws Exception {
		MainActivity main = startApp();
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		assertEquals(main.getString(R.string.message_exit), ((TextView) ask.findViewById(R.id.message)).getText().toString());

		// the app ends its process: catch that exit instead of the test's
		final int[] status = { -1 };
		SecurityManager before = System.getSecurityManager();
		// checkPermission allows everything, so only exit is intercepted; checkExit throws, so
		// System.exit returns to the test instead of ending the JVM.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int code) {
				status[0] = code;
				throw new SecurityException("exit");
			}
		});
		try {
			ask.findViewById(R.id.left_btn).performClick();
			// Reaching fail means the confirm button never called exit.
			fail("the app did not exit");
		} catch (SecurityException expected) {
		} finally {
			// The earlier manager is restored even on failure, so the intercepting one does not
			// outlive this test.
			System.setSecurityManager(before);
		}
		// Exit status 0 and a finishing MainActivity show that the confirm button ended the app.
		assertEquals(0, status[0]);
		assertTrue(main.isFinishing());
	}

	@Test
	public void j31_theBookstoreShowsTheServersBannersAndSections() throws Exception {
		MainActivity main = startApp();
		// nothing read yet: the bookstore tab is the one shown
		final BookstoreFragment store = (BookstoreFragment) main.getFragment(BookstoreFragment.class.getName());
		assertSame(store, main.mCurrentFragment);
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// mJsArr index 0 holds the first sub-tab's sections once they have loaded.
				return store.mJsArr.get(0).length() > 0;
			}
		}, 10000);

		// The bookshop request for sort type 1 is made again here, and its answer is what the
		// first sub-tab must show.
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("taskType", TaskType.TaskType_Bookshop);
		params.put("params_sorttypeid", "1");
		JSONObject server = (JSONObject) runTask(params);

		GuideGallery banners = (GuideGallery) store.mListHeaderViews.get(0).findViewById(R.id.guideGallery);
		assertTrue(banners.isShown());
		assertEquals(server.getJSONArray("focus").length(), banners.getGallery().getAdapter().getCount());

		List<String> expected = new ArrayList<String>();
		JSONArray sections = server.getJSONArray("categories");
		for (int i = 0; i < sections.length(); i++) {
			expected.add(sections.getJSONObject(i).getString("name"));
		}
		List<String> shown = new ArrayList<String>();
		BaseAdapter rows = store.mListAdapters.get(0);
		for (int i = 0; i < rows.getCount(); i++) {
			// Only normal-item rows carry section titles; rows of any other view type are skipped,
			// so the two lists compare names in order.
			if (rows.getItemViewType(i) == BookstoreFragment.TYPE_NOMEL_ITEM) {
				View row = rows.getView(i, null, store.mListViews.get(0));
				shown.add(((TextView) row.findViewById(R.id.textView_title)).getText().toString());
			}
		}
		assertEquals(expected, shown);
	}

	@Test
	public void j07_theCartBadgeShowsTheServersCountForALoggedInUser() throws Exception {
		String name = register("abc123");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("taskType", TaskType.TaskType_UserLogin);
		params.put("params_XPS-Username", name);
		// The password goes as its MD5 string, as the app sends it.
		params.put("params_XPS-Password", MD5.getStringMD5String("abc123"));
		assertTrue(runTask(params) instanceof LoginInfo);
		// Two different books go into the cart, so the badge must come to read 2.
		for (String id : new String[] { "3", "7" }) {
			params = new HashMap<String, Object>();
			params.put("taskType", TaskType.TaskType_AddToShoppingCar);
			params.put("params_id", id);
			// runTask reports a failed request as an Error result rather than throwing, so each
			// step asserts it isn't one.
			assertFalse(runTask(params) instanceof Error);
		}

		MainActivity main = startApp();
		final TextView badge = (TextView) main.getFragment(BookstoreFragment.class.getName()).getView()
				.findViewById(R.id.shoppingNum);
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "2".equals(badge.getText().toString());
			}
		}, 10000);
	}

	@Test
	public void k_aTappedPushNotificationOpensTheBookItNames() throws Exception {
		startApp();
		// The first start registers for push, so a push token is cached before the notification is
		// tapped.
		assertNotNull(CacheHandler.getInstance().getUMPushtoken(app()));
		com.umeng.message.PushAgent.getInstance(app()).tapNotification("openItem://book?id=7");
		// The tap makes the app start an activity; that intent is started as the app and followed
		// to the book screen for id 7.
		Activity book = follow(startApp(shadowOf(app()).getNextStartedActivity()), 10000);
		assertTrue(book instanceof BookDetailsActivity);
		assertEquals("7", book.getIntent().getStringExtra("id"));
	}

	// ---------------------------------------------------------------- helpers

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The intent the launcher starts the app with. */
	private static Intent launcher() {
		// An ACTION_MAIN, CATEGORY_LAUNCHER intent aimed at StartupActivity by class name, as the
		// home screen sends it.
		Intent main = new Intent(Intent.ACTION_MAIN);
		main.addCategory(Intent.CATEGORY_LAUNCHER);
		main.setClassName("rmkj.android.daltezo", StartupActivity.class.getName());
		return main;
	}

	/** Waits until the start-up screen shows the ad with its "skip" button. */
	private static void waitAd(final Activity startup) throws Exception {
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return startup.findViewById(R.id.btn_ignore).isShown();
			}
		}, 10000);
	}

	/** Registers a new user through the app's requests (SMS code, then registration); returns the name. */
	private static String register(String pwd) throws Exception {
		// seq is incremented first, so the first user is starter1 with mobile 13800000001.
		String name = "starter" + (++seq);
		String mobile = String.valueOf(13800000000L + seq);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("taskType", TaskType.TaskType_GetValidateCode);
		params.put("params_type", "1");
		params.put("params_mobile", mobile);
		assertFalse(runTask(params) instanceof Error);
		params = new HashMap<String, Object>();
		params.put("taskType", TaskType.TaskType_Register);
		params.put("params_username", name);
		params.put("params_mobile", mobile);
		params.put("params_type", 1);
		params.put("params_userpwd", MD5.getStringMD5String(pwd));
		// The SMS code is read from the server's record for that mobile, so registration passes
		// the code check.
		params.put("params_code", StubServer.lastSmsCode(mobile));
		assertFalse(runTask(params) instanceof Error);
		return name;
	}

	/** Stores the login as LoginActivity does after a login, on a phone that has been used before. */
	private static void storeAutoLogin(String name, String pwd) {
		AutoLoginInfo info = new AutoLoginInfo();
		info.name = name;
		info.pwd = pwd;
		CacheHandler.getInstance().saveAutoInfo(app(), info);
		// The first-use flag is cleared as well, so the start does not take the first-start guide
		// path.
		new SharedPreference().setFirstUse(app(), false);
	}
}
