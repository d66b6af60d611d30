/*
 * Stand-in for com.umeng.socialize.weixin.view.WXCallbackActivity of the Umeng social SDK (no
 * registry serves it): the screen the WeChat app returns to after a sign-in or share. Neither
 * happens here, so it closes at once. The app's two wxapi.WXEntryActivity classes extend it.
 */
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
