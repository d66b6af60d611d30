/*
 * Billing stand-in for the payment screen of the Ping++ payment SDK (no registry serves it);
 * Pingpp.createPayment opens it. No payment can be made here: it says so and returns at once with
 * RESULT_OK and the extra pay_result "cancel", or "fail" when the charge text is not a JSON
 * object. Nothing in it answers "success".
 */
package com.pingplusplus.android;

import org.json.JSONException;
import org.json.JSONObject;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

public class PaymentActivity extends Activity {
	static final String EXTRA_CHARGE = "charge";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String charge = getIntent().getStringExtra(EXTRA_CHARGE);
		String result = "cancel";
		try {
			new JSONObject(charge != null ? charge : "");
		} catch (JSONException e) {
			result = "fail";
		}
		Toast.makeText(this, "此版本无法在线支付", Toast.LENGTH_SHORT).show();
		setResult(RESULT_OK, new Intent().putExtra("pay_result", result));
		finish();
	}
}
