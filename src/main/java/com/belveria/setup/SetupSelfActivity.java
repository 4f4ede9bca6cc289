/*
 * Profile screen that shows the user's details and lets the user edit the nickname, height,
 * interests, nature and constellation. onCreate starts getInfo, which fetches the full record on a
 * thread; the handler passes it to setInfo under CODE_ALL, and setInfo fills the views. Each edit
 * opens a dialog, is checked by judgeKey, and is sent by Thread_ChangeInfo. Its CODE_INFO message
 * carries the server reply in obj, the field key and value in a Bundle, and the target view id in
 * arg1. Constellation changes use arg1 0 and update the icon instead of a text view, while
 * nickname changes are also written to the local UserDB.
 */
package com.belveria.setup;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ab.activity.AbActivity;
import com.ab.util.AbDialogUtil;
import com.ab.util.AbToastUtil;
import com.belveria.R;
import com.belveria.data.SchoolData;
import com.belveria.data.UserDB;
import com.belveria.ui.BackView;
import com.belveria.utils.GetPostUtil;
import com.belveria.utils.BelveRiaData;
import com.belveria.utils.UserUtil;
import com.belveria.utils.UrlData;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SetupSelfActivity extends AbActivity {
	private BackView mbackview;
	private LinearLayout ed_nickname, ed_cons, ed_height, ed_nature,
			ed_interest;
	private TextView tv_nickname, tv_school, tv_gender, tv_cons, et_height,
			et_nature, et_interst, tv_area, tv_iscom;
	private ImageView iv_cons;
	private String tag = "setup_self";
	/**
	 * Message.what values the handler uses to tell a full-profile load from the result of a single
	 * field change.
	 */
	private final int CODE_ALL = 0;
	private final int CODE_INFO = 2;

	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case CODE_ALL:
				setInfo((String) msg.obj);
				break;
			case CODE_INFO:
				// Each reply travels in its own message, so a load or another change running at the
				// same time can't swap it.
				if (msg.obj.equals("ok")) {
					// arg1 0 is used only by chooseCons. Every other value is the resource id of
					// the TextView showing the edited field.
					if (msg.arg1 == 0) {
						String cons = msg.getData().getString("value");
						// The value is the 1-based number sent by chooseCons, so it indexes
						// CONSTELLATION directly. For example, picking the first list item sends
						// "1", which selects CONSTELLATION[1], while the text already shows
						// CONSTELLATION_TEXT[0].
						iv_cons.setImageResource(BelveRiaData.CONSTELLATION[Integer
								.valueOf(cons)]);

					} else {
						String value = msg.getData().getString("value");
						TextView tv = (TextView) findViewById(msg.arg1);
						tv.setText(value);

						String key = msg.getData().getString("key");
						
						// Only the nickname is mirrored into the local user database, keyed by the
						// stored user id; the other fields live only on the server and in the
						// views.
						if(key.equals("nickName")){
							UserDB db = new UserDB(SetupSelfActivity.this);
							db.setValueById(UserUtil.getUserId(SetupSelfActivity.this), key, value);
						}

					}
					AbToastUtil.showToast(SetupSelfActivity.this, "修改成功");
				} else {
					AbToastUtil.showToast(SetupSelfActivity.this, "修改失败");
				}
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup_self);
		initView();
		initEven();
		getInfo();
	}

	private void initView() {
		mbackview = (BackView) findViewById(R.id.setup_self_backview);
		tv_nickname = (TextView) findViewById(R.id.self_nickname);
		tv_school = (TextView) findViewById(R.id.self_school);
		tv_gender = (TextView) findViewById(R.id.self_gender);
		tv_cons = (TextView) findViewById(R.id.self_cons);
		et_height = (TextView) findViewById(R.id.self_height);
		et_interst = (TextView) findViewById(R.id.self_interest);
		et_nature = (TextView) findViewById(R.id.self_nature);
		tv_area = (TextView) findViewById(R.id.self_area);
		tv_iscom = (TextView) findViewById(R.id.self_iscom);

		iv_cons = (ImageView) findViewById(R.id.self_iv_cons);

		ed_nickname = (LinearLayout) findViewById(R.id.self_edit_nickname);
		ed_cons = (LinearLayout) findViewById(R.id.self_edit_cons);
		ed_height = (LinearLayout) findViewById(R.id.self_edit_height);
		ed_nature = (LinearLayout) findViewById(R.id.self_edit_nature);
		ed_interest = (LinearLayout) findViewById(R.id.self_edit_interest);

	}

	/**
	 * Runs on its own thread; the raw reply is passed to setInfo through the handler, which runs
	 * on the main thread.
	 */
	private void getInfo() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				String sessionId = UserUtil.getSessionId(SetupSelfActivity.this);
				List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
				list.add(new BasicNameValuePair("sessionId", sessionId));
				String result_all = GetPostUtil.getJsonConnection(
						UrlData.URL_USER_DETAIL,
						list);
				// obtainMessage takes the message from the handler's pool and sets both what and
				// obj in a single call.
				handler.sendMessage(handler.obtainMessage(CODE_ALL, result_all));
			}
		}).start();

	}

	/**
	 * A reply that is not valid JSON ends in the catch block, which shows the raw reply as a
	 * toast. The nickname comes from locally stored user data, not from this reply.
	 */
	protected void setInfo(String result) {
		try {
			JSONObject json = new JSONObject(result);

			String nickname = UserUtil.getNickName(this);

			String text_cons = json.getString("constellation");
			// An empty constellation is treated as 0, meaning "not filled", so only values 1 and
			// above index the name and icon arrays. For example, "3" shows CONSTELLATION_TEXT[2]
			// and icon CONSTELLATION[3].
			if (text_cons.equals(""))
				text_cons = "0";
			int cons = Integer.valueOf(text_cons);
			if (cons == 0) {
				tv_cons.setText("暂无填写");
			} else {
				tv_cons.setText(BelveRiaData.CONSTELLATION_TEXT[cons - 1]);
				iv_cons.setImageResource(BelveRiaData.CONSTELLATION[cons]);
			}

			tv_nickname.setText(nickname);
			Log.i(tag, "获取的信息：" + json.toString());

			// isEmptyInfo replaces an empty school id with placeholder text before the lookup. The
			// school view is updated only when getSchoolName returns a non-null name.
			String schoolId = isEmptyInfo(json.getString("schoolId_id"));
			String schoolname = SchoolData.getSchoolName(schoolId);

			if (null != schoolname)
				tv_school.setText(schoolname);

			tv_gender.setText(isEmptyInfo(json.getString("gender")));
			et_height.setText(isEmptyInfo(json.getString("height")));
			et_interst.setText(isEmptyInfo(json.getString("intrestedIn")));

			et_nature.setText(isEmptyInfo(json.getString("nature")));
			tv_area.setText(isEmptyInfo(json.getString("focusArea")));

			setIsComInfo(json.getString("isComplete"));

		} catch (JSONException e) {
			AbToastUtil.showToast(SetupSelfActivity.this, result);
		}

	}

	/**
	 * Matches the server's exact, case-sensitive status strings. Any other value, including
	 * differently cased ones, is shown as unknown.
	 */
	private void setIsComInfo(String info) {
		String text = "";
		if (info.equals("True")) {
			text = "已认证";
		} else if (info.equals("False")) {
			text = "未认证";
		} else if (info.equals("Waitting")) {
			text = "正在审核";
		} else {
			text = "未知";
		}
		tv_iscom.setText(text);
	}

	/**
	 * Only a zero-length string is replaced by the placeholder; a value made of spaces is shown as
	 * it is.
	 */
	private String isEmptyInfo(String info) {
		if (info.length() == 0) {
			return "暂无填写";
		} else {
			return info;
		}
	}

	private void initEven() {

		mbackview.setBackInter(new BackView.BackViewInter() {

			@Override
			public void Backfinsh() {
				finish();

			}
		});
		// One listener class serves all five rows and dispatches on the clicked view's id; it
		// holds no state, so separate instances behave the same.
		ed_nature.setOnClickListener(new SelfOnClick());
		ed_nickname.setOnClickListener(new SelfOnClick());
		ed_height.setOnClickListener(new SelfOnClick());
		ed_interest.setOnClickListener(new SelfOnClick());
		ed_cons.setOnClickListener(new SelfOnClick());
	}

	private class SelfOnClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.self_edit_nickname:
				showFrame(UrlData.URL_CHANGE_NAME,
						"nickName", R.id.self_nickname);
				break;
			case R.id.self_edit_cons:
				chooseCons();
				break;
			case R.id.self_edit_height:
				showFrame(UrlData.URL_CHANGE_HEIGHT,
						"height", R.id.self_height);
				break;
			case R.id.self_edit_interest:
				showFrame(UrlData.URL_CHANGE_INTERESTED,
						"intrestedIn", R.id.self_interest);
				break;
			case R.id.self_edit_nature:
				showFrame(UrlData.URL_CHANGE_NATURE,
						"nature", R.id.self_nature);
				break;
			}
		}

	}

	/**
	 * One dialog layout serves every free-text field. The url, key and viewid are captured as
	 * final locals so the OK handler can pass them to Thread_ChangeInfo.
	 */
	private void showFrame(final String url, final String key, final int viewid) {

		View view = mInflater.inflate(R.layout.ui_signature, null);
		AbDialogUtil.showDialog(view);
		Button bt_cancel = (Button) view
				.findViewById(R.id.ui_signature_bt_cancel);
		Button bt_ok = (Button) view.findViewById(R.id.ui_signature_bt_contain);
		final EditText et_signature = (EditText) view
				.findViewById(R.id.ui_signature_et);

		bt_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AbDialogUtil.removeDialog(SetupSelfActivity.this);
			}
		});

		bt_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog closes before validation, so a rejected value means opening the row
				// again and retyping it.
				AbDialogUtil.removeDialog(SetupSelfActivity.this);
				String value = et_signature.getText().toString();
				if (judgeKey(key, value, et_signature)) {
					new Thread(new Thread_ChangeInfo(url, key, value, viewid))
							.start();
				}

			}
		});

	}

	/**
	 * Lists the constellation names. The chosen list position is sent as position + 1 because 0
	 * means "not filled".
	 */
	private void chooseCons() {
		View mView = LayoutInflater.from(this).inflate(R.layout.ui_choose_cons,
				null);
		ListView listView = (ListView) mView
				.findViewById(R.id.choose_cons_listview);
		listView.setAdapter(new ArrayAdapter<String>(this,
				R.layout.ui_change_detail_textview, R.id.ui_change_textview,
				BelveRiaData.CONSTELLATION_TEXT));
		AbDialogUtil.showAlertDialog(mView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The text updates at once, before the server replies. The icon changes only when
				// the handler receives "ok".
				tv_cons.setText(BelveRiaData.CONSTELLATION_TEXT[position]);
				int cons = position + 1;

				AbDialogUtil.removeDialog(SetupSelfActivity.this);
				new Thread(new Thread_ChangeInfo(
						UrlData.URL_CHANGE_CONS,
						"constellation", cons + "", 0)).start();

			}
		});

	}

	private class Thread_ChangeInfo implements Runnable {
		private String url;
		private String key;
		private String value;
		private int id;

		public Thread_ChangeInfo(String url, String key, String value, int id) {
			this.key = key;
			this.value = value;
			this.url = url;
			this.id = id;
		}

		@Override
		public void run() {
			String sessionId = UserUtil.getSessionId(SetupSelfActivity.this);
			List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
			// Each change request sends exactly two parameters: the field key with its new value,
			// and the session id.
			list.add(new BasicNameValuePair(key, value));
			list.add(new BasicNameValuePair("sessionId", sessionId));
			String result_all = GetPostUtil.getConnection(url, list);
			Log.i(tag, "url:" + url + "key:" + key + "result:"
					+ result_all);
			Message msg = new Message();
			msg.what = CODE_INFO;
			msg.obj = result_all;
			// Carries the target view id, or 0 for constellation, so the handler knows which view
			// to update without shared state.
			msg.arg1 = id;
			Bundle bundle = new Bundle();
			bundle.putString("value", value);
			bundle.putString("key", key);
			msg.setData(bundle);
			handler.sendMessage(msg);
		}

	}

	/**
	 * Returns false and shows a toast for any empty value, whatever the key. Only the nickname and
	 * height have content rules; other keys pass if non-empty.
	 */
	private boolean judgeKey(String key, String value, EditText et) {
		boolean key_flag = true;
		if (value.length() > 0) {
			if (key.equals("nickName")) {
				if (!value
						.matches("^[A-Za-z0-9\u4e00-\u9fa5_$]{2,8}$")) {
					AbToastUtil.showToast(SetupSelfActivity.this, "昵称必须为2~8字符，并且符号只允许\"_\"哦");
					key_flag = false;
				}
			} else if (key.equals("height")) {
				InputFilter[] filters = { new InputFilter.LengthFilter(3) };
				et.setFilters(filters);
				// 非数字的输入按不合理的身高处理
				int height;
				// A non-numeric entry becomes -1, so it fails the range check below. For example,
				// "abc" and "99" are rejected, while "175" is accepted.
				try {
					height = Integer.valueOf(value);
				} catch (NumberFormatException e) {
					height = -1;
				}
				// Both bounds are inclusive: 100 and 220 are accepted, while 99 and 221 are not.
				if (height < 100 || height > 220) {
					AbToastUtil.showToast(SetupSelfActivity.this, "请输入的身高不合理");
					key_flag = false;
				}
			} else {
				InputFilter[] filters = { new InputFilter.LengthFilter(60) };
				et.setFilters(filters);
			}

		} else {
			key_flag = false;
			AbToastUtil.showToast(SetupSelfActivity.this, "请输入信息");
		}
		return key_flag;
	}

}
