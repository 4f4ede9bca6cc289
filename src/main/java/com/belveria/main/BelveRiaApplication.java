/*
 * Sets up the app once per process: it turns off the analytics library's automatic activity
 * timing, starts the chat SDK, makes sure the local image folder exists, and sets the chat
 * options. The SDK init has to come before the two option methods, because both read and change
 * the options object held by the chat manager. setMyNotifcation sets how chat notifications read
 * and where a tap on them leads, and setMyPre turns on auto login and sets how contacts and
 * conversations are handled.
 */
package com.belveria.main;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.easemob.chat.EMMessage;
import com.easemob.chat.OnMessageNotifyListener;
import com.easemob.chat.OnNotificationClickListener;
import com.easemob.exceptions.EaseMobException;
import com.belveria.R;
import com.belveria.setup.ListChatActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class BelveRiaApplication extends Application {

	private String tag = "application";

	public void onCreate() {
		super.onCreate();
		MobclickAgent.openActivityDurationTrack(false);
		EMChat.getInstance().init(getApplicationContext());// 初始化
		createFold();
		setMyNotifcation();
		setMyPre();
	}

	/**
	 * 创建文件夹
	 */
	private void createFold() {
		// mkdirs also creates any missing parent folders, and an existing folder is left as it is.
		File file = new File("sdcard/belveRia/images");
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	/**
	 * 设置自定义的通知
	 */
	private void setMyNotifcation() {
		EMChatOptions options = EMChatManager.getInstance().getChatOptions();
		options.setOnNotificationClickListener(new OnNotificationClickListener() {// 点击通知去某处
					public Intent onNotificationClick(EMMessage message) {
						Intent intent = new Intent(BelveRiaApplication.this,
								ListChatActivity.class);
						// If a message has no "phone" attribute, the tap opens the chat with
						// "admin", which is the same id that onNewMessageNotify treats as the
						// system sender.
						String phone = message.getStringAttribute("phone", "");
						if (phone.length() == 0) {
							phone = "admin";
						}
						Log.i(tag, "phone:" + phone);
						String name = message.getStringAttribute("nickName", "");
						Log.i(tag, "name:" + name);
						String avatar = message.getStringAttribute("avatar", "");
						Log.i(tag, "avatar:" + avatar);
						// The chat screen gets these three extras, and the avatar and nickname may
						// be empty strings when the message lacks them.
						intent.putExtra("phone", phone);
						intent.putExtra("nickName", name);
						intent.putExtra("avatar", avatar);
						return intent;
					}
				});

		options.setNotifyText(new OnMessageNotifyListener() {

			@Override
			public String onSetNotificationTitle(EMMessage message) {
				// 修改标题
				return "暖hi新消息";
			}

			@Override
			public int onSetSmallIcon(EMMessage message) {
				// 设置小图标
				return R.drawable.ic_launcher;
			}

			@Override
			public String onNewMessageNotify(EMMessage message) {
				// 设置状态栏的消息提示，可以根据message的类型做相应提示
				String ticker = "好友发来了一条消息";
				try {
					// Messages from "admin" get the system ticker and everyone else gets one
					// naming the sender's nickName. If that lookup throws, the empty catch keeps
					// the default ticker set above.
					if(message.getFrom().equals("admin")){//系统消息
						ticker = "暖hi系统消息";
					}else{//朋友来了消息
						ticker = "你的好友"+message.getStringAttribute("nickName") + "发来了一条消息哦";
					}
				} catch (EaseMobException e) {
				}
				return ticker;
			}

			// Only the sender count goes into the summary, so 3 senders sending 10 messages give a
			// text that begins with "3".
			@Override
			public String onLatestMessageNotify(EMMessage message,
					int fromUsersNum, int messagesNum) {
				// 设置最新消息的通知，当来了新消息
				return fromUsersNum + "个好友发来了消息";
			}

		});
	}

	/**
	 * 设置环信预置的项
	 */
	private void setMyPre() {
		// 设置自动登录
		EMChat.getInstance().setAutoLogin(true);
		EMChatOptions options = EMChatManager.getInstance().getChatOptions();
		options.setAcceptInvitationAlways(false);// 设置是否自动接收加好友邀请
		options.setAutoConversatonsLoaded(true);// 设置是否直接加载所有未读消息
		options.setUseRoster(false);// 不使用环信的好友体系
	}

}
