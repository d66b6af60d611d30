/*
 * Public fields with no behavior, holding user identity, token, two key strings, a server time and
 * a JSON list.
 */
package com.model;

import java.util.Date;

import org.json.JSONArray;

public class LoginInfo {

	public String privatekey;

	public Date serviceTime;
	public String userId;
	public String userName;
	public String userToken;
	public String publickey;
	public JSONArray giftBookList;

}
