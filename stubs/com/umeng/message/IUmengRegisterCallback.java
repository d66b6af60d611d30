/*
 * Stand-in for com.umeng.message.IUmengRegisterCallback of the Umeng push SDK (no registry serves
 * it): the answer to PushAgent.register.
 */
package com.umeng.message;

public interface IUmengRegisterCallback {
	public void onSuccess(String deviceToken);

	public void onFailure(String s, String s1);
}
