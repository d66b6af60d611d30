package com.model;

/**
 * 记录自动登录信息
 * @ClassName: AutoLoginInfo
 *
 */
public class AutoLoginInfo {
	
	/**
	 * Plain holder with public fields; nothing validates or defaults them.
	 */
	public String name;
	
	public String pwd;
}
