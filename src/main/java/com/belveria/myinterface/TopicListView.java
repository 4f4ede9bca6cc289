/*
 * Declares the contract for a paged list screen: build request parameters, check the response
 * text, read the JSON, fill the list, set up pull-to-refresh and attach an adapter, with three
 * status messages.
 */
package com.belveria.myinterface;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public interface TopicListView {
	/**
	 * Interface fields are implicitly static and final, so every implementer shares this one list;
	 * the reference is fixed but its contents can change.
	 */
	ArrayList<BasicNameValuePair> array_pargm = new ArrayList<BasicNameValuePair>();
	
	
	public String ERROR="解析信息失败";
	public String FINISH="加载完毕";
	public String NODATA="没有数据了";
	
	
	
	/***设置请求参数
	 */
	public abstract void getPargm();
	
	
	

	/**根据请求结果，做出相应的设置
	 * @param result
	 * @return
	 */
	boolean judgeResult(String result);
	
	
	/**获取json
	 * @return
	 */
	public JSONObject getJson();
	
	
	/**设置listview上拉、下拉的更新
	 */
	public void setMoreInfo();
	
	/**设置数组最大和最小元素
	 * @param json
	 */
	public void setArrayList(JSONObject json);
	
	/**设置 适配器
	 * 
	 */
	public void setMyAdapter();
	
	
}
