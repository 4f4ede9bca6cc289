/*
 * Shows another user's profile, looked up by the "id" extra, and lets the viewer send a friend
 * request, open a chat, or accept or refuse an incoming request. Loading happens as a chain on the
 * handler. setFriendInfo fetches the chat contact list in the background and sends CODE_FRIEND,
 * which starts Thread_getInfo. That thread requests the profile and sends CODE_INFO, which closes
 * the loading dialog and calls setData. The contact list has to be loaded before setData, because
 * judgePhone compares the profile's phone against it to choose between the "send message" and
 * "add" actions. The intent type decides which action bar stays visible.
 */
package com.belveria.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ab.activity.AbActivity;
import com.ab.image.AbImageLoader;
import com.ab.util.AbDialogUtil;
import com.ab.util.AbToastUtil;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactManager;
import com.easemob.exceptions.EaseMobException;
import com.belveria.R;
import com.belveria.data.SchoolData;
import com.belveria.data.UserDB;
import com.belveria.setup.ListChatActivity;
import com.belveria.ui.BackView;
import com.belveria.ui.LoadDialog;
import com.belveria.utils.EmojiUtil;
import com.belveria.utils.GetPostUtil;
import com.belveria.utils.BelveRiaData;
import com.belveria.utils.UserUtil;
import com.belveria.utils.UrlData;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoActivity extends AbActivity {
	private BackView bv_view;// 返回视图
	private ImageView iv_avatar;// 头像
	private ImageView iv_cons;// 星座图标
	private TextView tv_nickname;// 昵称
	private TextView tv_gender;// 性别
	private TextView tv_height;// 身高
	private TextView tv_cons;// 星座
	private TextView tv_school;// 学校
	private TextView tv_signature;// 签名
	private RelativeLayout lv_add;// 添加好友布局
	private RelativeLayout lv_notifi;// 通知布局
	private ImageView iv_agree;// 同意
	private ImageView iv_deny;// 拒绝
	private TextView tv_add;// 添加好友视图
	private String id;// 用户的id
	private String phone;// 电话号码
	private String result_getinfo;// 查看他人信息的结果，json格式
	private String result_addfriend;// 添加的结果
	private String avatar;// 头像链接地址
	private LoadDialog dialog;// 加载dialog
	private final int CODE_INFO = 1;// 查找信息的状态码
	private final int CODE_ADD = 2;// 添加好友的状态码
	private final int CODE_FRIEND = 3;// 获取朋友列表的状态码
	private String tag = "userinfo";// 标签
	/**
	 * Starts as an empty list in initView and stays empty if the contact fetch fails, so everyone
	 * then looks like a non-friend.
	 */
	private List<String> list_friend;// 好友列表
	private boolean isFriend;// 是否为好友
	/**
	 * Set only for "go_now" intents and saved with the accept or refuse state.
	 */
	private String time;// 推送时间

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail_user_info);
		initView();
		setEven();
		// Runs after setFriendInfo has been defined but before it starts its thread, so
		// Thread_getInfo can rely on id being set.
		id = getIntent().getExtras().getString("id");
		setFriendInfo();
		setStyleByType();
	}

	/**
	 * 根据类型设置样式
	 */
	private void setStyleByType() {
		String type = getIntent().getType();
		if (type != null) {
			// Requests opened from a notification show the agree and deny bar and hide the add
			// bar. "go_look" only hides the add bar.
			if (type.equals("go_now")) {// 来自通知
				time = getIntent().getExtras().getString("time");
				lv_notifi.setVisibility(View.VISIBLE);
				lv_add.setVisibility(View.GONE);
			} else if (type.equals("go_look")) {// 去查看
				lv_add.setVisibility(View.GONE);
			}
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == CODE_INFO) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				setData();
				Log.i(tag, result_getinfo);
			} else if (msg.what == CODE_ADD) {
				AbToastUtil.showToast(UserInfoActivity.this, result_addfriend);
				AbDialogUtil.removeDialog(UserInfoActivity.this);
			} else if (msg.what == CODE_FRIEND) {
				// The profile is requested only after the contact list attempt has finished, which
				// keeps judgePhone from running against an unloaded list.
				new Thread(new Thread_getInfo()).start();
			}
		}
	};

	/**
	 * 初始化视图
	 */
	private void initView() {
		list_friend = new ArrayList<String>();
		isFriend = false;
		dialog = new LoadDialog(UserInfoActivity.this, "正在加载信息",
				R.drawable.load);// 加载信息dialog
		// The dialog is shown before any data loads and is dismissed only when CODE_INFO arrives.
		dialog.show();
		bv_view = (BackView) findViewById(R.id.user_info_lv_back);

		iv_avatar = (ImageView) findViewById(R.id.user_info_iv_avatar);
		tv_nickname = (TextView) findViewById(R.id.user_info_tv_nickname);
		tv_gender = (TextView) findViewById(R.id.user_info_tv_sex);
		tv_height = (TextView) findViewById(R.id.user_info_tv_height);
		tv_cons = (TextView) findViewById(R.id.user_info_tv_cons);
		tv_school = (TextView) findViewById(R.id.user_info_tv_school);
		tv_signature = (TextView) findViewById(R.id.user_info_tv_sinature);
		iv_cons = (ImageView) findViewById(R.id.user_info_iv_cons);

		lv_add = (RelativeLayout) findViewById(R.id.user_info_lv_add);
		// Hidden until judgePhone decides whether this person is a friend, a stranger or the
		// viewer.
		lv_add.setVisibility(View.GONE);

		lv_notifi = (RelativeLayout) findViewById(R.id.user_info_lv_notifi);
		iv_agree = (ImageView) findViewById(R.id.user_info_notifi_agree);
		iv_deny = (ImageView) findViewById(R.id.user_info_notifi_deny);

		tv_add = (TextView) findViewById(R.id.user_info_tv_add);

	}

	/**
	 * 设置事件
	 */
	private void setEven() {
		final String userid = UserUtil.getUserId(this);// 本机的id
		bv_view.setBackInter(new BackView.BackViewInter() {
			public void Backfinsh() {
				finish();
			}
		});
		lv_add.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A friend gets a chat screen with the same three extras the notification tap
				// uses. Anyone else goes through the request dialog.
				if (isFriend) {// 发送消息
					Intent intent = new Intent(UserInfoActivity.this,
							ListChatActivity.class);
					String nickName = tv_nickname.getText().toString();
					intent.putExtra("nickName", nickName);
					intent.putExtra("phone", phone);
					intent.putExtra("avatar", avatar);
					startActivity(intent);
				} else {// 添加
					addFriend();
				}

			}
		});
		iv_agree.setOnClickListener(new View.OnClickListener() {
			// 同意
			public void onClick(View v) {
				try {
					// phone is filled in by setData, so these buttons act on the phone from the
					// loaded profile.
					EMChatManager.getInstance().acceptInvitation(phone);
					new UserDB(UserInfoActivity.this).setStateNotification(
							"agree", phone, time, userid);
					finish();
					AbToastUtil.showToast(UserInfoActivity.this, "已同意");
				} catch (EaseMobException e) {
					Log.i(tag, "点击同意出错");
				}
			}
		});
		iv_deny.setOnClickListener(new View.OnClickListener() {
			// 拒绝
			public void onClick(View v) {
				try {
					EMChatManager.getInstance().refuseInvitation(phone);
					new UserDB(UserInfoActivity.this).setStateNotification(
							"deny", phone, time, userid);
					AbToastUtil.showToast(UserInfoActivity.this, "已拒绝");
					finish();
				} catch (EaseMobException e) {
					Log.i(tag, "点击拒绝错误");
				}
			}
		});
	}

	/**
	 * 设置数据
	 */
	private void setData() {
		try {
			JSONObject json = new JSONObject(result_getinfo);
			String nickname = json.getString("nickName");
			avatar = "http://" + json.getString("userIdAvatar");
			String gender = json.getString("gender");
			String height = json.getString("height");
			String cons = json.getString("constellation");
			String schoolid = json.getString("school");
			String signature = json.getString("signature");
			// phone is trimmed because judgePhone compares it exactly against contact names and
			// the viewer's own phone.
			phone = json.getString("phoneNumber").trim();
			Log.i(tag, "电话号码： " + phone);
			tv_nickname.setText(nickname);
			AbImageLoader.getInstance(this).display(iv_avatar, avatar, 200, 200);
			tv_gender.setText(gender);
			tv_height.setText(height + " cm");
			// cons is a 1-based number. The text table is read at cons minus one and the icon
			// table at cons itself, so "3" gives text index 2 and icon index 3. An empty value
			// shows the "not filled in" text and leaves the icon unchanged.
			if (cons.length() > 0) {
				int id_cons = Integer.valueOf(cons);
				tv_cons.setText(BelveRiaData.CONSTELLATION_TEXT[id_cons - 1]);
				iv_cons.setImageResource(BelveRiaData.CONSTELLATION[id_cons]);
			} else {
				tv_cons.setText("暂无填写");
			}

			tv_school.setText(SchoolData.getSchoolName(schoolid));
			tv_signature.setText(signature);
			judgePhone();
			// Applied again after judgePhone because judgePhone may make the add bar visible, and
			// the intent type has to hide it again.
			setStyleByType();
		} catch (JSONException e) {
			Log.i(tag, "设置查看用户信息失败");
		}

	}

	/**
	 * 发出邀请
	 */
	private void addFriend() {
		View view = mInflater.inflate(R.layout.ui_signature, null);
		AbDialogUtil.showDialog(view);
		Button bt_cancel = (Button) view.findViewById(R.id.ui_signature_bt_cancel);
		Button bt_ok = (Button) view.findViewById(R.id.ui_signature_bt_contain);
		final EditText et_signature = (EditText) view
				.findViewById(R.id.ui_signature_et);
		et_signature.setHint("  请输入验证信息");
		bt_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AbDialogUtil.removeDialog(UserInfoActivity.this);

			}
		});
		bt_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 1.判断信息
				EmojiUtil.setRightInfo(et_signature);
				final String text_signature = et_signature.getText().toString();
				// The check runs after EmojiUtil has changed the field's text, and it accepts 1 to
				// 30 characters.
				if (text_signature.length() > 30) {
					AbToastUtil.showToast(UserInfoActivity.this, "验证信息输入多了吧");
				} else if (text_signature.length() == 0) {
					AbToastUtil.showToast(UserInfoActivity.this, "亲，验证一下吧");
				} else {
					new Thread(new Runnable() {
						public void run() {
							try {
								String nickName = UserUtil
										.getNickName(UserInfoActivity.this);
								EMContactManager.getInstance().addContact(
										phone, nickName + "||" + text_signature);
								result_addfriend = "发出请求成功了";
							} catch (EaseMobException e) {
								result_addfriend = "发出请求失败了";
							} finally {
								// The toast is sent from the finally block, so it appears on both
								// success and failure, and only the UI thread touches the views
								// and dialog.
								handler.sendEmptyMessage(CODE_ADD);
							}
						}
					}).start();

				}
			}
		});

	}

	/**
	 * 先获取好友的列表
	 */
	private void setFriendInfo() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// This replaces the list created in initView. The handler reads it only after
					// CODE_FRIEND, which is sent from the finally block even when the fetch fails.
					list_friend = EMChatManager.getInstance()
							.getContactUserNames();
				} catch (EaseMobException e) {
					Log.i(tag, "环信获取好友列表失败了");
				} finally {
					handler.sendEmptyMessage(CODE_FRIEND);
				}
			}
		}).start();
	}

	/**
	 * 判断此人是否自己的好友
	 */
	private boolean judgePhone() {
		boolean result = true;
		String myphone = UserUtil.getPhone(this);
		for (int i = 0; i < list_friend.size(); i++) {
			if (phone.equals(list_friend.get(i))) {// 是自己的朋友
				Log.i(tag, "此人为自己的好友");
				tv_add.setText("发送消息");
				isFriend = true;
				lv_add.setVisibility(View.VISIBLE);
				return true;
			}
		}
		if (myphone.equals(phone)) {// 是自己人
			Log.i(tag, "此人是当前用户");
			lv_add.setVisibility(View.GONE);
		} else {// 不是朋友
			// The system account keeps the add bar hidden and gets a local avatar in place of the
			// one loaded from its address.
			if (id.equals("官方_暖小hi")) {// 当是系统的时候给与一个固定头像
				Log.i(tag, "设置系统通知头像");
				iv_avatar.setImageResource(R.drawable.avatar_sys);// 系统头像
			} else {
				Log.i(tag, "没有改好友");
				lv_add.setVisibility(View.VISIBLE);
				result = false;
			}
		}
		return result;
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(getApplicationContext());
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(getApplicationContext());
	}

	/**
	 * 查找用户
	 */
	private final class Thread_getInfo implements Runnable {

		public void run() {
			List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
			// The id extra is sent under the parameter name "nickName".
			list.add(new BasicNameValuePair("nickName", id));
			result_getinfo = GetPostUtil.getJsonConnection(
					UrlData.URL_USER_DETAIL_OTHER,
					list);
			handler.sendEmptyMessage(CODE_INFO);
		}
	}

}
