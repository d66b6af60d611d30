/*
 * Stand-in for com.umeng.socialize.media.UMImage of the Umeng social SDK (share service; no
 * registry serves it): an image to share, given by address. Nothing is shared here, so it keeps
 * nothing.
 */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
	public UMImage(Context context, String imageUrl) {
	}
}
