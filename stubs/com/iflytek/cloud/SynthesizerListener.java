/*
 * Stand-in for com.iflytek.cloud.SynthesizerListener of the iFlytek speech SDK (speech synthesis
 * service; no registry serves it). It declares exactly the methods the app implements (without
 * @Override). onCompleted gets null when the text was spoken to the end.
 */
package com.iflytek.cloud;

import android.os.Bundle;

public interface SynthesizerListener {
	public void onSpeakBegin();

	public void onSpeakPaused();

	public void onSpeakResumed();

	public void onBufferProgress(int percent, int beginPos, int endPos, String info);

	public void onSpeakProgress(int percent, int beginPos, int endPos);

	public void onCompleted(SpeechError error);

	public void onEvent(int eventType, int arg1, int arg2, Bundle obj);
}
