/*
 * Shows the topic list with pull-to-refresh at the top and load-more at the bottom. Each load runs
 * Thread_GetList on a worker thread, which sends the sessionId and lastThemeTime parameters,
 * stores the server reply in jsontext and posts its type to the handler; the handler then parses
 * jsontext on the main thread. Type 1 is the first load, type 2 appends the next page and type 3
 * refreshes the list. Successful first loads and refreshes save the reply in the users preferences
 * under belveriaJson, and that cache serves as the list when the device is offline or a first load
 * reports a network failure.
 */
package com.belveria.chat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.ab.util.AbToastUtil;
import com.ab.view.pullview.AbPullToRefreshView;
import com.belveria.R;
import com.belveria.myinterface.TopicListView;
import com.belveria.topic.ArticleDetailActivity;
import com.belveria.ui.LoadDialog;
import com.belveria.utils.GetPostUtil;
import com.belveria.utils.UserUtil;
import com.belveria.utils.UrlData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 帖子列表界面适配器，横滑首页
 * 
 */
public class TopicListFragment extends ListFragment implements
		TopicListView, AbPullToRefreshView.OnFooterLoadListener,
		AbPullToRefreshView.OnHeaderRefreshListener {

	private static String tag = "listtopic";
	/**
	 * Shared between the worker, which writes the reply, and the handler, which reads it after the
	 * worker's message arrives.
	 */
	private String jsontext = "";
	/**
	 * Paging cursor sent to the server: "0" for a first load or refresh, otherwise the
	 * lastUpdateTime of the last info item parsed by setArrayList.
	 */
	private String lastThemeTime = "";
	/** Handler对象 实现线程跟新view */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A load that ends after the screen has gone has nothing left to show.
			if (!isAdded()) {
				return;
			}
			switch (msg.what) {
				case 1: {
					Log.i(tag, "这是第一次加载");
					dialog.dismiss();
					if (judgeResult(jsontext)) {
						// A first load starts a fresh list: top items go in first, then the
						// regular info items after them.
						arraylist = new ArrayList<Map<String, String>>();
						setTopInfo();
						setArrayList(getJson());
						setMyAdapter();
						setShared();
					}
					// The failure reply checked in judgeResult, {"status":"网络连接出现异常"}, holds this
					// phrase at index 11, after the opening brace, so the > 0 test passes and the
					// cached list is shown instead.
					if (jsontext.indexOf("网络连接") > 0) {
						jsontext = shared.getString("belveriaJson", "");
						if (jsontext.length() > 0) {
							setArrayList(getJson());
							setMyAdapter();
						}
					}
					break;
				}
				case 2: {
					// New items are appended to the same arraylist the adapter holds; the footer
					// spinner is stopped whether or not the page parsed.
					if (judgeResult(jsontext)) {
						setArrayList(getJson());
						setMoreInfo();
					}
					mpullview.onFooterLoadFinish();
					break;
				}
				case 3: {
					if (judgeResult(jsontext)) {
						arraylist = new ArrayList<Map<String, String>>();
						setTopInfo();
						setArrayList(getJson());
						setMyAdapter();
						setShared();
					}
					mpullview.onHeaderRefreshFinish();
					break;
				}
			}
			// Between loads jsontext is the cached list again, not a failed reply or a next page,
			// so onDestroy saves no such text over it.
			jsontext = shared.getString("belveriaJson", "");
		};
	};
	/**
	 * Last status from judgeResult. A value of lack or nodata means there is no further page, and
	 * onFooterLoad checks this before starting a load.
	 */
	private String mStatus;
	private TopicListAdapter adapter;
	private ArrayList<Map<String, String>> arraylist;
	private LoadDialog dialog;
	private AbPullToRefreshView mpullview;
	private ListView mListView;
	private SharedPreferences shared;
	private Thread MyThread;

	@Override
	public void onStart() {
		super.onStart();
		mpullview = (AbPullToRefreshView) getView().findViewById(
				R.id.topic_mPullRefreshView);
		mListView = getListView();
		mpullview.setOnHeaderRefreshListener(this);
		mpullview.setOnFooterLoadListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		shared = getActivity().getSharedPreferences("users",
				Context.MODE_PRIVATE);
		arraylist = new ArrayList<Map<String, String>>();
		mStatus = "";
		// An unstarted placeholder thread, so startMyThread's isAlive check is false for the first
		// load.
		MyThread = new Thread();
		if (GetPostUtil.isConnect(getActivity().getApplicationContext())) {
			Log.i(tag, "开启线程");
			dialog = new LoadDialog(getActivity(), "正在加载。。。", R.drawable.load);
			dialog.show();
			startMyThread(new Thread_GetList(1));
		} else {
			// When offline, the cached reply goes through the refresh path (type 3), which
			// rebuilds the list from it.
			jsontext = shared.getString("belveriaJson", "");
			Log.i(tag, "没有网络，加载json:" + jsontext);
			handler.sendEmptyMessage(3);
		}
		View view = inflater.inflate(R.layout.chat_topic_fragment, container, false);
		return view;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Positions map directly onto arraylist, which holds top items before regular ones in the
		// same order as the adapter's rows.
		String themeId = arraylist.get(position).get("themeId").toString();
		String title = arraylist.get(position).get("title").toString();
		Intent intent =new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putString("themeId", themeId);
		intent.putExtras(bundle);
		intent.setClass(getActivity(), ArticleDetailActivity.class);
		startActivity(intent);
	}

	private final class Thread_GetList implements Runnable {
		private int type = 0;

		private Thread_GetList(int x) {
			type = x;
		}

		@Override
		public void run() {
			jsontext = new String();
			// Types 1 and 3 restart from the newest topics; type 2 keeps the cursor left by the
			// previous page.
			if (type == 1 || type == 3) {
				lastThemeTime = "0";
				Log.i(tag, "第一次和刷新");
			}
			getPargm(); 
			// A blocking network call on this worker thread; the handler receives the type only
			// once the reply is in jsontext.
			jsontext = GetPostUtil.getJsonConnection(UrlData.URL_LIST_FIRST, array_pargm);
			Message msg = new Message();
			msg.what = type; 
			handler.sendMessage(msg);
		}
	}

	/**
	 * 开启尝试更新列表的线程
	 */
	private void startMyThread(Runnable r) {
		// Only one load runs at a time: a request made while a load is running is logged and
		// dropped.
		if (MyThread.isAlive()) {
			Log.i(tag, "线程还在运行中，不能再次加载");
		} else {
			MyThread = new Thread(r);
			MyThread.start(); // 启动线程
		}
	}

	private void showToast(String info) {
		Toast.makeText(getActivity(), info, Toast.LENGTH_SHORT).show();
	}

	@Override
	public boolean judgeResult(String result) {
		// Returns true for OK and lack, both of which carry topics. nodata and the network-failure
		// reply show a toast and return false, as does text that is not JSON.
		Log.i(tag, "返回的结果:" + result);
		try {
			JSONObject jsonA = new JSONObject(result);
			String statusA = jsonA.getString("status");
			if (statusA.equals("nodata")) {
				showToast("没有数据了");
				mStatus = "nodata";
			} else if (statusA.equals("OK")) {
				mStatus = "OK";
				return true;
			} else if (statusA.equals("lack")) {
				mStatus = "lack";
				return true;
			} else if (result.equals("{\"status\":\"网络连接出现异常\"}")) {
				showToast("连接网络失败");
			}
		} catch (JSONException e) {
			Log.e(tag, "返回的信息不是json时:" + result);
		}
		return false;
	}

	@Override
	public void setArrayList(JSONObject jsontest) {
		try {
			// Appends and never clears; callers reset arraylist first when the list should start
			// over.
			JSONArray mjsonarray = jsontest.getJSONArray("info");
			for (int i = 0; i < mjsonarray.length(); i++) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("tagSelf", mjsonarray.getJSONObject(i).getString("tagSelf"));
				map.put("isImage", mjsonarray.getJSONObject(i).getString("isImage"));
				map.put("reply", mjsonarray.getJSONObject(i).getString("reply"));
				map.put("themeId", mjsonarray.getJSONObject(i).getString("themeId"));
				map.put("title", mjsonarray.getJSONObject(i).getString("title"));
				map.put("nickName", mjsonarray.getJSONObject(i).getString("nickName"));
				map.put("schoolIdId",mjsonarray.getJSONObject(i).getString("schoolIdId"));
				map.put("lastUpdateTime", mjsonarray.getJSONObject(i).getString("lastUpdateTime"));
				arraylist.add(map);
				if (i == mjsonarray.length() - 1) {
					// The last item's time becomes the cursor for the next page.
					lastThemeTime = mjsonarray.getJSONObject(i).getString("lastUpdateTime");
				}
			}
		} catch (JSONException e) {
			showToast("解析信息失败");
		}
	}

	@Override
	public void setMyAdapter() {
		adapter = new TopicListAdapter(getActivity(), arraylist,R.layout.model_chat_topic);
		mListView.setAdapter(adapter);
	}

	@Override
	public void getPargm() {
		// Rebuilt on each load, so the request carries only the current session and cursor.
		array_pargm.clear();
		String sessionId = UserUtil.getSessionId(getActivity());
		array_pargm.add(new BasicNameValuePair("sessionId", sessionId));
		array_pargm.add(new BasicNameValuePair("lastThemeTime", lastThemeTime));
		Log.i(tag, "参数为：" + array_pargm.toString());
	}

	@Override
	public JSONObject getJson() {
		JSONObject json = null;
		try {
			json = new JSONObject(jsontext);
		} catch (JSONException e) {
			Log.e(tag, "获取的 JSON 错误了");
			showToast("解析信息失败");
		}
		return json;
	}

	@Override
	public void setMoreInfo() {
		// A first load that failed made no adapter.
		if (adapter == null) {
			setMyAdapter();
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A load still running has emptied jsontext.
		if (!MyThread.isAlive()) {
			setShared();
		}
	}
	
	public void setShared() {
		SharedPreferences.Editor mEditor = shared.edit();
		mEditor.putString("belveriaJson", jsontext);
		mEditor.commit();
		Log.i(tag, "保存json: "+jsontext);
	}

	/**
	 * 刷新加载
	 */
	@Override
	public void onHeaderRefresh(AbPullToRefreshView view) {
		startMyThread(new Thread_GetList(3));
	}

	/**
	 * 更新加载
	 */
	@Override
	public void onFooterLoad(AbPullToRefreshView view) {
		// lack or nodata from the last reply means the server has nothing past this page, so the
		// footer closes at once.
		if (mStatus.equals("lack") || mStatus.equals("nodata")) {
			mpullview.onFooterLoadFinish();
			AbToastUtil.showToast(getActivity(), "没有数据了");
		} else {
			startMyThread(new Thread_GetList(2));
		}
	}
	
	private void setKeyTopInfo(JSONObject jsontest,String key) {
		try {
			// Adds each item of the named array to arraylist; a missing key is only logged, so a
			// reply without top items still loads.
			JSONArray mjsonarray = jsontest.getJSONArray(key);
			Log.i(tag,"获取的"+key+"的jsontest"+mjsonarray.toString());
			if (mjsonarray.length() > 0) {
				for (int i = 0; i < mjsonarray.length(); i++) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("tagSelf",mjsonarray.getJSONObject(i).getString("tagSelf"));
					map.put("isImage",mjsonarray.getJSONObject(i).getString("isImage"));
					map.put("reply", mjsonarray.getJSONObject(i).getString("reply"));
					map.put("themeId", mjsonarray.getJSONObject(i).getString("themeId"));
					map.put("title", mjsonarray.getJSONObject(i).getString("title"));
					map.put("nickName",mjsonarray.getJSONObject(i).getString("nickName"));
					map.put("schoolIdId",mjsonarray.getJSONObject(i).getString("schoolIdId"));
					map.put("lastUpdateTime",mjsonarray.getJSONObject(i).getString("lastUpdateTime"));
					arraylist.add(map);
				}
			}
		} catch (JSONException e) {
			Log.e(tag,"获取置顶信息出现了异常");
		}
	}
	
	private void setTopInfo() {
		try {
			JSONObject jsontest = new JSONObject(jsontext);
			// topAreaInfo items come before topInfo items, and both come ahead of the regular
			// list.
			setKeyTopInfo(jsontest, "topAreaInfo");
			setKeyTopInfo(jsontest, "topInfo");
		} catch (JSONException e) {
			Log.i(tag, "没有置顶的贴子");
		}
	}
}
