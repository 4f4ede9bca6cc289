/*
 * Parses a JSON text into one object and copies a fixed set of keys into a map of strings, using
 * "" for any key that is missing. isValue must succeed before getValueByKey or toMap, because only
 * isValue fills mJson.
 */
package com.belveria.myactivity;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ListActActivity{
	
	private String text_json;
	private JSONObject mJson;
	private final String[] paragm =  {
			"activityRootId_id",
			"userIdAvatar",
			"countLike",
			"content",
			"commitDate",
			"userId_id",
			"activityId",
			"parentId",
			"nickName"
	};
	
	public ListActActivity(String text_json){
		this.text_json = text_json;
	}
	
	/**
	 * 判断json是否正常
	 */
	public boolean isValue(){
		boolean tag = false;
		try {
			mJson = new JSONObject(text_json);
			tag =  true;
		} catch (JSONException e) {
			tag = false;
		}
		return tag;
	}
	
	/**
	 * 根据key值返回value
	 */
	public String getValueByKey(String key){
		String value = "";
		try {
			value =  mJson.getString(key);
		} catch (JSONException e) {
		}
		return value;
	}
	
	/**
	 * 返回hashmap
	 */
	public HashMap<String, String> toMap(){
		HashMap<String, String> data = new HashMap<String, String>();
		// Every key in paragm gets an entry, so the map always holds nine entries.
		for(int i=0;i<paragm.length;i++){
			data.put(paragm[i], getValueByKey(paragm[i]));
		}
		
		return data;
	}
}
