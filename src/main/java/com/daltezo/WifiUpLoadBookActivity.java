package com.daltezo;

import android.os.Bundle;
import android.widget.TextView;

import com.daltezo.fileexplore.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.Locale;

/**
 * Wi-Fi book transfer: while this screen is open, a small web server on PORT serves an upload form
 * (assets wifi/upload.html) to a browser on the same network and saves the books posted to it
 * (.epub, .txt, .pdf) into the extra "importPath". Once a book has arrived the screen's result is
 * RESULT_OK, so the shelf refreshes.
 */
public class WifiUpLoadBookActivity extends BaseActivity {

	static final int PORT = 8088;

	private String mImportPath;
	private ServerSocket mServerSocket;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wifi_upload_book);
		((EBookApplication) getApplication()).addActivity(this);
		((TextView) findViewById(R.id.navbar_top_title)).setText(getResources().getStringArray(R.array.add_list_names)[2]);

		mImportPath = getIntent().getStringExtra("importPath");
		((TextView) findViewById(R.id.text_ip_address)).setText("http://" + getIpAddress() + ":" + PORT);
		startServer();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			mServerSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		((EBookApplication) getApplication()).removeActivity(this);
	}

	/** This device's IPv4 address on the local network (the first non-loopback one). */
	private String getIpAddress() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "127.0.0.1";
	}

	private void startServer() {
		try {
			mServerSocket = new ServerSocket();
			mServerSocket.setReuseAddress(true);
			mServerSocket.bind(new InetSocketAddress(PORT));
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		new Thread() {
			@Override
			public void run() {
				while (!mServerSocket.isClosed()) {
					Socket socket = null;
					try {
						socket = mServerSocket.accept();
						handle(socket);
					} catch (IOException e) {
						// Closing the server socket in onDestroy ends accept(); that is not an error.
						if (!mServerSocket.isClosed()) {
							e.printStackTrace();
						}
					} finally {
						if (socket != null) {
							try {
								socket.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}.start();
	}

	/**
	 * One request: a multipart POST saves its books and answers with wifi/done.html; anything else
	 * gets the form.
	 */
	private void handle(Socket socket) throws IOException {
		InputStream in = new BufferedInputStream(socket.getInputStream());
		String requestLine = readLine(in);
		if (requestLine == null) {
			return;
		}
		String contentType = "";
		String line;
		while ((line = readLine(in)) != null && line.length() > 0) {
			if (line.toLowerCase(Locale.US).startsWith("content-type:")) {
				contentType = line.substring(line.indexOf(':') + 1).trim();
			}
		}
		String page = "wifi/upload.html";
		int boundaryAt = contentType.indexOf("boundary=");
		if (requestLine.startsWith("POST") && contentType.startsWith("multipart/form-data") && boundaryAt > 0) {
			String boundary = contentType.substring(boundaryAt + "boundary=".length()).replace("\"", "");
			if (receiveBooks(in, boundary) > 0) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setResult(RESULT_OK);
					}
				});
			}
			page = "wifi/done.html";
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream asset = getAssets().open(page);
		copy(asset, body, null);
		asset.close();
		OutputStream out = socket.getOutputStream();
		out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: " + body.size()
				+ "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
		body.writeTo(out);
		out.flush();
	}

	/**
	 * Reads the parts of a multipart/form-data body; each file part with a book's name is saved
	 * into the import folder. Returns the number of books saved.
	 */
	int receiveBooks(InputStream in, String boundary) throws IOException {
		byte[] delimiter = ("\r\n--" + boundary).getBytes("ISO-8859-1");
		String first = readLine(in);
		if (first == null || !first.startsWith("--" + boundary)) {
			return 0;
		}
		int saved = 0;
		while (true) {
			String fileName = null;
			String line;
			while ((line = readLine(in)) != null && line.length() > 0) {
				if (line.toLowerCase(Locale.US).startsWith("content-disposition:")) {
					fileName = getFileName(line);
				}
			}
			if (line == null) {
				break;
			}
			File dest = null;
			OutputStream out = null;
			if (fileName != null && FileUtil.isTargetFileType(fileName)) {
				dest = new File(mImportPath, fileName);
				dest.getParentFile().mkdirs();
				out = new BufferedOutputStream(new FileOutputStream(dest));
			}
			boolean complete = false;
			try {
				complete = copy(in, out, delimiter);
			} finally {
				if (out != null) {
					out.close();
				}
				if (!complete && dest != null) {
					dest.delete();
				}
			}
			if (!complete) {
				break;
			}
			if (dest != null) {
				saved++;
			}
			// After a delimiter comes "--" at the end of the body, else the line break of the next part.
			int c1 = in.read();
			int c2 = in.read();
			if (c1 == '-' && c2 == '-') {
				break;
			}
		}
		return saved;
	}

	/** The bare name in a part's filename="..." (browsers may send a whole path); null if none. */
	private static String getFileName(String disposition) {
		int at = disposition.indexOf("filename=\"");
		if (at < 0) {
			return null;
		}
		String name = disposition.substring(at + "filename=\"".length());
		name = name.substring(0, name.lastIndexOf('"'));
		name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		return name.length() == 0 ? null : name;
	}

	/**
	 * Copies in to out (null: skips) up to the delimiter, which is consumed; with no delimiter, to
	 * the end. Returns whether the delimiter was found.
	 */
	private static boolean copy(InputStream in, OutputStream out, byte[] delimiter) throws IOException {
		if (delimiter == null) {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return true;
		}
		// Knuth-Morris-Pratt: fail[i] is the length of the longest proper border of delimiter[0..i].
		int[] fail = new int[delimiter.length];
		for (int i = 1, k = 0; i < delimiter.length; i++) {
			while (k > 0 && delimiter[i] != delimiter[k]) {
				k = fail[k - 1];
			}
			if (delimiter[i] == delimiter[k]) {
				k++;
			}
			fail[i] = k;
		}
		int matched = 0;
		int b;
		while ((b = in.read()) != -1) {
			while (matched > 0 && (byte) b != delimiter[matched]) {
				// The bytes that no longer can start the delimiter are data.
				if (out != null) {
					out.write(delimiter, 0, matched - fail[matched - 1]);
				}
				matched = fail[matched - 1];
			}
			if ((byte) b == delimiter[matched]) {
				matched++;
				if (matched == delimiter.length) {
					return true;
				}
			} else if (out != null) {
				out.write(b);
			}
		}
		return false;
	}

	/** A line up to "\n" without its line break, as UTF-8; null at the end of the stream. */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1 && b != '\n') {
			line.write(b);
		}
		if (b == -1 && line.size() == 0) {
			return null;
		}
		String s = line.toString("UTF-8");
		return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	}
}
