package com.daltezo.stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonObject;

/**
 * Part of the stand-in server (see StubServer): one user's state, in memory for the run. Money is in cents
 * (gcoin) and coins (ecoin, 100 coins = 1 yuan = 100 cents).
 */
final class User {

	final String id;
	String name;
	String mobile = "";
	/** MD5 hex of the password, as the app sends it. */
	String pwd;
	String picurl = "";
	byte[] photo;
	int photoVersion;

	long gcoin;
	long ecoin;
	int score;
	/** Whether the new user's gift (catalogue "newusergift") was given, at the first login. */
	boolean gifted;

	/** Book id -> purchase time (ms). */
	final Map<String, Long> bought = new LinkedHashMap<String, Long>();
	/** Serial book id -> chapter ids bought. */
	final Map<String, Set<String>> chapters = new HashMap<String, Set<String>>();
	/** Book id -> rent expiry (ms). */
	final Map<String, Long> rent = new HashMap<String, Long>();
	String packageId;
	long packageEnd;
	final Set<String> packageBooks = new LinkedHashSet<String>();

	/** Shelf, newest first. */
	final List<String> shelf = new ArrayList<String>();
	String sortlist = "[]";
	String readhistory = "";
	/** Book id -> reading progress text (0..1) from the reader's reading record. */
	final Map<String, String> progress = new HashMap<String, String>();

	final List<String> cart = new ArrayList<String>();
	/** Book id -> time added. */
	final LinkedHashMap<String, Long> favs = new LinkedHashMap<String, Long>();
	final List<JsonObject> notes = new ArrayList<JsonObject>();
	final List<JsonObject> marks = new ArrayList<JsonObject>();
	final List<JsonObject> feedback = new ArrayList<JsonObject>();
	final List<JsonObject> messages = new ArrayList<JsonObject>();
	final List<JsonObject> scores = new ArrayList<JsonObject>();
	final List<JsonObject> walletRecords = new ArrayList<JsonObject>();
	final List<JsonObject> charges = new ArrayList<JsonObject>();
	/** Subscription row id -> series id. */
	final LinkedHashMap<String, String> subscriptions = new LinkedHashMap<String, String>();

	User(String id) {
		this.id = id;
	}
}
