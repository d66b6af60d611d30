/*
 * Gathers the string keys for reader settings and chapter-subscription records in one place, so
 * callers share a constant instead of repeating the literal. Matching depends on the string
 * values, not on the constant names. The values mix styles, such as isVolumeControl and ReaderSave
 * beside snake_case keys, and editing a value changes the key itself.
 */
package com.zalratec.data;

public class ReadConfigs {
	public static final String ReaderVolume = "isVolumeControl";
	public static final String ReaderAutoFlip = "reader_auto_flip";
	public static final String ReaderAutoFlipPosition = "reader_auto_flip_position";
	public static final String ReaderScreenSavers = "reader_screen_savers";
	public static final String ReaderScreenSaversPosition = "reader_screen_savers_position";
	public static final String ReaderCut = "reader_cut";
	public static final String ReaderSave = "ReaderSave";
	public static final String ReaderRowSpace = "reader_font_row_space";
	public static final String SpeedchSetting = "speech_setting";
	/**
	 * 章节订阅方式
	 */
	public static final String CHAPTER_BUY_TYPE = "chapter_buy_type";
	/**
	 * 章节类型
	 */
	public static final String CHAPTER_TYPE = "chapter_type";
	/**
	 * 已读章节总量
	 */
	public static final String CHAPTER_NUM = "chapter_num";
	/**
	 * 已读章节价格总量
	 */
	public static final String CHAPTER_PRICE = "chapter_price";
	/**
	 * 订阅章节到哪一章节了
	 */
	public static final String CHAPTER_NAME = "chapter_name";
	/**
	 * 订阅类型
	 */
	public static final String CHAPTER_FINISH_TYPE = "chapter_finish_type";
}
