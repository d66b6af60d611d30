/*
 * Stand-in for com.umeng.message.PushAgent of the Umeng push SDK (a push service; no registry
 * serves it). register answers at once with a device token made on this device (a random one,
 * kept for the run); no notification is ever shown. tapNotification plays the push service's
 * part: it hands a tapped notification with the given custom text to the click handler, as the
 * SDK does when the user taps one.
 */
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

import java.util.UUID;

public class PushAgent {
	private static PushAgent instance;

	private final String deviceToken = UUID.randomUUID().toString().replace("-", "");
	private Context context;
	private UmengNotificationClickHandler clickHandler;

	private PushAgent() {
	}

	public static synchronized PushAgent getInstance(Context context) {
		if (instance == null) {
			instance = new PushAgent();
		}
		instance.context = context.getApplicationContext();
		return instance;
	}

	public void register(IUmengRegisterCallback callback) {
		callback.onSuccess(deviceToken);
	}

	public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
		clickHandler = handler;
	}

	/** The push service's part: the user taps a notification whose custom text is custom. */
	public void tapNotification(String custom) {
		UMessage msg = new UMessage();
		msg.custom = custom;
		clickHandler.dealWithCustomAction(context, msg);
	}
}
