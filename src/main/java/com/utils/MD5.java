package com.utils;

import java.security.MessageDigest;

/**
 * MD5 digests as lower-case hex text (passwords are sent this way).
 */
public class MD5 {

	/** The 32-character lower-case hex MD5 of the string's UTF-8 bytes. */
	public static String getStringMD5String(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
