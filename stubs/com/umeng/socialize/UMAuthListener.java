/*
 * Stand-in for com.umeng.socialize.UMAuthListener of the Umeng social SDK (sign-in service; no
 * registry serves it), in the SDK version the app was written for: three callbacks, no onStart.
 */
package com.umeng.socialize;

import java.util.Map;

import com.umeng.socialize.bean.SHARE_MEDIA;

public interface UMAuthListener {
	public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data);

	public void onError(SHARE_MEDIA platform, int action, Throwable t);

	public void onCancel(SHARE_MEDIA platform, int action);
}
