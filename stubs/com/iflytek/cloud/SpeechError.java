/*
 * Stand-in for com.iflytek.cloud.SpeechError of the iFlytek speech SDK (no registry serves it):
 * why an utterance ended early. The text is shown to the user as it is.
 */
package com.iflytek.cloud;

public class SpeechError {
	private final int errorCode;
	private final String description;

	public SpeechError(int errorCode, String description) {
		this.errorCode = errorCode;
		this.description = description;
	}

	/** The description, with the error code after it when withCode is true. */
	public String getPlainDescription(boolean withCode) {
		return withCode ? description + "（错误码：" + errorCode + "）" : description;
	}
}
