package com.zalratec.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Xml;
import android.widget.Toast;

import com.skytree.epub.NavPoint;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reader helpers. ShowMessage and dip2Pix take no Context: they use the application context that
 * EBookApplication hands to init(Context) at start.
 */
public class ReadUtils {

	private static Context sContext;

	/** Stores the application context for the Context-less helpers; called by EBookApplication.onCreate. */
	public static void init(Context context) {
		sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/** A short Toast, shown on the main thread. */
	public static void ShowMessage(final String message) {
		if (sContext == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(sContext, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void ShowMessage(int resId) {
		if (sContext == null) {
			return;
		}
		ShowMessage(sContext.getString(resId));
	}

	public static int dip2Pix(float dp) {
		float density = sContext != null ? sContext.getResources().getDisplayMetrics().density
				: Resources.getSystem().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}

	/** The asset file's text (UTF-8). */
	public static String getFromAssets(Context context, String path) {
		try {
			return read(context.getAssets().open(path));
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	/** The asset file's text (UTF-8), e.g. a script the reader injects. */
	public static String getStringFromAssets(Context context, String path) {
		return getFromAssets(context, path);
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return new String(out.toByteArray(), "UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * The table of contents of an unpacked EPUB, from its toc.ncx, in document order, the way the
	 * reader engine builds it: identifier = navPoint id, text = its label, sourcePath = the content
	 * src relative to the NCX's folder (OEBPS/), chapterIndex = the spine index of that file in the
	 * OPF beside the NCX (-1 if not in the spine), depth = nesting level (0 = top), index = position
	 * in the list. An unreadable NCX gives an empty list.
	 */
	public static ArrayList<NavPoint> loadChapters(Context context, String tocNcxPath) {
		ArrayList<NavPoint> list = new ArrayList<NavPoint>();
		File ncx = new File(tocNcxPath);
		ArrayList<String> spine = loadSpine(ncx.getParentFile());
		try {
			XmlPullParser parser = parser(ncx);
			ArrayDeque<NavPoint> open = new ArrayDeque<NavPoint>();
			boolean inLabel = false;
			for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
				if (e == XmlPullParser.START_TAG) {
					String tag = localName(parser.getName());
					if ("navPoint".equals(tag)) {
						NavPoint np = new NavPoint();
						np.identifier = attribute(parser, "id");
						np.index = list.size();
						np.depth = open.size();
						np.chapterIndex = -1;
						list.add(np);
						open.push(np);
					} else if ("navLabel".equals(tag)) {
						inLabel = true;
					} else if ("text".equals(tag) && inLabel && !open.isEmpty() && open.peek().text == null) {
						open.peek().text = parser.nextText().trim();
					} else if ("content".equals(tag) && !open.isEmpty() && open.peek().sourcePath == null) {
						NavPoint np = open.peek();
						String src = attribute(parser, "src");
						np.sourcePath = src != null ? Uri.decode(src) : null;
						if (np.sourcePath != null) {
							int hash = np.sourcePath.indexOf('#');
							np.chapterIndex = spine.indexOf(hash >= 0 ? np.sourcePath.substring(0, hash) : np.sourcePath);
						}
					}
				} else if (e == XmlPullParser.END_TAG) {
					String tag = localName(parser.getName());
					if ("navPoint".equals(tag) && !open.isEmpty()) {
						open.pop();
					} else if ("navLabel".equals(tag)) {
						inLabel = false;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/** The spine hrefs of the first .opf file in dir (the NCX and OPF share OEBPS/). */
	private static ArrayList<String> loadSpine(File dir) {
		ArrayList<String> spine = new ArrayList<String>();
		File[] files = dir != null ? dir.listFiles() : null;
		File opf = null;
		if (files != null) {
			for (File f : files) {
				if (f.getName().toLowerCase().endsWith(".opf")) {
					opf = f;
					break;
				}
			}
		}
		if (opf == null) {
			return spine;
		}
		HashMap<String, String> hrefs = new HashMap<String, String>();
		ArrayList<String> idrefs = new ArrayList<String>();
		try {
			XmlPullParser parser = parser(opf);
			for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
				if (e != XmlPullParser.START_TAG) {
					continue;
				}
				String tag = localName(parser.getName());
				if ("item".equals(tag)) {
					hrefs.put(attribute(parser, "id"), attribute(parser, "href"));
				} else if ("itemref".equals(tag)) {
					idrefs.add(attribute(parser, "idref"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		for (String idref : idrefs) {
			if (hrefs.get(idref) != null) {
				spine.add(Uri.decode(hrefs.get(idref)));
			}
		}
		return spine;
	}

	private static XmlPullParser parser(File file) throws Exception {
		byte[] data;
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			data = out.toByteArray();
		} finally {
			in.close();
		}
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new ByteArrayInputStream(data), null);
		return parser;
	}

	private static String localName(String name) {
		int colon = name.indexOf(':');
		return colon >= 0 ? name.substring(colon + 1) : name;
	}

	private static String attribute(XmlPullParser parser, String name) {
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			if (name.equals(localName(parser.getAttributeName(i)))) {
				return parser.getAttributeValue(i);
			}
		}
		return null;
	}

	/** The system screen brightness, 0..255. */
	public static int getScreenBrightness(Context context) throws Settings.SettingNotFoundException {
		return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
	}

	/** The bitmap scaled to w x h. */
	public static Bitmap zoomImg(Bitmap bitmap, int w, int h) {
		Matrix matrix = new Matrix();
		matrix.postScale((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/** Puts the text on the clipboard. */
	public static void textCopy(Context context, String text) {
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		if (cm != null) {
			cm.setPrimaryClip(ClipData.newPlainText("text", text));
		}
	}
}
