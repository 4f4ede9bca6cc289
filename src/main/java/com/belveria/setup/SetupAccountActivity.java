/*
 * Account settings screen with logout, password change, stopping matching, and two entries that
 * only show a "not available" toast. Network requests run on background threads, and each thread
 * posts its result to the main-thread handler under one of the CODE_* values. A logout, or a
 * password change the server answers with "ok", ends in ReLogin. ReLogin uses the binder that
 * setMessageInfo obtains by binding GetMessageService during onCreate. text_json is shared between
 * Thread_Account and the handler: the worker writes it before sending the message that makes the
 * handler read it.
 */
package com.belveria.setup;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ab.activity.AbActivity;
import com.ab.util.AbDialogUtil;
import com.ab.util.AbToastUtil;
import com.easemob.chat.EMChatManager;
import com.belveria.R;
import com.belveria.fragment.LoginAcitity;
import com.belveria.service.GetMessageService;
import com.belveria.ui.BackView;
import com.belveria.ui.MyImageView;
import com.belveria.utils.BelveRiaData;
import com.belveria.utils.GetPostUtil;
import com.belveria.utils.UserUtil;
import com.belveria.utils.UrlData;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class SetupAccountActivity extends AbActivity implements BackView.BackViewInter {
	private MyImageView iv_exit;
	private MyImageView iv_password;
	private MyImageView iv_blacklist;
	private MyImageView iv_stop;
	private MyImageView iv_area;
	private LayoutInflater mInflater;
	private BackView backView;
	private String tag = "setup_account";
	/**
	 * Raw reply of the last Thread_Account request. It starts as "" in initData so it is never
	 * null before the first reply arrives.
	 */
	private String text_json;
	/**
	 * These codes are used twice: as Message.what for the handler and as the code passed to
	 * Thread_Account, which picks the follow-up step.
	 */
	private static final int CODE_EIXT = 0;
	private static final int CODE_CHANGE_PASSWORD = 1;
	private static final int CODE_STOP_LUCK = 2;
	/**
	 * Stays null until onServiceConnected runs. ReLogin dereferences it, so logout depends on the
	 * bind having completed first.
	 */
	private GetMessageService.MessageBinder binder;
	private ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// This cast works only because the service returns its own MessageBinder from within
			// this app's process.
			binder = (GetMessageService.MessageBinder) service;

		}
	};
	private TextView tv_version;

	/**
	 * Built without a Looper argument, so it uses the looper of the thread that creates the
	 * activity, which is the main thread. Toasts and startActivity therefore run there, not on the
	 * worker threads.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case CODE_EIXT:
				ReLogin();
				break;
			case CODE_STOP_LUCK:
				String result = (String) msg.obj;
				// Only an exact "ok" gives feedback; any other reply from the stop request is
				// logged by the worker and otherwise ignored.
				if (result.equals("ok")) {
					AbToastUtil.showToast(SetupAccountActivity.this, result);
				}
				break;
			case CODE_CHANGE_PASSWORD:
				// Reads the reply that Thread_Account stored before sending this code.
				if (text_json.equals("ok")) {
					ReLogin();
				} else {
					AbToastUtil.showToast(SetupAccountActivity.this,
							text_json + "修改密码失败");
				}
				break;
			}
		};
	};

	// 绑定服务
	private void setMessageInfo() {
		Intent intent = new Intent();
		// setPackage turns the implicit action intent into one limited to this app, which
		// bindService requires on newer Android releases.
		intent.setAction("topic.GetMessageService");
		intent.setPackage(getPackageName());
		this.bindService(intent, conn, Service.BIND_AUTO_CREATE);
	}

	private void ReLogin() {

		// Clears the service's run flag before the service is stopped further down.
		this.binder.setIsRun(false);
		AbToastUtil.showToast(SetupAccountActivity.this, "登出成功");
		Intent intent = new Intent();
		intent.setClass(SetupAccountActivity.this, LoginAcitity.class);
		// Resets stored state so the next login starts with no pending notification count and
		// without automatic login.
		UserUtil.setIsRead(SetupAccountActivity.this, true);
		UserUtil.setNotifiCount(this, 0);
		UserUtil.setKeepLogin(this, false);
		// Both the luck notification and the message notification are removed so neither outlives
		// the session.
		NotificationManager mnm = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
		// 取消消息
		mnm.cancel(BelveRiaData.NOTIFI_LUCK);
		mnm.cancel(BelveRiaData.NOTIFI_MESSAGE);
		// 取消闹钟
		cancelAlam();

		// 取消服务
		Intent intent2 = new Intent();
		intent2.setAction("topic.GetMessageService");
		intent2.setPackage(getPackageName());
		stopService(intent2);

		startActivity(intent);

	}

	private void cancelAlam() {
		AlarmManager alam = (AlarmManager) getSystemService(Service.ALARM_SERVICE);
		Intent intent = new Intent();
		intent.setAction("com.belveria.luck");
		// cancel only finds the alarm if this PendingIntent matches the one used to set it: the
		// same action and request code 1.
		PendingIntent penintent = PendingIntent.getBroadcast(
				SetupAccountActivity.this, 1,
				intent, 0);
		alam.cancel(penintent);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initView must come before setEven because setEven attaches listeners to the views that
		// initView looks up. initData starts the service bind.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup_account);
		this.initView();
		this.initData();
		this.setEven();
	}

	private void initData() {
		text_json = "";
		setMessageInfo();
	}

	private void initView() {
		mInflater = LayoutInflater.from(this);
		backView = (BackView) findViewById(R.id.setup_account_backview);
		backView.setBackInter(this);
		iv_exit = (MyImageView) findViewById(R.id.setup_account_exitlogin);
		iv_password = (MyImageView) findViewById(R.id.setup_account_alterpassword);
		iv_stop = (MyImageView) findViewById(R.id.setup_account_stopluck);
		iv_area = (MyImageView) findViewById(R.id.setup_account_area);
		iv_blacklist = (MyImageView) findViewById(R.id.setup_account_blacklist);

		tv_version = (TextView) findViewById(R.id.setup_tv_version);
		tv_version.setText("当前版本号：0.80");

	}

	private void setEven() {

		iv_exit.setMyOnclick(new MyImageView.EasyOnClick() {

			@Override
			public void click() {
				// The logout request sends only the stored session id. The reply is handled by
				// code CODE_EIXT, which logs out whatever the server answers.
				List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
				String sessionid = UserUtil.getSessionId(SetupAccountActivity.this);
				list.add(new BasicNameValuePair("sessionId", sessionid));
				Log.i(tag, "logout request");
				new Thread(new Thread_Account(
						UrlData.URL_ACCOUT_EXIT, CODE_EIXT,
						list)).start();
			}
		});
		iv_password.setMyOnclick(new MyImageView.EasyOnClick() {

			@Override
			public void click() {
				// A new dialog view is inflated on every click, and changePassword wires its
				// buttons to that specific instance.
				View view = mInflater.inflate(R.layout.ui_password, null);
				AbDialogUtil.showDialog(view);
				changePassword(view);
			}
		});
		iv_stop.setMyOnclick(new MyImageView.EasyOnClick() {

			@Override
			public void click() {
				new Thread(new Thread_StopLuck()).start();

			}
		});
		iv_blacklist.setMyOnclick(new MyImageView.EasyOnClick() {

			@Override
			public void click() {
				AbToastUtil.showToast(SetupAccountActivity.this, "黑名单暂不可用");

			}
		});
		iv_area.setMyOnclick(new MyImageView.EasyOnClick() {

			@Override
			public void click() {
				AbToastUtil.showToast(SetupAccountActivity.this, "区域选择暂不可用");

			}
		});

	}

	/**
	 * Sends the session id to the stop-luck URL and forwards the raw reply in msg.obj, without
	 * touching text_json.
	 */
	private final class Thread_StopLuck implements Runnable {

		@Override
		public void run() {
			String sessionId = UserUtil.getSessionId(SetupAccountActivity.this);
			List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
			list.add(new BasicNameValuePair("sessionId", sessionId));

			String result = GetPostUtil.getConnection(
					UrlData.URL_STOP_LUCK, list);
			Log.i(tag, "停止匹配的结果:" + result);
			Message msg = new Message();
			msg.what = CODE_STOP_LUCK;
			msg.obj = result;
			handler.sendMessage(msg);
		}

	}

	@Override
	public void Backfinsh() {
		finish();
	}

	private void changePassword(View view) {
		Button bt_cancel = (Button) view
				.findViewById(R.id.ui_password_bt_cancel);
		Button bt_ok = (Button) view.findViewById(R.id.ui_password_bt_ok);
		final EditText et_old = (EditText) view
				.findViewById(R.id.ui_password_old);
		final EditText et_new = (EditText) view
				.findViewById(R.id.ui_password_et_new);
		final EditText et_new_ok = (EditText) view
				.findViewById(R.id.ui_password_et_new_ok);

		bt_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AbDialogUtil.removeDialog(SetupAccountActivity.this);
			}
		});
		bt_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String oldpass = et_old.getText().toString();
				String newpass = et_new.getText().toString();
				String newpassok = et_new_ok.getText().toString();
				// Only the new password and its confirmation are compared. The old password is
				// sent unchecked, and two empty new fields count as matching.
				if (newpass.equals(newpassok)) {
					List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
					String sessionid = UserUtil.getSessionId(SetupAccountActivity.this);
					list.add(new BasicNameValuePair("sessionId", sessionid));
					list.add(new BasicNameValuePair("originalPwd", oldpass));
					list.add(new BasicNameValuePair("newPwd", newpass));

					new Thread(
							new Thread_Account(UrlData.URL_CHANGE_PASSWORD,
									CODE_CHANGE_PASSWORD, list)).start();

				} else {
					AbToastUtil.showToast(SetupAccountActivity.this, "输入的密码不一致");
				}
			}
		});

	}

	private final class Thread_Account implements Runnable {
		private String url;
		private int code;
		private List<BasicNameValuePair> list;

		public Thread_Account(String url, int code,
				List<BasicNameValuePair> list) {
			this.url = url;
			this.code = code;
			this.list = list;
		}

		/**
		 * The chat logout runs after the request: for the logout whatever the reply, for a password
		 * change only when the server accepted it, as the app logs out then too.
		 */
		@Override
		public void run() {
			// Stored in the shared field rather than in the message. The handler reads it after
			// the sendEmptyMessage below.
			text_json = GetPostUtil.getConnection(url, list);
			// 退出环信
			if (code == CODE_EIXT || text_json.equals("ok"))
				EMChatManager.getInstance().logout();
			// The message carries only the code. The reply text reaches the handler through
			// text_json.
			handler.sendEmptyMessage(code);
		}

	}

	@Override
	protected void onDestroy() {
		// Pairs with the bindService in initData, so the connection is released when the screen
		// goes away.
		unbindService(conn);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Analytics session tracking: each pause call is matched by the resume call in onResume.
		MobclickAgent.onPause(getApplicationContext());
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(getApplicationContext());
	}

}
