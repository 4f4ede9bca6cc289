/*
 * Wraps one JSON object, either parsed from text or handed in ready-made, and reads string values
 * from it by key. With the text constructor, isValue must run first because only it fills mJson.
 * toMap also needs setJsonParagm, whose callback supplies the keys to copy.
 */
package com.belveria.myactivity;

import android.util.Log;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BelveRiaJson {

	private String TAG = "belveriaJson";
	private String text_json;
	private JSONObject mJson;

	private EasyGetJson mInterface;
	private String[] paragm;

	public BelveRiaJson(String text_json) {
		this.text_json = text_json;
	}

	public BelveRiaJson(JSONObject j) {
		this.mJson = j;
	}

	/**
	 * 判断json是否正常
	 */
	public boolean isValue() {
		boolean tag = false;
		try {
			mJson = new JSONObject(text_json);
			tag = true;
		} catch (JSONException e) {
			tag = false;
		}
		return tag;
	}

	/**
	 * 根据key值返回value
	 */
	public String getValueByKey(String key) {
		String value = "";
		try {
			Log.i(TAG, "获取的key:" + key);
			// getString throws for a missing key, so the caller gets "" instead of an exception.
			value = mJson.getString(key);
		} catch (JSONException e) {
			Log.i(TAG, "获取的key:" + key);
		}
		return value;
	}

	/**
	 * 返回hashmap
	 */
	public HashMap<String, String> toMap() {
		paragm = mInterface.getParagm();
		HashMap<String, String> data = new HashMap<String, String>();
		for (int i = 0; i < paragm.length; i++) {
			Log.i(TAG, "获取的行名称： " + paragm[i]);
			data.put(paragm[i], getValueByKey(paragm[i]));
		}

		return data;
	}

	public void setJsonParagm(EasyGetJson e) {
		this.mInterface = e;
	}

	public static interface EasyGetJson {
		String[] getParagm();
	}
}
