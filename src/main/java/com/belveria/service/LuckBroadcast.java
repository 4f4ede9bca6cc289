/*
 * Checks, for the current user, the stored match list in UserDB and the keep-login setting. When
 * both hold, it posts a persistent notification that opens NotificationDialog with the user id. In
 * every case it then aborts the broadcast.
 */
package com.belveria.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.belveria.R;
import com.belveria.data.UserDB;
import com.belveria.notification.NotificationDialog;
import com.belveria.utils.BelveRiaData;
import com.belveria.utils.UserUtil;

//恩分系统的接收器
public class LuckBroadcast extends BroadcastReceiver{

	private String tag="luckbro";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(tag, "接受了，哈哈哈");
		String userid = UserUtil.getUserId(context);
		UserDB userdb = new UserDB(context);
		String luckDataBaseList = userdb.getLuckList(userid);
		boolean keeplogin = UserUtil.getKeepLogin(context);
		// A string of length 0 or 1 counts as no matches. A null from getLuckList would throw
		// here.
		if (luckDataBaseList.length()>1&&keeplogin)
		{		
				showMessage(context);
		}
		// Aborting only matters for an ordered broadcast, where it keeps lower-priority receivers
		// from getting it.
		this.abortBroadcast();	
	}
	
	
	private void showMessage(Context context)
	{
		Intent in = new Intent(context,NotificationDialog.class);
		String userid = UserUtil.getUserId(context);
		in.putExtra("userid", userid);
		Log.i(tag, "设置 了notifi:userid:"+userid);
		PendingIntent pendin = PendingIntent.getActivity(context, 0, in, 0);
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.model_notification);
		rv.setTextViewText(R.id.notification_mode_tv_message, "您匹配到了异性好友");
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
		Notification notification = new NotificationCompat.Builder(context)
		.setSmallIcon(R.drawable.ic_launcher).setTicker("暖hi "+"缘分提示")
		.setContent(rv)
		.setLargeIcon(bitmap).build();
		// Plain assignment overwrites whatever flags build() set. With no auto-cancel, the
		// notification survives both a tap and clear-all.
		notification.flags = Notification.FLAG_NO_CLEAR;
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.ledARGB = Color.GREEN;
		notification.ledOnMS = 300;
		notification.ledOffMS = 1000;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notification.contentIntent = pendin;
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed NOTIFI_LUCK id makes each new match notification replace the previous one.
		manager.notify(BelveRiaData.NOTIFI_LUCK, notification);
	}

}
