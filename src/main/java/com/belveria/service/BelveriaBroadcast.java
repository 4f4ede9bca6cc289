/*
 * Logs each broadcast it receives and does nothing else with it. It also holds a connection that,
 * once bound to GetMessageService, keeps its binder and switches polling work on, plus a helper
 * that starts that service.
 */
package com.belveria.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.belveria.service.GetMessageService.MessageBinder;

/**
 * Function:收发Service和AlarmManager的广播
 * 1、负责与service绑定，取得消息相关信息
 * 2、接受AlarmManager的定时器广播(未用)
 * */
public class BelveriaBroadcast extends BroadcastReceiver{
    
	/** PartA:消息轮询相关 */
	
	//变量
	private MessageBinder binder;
	
	//方法
	private ServiceConnection conn = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast holds only for the binder that GetMessageService.onBind returns. Setting
			// isRun to true makes the poller do network work again on its next round.
			binder=(MessageBinder) service;
			binder.setIsRun(true);
		}
	};
	
	/** PartC：恩分系统 */
	private void setMessageInfo(Context context)
	{
		Intent in = new Intent(context, GetMessageService.class);
		// Starting the service, rather than binding to it, lets it keep running after this
		// receiver returns.
		context.startService(in);
	}
	
	/**
	 * GetMessageService.sendAram puts this action on its alarm intent and on its immediate
	 * broadcast.
	 */
	public final static String LUNXUN_BRO="notification.luxunbroadcast";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("binder", "我是闹钟");
	}
	
}
