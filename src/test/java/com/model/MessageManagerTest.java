/*
 * Checks MessageManager's handler registry: of two handlers added, the one removed receives
 * nothing, and the one still registered receives the sent what and obj once the main looper has
 * run.
 */
package com.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageManagerTest {

	static class Recorder extends Handler {
		final List<Message> received = new ArrayList<Message>();

		Recorder() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			// Message.obtain copies the message, because Android recycles the original after
			// handleMessage returns.
			received.add(Message.obtain(msg));
		}
	}

	@Test
	public void deliversToRegisteredHandlerOnly() {
		Recorder registered = new Recorder();
		Recorder removed = new Recorder();
		MessageManager.getInstance().addHandler(registered);
		MessageManager.getInstance().addHandler(removed);
		MessageManager.getInstance().removeHandler(removed);

		MessageManager.getInstance().sendMessage(17, "book");
		shadowOf(Looper.getMainLooper()).idle();
		// The handler is removed once the looper has run, so the singleton does not carry it into
		// other tests.
		MessageManager.getInstance().removeHandler(registered);

		assertEquals(1, registered.received.size());
		assertEquals(17, registered.received.get(0).what);
		assertEquals("book", registered.received.get(0).obj);
		assertTrue(removed.received.isEmpty());
	}
}
