/*
 * Checks that MD5.getStringMD5String returns a known input's digest as 32 lowercase hex digits.
 */
package com.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MD5Test {

	@Test
	public void hexOfKnownString() {
		assertEquals("e10adc3949ba59abbe56e057f20f883e", MD5.getStringMD5String("123456"));
	}
}
