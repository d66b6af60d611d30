/*
 * Stand-in for com.umeng.analytics.MobclickAgent of the Umeng analytics SDK (no registry serves
 * it). Nothing is recorded or sent.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
	public static void onResume(Context context) {
	}
}
