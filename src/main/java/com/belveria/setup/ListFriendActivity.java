/*
 * Shows the signed-in user's friends and offers a lookup by nickname. onCreate starts a worker
 * thread that posts the session id to the friend-list URL, stores the raw reply in result and
 * signals the handler with CODE_GETLIST. On the main thread the handler parses the reply with
 * setData, gives each user a first letter in sortList, sorts the list and binds ListFriendAdapter.
 * The list header opens a search dialog; its lookup thread fills result_find and signals
 * CODE_FIND, and judgeResult then decides whether to open that user's profile. Both reply strings
 * are written by worker threads and read by the handler only after the matching message is sent.
 */
package com.belveria.setup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.ab.activity.AbActivity;
import com.ab.util.AbCharacterParser;
import com.ab.util.AbDialogUtil;
import com.ab.util.AbToastUtil;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.belveria.R;
import com.belveria.main.UserInfoActivity;
import com.belveria.myactivity.BelveRiaJson;
import com.belveria.utils.EmojiUtil;
import com.belveria.utils.GetPostUtil;
import com.belveria.utils.BelveRiaData;
import com.belveria.utils.BelveRiaUser;
import com.belveria.utils.UserUtil;
import com.belveria.utils.UrlData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 好友列表界面
 *
 */
public class ListFriendActivity extends AbActivity implements BelveRiaJson.EasyGetJson {

	/**
	 * 返回按钮
	 */
	private ImageView iv_back;
	/**
	 * ListView
	 */
	private ListView lv_view;
	/**
	 * 得到数据
	 */
	private String result;
	/**
	 * BelveRiaUser数组
	 */
	private ArrayList<BelveRiaUser> arraylist;
	/**
	 * 适配器
	 */
	private ListFriendAdapter madapter;
	/**
	 * 搜索的结果
	 */
	private String result_find;
	/**
	 * 获取好友列表
	 */
	private final int CODE_GETLIST = 1;
	/**
	 * 搜索结果
	 */
	private final int CODE_FIND = 2;
	/**
	 * 搜索获取的昵称
	 */
	private String find_name;
	/**
	 * Log tag
	 */
	private String tag = "friend";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_friend);
		initView();

		// The network fetch runs off the main thread, and the handler picks up the reply.
		new Thread(new Thread_getlist()).start();
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		lv_view = (ListView) findViewById(R.id.list_friend_lv_listview);
		// The header is added before any adapter is set, since older Android versions reject
		// addHeaderView after setAdapter. It becomes position 0 and opens the search dialog.
		addHeadVeiw();
		iv_back = (ImageView) findViewById(R.id.list_friend_iv_back);
		iv_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * 给ListView添加头部
	 */
	private void addHeadVeiw() {
		View header = LayoutInflater.from(ListFriendActivity.this).inflate(
				R.layout.ui_listfriend_header, null);
		lv_view.addHeaderView(header);
	}

	/**
	 * 初始化结果数据
	 * 
	 * @param result
	 * @return 是否获取数据
	 */
	private boolean setData(String result) {
		JSONObject mjson;
		JSONArray mjsa;
		boolean isSet = false;
		try {
			mjson = new JSONObject(result);
			String status = mjson.getString("status");
			// Once the reply parses and has a status, arraylist is replaced by a new empty list,
			// so a status other than "ok" leaves it empty.
			arraylist = new ArrayList<>();
			if (judgeStatus(status)) {
				mjsa = mjson.getJSONArray("info");
				for (int i = 0; i < mjsa.length(); i++) {
					// BelveRiaJson gets the field names for toMap through this activity's getParagm.
					BelveRiaJson seehijson = new BelveRiaJson(mjsa.getJSONObject(i));
					seehijson.setJsonParagm(this);
					HashMap<String, String> map = seehijson.toMap();
					BelveRiaUser mUser = new BelveRiaUser(map.get("phoneNumber"),
							map.get("nickName"), map.get("avatar"));
					arraylist.add(mUser);
				}
				// Returns true only if the status is "ok" and every entry parsed. A JSONException
				// mid-loop leaves a partly filled list and returns false.
				isSet = true;
			}
		} catch (JSONException e) {
		}
		return isSet;
	}

	/**
	 * 判断状态
	 * 
	 * @param status
	 * @return 状态是否为ok
	 */
	public boolean judgeStatus(String status) {
		boolean result = false;
		// Only "ok" counts as success; "nodata" and any other status give false.
		if (status.equals("ok")) {
			result = true;
		} else if (status.equals("nodata")) {

		}
		return result;
	}

	/**
	 * Supplies the friend field keys to BelveRiaJson through the EasyGetJson callback.
	 */
	@Override
	public String[] getParagm() {
		return BelveRiaData.PARAGM_GET_FRIEND;
	}

	private final class Thread_getlist implements Runnable {

		@Override
		public void run() {
			// Runs on a worker thread and hands the reply over through the result field and the
			// CODE_GETLIST message.
			String sessionid = UserUtil.getSessionId(ListFriendActivity.this);
			List<BasicNameValuePair> Paragm = new ArrayList<BasicNameValuePair>();
			Paragm.add(new BasicNameValuePair("sessionId", sessionid));
			result = GetPostUtil
					.getJsonConnection(
							UrlData.URL_LIST_FRIEND,
							Paragm);
			Log.i(tag, "获取好友列表:" + result);
			handler.sendEmptyMessage(CODE_GETLIST);
		}

	}

	/**
	 * 将获取到的好友进行排序
	 */
	private void sortList() {
		Log.i(tag, "排序前的list:" + arraylist.toString());
		for (int i = 0; i < arraylist.size(); i++) {
			AbCharacterParser mParser = AbCharacterParser.getInstance();
			// An empty nickname falls under "#".
			String temp_zifu = (arraylist.get(i).getNickName() + "#").substring(0, 1);
			if (temp_zifu.matches("[a-z]") || temp_zifu.matches("[A-Z]")) {
				arraylist.get(i).setFirstCase(temp_zifu.toUpperCase());
			} else {

				// For any other first character, the parser's spelling is used. Its first letter,
				// upper-cased, becomes the group, and anything that is not a letter goes to "#".
				String firstName = mParser.getSelling(temp_zifu);
				String firstcase = firstName.substring(0, 1);
				if (firstcase.matches("[a-z]") || firstcase.matches("[A-Z]")) {
					arraylist.get(i).setFirstCase(firstcase.toUpperCase());
				} else {
					arraylist.get(i).setFirstCase("#");
				}
			}
			Log.i(tag, arraylist.get(i).toString());
		}
		// Sorting uses BelveRiaUser's own ordering. The adapter's letter headers appear correctly
		// only when users with the same first letter end up next to each other.
		Collections.sort(arraylist);
		Log.i(tag, "排序后的list:" + arraylist.toString());
	}

	/**
	 * Created on the main thread, so handleMessage runs there and may touch views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == CODE_FIND) {
				if (judgeResult(result_find)) {
					// The dialog closes only on a match. With no match the toast shows and the
					// dialog stays open for another try.
					AbDialogUtil.removeDialog(ListFriendActivity.this);
					Intent in = new Intent();
					in.putExtra("id", find_name);
					in.setClass(ListFriendActivity.this,
							UserInfoActivity.class);
					startActivity(in);
				} else {
					AbToastUtil.showToast(ListFriendActivity.this, "没有此昵称的用户存在");
				}
			} else if (msg.what == CODE_GETLIST) {
				if (setData(result)) {
					sortList();
					madapter = new ListFriendAdapter(ListFriendActivity.this,
							arraylist);
					lv_view.setAdapter(madapter);
					lv_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int arg2, long arg3) {
							// Positions include header rows. With one header, a tap at position 3
							// maps to arraylist index 2, and position 0 opens the search dialog.
							if (arg2 >= lv_view.getHeaderViewsCount()) {
								int real_id = arg2 - lv_view.getHeaderViewsCount();
								String username = arraylist.get(real_id)
										.getPhone();
								String nicName = arraylist.get(real_id)
										.getNickName();
								String header = arraylist.get(real_id)
										.getAvatar();
								Intent intent = new Intent();
								intent.putExtra("phone", username);
								intent.putExtra("nickName", nicName);
								intent.putExtra("avatar", header);
								intent.setClass(ListFriendActivity.this,
										ListChatActivity.class);
								// The unread count of the chat keyed by the friend's phone number
								// is cleared before the chat opens.
								EMConversation conversation = EMChatManager
										.getInstance().getConversation(
												username);
								conversation.resetUnreadMsgCount();
								startActivity(intent);
							} else {
								showFind();
							}
						}
					});
				} else {
					// With no data the list is empty, and only the header remains clickable to
					// start a search.
					lv_view.setAdapter(null);
					lv_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int arg2, long arg3) {
							if (arg2 < lv_view.getHeaderViewsCount()) {
								showFind();
							}
						}
					});
				}

			}
		}

	};

	/**
	 * 添加朋友
	 */
	private void showFind() {
		View view = LayoutInflater.from(this).inflate(R.layout.ui_find_friend,
				null);
		Button bt_ok = (Button) view.findViewById(R.id.find_bt_contain);
		Button bt_cel = (Button) view.findViewById(R.id.find_bt_cancel);
		final EditText et_text = (EditText) view.findViewById(R.id.find_et_text);
		AbDialogUtil.showAlertDialog(view);
		bt_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The text field is passed through EmojiUtil before the lookup thread reads it.
				EmojiUtil.setRightInfo(et_text);
				new Thread(new Thread_getInfo(et_text)).start();
			}
		});

		bt_cel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AbDialogUtil.removeDialog(ListFriendActivity.this);
			}
		});
	}

	private final class Thread_getInfo implements Runnable {
		EditText et;

		public Thread_getInfo(EditText et) {
			this.et = et;
		}

		@Override
		public void run() {
			// The text is read when the worker thread runs, so the lookup uses whatever the field
			// holds at that moment.
			String nickname = et.getText().toString();
			List<BasicNameValuePair> Paragm = new ArrayList<BasicNameValuePair>();
			Paragm.add(new BasicNameValuePair("nickName", nickname));
			// Uses getConnection, whereas the friend list uses getJsonConnection.
			result_find = GetPostUtil
					.getConnection(
							UrlData.URL_USER_DETAIL_OTHER,
							Paragm);
			Log.i(tag, "nickname:" + nickname + "||" + result_find);
			handler.sendEmptyMessage(CODE_FIND);
		}

	}

	/**
	 * 判断返回搜索的结果
	 * 
	 * @param result
	 * @return 是否找到该昵称的用户
	 */
	private boolean judgeResult(String result) {
		boolean isJudge = false;
		JSONObject mjsobj = null;
		try {
			mjsobj = new JSONObject(result);
			// A match needs a parseable reply with a non-empty nickName; a missing key throws and
			// counts as not found. find_name is later passed as the profile "id".
			find_name = mjsobj.getString("nickName");
			if (find_name.length() > 0) {
				isJudge = true;
			}
		} catch (JSONException e) {
		}

		return isJudge;
	}
}
