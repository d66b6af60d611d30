package com.model;

/**
 * The one place the app reads the addresses of the servers it talks to. Each default is the address the
 * code gives; the system properties daltezo.api, daltezo.portal and daltezo.wallet, or use(...), point the
 * app elsewhere (the tests and the start point it at the stand-in server on 127.0.0.1).
 */
public class ServerConfig {

	/** API base, ends with "/": every DataLoader request, user/dl and user/chapterdl. */
	public static String api = System.getProperty("daltezo.api", "http://service1.reader.example/mobile/");

	/** Portal on port 9091: H5 mall, bookstore activity pages, wallet token. No trailing "/". */
	public static String portal = System.getProperty("daltezo.portal", "http://203.0.113.10:9091");

	/** Wallet page host on port 19001. No trailing "/". */
	public static String wallet = System.getProperty("daltezo.wallet", "http://203.0.113.10:19001");

	public static void use(String apiBase, String portalBase, String walletBase) {
		api = apiBase;
		portal = portalBase;
		wallet = walletBase;
	}
}
