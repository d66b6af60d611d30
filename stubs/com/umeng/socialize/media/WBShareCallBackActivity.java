/*
 * Stand-in for com.umeng.socialize.media.WBShareCallBackActivity of the Umeng social SDK (no
 * registry serves it): the screen the Weibo app returns to after a share. Nothing is shared here,
 * so it closes at once. The app's com.daltezo.WBShareActivity extends it.
 */
package com.umeng.socialize.media;

import android.app.Activity;
import android.os.Bundle;

public class WBShareCallBackActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
