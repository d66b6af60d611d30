package com.zalratec.utils;

/**
 * MD5 digests as lower-case hex text (names of imported books are made from them); the same digest as com.utils.MD5.
 */
public class MD5 {

	/** The 32-character lower-case hex MD5 of the string's UTF-8 bytes. */
	public static String getStringMD5String(String str) {
		return com.utils.MD5.getStringMD5String(str);
	}
}
