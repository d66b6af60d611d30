package com.tts;

import android.content.Context;

import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;
import com.model.CacheHandler;
import com.zalratec.data.SpeechSetting;

/**
 * Read-aloud for the reader: drives the iFlytek speech synthesizer with the voice, speed, volume
 * and pitch the user saved (SpeechSetting under "speech_setting"), read again at every start.
 * Read-aloud mode (isSpeaking) lasts from startSpeach to stopSpeech, across the pauses between
 * the lines the reader feeds it.
 */
public class SpeechManager {

	private static SpeechManager sInstance;

	private Context mContext;
	private SpeechSynthesizer mSynthesizer;
	private SynthesizerListener mListener;
	private boolean mIsSpeaking;

	private SpeechManager(Context context) {
		mContext = context.getApplicationContext();
		mSynthesizer = SpeechSynthesizer.createSynthesizer(mContext);
	}

	public static synchronized SpeechManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new SpeechManager(context);
		}
		return sInstance;
	}

	/** The listener that hears every utterance's progress and end. */
	public void initTTS(SynthesizerListener listener) {
		mListener = listener;
	}

	public void startSpeach(String text) {
		SpeechSetting setting = null;
		try {
			setting = (SpeechSetting) CacheHandler.getInstance().readObject(mContext, "speech_setting");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (setting == null) {
			setting = new SpeechSetting();
		}
		mSynthesizer.setParameter("voice_name", setting.voicer);
		mSynthesizer.setParameter("speed", String.valueOf(setting.speed));
		mSynthesizer.setParameter("volume", String.valueOf(setting.volume));
		mSynthesizer.setParameter("pitch", String.valueOf(setting.pitch));
		mIsSpeaking = true;
		mSynthesizer.startSpeaking(text, mListener);
	}

	public void stopSpeech() {
		mIsSpeaking = false;
		mSynthesizer.stopSpeaking();
	}

	public boolean isSpeaking() {
		return mIsSpeaking;
	}

	/** The synthesizer itself; its isSpeaking is true only while an utterance sounds. */
	public SpeechSynthesizer getSpeecher() {
		return mSynthesizer;
	}

	/** Releases the synthesizer; the next getInstance makes a new one. */
	public void closeRes() {
		stopSpeech();
		mSynthesizer.destroy();
		synchronized (SpeechManager.class) {
			sInstance = null;
		}
	}
}
