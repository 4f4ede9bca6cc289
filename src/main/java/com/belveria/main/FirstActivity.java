/*
 * Runs the splash screen: it plays a frame animation and, 2.5 seconds after creation, sends the
 * user to MainActivity or WelcomeActivity. The choice is read from isKeepLogin, which starts out
 * true. onCreate clears it on first launch, when keep-login is off, or when the stored session is
 * more than 7 days old or there is no stored id. Otherwise the GoMain thread checks the session
 * with the server and writes the flag. GoLogin's timer and GoMain run on separate threads, and the
 * handler reads the flag on the UI thread at the moment the timer fires.
 */
package com.belveria.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.belveria.R;
import com.belveria.data.UserDB;
import com.belveria.utils.GetPostUtil;
import com.belveria.utils.UserUtil;
import com.belveria.utils.UrlData;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FirstActivity extends Activity {
	private ImageView iv;// 动画播放的view
	private String tag = "first";// LOG的输出tag
	private boolean result_login;// 登录环信的结果
	/**
	 * Written by onCreate and GoMain, and read once by the handler when the timer message comes
	 * in.
	 */
	private boolean isKeepLogin;// 是否支持保持连接
	private SharedPreferences shared;// 配置文件
	private String id;// 用户id

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.first_ui);
		shared = getSharedPreferences("users", Context.MODE_PRIVATE);
		isKeepLogin = true;
		id = shared.getString("id", "");
		iv = (ImageView) findViewById(R.id.first_image);
		if (UserUtil.getFirst(this)) {// 第一次开启
			isKeepLogin = false;
		} else {// 不是第一次开启，判断保持登录状态
			if (UserUtil.getKeepLogin(this)) {// 是否支持保持登录
				// The stored id is also checked here because GoMain only sends a request when it
				// is non-empty.
				if (isSessionIdTimeOut() || (id.length() == 0)) {// 是否超时,,id为空
					Log.i(tag, "超时了，id为空");
					isKeepLogin = false;
				} else {
					Log.i(tag, "开启保持连接的线程");
					new Thread(new GoMain()).start();
				}
			} else {
				isKeepLogin = false;
			}
		}
		// The timer starts on every path, so the screen always leaves after about 2.5 seconds,
		// whatever GoMain is doing.
		new Thread(new GoLogin()).start();
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs on every focus change, so the animation is set up again and restarted each time the
		// window gains or loses focus.
		iv.setBackgroundResource(R.anim.first_ui);
		AnimationDrawable anim = (AnimationDrawable) iv.getBackground();
		anim.start();
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				Intent intent = new Intent();
				if (isKeepLogin) {// 保持连接，进主页面
					intent.setClass(FirstActivity.this, MainActivity.class);
				} else {
					intent.setClass(FirstActivity.this, WelcomeActivity.class);
				}
				// Calling finish after the transition takes the splash screen off the back stack,
				// so Back from the next screen does not come back here.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				FirstActivity.this
						.overridePendingTransition(R.anim.inalpha, R.anim.alpha);
				FirstActivity.this.finish();
			}
		}

	};

	// 判断是否多于7天
	private boolean isSessionIdTimeOut() {
		String havaTime = new UserDB(this).getValueById("sessionTime", id);
		// getDays truncates, so 7 days and 23 hours counts as 7 and is still valid, while 8 whole
		// days times out.
		if (getDays(havaTime) > 7) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Converts the milliseconds since the given "yyyy-MM-dd HH:mm:ss" time into whole days by
	 * dividing down through seconds, hours and days. For example, 2 days and 5 hours ago gives
	 * 190,800,000 ms, then 190,800 s, then 53 h, then 2. If the time cannot be parsed, the result
	 * is 0, so the session counts as fresh.
	 */
	private int getDays(String time) {
		int days = 0;
		Date mDate = new Date();
		SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date mData2 = mFormat.parse(time);
			long mLong = mDate.getTime() - mData2.getTime();
			mLong = mLong / 1000;
			mLong = mLong / 3600;
			mLong = mLong / 24;
			days = (int) mLong;
		} catch (ParseException e) {
		}
		return days;
	}

	// 登录环信
	private void loginHuanxin() {
		String name = UserUtil.getAccount(this);
		String password = UserUtil.getPassword(this);
		EMChatManager.getInstance().login(name, password, new EMCallBack() {
			@Override
			public void onSuccess() {
				runOnUiThread(new Runnable() {
					public void run() {
						// 加载群组
						EMGroupManager.getInstance().loadAllGroups();
						EMChatManager.getInstance().loadAllConversations();
						result_login = true;
						isKeepLogin = true;
						handler.sendEmptyMessage(2);
					}
				});
			}

			@Override
			public void onProgress(int progress, String status) {

			}

			@Override
			public void onError(int code, String message) {
				result_login = false;
				isKeepLogin = false;
				handler.sendEmptyMessage(2);
			}

		});
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	private class GoLogin implements Runnable {
		public void run() {
			try {
				Thread.sleep(2500);
				handler.sendEmptyMessage(1);
			} catch (InterruptedException e) {
				Log.e("first", "计时失败");
			}
		}
	}

	/**
	 * 保持连接线程
	 */
	private class GoMain implements Runnable {
		public void run() {
			List<BasicNameValuePair> pragm = new ArrayList<BasicNameValuePair>();
			// onCreate only starts this thread when the id is non-empty, so this check repeats
			// that rule.
			if (id.length() > 0) {
				String sessionId = new UserDB(FirstActivity.this).getValueById(
						"sessionId", id);
				pragm.add(new BasicNameValuePair("sessionId", sessionId));
				String result = GetPostUtil
						.getJsonConnection(
								UrlData.URL_KEEP_ALIVE_LOGIN,
								pragm);
				Log.i(tag, "保持连接的结果：" + result);
				try {
					JSONObject json = new JSONObject(result);
					// The status is "ok" when the server accepts the stored sessionId. The user
					// then stays logged in, and the returned isComplete and level are copied into
					// the local user record.
					if (json.getString("status").equals("ok")) {// 联网
						isKeepLogin = true;
						// This local id comes from UserUtil and hides the id field for the rest of
						// this block.
						String id = UserUtil.getUserId(FirstActivity.this);
						new UserDB(FirstActivity.this).setValueById(id,
								"isComplete", json.getString("isComplete"));
						new UserDB(FirstActivity.this).setValueById(id,
								"level", json.getString("level"));
					} else {
						// If the server rejects the session while the network is up, the user must
						// log in again. If the device is offline, the user stays logged in so the
						// app can still open.
						if (GetPostUtil.isConnect(getApplicationContext())) {// 网络通
							Log.i(tag, "网络有网");
							isKeepLogin = false;// 不保持连接
						} else {
							Log.i(tag, "网络勿忘");
							isKeepLogin = true;// 保持连接
						}
					}
				} catch (JSONException e) {
					// An empty or non-JSON reply, or one missing a required key, ends keep-login.
					isKeepLogin = false;
				}
			}
		}
	}

}
