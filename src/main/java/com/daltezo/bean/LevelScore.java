/*
 * Record of one reading-points operation and its time. The two constructors differ in which values
 * they fill: score, or the two coin counts.
 */
package com.daltezo.bean;

/** 读书积分对象 **/
public class LevelScore {
	/** 积分 **/
	public int score;
	/** 积分操作 **/
	public String operation;
	public String time;

	// 电子币，阅读币
	public int gCoin;
	public int eCoin;

	public LevelScore(String operation, int score, String time) {
		this.operation = operation;
		this.score = score;
		this.time = time;
	}

	/**
	 * score stays 0 here, just as gCoin and eCoin stay 0 in the other constructor.
	 */
	public LevelScore(String operation, String time, int gCoin, int eCoin) {
		this.operation = operation;
		this.time = time;
		this.gCoin = gCoin;
		this.eCoin = eCoin;
	}
}
