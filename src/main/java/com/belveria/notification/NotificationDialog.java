/*
 * Shows match candidates stored in UserDB one at a time and sends the user's like or pass for each
 * to the server. onCreate cancels the NOTIFI_LUCK notification and loads the first candidate. The
 * stored text is either a single candidate object or an object holding a UserDetailInfo array; in
 * the array form now_count points to the next entry. Each click sends the choice on a background
 * thread, then shows the next candidate or finishes. The server reply goes into result_like and is
 * handled on the main thread by handler, which shows a toast and marks the luck list read.
 */
package com.belveria.notification;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ab.image.AbImageLoader;
import com.ab.util.AbToastUtil;
import com.belveria.R;
import com.belveria.data.UserDB;
import com.belveria.utils.GetPostUtil;
import com.belveria.utils.BelveRiaData;
import com.belveria.utils.UserUtil;
import com.belveria.utils.UrlData;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationDialog extends Activity {
private ImageView iv_avatar;
private ImageView iv_like;
private ImageView iv_pass;
private TextView tv_name;
private TextView tv_cons;
private TextView tv_height;
/**
 * Written by the request thread before it sends CODE_LIKE, then read in handleMessage.
 */
private String result_like;
private int CODE_LIKE=1;
private boolean isArray= false;
private String matchid;
private String tag="notifi";
private int now_count=0;//当前lucklist中的显示的上一段
private int arraycount=0;//消息队列的长度

/**
 * Created while the Activity is built on the main thread, so its messages run there and can show
 * toasts.
 */
private Handler handler= new Handler(){
	@Override
	public void handleMessage(Message msg) {
		if(msg.what==CODE_LIKE){
			// Only "ok", "matchingSucceed" and "matchingFail" mark the list read; any other reply
			// shows an error toast and leaves the list unread.
			if(result_like.equals("ok")){
				AbToastUtil.showToast(NotificationDialog.this, "等耐心等待");
				new UserDB(NotificationDialog.this).setLuckListIsRead();
			}else if(result_like.equals("matchingSucceed")){
				AbToastUtil.showToast(NotificationDialog.this, "匹配成功，把你们自动加为好友了");
				new UserDB(NotificationDialog.this).setLuckListIsRead();
			}else if(result_like.equals("matchingFail")){
				new UserDB(NotificationDialog.this).setLuckListIsRead();
				AbToastUtil.showToast(NotificationDialog.this, "匹配失败，两人都不想开始");
			}else{
				AbToastUtil.showToast(NotificationDialog.this, "人品不好，匹配发生错误");
			}
		}
	}
};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NotificationManager notifyMgr=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		notifyMgr.cancel(BelveRiaData.NOTIFI_LUCK);
		String userid = UserUtil.getUserId(this);
		Bundle bundle= this.getIntent().getExtras();
		// id and userid are only logged.
		String id=bundle.getString("userid");
		Log.i(tag,"id:"+id+"userid:"+userid);
		//开始界面设置
		setContentView(R.layout.ui_luck);
		setLuckFragment();
		setEven();
		
		
	}
	/* 设置按下backkey不返回，必须点击iv_pass或者iv_like
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
	}
/**
 * Runs again for each next candidate: it re-reads and re-parses the whole stored text, then shows
 * the entry at now_count.
 */
private void setLuckFragment(){
	iv_avatar=(ImageView)findViewById(R.id.pipei_iv_avatar);
	iv_pass=(ImageView)findViewById(R.id.pipei_iv_pass);
	iv_like=(ImageView)findViewById(R.id.pipei_iv_like);
	tv_name=(TextView)findViewById(R.id.pipei_tv_nickname);
	tv_cons=(TextView)findViewById(R.id.pipei_tv_cons);
	tv_height=(TextView)findViewById(R.id.pipei_tv_height);
	//获取匹配的信息数据
	String userid= UserUtil.getUserId(this);
	String text_json=new UserDB(this).getLuckList(userid);
	//解析内容并显示
	Log.i(tag, "text_json"+text_json);
	try {
		JSONObject json;
		// Text that begins with {"User is taken as the array form. For example, with three entries
		// arraycount is 3 and successive calls show indexes 0, 1 and 2, leaving now_count at 3.
		if(text_json.startsWith("{\"User")){
			isArray=true;
			JSONObject json1=new JSONObject(text_json);
			JSONArray json_array=json1.getJSONArray("UserDetailInfo");
			arraycount=json_array.length();
			JSONObject json2=  json_array.getJSONObject(now_count);
			now_count++;
			setInfo(json2);
		}else{
			 json= new JSONObject(text_json);
			setInfo(json);
		}
	} catch (JSONException e) {
		Log.i(tag, "获取的匹配信息解析失败");
	}
}
private void setInfo(JSONObject json) throws JSONException{
	Log.i(tag, "设置单条info:"+json.toString());
	String height=json.getString("height");
	String avatar=json.getString("userAvatar");
	String cons=json.getString("constellation");
	// constellation is 1-based, so 1 maps to CONSTELLATION_TEXT[0]. A value that is not a number
	// throws NumberFormatException, which the caller's JSONException handler does not catch.
	int cons_int=Integer.valueOf(cons);
	String name=json.getString("nickName");
	matchid=json.getString("matchingId");
	Log.i(tag, "设置匹配的id"+matchid);
	//匹配的属性的设置：
	tv_name.setText(name);
	tv_cons.setText(BelveRiaData.CONSTELLATION_TEXT[cons_int- 1]);
	tv_height.setText(height+" "+"cm");
	//设置头像
	AbImageLoader.getInstance(this).display(iv_avatar,"http://"+avatar);
}
private void setEven(){
	iv_like.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			setFateResult(true);
			// Further candidates exist only in the array form while now_count < arraycount; after
			// the last of three, now_count is 3 and the dialog finishes.
			if(isArray&&(now_count<arraycount)){
				setLuckFragment();
			}else{
				finish();
			}
		}
	});
	iv_pass.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			setFateResult(false);
			if(isArray&&(now_count<arraycount)){
				setLuckFragment();
			}else{
				finish();
			}
		}
	});
}
private void setFateResult(final boolean isLike){
	// Taken now, before the click handler shows the next candidate and replaces matchid.
	final String id=matchid;
	new Thread(new Runnable() {
		public void run() {
			List<BasicNameValuePair> list= new ArrayList<BasicNameValuePair>();
			String click;
			// The server gets click "1" for like and "0" for pass.
			if(isLike){
				click="1";
			}else{
				click="0";
			}
			String sessionid= UserUtil.getSessionId(NotificationDialog.this);
			list.add(new BasicNameValuePair("sessionId", sessionid));
			list.add(new BasicNameValuePair("click", click));
			list.add(new BasicNameValuePair("matchingId", id));
			Log.i(tag, "设置匹配的参数：click="+click+", matchingId="+id);
			// A blocking network call, so it runs on this thread rather than the main one.
			result_like=GetPostUtil.getJsonConnection(UrlData.URL_FATES_LIKE, list);
			Log.i(tag, "设置like的结果："+result_like);
			handler.sendEmptyMessage(CODE_LIKE);
		}
	}).start();
}
}
