package com.belveria.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ab.util.AbDialogUtil;
import com.ab.util.AbToastUtil;
import com.ab.view.pullview.AbPullToRefreshView;
import com.belveria.R;
import com.belveria.data.UserDB;
import com.belveria.message.MessageActivity;
import com.belveria.myactivity.AddActActivity;
import com.belveria.myactivity.DetailActActivity;
import com.belveria.myactivity.ListActAdapter;
import com.belveria.myactivity.BelveRiaJson;
import com.belveria.myinterface.TopicListView;
import com.belveria.ui.LoadDialog;
import com.belveria.utils.GetPostUtil;
import com.belveria.utils.BelveRiaData;
import com.belveria.utils.UserUtil;
import com.belveria.utils.UrlData;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyActivityFragment extends ListFragment implements
		TopicListView, BelveRiaJson.EasyGetJson, AbPullToRefreshView.OnHeaderRefreshListener,
		AbPullToRefreshView.OnFooterLoadListener {

	private String TAG = "listAct";
	private ImageView iv_ring;
	private ImageView iv_add;
	private ImageView iv_type;
	private ListView mListView;
	private ListActAdapter mAdapter;

	private MyBroad2 receiver;

	private String result_list;
	private ArrayList<Map<String, String>> arraylist;
	private ArrayList<Map<String, String>> arraylist_off;

	private Map<String, String> mStatus; // 每个列表（official、personal）各自的加载状态
	private Thread myThread;
	private LoadDialog dialog;

	private Activity mActivity;
	private AbPullToRefreshView mpullview;
	private SharedPreferences shared;
	private String lastActivityTimeOff = "";
	private String lastActivityTime = "";
	private String state_ws = "official";

	private int click_position; // 点击位置
	private String result_open;

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BelveRiaData.REFRESH:// 获得数据后设置进Adapter
				if (judgeResult(result_list)) {
					setArrayList(getJson());
					setMyAdapter();
				}
				mpullview.onHeaderRefreshFinish();
				break;
			case BelveRiaData.LOADMORE:// 获得数据后添加到mAdapter
				if (judgeResult(result_list)) {
					setArrayList(getJson());
					setMoreInfo();
				} else {
					AbToastUtil.showToast(getActivity(), "没有数据了");
				}
				mpullview.onFooterLoadFinish();
				break;
			case BelveRiaData.FIRST:
				dialog.dismiss();
				if (judgeResult(result_list)) {
					setArrayList(getJson());
					setMyAdapter();
				}
				break;
			case BelveRiaData.OPEN_ACT:
				if (dialog.isShowing())
					dialog.dismiss();
				if (judgeResultOpen()) {
					Intent it = new Intent();
					it.putExtra("json", result_open);
					it.putExtra("twotitle", getTwoTitle());
					it.putExtra("title", getTitle());
					it.putExtra("imageurl", getImageUrl());
					it.putExtra("themeId", getThemeId());
					if (!state_ws.equals("personal")) {
						it.putExtra("isOfficial", true);
					} else {
						it.putExtra("isOfficial", false);
					}
					it.setClass(getActivity(), DetailActActivity.class);
					startActivity(it);
				}
			default:
				break;
			}
		};
	};

	/**
	 * 设置铃铛状态
	 * 
	 * @param b
	 *            是否显示表示新消息的铃铛
	 */
	private void setRing(boolean b) {
		if (b) {
			iv_ring.setBackgroundResource(R.drawable.chat_ring_new);
		} else {
			iv_ring.setBackgroundResource(R.drawable.chat_ring);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		registBro();
		return inflater.inflate(R.layout.activity, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivity = getActivity();
		shared = getActivity().getSharedPreferences("users", Context.MODE_PRIVATE);
		mStatus = new HashMap<String, String>();
		myThread = new Thread(); // 防止意外
		dialog = new LoadDialog(getActivity(), "正在加载。。。", R.drawable.load);
		dialog.show();
		startMyThread(new Thread_GetList(BelveRiaData.FIRST));

		mpullview = (AbPullToRefreshView) getView().findViewById(R.id.activity_mPullRefreshView);
		mListView = getListView();
		mListView.setDivider(null);
		mpullview.setOnHeaderRefreshListener(this);
		mpullview.setOnFooterLoadListener(this);
		initView();
		initEven();
	}

	private void startMyThread(Runnable mThread) {
		if (!myThread.isAlive()) {
			myThread = new Thread(mThread);
			myThread.start();
		} else { // 上一次加载还没结束，这次不发出：收起这次打开的加载框或刷新条
			if (dialog.isShowing()) {
				dialog.dismiss();
			} else {
				mpullview.onHeaderRefreshFinish();
				mpullview.onFooterLoadFinish();
			}
		}
	}

	private void initView() {
		iv_add = (ImageView) getView().findViewById(R.id.activity_iv_add);
		iv_ring = (ImageView) getView().findViewById(R.id.activity_iv_message);
		iv_type = (ImageView) getView().findViewById(R.id.activity_iv_type);
		iv_type.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//切换
				if (state_ws.equals("official")) {
					// 切换个人------------------------------------------------------------------------
					iv_type.setBackgroundResource(R.drawable.activity_top_self);
					state_ws = "personal";

					if (arraylist == null) {// 没有自己的活动列表
						dialog = new LoadDialog(getActivity(), "正在加载。。。", R.drawable.load);
						dialog.show();
						startMyThread(new Thread_GetList(BelveRiaData.FIRST));
					} else { // 设置自己的活动
						setMyAdapter();
					}

				} else {
					// 切换服务号---------------------------------------------------------------------
					iv_type.setBackgroundResource(R.drawable.activity_top_official);
					state_ws = "official";
					setMyAdapter();
				}
			}
		});
		if (UserUtil.getIsRead(getActivity())) {
			setRing(false);
		} else {
			setRing(true);
		}
	}

	private void initEven() {
		iv_ring.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setRing(false);
				UserUtil.setIsRead(getActivity(), true);
				Intent in = new Intent();
				in.setClass(getActivity(), MessageActivity.class);
				startActivity(in);
			}
		});
		iv_add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				View view = LayoutInflater.from(getActivity()).inflate(R.layout.ui_choose_acttype, null);
				final Intent intent = new Intent(getActivity(), AddActActivity.class);
				String level = UserUtil.getLevel(getActivity());
				if (level.equals("621") || level.equals("1203")) { // 有服务号权限
					AbDialogUtil.showAlertDialog(view);
					TextView tv_off = (TextView) view
							.findViewById(R.id.choose_acttype_off);
					TextView tv_per = (TextView) view
							.findViewById(R.id.choose_acttype_per);

					tv_off.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							intent.putExtra("belongClass", "official");
							startActivity(intent);
							AbDialogUtil.removeDialog(getActivity());
						}
					});
					tv_per.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							intent.putExtra("belongClass", "personal");
							startActivity(intent);
							AbDialogUtil.removeDialog(getActivity());
						}
					});
				} else {
					intent.putExtra("belongClass", "personal");
					startActivity(intent);
				}
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				click_position = position;

				dialog = new LoadDialog(getActivity(), "正在加载", R.drawable.load);
				dialog.show();
				startMyThread(new Thread_GetDetail());
			}
		});
	}

	private String getTwoTitle() {
		return state_ws.equals("personal") ? arraylist.get(click_position).get(
				"abstract") : arraylist_off.get(click_position).get("abstract");
	}

	private String getTitle() {
		return state_ws.equals("personal") ? arraylist.get(click_position).get(
				"title") : arraylist_off.get(click_position).get("title");
	}

	private String getImageUrl() {
		return state_ws.equals("personal") ? arraylist.get(click_position).get(
				"activityPic") : arraylist_off.get(click_position).get(
				"activityPic");
	}

	private String getThemeId() {
		return state_ws.equals("personal") ? arraylist.get(click_position).get(
				"themeId") : arraylist_off.get(click_position).get("themeId");
	}

	/**
	 * 判断打开的活动是否存在
	 * 
	 * @return true 活动存在 false 不存在
	 */
	private boolean judgeResultOpen() {
		if (result_open.equals("ObjectDoesNotExist")) {// 不存在
			AbToastUtil.showToast(getActivity(), "对不起，该活动不存在了");
			return false;
		} else {
			return true;
		}
	}

	private final class Thread_GetDetail implements Runnable {

		@Override
		public void run() {
			String lastReplyId = "0";
			
			String curthemeId = "";
			if (state_ws.equals("personal")) {// 个人
				curthemeId = arraylist.get(click_position).get("themeId");
			} else {
				curthemeId = arraylist_off.get(click_position).get("themeId");
			}
			
			ArrayList<BasicNameValuePair> pargm = new ArrayList<BasicNameValuePair>();
			pargm
					.add(new BasicNameValuePair("themeId",
							curthemeId));
			pargm.add(new BasicNameValuePair("lastReplyId", lastReplyId));
			Log.i(TAG, pargm.toString());
			result_open = GetPostUtil.getJsonConnection(
					UrlData.URL_OPENACT, pargm);
			Log.i(TAG, "result_open:" + result_open);
			handler.sendEmptyMessage(BelveRiaData.OPEN_ACT);
		}

	}

	@Override
	public boolean judgeResult(String result) {
		boolean flag = false;
		try {
			JSONObject jsonObject = new JSONObject(result_list);
			String status = jsonObject.getString("status");
			/** 加载成功，未加载完成，没有数据 */
			if (status.equals("nodata")) {
				mStatus.put(state_ws, "nodata");
				setMyAdapter();
			} else if (status.equals("OK")) {
				flag = true;
				mStatus.put(state_ws, "OK");
			} else if (status.equals("lack")) {
				flag = true;
				mStatus.put(state_ws, "lack");
			}
		} catch (JSONException e) {
			AbToastUtil.showToast(getActivity(), "解析信息失败");
		}
		return flag;
	}

	@Override
	public void setArrayList(JSONObject json) {
		try {
			JSONArray jsonArray = json.getJSONArray("info");

			Log.i(TAG, "获得的jsonarray: " + jsonArray.toString());
			for (int i = 0; i < jsonArray.length(); i++) {
				BelveRiaJson mActList = new BelveRiaJson(jsonArray.getJSONObject(i));
				mActList.setJsonParagm(this);
				HashMap<String, String> map = mActList.toMap();
				if (state_ws.equals("official")) {// 服务号
					Log.i(TAG, "向官方list添加");
					arraylist_off.add(map);
				} else {
					Log.i(TAG, "向个人list添加");
					arraylist.add(map);
				}
				if (i == jsonArray.length() - 1) { // 最后一条
					if (state_ws.equals("official")) {
						Log.i(TAG, "设置官方最后提交时间");
						lastActivityTimeOff = map.get("createTime");
					} else {
						Log.i(TAG, "设置个人最后提交时间");
						lastActivityTime = map.get("createTime");
					}
				}
			}
		} catch (JSONException e) {
			AbToastUtil.showToast(getActivity(), "解析信息失败");
		}
	}

	@Override
	public void setMyAdapter() {
		if (state_ws.equals("official")) {// 服务号
			if (arraylist_off.size() == 0) { // 没有信息
				Log.i(TAG, "官方没信息，设置Null");
				this.setListAdapter(null);
			} else {
				mAdapter = new ListActAdapter(mActivity, arraylist_off,
						R.layout.model_activity);
				this.setListAdapter(mAdapter);
			}
		} else {// 个人
			if (arraylist.size() == 0) { // 没有信息
				Log.i(TAG, "个人没信息，设置Null");
				this.setListAdapter(null);
			} else {
				mAdapter = new ListActAdapter(mActivity, arraylist,
						R.layout.model_activity);
				this.setListAdapter(mAdapter);
			}
		}
	}

	@Override
	public JSONObject getJson() {
		JSONObject json = null;
		try {
			json = new JSONObject(result_list);
		} catch (JSONException e) {
			AbToastUtil.showToast(getActivity(), "解析信息失败");
		}
		return json;
	}

	@Override
	public void setMoreInfo() {
		mAdapter.notifyDataSetChanged();
	}

	private final class Thread_GetList implements Runnable {
		private int type;

		private Thread_GetList(int type) {
			this.type = type;
		}

		@Override
		public void run() {
			result_list = new String();
			if (type == BelveRiaData.REFRESH || type == BelveRiaData.FIRST) { // 第一次或刷新
				Log.i(TAG, "第一次或刷新");
				if (state_ws.equals("personal")) { // 个人
					lastActivityTime = "0";
					arraylist = new ArrayList<Map<String, String>>();
				} else {// 服务号
					lastActivityTimeOff = "0";
					arraylist_off = new ArrayList<Map<String, String>>();
				}
			}
			getPargm();
			result_list = GetPostUtil.getJsonConnection(
					UrlData.URL_ACTLIST, array_pargm);
			Log.i(TAG, "得到结果：" + result_list);
			handler.sendEmptyMessage(type);
		}

	}

	@Override
	public void getPargm() {
		array_pargm.clear();
		String id = shared.getString("id", "");
		String sessionid = new UserDB(getActivity()).getValueById("sessionId", id);
		array_pargm.add(new BasicNameValuePair("sessionId", sessionid));
		if (state_ws.equals("official")) { // 服务号最后提交时间
			array_pargm
					.add(new BasicNameValuePair("lastActivityTime",
							lastActivityTimeOff));
		} else {
			array_pargm.add(new BasicNameValuePair("lastActivityTime",
					lastActivityTime));
		}
		array_pargm.add(new BasicNameValuePair("belongClass", state_ws));
		Log.i(TAG, "设置参数：" + array_pargm.toString());
	}

	@Override
	public String[] getParagm() {
		return BelveRiaData.PARAGM_ACT_LIST;
	}

	@Override
	public void onFooterLoad(AbPullToRefreshView view) {
		if ("lack".equals(mStatus.get(state_ws)) || "nodata".equals(mStatus.get(state_ws))) {
			mpullview.onFooterLoadFinish();
			AbToastUtil.showToast(getActivity(), "没有数据了");
		} else {
			startMyThread(new Thread_GetList(BelveRiaData.LOADMORE));
		}
	}

	@Override
	public void onHeaderRefresh(AbPullToRefreshView view) {
		startMyThread(new Thread_GetList(BelveRiaData.REFRESH));
	}

	private void registBro() {
		receiver = new MyBroad2();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.belveria.message");
		getActivity().registerReceiver(receiver, filter);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().unregisterReceiver(receiver); // onCreateView 里注册的
	}

	public final class MyBroad2 extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			UserUtil.setIsRead(getActivity(), false);
			setRing(true);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		if (UserUtil.getIsRead(getActivity())) {
			setRing(false);
		} else {
			setRing(true);
		}
		MobclickAgent.onPageStart("活动");
		Log.i(TAG, "恢复了了");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("活动");
	}

}
