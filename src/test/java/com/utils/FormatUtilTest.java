/*
 * Checks that FormatUtil.format pads and rounds doubles to two decimals, so even 0.1 + 0.2 prints
 * as 0.30.
 */
package com.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FormatUtilTest {

	@Test
	public void moneyHasTwoDecimals() {
		assertEquals("3.00", FormatUtil.format(3));
		assertEquals("0.30", FormatUtil.format(0.1 + 0.2));
		assertEquals("1234.57", FormatUtil.format(1234.567));
	}
}
