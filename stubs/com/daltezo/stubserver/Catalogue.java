package com.daltezo.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Part of the stand-in server (see StubServer): the catalogue, read from catalogue.json (next to this class
 * in stubs/). It is looked for at the path in the system property daltezo.catalogue, then on the class
 * path, then under stubs/ in the working folder or in a folder above the compiled classes.
 */
final class Catalogue {

	static final String FILE = "com/daltezo/stubserver/catalogue.json";

	final JsonObject root;
	private final List<JsonObject> books = new ArrayList<JsonObject>();

	Catalogue() throws IOException {
		root = JsonParser.parseString(new String(read(), Files.UTF8)).getAsJsonObject();
		for (JsonElement e : root.getAsJsonArray("books")) {
			books.add(e.getAsJsonObject());
		}
	}

	private static byte[] read() throws IOException {
		String path = System.getProperty("daltezo.catalogue");
		if (path != null) {
			return readFile(new File(path));
		}
		InputStream in = Catalogue.class.getClassLoader() == null ? null
				: Catalogue.class.getClassLoader().getResourceAsStream(FILE);
		if (in != null) {
			return readStream(in);
		}
		File f = new File("stubs/" + FILE);
		if (f.isFile()) {
			return readFile(f);
		}
		try {
			URL classes = Catalogue.class.getProtectionDomain().getCodeSource().getLocation();
			for (File dir = new File(classes.toURI()); dir != null; dir = dir.getParentFile()) {
				f = new File(dir, "stubs/" + FILE);
				if (f.isFile()) {
					return readFile(f);
				}
			}
		} catch (Exception e) {
			// no code source: nothing more to try
		}
		throw new IOException("catalogue not found: set -Ddaltezo.catalogue=<path to stubs/" + FILE + ">");
	}

	private static byte[] readFile(File f) throws IOException {
		return readStream(new FileInputStream(f));
	}

	private static byte[] readStream(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	List<JsonObject> books() {
		return books;
	}

	JsonObject book(String id) {
		for (JsonObject b : books) {
			if (b.get("id").getAsString().equals(id)) {
				return b;
			}
		}
		return null;
	}

	/** The object with this id in a top-level array of the catalogue, or null. */
	JsonObject find(String array, String id) {
		JsonArray arr = root.getAsJsonArray(array);
		if (arr == null || id == null) {
			return null;
		}
		for (JsonElement e : arr) {
			JsonObject o = e.getAsJsonObject();
			if (id.equals(str(o, "id"))) {
				return o;
			}
		}
		return null;
	}

	JsonArray array(String name) {
		JsonArray a = root.getAsJsonArray(name);
		return a == null ? new JsonArray() : a;
	}

	/** The books whose ids a catalogue object lists under "books". */
	List<JsonObject> booksOf(JsonObject holder) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		if (holder != null && holder.has("books")) {
			for (JsonElement e : holder.getAsJsonArray("books")) {
				JsonObject b = book(e.getAsString());
				if (b != null) {
					list.add(b);
				}
			}
		}
		return list;
	}

	/** The discount tab a book is in, or null. */
	JsonObject discountTab(JsonObject book) {
		for (JsonElement e : array("discounttabs")) {
			JsonObject tab = e.getAsJsonObject();
			for (JsonElement id : tab.getAsJsonArray("books")) {
				if (id.getAsString().equals(str(book, "id"))) {
					return tab;
				}
			}
		}
		return null;
	}

	/** What a book costs now, in cents: its sale price, or less in a discount tab. */
	long priceCents(JsonObject book) {
		long sale = cents(str(book, "saleprice"));
		JsonObject tab = discountTab(book);
		if (tab != null) {
			long discounted = Math.round(cents(str(book, "price")) * tab.get("rate").getAsDouble());
			return Math.min(sale, discounted);
		}
		return sale;
	}

	boolean isFree(JsonObject book) {
		return book.has("isfree") && book.get("isfree").getAsInt() == 1;
	}

	boolean isSerial(JsonObject book) {
		return book.has("publishtype") && book.get("publishtype").getAsInt() == 100;
	}

	static String str(JsonObject o, String key) {
		return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
	}

	static long cents(String yuan) {
		if (yuan == null || yuan.trim().length() == 0) {
			return 0;
		}
		return Math.round(Double.parseDouble(yuan.trim()) * 100);
	}

	static String yuan(long cents) {
		long a = Math.abs(cents);
		return (cents < 0 ? "-" : "") + String.format("%d.%02d", a / 100, a % 100);
	}
}
