/*
 * Shows the activities the user has replied to, built on BelveRiaListUtilActivity. onCreate calls
 * initMyData and then setData(this). setData receives this object as the BelveRiaList whose
 * methods supply the URL, the post and JSON field names, the last-item key, the adapter and the
 * empty image. Tapping a row fetches its details on a worker thread, which stores the reply in
 * result_open and sends an empty OPEN_ACT message. The handler then opens DetailActActivity or
 * shows a toast, as the sign-up list does.
 */
package com.belveria.sliding;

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
import com.belveria.utils.GetPostUtil;
import com.belveria.utils.BelveRiaData;
import com.belveria.utils.BelveRiaListUtilActivity;
import com.belveria.utils.UrlData;

import java.util.ArrayList;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

/**
 * Activities the user replied to. Fetching and paging come through the BelveRiaList callbacks this
 * class supplies.
 */
public class ListReplyActActivity extends BelveRiaListUtilActivity implements BelveRiaListUtilActivity.BelveRiaList,BackView.BackViewInter{

	/**划动的头布局**/
	private BackView backview;
	/**ListView**/
	private ListView mListView;
	/**listview适配器**/
	private ListActAdapter mAdapter;
	/**最后一项的关键字作为lastkey**/
	private String lastkey;
	/**post请求发送的paragm**/
	private String [] paragm_post;
	/**点击item****/
	private int click_position;
	private String TAG="list_send_topic";
	/**
	 * Written by the worker thread before it sends OPEN_ACT and read by the handler afterwards, so
	 * the message itself carries no payload.
	 */
	private String result_open;
	private Handler handler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			if (msg.what==BelveRiaData.OPEN_ACT) {
				// Only the exact reply "ObjectDoesNotExist" gives the toast; isOfficial below is
				// false only for belongClass "personal".
				if (!result_open.equals("ObjectDoesNotExist")) {
					Intent intent=new Intent();
					intent.putExtra("json", result_open);
					intent.putExtra("twotitle", getTwoTitle());
					intent.putExtra("title", getMyTitle());
					intent.putExtra("imageurl", getImageUrl());
					intent.putExtra("themeId", getThemeId());
					if (getBelong().equals("personal")) {
						intent.putExtra("isOfficial", false);
					}else {
						intent.putExtra("isOfficial", true);
					}
					intent.setClass(ListReplyActActivity.this, DetailActActivity.class);
					startActivity(intent);
				}else {
					AbToastUtil.showToast(ListReplyActActivity.this, "对不起，该活动飞向火星了");
				}
			}
		};
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sliding_list);
		this.initMyData();
		this.setData(this);
	}
	public void initMyData(){
		Log.i(TAG, "开始初始化数据了");
		backview=(BackView) findViewById(R.id.sliding_list_backview);
		backview.setBackInter(this);
		
		// Post field names and the row key handed out by setPPost and setlastKey; they are set
		// here, before setData(this) runs in onCreate.
		String [] post={"sessionId","lastArticleTime"};
		paragm_post=post;
		lastkey="createTime";
	}
	@Override
	public void Backfinsh() {
		ListReplyActActivity.this.finish();
	}
	@Override
	public BaseAdapter getSAdapter() {
		return mAdapter;
	}
	@Override
	public String setUrl() {
		return UrlData.URL_ALREAD_REPLY_ACT;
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
		// Notifies whichever adapter setSadapter built last.
		mAdapter.notifyDataSetChanged();
	}
	@Override
	public ListView getListView(ListView lv) {
		return null;
	}
	@Override
	public void setSadapter(ListView lv, final ArrayList<Map<String, String>> arraylist) {
		mListView=lv;
		mAdapter=new ListActAdapter(this, arraylist, R.layout.model_activity);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				click_position=position;
				// Unlike the sign-up list, no loading dialog is shown while the detail request
				// runs.
				new Thread(new Thread_GetDetail()).start();
			}
		});
	}
	/**活动详情结果**/
	private final class Thread_GetDetail implements Runnable{
		@Override
		public void run() {
			// The row is read from arraylist at click_position on this worker thread; lastReplyId
			// "0" goes with every detail request.
			String themeId=arraylist.get(click_position).get("themeId");
			String lastReplyId="0";
			ArrayList<BasicNameValuePair> params =new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("themeId", themeId));
			params.add(new BasicNameValuePair("lastReplyId", lastReplyId));
			Log.i(TAG, params.toString());
			result_open=GetPostUtil.getJsonConnection(UrlData.URL_OPENACT,params);
			handler.sendEmptyMessage(BelveRiaData.OPEN_ACT);
		}
	}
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
	@Override
	public int getEmptyPic() {
		return R.drawable.nomessage_repleact;
	}
}
