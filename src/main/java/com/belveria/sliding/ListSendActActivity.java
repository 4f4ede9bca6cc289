/*
 * Shows a list of activity records fetched from UrlData.URL_ALREAD_SEND_ACT, built on
 * BelveRiaListUtilActivity. onCreate sets the layout, fills the request settings in initMyData,
 * then passes this object to setData as the list source. The set* methods return the URL, the JSON
 * field names, the POST parameter names and the last-key field, and setSadapter binds the fetched
 * rows to a ListActAdapter. Tapping a row starts an OpenActUtil lookup whose result reaches the
 * handler as a message; the handler then opens DetailActActivity or shows a toast.
 */
package com.belveria.sliding;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.ab.util.AbToastUtil;
import com.belveria.R;
import com.belveria.myactivity.DetailActActivity;
import com.belveria.myactivity.ListActAdapter;
import com.belveria.ui.BackView;
import com.belveria.utils.OpenActUtil;
import com.belveria.utils.BelveRiaData;
import com.belveria.utils.BelveRiaListUtilActivity;
import com.belveria.utils.UrlData;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;

/**
 * 查询 我发起的活动
 */
public class ListSendActActivity extends BelveRiaListUtilActivity implements BackView.BackViewInter,BelveRiaListUtilActivity.BelveRiaList{

	private String TAG = "list_send_topic";
	
	private BackView backview;
	
	private String[] paragm_post;
	
	private String lastkey;
	private ListView mListView;
	private ListActAdapter mAdapter;
	
	private OpenActUtil actutil;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sliding_list);
		// initMyData runs before setData so that paragm_post and lastkey are already set when this
		// object is handed over.
		initMyData();
		setData(this);
	}
	
	public void initMyData() {
		Log.i(TAG, "开始初始化数据了");
		backview = (BackView) findViewById(R.id.sliding_list_backview);
		backview.setBackInter(this);

		// Two parameter names, returned as they are by setPPost.
		paragm_post = new String[]{"sessionId","lastThemeTime"};
		// Row field returned by setlastKey; this list uses createTime, while the topic list uses
		// lastUpdateTime.
		lastkey = "createTime";
	}
	@Override
	public void Backfinsh() {
		finish();
	}
	@Override
	public BaseAdapter getSAdapter() {
		// Stays null until setSadapter has built the adapter.
		return mAdapter;
	}
	@Override
	public String setUrl() {
		return UrlData.URL_ALREAD_SEND_ACT;
	}
	@Override
	public String[] setPJson() {
		return BelveRiaData.PARAGM_ACT_LIST;
	}
	@Override
	public String[] setPPost() {
		return paragm_post;
	}
	
	@Override
	public String setlastKey() {
		return lastkey;
	}
	@Override
	public void setGetInfo() {
		// Redraws the rows after the shared arraylist changes, so mAdapter must already exist,
		// which means setSadapter has run.
		mAdapter.notifyDataSetChanged();
	}
	@Override
	public ListView getListView(ListView list) {
		// Ignores the given list and returns null, whereas the topic list returns the list
		// unchanged.
		return null;
	}
	@Override
	public void setSadapter(ListView list,
			final ArrayList<Map<String, String>> arraylist) {
		mListView = list;
		mAdapter = new ListActAdapter(this, arraylist, R.layout.model_activity);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View v,
					int position, long id) {
				// Rows are maps keyed by field name; themeId and belongClass pick the activity
				// that OpenActUtil looks up.
				String actid = arraylist.get(position).get("themeId");
				String belong = arraylist.get(position).get("belongClass");
				// The OPEN_ACT passed here is the only what value the handler acts on, so the two must
				// stay equal. Each tap replaces actutil, and the handler reads whichever one is
				// current.
				actutil = new OpenActUtil(handler, BelveRiaData.OPEN_ACT, actid, belong);
			}
		});
	}
	
	//. 打开指定活动需要的处理
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == BelveRiaData.OPEN_ACT){
				// DetailActActivity opens only when judgeResult is true. A false result, or a
				// JSONException from getIntent, ends in a toast instead.
				if(actutil.judgeResult()){
					try {
						Intent in = actutil.getIntent();
						// setClass only sets the target screen and keeps whatever extras getIntent
						// put into the intent.
						in.setClass(ListSendActActivity.this,DetailActActivity.class );
						startActivity(in);
					} catch (JSONException e) {
						AbToastUtil.showToast(ListSendActActivity.this, "错误,对不起，该活动飞向火星了");
					}
				}else{
					AbToastUtil.showToast(ListSendActActivity.this, "对不起，该活动飞向火星了");
				}
			}
		};		
	};
	@Override
	public int getEmptyPic() {
		// Image shown when the list has no rows.
		return R.drawable.nomessage_sendact;
	}
}
