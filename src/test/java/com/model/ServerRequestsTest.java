/*
 * Runs the app's request layer against StubServer with no screens. Each test builds a params map
 * keyed by taskType and params_ names, runs it through DataLoader.startTask, and spins the main
 * looper until the listener answers. The server starts once for the class. Before each test,
 * ServerConfig is pointed at the server's URLs and DataLoader's static instance is cleared. Users
 * are registered with the SMS code read back from the server, and login comes first wherever a
 * user is needed. Failures arrive as Error results, not as exceptions.
 */
package com.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.daltezo.stubserver.StubServer;
import com.utils.MD5;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's own requests (DataLoader, Task, GGFileTransfer) against the stand-in server, through ServerConfig. */
@RunWith(RobolectricTestRunner.class)
public class ServerRequestsTest {

	private static StubServer.Urls urls;
	/**
	 * Counts registered users across the class, so each user gets a new name and mobile.
	 */
	private static int users;

	private Context context;

	@BeforeClass
	public static void startServer() throws Exception {
		urls = StubServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubServer.stop();
	}

	@Before
	public void pointAppAtServer() throws Exception {
		ServerConfig.use(urls.api, urls.portal, urls.wallet);
		// a fresh DataLoader for this test's application
		Field loader = DataLoader.class.getDeclaredField("loader");
		loader.setAccessible(true);
		loader.set(null, null);
		context = RuntimeEnvironment.getApplication();
	}

	@Test
	public void loginChecksThePasswordAndStoresLoginInfo() throws Exception {
		String name = register();

		// A wrong password gives an Error carrying the server's message and leaves no login info.
		Object wrong = run(login(name, "wrong-password"));
		assertTrue(wrong instanceof Error);
		assertEquals(StubServer.MSG_WRONG_PASSWORD, ((Error) wrong).getMessage());
		assertNull(DataLoader.getInstance(context).getLoginInfo());

		// The right password stores LoginInfo, with a non-empty token, through CacheHandler.
		assertTrue(run(login(name, "secret1")) instanceof LoginInfo);
		LoginInfo stored = CacheHandler.getInstance().getLoginInfo(context);
		assertNotNull(stored);
		assertEquals(name, stored.userName);
		assertTrue(stored.userToken.length() > 0);
	}

	@Test
	public void searchFindsABookByPartOfItsName() throws Exception {
		HashMap<String, Object> params = task(TaskType.TaskType_EbookSearch);
		params.put("params_keyword", "星河");
		// Page 1 of the search for 星河 holds the one book whose name contains it.
		params.put("params_pageno", 1);
		JSONArray books = ((JSONObject) run(params)).getJSONArray("booklist");
		assertEquals(1, books.length());
		assertEquals("星河远航", books.getJSONObject(0).getString("name"));
	}

	@Test
	public void aBookAddedToTheShelfIsListedOnIt() throws Exception {
		run(login(register(), "secret1"));
		HashMap<String, Object> add = task(TaskType.TaskType_AddToBookShlef);
		add.put("params_id", "2");
		// Code 200 in the answer body marks success.
		assertEquals(200, ((JSONObject) run(add)).getInt("code"));

		JSONArray shelf = ((JSONObject) run(task(TaskType.TaskType_Bookself))).getJSONArray("booklist");
		assertEquals(3, shelf.length()); // with the new user's two gift books
		assertEquals("2", shelf.getJSONObject(0).getString("id"));
	}

	@Test
	public void aPaidBookIsNotServedUntilBoughtAndCannotBeBoughtWithoutCoins() throws Exception {
		run(login(register(), "secret1"));
		// A plain activity is enough as the download's context.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Book 3 is not served to a user who hasn't bought it, so the download ends in an Error.
		assertTrue(download(activity, "3") instanceof Error);

		HashMap<String, Object> stand = task(TaskType.TaskType_CheckStand);
		stand.put("params_id", "3");
		JSONObject checkout = (JSONObject) run(stand);
		// The new user has 0.00 coins, so committing the order at the full sumprice with
		// params_ecoin 0 fails with the not-enough-coins message, and the book stays unavailable.
		assertEquals("0.00", checkout.getString("gcoin"));
		HashMap<String, Object> order = task(TaskType.TaskType_OrderCommit);
		order.put("params_id", "3");
		order.put("params_gcoin", checkout.getDouble("sumprice"));
		order.put("params_ecoin", 0);
		order.put("params_buytype", checkout.getString("buytype"));
		Object paid = run(order);
		assertTrue(paid instanceof Error);
		assertEquals(StubServer.MSG_NOT_ENOUGH_COINS, ((Error) paid).getMessage());

		assertTrue(download(activity, "3") instanceof Error);
	}

	/** Registers a new user the way RegisterActivity does, with the SMS code from the server's log. */
	private String register() throws Exception {
		users++;
		String name = "reader" + users;
		// The mobile is the prefix followed by the counter, so reader1 gets 13800000001.
		String mobile = "1380000000" + users;
		HashMap<String, Object> sms = task(TaskType.TaskType_GetValidateCode);
		sms.put("params_type", "1");
		sms.put("params_mobile", mobile);
		run(sms);
		HashMap<String, Object> reg = task(TaskType.TaskType_Register);
		reg.put("params_username", name);
		reg.put("params_mobile", mobile);
		reg.put("params_type", 1);
		reg.put("params_userpwd", MD5.getStringMD5String("secret1"));
		reg.put("params_code", StubServer.lastSmsCode(mobile));
		assertEquals(200, ((JSONObject) run(reg)).getInt("code"));
		return name;
	}

	private static HashMap<String, Object> login(String name, String password) {
		HashMap<String, Object> params = task(TaskType.TaskType_UserLogin);
		params.put("params_XPS-Username", name);
		params.put("params_XPS-Password", MD5.getStringMD5String(password));
		return params;
	}

	private static HashMap<String, Object> task(TaskType type) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("taskType", type);
		return params;
	}

	/** Starts the task through DataLoader and waits for its taskFinished. */
	private Object run(HashMap<String, Object> params) throws Exception {
		// One-element arrays let the anonymous listener, which can only capture final locals, hand
		// back the result and the done flag.
		final Object[] result = new Object[1];
		final boolean[] done = new boolean[1];
		DataLoader.getInstance(context).startTask(params, new TaskListener() {
			public void taskStarted(TaskType taskType) {
			}

			public void taskFinished(TaskType taskType, Object r) {
				result[0] = r;
				done[0] = true;
			}

			// The tagged callback forwards to the plain one, so either form ends the wait.
			public void taskFinished(TaskType taskType, Object r, Object tag) {
				taskFinished(taskType, r);
			}

			public void taskProgress(TaskType taskType, int progress, int total) {
			}

			public void taskIsCanceled(TaskType taskType) {
			}
		});
		waitFor(done);
		// run returns whatever the listener received: an answer object or an Error.
		return result[0];
	}

	/** Downloads a book the way DataLoader.tryRead does; the listener's result (null, or an Error). */
	private Object download(Activity activity, String id) throws Exception {
		final Object[] result = new Object[1];
		final boolean[] done = new boolean[1];
		// The URL comes from DataLoader.getDownLoadBookUrl for the book id; only taskFinished ends
		// the wait, so a result of null means the download finished without an Error.
		GGFileTransfer.getInstance().startDownLoadTask(activity, DataLoader.getDownLoadBookUrl(activity, id), id, "epub",
				"", "", new GGFileTransfer.Listener() {
					public void taskProgress(String tag, int progress, int total) {
					}

					public void taskFinished(String tag, Object r) {
						result[0] = r;
						done[0] = true;
					}

					public void taskError(String tag) {
					}

					public void taskIsCanceled(String tag) {
					}
				});
		waitFor(done);
		return result[0];
	}

	private static void waitFor(boolean[] done) throws InterruptedException {
		// Polls for up to 20 seconds, idling the main looper between short sleeps so callbacks
		// posted to it can run; the assert fails the test if no answer came in time.
		long end = System.currentTimeMillis() + 20000;
		while (!done[0] && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("no answer in time", done[0]);
	}
}
