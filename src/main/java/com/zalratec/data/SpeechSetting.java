/*
 * Serializable read-aloud options: speed, volume and pitch default to 50, timer to 0, and voicer
 * to a fixed name.
 */
package com.zalratec.data;

import java.io.Serializable;

public class SpeechSetting implements Serializable{

	private static final long serialVersionUID = 1L;
	/**
	 * 朗读速度
	 */
	public int speed=50;
	/**
	 * 朗读音量
	 */
	public int volume=50;
	/**
	 * 朗读发音人
	 */
	public String voicer="xiaoyan";
	/**
	 * 定时
	 */
	public int timer;
	/**
	 * 音调
	 */
	public int pitch=50;
}
