/*
 * Checks each Validator rule with one accepted and one rejected input.
 */
package com.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ValidatorTest {

	@Test
	public void mobile() {
		assertTrue(Validator.isMobile("13812345678"));
		// Ten digits, one short of the accepted number, is rejected.
		assertFalse(Validator.isMobile("1381234567"));
	}

	@Test
	public void password() {
		assertTrue(Validator.isPassword("abc123"));
		// Four characters fail where six pass.
		assertFalse(Validator.isPassword("ab12"));
	}

	@Test
	public void chinese() {
		assertTrue(Validator.isChinese("书"));
		assertFalse(Validator.isChinese("a"));
	}
}
