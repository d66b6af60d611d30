/*
 * Stand-in for com.umeng.message.UmengNotificationClickHandler of the Umeng push SDK (no registry
 * serves it): takes a tapped notification; the app overrides the custom action.
 */
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UmengNotificationClickHandler {
	public void dealWithCustomAction(Context context, UMessage msg) {
	}
}
