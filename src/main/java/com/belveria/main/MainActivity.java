/*
 * Runs the app's main screen. Four bottom radio buttons switch among four fragments in one
 * container, and each fragment is created the first time its tab is chosen. A left sliding menu
 * wraps the content, and on first launch a guide overlay advances one step per tap. Start-up binds
 * the polling message service, registers chat-library listeners for contacts, connection state and
 * new messages, schedules the daily lottery alarm and may start a version check. Worker threads
 * and contact callbacks pass results through the handler, so views change only on the main thread.
 * A connection conflict runs setOutWork, which clears counts, notifications, service flag and
 * alarm before opening the login screen.
 */
package com.belveria.main;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.ab.activity.AbActivity;
import com.ab.util.AbDialogUtil;
import com.ab.util.AbToastUtil;
import com.ab.view.slidingmenu.SlidingMenu;
import com.easemob.EMConnectionListener;
import com.easemob.EMError;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactListener;
import com.easemob.chat.EMContactManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.util.NetUtils;
import com.belveria.R;
import com.belveria.chat.ChatActivity;
import com.belveria.data.UserDB;
import com.belveria.fragment.ChatMessageFragment;
import com.belveria.fragment.LoginAcitity;
import com.belveria.fragment.LuckFragment;
import com.belveria.fragment.MyActivityFragment;
import com.belveria.fragment.SlidingMenuFragment;
import com.belveria.notification.NotificationDialog;
import com.belveria.service.GetMessageService;
import com.belveria.utils.BelveRiaData;
import com.belveria.utils.GetPostUtil;
import com.belveria.utils.UserUtil;
import com.belveria.utils.UrlData;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AbActivity {

	private String tag = "seehimain";
	/**
	 * Static, so every instance shares it; initId reassigns it on each onCreate before setItem(0)
	 * first uses it.
	 */
	private static FragmentManager fMgr;

	private RadioButton rb_topic, rb_luck, rb_chat, rb_activity;
	private SlidingMenu menu;

	/**
	 * Tab fragments stay null until setItem first picks their index: 0 is chatFragment, 1
	 * luckFragment, 2 friFragment and 3 actFragment.
	 */
	private MyActivityFragment actFragment;
	private ChatMessageFragment friFragment;
	private ChatActivity chatFragment;
	private LuckFragment luckFragment;

	private ImageView iv_new, iv_one, iv_two, iv_three, iv_four, iv_guide,
			iv_close;
	private LinearLayout lv_guide;
	private FrameLayout lv_main;
	/**
	 * Guide step counter: step 0 shows the first image, step 1 shows the slide hint, and any value
	 * above 1 ends the guide.
	 */
	private int index_guide = 0;
	/**
	 * Written by worker threads and read by the handler; Thread_Update assigns result_update
	 * before it posts CODE_UPDATE, so the handler sees the new reply.
	 */
	private String result_get, result_update;

	/**
	 * Values of Message.what that the handler branches on.
	 */
	private final int CODE_GETINFO = 2, CODE_GETNAME = 3, CODE_NOTIFI = 4,
			CODE_UPDATE = 5;

	/**
	 * Stays null until onServiceConnected runs; setOutWork later calls setIsRun(false) on it.
	 */
	private GetMessageService.MessageBinder binder;
	private NewMessageBroadcastReceiver msgReceiver;
	private ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast holds only if the bound service returns a MessageBinder from onBind;
			// setIsRun(true) sets the run flag that setOutWork clears.
			binder = (GetMessageService.MessageBinder) service;
			binder.setIsRun(true);
		}
	};

	// 设置轮询获取消息
	private void setMessageInfo() {
		Intent intent = new Intent();
		// The service is found by action, and setPackage limits the match to this app;
		// BIND_AUTO_CREATE creates the service if it is not already running.
		intent.setAction("topic.GetMessageService");
		intent.setPackage(getPackageName());
		bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Worker threads store their network result in a result_* field (the nickname lookup sends it
	 * in the message bundle) and then post a code here. All view updates happen on the main thread
	 * in this method.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == CODE_GETINFO) {// 获取自己的基本资料
				try {
					// The profile counts as complete only when gender, height, intrestedIn and
					// nature are all non-empty; a missing key throws JSONException, which leaves
					// the stored flag unchanged.
					JSONObject json = new JSONObject(result_get);
					String gender = json.getString("gender");
					String height = json.getString("height");
					String intrest = json.getString("intrestedIn");
					String nature = json.getString("nature");
					if (gender.length() > 0 && height.length() > 0
							&& intrest.length() > 0 && nature.length() > 0) {
						UserUtil.setIsComplete(MainActivity.this, true);
					} else {
						UserUtil.setIsComplete(MainActivity.this, false);
					}

				} catch (JSONException e) {
					Log.i(tag, "获取用户的是否完整的查询失败");
				}
			} else if (msg.what == CODE_GETNAME) {// 添加请求
				String nickName = msg.getData().getString("nickName");
				// An empty nickname from the lookup drops the request; state is "beagree" from
				// onContactAdded or "bedeny" from onContactRefused.
				if (nickName.length() > 0) {
					String userid = UserUtil.getUserId(MainActivity.this);
					String time = System.currentTimeMillis() + "";
					String phone = msg.getData().getString("phone");
					String state = msg.getData().getString("state");
					Log.i(tag, phone + state);
					// The haveNotification check keeps a repeated callback for the same phone from
					// adding a second row or raising the count twice.
					if (!new UserDB(MainActivity.this).haveNotification(userid,
							phone)) {
						new UserDB(MainActivity.this).addNotification_be(
								phone, nickName, "无验证消息", state,
								time, userid);
						int count = UserUtil.getNotifiCount(MainActivity.this);
						count++;
						UserUtil.setNotifiCount(MainActivity.this, count);
						Intent intent = new Intent();
						// The broadcast tells listening screens that the request list changed.
						setBroadCast(intent);
					}
				}
			} else if (msg.what == CODE_NOTIFI) {// 收到
				Log.i(tag, "收到了handler的消息");
				iv_new.setVisibility(View.VISIBLE);

			} else if (msg.what == CODE_UPDATE) {// 版本更新提示
				// The dialog opens only when the reply is not the literal "ok" and parses as JSON
				// with a versionNum key.
				if (!result_update.equals("ok") && checkJson()) {
					showCheck();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		initId();
		startUse();
		// On first launch the shortcut dialog and the guide appear; on later launches
		// setGuideUI(2) goes straight to the finished state, which hides the overlay.
		if (UserUtil.getFirst(MainActivity.this)) {
			showShortcut();
			setGuide();
		} else {
			setGuideUI(2);
		}
	}

	private void setGuide() {
		setGuideUI(index_guide);
		lv_main.setVisibility(View.VISIBLE);
		// Each tap on the overlay moves one step, so 0 goes to 1 (slide hint) and 1 goes to 2
		// (finished); the close icon jumps directly to 2.
		lv_main.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				index_guide++;
				setGuideUI(index_guide);
			}
		});
		iv_close.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setGuideUI(2);
			}
		});
	}

	private void setGuideUI(int index) {
		// All four step images are hidden first, and only iv_one comes back for step 0, so the
		// previous step never stays visible.
		ImageView[] iv_list = { iv_one, iv_two, iv_three, iv_four };
		lv_guide.setVisibility(View.INVISIBLE);
		for (int i = 0; i < iv_list.length; i++) {
			iv_list[i].setVisibility(View.INVISIBLE);
			if (index == 0 && i == 0) {
				iv_list[0].setVisibility(View.VISIBLE);
			}
		}
		if (index == 1) {
			iv_guide.setVisibility(View.VISIBLE);
			iv_guide.setImageResource(R.drawable.main_guide_slide);
		} else if (index > 1) {
			for (int i = 0; i < iv_list.length; i++) {
				iv_list[i].setVisibility(View.INVISIBLE);
			}
			lv_main.setOnClickListener(null);
			lv_guide.setVisibility(View.VISIBLE);
			lv_main.setVisibility(View.GONE);
			UserUtil.setFirst(this, false);
			return;
		}
	}

	private void startUse() {
		// The service, tab listeners and sliding menu are set up first. The contact listener is
		// set on a background thread, then the connection listener, the alarm, the badge and the
		// receiver follow.
		setMessageInfo();
		setClickEven();
		setSlidingMenu();
		new Thread(new Runnable() {
			@Override
			public void run() {
				setFriendlisten();
			}
		}).start();
		setLogin();
		setAlam();
		UserDB db = new UserDB(this);
		String userid = UserUtil.getUserId(this);
		// The pending request count arrives as a string. Any value other than "0" shows the dot
		// and resets the stored count to 1, not to the database count.
		String count = db.getNowNotification(userid);
		if (!count.equals("0")) {
			Log.i(tag, "count数量:" + count);
			iv_new.setVisibility(View.VISIBLE);
			UserUtil.setNotifiCount(this, 1);
		}
		registeBroadcast();
		// The version check runs only while the stored update flag is true; choosing "no" in the
		// update dialog sets it false.
		if (UserUtil.getUpdateInfo(this)) {
			showUpdate();
		}
	}

	private void registeBroadcast() {
		msgReceiver = new NewMessageBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter(
				EMChatManager.getInstance().getNewMessageBroadcastAction());
		// The priority orders this receiver among receivers of the same ordered broadcast action.
		intentFilter.setPriority(3);
		registerReceiver(msgReceiver, intentFilter);
		// Called after the receiver is registered and the listeners are set.
		EMChat.getInstance().isLoggedIn();
		EMChat.getInstance().setAppInited();
	}

	private void initId() {
		fMgr = getSupportFragmentManager();
		rb_topic = (RadioButton) findViewById(R.id.main_cb_topic);
		rb_luck = (RadioButton) findViewById(R.id.main_cb_luck);
		rb_activity = (RadioButton) findViewById(R.id.main_cb_activity);
		rb_chat = (RadioButton) findViewById(R.id.main_cb_chat);
		iv_new = (ImageView) findViewById(R.id.main_message_iv_new);
		iv_one = (ImageView) findViewById(R.id.main_iv_one);
		iv_two = (ImageView) findViewById(R.id.main_iv_two);
		iv_three = (ImageView) findViewById(R.id.main_iv_three);
		iv_four = (ImageView) findViewById(R.id.main_iv_four);
		iv_guide = (ImageView) findViewById(R.id.main_guide_image);
		lv_main = (FrameLayout) findViewById(R.id.main_layout_click);
		lv_guide = (LinearLayout) findViewById(R.id.main_layout_guide);
		iv_close = (ImageView) findViewById(R.id.main_guide_iv_close);
		// Shows the first tab at start; fMgr must already be assigned, which the first line of
		// initId does.
		setItem(0);
	}

	/**
	 * The click listeners only log. The checked-change listeners do the switching: tapping luck
	 * fires onCheckedChanged(true), then setItem(1) and setRadioShow(1). setChecked(true) on the
	 * already checked button fires nothing, and the others fire with false, which the listeners
	 * ignore.
	 */
	private void setClickEven() {
		rb_chat.setOnClickListener(new MainOnclick());
		rb_topic.setOnClickListener(new MainOnclick());
		rb_luck.setOnClickListener(new MainOnclick());
		rb_activity.setOnClickListener(new MainOnclick());
		rb_topic.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					setItem(0);
				}
			}
		});
		rb_luck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					setItem(1);
				}
			}
		});
		rb_chat.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					// Opening the chat tab clears the new-message dot.
					iv_new.setVisibility(View.GONE);
					setItem(2);
				}
			}
		});
		rb_activity.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					setItem(3);
				}
			}
		});
	}

	/**
	 * Only writes an empty log line; tab switching happens in the checked-change listeners.
	 */
	private class MainOnclick implements OnClickListener {
		public void onClick(View v) {
			Log.i("", "");
		}
	}

	// 设置下面选项点击后切换fragment
	private void setItem(int index) {
		// Each call hides every existing fragment and then shows or adds the chosen one, so
		// fragments keep their state across tab switches instead of being recreated. An index
		// outside 0 to 3 commits only the hides, and setRadioShow then unchecks every button.
		FragmentTransaction trans = fMgr.beginTransaction();
		hideFragments(trans);
		switch (index) {
		case 0:
			if (chatFragment != null) {
				trans.show(chatFragment);
			} else {
				chatFragment = new ChatActivity();
				trans.add(R.id.main_layout, chatFragment);
			}
			break;
		case 1:
			if (luckFragment != null) {
				trans.show(luckFragment);
			} else {
				luckFragment = new LuckFragment();
				trans.add(R.id.main_layout, luckFragment);
			}
			break;
		case 2:
			if (friFragment != null) {
				trans.show(friFragment);
			} else {
				friFragment = new ChatMessageFragment();
				trans.add(R.id.main_layout, friFragment);
			}
			break;
		case 3:
			if (actFragment != null) {
				trans.show(actFragment);
			} else {
				actFragment = new MyActivityFragment();
				trans.add(R.id.main_layout, actFragment);
			}
			break;
		default:
			break;
		}
		trans.commit();
		setRadioShow(index);
	}

	// 隐藏所有fragment
	public void hideFragments(FragmentTransaction transaction) {
		if (chatFragment != null) {
			transaction.hide(chatFragment);
		}
		if (actFragment != null) {
			transaction.hide(actFragment);
		}
		if (luckFragment != null) {
			transaction.hide(luckFragment);
		}
		if (friFragment != null) {
			transaction.hide(friFragment);
		}
	}

	@Override
	public void onBackPressed() {
		// Back sends the user to the home screen instead of finishing, so the activity and its
		// listeners stay alive.
		exit();
	}

	private void exit() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		startActivity(intent);
	}

	private void setSlidingMenu() {
		// The menu slides from the left and opens by a drag anywhere on screen. Its content is a
		// SlidingMenuFragment placed through the platform FragmentManager, not the support one in
		// fMgr.
		menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		menu.setMenu(R.layout.sliding_menu);
		getFragmentManager()
				.beginTransaction()
				.replace(R.id.sliding_layout, new SlidingMenuFragment())
				.commit();

		// 滑动时布局设置
		menu.setBehindCanvasTransformer(new SlidingMenu.CanvasTransformer() {
			@Override
			public void transformCanvas(Canvas canvas, float percentOpen) {
				canvas.drawColor(getResources().getColor(R.color.sliding_menu));
				// The menu behind grows from 0.75 when closed to 1.0 when fully open, scaled about
				// the canvas centre; percentOpen 0.5 gives 0.875.
				float scale = (float) (percentOpen * 0.25 + 0.75);
				canvas.scale(scale, scale, canvas.getWidth() / 2,
						canvas.getHeight() / 2);
			}
		});
	}

	private void setRadioShow(int index) {
		// The button order matches the setItem indices 0 to 3.
		RadioButton[] listRadio = { rb_topic, rb_luck, rb_chat, rb_activity };
		for (int i = 0; i < listRadio.length; i++) {
			if (i == index) {
				listRadio[i].setChecked(true);
			} else {
				listRadio[i].setChecked(false);
			}
		}
	}

	// 好友请求监听
	private void setFriendlisten() {
		EMContactManager.getInstance().setContactListener(
				new EMContactListener() {
					// One UserDB instance serves all the callbacks of this listener.
					UserDB db = new UserDB(MainActivity.this);

					@Override
					public void onContactAdded(List<String> accounts) {
						Log.i(tag, "一共被 " + accounts.size() + " 人同意");
						// Each accepted account gets its own nickname-lookup thread tagged
						// "beagree", and results come back through CODE_GETNAME.
						for (int i = 0; i < accounts.size(); i++) {
							Log.i(tag, "被同意的对方账号：" + accounts.get(i));
							new Thread(new Thread_GetNickName(accounts.get(i),
									"beagree")).start();
						}
					}

					@Override
					public void onContactAgreed(String phone) {
						Log.i(tag, "添加联系人:" + phone);
					}

					@Override
					public void onContactDeleted(List<String> list) {
						Log.i(tag, "被删除了");
						String userid = UserUtil.getUserId(MainActivity.this);
						// Removes the stored request row of each account that deleted this user.
						for (int i = 0; i < list.size(); i++) {
							db.deleteNotification(userid, list.get(i));
							Log.i(tag, "删除了" + list.get(i));
						}
					}

					// 接收到对方加好友的请求
					@Override
					public void onContactInvited(String username, String reason) {
						Log.i(tag, "接受了邀请:" + username + "理由" + reason);
						String userid = UserUtil.getUserId(MainActivity.this);
						String nickName;
						// The reason is split at the first "||": "Tom||hi" gives nickname "Tom"
						// and reason "hi", and "A||b||c" gives "A" and "b||c". Without a separator
						// a fixed anonymous nickname and reason are used.
						int position = reason.indexOf("||");
						String myreason;
						if (position != -1) {
							nickName = reason.substring(0, position);
							myreason = reason.substring(position + 2);
						} else {
							nickName = "匿名";
							myreason = "无";
						}
						String time = new Date().getTime() + "";
						// Stored with state "now". Unlike the CODE_GETNAME path there is no
						// haveNotification check here.
						db.addNotification(username, nickName, myreason, "now",
								time, userid);
						int count = UserUtil
								.getNotifiCount(MainActivity.this);
						count++;
						UserUtil.setNotifiCount(MainActivity.this, count);
						Log.i(tag, "设置通知的数量：" + count);
						Intent intent = new Intent();
						Log.i(tag, "开始发送广播");
						// CODE_NOTIFI shows the dot on the main thread, and the broadcast informs
						// other screens.
						handler.sendEmptyMessage(CODE_NOTIFI);
						setBroadCast(intent);
					}

					@Override
					public void onContactRefused(String phone) {
						Log.i(tag, "被拒绝了，对方的账号为:" + phone);
						new Thread(new Thread_GetNickName(phone, "bedeny"))
								.start();
					}
				});
	}

	private class NewMessageBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String msgId = intent.getStringExtra("msgid");
			String username = intent.getStringExtra("from");
			// The message is looked up by the msgid extra. For a group message getTo gives the
			// group id, so the message goes into the group's conversation, not the sender's.
			EMMessage message = EMChatManager.getInstance().getMessage(msgId);
			// 如果是群聊消息，获取到group id
			if (message.getChatType() == EMMessage.ChatType.GroupChat) {
				username = message.getTo();
			}
			EMConversation conversation = EMChatManager.getInstance()
					.getConversation(username);
			if (username.equals(username)) {
				// 把消息加入conversation
				conversation.addMessage(message);
				// Adds the message to ChatMessageFragment's list and shows the new-message dot.
				ChatMessageFragment.addConversation(MainActivity.this, message);
				iv_new.setVisibility(View.VISIBLE);
			}
		}
	}

	private void setLogin() {
		EMChatManager.getInstance().addConnectionListener(
				new MyConnectionListener());
	}

	private class MyConnectionListener implements EMConnectionListener {

		@Override
		public void onConnected() {
		}

		@Override
		public void onDisconnected(int error) {
			// USER_REMOVED is ignored. CONNECTION_CONFLICT logs out and opens the login screen
			// with FLAG_ACTIVITY_CLEAR_TOP. Any other error only shows a toast, and only when
			// there is no network.
			if (error == EMError.USER_REMOVED) {
				// 账号被移除时不做处理
			} else if (error == EMError.CONNECTION_CONFLICT) {
				Log.i(tag, "被挤了");
				Intent intent = new Intent();
				intent.setType("be_out");
				setOutWork();
				intent.setClass(MainActivity.this, LoginAcitity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} else if (!NetUtils.hasNetwork(MainActivity.this)) {
				AbToastUtil.showToast(MainActivity.this, "当前网络不可用，请检查网络设置");
			}
		}
	}

	// 注销时的一些操作
	public void setOutWork() {
		// Clears the read flag, the count and both notifications, then stops the service through
		// binder before unbindService drops the connection. Keep-login is turned off and the
		// lottery alarm is cancelled.
		UserUtil.setIsRead(MainActivity.this, true);
		UserUtil.setNotifiCount(MainActivity.this, 0);
		NotificationManager manage = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		manage.cancel(BelveRiaData.NOTIFI_LUCK);
		manage.cancel(BelveRiaData.NOTIFI_MESSAGE);
		binder.setIsRun(false);
		UserUtil.setKeepLogin(MainActivity.this, false);
		cancelAlam();
		unbindService(conn);
	}

	public void setBroadCast(Intent intent) {
		// The action is set on the caller's intent, so callers pass an empty Intent and any extras
		// they put on it go along.
		intent.setAction("com.belveria.notification");
		sendBroadcast(intent);
		Log.i(tag, "发送了更新验证广播");
	}

	// 取消定时抽奖
	private void cancelAlam() {
		AlarmManager alam = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent();
		intent.setAction("com.belveria.luck");
		// Built with the same action and request code 1 as in setAlam, so it matches the scheduled
		// alarm and cancel removes it.
		PendingIntent penintent = PendingIntent.getBroadcast(this, 1, intent, 0);
		alam.cancel(penintent);
	}

	// 定时抽奖设置
	private void setAlam() {
		AlarmManager alam = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent();
		intent.setAction("com.belveria.luck");
		PendingIntent penintent = PendingIntent.getBroadcast(this, 1, intent, 0);
		Calendar calender = Calendar.getInstance();
		// Schedules only while it is at or before 21:00 today: at 20:30 the alarm fires at 21:00,
		// and at 21:15 no alarm is set. The earlier cancel means a repeated call replaces the
		// alarm instead of adding one.
		if (System.currentTimeMillis() <= getAlarmTime().getTime()) {
			calender.setTimeInMillis(getAlarmTime().getTime());
			alam.cancel(penintent);
			alam.set(AlarmManager.RTC_WAKEUP, calender.getTimeInMillis(),
					penintent);
		}
	}

	// 显示notification
	private void showMessage() {
		// Builds a notification that cannot be cleared, with a custom layout, sound, vibration and
		// a green LED. Tapping it opens NotificationDialog with the user id. It is posted under
		// NOTIFI_LUCK, the id that setOutWork cancels.
		Intent intent = new Intent(MainActivity.this, NotificationDialog.class);
		String userid = UserUtil.getUserId(MainActivity.this);
		intent.putExtra("userid", userid);
		Log.i(tag, "设置 了notifi:userid:" + userid);
		PendingIntent pendingIntent = PendingIntent.getActivity(
				MainActivity.this, 0, intent, 0);
		RemoteViews rv = new RemoteViews(getPackageName(),
				R.layout.model_notification);
		rv.setTextViewText(R.id.notification_mode_tv_message, "您匹配到了异性好友");
		Bitmap icon = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_launcher);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				MainActivity.this).setSmallIcon(R.drawable.ic_launcher)
				.setTicker("暖hi 缘分提示").setContent(rv).setLargeIcon(icon);
		Notification not = builder.build();
		// Plain assignment replaces the builder's flags, so FLAG_SHOW_LIGHTS has to be OR-ed in
		// afterwards.
		not.flags = Notification.FLAG_NO_CLEAR;
		not.defaults |= Notification.DEFAULT_SOUND;
		not.defaults |= Notification.DEFAULT_VIBRATE;
		not.ledARGB = Color.GREEN;
		not.ledOnMS = 300; // 闪光时间，毫秒
		not.ledOffMS = 1000;
		not.flags |= Notification.FLAG_SHOW_LIGHTS;
		not.contentIntent = pendingIntent;
		NotificationManager manage = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		manage.notify(BelveRiaData.NOTIFI_LUCK, not);
	}

	// 获取别人的昵称进行好友添加通知
	private class Thread_GetNickName implements Runnable {
		private String phone;
		private String state;

		public Thread_GetNickName(String phone, String state) {
			this.phone = phone;
			this.state = state;
		}

		public void run() {
			Log.i(tag, "获取名字：" + phone + "||" + state);
			// Runs on its own thread because it makes a network call, and it posts the result to
			// the handler even when the nickname is empty.
			String sessionId = UserUtil.getSessionId(MainActivity.this);
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("sessionId", sessionId));
			params.add(new BasicNameValuePair("phoneNumber", phone));
			String nickName = GetPostUtil
					.getConnection(UrlData.URL_GET_NICKNAME, params);
			Message msg = handler.obtainMessage();
			msg.what = CODE_GETNAME;
			Bundle bundle = new Bundle();
			// phone, state and nickname travel in the message bundle so each request keeps its own
			// values when several threads run.
			bundle.putString("phone", phone);
			bundle.putString("state", state);
			bundle.putString("nickName", nickName);
			msg.setData(bundle);

			Log.i(tag, "获取jieguo：" + phone + "||" + state + "||result"
					+ nickName);
			handler.sendMessage(msg);
		}

	}

	private void showUpdate() {
		new Thread(new Thread_Update()).start();
	}

	private final class Thread_Update implements Runnable {
		@Override
		public void run() {
			List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
			// Sends the client version as a request parameter; the reply lands in result_update
			// before CODE_UPDATE is posted.
			list.add(new BasicNameValuePair("version", "0.80"));
			result_update = GetPostUtil.getJsonConnection(
					UrlData.URL_GET_VERSION, list);
			handler.sendEmptyMessage(CODE_UPDATE);
			Log.i(tag, "版本更新结果：" + result_update);
		}
	}

	private void showCheck() {
		final View mview = LayoutInflater.from(this).inflate(R.layout.ui_check_update, null);
		AbDialogUtil.showAlertDialog(mview);
		RelativeLayout lv_no = (RelativeLayout) mview
				.findViewById(R.id.ui_check_lv_no);
		RelativeLayout lv_update = (RelativeLayout) mview
				.findViewById(R.id.ui_check_lv_update);
		TextView tv_date = (TextView) mview.findViewById(R.id.ui_check_tv_data);
		TextView tv_text = (TextView) mview.findViewById(R.id.ui_check_tv_text);
		TextView tv_version = (TextView) mview
				.findViewById(R.id.ui_check_tv_version);
		String version;
		final String url;
		String time;
		String detail;
		try {
			// Fills the dialog from versionNum, downloadUrl, updateTime and updateDetail;
			// substring(0, 10) keeps only the first ten characters of updateTime.
			JSONObject json = new JSONObject(result_update);
			Log.i(tag, "json:" + json.toString());
			version = json.getString("versionNum");
			url = json.getString("downloadUrl");
			time = json.getString("updateTime");
			detail = json.getString("updateDetail");
			tv_version.setText(version);
			tv_date.setText(time.substring(0, 10));
			tv_text.setText(detail);
			lv_no.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					AbDialogUtil.removeDialog(MainActivity.this);
					// Declining clears the stored update flag, so startUse skips the version check
					// on later launches.
					UserUtil.setUpdateInfo(MainActivity.this, false);
				}
			});
			lv_update.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					AbToastUtil.showToast(MainActivity.this, "开始下载");
					// Opens the download URL and then closes the dialog.
					downUrl(url);
					AbDialogUtil.removeDialog(MainActivity.this);
				}
			});
		} catch (JSONException e) {
			Log.i(tag, "处理更新异常");
		}
	}

	private boolean checkJson() {
		// Returns true only when result_update parses as a JSON object with a versionNum key.
		boolean updateStatus = false;
		try {
			JSONObject json = new JSONObject(result_update);
			json.getString("versionNum");
			updateStatus = true;
		} catch (JSONException e) {

		}
		return updateStatus;
	}

	public void downUrl(String url) {
		Intent intent = new Intent();
		// ACTION_VIEW lets the system pick an app to handle the URL.
		intent.setAction("android.intent.action.VIEW");
		Uri content_url = Uri.parse(url);
		Log.i(tag, "url:" + url);
		intent.setData(content_url);
		startActivity(intent);
	}

	// 设置抽奖闹钟时间
	private Date getAlarmTime() {
		Calendar calendar = Calendar.getInstance();
		String year = calendar.get(Calendar.YEAR) + "";
		// Adds one because Calendar.MONTH counts from 0: MONTH 0 becomes "1", and the MM pattern
		// still parses single digits.
		String month = calendar.get(Calendar.MONTH) + 1 + "";
		String day = calendar.get(Calendar.DAY_OF_MONTH) + "";
		String time = year + "-" + month + "-" + day + " 21:00:00";
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = null;
		try {
			// Returns today at 21:00 in the default time zone; a parse failure leaves it null.
			date = df.parse(time);
		} catch (ParseException e) {
		}
		return date;
	}

	public void showShortcut() {
		mInflater = LayoutInflater.from(this);
		final View mview = mInflater.inflate(R.layout.ui_shortcut, null);
		AbDialogUtil.showAlertDialog(mview);
		final ImageView iv_ok = (ImageView) mview
				.findViewById(R.id.ui_shortcut_contain);
		ImageView iv_cancel = (ImageView) mview
				.findViewById(R.id.ui_shortcut_cancel);
		// Confirming closes the dialog and broadcasts the launcher's install-shortcut intent built
		// by getShortcutToDesktopIntent.
		iv_ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AbDialogUtil.removeDialog(MainActivity.this);
				sendBroadcast(getShortcutToDesktopIntent(MainActivity.this));
			}
		});
		iv_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AbDialogUtil.removeDialog(MainActivity.this);
			}
		});
	}

	public static Intent getShortcutToDesktopIntent(Context context) {
		Intent shortcutIntent = new Intent();
		// The shortcut launches FirstActivity as a MAIN/LAUNCHER entry. duplicate=false asks the
		// launcher not to add a second copy if one exists.
		shortcutIntent.setClass(context, FirstActivity.class);
		shortcutIntent.setAction(Intent.ACTION_MAIN);
		shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcut.putExtra("duplicate", false);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,
				context.getString(R.string.app_name));
		Parcelable iconResource = Intent.ShortcutIconResource.fromContext(
				context, R.drawable.ic_launcher);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		return shortcut;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The page end pairs with onPageStart in onResume under the same page name.
		MobclickAgent.onPause(MainActivity.this);
		MobclickAgent.onPageEnd("主界面");
	}

	@Override
	protected void onDestroy() {
		// Unregisters the receiver registered in registeBroadcast so it does not outlive the
		// activity.
		unregisterReceiver(msgReceiver);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(MainActivity.this);
		MobclickAgent.onPageStart("主界面");
	}

}
