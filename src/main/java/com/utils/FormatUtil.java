package com.utils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Money amounts as shown in the app.
 */
public class FormatUtil {

	/** The amount with two decimals, rounded half-up, e.g. 3 gives "3.00", 0.1 + 0.2 gives "0.30". */
	public static String format(double money) {
		DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
		df.setRoundingMode(RoundingMode.HALF_UP);
		return df.format(money);
	}
}
