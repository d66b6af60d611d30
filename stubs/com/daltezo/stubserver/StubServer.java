package com.daltezo.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for the app's servers, which can't be had here: the API at http://service1.reader.example/mobile/
 * (JSON answers to POST form requests, book and chapter downloads) and the portal at http://203.0.113.10
 * (port 9091: H5 mall page, the two bookstore activity pages, the wallet token; port 19001: the wallet page).
 * It answers the requests the consumer build (rmkj.android.daltezo) sends.
 *
 * One in-process HTTP server (the JDK's com.sun.net.httpserver) on 127.0.0.1 and a free port serves both
 * hosts: the API under /mobile/, the portal pages at their own paths, covers and listening items under
 * /files/. The catalogue comes from catalogue.json next to this class; users and everything they do live in
 * memory for the run. The SMS it would send is printed in its log instead (the stand-in for the phone) and
 * kept for lastSmsCode(mobile).
 *
 * Point the app at it with com.model.ServerConfig.use(urls.api, urls.portal, urls.wallet) (or the system
 * properties daltezo.api, daltezo.portal, daltezo.wallet) before the app's first request.
 */
public final class StubServer {

	/** The server's messages that tests compare with. */
	public static final String MSG_WRONG_PASSWORD = "用户名或密码错误";
	public static final String MSG_LOGIN_FIRST = "请先登录";
	public static final String MSG_NOT_ENOUGH_COINS = "余额不足，请先充值";
	public static final String MSG_NOT_BOUGHT = "请先购买本书";
	public static final String MSG_NO_BOOK = "图书不存在";
	public static final String MSG_NO_CARD = "卡号或密码错误";
	public static final String MSG_WRONG_CODE = "验证码错误";
	public static final String MSG_NAME_TAKEN = "用户名已被使用";
	public static final String MSG_MOBILE_TAKEN = "该手机号已注册";
	/** Equals the app's string opreater_success: user/check with isexsit=1 says so for a known mobile. */
	public static final String MSG_OPERATION_OK = "操作成功";

	/** Where the running server answers. */
	public static final class Urls {
		/** http://127.0.0.1:PORT/ */
		public final String base;
		/** The API base, for ServerConfig.api: http://127.0.0.1:PORT/mobile/ */
		public final String api;
		/** For ServerConfig.portal (stands in for http://203.0.113.10:9091): http://127.0.0.1:PORT */
		public final String portal;
		/** For ServerConfig.wallet (stands in for http://203.0.113.10:19001): http://127.0.0.1:PORT */
		public final String wallet;

		Urls(int port) {
			portal = "http://127.0.0.1:" + port;
			wallet = portal;
			base = portal + "/";
			api = base + "mobile/";
		}

		@Override
		public String toString() {
			return "api=" + api + " portal=" + portal + " wallet=" + wallet;
		}
	}

	/** The version code ebook/config announces in version_info (the app is 117): a higher one offers an update. */
	public static volatile int announcedVersion = 117;

	private static HttpServer server;
	private static ExecutorService executor;
	private static Api api;
	private static Urls urls;

	private StubServer() {
	}

	/** Starts the server on 127.0.0.1 and a free port (once; later calls return the running one's URLs). */
	public static synchronized Urls start() throws IOException {
		if (server != null) {
			return urls;
		}
		Catalogue catalogue = new Catalogue();
		HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		Urls u = new Urls(s.getAddress().getPort());
		api = new Api(catalogue, u.base);
		executor = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "stub-server");
				t.setDaemon(true);
				return t;
			}
		});
		s.setExecutor(executor);
		s.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		s.start();
		server = s;
		urls = u;
		log("started: " + u);
		return u;
	}

	/** Stops the server and forgets its state. */
	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			log("stopped");
		}
		server = null;
		executor = null;
		api = null;
		urls = null;
	}

	/** The last SMS code made for this mobile and not used yet, or null. */
	public static synchronized String lastSmsCode(String mobile) {
		return api == null ? null : api.smsCode(mobile);
	}

	static void log(String line) {
		System.out.println("[stub-server] " + line);
	}

	private static void serve(HttpExchange exchange) throws IOException {
		Api.Resp resp;
		try {
			Api.Req req = request(exchange);
			Api a;
			synchronized (StubServer.class) {
				a = api;
			}
			try {
				resp = a.call(req);
			} catch (Api.Fail fail) {
				JsonObject o = new JsonObject();
				o.addProperty("code", fail.code);
				o.addProperty("message", fail.getMessage());
				resp = Api.json(o);
				if (fail.code == 404 && !req.path.startsWith("/mobile/")) {
					resp.status = 404;
				}
			}
		} catch (Exception e) {
			log("error on " + exchange.getRequestURI() + ": " + e);
			e.printStackTrace();
			resp = new Api.Resp();
			resp.status = 500;
			resp.type = "text/plain; charset=utf-8";
			resp.body = String.valueOf(e).getBytes(Files.UTF8);
		}
		send(exchange, resp);
	}

	private static Api.Req request(HttpExchange exchange) throws IOException {
		Api.Req req = new Api.Req();
		req.method = exchange.getRequestMethod();
		req.path = exchange.getRequestURI().getPath();
		for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
			if (h.getKey() != null && !h.getValue().isEmpty()) {
				req.headers.put(h.getKey().toLowerCase(java.util.Locale.ROOT), h.getValue().get(0));
			}
		}
		form(exchange.getRequestURI().getRawQuery(), req.params);
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			body.write(buf, 0, n);
		}
		String type = req.header("Content-Type");
		if (body.size() > 0 && (type == null || type.toLowerCase(java.util.Locale.ROOT).contains("form-urlencoded"))) {
			form(new String(body.toByteArray(), Files.UTF8), req.params);
		}
		return req;
	}

	private static void form(String text, Map<String, String> into) throws IOException {
		if (text == null || text.length() == 0) {
			return;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
	}

	/** Writes a reply; a file honours "Range: bytes=N-" (or N-M) with 206 and Content-Range. */
	private static void send(HttpExchange exchange, Api.Resp resp) throws IOException {
		byte[] body = resp.body == null ? new byte[0] : resp.body;
		int status = resp.status;
		int from = 0;
		int to = body.length - 1;
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (resp.ranges && status == 200) {
			exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
			if (range != null && range.startsWith("bytes=")) {
				String[] parts = range.substring(6).split("-", -1);
				try {
					from = Integer.parseInt(parts[0].trim());
					if (parts.length > 1 && parts[1].trim().length() > 0) {
						to = Math.min(to, Integer.parseInt(parts[1].trim()));
					}
				} catch (NumberFormatException e) {
					from = 0;
				}
				if (from >= body.length || from > to) {
					exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
					exchange.sendResponseHeaders(416, -1);
					exchange.close();
					return;
				}
				status = 206;
				exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
			}
		}
		exchange.getResponseHeaders().set("Content-Type", resp.type);
		for (Map.Entry<String, String> h : resp.headers.entrySet()) {
			exchange.getResponseHeaders().set(h.getKey(), h.getValue());
		}
		int length = to - from + 1;
		exchange.sendResponseHeaders(status, length == 0 ? -1 : length);
		OutputStream out = exchange.getResponseBody();
		if (length > 0) {
			out.write(body, from, length);
		}
		out.close();
	}

	/** A plain run: starts the server, prints its URLs and serves until stopped. */
	public static void main(String[] args) throws Exception {
		Urls u = start();
		System.out.println("API base:  " + u.api);
		System.out.println("portal:    " + u.portal);
		System.out.println("wallet:    " + u.wallet);
		Thread.currentThread().join();
	}
}
