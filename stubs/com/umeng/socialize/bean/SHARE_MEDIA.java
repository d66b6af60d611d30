/*
 * Stand-in for com.umeng.socialize.bean.SHARE_MEDIA of the Umeng social SDK (share and sign-in
 * service; no registry serves it): the platforms the app names.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	QQ, WEIXIN, WEIXIN_CIRCLE, SINA
}
