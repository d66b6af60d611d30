/*
 * Stand-in for com.umeng.message.entity.UMessage of the Umeng push SDK (no registry serves it):
 * a pushed message; only its custom text is kept.
 */
package com.umeng.message.entity;

public class UMessage {
	public String custom;
}
