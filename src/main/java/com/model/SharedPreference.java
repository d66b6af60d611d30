/*
 * Reads and writes two private SharedPreferences files: one base-data JSON object stored as a
 * string, and a first-use flag. commit writes each change synchronously.
 */
package com.model;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public class SharedPreference {
	public void saveBaseData(Context context, JSONObject baseData) {
		SharedPreferences settings = context.getSharedPreferences("saveBaseData", 0);
		SharedPreferences.Editor editor = settings.edit();

		// A null object clears the whole saveBaseData file rather than storing an empty value.
		if (baseData == null) {
			editor.clear();
			editor.commit();
		} else {
			editor.putString("baseData", baseData.toString());
			editor.commit();
		}
	}

	public JSONObject getBaseData(Context context) {
		SharedPreferences settings = context.getSharedPreferences("saveBaseData", 0);

		JSONObject baseData = null;

		// If nothing is stored or the text does not parse, the catch leaves baseData null and an
		// empty JSONObject is returned, so callers never get null.
		try {
			baseData = new JSONObject(settings.getString("baseData", null));
		} catch (Exception e) {

			e.printStackTrace();
		}

		if (baseData == null) {
			baseData = new JSONObject();
		}

		return baseData;
	}

	public void setFirstUse(Context context, boolean isFirstUse) {
		SharedPreferences settings = context.getSharedPreferences("FirstUse", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("firstUse", isFirstUse);
		editor.commit();
	}

	public boolean getIsFirstUse(Context context) {
		SharedPreferences settings = context.getSharedPreferences("FirstUse", 0);

		// Reads true until setFirstUse has stored a value.
		boolean isFirstUse = settings.getBoolean("firstUse", true);

		return isFirstUse;
	}
}
