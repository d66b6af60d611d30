package com.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * General helpers used across the app (package name, sizes, JSON, dates, device and network info).
 */
public class Utils {

	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/** The context's package name; the code compares it with each edition's application id. */
	public static String getPackNmae(Context context) {
		return context.getPackageName();
	}

	public static int dipToPixels(Context context, float dp) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}

	/**
	 * The number rounded half-up to the given count of decimals, e.g. ("12.5", 2) gives "12.50".
	 * Text that is not a number is returned as it is.
	 */
	public static String DecimalFormat(String number, int digits) {
		try {
			return new BigDecimal(number.trim()).setScale(digits, BigDecimal.ROUND_HALF_UP).toPlainString();
		} catch (Exception e) {
			return number;
		}
	}

	/** b's items appended after a's; either may be null (then the other is returned). */
	public static JSONArray joinJSONArray(JSONArray a, JSONArray b) {
		if (a == null) {
			return b;
		}
		if (b == null) {
			return a;
		}
		JSONArray result = new JSONArray();
		for (int i = 0; i < a.length(); i++) {
			result.put(a.opt(i));
		}
		for (int i = 0; i < b.length(); i++) {
			result.put(b.opt(i));
		}
		return result;
	}

	/** The stream (UTF-8 JSON text) parsed as an array; the stream is closed. */
	public static JSONArray jsonArrayParser(InputStream is) throws IOException, JSONException {
		return new JSONArray(readString(is));
	}

	/** An HTTP body parsed as a JSON object; null when it can't be read or isn't an object. */
	public static JSONObject getJsonFromInputStream(InputStream is) {
		if (is == null) {
			return null;
		}
		try {
			return new JSONObject(readString(is));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static String readString(InputStream is) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return new String(out.toByteArray(), "UTF-8");
		} finally {
			is.close();
		}
	}

	/**
	 * Compares two "yyyy-MM-dd HH:mm:ss" dates: 1 when a is later than b, -1 when earlier, 0 when
	 * equal or when either can't be parsed.
	 */
	public static int compare_date(String a, String b) {
		SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
		try {
			Date da = df.parse(a);
			Date db = df.parse(b);
			if (da.getTime() > db.getTime()) {
				return 1;
			} else if (da.getTime() < db.getTime()) {
				return -1;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return 0;
	}

	private static final Pattern SCRIPT = Pattern.compile("<script[^>]*?>[\\s\\S]*?</script>", Pattern.CASE_INSENSITIVE);
	private static final Pattern STYLE = Pattern.compile("<style[^>]*?>[\\s\\S]*?</style>", Pattern.CASE_INSENSITIVE);
	private static final Pattern TAG = Pattern.compile("<[^>]+>");

	/** The text of an HTML fragment: scripts, styles and tags removed, common entities decoded. */
	public static String Html2Text(String html) {
		if (html == null) {
			return "";
		}
		String text = SCRIPT.matcher(html).replaceAll("");
		text = STYLE.matcher(text).replaceAll("");
		text = TAG.matcher(text).replaceAll("");
		text = text.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&amp;", "&");
		return text;
	}

	/** Deletes a folder with everything in it (or a single file). */
	public static void deleteDir(String path) {
		deleteFile(new File(path));
	}

	private static void deleteFile(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		file.delete();
	}

	public static void removeSoftKeyboard(Activity activity) {
		View view = activity.getCurrentFocus();
		if (view == null) {
			view = activity.getWindow().getDecorView();
		}
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/** True for null, empty or whitespace-only text. */
	public static boolean isTextEmpty(String text) {
		return text == null || text.trim().length() == 0;
	}

	/** A strong enough password has at least one letter and at least one digit. */
	public static boolean passWordStrong(String password) {
		if (password == null) {
			return false;
		}
		boolean letter = false;
		boolean digit = false;
		for (int i = 0; i < password.length(); i++) {
			char c = password.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
				letter = true;
			} else if (c >= '0' && c <= '9') {
				digit = true;
			}
		}
		return letter && digit;
	}

	/** n distinct random ints in [min, max); null when the range holds fewer than n values. */
	public static int[] randomCommon(int min, int max, int n) {
		if (n > max - min || max < min) {
			return null;
		}
		int[] result = new int[n];
		Random random = new Random();
		int count = 0;
		while (count < n) {
			int num = min + random.nextInt(max - min);
			boolean exists = false;
			for (int j = 0; j < count; j++) {
				if (result[j] == num) {
					exists = true;
					break;
				}
			}
			if (!exists) {
				result[count++] = num;
			}
		}
		return result;
	}

	public static int getAndroidSDKVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static String getAndroidSDKVersionName() {
		return Build.VERSION.RELEASE;
	}

	public static String getVersionName(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info != null ? info.versionName : "";
	}

	public static int getVersionNumber(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info != null ? info.versionCode : 0;
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** The device's id (Settings.Secure.ANDROID_ID), sent as the XPS-ID header and deviceid. */
	public static String getHardwareID(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id != null ? id : "";
	}

	public static boolean isInternetAvaiable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
