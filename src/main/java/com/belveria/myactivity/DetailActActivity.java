/*
 * Shows one activity thread: the main post followed by its replies, in a list backed by two row
 * lists. Data arrives as JSON, first from the launching intent and later from worker threads that
 * fetch pages or send deletes. Each worker stores its response in a field and posts a message code
 * to the handler, which parses it on the UI thread and then rebinds or refreshes the adapter. Rows
 * are string maps tagged "content" for the main post or "reply" for replies. The reply, alter and
 * link screens are started for a result, and a returned reply is appended locally without a new
 * fetch.
 */
package com.belveria.myactivity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.ab.activity.AbActivity;
import com.ab.util.AbDialogUtil;
import com.ab.util.AbToastUtil;
import com.ab.view.pullview.AbPullToRefreshView;
import com.belveria.R;
import com.belveria.data.UserDB;
import com.belveria.myinterface.TopicListView;
import com.belveria.ui.LoadDialog;
import com.belveria.ui.MyImageView;
import com.belveria.utils.GetPostUtil;
import com.belveria.utils.BelveRiaData;
import com.belveria.utils.UserUtil;
import com.belveria.utils.UrlData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the key source for JSON row conversion, as the footer-load listener of the pull view,
 * and as the list contract whose setArrayList, setMyAdapter and setMoreInfo the handler drives.
 */
public class DetailActActivity extends AbActivity implements BelveRiaJson.EasyGetJson,
		AbPullToRefreshView.OnFooterLoadListener, TopicListView {
	/**
	 * Request code for the alter screen; TAG_ALTER_ACT is set as that intent's type to mark the
	 * launch as an edit.
	 */
	public static final int REQUEST_ALTER = 1;
	public static final String TAG_ALTER_ACT = "alter_act";
	/**
	 * Page-fetch worker; startMyThread checks it so that at most one fetch runs at a time.
	 */
	private Thread MyThread;

	/**
	 * Created during field initialisation on the activity's thread, so every list and adapter
	 * change made from worker results runs on the UI thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message codes: 1 is a refresh, 2 is load-more, 3 is the first display, 5 is a delete
			// result, and any other code (123 from onActivityResult) appends a reply just posted.
			// Each successful load copies array_list into array_list_add so that locally added
			// replies start from the current data. Load-more refills array_list_add in place, as
			// the adapter may show it; the replies posted here come with the server's later pages.
			switch (msg.what) {
			case BelveRiaData.REFRESH:
				Log.i(tag, "刷新:" + text_theme);
				if (judgeResult(text_theme)) {
					setArrayList(getJson());
					setMyAdapter();
					AbToastUtil.showToast(DetailActActivity.this, "加载完毕");
					array_list_add = new ArrayList<Map<String, String>>();
					array_list_add.addAll(array_list);
				}
				onLoad();
				break;
			case BelveRiaData.LOADMORE:
				if (judgeResult(text_theme)) {
					setArrayList(getJson());
					AbToastUtil.showToast(DetailActActivity.this, "加载完毕");
					array_list_add.clear();
					array_list_add.addAll(array_list);
					setMoreInfo();
				} else {
					AbToastUtil.showToast(DetailActActivity.this, "没有数据了");
				}
				onLoad();
				break;
			case BelveRiaData.FIRST:// 第一次读取,包含 第一条数据
				if (judgeResult(text_theme)) {
					setArrayList(getJson());
					Log.i(tag, "设置了array_list: " + array_list.toString());
					setMyAdapter();
					// Keeps the main post's text so the alter screen can be given it later.
					content = array_list.get(0).get("content");
					array_list_add = new ArrayList<Map<String, String>>();
					array_list_add.addAll(array_list);
				}
				break;
			case BelveRiaData.DELETE:
				dialog.cancel();
				// text_delete was written by the delete thread before it sent this message. arg1
				// carries the list position captured at long-click time. deleteArticle takes the row
				// out of both lists, so array_list_add keeps the replies posted here.
				if (text_delete.equals("ok")) {
					deleteArticle(msg.arg1);
				} else if (text_delete.equals("doesNotExist")) {
					AbToastUtil.showToast(DetailActActivity.this, "对不起，删除的帖子已不存在");
				}
				break;
			default:
				addReplyContent();
				break;
			}
		}
	};
	/**
	 * 删除文章
	 */
	private void deleteArticle(int postion) {
		// position is an index into array_list_add, the list the long-click dialog read from. When
		// it holds more rows than array_list, the adapter is bound to array_list_add, so the row
		// is removed there; otherwise it is removed from array_list. The same row leaves the other
		// list too, so both stay in step with the rows shown. Deleting the main post (tag
		// "content") closes the screen instead.
		String type = array_list_add.get(postion).get("tag_reply");
		if (type.equals("content")) {
			finish();
		} else if (type.equals("reply")) {
			if (array_list.size() < array_list_add.size()) {
				// remove(Object) drops the first equal map from the other list, which is the same
				// row because array_list_add was filled with array_list's own maps.
				array_list.remove(array_list_add.remove(postion));
			} else {
				array_list_add.remove(array_list.remove(postion));
			}
			setMoreInfo();
		}
		AbToastUtil.showToast(DetailActActivity.this, "成功删除");

	}

	/**
	 * 添加返回的信息到内容
	 */
	private void addReplyContent() {
		Log.i(tag, "开始解析回复的json：" + text_reply);
		try {
			// Any missing key throws JSONException, and then the reply is only logged, not shown.
			JSONObject json = new JSONObject(text_reply);
			String activityRootId_id = json.getString("activityRootId_id");
			String countLike = json.getString("countLike");
			String content = json.getString("content");
			String userId_id = json.getString("userId_id");
			String activityId = json.getString("articleId");
			String parentId = json.getString("parentId");
			String commitDate = json.getString("createTime");
			// The poster is the current user, so the avatar and nickname come from the local user
			// store rather than from the response; a null avatar is stored as "".
			String userId = UserUtil.getUserId(this);
			String userIdAvatar = new UserDB(getApplicationContext())
					.getValueById("avatar", userId);
			String nickName = new UserDB(getApplicationContext()).getValueById(
					"nickName", userId);
			Map<String, String> map = new HashMap<String, String>();
			map.put("activityRootId_id", activityRootId_id);
			map.put("userIdAvatar", userIdAvatar == null ? "" : userIdAvatar);
			map.put("countLike", countLike);
			map.put("content", content);
			// Keeps indexes 5 to 18; for a "yyyy-MM-dd HH:mm:ss" timestamp that leaves "MM-dd
			// HH:mm:ss".
			map.put("commitDate", commitDate.substring(5, 19));
			map.put("userId_id", userId_id);
			map.put("activityId", activityId);
			map.put("parentId", parentId);
			map.put("nickName", nickName);
			map.put("title", title);
			map.put("tag_reply", "reply");
			array_list_add.add(map);
			Log.i(tag, "map:" + map.toString());
			// A difference of 1 means this is the first local reply, so a new adapter is bound to
			// array_list_add. Example: 5 loaded rows plus 1 reply gives 6 - 5 = 1 and a rebind;
			// the next reply gives 7 - 5 = 2, and the bound adapter is just notified.
			if (array_list_add.size() - array_list.size() >= 2) {
				setMoreInfo();
			} else {
				mAdapter = new DetailActAdapter(DetailActActivity.this,
						array_list_add, startTime, endTime);
				mListView.setAdapter(mAdapter);
			}

		} catch (JSONException e) {
			Log.i(tag, "解析回复信息失败");
		}
	}

	private LoadDialog dialog;
	// 用来显示view
	private DetailActAdapter mAdapter;

	/**
	 * Pull container whose footer triggers load-more; the list inside it is the thread view.
	 */
	private AbPullToRefreshView pullview;
	private ListView mListView;
	private ImageView iv_back, iv_add, iv_link;
	private RelativeLayout ly_link;

	private String tag = "detailact";

	/**
	 * Latest page JSON, first from the intent's "json" extra and then from each fetch; the handler
	 * parses it.
	 */
	private String text_theme;
	private String text_reply;
	private String text_delete;
	/**
	 * Rows parsed from server pages; array_list_add holds the same rows plus replies posted on
	 * this screen.
	 */
	private ArrayList<Map<String, String>> array_list;
	private ArrayList<Map<String, String>> array_list_add;

	private String themeId;

	private String twotitle;
	private String endTime;
	private String url_image;
	private String title;
	private String startTime;
	private String content;
	private String mStatus;
	private boolean fromMessage;

	/**
	 * activityId of the last parsed row, sent so the next fetch continues after it; "0" for a full
	 * load.
	 */
	private String lastReplyId;
	/**
	 * Fetch type that setArrayList reads to decide whether row 0 of a page is the main post.
	 */
	private int label;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_activity);

		initView();
		initData();
		initEven();
		// The first display parses the JSON handed in by the intent, so opening the screen makes
		// no network request.
		handler.sendEmptyMessage(BelveRiaData.FIRST);
	}

	private void initView() {
		iv_add = (ImageView) findViewById(R.id.detail_activity_iv_doreply);
		iv_back = (ImageView) findViewById(R.id.detail_activity_iv_back);
		pullview = (AbPullToRefreshView) findViewById(R.id.detail_activity_pull);
		mListView = (ListView) pullview
				.findViewById(R.id.detail_activity_lv_detail);
		iv_link = (ImageView) findViewById(R.id.detail_iv_link);
		ly_link = (RelativeLayout) findViewById(R.id.detail_lv_link);
		pullview.setOnFooterLoadListener(this);
		// Only footer load-more is enabled; pull-down refresh is turned off.
		pullview.setPullRefreshEnable(false);
		mListView.setDivider(null);
		// 判断是不是官方认证
		if (getIntent().getExtras().getBoolean("isOfficial", false)) {
			setCanApply();
		} else {
			Log.i(tag, "不是官方帖子");
			ly_link.setVisibility(View.GONE);
		}
	}

	private void initData() {
		Bundle bundle = getIntent().getExtras();
		text_theme = bundle.getString("json");
		twotitle = bundle.getString("twotitle");
		url_image = bundle.getString("imageurl");
		themeId = bundle.getString("themeId");
		title = bundle.getString("title");
		fromMessage = bundle.getBoolean("fromMessage", false);
		Log.i(tag, "初始化获得的json：" + text_theme);
		lastReplyId = "0";
		// Lets the first parse treat element 0 as the main post.
		label = BelveRiaData.FIRST;
		array_list = new ArrayList<Map<String, String>>();
	}

	private void initEven() {
		iv_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// A reply from the top button always targets the main post in row 0.
				String content = array_list.get(0).get("content").toString();
				String nickName = array_list.get(0).get("nickName").toString();
				String articleId = array_list.get(0).get("activityId")
						.toString();
				intent.putExtra("content", content);
				intent.putExtra("articleId", articleId);
				intent.putExtra("rootId", themeId);
				intent.putExtra("nickName", nickName);
				intent.putExtra("tag", "content");
				Log.i(tag, "articleId: " + articleId);
				intent.setClass(DetailActActivity.this, ReplyActActivity.class);
				startActivityForResult(intent, UrlData.CODE_REPLY);
			}
		});
		iv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Long-pressing a row opens a dialog with delete, copy and alter actions for that row;
		// position indexes array_list_add.
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				View mView = LayoutInflater.from(DetailActActivity.this)
						.inflate(R.layout.ui_delete, null);
				MyImageView iv_delete = (MyImageView) mView
						.findViewById(R.id.ui_delete_delete);
				MyImageView iv_copy = (MyImageView) mView
						.findViewById(R.id.ui_delete_copy);
				final ImageView iv_alter = (ImageView) mView
						.findViewById(R.id.ui_delete_alter);
				iv_delete.setMyOnclick(new MyImageView.EasyOnClick() {
					@Override
					public void click() {
						// Delete needs the main post's author or a privileged level; see isPower.
						if (isPower()) {
							String articleId = array_list_add.get(position)
									.get("activityId");
							String userid = UserUtil
									.getUserId(DetailActActivity.this);
							String sessionId = new UserDB(
									DetailActActivity.this).getValueById(
									"sessionId", userid);
							AbDialogUtil.removeDialog(DetailActActivity.this);
							dialog = new LoadDialog(DetailActActivity.this,
									"删除中，请稍候", R.drawable.load);
							dialog.show();
							// The position travels with the request and comes back in arg1, so the
							// handler knows which row to remove.
							new Thread(new Thread_deleteArticle(userid,
									articleId, sessionId, position)).start();
							// Closes the option dialog; the LoadDialog stays up until the DELETE
							// message cancels it.
							AbDialogUtil.removeDialog(DetailActActivity.this);
						} else {
							AbToastUtil.showToast(DetailActActivity.this,
									"对不起，你没有权限删除");
						}
					}
				});
				iv_copy.setMyOnclick(new MyImageView.EasyOnClick() {
					@Override
					public void click() {
						// 得到系统的剪切版管理
						ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
						// 要赋值的内容
						String text = array_list_add.get(position).get(
								"content");
						// 选择复制到那里，添加文字
						ClipData clipData = ClipData
								.newPlainText(null, text);
						// 赋值给剪切板
						clipboardManager.setPrimaryClip(clipData);
						AbToastUtil.showToast(DetailActActivity.this, "复制成功");
						AbDialogUtil.removeDialog(DetailActActivity.this);

					}
				});
				iv_alter.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Editing applies only to the main post at row 0; other rows just hide the
						// alter button when it is tapped.
						if (isPower() && position == 0) {
							Intent intent = new Intent(DetailActActivity.this,
									AddActActivity.class);
							Log.i(tag, "要传送的信息" + array_list.get(0).toString());
							String articleId = array_list.get(0).get(
									"activityId");
							// Forwards this screen's own extras along with the parsed times,
							// content and article id.
							intent.putExtras(DetailActActivity.this.getIntent()
									.getExtras());
							intent.putExtra("startTime", startTime);
							intent.putExtra("endTime", endTime);
							intent.putExtra("content", content);
							intent.putExtra("articleId", articleId);
							intent.setType(TAG_ALTER_ACT);
							DetailActActivity.this.startActivityForResult(
									intent, REQUEST_ALTER);
							AbDialogUtil
									.removeDialog(DetailActActivity.this);
						} else {
							iv_alter.setVisibility(View.GONE);
						}
					}
				});
				AbDialogUtil.showDialog(mView);
				return true;
			}
		});
	}

	// 权限验证
	private boolean isPower() {
		boolean indeed = false;
		String userid = UserUtil.getUserId(this);
		// An empty user id means no one is logged in, which gives false.
		if (userid.length() > 0) {
			String nickName = UserUtil.getNickName(DetailActActivity.this);
			// The main post's author, identified by nickname, may manage the thread.
			String powerNickName = array_list.get(0).get("nickName");
			if (nickName.equals(powerNickName)) {
				indeed = true;
			} else {
				String level = UserUtil.getLevel(DetailActActivity.this);
				Log.i(tag, "权限：" + level);
				// Only these two level strings grant rights over other users' posts.
				if (level.equals("703") || level.equals("1203")) {
					indeed = true;
				} else {
					indeed = false;
				}
			}
		}
		return indeed;
	}

	private void setCanApply() {
		mListView.setOnTouchListener(new View.OnTouchListener() {
			boolean first = true;
			float startY = 0;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Keeps the parent pull view from taking this gesture.
				mListView.getParent().requestDisallowInterceptTouchEvent(true);
				switch (event.getAction()) {
				case MotionEvent.ACTION_MOVE:
					// The first MOVE of a gesture sets the baseline; ACTION_UP resets it for the
					// next gesture.
					if (first) {
						Log.i(tag, "ｉｓfirst=true");
						startY = event.getY();
						first = false;
						Log.i(tag, "ｉｓfirst=false");
					}
					if (startY - event.getY() > 0) {
						Log.i(tag, "上移Y:" + event.getY() + "startY:" + startY);
						// A 10-pixel dead zone: with startY 300, a finger at 285 (15 up) hides the
						// link bar, at 295 nothing changes, and at 315 (15 down) shows it.
						if (startY - event.getY() > 10) {
							ly_link.setVisibility(View.GONE);
						}
					} else {
						Log.i(tag, "下移Y:" + event.getY() + "startY:" + startY);
						if (event.getY() - startY > 10) {
							ly_link.setVisibility(View.VISIBLE);
						}
					}
					break;
				case MotionEvent.ACTION_UP:
					Log.i(tag, "移开　了");
					first = true;
					break;
				}
				// Returning false lets the list keep scrolling normally.
				return false;
			}
		});
		iv_link.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DetailActActivity.this,
						LinkActivity.class);
				intent.putExtra("themeId", themeId);
				startActivityForResult(intent, LinkActivity.REQUEST_LINK);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(tag, "返回了");
		switch (requestCode) {
		case UrlData.CODE_REPLY:
			// The reply screen returns "info"; anything but "nodata" means "json" holds the posted
			// reply.
			if (!data.getExtras().getString("info").equals("nodata")) {
				text_reply = data.getExtras().getString("json");
				Log.i(tag, "评论的内容有数据：" + text_reply);
				// Code 123 matches no case, so the handler's default branch appends the reply.
				handler.sendEmptyMessage(123);
			}
			break;
		case LinkActivity.REQUEST_LINK:
			if (resultCode == RESULT_OK) {
				// After the link screen succeeds, the swipe listener is removed and the bar stays
				// hidden.
				mListView.setOnTouchListener(null);
				ly_link.setVisibility(View.GONE);
			}
			break;
		}
	}

	// 停止加载或刷新
	private void onLoad() {
		pullview.onFooterLoadFinish();
	}

	private void startMyThread(Runnable runnable) {
		// A request made while a fetch is still alive is dropped, not queued.
		if (MyThread == null || !MyThread.isAlive()) {
			MyThread = new Thread(runnable);
			MyThread.start();
		}
	}

	private void setFirstArray(JSONObject json) {
		BelveRiaJson mJson = new BelveRiaJson(json);
		mJson.setJsonParagm(this);
		Map<String, String> map = mJson.toMap();
		map.put("title", title);
		map.put("url_image", url_image);
		map.put("twotitle", twotitle);
		// Tags the row as the main post; deleteArticle closes the screen when this row is deleted.
		map.put("tag_reply", "content");
		array_list.add(map);
		Log.i(tag, "使用方法设置第一次的array: " + this.array_list);
	}

	@Override
	public String[] getParagm() {
		// Key list handed to each row converter through setJsonParagm(this).
		return BelveRiaData.PARAGM_ACT_DETAIL;
	}

	@Override
	public boolean judgeResult(String result) {
		try {
			JSONObject json = new JSONObject(result);
			String status = json.getString("status");
			Log.i(tag, "我是status:" + status);
			// "OK" and "lack" both let the page display, and "nodata" does not; any other status
			// or a parse failure also gives false. mStatus keeps the last status for onFooterLoad.
			if (status.equals("nodata")) {
				mStatus = status;
				return false;
			} else if (status.equals("OK")) {
				mStatus = status;
				return true;
			} else if (status.equals("lack")) {
				mStatus = status;
				return true;
			}
		} catch (JSONException e) {
			AbToastUtil.showToast(this, "解析信息失败");
		}
		return false;
	}

	@Override
	public void setArrayList(JSONObject json) {
		try {
			JSONArray array = json.getJSONArray("info");
			startTime = json.getString("startTime");
			endTime = json.getString("endTime");
			// Full loads rebuild from a page whose element 0 is the main post, and load-more pages
			// are all replies appended after the existing rows.
			if (label == BelveRiaData.REFRESH || label == BelveRiaData.FIRST) {
				for (int i = 0; i < array.length(); i++) {
					if (i == 0) {
						setFirstArray(array.getJSONObject(0));
					} else {
						BelveRiaJson mJson = new BelveRiaJson(array.getJSONObject(i));
						mJson.setJsonParagm(this);
						Map<String, String> map = mJson.toMap();
						map.put("tag_reply", "reply");
						array_list.add(map);

					}
				}
			} else {
				BelveRiaJson mJson;
				for (int i = 0; i < array.length(); i++) {
					mJson = new BelveRiaJson(array.getJSONObject(i));
					mJson.setJsonParagm(this);
					Map<String, String> map = mJson.toMap();
					map.put("tag_reply", "reply");
					array_list.add(map);
				}
			}
			// Sets the cursor that getPargm sends for the next page.
			lastReplyId = array_list.get(array_list.size() - 1).get("activityId");
		} catch (JSONException e) {
			AbToastUtil.showToast(this, "解析信息失败");
		}
	}

	@Override
	public void setMyAdapter() {
		mAdapter = new DetailActAdapter(this, array_list, startTime, endTime);
		mListView.setAdapter(mAdapter);
		if (fromMessage) {
			fromMessage = false;
			// Scrolls only once, to the middle row, when the screen was opened with "fromMessage". Later
			// adapter rebuilds keep the top position.
			mListView.setSelection(array_list.size() / 2);
		}
	}

	@Override
	public JSONObject getJson() {
		JSONObject json = null;
		try {
			json = new JSONObject(text_theme);
		} catch (JSONException e) {
			AbToastUtil.showToast(this, "解析信息失败");
		}
		return json;
	}

	@Override
	public void setMoreInfo() {
		// Redraws whichever list the current adapter was built on; callers change that list first.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void getPargm() {
		array_pargm.clear();
		// themeId picks the thread and lastReplyId the point to continue from.
		array_pargm.add(new BasicNameValuePair("themeId", themeId));
		array_pargm.add(new BasicNameValuePair("lastReplyId", lastReplyId));
		Log.i(tag, "设置参数：" + array_pargm.toString());
	}

	@Override
	public void onFooterLoad(AbPullToRefreshView view) {
		Log.i(tag, "加载更多status:" + mStatus);
		// After a "lack" or "nodata" page, further load-more only shows a toast and ends the
		// footer spinner.
		if (mStatus.equals("lack") || mStatus.equals("nodata")) {
			AbToastUtil.showToast(DetailActActivity.this, "没有数据了");
			onLoad();
		} else {
			Log.i(tag, "启动加载更多线程");
			startMyThread(new Thread_GetDetail(BelveRiaData.LOADMORE));
		}
	}

	class Thread_GetDetail implements Runnable {
		private int type;

		public Thread_GetDetail(int type) {
			this.type = type;
			// Set on the UI thread when the runnable is built, before run, so the later parse sees
			// the right type.
			label = type;
		}

		@Override
		public void run() {
			if (type == BelveRiaData.REFRESH || type == BelveRiaData.FIRST) {
				lastReplyId = "0";
				// A full reload starts from a new, empty list, so old rows are not parsed in
				// twice.
				array_list = new ArrayList<Map<String, String>>();
			}
			getPargm();
			// Blocking network call, kept off the UI thread; the result goes to text_theme for the
			// handler.
			text_theme = GetPostUtil.getJsonConnection(UrlData.URL_OPENACT,
					array_pargm);
			Message msg = new Message();
			msg.what = type;
			handler.sendMessage(msg);
		}
	};

	/**
	 * Sends one delete request and reports back through the handler; the user id argument is not
	 * kept.
	 */
	private final class Thread_deleteArticle implements Runnable {
		private String articleId;
		private String sessionId;
		private int postion;

		public Thread_deleteArticle(String userid, String articleId,
				String sessionId, int postion) {
			this.articleId = articleId;
			this.sessionId = sessionId;
			this.postion = postion;
		}

		@Override
		public void run() {
			List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
			list.add(new BasicNameValuePair("sessionId", sessionId));
			list.add(new BasicNameValuePair("articleId", articleId));
			// The raw response is compared in the handler: "ok" removes the row, and
			// "doesNotExist" shows a toast.
			text_delete = GetPostUtil.getConnection(UrlData.URL_DELETE_ACT,
					list);
			Log.i(tag, "传入的参数为：articleId=" + articleId + "删除返回的信息为："
					+ text_delete);

			Message msg = new Message();
			msg.what = BelveRiaData.DELETE;
			msg.arg1 = postion;
			handler.sendMessage(msg);
		}

	}
}
