/*
 * Stand-in for com.umeng.socialize.UMShareListener of the Umeng social SDK (share service; no
 * registry serves it), in the SDK version the app was written for: three callbacks, no onStart.
 */
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

public interface UMShareListener {
	public void onResult(SHARE_MEDIA platform);

	public void onError(SHARE_MEDIA platform, Throwable t);

	public void onCancel(SHARE_MEDIA platform);
}
