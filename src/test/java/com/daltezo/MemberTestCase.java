package com.daltezo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.daltezo.stubserver.StubServer;
import com.model.DataLoader;
import com.model.TaskListener;
import com.model.TaskType;
import com.utils.MD5;
import com.widget.MsgDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Helpers for the tests of a logged-in user's jobs (buying, "me"): a user registered on the stand-in server, logged
 * in on this device through the app's DataLoader, and the taps and waits the screens need.
 */
public abstract class MemberTestCase extends AppTestCase {

	private static int seq;
	/** The logged-in user's name and login token. */
	protected String name, token;

	/** Registers a new user on the stand-in server (as another phone would) and logs in through DataLoader. */
	protected void logInNewUser() throws Exception {
		seq++;
		name = "member" + seq + "_" + System.nanoTime() % 100000;
		String mobile = String.valueOf(13700000000L + System.nanoTime() % 100000000L);
		post("user/sendsms", "type=1&mobile=" + mobile);
		post("user/reg", "type=1&username=" + name + "&mobile=" + mobile + "&userpwd=" + MD5.getStringMD5String("pw1234")
				+ "&code=" + StubServer.lastSmsCode(mobile));
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("taskType", TaskType.TaskType_UserLogin);
		params.put("params_XPS-Username", name);
		params.put("params_XPS-Password", MD5.getStringMD5String("pw1234"));
		final Object[] result = new Object[1];
		DataLoader.getInstance(RuntimeEnvironment.getApplication()).startTask(params, new TaskListener() {
			public void taskStarted(TaskType taskType) {
			}

			public void taskFinished(TaskType taskType, Object r) {
				result[0] = r;
			}

			public void taskFinished(TaskType taskType, Object r, Object tag) {
			}

			public void taskProgress(TaskType taskType, int progress, int total) {
			}

			public void taskIsCanceled(TaskType taskType) {
			}
		});
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return result[0] != null;
			}
		}, 10000);
		token = DataLoader.getInstance(RuntimeEnvironment.getApplication()).getLoginInfo().userToken;
	}

	/** A request to the stand-in server as this user, over plain HTTP; returns the answer, which must be code 200. */
	protected String post(String path, String form) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(urls.api + path).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		if (token != null) {
			con.setRequestProperty("XPS-Usertoken", token);
		}
		OutputStream out = con.getOutputStream();
		out.write(form.getBytes("UTF-8"));
		out.close();
		InputStream in = con.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			body.write(buf, 0, n);
		}
		in.close();
		String text = body.toString("UTF-8");
		assertTrue(path + ": " + text, text.contains("\"code\":200"));
		return text;
	}

	protected static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	/**
	 * Puts coins on this user's account on the stand-in server, which has no way of its own to take money: a paid
	 * result that only a test brings (gcoin in cents, ecoin in coins).
	 */
	@SuppressWarnings("unchecked")
	protected void giveCoins(long gcoinCents, long ecoin) throws Exception {
		Object api = field(StubServer.class, "api").get(null);
		for (Object user : ((Map<String, Object>) field(api.getClass(), "users").get(api)).values()) {
			if (name.equals(field(user.getClass(), "name").get(user))) {
				field(user.getClass(), "gcoin").setLong(user, gcoinCents);
				field(user.getClass(), "ecoin").setLong(user, ecoin);
			}
		}
	}

	private static Field field(Class<?> cls, String name) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Taps the "me" tab and returns its view. */
	protected static View openMine(MainActivity main) throws Exception {
		main.mTabBarView.getChildAt(3).performClick();
		idleFor(100);
		return main.getFragment(MineFragment.class.getName()).getView();
	}

	/** The wallet, from the "me" tab once the user's details (with the bound mobile) are in. */
	protected static MyWalletActivity openWallet(final MainActivity main) throws Exception {
		View mine = openMine(main);
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return DataLoader.getInstance(main).getUserInfo() != null;
			}
		}, 10000);
		return (MyWalletActivity) tapAndFollow(main, mine.findViewById(R.id.btn_wallet));
	}

	/** Taps a view and follows the screen it starts. */
	protected static Activity tapAndFollow(Activity from, View view) throws Exception {
		view.performClick();
		return follow(from, 10000);
	}

	/** Hands the result a finished screen set to the screen that started it, as Android does. */
	protected static void returnResult(Activity caller, Activity finished) throws Exception {
		Intent started = finished.getIntent();
		shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		idleFor(100);
	}

	/** Waits until a list holds at least n rows (headers not counted) and shows row i, and returns row i's view. */
	protected static View row(final ListView list, final int n, final int i) throws Exception {
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && rows(list) >= n
						&& list.getChildCount() > list.getHeaderViewsCount() + i - list.getFirstVisiblePosition();
			}
		}, 10000);
		return list.getChildAt(list.getHeaderViewsCount() + i - list.getFirstVisiblePosition());
	}

	/** The rows a list shows, headers and footers not counted. */
	protected static int rows(ListView list) {
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static void waitText(final View root, final int id, final String text) throws Exception {
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(text(root, id));
			}
		}, 10000);
	}

	protected static void waitText(Activity a, int id, String text) throws Exception {
		waitText(a.getWindow().getDecorView(), id, text);
	}

	protected static void waitFinishing(final Activity a) throws Exception {
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		}, 10000);
	}

	/** Waits for the app's tips dialog (BaseActivity.showTipsDialog) and returns its message. */
	protected static String waitTips() throws Exception {
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				return d instanceof MsgDialog && d.isShowing();
			}
		}, 10000);
		Dialog d = ShadowDialog.getLatestDialog();
		String text = ((TextView) d.findViewById(R.id.message)).getText().toString();
		d.dismiss();
		return text;
	}

	/** The dialog shown last (a BuyCarDialog, a MsgDialog) once it shows. */
	protected static Dialog waitDialog() throws Exception {
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				return d != null && d.isShowing() && !(d instanceof android.app.ProgressDialog);
			}
		}, 10000);
		return ShadowDialog.getLatestDialog();
	}
}
