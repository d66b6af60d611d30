/*
 * Stand-in for com.umeng.socialize.Config of the Umeng social SDK (no registry serves it). The app
 * writes the sign-in redirect address here; nothing reads it in the stand-in.
 */
package com.umeng.socialize;

public class Config {
	public static String REDIRECT_URL;
}
