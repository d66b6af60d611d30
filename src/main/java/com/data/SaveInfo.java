/*
 * Plain holder of saved login values, all public fields with no logic.
 */
package com.data;

/**保存的登陆信息**/
public class SaveInfo {
	public String token;
	public String userid;
	public String uername;
	public String screenW;
	public String screenH;
	public boolean iscompleteinfo;
}
