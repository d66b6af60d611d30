/*
 * Pairs a points score with a level name.
 */
package com.daltezo.bean;

/** 积分等级 **/
public class MyLevel {
	/** 积分 **/
	public int score;
	/** 等级名称 **/
	public String level;

	public MyLevel(int score, String level) {
		this.score = score;
		this.level = level;
	}
}
