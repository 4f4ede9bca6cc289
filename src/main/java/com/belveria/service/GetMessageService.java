/*
 * Polls the server every 20 seconds for messages on a background thread, hands every returned
 * entry to UserDB, then broadcasts com.belveria.message and posts an unread-count notification.
 * Each round also starts a separate thread that refreshes the match list in LuckDB. onCreate
 * prepares the shared state before starting the poller. The volatile flags are shared between the
 * poller, MessageBinder clients and onDestroy, which ends this instance's loop and starts the
 * service again.
 */
package com.belveria.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.belveria.R;
import com.belveria.data.LuckDB;
import com.belveria.data.UserDB;
import com.belveria.message.MessageActivity;
import com.belveria.utils.BelveRiaData;
import com.belveria.utils.GetPostUtil;
import com.belveria.utils.UserUtil;
import com.belveria.utils.UrlData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 1、消息轮询（list_from）	2、更新界面
 * 3、显示消息				 4、恩分定时广播
 *
 * Function：
 * 1、消息轮询（list_from）、并更新界面
 * 2、显示消息
 * 3、恩分定时广播的发射
 * */
public class GetMessageService extends Service{
	
	/** 消息轮询、更新、显示 */
	private MessageBinder binder = new MessageBinder();
	/**
	 * setList swaps in a new reference taken from UserDB.messageToMap. Until a round finds a new
	 * message, binder clients see the empty list created in startFindMessage.
	 */
	private  ArrayList<HashMap<String, String>> list_form;
	/**
	 * isRun gates each round's work and its UI step. isUpdate records the outcome of the last
	 * check. isFirst is only stored and returned for binder clients.
	 */
	private volatile boolean isRun=true,isUpdate=true,isFirst=true;
	/** Set by onDestroy; this instance's poller ends when it sees it. */
	private volatile boolean isDestroyed=false;
	/**
	 * Holds the latest URL_GETFORM response, which judgeMessage, isUpdate and setList each parse
	 * again on the polling thread.
	 */
	private String message_form = "";
	private String TAG="binder";
	private UserDB userdb;
	private Thread thread_poll;
	
	/**恩分系统*/
	private long fatetime;
	private NotificationManager manager;
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "onbind");
		return binder;
	}
	
	public int onStartCommand(Intent intent,int flage,int startId)
	{
		Log.i(TAG, "onCommand");
		// The superclass ignores the flags value and returns its default sticky mode, so the
		// system may recreate the service after killing it.
		return super.onStartCommand(intent, 1, startId);
	}
	
	
	
	public void onCreate()
	{
		Log.i(TAG, "oncreate");
		isRun=true;
		startFindMessage();
		super.onCreate();
	}
	
	
	
	private void startFindMessage()
	{
		Log.i(TAG, "startFind");
		// Everything the poller touches is assigned before the thread starts, so the first round
		// never finds manager or userdb null.
		manager=(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		list_form = new ArrayList<HashMap<String, String>>();
		userdb = new UserDB(this);
		// getFateInfo pushes this forward by 3,600,000 ms (one hour) each time the server answers
		// notReady.
		fatetime = System.currentTimeMillis();
		Log.i(TAG, "fatetime:"+fatetime+"list_from:"+list_form);
		Thread_GetMessage thread_getMessage = new Thread_GetMessage();	
		thread_poll = new Thread(thread_getMessage);
		thread_poll.start();
	}
	
	private void updateUI()
	{
		Intent intent = new Intent();
		// The broadcast carries no extras; the action alone tells listeners that the stored list
		// changed.
		intent.setAction("com.belveria.message");
		sendBroadcast(intent);
	}
	
	private boolean judgeMessage()
	{
		// Only a status of exactly OK returns true. nodata, any other status, malformed JSON or a
		// missing status key all return false and clear isUpdate, which getIsUpDate then reports.
		boolean canUseData = true;
		try {
			JSONObject jsonobject = new JSONObject(message_form);
			String status = jsonobject.getString("status");
			if (status.equals("OK"))
			{
				canUseData=true;
				isUpdate = true;
			}else if (status.equals("nodata")) {
				canUseData=false;
				isUpdate=false;				
			} else {
				canUseData=false;
				isUpdate = false;
			}
		} catch (JSONException e) {
			canUseData = false;
			isUpdate = false;
		}
		
		return canUseData;
	}
	
	/**
	 * Returns true at the first messageId in info that UserDB lacks. An empty array, all ids
	 * already known, or a missing info or messageId key give false, and in those cases the
	 * isUpdate field is left as it was.
	 */
	private boolean isUpdate()
	{
		boolean has_update = true;
		try {
			JSONObject jsonobject = new JSONObject(message_form);
			JSONArray jsonarray = jsonobject.getJSONArray("info");
			for (int i=0;i<jsonarray.length();i++)
			{
				String messageId = jsonarray.getJSONObject(i).getString("messageId");
				boolean isExist=userdb.isExistMessage(messageId);
				if (!isExist){
					isUpdate = true;
					Log.i(TAG, "更新了");
					return has_update;
				}
			}
			has_update = false;
			Log.i(TAG, "没有更新");
		} catch (JSONException e) {
			Log.i(TAG, "检查更新失败");
			has_update = false;
		}
		return has_update;
	}
	
	
	
	private void setList()
	{
		//其次就是更新list_form，确保其新鲜度	
		try {
			Log.i(TAG, "设置列表");
			JSONObject jsonobject = new JSONObject(message_form);
			JSONArray jsonarray = jsonobject.getJSONArray("info");
			// Walks info from last to first, so three entries reach addMessage as index 2, 1, 0.
			// Every entry is passed, not only the unknown ones.
			for (int i=(jsonarray.length()-1);i>=0;i--)
			{
				userdb.addMessage(jsonarray.getJSONObject(i));
				Log.i(TAG, "向数据库加入信息："+i+jsonarray.getJSONObject(i).toString());
			}
			// The list is rebuilt from the database, so it includes earlier rounds. A JSON error
			// stops the loop before this line, and list_form then keeps its old value.
			list_form = userdb.messageToMap();
			Log.i(TAG, "设置了消息列表："+list_form.toString());
		}catch (JSONException e) {	
			Log.i(TAG, "添加信息列表失败了");
		}
	}
	
	private void showMessage()
	{
		Intent in = new Intent(this,MessageActivity.class);
		PendingIntent pendin = PendingIntent.getActivity(this, 0, in, 0);
		RemoteViews rv = new RemoteViews(getPackageName(), R.layout.model_notification);
		int count_message = userdb.getUnreadMessageCount();
		rv.setTextViewText(R.id.notification_mode_tv_message, "您有"+count_message+"条未读消息，请注意查看");
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
		Notification notification = new NotificationCompat.Builder(this)
		.setSmallIcon(R.drawable.ic_launcher).setTicker("暖hi "+"消息提示")
		.setAutoCancel(true).setContent(rv)
		.setLargeIcon(bitmap).build();
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.ledARGB = Color.GREEN;
		notification.ledOnMS = 300;
		notification.ledOffMS = 1000;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notification.contentIntent = pendin;
		// Posting under the fixed NOTIFI_MESSAGE id replaces the previous message notification
		// instead of stacking a new one each round.
		manager.notify(BelveRiaData.NOTIFI_MESSAGE, notification);
	}
	
	
	private void getFateInfo()
	{
		// Runs in its own thread so the match request never delays the message request. One such
		// thread starts per round and none are joined.
		new Thread(new Runnable(){

			@Override
			public void run() {
				LuckDB luckdb = new LuckDB(GetMessageService.this); 
				String sessionId = UserUtil.getSessionId(GetMessageService.this);
				String userid = UserUtil.getUserId(GetMessageService.this);
				List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
				list.add(new BasicNameValuePair("sessionId", sessionId));
				String luckJsonArrayString = GetPostUtil.getJsonConnection(UrlData.URL_FATES_START, list);
				Log.i(TAG, "获取的匹配列表： "+luckJsonArrayString);
				// Exact answers are checked first. startsWith("status", 2) matches text such as
				// {"status":..., which is rejected before the userAvatar test. Any other text
				// containing userAvatar counts as a match list.
				if (luckJsonArrayString.equals("notReady"))
				{
					fatetime = fatetime+1000*60*60;					
				}else if (luckJsonArrayString.equals("doesNotExistMatching")){
					luckdb.deleteAllList();
				}else if (luckJsonArrayString.startsWith("status", 2))
				{
					Log.i(TAG, "连接匹配失败");
				}else if (luckJsonArrayString.equals("sessionDoesNotExist")){
					luckdb.deleteAllList();
				}else if (luckJsonArrayString.indexOf("userAvatar")!=-1){
					String localJsonArrayString = luckdb.getLuckList();
					// LuckDB is rewritten only when the stored text differs, so an identical
					// answer leaves it untouched.
					if (!localJsonArrayString.equals(luckJsonArrayString))
					{
						luckdb.deleteAllList();
						Log.i(TAG, "清空了匹配列表");
						luckdb.addLuckList(luckJsonArrayString,userid);
						Log.i(TAG, "添加了匹配信息");									
					}
				}else {
					Log.i(TAG, "获取的匹配信息不正确");
				}	
			}
			
		}).start();
	}
	
	/**
	 * Sets one RTC_WAKEUP alarm 30 s from now and also sends the same broadcast at once. Because
	 * request code 1 and the intent repeat, a later call replaces the pending alarm.
	 */
	private void sendAram()
	{
		AlarmManager alarmmanager = (AlarmManager) getSystemService(ALARM_SERVICE);
		Intent intent = new Intent();
		intent.setAction(BelveriaBroadcast.LUNXUN_BRO);
		PendingIntent pendingintent = PendingIntent.getBroadcast(this,1, intent,0);
		alarmmanager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+30*1000, pendingintent);
		sendBroadcast(intent);
	}
	
	public void onDestroy(){
		super.onDestroy();
		// This instance's polling ends here (the flag holds where a wait drops the interrupt); the
		// new instance started below polls in its own thread.
		isDestroyed=true;
		// The interrupt wakes a sleep already under way, and its catch then returns.
		thread_poll.interrupt();
		Intent intent = new Intent(GetMessageService.this,GetMessageService.class);
		startService(intent);
		Log.i(TAG, "destroy");
	}
	
	
	private class Thread_GetMessage implements Runnable
	{
		@Override
		public void run() {
			Log.i(TAG, "进入轮询");
			// The loop runs until onDestroy ends it, after the round in progress; clearing isRun only
			// skips the work and keeps the 20 s sleep.
			while (!isDestroyed) {		
				if (isRun)
				{
					Log.i(TAG, "轮询开始");
					List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
					String sessionId = UserUtil.getSessionId(GetMessageService.this);
					// Fired before the message request, and its result is never awaited.
					getFateInfo();
					list.add(new BasicNameValuePair("sessionId", sessionId));
					message_form = GetPostUtil.getJsonConnection(UrlData.URL_GETFORM, list);
					Log.i(TAG, message_form);
					// Short-circuit evaluation means isUpdate parses info only after the status
					// was OK.
					if (judgeMessage()&&isUpdate())
					{
						setList();
						// A binder client may clear isRun while the request is in flight. In that
						// case the list is still stored, but no broadcast or notification follows.
						if (isRun)
						{
							updateUI();
							showMessage();							
						}						
					}				
				}
				Log.i(TAG, "轮询结束："+isRun);
				try {
					// Skipping the sleep once destroyed lets the loop test end the thread right
					// away.
					if (!isDestroyed)
						Thread.sleep(1000*20);
				} catch (InterruptedException e) {
					Log.i(TAG, "轮询失败了");
					return;
				}
			}	
		}
	}
	
	
	//返回的binder
	public class MessageBinder extends Binder
	{
		/**
		 * setList reassigns the field, so callers must call again to see later rounds.
		 */
		public  ArrayList<HashMap<String, String>> getList_form() {
			return list_form;
		}

		public boolean getIsUpDate()
		{
			return isUpdate;
		}
		
		/**
		 * Passing false makes later rounds skip the network work but keep sleeping 20 s. Passing
		 * true resumes the work on the next round.
		 */
		public void setIsRun(boolean b)
		{
			isRun = b;
		}
		public void setFirst(boolean b)
		{
			isFirst = b;
		}
		
		public boolean getFirst()
		{
			return isFirst;
		}
	}

}
