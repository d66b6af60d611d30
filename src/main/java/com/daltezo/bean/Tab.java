/*
 * Serializable descriptor for one home-screen tab fragment: a title, the icon resource ids for the
 * selected and unselected states, and a key-value map passed to the fragment. A static list holds
 * the tab set shared by all callers, and the static accessors read and replace it.
 */
package com.daltezo.bean;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

/**
 * 首页fragMentTahbar 使用的分栏Tab封装类
 */
@SuppressWarnings("serial")
public class Tab implements Serializable {
	/**
	 * Only the parameter map is set here, so title stays null and both icon ids stay 0.
	 */
	public Tab(HashMap<String, Object> parmas) {
		this.parmas = parmas;
	}

	/** fragMent 标题 **/
	private String title;
	/** fragMent 选中后的图标 **/
	private int selectedIconId;
	/** fragMent 未选中时的图标 **/
	private int unSelectediconId;

	/** fragMent 传递的键值对参数 **/
	private HashMap<String, Object> parmas;

	/**
	 * Static, so one list is shared across the whole process and is not part of any Tab's
	 * serialized state.
	 */
	private static List<Tab> tabs;

	public Tab(String title, HashMap<String, Object> parmas) {
		this.title = title;
		this.parmas = parmas;
	}

	public Tab(String title, int id, int selectedIconId, int unSelectediconId,
			HashMap<String, Object> parmas) {
		super();
		this.title = title;
		this.selectedIconId = selectedIconId;
		this.unSelectediconId = unSelectediconId;
		this.parmas = parmas;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getSelectedIconId() {
		return selectedIconId;
	}

	public void setSelectedIconId(int selectedIconId) {
		this.selectedIconId = selectedIconId;
	}

	public int getUnSelectediconId() {
		return unSelectediconId;
	}

	public void setUnSelectediconId(int unSelectediconId) {
		this.unSelectediconId = unSelectediconId;
	}

	public HashMap<String, Object> getParmas() {
		return parmas;
	}

	public void setParmas(HashMap<String, Object> parmas) {
		this.parmas = parmas;
	}

	public static List<Tab> getTabs() {
		return tabs;
	}

	public static void setTabs(List<Tab> tabs) {
		Tab.tabs = tabs;
	}
}
