package com.daltezo.stubserver;

import java.io.IOException;
import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Part of the stand-in server (see StubServer): what each request does, for the requests
 * the consumer build sends. Every answer is worked out from the catalogue and the users' state;
 * one lock serialises the requests.
 */
final class Api {

	/** An answer the app reads as an Error: {"code":code,"message":message}. */
	static final class Fail extends Exception {
		final int code;

		Fail(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** One request: its path, its query and form fields together, its headers (names in lower case). */
	static final class Req {
		String method;
		String path;
		final Map<String, String> params = new HashMap<String, String>();
		final Map<String, String> headers = new HashMap<String, String>();

		String p(String name) {
			String v = params.get(name);
			return v == null ? "" : v;
		}

		String header(String name) {
			return headers.get(name.toLowerCase(Locale.ROOT));
		}
	}

	/** A reply: status, type, body, extra headers; ranges = a file that honours Range. */
	static final class Resp {
		int status = 200;
		String type = "application/json; charset=utf-8";
		byte[] body;
		boolean ranges;
		final Map<String, String> headers = new LinkedHashMap<String, String>();
	}

	private static final int PAGE = 10;
	private static final long DAY = 24L * 3600 * 1000;

	private final Catalogue cat;
	private final String base;
	private final String publicKey;
	private final String privateKey;
	private final Random random = new Random();
	private int seq = 1000;

	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, User> tokens = new HashMap<String, User>();
	private final Map<String, User> thirdParty = new HashMap<String, User>();
	private final Map<String, User> youmaTokens = new HashMap<String, User>();
	private final Map<String, String> smsCodes = new HashMap<String, String>();
	private final Set<String> resetMobiles = new HashSet<String>();
	private final Map<String, List<JsonObject>> comments = new HashMap<String, List<JsonObject>>();
	private final Map<String, List<JsonObject>> searchHistory = new HashMap<String, List<JsonObject>>();
	private final Map<String, Integer> sales = new HashMap<String, Integer>();

	Api(Catalogue cat, String base) throws IOException {
		this.cat = cat;
		this.base = base;
		// A new 512-bit RSA pair is generated for each Api, so the public key that `config` hands
		// out and the pair that `loggedIn` puts in headers change every time the server starts.
		try {
			KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
			gen.initialize(512);
			KeyPair pair = gen.generateKeyPair();
			publicKey = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
			privateKey = Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded());
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	synchronized String smsCode(String mobile) {
		return smsCodes.get(mobile);
	}

	synchronized Resp call(Req r) throws Fail, IOException {
		String path = r.path;
		if (path.startsWith("/mobile/")) {
			return api(path.substring("/mobile/".length()), r);
		}
		if (path.startsWith("/files/")) {
			return file(path.substring("/files/".length()));
		}
		if (path.equals("/Api/Api/getToken.html")) {
			return youmaToken(r);
		}
		if (path.equals("/index.php")) {
			User u = youmaTokens.get(r.p("token"));
			String body = u == null ? "<p>请先登录</p>"
					: "<p>" + Files.esc(u.name) + "</p><p>余额：" + Catalogue.yuan(u.gcoin) + "元，电子币：" + u.ecoin + "</p>";
			return html("钱包", body);
		}
		if (path.equals("/CNEPShop/EbookShop/indexHot")) {
			StringBuilder sb = new StringBuilder("<ul>");
			for (JsonObject b : cat.books()) {
				sb.append("<li>").append(Files.esc(str(b, "name"))).append(" ￥").append(Catalogue.yuan(cat.priceCents(b)))
						.append("</li>");
			}
			sb.append("</ul><p><a href=\"javascript:gzebook.jsCallMyOrder()\">我的订单</a></p>");
			return html("商城", sb.toString());
		}
		if (path.equals("/activities/ebookindex/index1.html") || path.equals("/activities/ebookindex/index2.html")) {
			return html("活动", "<p><a href=\"" + portal() + "/CNEPShop/EbookShop/indexHot\">书城活动</a></p>");
		}
		throw new Fail(404, "no such page: " + path);
	}

	private String portal() {
		return base.substring(0, base.length() - 1);
	}

	// ---------------------------------------------------------------- routing of /mobile/

	private Resp api(String path, Req r) throws Fail, IOException {
		if (path.equals("user/dl")) {
			return download(r);
		}
		if (path.equals("user/chapterdl")) {
			return chapterDownload(r);
		}
		if (path.equals("ebook/getbookinfo")) {
			return bookPage(r);
		}
		if (path.equals("user/login")) {
			return login(r);
		}
		if (path.equals("user/thirdlogin")) {
			return thirdLogin(r);
		}
		return json(answer(path, r));
	}

	private JsonObject answer(String path, Req r) throws Fail {
		User me = tokens.get(token(r));
		if (path.equals("ebook/config")) {
			return config();
		} else if (path.equals("ebook/bookshop")) {
			return bookshop(r);
		} else if (path.equals("ebook/listen")) {
			return listen();
		} else if (path.equals("ebook/listencontent")) {
			return listenContent(r);
		} else if (path.equals("ebook/category")) {
			return category();
		} else if (path.equals("ebook/books")) {
			return books(r, me);
		} else if (path.equals("ebook/discountpackage")) {
			return discountPackage(r, me);
		} else if (path.equals("ebook/offerstab")) {
			return offersTab();
		} else if (path.equals("ebook/offersbook")) {
			return offersBook(r);
		} else if (path.equals("ebook/giftpacks")) {
			return giftPacks();
		} else if (path.equals("ebook/giftbooks")) {
			return giftBooks(r, me);
		} else if (path.equals("ebook/authorfamousinfo")) {
			return authorInfo(r);
		} else if (path.equals("ebook/bookinfo")) {
			return detail(book(r.p("id")), me);
		} else if (path.equals("ebook/comment")) {
			return bookComments(r);
		} else if (path.equals("ebook/searchoption")) {
			return searchOption(r, me);
		} else if (path.equals("ebook/searchoptiondel")) {
			return searchOptionDel(r, me);
		} else if (path.equals("ebook/search")) {
			return search(r, me);
		} else if (path.equals("user/getserverdate")) {
			JsonObject o = ok(null);
			o.addProperty("servertime", date(System.currentTimeMillis()));
			return o;
		} else if (path.equals("user/compinfo")) {
			return compinfo(r);
		} else if (path.equals("user/check")) {
			return check(r);
		} else if (path.equals("user/sendsms")) {
			return sendSms(r);
		} else if (path.equals("user/reg")) {
			return register(r);
		} else if (path.equals("user/forgetpwd")) {
			return forgetPwd(r);
		} else if (path.equals("user/updatepwd")) {
			return updatePwd(r, me);
		} else if (path.equals("user/chapterlist")) {
			return chapterList(r, me);
		}
		// everything below needs a logged-in user
		if (me == null) {
			throw new Fail(401, StubServer.MSG_LOGIN_FIRST);
		}
		if (path.equals("user/loginout")) {
			tokens.remove(token(r));
			return ok("已退出");
		} else if (path.equals("user/personal")) {
			return personal(me);
		} else if (path.equals("user/personalchange")) {
			return personalChange(r, me);
		} else if (path.equals("user/level")) {
			return level(me);
		} else if (path.equals("user/score")) {
			JsonObject o = ok(null);
			o.addProperty("score", String.valueOf(me.score));
			o.add("scorelist", list(page(reversed(me.scores), r.p("pageno"))));
			return o;
		} else if (path.equals("user/bookshelf")) {
			return bookshelf(me);
		} else if (path.equals("user/bookshelfadd")) {
			JsonObject b = book(r.p("id"));
			String id = str(b, "id");
			if (!me.shelf.contains(id)) {
				me.shelf.add(0, id);
			}
			return ok("已加入书架");
		} else if (path.equals("user/bookshelfdel")) {
			for (String id : r.p("id").split(",")) {
				me.shelf.remove(id);
			}
			return ok("已删除");
		} else if (path.equals("user/getshelfmsg")) {
			JsonObject o = ok(null);
			o.addProperty("sortlist", me.sortlist);
			o.addProperty("readhistory", me.readhistory);
			return o;
		} else if (path.equals("user/shelfmsgsubmit")) {
			return shelfMsgSubmit(r, me);
		} else if (path.equals("user/shoppingcartnum")) {
			JsonObject o = ok(null);
			o.addProperty("totalnum", me.cart.size());
			return o;
		} else if (path.equals("user/shoppingcart")) {
			JsonObject o = ok(null);
			o.add("booklist", rows(page(booksByIds(me.cart), r.p("pageno"))));
			o.addProperty("totalnum", me.cart.size());
			return o;
		} else if (path.equals("user/shoppingcartadd")) {
			String id = str(book(r.p("id")), "id");
			if (!me.cart.contains(id)) {
				me.cart.add(0, id);
			}
			return ok("已加入购物车");
		} else if (path.equals("user/shoppingcartdel")) {
			for (String id : r.p("id").split(",")) {
				me.cart.remove(id.trim());
			}
			return ok("已删除");
		} else if (path.equals("user/checkstand")) {
			return checkstand(r, me);
		} else if (path.equals("user/ordersubmit")) {
			return orderSubmit(r, me);
		} else if (path.equals("user/recharge")) {
			JsonObject o = ok(null);
			o.add("rechargelist", cat.array("recharge"));
			return o;
		} else if (path.equals("user/pingpay")) {
			return pingpay(r, me);
		} else if (path.equals("user/cardpay")) {
			// Card payment and gift cards have no support here: both always fail with
			// `MSG_NO_CARD`.
			throw new Fail(404, StubServer.MSG_NO_CARD);
		} else if (path.equals("user/giftcard")) {
			throw new Fail(404, StubServer.MSG_NO_CARD);
		} else if (path.equals("user/chapterbuy")) {
			return chapterBuy(r, me);
		} else if (path.equals("user/wallet")) {
			JsonObject o = ok(null);
			o.addProperty("gcoin", Catalogue.yuan(me.gcoin));
			o.addProperty("ecoin", String.valueOf(me.ecoin));
			o.add("recordlist", list(page(reversed(me.walletRecords), r.p("pageno"))));
			return o;
		} else if (path.equals("user/buyrecord")) {
			return buyRecord(r, me);
		} else if (path.equals("user/checkbuy")) {
			JsonObject b = book(r.p("id"));
			JsonObject o = ok(null);
			o.addProperty("isbuy", owns(me, b) ? 1 : 0);
			o.addProperty("price", Catalogue.yuan(cat.priceCents(b)));
			return o;
		} else if (path.equals("user/monthly")) {
			return monthly(me);
		} else if (path.equals("user/monthlysubmit")) {
			return monthlySubmit(r, me);
		} else if (path.equals("user/monthlyrent")) {
			JsonObject b = book(r.p("id"));
			JsonObject rent = b.getAsJsonObject("rent");
			if (rent == null) {
				throw new Fail(400, "本书不支持包月租");
			}
			JsonObject o = ok(null);
			o.addProperty("price", str(rent, "price"));
			o.addProperty("expireddate", date(System.currentTimeMillis() + rent.get("days").getAsInt() * DAY));
			return o;
		} else if (path.equals("user/usersubscribe")) {
			return subscriptions(me);
		} else if (path.equals("user/subscribe")) {
			JsonObject series = cat.find("series", r.p("id"));
			if (series == null) {
				throw new Fail(404, "丛书不存在");
			}
			if (!me.subscriptions.containsValue(r.p("id"))) {
				me.subscriptions.put(String.valueOf(++seq), r.p("id"));
			}
			return ok("订阅成功");
		} else if (path.equals("user/unsubscribe")) {
			String id = r.p("id");
			me.subscriptions.remove(id);
			me.subscriptions.values().remove(id);
			return ok("已取消订阅");
		} else if (path.equals("user/mycomment")) {
			return myComments(r, me);
		} else if (path.equals("user/commentsubmit")) {
			return commentSubmit(r, me);
		} else if (path.equals("user/fav")) {
			return favourites(r, me);
		} else if (path.equals("user/favadd")) {
			String id = str(book(r.p("id")), "id");
			if (!me.favs.containsKey(id)) {
				me.favs.put(id, System.currentTimeMillis());
			}
			return ok("收藏成功");
		} else if (path.equals("user/favdel")) {
			me.favs.remove(r.p("id"));
			return ok("已取消收藏");
		} else if (path.equals("user/notes")) {
			return notesBooks(r, me);
		} else if (path.equals("user/notesdetail")) {
			JsonObject o = ok(null);
			o.add("notelist", list(page(ofBook(me.notes, r.p("id")), r.p("pageno"))));
			return o;
		} else if (path.equals("user/notessubmit")) {
			return syncSubmit(r.p("notecontent"), "notelist", "notedate", me.notes);
		} else if (path.equals("user/notesdel")) {
			removeById(me.notes, r.p("id"));
			return ok("已删除");
		} else if (path.equals("user/marksubmit")) {
			return syncSubmit(r.p("markcontent"), "marklist", "markdate", me.marks);
		} else if (path.equals("user/markdetail")) {
			JsonObject o = ok(null);
			o.add("marklist", list(ofBook(me.marks, r.p("id"))));
			return o;
		} else if (path.equals("user/markdel")) {
			removeById(me.marks, r.p("id"));
			return ok("已删除");
		} else if (path.equals("user/usermsg")) {
			JsonObject o = ok(null);
			o.add("datalist", list(page(reversed(me.messages), r.p("pageno"))));
			o.addProperty("totalnum", me.messages.size());
			return o;
		} else if (path.equals("user/usermsgdetail")) {
			for (JsonObject m : me.messages) {
				if (str(m, "releid").equals(r.p("id"))) {
					m.addProperty("isread", 1);
					JsonObject o = ok(null);
					o.addProperty("title", str(m, "title"));
					o.addProperty("content", "<p>" + Files.esc(str(m, "content")) + "</p>");
					return o;
				}
			}
			throw new Fail(404, "消息不存在");
		} else if (path.equals("user/feedback")) {
			JsonObject o = ok(null);
			o.add("feedbacklist", list(page(reversed(me.feedback), r.p("pageno"))));
			return o;
		} else if (path.equals("user/feedbacksubmit")) {
			if (r.p("content").trim().length() == 0) {
				throw new Fail(400, "请输入反馈内容");
			}
			JsonObject f = new JsonObject();
			f.addProperty("content", r.p("content"));
			f.addProperty("picurl", me.picurl);
			f.addProperty("replycontent", "");
			f.addProperty("replydate", "");
			f.addProperty("feedbackdate", date(System.currentTimeMillis()));
			me.feedback.add(f);
			return ok("提交成功");
		}
		throw new Fail(404, "未知接口：" + path);
	}

	// ---------------------------------------------------------------- store

	private JsonObject config() {
		JsonObject o = ok(null);
		JsonArray ads = new JsonArray();
		JsonObject ad = new JsonObject();
		ad.addProperty("picurl", base + "files/banner/1.png");
		ad.addProperty("delay", "3");
		ad.addProperty("url", str(cat.array("banners").get(0).getAsJsonObject(), "url"));
		ads.add(ad);
		o.add("adlist", ads);
		JsonObject version = new JsonObject();
		version.addProperty("minversion", "1");
		version.addProperty("version", String.valueOf(StubServer.announcedVersion));
		version.addProperty("url", "");
		version.addProperty("description", "");
		o.add("version_info", version);
		JsonObject rsa = new JsonObject();
		rsa.addProperty("publickey", publicKey);
		o.add("rsakey", rsa);
		o.add("booksort", cat.array("sorts"));
		return o;
	}

	private JsonArray banners(String sorttypeid) {
		JsonArray focus = new JsonArray();
		int i = 0;
		for (JsonElement e : cat.array("banners")) {
			JsonObject b = e.getAsJsonObject().deepCopy();
			b.addProperty("picurl", base + "files/banner/" + (++i) + ".png");
			if (sorttypeid == null || str(b, "sorttypeid").equals(sorttypeid)) {
				focus.add(b);
			}
		}
		return focus;
	}

	private JsonObject bookshop(Req r) {
		JsonObject o = ok(null);
		o.add("focus", banners(r.p("sorttypeid")));
		JsonArray rows = new JsonArray();
		if (r.p("type").equals("top")) {
			for (JsonElement e : cat.array("ranks")) {
				JsonObject rank = e.getAsJsonObject();
				String type = str(rank, "type");
				JsonObject row = new JsonObject();
				row.addProperty("name", str(rank, "name"));
				row.addProperty("type", type);
				row.add("booklist", rows(page(sorted(new ArrayList<JsonObject>(cat.books()), type.substring(type.indexOf('=') + 1)), "1")));
				rows.add(row);
			}
		} else {
			JsonObject shop = cat.root.getAsJsonObject("bookshop");
			JsonArray sortRows = shop.getAsJsonArray(r.p("sorttypeid"));
			if (sortRows != null) {
				for (JsonElement e : sortRows) {
					JsonObject src = e.getAsJsonObject();
					JsonObject row = new JsonObject();
					row.addProperty("name", str(src, "name"));
					row.addProperty("type", str(src, "type"));
					if (src.has("authors")) {
						JsonArray authors = new JsonArray();
						for (JsonElement a : src.getAsJsonArray("authors")) {
							authors.add(authorRow(cat.find("authors", a.getAsString())));
						}
						row.add("booklist", authors);
					} else {
						row.add("booklist", rows(cat.booksOf(src)));
					}
					if (src.has("theme")) {
						JsonObject theme = new JsonObject();
						theme.addProperty("id", str(src, "theme"));
						theme.addProperty("picurl", base + "files/theme/" + str(src, "theme") + ".png");
						row.add("theme", theme);
					}
					rows.add(row);
				}
			}
		}
		o.add("categories", rows);
		return o;
	}

	private JsonObject authorRow(JsonObject author) {
		JsonObject a = new JsonObject();
		a.addProperty("id", str(author, "id"));
		a.addProperty("author", str(author, "name"));
		a.addProperty("name", str(author, "name"));
		a.addProperty("picurl", base + "files/author/" + str(author, "id") + ".png");
		return a;
	}

	private JsonArray listenItems(JsonObject group, String volume) {
		JsonArray items = new JsonArray();
		for (JsonElement e : group.getAsJsonArray("items")) {
			JsonObject src = e.getAsJsonObject();
			if (volume != null && !str(src, "volume").equals(volume)) {
				continue;
			}
			JsonObject item = new JsonObject();
			item.addProperty("id", str(src, "id"));
			item.addProperty("name", str(src, "name"));
			item.addProperty("picurl", base + "files/listen/" + str(src, "id") + ".png");
			item.addProperty("url", base + "files/listen/" + str(src, "id") + ".mp3");
			items.add(item);
		}
		return items;
	}

	private JsonObject listen() {
		JsonObject o = ok(null);
		o.add("focus", banners(null));
		JsonArray grades = new JsonArray();
		for (JsonElement e : cat.array("listen")) {
			JsonObject group = e.getAsJsonObject();
			JsonObject g = new JsonObject();
			g.addProperty("name", str(group, "name"));
			g.addProperty("code", str(group, "code"));
			g.add("contentlist", listenItems(group, null));
			grades.add(g);
		}
		o.add("gradelist", grades);
		return o;
	}

	private JsonObject listenContent(Req r) throws Fail {
		for (JsonElement e : cat.array("listen")) {
			JsonObject group = e.getAsJsonObject();
			if (str(group, "code").equals(r.p("code"))) {
				JsonObject o = ok(null);
				o.addProperty("name", str(group, "name"));
				o.add("shangce", listenItems(group, "1"));
				o.add("xiace", listenItems(group, "2"));
				return o;
			}
		}
		throw new Fail(404, "栏目不存在");
	}

	private JsonObject category() {
		JsonObject o = ok(null);
		o.add("focus", banners(null));
		JsonArray cats = new JsonArray();
		for (JsonElement e : cat.array("categories")) {
			JsonObject src = e.getAsJsonObject();
			JsonObject c = new JsonObject();
			c.addProperty("id", str(src, "id"));
			c.addProperty("name", str(src, "name"));
			JsonArray subs = new JsonArray();
			for (JsonElement s : src.getAsJsonArray("subcategories")) {
				JsonObject sub = s.getAsJsonObject();
				JsonObject c2 = new JsonObject();
				c2.addProperty("id", str(sub, "id"));
				c2.addProperty("name", str(sub, "name"));
				c2.add("booklist", rows(inCategory(str(sub, "id"))));
				subs.add(c2);
			}
			c.add("subcategories", subs);
			cats.add(c);
		}
		o.add("categories", cats);
		return o;
	}

	private List<JsonObject> inCategory(String id) {
		Set<String> ids = new HashSet<String>();
		ids.add(id);
		JsonObject top = cat.find("categories", id);
		if (top != null) {
			for (JsonElement s : top.getAsJsonArray("subcategories")) {
				ids.add(str(s.getAsJsonObject(), "id"));
			}
		}
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject b : cat.books()) {
			if (ids.contains(str(b, "category"))) {
				list.add(b);
			}
		}
		return list;
	}

	private JsonObject books(Req r, User me) {
		String opt = r.p("opt");
		String id = r.p("id");
		JsonObject info = new JsonObject();
		List<JsonObject> list = new ArrayList<JsonObject>();
		JsonObject o = ok(null);
		if (opt.equals("famous")) {
			JsonArray authors = new JsonArray();
			for (JsonElement a : cat.array("authors")) {
				authors.add(authorRow(a.getAsJsonObject()));
			}
			o.add("booklist", page(authors, r.p("pageno")));
			info.addProperty("name", "名家");
			o.add("topinfo", topinfo(info));
			return o;
		}
		if (opt.equals("theme") || opt.equals("home") || opt.equals("type")) {
			JsonObject theme = cat.find("themes", id);
			list = cat.booksOf(theme);
			info.addProperty("name", str(theme, "name"));
			info.addProperty("desc", str(theme, "desc"));
			info.addProperty("picurl", base + "files/theme/" + id + ".png");
		} else if (opt.equals("series")) {
			JsonObject series = cat.find("series", id);
			list = cat.booksOf(series);
			info.addProperty("name", str(series, "name"));
			info.addProperty("desc", str(series, "desc"));
			info.addProperty("picurl", base + "files/theme/" + id + ".png");
			info.addProperty("subscribe", me != null && me.subscriptions.containsValue(id) ? "1" : "0");
		} else if (opt.equals("fullcut")) {
			JsonObject fullcut = cat.find("fullcuts", id);
			list = cat.booksOf(fullcut);
			info.addProperty("name", str(fullcut, "name"));
			info.addProperty("desc", str(fullcut, "desc"));
		} else if (opt.equals("discount")) {
			JsonObject tab = cat.find("discounttabs", id);
			list = cat.booksOf(tab);
			info.addProperty("name", str(tab, "name"));
			o.addProperty("enddate", str(tab, "enddate"));
		} else if (opt.equals("category")) {
			list = inCategory(id);
			JsonObject c = cat.find("categories", id);
			info.addProperty("name", c != null ? str(c, "name") : subcategoryName(id));
		} else if (opt.equals("free")) {
			for (JsonObject b : cat.books()) {
				if (cat.isFree(b)) {
					list.add(b);
				}
			}
			info.addProperty("name", "免费专区");
		} else if (opt.equals("monthlyrent")) {
			for (JsonObject b : cat.books()) {
				if (b.has("rent")) {
					list.add(b);
				}
			}
			info.addProperty("name", "包月租");
		} else {
			// "top" with id sale/new/like, "new" and other row types: the books of the tab
			for (JsonObject b : cat.books()) {
				if (r.p("sorttypeid").length() == 0 || str(b, "sort").equals(r.p("sorttypeid"))) {
					list.add(b);
				}
			}
			info.addProperty("name", opt.equals("top") ? "排行榜" : "全部");
		}
		String order = r.p("type").length() > 0 ? r.p("type") : (opt.equals("top") ? id : "");
		o.add("booklist", rows(page(sorted(list, order), r.p("pageno"))));
		o.add("topinfo", topinfo(info));
		return o;
	}

	private String subcategoryName(String id) {
		for (JsonElement e : cat.array("categories")) {
			for (JsonElement s : e.getAsJsonObject().getAsJsonArray("subcategories")) {
				if (str(s.getAsJsonObject(), "id").equals(id)) {
					return str(s.getAsJsonObject(), "name");
				}
			}
		}
		return "";
	}

	private JsonObject topinfo(JsonObject info) {
		for (String key : new String[] { "name", "desc", "picurl", "subscribe" }) {
			if (!info.has(key)) {
				info.addProperty(key, key.equals("subscribe") ? "0" : "");
			}
		}
		return info;
	}

	/** Orders a list: new = latest first, sale = most sold, like = best rated; else as given. */
	private List<JsonObject> sorted(List<JsonObject> list, final String order) {
		List<JsonObject> copy = new ArrayList<JsonObject>(list);
		if (order.equals("new") || order.equals("sale") || order.equals("like")) {
			Collections.sort(copy, new Comparator<JsonObject>() {
				@Override
				public int compare(JsonObject a, JsonObject b) {
					if (order.equals("new")) {
						return str(b, "pubdate").compareTo(str(a, "pubdate"));
					}
					if (order.equals("sale")) {
						int c = sold(b) - sold(a);
						return c != 0 ? c : b.get("readnum").getAsInt() - a.get("readnum").getAsInt();
					}
					int c = b.get("starnum").getAsInt() - a.get("starnum").getAsInt();
					return c != 0 ? c : b.get("readnum").getAsInt() - a.get("readnum").getAsInt();
				}
			});
		}
		return copy;
	}

	private int sold(JsonObject b) {
		Integer n = sales.get(str(b, "id"));
		return n == null ? 0 : n;
	}

	private JsonObject discountPackage(Req r, User me) throws Fail {
		JsonObject bag = cat.find("discountpackages", r.p("id"));
		if (bag == null) {
			throw new Fail(404, "套餐不存在");
		}
		JsonObject o = ok(null);
		o.addProperty("id", str(bag, "id"));
		o.addProperty("name", str(bag, "name"));
		o.addProperty("price", str(bag, "price"));
		boolean all = me != null;
		JsonArray list = new JsonArray();
		for (JsonObject b : cat.booksOf(bag)) {
			JsonObject row = row(b);
			boolean own = owns(me, b);
			all &= own;
			row.addProperty("isbuy", own ? 1 : 0);
			list.add(row);
		}
		o.add("booklist", page(list, r.p("pageno")));
		o.addProperty("isbuy", all ? 1 : 0);
		return o;
	}

	private JsonObject offersTab() {
		JsonObject o = ok(null);
		JsonArray tabs = new JsonArray();
		for (JsonElement e : cat.array("discounttabs")) {
			JsonObject t = new JsonObject();
			t.addProperty("id", str(e.getAsJsonObject(), "id"));
			t.addProperty("name", str(e.getAsJsonObject(), "name"));
			tabs.add(t);
		}
		o.add("tablist", tabs);
		return o;
	}

	private JsonObject offersBook(Req r) throws Fail {
		JsonObject tab = cat.find("discounttabs", r.p("id"));
		if (tab == null) {
			throw new Fail(404, "特价栏目不存在");
		}
		JsonObject o = ok(null);
		o.addProperty("enddate", str(tab, "enddate"));
		o.add("booklist", rows(page(cat.booksOf(tab), r.p("pageno"))));
		return o;
	}

	private JsonObject giftPacks() {
		JsonObject o = ok(null);
		JsonArray focus = new JsonArray();
		JsonArray bags = new JsonArray();
		for (JsonElement e : cat.array("giftbags")) {
			JsonObject src = e.getAsJsonObject();
			JsonObject f = new JsonObject();
			f.addProperty("id", str(src, "id"));
			f.addProperty("name", str(src, "name"));
			f.addProperty("picurl", base + "files/banner/gift" + str(src, "id") + ".png");
			focus.add(f);
			JsonObject bag = new JsonObject();
			bag.addProperty("id", str(src, "id"));
			bag.addProperty("name", str(src, "name"));
			bag.addProperty("price", str(src, "price"));
			bag.add("booklist", shortRows(cat.booksOf(src)));
			bags.add(bag);
		}
		o.add("focus", focus);
		o.add("categories", bags);
		return o;
	}

	private JsonObject giftBooks(Req r, User me) throws Fail {
		JsonObject bag = cat.find("giftbags", r.p("id"));
		if (bag == null) {
			throw new Fail(404, "礼包不存在");
		}
		JsonObject o = ok(null);
		boolean all = me != null;
		for (JsonObject b : cat.booksOf(bag)) {
			all &= owns(me, b);
		}
		o.addProperty("isbuy", all ? 1 : 0);
		o.add("booklist", shortRows(cat.booksOf(bag)));
		return o;
	}

	private JsonArray shortRows(List<JsonObject> books) {
		JsonArray arr = new JsonArray();
		for (JsonObject b : books) {
			JsonObject s = new JsonObject();
			s.addProperty("id", str(b, "id"));
			s.addProperty("name", str(b, "name"));
			s.addProperty("picurl", cover(b));
			arr.add(s);
		}
		return arr;
	}

	private JsonObject authorInfo(Req r) throws Fail {
		JsonObject author = cat.find("authors", r.p("userid"));
		if (author == null) {
			for (JsonElement e : cat.array("authors")) {
				if (str(e.getAsJsonObject(), "name").equals(r.p("author"))) {
					author = e.getAsJsonObject();
				}
			}
		}
		if (author == null) {
			throw new Fail(404, "作者不存在");
		}
		JsonObject o = ok(null);
		JsonObject about = new JsonObject();
		about.addProperty("authorname", str(author, "name"));
		about.addProperty("authorabout", str(author, "about"));
		about.addProperty("authorphoto", base + "files/author/" + str(author, "id") + ".png");
		o.add("authorabout", about);
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject b : cat.books()) {
			if (str(b, "authorid").equals(str(author, "id"))) {
				list.add(b);
			}
		}
		o.add("booklist", rows(list));
		return o;
	}

	private JsonObject bookComments(Req r) {
		JsonObject o = ok(null);
		o.add("commentlist", list(page(reversed(commentsOf(r.p("id"))), r.p("pageno"))));
		return o;
	}

	private List<JsonObject> commentsOf(String bookId) {
		List<JsonObject> list = comments.get(bookId);
		if (list == null) {
			list = new ArrayList<JsonObject>();
			comments.put(bookId, list);
		}
		return list;
	}

	private String historyKey(Req r, User me) {
		return me != null ? "user:" + me.id : "device:" + r.header("XPS-ID");
	}

	private JsonObject searchOption(Req r, User me) {
		JsonObject o = ok(null);
		o.add("hotsearch", cat.array("hotsearch"));
		List<JsonObject> history = searchHistory.get(historyKey(r, me));
		o.add("history", list(history == null ? new ArrayList<JsonObject>() : reversed(history)));
		return o;
	}

	private JsonObject searchOptionDel(Req r, User me) {
		List<JsonObject> history = searchHistory.get(historyKey(r, me));
		if (history != null) {
			if (r.p("opt").equals("delall")) {
				history.clear();
			} else {
				removeById(history, r.p("id"));
			}
		}
		return ok("已删除");
	}

	private JsonObject search(Req r, User me) {
		String keyword = r.p("keyword").trim();
		if (keyword.length() > 0 && pageNo(r.p("pageno")) == 1) {
			String key = historyKey(r, me);
			List<JsonObject> history = searchHistory.get(key);
			if (history == null) {
				history = new ArrayList<JsonObject>();
				searchHistory.put(key, history);
			}
			for (int i = history.size() - 1; i >= 0; i--) {
				if (str(history.get(i), "name").equals(keyword)) {
					history.remove(i);
				}
			}
			JsonObject h = new JsonObject();
			h.addProperty("id", String.valueOf(++seq));
			h.addProperty("name", keyword);
			history.add(h);
		}
		List<JsonObject> found = new ArrayList<JsonObject>();
		String k = keyword.toLowerCase(Locale.ROOT);
		for (JsonObject b : cat.books()) {
			if (k.length() > 0 && (str(b, "name").toLowerCase(Locale.ROOT).contains(k)
					|| str(b, "author").toLowerCase(Locale.ROOT).contains(k))) {
				found.add(b);
			}
		}
		JsonObject o = ok(null);
		o.add("booklist", rows(page(found, r.p("pageno"))));
		return o;
	}

	private JsonObject compinfo(Req r) {
		String opt = r.p("opt");
		JsonObject pages = cat.root.getAsJsonObject("pages");
		String text = str(pages, opt);
		JsonObject book = cat.book(r.p("id"));
		StringBuilder content = new StringBuilder("<p>").append(Files.esc(text)).append("</p>");
		if (opt.equals("catalog") && book != null) {
			content = new StringBuilder("<h3>").append(Files.esc(str(book, "name"))).append("</h3><ol>");
			for (JsonElement c : book.getAsJsonArray("chapters")) {
				content.append("<li>").append(Files.esc(str(c.getAsJsonObject(), "title"))).append("</li>");
			}
			content.append("</ol>");
		}
		JsonObject o = ok(null);
		o.addProperty("title", text.length() > 0 ? text.split("[。：，]")[0] : opt);
		o.addProperty("content", "<html><head><meta charset=\"utf-8\"/></head><body>" + content + "</body></html>");
		return o;
	}

	private Resp bookPage(Req r) throws Fail {
		JsonObject b = book(r.p("id"));
		StringBuilder sb = new StringBuilder();
		sb.append("<p>").append(Files.esc(str(b, "desc"))).append("</p>");
		sb.append("<p>作者：").append(Files.esc(str(b, "author"))).append("　出版：").append(Files.esc(str(b, "publisher")))
				.append("</p>");
		sb.append("<p><a href=\"localAccess://catalog?x=").append(str(b, "id")).append("\">目录</a></p>");
		if (b.has("series")) {
			JsonObject series = cat.find("series", str(b, "series"));
			sb.append("<p><a href=\"localAccess://books?opt=series&id=").append(str(series, "id")).append("\">丛书：")
					.append(Files.esc(str(series, "name"))).append("</a></p>");
			for (JsonObject other : cat.booksOf(series)) {
				if (!str(other, "id").equals(str(b, "id"))) {
					sb.append("<p><a href=\"localAccess://tobookinfo?id=").append(str(other, "id")).append("\">")
							.append(Files.esc(str(other, "name"))).append("</a></p>");
				}
			}
		}
		List<JsonObject> list = commentsOf(str(b, "id"));
		sb.append("<p><a href=\"localAccess://showcommentlist\">评论（").append(list.size()).append("）</a>　")
				.append("<a href=\"localAccess://commentbook\">写评论</a></p>");
		return html(str(b, "name"), sb.toString());
	}

	// ---------------------------------------------------------------- books as the app reads them

	private String cover(JsonObject b) {
		return base + "files/cover/" + str(b, "id") + ".png";
	}

	private JsonObject row(JsonObject b) {
		JsonObject o = new JsonObject();
		o.addProperty("id", str(b, "id"));
		o.addProperty("name", str(b, "name"));
		o.addProperty("author", str(b, "author"));
		o.addProperty("desc", str(b, "desc"));
		o.addProperty("picurl", cover(b));
		o.addProperty("pubdate", str(b, "pubdate"));
		o.addProperty("publisher", str(b, "publisher"));
		o.addProperty("isfree", cat.isFree(b) ? "1" : "0");
		o.addProperty("price", str(b, "price"));
		o.addProperty("saleprice", Catalogue.yuan(cat.priceCents(b)));
		o.addProperty("starnum", b.get("starnum").getAsInt());
		o.addProperty("commentnum", commentsOf(str(b, "id")).size());
		JsonObject tab = cat.discountTab(b);
		o.addProperty("label", tab == null ? "" : str(tab, "name"));
		return o;
	}

	private JsonArray rows(List<JsonObject> books) {
		JsonArray arr = new JsonArray();
		for (JsonObject b : books) {
			arr.add(row(b));
		}
		return arr;
	}

	private JsonObject detail(JsonObject b, User me) throws Fail {
		JsonObject o = row(b);
		o.addProperty("price", Catalogue.yuan(cat.priceCents(b)));
		o.addProperty("code", 200);
		o.addProperty("readnum", b.get("readnum").getAsInt());
		o.addProperty("size", (bookFile(b, fullInclude(b, me)).length / 1024 + 1) + "KB");
		o.addProperty("isbuy", owns(me, b) ? 1 : 0);
		o.addProperty("isread", b.get("isread").getAsInt());
		o.addProperty("buytype", buytype(me, b));
		o.addProperty("isbookshelf", me != null && me.shelf.contains(str(b, "id")) ? 1 : 0);
		o.addProperty("iscart", me != null && me.cart.contains(str(b, "id")) ? 1 : 0);
		o.addProperty("ismonthly", b.has("monthly") ? 1 : 0);
		o.addProperty("ismonthlyrent", b.has("rent") ? 1 : 0);
		o.addProperty("publishtype", cat.isSerial(b) ? 100 : 0);
		o.addProperty("serializedtype", b.has("serializedtype") ? b.get("serializedtype").getAsInt() : 1);
		o.addProperty("filetype", fileType(b));
		o.addProperty("version", str(b, "version"));
		o.addProperty("type", "1");
		return o;
	}

	private JsonObject shelfItem(JsonObject b, User me) {
		JsonObject o = new JsonObject();
		String id = str(b, "id");
		o.addProperty("id", id);
		o.addProperty("name", str(b, "name"));
		o.addProperty("picurl", cover(b));
		o.addProperty("author", str(b, "author"));
		o.addProperty("publisher", str(b, "publisher"));
		// a monthly book stays bought on the shelf after it expires: the app then shows its renewal overlay
		o.addProperty("isbuy", owns(me, b) || me.rent.containsKey(id) || me.packageBooks.contains(id) ? "1" : "0");
		o.addProperty("isread", str(b, "isread"));
		o.addProperty("isfree", cat.isFree(b) ? "1" : "0");
		o.addProperty("readprogress", me.progress.containsKey(id) ? me.progress.get(id) : "0");
		o.addProperty("buytype", String.valueOf(buytype(me, b)));
		o.addProperty("type", "1");
		String expired = "";
		if (me.rent.containsKey(id)) {
			expired = date(me.rent.get(id));
		} else if (me.packageBooks.contains(id)) {
			expired = date(me.packageEnd);
		}
		o.addProperty("expireddate", expired);
		o.addProperty("filetype", fileType(b));
		o.addProperty("publishtype", cat.isSerial(b) ? "100" : "0");
		o.addProperty("version", str(b, "version"));
		o.addProperty("isbookshelf", "1");
		return o;
	}

	private static String fileType(JsonObject b) {
		return b.has("filetype") ? str(b, "filetype") : "epub";
	}

	/** Bought, or rented and not expired, or taken into a running monthly package. */
	private boolean owns(User me, JsonObject b) {
		if (me == null || b == null) {
			return false;
		}
		String id = str(b, "id");
		long now = System.currentTimeMillis();
		return me.bought.containsKey(id) || (me.rent.containsKey(id) && me.rent.get(id) > now)
				|| (me.packageBooks.contains(id) && me.packageEnd > now);
	}

	private int buytype(User me, JsonObject b) {
		if (me == null) {
			return 0;
		}
		String id = str(b, "id");
		if (me.bought.containsKey(id)) {
			return 0;
		}
		if (me.rent.containsKey(id)) {
			return 2;
		}
		return me.packageBooks.contains(id) ? 1 : 0;
	}

	private JsonObject book(String id) throws Fail {
		JsonObject b = cat.book(id);
		if (b == null) {
			throw new Fail(404, StubServer.MSG_NO_BOOK);
		}
		return b;
	}

	private List<JsonObject> booksByIds(List<String> ids) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (String id : ids) {
			JsonObject b = cat.book(id);
			if (b != null) {
				list.add(b);
			}
		}
		return list;
	}

	// ---------------------------------------------------------------- files

	/** Which chapters of a serial a user may read: the first, and those bought. */
	private boolean[] serialInclude(JsonObject b, User me) {
		JsonArray chapters = b.getAsJsonArray("chapters");
		boolean[] include = new boolean[chapters.size()];
		Set<String> bought = me == null ? null : me.chapters.get(str(b, "id"));
		for (int i = 0; i < include.length; i++) {
			include[i] = i == 0 || (bought != null && bought.contains(str(chapters.get(i).getAsJsonObject(), "id")));
		}
		return include;
	}

	private boolean[] fullInclude(JsonObject b, User me) {
		if (cat.isSerial(b)) {
			return serialInclude(b, me);
		}
		boolean[] include = new boolean[b.getAsJsonArray("chapters").size()];
		for (int i = 0; i < include.length; i++) {
			include[i] = true;
		}
		return include;
	}

	private byte[] bookFile(JsonObject b, boolean[] include) throws Fail {
		try {
			if (fileType(b).equals("pdf")) {
				return Files.pdf(str(b, "name"), b.getAsJsonArray("chapters"));
			}
			boolean serial = cat.isSerial(b);
			return Files.epub(str(b, "id"), str(b, "name"), str(b, "author"), b.getAsJsonArray("chapters"), include,
					serial, serial);
		} catch (IOException e) {
			throw new Fail(500, e.toString());
		}
	}

	private Resp bytes(byte[] body, String type) {
		Resp resp = new Resp();
		resp.body = body;
		resp.type = type;
		resp.ranges = true;
		return resp;
	}

	private Resp refuse(String message) {
		JsonObject o = new JsonObject();
		o.addProperty("code", 403);
		o.addProperty("message", message);
		Resp resp = json(o);
		resp.status = 403;
		return resp;
	}

	/** user/dl: the whole book when free or owned, the sample (first chapter) of a trial book with issample=1. */
	private Resp download(Req r) throws Fail {
		JsonObject b = cat.book(r.p("id"));
		if (b == null) {
			Resp resp = refuse(StubServer.MSG_NO_BOOK);
			resp.status = 404;
			return resp;
		}
		User me = tokens.get(token(r));
		if (cat.isSerial(b)) {
			return bytes(bookFile(b, serialInclude(b, me)), "application/epub+zip");
		}
		String type = fileType(b).equals("pdf") ? "application/pdf" : "application/epub+zip";
		if (cat.isFree(b) || owns(me, b)) {
			return bytes(bookFile(b, fullInclude(b, me)), type);
		}
		if (r.p("issample").equals("1") && b.get("isread").getAsInt() == 2) {
			boolean[] include = new boolean[b.getAsJsonArray("chapters").size()];
			include[0] = true;
			return bytes(bookFile(b, include), type);
		}
		return refuse(StubServer.MSG_NOT_BOUGHT);
	}

	/** user/chapterdl: a serial's pages the user may read (the first chapter, the chapters bought), encoded. */
	private Resp chapterDownload(Req r) throws Fail {
		JsonObject b = cat.book(r.p("id"));
		if (b == null || !cat.isSerial(b)) {
			Resp resp = refuse(StubServer.MSG_NO_BOOK);
			resp.status = 404;
			return resp;
		}
		User me = tokens.get(token(r));
		boolean[] include = serialInclude(b, me);
		String chapterId = r.p("chapterid");
		if (chapterId.length() > 0) {
			JsonArray chapters = b.getAsJsonArray("chapters");
			boolean allowed = false;
			for (int i = 0; i < chapters.size(); i++) {
				if (str(chapters.get(i).getAsJsonObject(), "id").equals(chapterId)) {
					allowed = include[i];
				}
			}
			if (!allowed) {
				return refuse(StubServer.MSG_NOT_BOUGHT);
			}
		}
		return bytes(bookFile(b, include), "application/epub+zip");
	}

	/**
	 * Every file is made on request rather than read from disk. Listen items get one shared mp3
	 * from `Files`, a user's photo is the bytes last uploaded through `personalchange`, and any
	 * other `.png` is a plain generated image. Banner and theme images are 320×120 and all others
	 * are 120×160, with the colour taken from the name's hash so that different covers look
	 * different.
	 */
	private Resp file(String name) throws Fail {
		if (name.startsWith("listen/") && name.endsWith(".mp3")) {
			return bytes(Files.mp3(), "audio/mpeg");
		}
		if (name.startsWith("photo/")) {
			String id = name.substring("photo/".length(), name.lastIndexOf('.'));
			User u = users.get(id);
			if (u != null && u.photo != null) {
				return bytes(u.photo, "image/jpeg");
			}
			throw new Fail(404, "no photo");
		}
		if (name.endsWith(".png")) {
			// one colour per file name, so covers tell apart
			int rgb = 0x406080 + (Math.abs(name.hashCode()) % 0x80) * 0x010203;
			boolean wide = name.startsWith("banner/") || name.startsWith("theme/");
			return bytes(Files.png(wide ? 320 : 120, wide ? 120 : 160, rgb & 0xffffff), "image/png");
		}
		throw new Fail(404, "no such file: " + name);
	}

	// ---------------------------------------------------------------- accounts

	private JsonObject check(Req r) throws Fail {
		boolean taken = byMobile(r.p("value")) != null;
		if (r.p("isexsit").equals("1")) {
			return ok(taken ? StubServer.MSG_OPERATION_OK : "该手机号未注册");
		}
		if (taken) {
			throw new Fail(400, StubServer.MSG_MOBILE_TAKEN);
		}
		return ok("手机号可用");
	}

	/**
	 * No text message goes out: the six-digit code is only written to the server log and kept per
	 * mobile number. `checkCode` accepts it once and then removes it, and a new `sendsms` replaces
	 * an earlier code.
	 */
	private JsonObject sendSms(Req r) throws Fail {
		String mobile = r.p("mobile");
		if (!mobile.matches("1\\d{10}")) {
			throw new Fail(400, "手机号格式不正确");
		}
		String code = String.format("%06d", random.nextInt(1000000));
		smsCodes.put(mobile, code);
		StubServer.log("SMS to " + mobile + " (type " + r.p("type") + "): code " + code);
		return ok("验证码已发送");
	}

	private void checkCode(String mobile, String code) throws Fail {
		String expected = smsCodes.get(mobile);
		if (expected == null || !expected.equals(code)) {
			throw new Fail(400, StubServer.MSG_WRONG_CODE);
		}
		smsCodes.remove(mobile);
	}

	private JsonObject register(Req r) throws Fail {
		String name = r.p("username").trim();
		String mobile = r.p("mobile").trim();
		if (name.length() == 0 || r.p("userpwd").length() == 0) {
			throw new Fail(400, "请填写用户名和密码");
		}
		if (byName(name) != null) {
			throw new Fail(400, StubServer.MSG_NAME_TAKEN);
		}
		if (byMobile(mobile) != null) {
			throw new Fail(400, StubServer.MSG_MOBILE_TAKEN);
		}
		checkCode(mobile, r.p("code"));
		User u = newUser(name);
		u.mobile = mobile;
		u.pwd = r.p("userpwd").toLowerCase(Locale.ROOT);
		return ok("注册成功");
	}

	private User newUser(String name) {
		User u = new User(String.valueOf(++seq));
		u.name = name;
		users.put(u.id, u);
		JsonObject m = new JsonObject();
		m.addProperty("releid", String.valueOf(++seq));
		m.addProperty("title", "欢迎");
		m.addProperty("content", "欢迎来到书店，" + name + "。");
		m.addProperty("pubdate", date(System.currentTimeMillis()));
		m.addProperty("isread", 0);
		u.messages.add(m);
		addScore(u, 10, "注册");
		return u;
	}

	private void addScore(User u, int score, String operate) {
		u.score += score;
		JsonObject s = new JsonObject();
		s.addProperty("operate", operate);
		s.addProperty("score", score);
		s.addProperty("operatedate", String.valueOf(System.currentTimeMillis()));
		u.scores.add(s);
	}

	private Resp login(Req r) throws Fail {
		String name = r.p("XPS-Username");
		User u = byName(name);
		if (u == null) {
			u = byMobile(name);
		}
		if (u == null || u.pwd == null || !u.pwd.equalsIgnoreCase(r.p("XPS-Password"))) {
			throw new Fail(401, StubServer.MSG_WRONG_PASSWORD);
		}
		return loggedIn(u);
	}

	private Resp thirdLogin(Req r) throws Fail {
		String uuid = r.p("XPS-Uuid");
		if (uuid.length() == 0) {
			throw new Fail(400, "登录失败");
		}
		String key = r.p("XPS-Logintype") + ":" + uuid;
		User u = thirdParty.get(key);
		if (u == null) {
			String name;
			try {
				name = URLDecoder.decode(r.p("XPS-Username"), "UTF-8");
			} catch (Exception e) {
				name = r.p("XPS-Username");
			}
			u = newUser(name);
			u.picurl = r.p("XPS-Headimgurl");
			thirdParty.put(key, u);
		}
		return loggedIn(u);
	}

	/**
	 * Each login issues a new random hex token, and earlier tokens of the same user stay valid
	 * until `loginout` removes them. The new-user gift books are bought and shelved only on a
	 * user's first login, because `gifted` is set before they are added. The user name header is
	 * UTF-8 bytes re-read as Latin-1, so that non-ASCII names pass through the header as raw
	 * bytes.
	 */
	private Resp loggedIn(User u) {
		String token = Long.toHexString(random.nextLong()) + Long.toHexString(System.nanoTime());
		tokens.put(token, u);
		JsonObject o = ok("登录成功");
		List<JsonObject> gifts = new ArrayList<JsonObject>();
		if (!u.gifted) {
			u.gifted = true;
			gifts = cat.booksOf(cat.root.getAsJsonObject("newusergift"));
			for (JsonObject b : gifts) {
				u.bought.put(str(b, "id"), System.currentTimeMillis());
				u.shelf.add(0, str(b, "id"));
			}
		}
		o.add("booklist", shortRows(gifts));
		Resp resp = json(o);
		resp.headers.put("XPS-Usertoken", token);
		resp.headers.put("XPS-Userid", u.id);
		resp.headers.put("XPS-Username", new String(u.name.getBytes(Files.UTF8), Files.LATIN1));
		resp.headers.put("XPS-Privatekey", privateKey);
		resp.headers.put("XPS-Publickey", publicKey);
		return resp;
	}

	private JsonObject forgetPwd(Req r) throws Fail {
		if (byMobile(r.p("mobile")) == null) {
			throw new Fail(404, "该手机号未注册");
		}
		checkCode(r.p("mobile"), r.p("code"));
		resetMobiles.add(r.p("mobile"));
		return ok("验证成功");
	}

	private JsonObject updatePwd(Req r, User me) throws Fail {
		if (r.params.containsKey("olduserpwd")) {
			if (me == null) {
				throw new Fail(401, StubServer.MSG_LOGIN_FIRST);
			}
			if (!r.p("olduserpwd").equalsIgnoreCase(me.pwd)) {
				throw new Fail(400, "原密码错误");
			}
			me.pwd = r.p("userpwd").toLowerCase(Locale.ROOT);
			return ok("密码已修改");
		}
		User u = byMobile(r.p("mobile"));
		if (u == null || !resetMobiles.remove(r.p("mobile"))) {
			throw new Fail(400, "请先验证手机号");
		}
		u.pwd = r.p("userpwd").toLowerCase(Locale.ROOT);
		return ok("密码已修改");
	}

	private JsonObject personal(User me) {
		JsonObject o = ok(null);
		o.addProperty("name", me.name);
		o.addProperty("picurl", me.picurl);
		o.addProperty("mobile", me.mobile);
		o.addProperty("level", String.valueOf(levelOf(me)));
		o.addProperty("score", String.valueOf(me.score));
		o.addProperty("gcoin", Catalogue.yuan(me.gcoin));
		o.addProperty("ecoin", String.valueOf(me.ecoin));
		return o;
	}

	private JsonObject personalChange(Req r, User me) throws Fail {
		String type = r.p("type");
		String value = r.p("value");
		if (type.equals("nickname")) {
			User other = byName(value);
			if (value.trim().length() == 0 || (other != null && other != me)) {
				throw new Fail(400, StubServer.MSG_NAME_TAKEN);
			}
			me.name = value;
		} else if (type.equals("mobile")) {
			User other = byMobile(value);
			if (other != null && other != me) {
				throw new Fail(400, StubServer.MSG_MOBILE_TAKEN);
			}
			checkCode(value, r.p("code"));
			me.mobile = value;
		} else if (type.equals("photo")) {
			try {
				me.photo = Base64.getMimeDecoder().decode(value);
			} catch (IllegalArgumentException e) {
				throw new Fail(400, "图片格式不正确");
			}
			me.picurl = base + "files/photo/" + me.id + ".jpg?v=" + (++me.photoVersion);
		} else {
			throw new Fail(400, "未知的修改项");
		}
		return ok("修改成功");
	}

	private int levelOf(User me) {
		int level = 1;
		for (JsonElement e : cat.array("levels")) {
			JsonObject l = e.getAsJsonObject();
			if (me.score >= Integer.parseInt(str(l, "score"))) {
				level = Integer.parseInt(str(l, "level"));
			}
		}
		return level;
	}

	private JsonObject level(User me) {
		JsonObject o = ok(null);
		o.addProperty("mylevel", levelOf(me));
		o.addProperty("score", String.valueOf(me.score));
		o.add("levellist", cat.array("levels"));
		return o;
	}

	private User byName(String name) {
		for (User u : users.values()) {
			if (u.name.equals(name)) {
				return u;
			}
		}
		return null;
	}

	private User byMobile(String mobile) {
		if (mobile == null || mobile.length() == 0) {
			return null;
		}
		for (User u : users.values()) {
			if (mobile.equals(u.mobile)) {
				return u;
			}
		}
		return null;
	}

	private String token(Req r) {
		String t = r.header("XPS-Usertoken");
		if (t == null || t.length() == 0) {
			t = r.p("XPS-Usertoken").length() > 0 ? r.p("XPS-Usertoken") : r.p("XPS-UserToken");
		}
		return t;
	}

	private Resp youmaToken(Req r) {
		JsonObject o = new JsonObject();
		User u = byMobile(r.p("mobile"));
		if (u == null || !tokens.containsValue(u)) {
			o.addProperty("code", 404);
			o.addProperty("info", "该手机号未登录");
			return json(o);
		}
		String token = "ym" + Long.toHexString(random.nextLong());
		youmaTokens.put(token, u);
		o.addProperty("code", 200);
		o.addProperty("youmaToken", token);
		return json(o);
	}

	// ---------------------------------------------------------------- shelf and sync

	private JsonObject bookshelf(User me) {
		JsonArray list = new JsonArray();
		for (JsonObject b : booksByIds(me.shelf)) {
			list.add(shelfItem(b, me));
		}
		JsonObject o = ok(null);
		o.add("booklist", list);
		return o;
	}

	private JsonObject shelfMsgSubmit(Req r, User me) {
		if (r.params.containsKey("sortlist")) {
			me.sortlist = r.p("sortlist");
		}
		if (r.params.containsKey("readhistory")) {
			me.readhistory = r.p("readhistory");
			try {
				JsonObject record = JsonParser.parseString(me.readhistory).getAsJsonObject();
				String id = record.has("bookid") ? str(record, "bookid") : str(record, "id");
				if (record.has("progress")) {
					me.progress.put(id, str(record, "progress"));
				}
			} catch (RuntimeException e) {
				// kept as text only
			}
		}
		return ok("已保存");
	}

	private JsonObject notesBooks(Req r, User me) {
		Map<String, JsonObject> byBook = new LinkedHashMap<String, JsonObject>();
		for (JsonObject n : reversed(me.notes)) {
			String id = str(n, "bookid");
			JsonObject row = byBook.get(id);
			if (row == null) {
				JsonObject b = cat.book(id);
				row = new JsonObject();
				row.addProperty("id", id);
				row.addProperty("name", str(b, "name"));
				row.addProperty("author", str(b, "author"));
				row.addProperty("picurl", b == null ? "" : cover(b));
				row.addProperty("notedate", str(n, "notedate"));
				row.addProperty("notenum", 0);
				byBook.put(id, row);
			}
			row.addProperty("notenum", row.get("notenum").getAsInt() + 1);
		}
		JsonObject o = ok(null);
		o.add("booklist", list(page(new ArrayList<JsonObject>(byBook.values()), r.p("pageno"))));
		return o;
	}

	private List<JsonObject> ofBook(List<JsonObject> items, String bookId) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject n : items) {
			if (str(n, "bookid").equals(bookId)) {
				list.add(n);
			}
		}
		return list;
	}

	/**
	 * notessubmit / marksubmit: {"ebookid":n,"<listName>":[...]}. Items with a known id are updated; the
	 * others are stored with a new id and date, and only these are answered.
	 */
	private JsonObject syncSubmit(String content, String listName, String dateName, List<JsonObject> store)
			throws Fail {
		JsonObject in;
		try {
			in = JsonParser.parseString(content).getAsJsonObject();
		} catch (RuntimeException e) {
			throw new Fail(400, "数据格式不正确");
		}
		String bookId = str(in, "ebookid");
		JsonArray out = new JsonArray();
		JsonArray items = in.has(listName) && in.get(listName).isJsonArray() ? in.getAsJsonArray(listName) : new JsonArray();
		for (JsonElement e : items) {
			JsonObject item = e.getAsJsonObject().deepCopy();
			JsonObject known = null;
			for (JsonObject s : store) {
				if (str(s, "id").equals(str(item, "id"))) {
					known = s;
				}
			}
			if (known != null) {
				for (Map.Entry<String, JsonElement> f : item.entrySet()) {
					known.add(f.getKey(), f.getValue());
				}
				continue;
			}
			item.addProperty("id", String.valueOf(++seq));
			item.addProperty(dateName, date(System.currentTimeMillis()));
			item.addProperty("bookid", bookId);
			if (listName.equals("notelist")) {
				item.addProperty("title", str(item, "chatptitle"));
				item.addProperty("notepage", str(item, "pagepositioninbook"));
				item.addProperty("index", str(item, "chapterindex"));
			}
			store.add(item);
			out.add(item);
		}
		JsonObject o = ok(null);
		o.add(listName, out);
		return o;
	}

	private JsonObject favourites(Req r, User me) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (Map.Entry<String, Long> f : me.favs.entrySet()) {
			JsonObject b = cat.book(f.getKey());
			if (b == null) {
				continue;
			}
			JsonObject row = new JsonObject();
			row.addProperty("id", f.getKey());
			row.addProperty("name", str(b, "name"));
			row.addProperty("author", str(b, "author"));
			row.addProperty("desc", str(b, "desc"));
			row.addProperty("favdate", date(f.getValue()));
			row.addProperty("picurl", cover(b));
			row.addProperty("isfree", cat.isFree(b) ? "1" : "0");
			row.addProperty("ispublish", "1");
			list.add(0, row);
		}
		JsonObject o = ok(null);
		o.add("booklist", list(page(list, r.p("pageno"))));
		return o;
	}

	private JsonObject myComments(Req r, User me) {
		List<JsonObject> mine = new ArrayList<JsonObject>();
		for (List<JsonObject> list : comments.values()) {
			for (JsonObject c : list) {
				if (str(c, "userid").equals(me.id)) {
					mine.add(c);
				}
			}
		}
		Collections.sort(mine, new Comparator<JsonObject>() {
			@Override
			public int compare(JsonObject a, JsonObject b) {
				return b.get("seq").getAsInt() - a.get("seq").getAsInt();
			}
		});
		JsonArray out = new JsonArray();
		for (JsonObject c : page(mine, r.p("pageno"))) {
			JsonObject row = new JsonObject();
			row.addProperty("id", str(c, "bookid"));
			row.addProperty("name", str(cat.book(str(c, "bookid")), "name"));
			row.addProperty("starnum", c.get("starnum").getAsInt());
			row.addProperty("content", str(c, "content"));
			row.addProperty("commentdate", str(c, "commentdate"));
			out.add(row);
		}
		JsonObject o = ok(null);
		o.add("commentlist", out);
		return o;
	}

	private JsonObject commentSubmit(Req r, User me) throws Fail {
		JsonObject b = book(r.p("id"));
		if (r.p("content").trim().length() == 0) {
			throw new Fail(400, "请输入评论内容");
		}
		JsonObject c = new JsonObject();
		c.addProperty("seq", ++seq);
		c.addProperty("bookid", str(b, "id"));
		c.addProperty("userid", me.id);
		c.addProperty("username", me.name);
		c.addProperty("photo", me.picurl);
		c.addProperty("title", r.p("title"));
		c.addProperty("content", r.p("content"));
		int star = 5;
		try {
			star = (int) Double.parseDouble(r.p("starnum"));
		} catch (NumberFormatException e) {
			// keeps 5
		}
		c.addProperty("starnum", star);
		c.addProperty("commentdate", date(System.currentTimeMillis()));
		commentsOf(str(b, "id")).add(c);
		addScore(me, 5, "发表评论");
		return ok("评论成功");
	}

	private JsonObject subscriptions(User me) {
		JsonArray list = new JsonArray();
		for (Map.Entry<String, String> s : me.subscriptions.entrySet()) {
			JsonObject series = cat.find("series", s.getValue());
			List<JsonObject> books = cat.booksOf(series);
			JsonObject first = books.isEmpty() ? null : books.get(0);
			JsonObject row = new JsonObject();
			row.addProperty("id", s.getKey());
			row.addProperty("bookid", str(first, "id"));
			row.addProperty("bookname", str(series, "name"));
			row.addProperty("publisher", str(first, "publisher"));
			row.addProperty("picurl", first == null ? "" : cover(first));
			list.add(row);
		}
		JsonObject o = ok(null);
		o.add("booklist", list);
		return o;
	}

	// ---------------------------------------------------------------- buying

	/** What an order covers: its books, total, full-cut reduction, and what paying gives. */
	private static final class Order {
		String buytype;
		final List<JsonObject> books = new ArrayList<JsonObject>();
		long sum;
		long fullcut;
		boolean hasFullcut;
		JsonObject target;
	}

	private Order order(String id, String buytype, User me) throws Fail {
		Order order = new Order();
		order.buytype = buytype;
		if (buytype.equals("1") || buytype.equals("2")) {
			order.target = cat.find(buytype.equals("1") ? "giftbags" : "discountpackages", id);
			if (order.target == null) {
				throw new Fail(404, buytype.equals("1") ? "礼包不存在" : "套餐不存在");
			}
			order.books.addAll(cat.booksOf(order.target));
			order.sum = Catalogue.cents(str(order.target, "price"));
		} else if (buytype.equals("3")) {
			order.target = cat.find("packages", id);
			if (order.target == null) {
				throw new Fail(404, "套餐不存在");
			}
			order.sum = Catalogue.cents(str(order.target, "price"));
		} else if (buytype.equals("4")) {
			JsonObject b = book(id);
			if (!b.has("rent")) {
				throw new Fail(400, "本书不支持包月租");
			}
			order.target = b;
			order.books.add(b);
			order.sum = Catalogue.cents(str(b.getAsJsonObject("rent"), "price"));
		} else {
			order.buytype = "0";
			JsonObject fullcut = cat.find("fullcuts", "1");
			long cutBase = 0;
			for (String one : id.split(",")) {
				JsonObject b = cat.book(one.trim());
				if (b == null || cat.isSerial(b) || (me != null && me.bought.containsKey(str(b, "id")))) {
					continue;
				}
				order.books.add(b);
				order.sum += cat.priceCents(b);
				if (cat.booksOf(fullcut).contains(b)) {
					cutBase += cat.priceCents(b);
				}
			}
			if (order.books.isEmpty()) {
				throw new Fail(400, "没有需要购买的图书");
			}
			if (fullcut != null && cutBase >= fullcut.get("over").getAsLong() * 100) {
				order.hasFullcut = true;
				order.fullcut = fullcut.get("minus").getAsLong() * 100;
			}
		}
		return order;
	}

	private String buytypeOf(String type) {
		return type.equals("1") || type.equals("2") || type.equals("3") || type.equals("4") ? type : "0";
	}

	private JsonObject checkstand(Req r, User me) throws Fail {
		Order order = order(r.p("id"), buytypeOf(r.p("type")), me);
		JsonObject o = ok(null);
		o.addProperty("buytype", order.buytype);
		o.addProperty("gcoin", Catalogue.yuan(me.gcoin));
		o.addProperty("ecoin", String.valueOf(me.ecoin));
		o.addProperty("sumprice", Catalogue.yuan(order.sum));
		if (order.hasFullcut) {
			o.addProperty("fullcutprice", Catalogue.yuan(order.fullcut));
		}
		JsonArray list = new JsonArray();
		JsonObject fullcut = cat.find("fullcuts", "1");
		for (JsonObject b : order.books) {
			JsonObject row = new JsonObject();
			row.addProperty("id", str(b, "id"));
			row.addProperty("name", str(b, "name"));
			row.addProperty("price", Catalogue.yuan(order.buytype.equals("0") ? cat.priceCents(b) : Catalogue.cents(str(b, "saleprice"))));
			row.addProperty("isfullcut", order.hasFullcut && cat.booksOf(fullcut).contains(b) ? 1 : 0);
			list.add(row);
		}
		if (order.buytype.equals("3")) {
			JsonObject row = new JsonObject();
			row.addProperty("id", str(order.target, "id"));
			row.addProperty("name", str(order.target, "name"));
			row.addProperty("price", str(order.target, "price"));
			row.addProperty("isfullcut", 0);
			list.add(row);
		}
		o.add("booklist", list);
		return o;
	}

	/** Spends coins for a price in cents: up to ecoinWanted coins first, the rest from gcoin. */
	private void pay(User me, long price, String ecoinWanted, String operate) throws Fail {
		long ecoin = 0;
		try {
			ecoin = Math.round(Double.parseDouble(ecoinWanted));
		} catch (NumberFormatException e) {
			// no coins offered
		}
		ecoin = Math.max(0, Math.min(Math.min(ecoin, me.ecoin), price));
		long gcoin = price - ecoin;
		if (me.gcoin < gcoin) {
			throw new Fail(402, StubServer.MSG_NOT_ENOUGH_COINS);
		}
		me.ecoin -= ecoin;
		me.gcoin -= gcoin;
		JsonObject record = new JsonObject();
		record.addProperty("operate", operate);
		record.addProperty("operatedate", String.valueOf(System.currentTimeMillis()));
		record.addProperty("gcoin", Catalogue.yuan(-gcoin));
		record.addProperty("ecoin", String.valueOf(-ecoin));
		me.walletRecords.add(record);
	}

	private JsonObject orderSubmit(Req r, User me) throws Fail {
		Order order = order(r.p("id"), buytypeOf(r.p("buytype")), me);
		long now = System.currentTimeMillis();
		String what = order.target != null ? str(order.target, "name") : str(order.books.get(0), "name")
				+ (order.books.size() > 1 ? "等" + order.books.size() + "本" : "");
		pay(me, order.sum - order.fullcut, r.p("ecoin"), "购买《" + what + "》");
		if (order.buytype.equals("3")) {
			me.packageId = str(order.target, "id");
			me.packageEnd = now + order.target.get("days").getAsInt() * DAY;
			me.packageBooks.clear();
		} else if (order.buytype.equals("4")) {
			me.rent.put(str(order.target, "id"), now + order.target.getAsJsonObject("rent").get("days").getAsInt() * DAY);
		} else {
			for (JsonObject b : order.books) {
				String id = str(b, "id");
				if (!me.bought.containsKey(id)) {
					me.bought.put(id, now);
					sales.put(id, sold(b) + 1);
				}
				me.cart.remove(id);
			}
		}
		return ok("支付成功");
	}

	/**
	 * Recharge is only imitated. It records a charge object whose `paid` is false and whose
	 * `credential` is empty, and it adds nothing to the user's coins. Nothing in this class ever
	 * marks such a charge paid.
	 */
	private JsonObject pingpay(Req r, User me) throws Fail {
		JsonObject msg;
		try {
			msg = JsonParser.parseString(r.p("paymsg")).getAsJsonObject();
		} catch (RuntimeException e) {
			throw new Fail(400, "支付信息不正确");
		}
		long amount = Catalogue.cents(str(msg, "amount"));
		if (amount <= 0) {
			throw new Fail(400, "请选择充值金额");
		}
		JsonObject charge = new JsonObject();
		charge.addProperty("id", "ch_" + Long.toHexString(random.nextLong()));
		charge.addProperty("object", "charge");
		charge.addProperty("created", System.currentTimeMillis() / 1000);
		charge.addProperty("livemode", false);
		charge.addProperty("paid", false);
		charge.addProperty("app", "app_daltezo");
		charge.addProperty("channel", str(msg, "channel"));
		charge.addProperty("order_no", "rc" + (++seq));
		charge.addProperty("amount", amount);
		charge.addProperty("currency", "cny");
		charge.addProperty("subject", "充值");
		charge.addProperty("body", "充值" + Catalogue.yuan(amount) + "元");
		charge.addProperty("metadata_user", me.id);
		charge.add("credential", new JsonObject());
		me.charges.add(charge);
		return charge;
	}

	private JsonObject chapterList(Req r, User me) throws Fail {
		JsonObject b = book(r.p("id"));
		JsonArray list = new JsonArray();
		if (cat.isSerial(b)) {
			boolean[] include = serialInclude(b, me);
			JsonArray chapters = b.getAsJsonArray("chapters");
			for (int i = 0; i < chapters.size(); i++) {
				JsonObject c = chapters.get(i).getAsJsonObject();
				JsonObject row = new JsonObject();
				row.addProperty("id", str(c, "id"));
				row.addProperty("name", str(c, "title"));
				row.addProperty("price", str(c, "price"));
				row.addProperty("isbuy", include[i] ? 1 : 0);
				row.addProperty("updatedate", str(c, "updatedate"));
				list.add(row);
			}
		}
		JsonObject o = ok(null);
		o.add("chapterlist", list);
		o.addProperty("gcoin", me == null ? "0.00" : Catalogue.yuan(me.gcoin));
		o.addProperty("ecoin", me == null ? "0" : String.valueOf(me.ecoin));
		return o;
	}

	private JsonObject chapterBuy(Req r, User me) throws Fail {
		JsonObject b = book(r.p("id"));
		if (!cat.isSerial(b)) {
			throw new Fail(400, "本书不是连载");
		}
		JsonArray chapters = b.getAsJsonArray("chapters");
		boolean[] owned = serialInclude(b, me);
		int start = -1;
		for (int i = 0; i < chapters.size(); i++) {
			if (str(chapters.get(i).getAsJsonObject(), "id").equals(r.p("chapterid"))) {
				start = i;
			}
		}
		if (start < 0) {
			throw new Fail(404, "章节不存在");
		}
		int num = 1;
		if (r.p("isall").equals("1")) {
			num = chapters.size();
		} else if (r.p("num").length() > 0) {
			num = (int) Double.parseDouble(r.p("num"));
		}
		List<String> ids = new ArrayList<String>();
		long price = 0;
		for (int i = start; i < chapters.size() && i < start + num; i++) {
			if (!owned[i]) {
				JsonObject c = chapters.get(i).getAsJsonObject();
				ids.add(str(c, "id"));
				price += Catalogue.cents(str(c, "price"));
			}
		}
		if (ids.isEmpty()) {
			throw new Fail(400, "没有需要购买的章节");
		}
		pay(me, price, r.p("ecoin"), "购买《" + str(b, "name") + "》" + ids.size() + "章");
		Set<String> set = me.chapters.get(str(b, "id"));
		if (set == null) {
			set = new LinkedHashSet<String>();
			me.chapters.put(str(b, "id"), set);
		}
		set.addAll(ids);
		if (!me.bought.containsKey(str(b, "id"))) {
			sales.put(str(b, "id"), sold(b) + 1);
		}
		return ok("购买成功");
	}

	private JsonObject buyRecord(Req r, User me) {
		JsonArray list = new JsonArray();
		if (r.p("type").equals("2")) {
			for (Map.Entry<String, Set<String>> e : me.chapters.entrySet()) {
				JsonObject b = cat.book(e.getKey());
				JsonArray chapters = b.getAsJsonArray("chapters");
				JsonObject last = chapters.get(chapters.size() - 1).getAsJsonObject();
				JsonArray bought = new JsonArray();
				long spent = 0;
				for (JsonElement c : chapters) {
					JsonObject ch = c.getAsJsonObject();
					if (e.getValue().contains(str(ch, "id"))) {
						JsonObject row = new JsonObject();
						row.addProperty("chapter", str(ch, "title"));
						row.addProperty("price", str(ch, "price"));
						bought.add(row);
						spent += Catalogue.cents(str(ch, "price"));
					}
				}
				JsonObject row = new JsonObject();
				row.addProperty("id", e.getKey());
				row.addProperty("name", str(b, "name"));
				row.addProperty("picurl", cover(b));
				row.addProperty("price", Catalogue.yuan(spent));
				row.addProperty("buydate", str(last, "updatedate").substring(0, 10));
				row.addProperty("isbookshelf", me.shelf.contains(e.getKey()) ? "1" : "0");
				row.addProperty("type", String.valueOf(b.has("serializedtype") ? b.get("serializedtype").getAsInt() : 1));
				row.addProperty("num", String.valueOf(e.getValue().size()));
				row.addProperty("updatedate", str(last, "updatedate"));
				row.addProperty("newchapter", str(last, "title"));
				row.add("chapterlist", bought);
				list.add(row);
			}
		} else {
			List<JsonObject> books = new ArrayList<JsonObject>();
			for (Map.Entry<String, Long> e : me.bought.entrySet()) {
				JsonObject b = cat.book(e.getKey());
				JsonObject row = new JsonObject();
				row.addProperty("id", e.getKey());
				row.addProperty("name", str(b, "name"));
				row.addProperty("picurl", cover(b));
				row.addProperty("price", Catalogue.yuan(cat.priceCents(b)));
				row.addProperty("buydate", date(e.getValue()).substring(0, 10));
				row.addProperty("isbookshelf", me.shelf.contains(e.getKey()) ? "1" : "0");
				row.addProperty("type", "1");
				row.addProperty("updatedate", date(e.getValue()));
				books.add(0, row);
			}
			list = list(books);
		}
		JsonObject o = ok(null);
		o.add("booklist", list);
		return o;
	}

	private JsonObject monthly(User me) {
		JsonObject o = ok(null);
		boolean running = me.packageId != null && me.packageEnd > System.currentTimeMillis();
		o.addProperty("ismonthly", running ? 1 : 0);
		JsonArray packages = new JsonArray();
		for (JsonElement e : cat.array("packages")) {
			JsonObject p = e.getAsJsonObject();
			JsonObject row = new JsonObject();
			row.addProperty("id", str(p, "id"));
			row.addProperty("name", str(p, "name"));
			row.addProperty("memo", str(p, "memo"));
			row.addProperty("price", str(p, "price"));
			packages.add(row);
		}
		o.add("packages", packages);
		if (running) {
			JsonObject p = cat.find("packages", me.packageId);
			JsonObject info = new JsonObject();
			info.addProperty("name", str(p, "name"));
			info.addProperty("usenum", me.packageBooks.size());
			info.addProperty("goodsnum", p.get("goodsnum").getAsInt());
			info.addProperty("endtime", date(me.packageEnd));
			o.add("packageinfo", info);
		}
		return o;
	}

	private JsonObject monthlySubmit(Req r, User me) throws Fail {
		JsonObject b = book(r.p("id"));
		if (me.packageId == null || me.packageEnd <= System.currentTimeMillis()) {
			throw new Fail(400, "请先开通包月套餐");
		}
		if (!b.has("monthly")) {
			throw new Fail(400, "本书不在包月范围内");
		}
		JsonObject p = cat.find("packages", me.packageId);
		if (!me.packageBooks.contains(str(b, "id")) && me.packageBooks.size() >= p.get("goodsnum").getAsInt()) {
			throw new Fail(400, "包月套餐的图书已选满");
		}
		me.packageBooks.add(str(b, "id"));
		return ok("已加入包月");
	}

	// ---------------------------------------------------------------- helpers

	private static String str(JsonObject o, String key) {
		return Catalogue.str(o, key);
	}

	static JsonObject ok(String message) {
		JsonObject o = new JsonObject();
		o.addProperty("code", 200);
		if (message != null) {
			o.addProperty("message", message);
		}
		return o;
	}

	static Resp json(JsonObject o) {
		Resp resp = new Resp();
		resp.body = o.toString().getBytes(Files.UTF8);
		return resp;
	}

	static Resp html(String title, String body) {
		Resp resp = new Resp();
		resp.type = "text/html; charset=utf-8";
		resp.body = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"/><meta name=\"viewport\" content=\"width=device-width\"/><title>"
				+ Files.esc(title) + "</title></head><body><h3>" + Files.esc(title) + "</h3>" + body + "</body></html>")
				.getBytes(Files.UTF8);
		return resp;
	}

	private static String date(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(ms));
	}

	private static int pageNo(String pageno) {
		try {
			return Math.max(1, (int) Double.parseDouble(pageno));
		} catch (NumberFormatException e) {
			return 1;
		}
	}

	/** Page n (pageno <= 1 is the first) of 10 items. */
	private static <T> List<T> page(List<T> all, String pageno) {
		int from = (pageNo(pageno) - 1) * PAGE;
		if (from >= all.size()) {
			return new ArrayList<T>();
		}
		return new ArrayList<T>(all.subList(from, Math.min(all.size(), from + PAGE)));
	}

	private static JsonArray page(JsonArray all, String pageno) {
		List<JsonElement> list = new ArrayList<JsonElement>();
		for (JsonElement e : all) {
			list.add(e);
		}
		JsonArray out = new JsonArray();
		for (JsonElement e : page(list, pageno)) {
			out.add(e);
		}
		return out;
	}

	private static <T> List<T> reversed(List<T> list) {
		List<T> copy = new ArrayList<T>(list);
		Collections.reverse(copy);
		return copy;
	}

	private static JsonArray list(List<JsonObject> items) {
		JsonArray arr = new JsonArray();
		for (JsonObject o : items) {
			arr.add(o);
		}
		return arr;
	}

	private static void removeById(List<JsonObject> items, String id) {
		for (int i = items.size() - 1; i >= 0; i--) {
			if (str(items.get(i), "id").equals(id)) {
				items.remove(i);
			}
		}
	}
}
