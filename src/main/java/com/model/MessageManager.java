package com.model;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * App-wide message bus: sendMessage(what, obj) posts a Message with those values to every registered
 * Handler, so each receives it on its own thread (senders include background tasks). Among the
 * codes: 0 clear shelf, 1 refetch shelf, 2 user info changed.
 */
public class MessageManager {

	private static MessageManager sInstance;

	private final List<Handler> mHandlers = new ArrayList<Handler>();

	public static synchronized MessageManager getInstance() {
		if (sInstance == null) {
			sInstance = new MessageManager();
		}
		return sInstance;
	}

	public synchronized void addHandler(Handler handler) {
		if (handler != null && !mHandlers.contains(handler)) {
			mHandlers.add(handler);
		}
	}

	public synchronized void removeHandler(Handler handler) {
		mHandlers.remove(handler);
	}

	public synchronized void sendMessage(int what, Object obj) {
		for (Handler handler : mHandlers) {
			handler.obtainMessage(what, obj).sendToTarget();
		}
	}
}
