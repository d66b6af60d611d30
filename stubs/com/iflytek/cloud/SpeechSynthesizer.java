/*
 * Stand-in for com.iflytek.cloud.SpeechSynthesizer of the iFlytek speech SDK (speech synthesis
 * service; no registry serves it). It makes no sound: startSpeaking calls the listener's
 * onSpeakBegin, onBufferProgress, onSpeakProgress (25, 50, 75, 100 %) and onCompleted(null), in
 * that order, on the main thread, spread over a time that grows with the text (faster when the
 * "speed" parameter, 0..100, is higher). Empty text ends at once with onCompleted(error).
 * Used by the app's com.tts.SpeechManager.
 */
package com.iflytek.cloud;

import java.util.HashMap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SpeechSynthesizer {
	/** Milliseconds per character at the middle speed, 50. */
	private static final int MS_PER_CHAR_AT_50 = 150;
	/** The stand-in's own code for "no text". */
	private static final int ERROR_NO_TEXT = 1;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final HashMap<String, String> parameters = new HashMap<String, String>();
	private boolean speaking;

	private SpeechSynthesizer() {
	}

	public static SpeechSynthesizer createSynthesizer(Context context) {
		return new SpeechSynthesizer();
	}

	/** Sets a synthesis parameter, e.g. "voice_name", "speed", "volume", "pitch". */
	public boolean setParameter(String key, String value) {
		parameters.put(key, value);
		return true;
	}

	/** Starts speaking text, ending any utterance in progress silently. Returns 0. */
	public int startSpeaking(final String text, final SynthesizerListener listener) {
		handler.removeCallbacksAndMessages(null);
		if (text == null || text.trim().length() == 0) {
			speaking = false;
			handler.post(new Runnable() {
				public void run() {
					listener.onCompleted(new SpeechError(ERROR_NO_TEXT, "没有可以朗读的文字"));
				}
			});
			return 0;
		}
		speaking = true;
		final int length = text.length();
		long duration = (long) length * MS_PER_CHAR_AT_50 * 50 / Math.max(speed(), 1);
		handler.post(new Runnable() {
			public void run() {
				listener.onSpeakBegin();
				listener.onBufferProgress(100, 0, length, null);
			}
		});
		for (int step = 1; step <= 4; step++) {
			final int percent = step * 25;
			handler.postDelayed(new Runnable() {
				public void run() {
					listener.onSpeakProgress(percent, 0, length * percent / 100);
				}
			}, duration * step / 4);
		}
		handler.postDelayed(new Runnable() {
			public void run() {
				// Cleared first: the listener may start the next utterance from here.
				speaking = false;
				listener.onCompleted(null);
			}
		}, duration + 1);
		return 0;
	}

	/** Stops at once; the listener hears nothing more of this utterance. */
	public void stopSpeaking() {
		handler.removeCallbacksAndMessages(null);
		speaking = false;
	}

	public boolean isSpeaking() {
		return speaking;
	}

	public boolean destroy() {
		stopSpeaking();
		return true;
	}

	private int speed() {
		try {
			return Integer.parseInt(parameters.get("speed"));
		} catch (Exception e) {
			return 50;
		}
	}
}
