package com.utils;

import java.util.regex.Pattern;

/**
 * Input checks of the account screens.
 */
public class Validator {

	/** A mainland China mobile number: 11 digits starting with 13..19. */
	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
	/** 6 to 16 letters, digits or underscores. */
	private static final Pattern PASSWORD = Pattern.compile("^[a-zA-Z0-9_]{6,16}$");
	/** CJK unified ideographs. */
	private static final Pattern CHINESE = Pattern.compile("^[\\u4e00-\\u9fa5]+$");

	public static boolean isMobile(String mobile) {
		return mobile != null && MOBILE.matcher(mobile).matches();
	}

	public static boolean isPassword(String password) {
		return password != null && PASSWORD.matcher(password).matches();
	}

	/** True when the text (callers pass one character) is Chinese. */
	public static boolean isChinese(String text) {
		return text != null && CHINESE.matcher(text).matches();
	}
}
