/*
 * Billing stand-in for com.pingplusplus.android.Pingpp, the Ping++ payment SDK (no registry serves
 * it). It never pays: createPayment opens PaymentActivity, which returns to the calling activity's
 * onActivityResult with requestCode REQUEST_CODE_PAYMENT, RESULT_OK and the extra pay_result
 * "cancel" ("fail" when the charge text is not a JSON object).
 */
package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;

public class Pingpp {
	/** Differs from the app's own request codes 2, 3 and 10015 and fits in 16 bits. */
	public static int REQUEST_CODE_PAYMENT = 1;

	public static void createPayment(Activity activity, String charge) {
		Intent intent = new Intent(activity, PaymentActivity.class);
		intent.putExtra(PaymentActivity.EXTRA_CHARGE, charge);
		activity.startActivityForResult(intent, REQUEST_CODE_PAYMENT);
	}
}
