/*
 * Lists the user's stored messages, newest first, and opens the content a tapped message points
 * to. Loading is driven by binding a service. When onServiceConnected fires, the messages are read
 * from UserDB, sorted, and shown through MessageListAdapter. A tap starts a worker thread that
 * posts a set-read request. The handler then opens either an article detail directly or, for
 * activity messages, waits for a second message from OpenActUtil before opening the activity
 * detail. The worker and the handler share `list`, `mPostion`, `result_setread` and `isThreadRun`.
 */
package com.belveria.message;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.ab.util.AbDateUtil;
import com.ab.util.AbToastUtil;
import com.belveria.R;
import com.belveria.data.UserDB;
import com.belveria.myactivity.DetailActActivity;
import com.belveria.topic.ArticleDetailActivity;
import com.belveria.utils.GetPostUtil;
import com.belveria.utils.OpenActUtil;
import com.belveria.utils.UserUtil;
import com.belveria.utils.UrlData;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

public class MessageActivity extends Activity {
	private String TAG = "lunxunmessage";

	private ListView lv_message;
	private ImageView iv_nodata;
	private ImageView iv_back;
	/**
	 * Response body of the set-read request. The worker writes it before sending CODE_SET_READ,
	 * and the handler reads it.
	 */
	private String result_setread;
	private boolean isThreadRun;
	private UserDB userdb;
	private static final int CODE_SET_READ = 1;
	private static final int CODE_OPEN_ACT = 2;
	private MessageListAdapter adapter;
	private ArrayList<HashMap<String, String>> list;
	/**
	 * Index of the tapped row in `list`. It is set before the worker starts and is read by both
	 * the worker and the handler.
	 */
	private int mPostion;
	private OpenActUtil actutil;
	private Thread mThread;
	/**
	 * The binder passed in is never used. The connection only serves as the signal to load
	 * messages from UserDB, and it replaces the empty list created in init().
	 */
	private ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			userdb = new UserDB(MessageActivity.this);
			try {
				list = userdb.messageToMap();
				Log.i(TAG, "list钱：" + list.toString());
				// The list is sorted in place before the adapter is built, so row positions in the
				// ListView match the indices later used through mPostion.
				Collections.sort(list, comparator);
				Log.i(TAG, "list后：" + list.toString());
				setEmptyMessage();
				adapter = new MessageListAdapter(MessageActivity.this, list,
						R.layout.model_message);
				lv_message.setAdapter(adapter);
				lv_message.setDivider(null);
			} catch (JSONException e) {
				Log.i(TAG, "获取json报错");
			}
		}
	};

	// Newest messages first
	private Comparator<Map<String, String>> comparator = new Comparator<Map<String, String>>() {
		// Both commitTime strings are parsed with the same pattern and compared as epoch
		// milliseconds. For example, long_l 2000 and long_r 1000 give -1, so the left entry sorts
		// first.
		@Override
		public int compare(Map<String, String> lh, Map<String, String> rh) {
			String lt = lh.get("commitTime");
			String rt = rh.get("commitTime");
			long long_l = AbDateUtil.getDateByFormat(lt, "yyyy-MM-dd HH:mm:ss")
					.getTime();
			long long_r = AbDateUtil.getDateByFormat(rt, "yyyy-MM-dd HH:mm:ss")
					.getTime();
			Log.i(TAG, "l:" + long_l + "r:" + long_r);
			// The explicit three-way comparison avoids casting a long difference to int, which
			// could overflow or flip sign.
			return long_l > long_r ? -1 : (long_l < long_r ? 1 : 0);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_message);
		// init() must run first, because setEven() and setMessageInfo() use the views and list it
		// creates.
		init();
		setEven();
		setMessageInfo();
	}

	private void init() {

		lv_message = (ListView) findViewById(R.id.message_lv_form);
		iv_nodata = (ImageView) findViewById(R.id.message_iv_nodata);
		iv_back = (ImageView) findViewById(R.id.message_iv_back);
		isThreadRun = false;
		list = new ArrayList<HashMap<String, String>>();

		UserUtil.setIsRead(this, true); // 取消提示

	}

	private void setEven() {
		iv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		lv_message.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int postion,
					long arg3) {
				// Only one set-read request runs at a time. The flag is cleared when CODE_SET_READ
				// is handled. A tap meanwhile is ignored, so the worker and the handler use the
				// same row.
				if (!isThreadRun) {
					isThreadRun = true;
					mPostion = postion;
					mThread = new Thread(new Thread_SetRead());
					mThread.start();
				}
			}
		});
	}

	private void setMessageInfo() {
		Intent intent = new Intent();
		// The service is found by action name and limited to this app's package. BIND_AUTO_CREATE
		// starts it if it is not already running.
		intent.setAction("topic.GetMessageService");
		intent.setPackage(this.getPackageName());
		bindService(intent, conn, BIND_AUTO_CREATE);
		// Binding is asynchronous, so this still logs the empty list from init(); the real data
		// arrives in onServiceConnected.
		Log.i(TAG, "设置hadoop:" + list.toString());
	}

	private void setEmptyMessage() {
		if (list.size() == 0) {
			iv_nodata.setVisibility(View.VISIBLE);
		} else {
			iv_nodata.setVisibility(View.GONE);
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the bindService call made during onCreate.
		unbindService(conn);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// The adapter stays null until the service connects. Refreshing on resume greys out rows
		// whose isRead was changed before leaving for a detail screen.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	private class Thread_SetRead implements Runnable {
		@Override
		public void run() {
			// Runs off the UI thread. It sends the network request with the tapped message's id,
			// stores the response in a field, and signals the handler rather than touching views.
			String messageId = list.get(mPostion).get("messageId");
			List<BasicNameValuePair> paragm = new ArrayList<BasicNameValuePair>();
			paragm.add(new BasicNameValuePair("messageId", messageId));
			result_setread = GetPostUtil.getConnection(
					UrlData.URL_SETREAD, paragm);
			handler.sendEmptyMessage(CODE_SET_READ);
		}
	}
	Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what == CODE_SET_READ) {
				// Cleared first so the next tap can start a new request, whatever the outcome
				// below.
				isThreadRun = false;
				if (result_setread.equals("ok")) {
					Intent intent = new Intent();
					String type = list.get(mPostion).get(
							"messageType");
					String belong = list
							.get(mPostion).get("belongClass");
					// Types starting with "a" (aGoods and aReply in the adapter) go through
					// OpenActUtil. It is given this handler and CODE_OPEN_ACT, the code handled by
					// the else-if branch below.
					if (type.startsWith("a")) {
						String actid = list.get(mPostion)
								.get("themeId");
						actutil = new OpenActUtil(handler, CODE_OPEN_ACT,
								actid, belong);
					} else {
						intent.putExtra("title", list.get(mPostion)
								.get("content"));
						intent.putExtra("themeId", list.get(mPostion)
								.get("themeId"));
						intent.putExtra("fromMessage", true);
						intent.setClass(MessageActivity.this,
								ArticleDetailActivity.class);
						userdb.setIsRead(list.get(mPostion).get("messageId"));
						startActivity(intent);
					}
				} else {
					AbToastUtil.showToast(MessageActivity.this, "该内容飞向了火星");
				}
				// Whatever the response, the message is marked read in the database and in the
				// in-memory map. Setting "True" makes the adapter draw the row grey after the
				// refresh in onResume.
				String messageId = list.get(mPostion).get("messageId");

				UserDB db = new UserDB(MessageActivity.this);
				db.setIsRead(messageId);
				list.get(mPostion).put("isRead", "True");
			} else if (msg.what == CODE_OPEN_ACT) {
				// Only when judgeResult() succeeds is an intent built; a failed result or a JSON
				// error shows a toast instead.
				if (actutil.judgeResult()) {
					try {
						Intent intent = actutil.getIntent();
						intent.setClass(MessageActivity.this,
								DetailActActivity.class);
						intent.putExtra("fromMessage", true);
						startActivity(intent);
					} catch (JSONException e) {
						AbToastUtil.showToast(MessageActivity.this,
								"cuowu该内容飞向了火星");
					}
				} else {
					AbToastUtil
							.showToast(MessageActivity.this, "该内容飞向了火星");
				}
			}
		}
	};

}
