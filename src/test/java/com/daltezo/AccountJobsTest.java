/*
 * Drives the account screens end to end under Robolectric: every test starts the app, opens the
 * "me" tab and clicks through login, registration, password recovery, profile edits or logout,
 * then checks the screens, the app's cache and what the server holds. Helpers at the bottom talk
 * to the server directly over HTTP, to set up users before the app sees them and to read back what
 * a screen changed. Server answers arrive asynchronously, so each check after a click goes through
 * a polling helper with a timeout instead of asserting at once. The static seq counter is the one
 * piece of state shared by all tests and helpers; it keeps user names and phone numbers distinct
 * within a run.
 */
package com.daltezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.clip.view.ClipImageActivity;

import com.daltezo.stubserver.StubServer;
import com.model.CacheHandler;
import com.model.DataLoader;
import com.model.LoginInfo;
import com.widget.MsgDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The account jobs J08-J17, each from the app's start and the "me" tab, against the
 * stand-in server.
 */
public class AccountJobsTest extends AppTestCase {

	/**
	 * Incremented before each new user, giving "reader" + seq as the name; mobile() reads it
	 * without incrementing, so it yields the number that belongs to the last ++seq, e.g. seq 4
	 * gives "reader4" and "13900000004".
	 */
	private static int seq;

	@Test
	public void j08_logInWithPassword() throws Exception {
		String name = "reader" + (++seq);
		// newUser also logs in once over HTTP, so the app's login below is not the user's first
		// and no gift dialog stands between the login click and the screen finishing.
		newUser(name, "abc123", mobile());
		MainActivity main = startApp();
		View mine = openMine(main);
		// a logged-out user's feedback item asks to log in first (request 10012)
		mine.findViewById(R.id.btn_feedback).performClick();
		LoginActivity login = (LoginActivity) follow(main, 5000);

		login.findViewById(R.id.loginBtn).performClick();
		// With both fields empty the name check fails on the device and shows a toast, with no
		// waiting needed.
		assertEquals(login.getString(R.string.username_no_null), ShadowToast.getTextOfLatestToast());

		type(login, R.id.loginNameTv, name);
		type(login, R.id.loginPswTv, "abc999");
		login.findViewById(R.id.loginBtn).performClick();
		// waitTips also dismisses the dialog, so the next login click is not covered by it; the
		// failed attempt must leave no login info behind.
		assertEquals(StubServer.MSG_WRONG_PASSWORD, waitTips());
		assertNull(DataLoader.getInstance(login).getLoginInfo());

		type(login, R.id.loginPswTv, "abc123");
		login.findViewById(R.id.loginBtn).performClick();
		waitFinishing(login);
		LoginInfo info = CacheHandler.getInstance().getLoginInfo(login);
		assertEquals(name, info.userName);
		assertNotNull(info.userToken);
		// The auto-login entry keeps the password as typed, not its digest.
		assertEquals("abc123", CacheHandler.getInstance().getAutoLoginInfo(login).pwd);

		// Without handing the result back by hand the "me" fragment never refreshes, and the name
		// label would not change.
		returnResult(main, login);
		waitText(mine, R.id.text_name, name);
	}

	@Test
	public void j08_theFirstLoginShowsTheNewUsersGiftBooks() throws Exception {
		String name = "reader" + (++seq);
		// register only, with no login, so the app's login below is the user's first and the
		// server answers with gift books.
		register(name, "abc123", mobile());
		MainActivity main = startApp();
		openMine(main).findViewById(R.id.image_header).performClick();
		LoginActivity login = (LoginActivity) follow(main, 5000);
		type(login, R.id.loginNameTv, name);
		type(login, R.id.loginPswTv, "abc123");
		login.findViewById(R.id.loginBtn).performClick();
		Dialog gift = giftDialog();
		android.widget.AdapterView<?> books = (android.widget.AdapterView<?>) gift.findViewById(R.id.givingBookLv);
		assertEquals(2, books.getAdapter().getCount());
		assertEquals("江湖夜雨十年灯", ((JSONObject) books.getAdapter().getItem(0)).getString("name"));
		assertEquals("刀与剑的故事", ((JSONObject) books.getAdapter().getItem(1)).getString("name"));
		gift.findViewById(R.id.btn_ensure).performClick();
		assertTrue(follow(login, 5000) instanceof MainActivity);
		assertTrue(login.isFinishing());
		String token = "XPS-Usertoken=" + DataLoader.getInstance(login).getLoginInfo().userToken;
		// The gift shows up on the server in two places: the second book in the purchase records
		// (type=1) and the first on the bookshelf; the following post proves a repeat login
		// returns an empty booklist.
		assertTrue(post("user/buyrecord", token + "&type=1").contains("刀与剑的故事"));
		assertTrue(post("user/bookshelf", token).contains("江湖夜雨十年灯"));
		// a later login gives nothing
		assertTrue(post("user/login", "XPS-Username=" + name + "&XPS-Password=" + com.utils.MD5.getStringMD5String("abc123"))
				.contains("\"booklist\":[]"));
	}

	@Test
	public void j09_thirdPartyLoginShowsTheFailureWithoutTheService() throws Exception {
		MainActivity main = startApp();
		openMine(main).findViewById(R.id.image_header).performClick();
		LoginActivity login = (LoginActivity) follow(main, 5000);
		for (int id : new int[] { R.id.iv_the_third_party_login_qq, R.id.iv_the_third_party_login_weixin,
				R.id.iv_the_third_party_login_weibo }) {
			// Clearing the toast each round keeps the previous button's "Authorize fail" from
			// passing this round's assertion.
			ShadowToast.reset();
			login.findViewById(id).performClick();
			idleFor(100);
			assertEquals("Authorize fail", ShadowToast.getTextOfLatestToast());
		}
		// All three failures must leave the login screen open and nobody logged in.
		assertFalse(login.isFinishing());
		assertNull(DataLoader.getInstance(login).getLoginInfo());
	}

	@Test
	public void j10_register() throws Exception {
		MainActivity main = startApp();
		openMine(main).findViewById(R.id.image_header).performClick();
		LoginActivity login = (LoginActivity) follow(main, 5000);
		login.findViewById(R.id.registerTv).performClick();
		RegisterActivity reg = (RegisterActivity) follow(login, 5000);
		String name = "reader" + (++seq);
		String mobile = mobile();
		type(reg, R.id.phoneEt, mobile);
		reg.findViewById(R.id.getValidateCodeBtn).performClick();
		String code = waitSmsCode(mobile);
		type(reg, R.id.nameEt, name);
		type(reg, R.id.pswEt, "abc123");
		type(reg, R.id.ensureEt, "abc123");
		((CheckBox) reg.findViewById(R.id.agreementCk)).setChecked(true);

		// Appending a digit always yields a different code from the one sent, so the server must
		// reject it.
		type(reg, R.id.validateEt, code + "9");
		reg.findViewById(R.id.registerBtn).performClick();
		assertEquals(StubServer.MSG_WRONG_CODE, waitTips());

		type(reg, R.id.validateEt, code);
		reg.findViewById(R.id.registerBtn).performClick();
		waitFinishing(reg);
		assertEquals(reg.getString(R.string.register_success), ShadowToast.getTextOfLatestToast());

		// The login screen is still open under the finished register screen; as this is the new
		// user's first login, the gift dialog has to be confirmed before the screen finishes.
		type(login, R.id.loginNameTv, name);
		type(login, R.id.loginPswTv, "abc123");
		login.findViewById(R.id.loginBtn).performClick();
		giftDialog().findViewById(R.id.btn_ensure).performClick();
		waitFinishing(login);
		assertEquals(name, DataLoader.getInstance(login).getLoginInfo().userName);
	}

	@Test
	public void j11_recoverForgottenPassword() throws Exception {
		String name = "reader" + (++seq);
		String mobile = mobile();
		newUser(name, "abc123", mobile);
		MainActivity main = startApp();
		openMine(main).findViewById(R.id.image_header).performClick();
		LoginActivity login = (LoginActivity) follow(main, 5000);
		login.findViewById(R.id.forgetPswTv).performClick();
		final FindPasswordActivity find = (FindPasswordActivity) follow(login, 5000);
		// Skips past the registered number, so mobile() now gives one no user owns, e.g.
		// registered 13900000007, typed 13900000008.
		++seq;
		type(find, R.id.phoneEt, mobile());
		TextView button = (TextView) find.findViewById(R.id.validateBtn);
		button.performClick();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return find.getString(R.string.phone_no_in).equals(ShadowToast.getTextOfLatestToast());
			}
		}, 10000);
		// an unregistered number starts no countdown: the button can be tapped again with the right one
		assertTrue(button.isEnabled());
		// The button keeps its original label, showing the countdown never began.
		assertEquals(find.getString(R.string.text_validate1), text(button));

		// The registered number saved before seq moved on.
		type(find, R.id.phoneEt, mobile);
		button.performClick();
		String code = waitSmsCode(mobile);

		type(find, R.id.validateEt, code + "9");
		find.findViewById(R.id.commitBtn).performClick();
		assertEquals(StubServer.MSG_WRONG_CODE, waitTips());

		type(find, R.id.validateEt, code);
		find.findViewById(R.id.commitBtn).performClick();
		UpdatePswActivity update = (UpdatePswActivity) follow(find, 10000);
		type(update, R.id.newPswEt, "xyz789");
		type(update, R.id.ensureNewPswEt, "xyz789");
		update.findViewById(R.id.submitBtn).performClick();
		waitFinishing(update);

		// Back on the login screen under the finished recovery screens; newUser's earlier login
		// means no gift dialog here.
		type(login, R.id.loginNameTv, name);
		type(login, R.id.loginPswTv, "xyz789");
		login.findViewById(R.id.loginBtn).performClick();
		waitFinishing(login);
		assertNotNull(DataLoader.getInstance(login).getLoginInfo());
	}

	@Test
	public void j12_changePassword() throws Exception {
		MainActivity main = startApp();
		View mine = openMine(main);
		String name = logIn(main, mine);
		MyInfoActivity info = openMyInfo(main, mine);
		info.findViewById(R.id.group_updatePsw).performClick();
		UpdatePswActivity update = (UpdatePswActivity) follow(info, 5000);
		// A wrong old password; the server's refusal text is shown in the tips dialog.
		type(update, R.id.oldPswEt, "abc000");
		type(update, R.id.newPswEt, "xyz789");
		type(update, R.id.ensureNewPswEt, "xyz789");
		update.findViewById(R.id.submitBtn).performClick();
		assertEquals("原密码错误", waitTips());

		type(update, R.id.oldPswEt, "abc123");
		update.findViewById(R.id.submitBtn).performClick();
		waitFinishing(update);
		// serverLogin returns the token header only when the server accepts the new password, so a
		// non-null token proves the change reached it.
		assertNotNull(serverLogin(name, "xyz789"));
	}

	@Test
	public void j13_changeMobileNumber() throws Exception {
		MainActivity main = startApp();
		View mine = openMine(main);
		logIn(main, mine);
		MyInfoActivity info = openMyInfo(main, mine);
		info.findViewById(R.id.btn_phone).performClick();
		ChangePhoneNumActivity change = (ChangePhoneNumActivity) follow(info, 5000);
		// Moves to a number no user owns, to serve as the new mobile.
		++seq;
		String mobile = mobile();
		type(change, R.id.phoneEt, mobile);
		change.findViewById(R.id.getValidateBtn).performClick();
		String code = waitSmsCode(mobile);
		// the server time's answer leaves the screen open for the code
		assertFalse(change.isFinishing());

		type(change, R.id.validate, code + "9");
		change.findViewById(R.id.ensureBtn).performClick();
		assertEquals(StubServer.MSG_WRONG_CODE, waitTips());

		type(change, R.id.validate, code);
		change.findViewById(R.id.ensureBtn).performClick();
		waitFinishing(change);
		// The new number must appear in three places: the app's cached user info, the server's
		// profile and, after the result is returned, the profile screen.
		assertEquals(mobile, DataLoader.getInstance(info).getUserInfo().optString("mobile"));
		assertTrue(personal().contains("\"mobile\":\"" + mobile + "\""));
		returnResult(info, change);
		assertEquals(mobile, text(info.findViewById(R.id.text_phone)));
	}

	@Test
	public void j14_changeNickname() throws Exception {
		MainActivity main = startApp();
		View mine = openMine(main);
		logIn(main, mine);
		MyInfoActivity info = openMyInfo(main, mine);
		info.findViewById(R.id.btn_nickname).performClick();
		ChangeNickNameActivity change = (ChangeNickNameActivity) follow(info, 5000);
		// A nickname with a space and "!" is refused on the device: the toast is there straight
		// after the click.
		type(change, R.id.nickNameEt, "a b!");
		change.findViewById(R.id.ensureBtn).performClick();
		assertEquals(change.getString(R.string.validate_result), ShadowToast.getTextOfLatestToast());

		// seq was just incremented by logIn, so this nickname is unique within the run.
		String nickname = "读者_" + seq;
		type(change, R.id.nickNameEt, nickname);
		change.findViewById(R.id.ensureBtn).performClick();
		waitFinishing(change);
		assertTrue(personal().contains("\"name\":\"" + nickname + "\""));
		assertEquals(nickname, DataLoader.getInstance(info).getUserInfo().optString("name"));
		returnResult(info, change);
		assertEquals(nickname, text(info.findViewById(R.id.text_nickname)));
		// The "me" tab refreshes as well, not only the profile screen.
		waitText(mine, R.id.text_name, nickname);
	}

	@Test
	public void j15_changeAvatarFromTheGallery() throws Exception {
		MainActivity main = startApp();
		View mine = openMine(main);
		logIn(main, mine);
		MyInfoActivity info = openMyInfo(main, mine);

		// a cancelled gallery starts nothing
		Intent gallery = pickFromGallery(info);
		shadowOf(info).receiveResult(gallery, Activity.RESULT_CANCELED, null);
		idleFor(100);
		// getNextStartedActivity also consumes the gallery intent that pickFromGallery read, so
		// null here means the cancel started nothing new.
		assertNull(shadowOf(info).getNextStartedActivity());

		File image = new File(info.getCacheDir(), "gallery.png");
		// A 300 by 200 solid-colour PNG written to the cache folder plays the picked gallery
		// image.
		Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(200, 60, 40));
		FileOutputStream out = new FileOutputStream(image);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		gallery = pickFromGallery(info);
		shadowOf(info).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
		Activity clip = follow(info, 5000);
		assertTrue(clip instanceof ClipImageActivity);
		// Returning the crop screen's result sends the avatar; polling waits until the cached
		// picurl points into the server's photo folder.
		returnResult(info, clip);
		final Activity screen = info;
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				JSONObject user = DataLoader.getInstance(screen).getUserInfo();
				return user != null && user.optString("picurl").contains("/files/photo/");
			}
		}, 10000);
		byte[] photo = get(DataLoader.getInstance(info).getUserInfo().optString("picurl"));
		// 0xFF 0xD8 opens every JPEG file, so the stored avatar is a JPEG although a PNG was
		// picked.
		assertEquals((byte) 0xFF, photo[0]);
		assertEquals((byte) 0xD8, photo[1]);
	}

	@Test
	public void j16_viewProfile() throws Exception {
		MainActivity main = startApp();
		View mine = openMine(main);
		String name = logIn(main, mine);
		MyInfoActivity info = openMyInfo(main, mine);
		// The profile screen fills its fields from a request; waiting for the name makes the
		// following direct reads safe.
		waitText(info.getWindow().getDecorView(), R.id.text_name, name);
		JSONObject server = new JSONObject(personal());
		assertEquals(name, text(info.findViewById(R.id.text_nickname)));
		assertEquals(server.optString("mobile"), text(info.findViewById(R.id.text_phone)));
		assertEquals(server.optString("level"), text(info.findViewById(R.id.text_mylevel)));
		assertEquals(server.optString("score"), text(info.findViewById(R.id.text_myscore)));

		// the session ended elsewhere: the server's message
		post("user/loginout", "XPS-Usertoken=" + DataLoader.getInstance(info).getLoginInfo().userToken);
		// After the token is ended on the server, reopening the profile makes the app's fresh
		// request fail with the login-first message.
		info.finish();
		openMyInfo(main, mine);
		assertEquals(StubServer.MSG_LOGIN_FIRST, waitTips());
	}

	@Test
	public void j17_logOut() throws Exception {
		MainActivity main = startApp();
		View mine = openMine(main);
		logIn(main, mine);
		// A reading record is seeded so the test can prove logout clears it too.
		CacheHandler.getInstance().saveBookRecordList(main, new JSONArray("[{\"id\":\"1\"}]"));
		mine.findViewById(R.id.btn_setup).performClick();
		SettingActivity setting = (SettingActivity) follow(main, 5000);
		setting.findViewById(R.id.logOutBtn).performClick();
		waitFinishing(setting);
		assertNull(CacheHandler.getInstance().getLoginInfo(main));
		assertNull(CacheHandler.getInstance().getAutoLoginInfo(main));
		assertNull(CacheHandler.getInstance().getUserInfo(main));
		assertNull(CacheHandler.getInstance().getBookRecordList(main));
		returnResult(main, setting);
		// The name label is emptied once the result reaches the main screen.
		assertEquals("", text(mine.findViewById(R.id.text_name)));
	}

	@Test
	public void j17_logOutErrorClosesTheProgressDialog() throws Exception {
		MainActivity main = startApp();
		View mine = openMine(main);
		logIn(main, mine);
		mine.findViewById(R.id.btn_setup).performClick();
		SettingActivity setting = (SettingActivity) follow(main, 5000);
		// Ending the session on the server first makes the app's own logout request fail.
		post("user/loginout", "XPS-Usertoken=" + DataLoader.getInstance(main).getLoginInfo().userToken);
		setting.findViewById(R.id.logOutBtn).performClick();
		assertEquals(StubServer.MSG_LOGIN_FIRST, waitTips());
		// the progress dialog (1002) is removed (Robolectric's removeDialog forgets it without a dismiss)
		assertNull(shadowOf(setting).getDialogById(1002));
		// A failed logout keeps the settings screen open.
		assertFalse(setting.isFinishing());
	}

	// ---------------------------------------------------------------- helpers

	/** Registers a new user on the server and logs in with it from the "me" header; returns the name. */
	private static String logIn(MainActivity main, View mine) throws Exception {
		// Uses newUser, so the user's first login is spent before the app logs in and no gift
		// dialog blocks the wait for the login screen to finish.
		String name = "reader" + (++seq);
		newUser(name, "abc123", mobile());
		mine.findViewById(R.id.image_header).performClick();
		LoginActivity login = (LoginActivity) follow(main, 5000);
		type(login, R.id.loginNameTv, name);
		type(login, R.id.loginPswTv, "abc123");
		login.findViewById(R.id.loginBtn).performClick();
		waitFinishing(login);
		returnResult(main, login);
		waitText(mine, R.id.text_name, name);
		return name;
	}

	/** Taps the "me" header of a logged-in user: the profile screen. */
	private static MyInfoActivity openMyInfo(MainActivity main, View mine) throws Exception {
		mine.findViewById(R.id.image_header).performClick();
		return (MyInfoActivity) follow(main, 5000);
	}

	/** Taps the avatar and the gallery row of the sheet; returns the gallery request. */
	private static Intent pickFromGallery(MyInfoActivity info) throws Exception {
		info.findViewById(R.id.image_header).performClick();
		idleFor(100);
		// The latest dialog is the sheet the avatar tap opened; row 1 is its gallery row.
		ListView rows = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView);
		// performItemClick needs the row's view, so one is built from the adapter for position 1.
		rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 0);
		Intent gallery = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		return gallery;
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	private static String waitSmsCode(final String mobile) throws Exception {
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Polls until the server has recorded a code for this number; the code is read
				// again after the wait ends.
				return StubServer.lastSmsCode(mobile) != null;
			}
		}, 10000);
		return StubServer.lastSmsCode(mobile);
	}

	/** The logged-in user's profile as the server holds it. */
	private static String personal() throws Exception {
		// Reads the token of whoever the app has logged in, so it must be called after a login.
		LoginInfo info = DataLoader.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).getLoginInfo();
		return post("user/personal", "XPS-Usertoken=" + info.userToken);
	}

	/** Logs in over plain HTTP; returns the token, or null. */
	private static String serverLogin(String name, String pwd) throws Exception {
		// Unlike post, this neither sets the form content type nor checks the body's code field;
		// the answer lies in the response header.
		HttpURLConnection con = (HttpURLConnection) new URL(urls.api + "user/login").openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		OutputStream out = con.getOutputStream();
		out.write(("XPS-Username=" + name + "&XPS-Password=" + com.utils.MD5.getStringMD5String(pwd)).getBytes("UTF-8"));
		out.close();
		// Opening the input stream sends the request and waits for the answer; the body itself is
		// not needed.
		con.getInputStream().close();
		return con.getHeaderField("XPS-Usertoken");
	}

	private static byte[] get(String url) throws Exception {
		return read(new URL(url).openConnection().getInputStream());
	}

	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		// Copies until read reports no more bytes, then closes the stream.
		while ((n = in.read(buf)) > 0) {
			body.write(buf, 0, n);
		}
		in.close();
		return body.toByteArray();
	}

	private static String mobile() {
		// For example seq 12 gives "13900000012"; seq is not changed here.
		return String.valueOf(13900000000L + seq);
	}

	/** Taps the "me" tab and returns its view. */
	private static View openMine(MainActivity main) throws Exception {
		// The fourth tab is "me"; idling lets the fragment attach before its view is read.
		main.mTabBarView.getChildAt(3).performClick();
		idleFor(100);
		return main.getFragment(MineFragment.class.getName()).getView();
	}

	/**
	 * Sets the text directly, with no key events.
	 */
	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** Hands the result a finished screen set to the screen that started it, as Android does. */
	private static void returnResult(Activity caller, Activity finished) throws Exception {
		// The finished screen's own intent identifies which earlier start request the result
		// answers; idling lets the caller handle it.
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
		idleFor(100);
	}

	private static void waitFinishing(final Activity a) throws Exception {
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		}, 10000);
	}

	private static void waitText(final View root, final int id, final String text) throws Exception {
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(((TextView) root.findViewById(id)).getText().toString());
			}
		}, 10000);
	}

	/** Waits for a tips dialog and returns its message. */
	private static String waitTips() throws Exception {
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				// isShowing keeps an earlier, already dismissed tips dialog from ending the wait
				// at once.
				return d instanceof MsgDialog && d.isShowing();
			}
		}, 10000);
		Dialog d = ShadowDialog.getLatestDialog();
		String text = ((TextView) d.findViewById(R.id.message)).getText().toString();
		// Dismissed so later clicks and waits start from a clear screen.
		d.dismiss();
		return text;
	}

	/** Registers a user on the stand-in server over plain HTTP, as another phone would, which logs in once. */
	private static void newUser(String name, String pwd, String mobile) throws Exception {
		register(name, pwd, mobile);
		// This one login spends the new user's first login, gifts included.
		serverLogin(name, pwd);
	}

	/** Registers a user on the stand-in server over plain HTTP, by its SMS code. */
	private static void register(String name, String pwd, String mobile) throws Exception {
		post("user/sendsms", "type=1&mobile=" + mobile);
		// The password is sent as its MD5 string, and the code is the one the server recorded for
		// the number a moment earlier.
		post("user/reg", "type=1&username=" + name + "&mobile=" + mobile + "&userpwd="
				+ com.utils.MD5.getStringMD5String(pwd) + "&code=" + StubServer.lastSmsCode(mobile));
	}

	/** The dialog of the gift books a first login shows, once it shows. */
	private static Dialog giftDialog() throws Exception {
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				// The gift book list tells the gift dialog from any other showing dialog.
				return d != null && d.isShowing() && d.findViewById(R.id.givingBookLv) != null;
			}
		}, 10000);
		return ShadowDialog.getLatestDialog();
	}

	private static String post(String path, String form) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(urls.api + path).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = con.getOutputStream();
		out.write(form.getBytes("UTF-8"));
		out.close();
		String text = new String(read(con.getInputStream()), "UTF-8");
		// Any answer without code 200 fails the test at once, with the path and body in the
		// message.
		assertTrue(path + ": " + text, text.contains("\"code\":200"));
		return text;
	}
}
