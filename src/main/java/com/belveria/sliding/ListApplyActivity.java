/*
 * Lists the activities the user has signed up for and opens the details of a tapped one. getInfo
 * starts a worker thread that posts the session id to the sign-up URL. Its reply reaches the
 * handler as a POST_INFO message, which hides the loading dialog, checks the JSON in judgeInfo and
 * rebuilds the list in setListData. Pull-down refresh calls getInfo again, while pull-up finishes
 * at once because the whole list comes in one reply. Tapping a row stores click_position and
 * fetches the details on another thread; on the OPEN_ACT message it starts DetailActActivity with
 * that row's fields.
 */
package com.belveria.sliding;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.ab.activity.AbActivity;
import com.ab.util.AbToastUtil;
import com.ab.view.pullview.AbPullToRefreshView;
import com.belveria.R;
import com.belveria.myactivity.DetailActActivity;
import com.belveria.myactivity.ListActAdapter;
import com.belveria.myactivity.BelveRiaJson;
import com.belveria.ui.BackView;
import com.belveria.ui.LoadDialog;
import com.belveria.utils.GetPostUtil;
import com.belveria.utils.OpenActUtil;
import com.belveria.utils.BelveRiaData;
import com.belveria.utils.UserUtil;
import com.belveria.utils.UrlData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**已报名的活动**/
public class ListApplyActivity extends AbActivity implements BelveRiaJson.EasyGetJson,AbPullToRefreshView.OnHeaderRefreshListener,AbPullToRefreshView.OnFooterLoadListener {

	/**判断该页面的进度条**/
	private LoadDialog dialog;
	/**划动的头布局**/
	private BackView backview;
	private ImageView iv_no;
	/**刷新布局**/
	private AbPullToRefreshView mpullview;
	/**ListView**/
	private ListView mListView;
	/**listview适配器**/
	private ListActAdapter mAdapter;
	/**列表展示的数据**/
	private ArrayList<Map<String,String>> arraylist;
	/**最后一项的关键字作为lastkey**/
	private String lastkey;
	/**post请求发送的paragm**/
	private String [] paragm_post;
	private OpenActUtil actutil;
	private String tag="applyact";
	/**点击item****/
	private int click_position;
	private final int POST_INFO=1;
	/**
	 * Non-null while a list fetch is running; getInfo checks it, so a refresh during a fetch
	 * starts no second request.
	 */
	private Thread Thread_GetInfo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sliding_list);
		initView();
		getInfo();
		setEven();
	}
	private void setEven(){
		backview.setBackInter(new BackView.BackViewInter() {
			@Override
			public void Backfinsh() {
				ListApplyActivity.this.finish();
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				click_position=position;
				setAnimState(true);
				new Thread(new Thread_GetDetail()).start();
			}
		});
	}
	private void initView(){
		backview=(BackView) findViewById(R.id.sliding_list_backview);
		iv_no=(ImageView) findViewById(R.id.sliding_list_iv_nomessage);
		
		mpullview =(AbPullToRefreshView) findViewById(R.id.mPullRefreshView);
		mListView = (ListView) findViewById(R.id.mlist);
		mListView.setDivider(null);
		mpullview.setOnHeaderRefreshListener(this);
		mpullview.setOnFooterLoadListener(this);
	}
	public void getInfo(){
		if (Thread_GetInfo==null) {
			setAnimState(true);
			Thread_GetInfo =new Thread(new Thread_GetInfo());
			Thread_GetInfo.start();
		}
	}
	/**显示或退出等待页面**/
	public void setAnimState(boolean is){
		// Showing keeps a dialog that is already visible and builds a new one only when none
		// exists or the old one was dismissed, so at most one loading dialog is shown.
		if (is) {
			if(dialog!=null){
				if (!dialog.isShowing()) {
					dialog=new LoadDialog(this, "正在加载", R.drawable.load);
					dialog.show();
				}
			}else {
				dialog=new LoadDialog(this, "正在加载", R.drawable.load);
				dialog.show();
			}
		}else {
			// Hiding expects dialog to exist; getInfo and the item click both show it before any
			// reply can arrive.
			if(dialog.isShowing()){
				dialog.dismiss();
			}
		}
	}
	private final  class Thread_GetInfo implements Runnable{

		@Override
		public void run() {
			String sessionId = UserUtil.getSessionId(ListApplyActivity.this);
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("sessionId",sessionId));
			String result = GetPostUtil.getJsonConnection(UrlData.URL_ALREADY_APPLY,params);
			Log.i(tag, "获取已报名信息的结果:"+result);
			Message msg=new Message();
			msg.what=POST_INFO;
			msg.obj=result;
			handler.sendMessage(msg);
			// Cleared after the message is sent, which lets the next getInfo start a new fetch.
			Thread_GetInfo=null;
		}
		
	}
	/**判断json**/
	private JSONArray judgeInfo(String result){
		JSONArray jsonArray;
		try {
			JSONObject jsonObject =new JSONObject(result);
			jsonArray =jsonObject.getJSONArray("info");
			// An empty "info" array returns null like a parse failure, but first empties the list
			// shown: no activity is signed up for any more.
			if (jsonArray.length()>0) {
				Log.i(tag, "数据有效");
			}else {
				Log.i(tag, "返回的数据没有信息");
				if (mAdapter!=null) {
					arraylist.clear();
					mAdapter.notifyDataSetChanged();
				}
				jsonArray=null;
			}
		} catch (JSONException e) {
			Log.i(tag, "解析信息失败");
			jsonArray=null;
		}
		return jsonArray;
	}
	/**上拉加载**/
	@Override
	public void onFooterLoad(AbPullToRefreshView view) {
		// There is nothing to page, so the footer spinner is stopped straight away.
		mpullview.onFooterLoadFinish();
	}
	@Override
	public void onHeaderRefresh(AbPullToRefreshView view) {
		this.getInfo();
	}
	@Override
	public String[] getParagm() {
		// Field names BelveRiaJson copies from each item into the row map.
		return BelveRiaData.PARAGM_ACT_LIST;
	}
	private void setListData(JSONArray array) {
		// 先放进新的列表，整批读出后才与 adapter 一起换上，点击读的 arraylist 总是显示着的那批
		ArrayList<Map<String,String>> list=new ArrayList<Map<String,String>>();
		boolean isRightInfo=true;
		for (int i = 0; i < array.length(); i++) {
			try {
				BelveRiaJson mActList=new BelveRiaJson(array.getJSONObject(i));
				mActList.setJsonParagm(this);
				Map<String, String> mList=mActList.toMap();
				list.add(mList);
			} catch (JSONException e) {
				// One bad item marks the whole batch wrong, so the previous list and adapter stay
				// on screen.
				isRightInfo=false;
				Log.i(tag, "本地解析json失败");
			}
		}
		if (isRightInfo) {
			arraylist=list;
			// A fresh adapter is paired with the new list each time, so judgeInfo's clear and
			// notify act on the pair now shown.
			mAdapter=new ListActAdapter(this, arraylist, R.layout.model_activity);
			mListView.setAdapter(mAdapter);
		}
	}
	private Handler handler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			if (msg.what==POST_INFO) {
				// The refresh header is closed for every reply, even a failed one, before the
				// result is checked.
				mpullview.onHeaderRefreshFinish();
				setAnimState(false);//退出进度条
				String result=(String) msg.obj;
				JSONArray array=judgeInfo(result);
				if (array!=null) {
					setListData(array);
				}
			}else if (msg.what==BelveRiaData.OPEN_ACT) {
				setAnimState(false);//退出进度条
				String result_open =(String) msg.obj;
				// Only the exact reply "ObjectDoesNotExist" shows the toast; any other text is
				// passed on as the detail JSON.
				if (!result_open.equals("ObjectDoesNotExist")) {
					Intent intent=new Intent();
					intent.putExtra("json", result_open);
					intent.putExtra("twotitle", getTwoTitle());
					intent.putExtra("title", getMyTitle());
					intent.putExtra("imageurl", getImageUrl());
					intent.putExtra("themeId", getThemeId());
					// isOfficial is false only when belongClass is "personal"; any other value
					// counts as official.
					if (getBelong().equals("personal")) {
						intent.putExtra("isOfficial", false);
					}else {
						intent.putExtra("isOfficial", true);
					}
					intent.setClass(ListApplyActivity.this, DetailActActivity.class);
					startActivity(intent);
				}else {
					AbToastUtil.showToast(ListApplyActivity.this, "对不起，该活动飞向火星了");
				}
			}
		};
	};
	
	private final class Thread_GetDetail implements Runnable{
		@Override
		public void run() {
			// Reads the tapped row on the worker thread; lastReplyId "0" is sent with the themeId
			// in every detail request.
			String themeId=arraylist.get(click_position).get("themeId");
			String lastReplyId="0";
			ArrayList<BasicNameValuePair> params =new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("themeId", themeId));
			params.add(new BasicNameValuePair("lastReplyId", lastReplyId));
			String result_openactivity=GetPostUtil.getJsonConnection(UrlData.URL_OPENACT,params);
			Message msg=new Message();
			msg.what=BelveRiaData.OPEN_ACT;
			msg.obj=result_openactivity;
			handler.sendMessage(msg);
		}
	}
	/**
	 * These getters read click_position when the OPEN_ACT message is handled, so they return the
	 * row of the most recent tap.
	 */
	private String getTwoTitle(){
		return arraylist.get(click_position).get("abstract");
	}
	private String getMyTitle(){
		return arraylist.get(click_position).get("title");
	}
	private String getImageUrl() {
		return arraylist.get(click_position).get("activityPic");
	}
	private String getThemeId() {
		return arraylist.get(click_position).get("themeId");
	}
	private String getBelong() {
		return arraylist.get(click_position).get("belongClass");
	}
}
