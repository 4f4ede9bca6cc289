/*
 * Base activity for a pull-to-refresh list that pages through JSON from a server. A subclass
 * passes a BelveRiaList to setData, which copies the URL, the item keys, the two POST names and
 * the paging key, then calls initData to start the first load. Each load runs Thread_GetList in
 * the background: it builds POST pairs from the session id and lastValueTime, stores the response
 * in result_list, and sends its request type to handler on the main thread. The handler checks the
 * status with judgeResult, appends rows to arraylist with setArrayList, and hands the list back to
 * the BelveRiaList to bind or extend. Only one load thread runs at a time.
 */
package com.belveria.utils;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.ab.util.AbToastUtil;
import com.ab.view.pullview.AbPullToRefreshView;
import com.belveria.R;
import com.belveria.myactivity.BelveRiaJson;
import com.belveria.myinterface.TopicListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 下拉列表样式工具类
 */
public class BelveRiaListUtilActivity extends Activity implements AbPullToRefreshView.OnFooterLoadListener, TopicListView,BelveRiaJson.EasyGetJson,AbPullToRefreshView.OnHeaderRefreshListener{

	private String TAG = "list_util_act";
	
	private AbPullToRefreshView mAbPullToRefreshView;// 下拉上拉的view
	private ListView mListView;// 里面显示的数据

	/**
	 * Rows gathered across pages; the worker thread replaces it with a new list for first or
	 * refresh loads, while more-loads append to it.
	 */
	public ArrayList<Map<String, String>> arraylist;
	
	
	/**
	 * Last status set by judgeResult: nodata, lack, OK, or "" before any reply; onFooterLoad reads
	 * it to decide whether another page may be asked for.
	 */
	private String mStatus;// 存储是否是最后一页
	private ImageView iv_no;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Callbacks the subclass supplies: the URL, the JSON keys read from each item, the two POST
	 * names (session id first, paging value second), the key whose value in the last row pages the
	 * next request, the empty-list picture, and the adapter binding.
	 */
	public interface BelveRiaList{ 
		
		public BaseAdapter getSAdapter();
		public void setGetInfo();
		public String setUrl();
		public String[] setPJson();
		public String[] setPPost();
		public String setlastKey();
		public int getEmptyPic();
		public void setSadapter(ListView listview, ArrayList<Map<String, String>> list);
		public ListView getListView(ListView mlistView);
	}
	private BelveRiaList sInterface;
	
	private String[] paragm_json;
	private String[] paragm_post;
	private String lastkey;
	private String url;

	/**
	 * Uses findViewById, so the layout holding these ids must already be set on the activity
	 * before setData runs.
	 */
	public void initData() {

		mStatus = "";

		// An unstarted Thread reports isAlive false, so the first startMyThread call always
		// launches its runnable.
		myThread = new Thread();

		startMyThread(new Thread_GetList(UrlData.DATA_REFRESH));

		iv_no = (ImageView) findViewById(R.id.sliding_list_iv_nomessage);

		mAbPullToRefreshView = (AbPullToRefreshView) findViewById(R.id.mPullRefreshView);

		mListView = (ListView) mAbPullToRefreshView
				.findViewById(R.id.mlist);
		// 设置监听器
		mAbPullToRefreshView.setOnHeaderRefreshListener(this);
		mAbPullToRefreshView.setOnFooterLoadListener(this);
	}
	private Thread myThread;

	/**
	 * Example: if a pull-down arrives while a more-load is still running, no new request is sent
	 * and both refresh bars are collapsed, so the user must pull again.
	 */
	private void startMyThread(Runnable runnable) {// 启动一个线程
		if (!myThread.isAlive()) {

			myThread = new Thread(runnable);

			myThread.start();
		} else {// 上一个线程还没结束，这次不发出：收起下拉或上拉的刷新条

			mAbPullToRefreshView.onHeaderRefreshFinish();

			mAbPullToRefreshView.onFooterLoadFinish();
		}
	}

	/**
	 * Written by the worker thread and read by handler only after the worker's message arrives, so
	 * the handler sees the finished response.
	 */
	private String result_list;// 获得的json串
	/**
	 * Built on the thread that creates the activity, so handleMessage and its view updates run on
	 * the main thread.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Pull-down result. On nodata, arraylist is the empty list the worker made, so binding
			// it clears the rows before the empty picture shows.
			case UrlData.DATA_FIRST:// 获得数据，并放到mListView里面

				if (judgeResult(result_list)) {

					iv_no.setVisibility(View.GONE);

					setArrayList(getJson());

					setMyAdapter();
				} else if (mStatus.equals(UrlData.STATUS_NODATA)) {// 刷新后没有数据了：清空列表，显示空列表图片

					setMyAdapter();

					iv_no.setVisibility(View.VISIBLE);

					iv_no.setImageResource(sInterface.getEmptyPic());
				}

				mAbPullToRefreshView.onHeaderRefreshFinish();

				break;

			// Later page: rows are appended and setGetInfo tells the subclass to refresh its
			// adapter; a lack reply still appends the rows it carries.
			case UrlData.DATA_MORE:
				if (judgeResult(result_list)) {

					setArrayList(getJson());

					setMoreInfo();

				} else {

					AbToastUtil.showToast(BelveRiaListUtilActivity.this, "没有数据了");
				}

				mAbPullToRefreshView.onFooterLoadFinish();

				break;

			// Initial load from initData; no refresh bar was pulled, so none is closed here.
			case UrlData.DATA_REFRESH:

				Log.i(TAG, "收到消息第一次消息");

				if (judgeResult(result_list)) {
					
					iv_no.setVisibility(View.GONE);

					setArrayList(getJson());

					setMyAdapter();
				} else {
					iv_no.setVisibility(View.VISIBLE);
					
					iv_no.setImageResource(sInterface.getEmptyPic());
				}

				break;
			case UrlData.DATA_DELETE:

				break;
			}
		};
	};

	/**
	 * Value of lastkey in the final row of the newest page, sent as the second POST value; "0" for
	 * first and refresh loads.
	 */
	private String lastValueTime;

	@Override
	public boolean judgeResult(String result) {

		boolean finish = false;
		try {

			JSONObject j = new JSONObject(result_list);

			String status = j.getString("status");
			if (status.equals(UrlData.STATUS_NODATA)) {// 第一个页面就没消息

				mStatus = UrlData.STATUS_NODATA;

			} else if (status.equals(UrlData.STATUS_OK)) {// 都有

				finish = true;

				mStatus = UrlData.STATUS_OK;

			} else if (status.equals(UrlData.STATUS_LACK)) {// 末尾没消息

				finish = true;

				mStatus = UrlData.STATUS_LACK;

			} else {
				AbToastUtil.showToast(this, "解析信息失败");
			}

		} catch (JSONException e) {
			AbToastUtil.showToast(this, "解析信息失败");
		}
		return finish;
	}
	@Override
	public void setArrayList(JSONObject json) {

		try {

			JSONArray array = json.getJSONArray("info");
			Log.i(TAG, "获得的jsonarray: "+array.toString());

			for (int i = 0; i < array.length(); i++) {

				BelveRiaJson mActList = new BelveRiaJson(array.getJSONObject(i));

				mActList.setJsonParagm(this);

				Map<String, String> map = mActList.toMap();
				
				Log.i(TAG, "单独的map:"+map.toString());
				arraylist.add(map);

				// An empty "info" array leaves lastValueTime unchanged.
				if (i == array.length() - 1) {
					
					lastValueTime = map.get(lastkey);
				}

			}

		} catch (JSONException e) {
			Log.i(TAG, "设置的时候报错setArrayList");
			AbToastUtil.showToast(this, "解析信息失败");
		}
		Log.i(TAG, "设置了array:"+arraylist.toString());
	}

	@Override
	public void setMyAdapter() {
		
		sInterface.setSadapter(mListView, arraylist);
	}

	@Override
	public JSONObject getJson() {
		JSONObject jo = null;
		try { 
			
			Log.i(TAG, "得到的json:"+result_list);
			
			jo = new JSONObject(result_list);
			
		} catch (JSONException e) {
			AbToastUtil.showToast(this, "解析信息失败");

			jo = null;
		}
		return jo;
	}

	@Override
	public void setMoreInfo() {
		
		sInterface.setGetInfo();
	}

	@Override
	public void getPargm() {
		array_pargm.clear();

		String sessionid = UserUtil.getSessionId(this);
		
		array_pargm.add(new BasicNameValuePair(paragm_post[0], sessionid));
		array_pargm.add(new BasicNameValuePair(paragm_post[1], lastValueTime));
		
		Log.i(TAG, "设置参数："+array_pargm.toString());
	}

	@Override
	public String[] getParagm() {
		return paragm_json;
	}
	
	private final class Thread_GetList implements Runnable {// 用来启动启动线程

		private int type;

		private Thread_GetList(int type) {
			this.type = type;
		}

		@Override
		public void run() {

			Log.i(TAG, "开始启动线程：标签为：" + type);
			result_list = new String();

			// Resetting here makes the reply replace the list, and the server receives "0" as the
			// paging value.
			if (type == UrlData.DATA_FIRST || type == UrlData.DATA_REFRESH) {
				lastValueTime = "0";
				arraylist = new ArrayList<Map<String, String>>();
			}

			getPargm();
			
			result_list = GetPostUtil.getJsonConnection(url,array_pargm);

			Log.i(TAG, "连接网络完毕:" + result_list);
			
			// The request type becomes msg.what, so the handler takes the matching branch.
			handler.sendEmptyMessage(type);
		}

	}

	public void setData(BelveRiaList inter){
		
		sInterface = inter;
		
		url = sInterface.setUrl();
		paragm_json = sInterface.setPJson();
		paragm_post = sInterface.setPPost();
		lastkey = sInterface.setlastKey();
		
		initData();
	}
	
	@Override
	public void onHeaderRefresh(AbPullToRefreshView view) {// 下拉刷新

		startMyThread(new Thread_GetList(UrlData.DATA_FIRST));
	}

	@Override
	public void onFooterLoad(AbPullToRefreshView view) {

		if (!mStatus.equals(UrlData.STATUS_LACK) && !mStatus.equals(UrlData.STATUS_NODATA)) {

			startMyThread(new Thread_GetList(UrlData.DATA_MORE));

		} else {
			
			mAbPullToRefreshView.onFooterLoadFinish();
			AbToastUtil.showToast(this, "没有数据了");
		}
	}

	/**
	 * Umeng analytics session tracking is paired across onPause and onResume.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		MobclickAgent.onPause(getApplicationContext());
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		MobclickAgent.onResume(getApplicationContext());
	}
}
