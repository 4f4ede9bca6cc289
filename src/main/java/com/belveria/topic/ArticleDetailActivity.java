/*
 * Shows one forum article and its replies in a pull-up list, and lets the viewer reply, copy, edit
 * or delete rows. Worker threads do the HTTP calls, leave the answer in a field (jsontext or
 * result_delete) or in the message, and post a message whose what code picks the handler branch
 * that updates the lists on the main thread. The article body is split into text and tag segments
 * that become the leading "content" rows, followed by "reply" rows. array_list holds the server
 * rows and array_list_add is a copy that also gains replies posted from here. Paging sends the
 * articleId of the last loaded row as lastReplyId, and a load only starts when no other worker
 * runs.
 */
package com.belveria.topic;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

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
import com.belveria.utils.UserUtil;
import com.belveria.utils.UrlData;
import com.belveria.utils.BelveRiaData;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is both the footer-load listener and the TopicListView whose judgeResult, getJson,
 * setArrayList and setMyAdapter the handler calls in that order for each page.
 */
@SuppressLint("NewApi")
public class ArticleDetailActivity extends AbActivity implements
		AbPullToRefreshView.OnFooterLoadListener, TopicListView {

	private ListView mListView;
	// 整体文章的内容解析成list
	private ArrayList<String> list_content;

	/**
	 * Runs one page fetch off the main thread; type is 1 (first load), 2 (next page) or 3 (reload)
	 * and comes back as the message's what code.
	 */
	class Thread_GetDetail implements Runnable {
		private int type;

		public Thread_GetDetail(int type) {
			this.type = type;
		}

		@Override
		public void run() {
			// A first load or reload starts over: lastReplyId "0" asks for the article from its
			// start, and a fresh array_list drops old rows before setArrayList appends to it.
			if (type == 1 || type == 3) {
				lastReplyId = "0";
				array_list = new ArrayList<Map<String, String>>();
			}
			// getPargm must run after the reset so the request carries the new lastReplyId.
			getPargm();
			// The response is left in the shared jsontext field for the handler, so the message is
			// sent only after it is stored.
			jsontext = GetPostUtil
					.getJsonConnection(
							UrlData.URL_DETAIL_ARTICLE,
							array_pargm);
			Message msg = new Message();
			msg.what = type;
			handler.sendMessage(msg);
		}
	}

	private ImageView iv_add, iv_back;
	/**
	 * Marks the Intent to AddTopicActivity as an edit of this article instead of a new post.
	 */
	public static final String TAG_ALTER = "alter_topic";

	// 吧内文章的详情页
	private String themeId, lastReplyId, result_delete, title, mStatus;
	private int label;
	/**
	 * Taken from the launching Intent; makes the first bound list jump to its middle row once,
	 * then setMyAdapter clears it.
	 */
	private boolean fromMessage;

	private ArticleDetailAdapter adapter;
	/**
	 * array_list holds the rows built from server replies; array_list_add is a copy that also
	 * takes replies posted from this screen, and the handler copies array_list into it again after
	 * each load or delete.
	 */
	private ArrayList<Map<String, String>> array_list, array_list_add;
	private LoadDialog dialog;
	private AbPullToRefreshView pullview;
	/**
	 * The last worker started; startMyThread checks it so loads never overlap.
	 */
	private Thread MyThread;

	/**
	 * Written by Thread_GetDetail on its worker thread and parsed by the handler once the message
	 * arrives.
	 */
	private String jsontext;
	// 用户评论我们的对应的信息
	private String string_reply;

	/**
	 * Runs on the main thread; what codes 1, 2 and 3 are loads, 4 is the article delete result,
	 * CODE_DELETE the image delete result, and any other code (123 from onActivityResult) adds a
	 * posted reply.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// setArrayList reads label to decide whether the first JSON object is the article
			// body, so it is the type of the reply being handled: a load that startMyThread drops
			// (one already runs) must not change it.
			label = msg.what;
			switch (msg.what) {
			case 1: // 第一次获取进入之后的数据
				Log.i("detaillist", "第一次：" + jsontext);
				if (judgeResult(jsontext)) {
					setArrayList(getJson());
					setMyAdapter();
					// Copy and delete read rows from array_list_add by list position, so it must
					// mirror array_list after every load.
					array_list_add = new ArrayList<Map<String, String>>();
					array_list_add.addAll(array_list);
				}
				// The loading dialog shown in onCreate closes whether the load worked or not.
				if (dialog.isShowing())
					dialog.dismiss();
				// A pull up made while the first load ran was dropped: its footer ends here.
				onLoad();
				break;
			case 2: // 点击屏幕底部，加载更多的数据
				if (judgeResult(jsontext)) {
					setArrayList(getJson());
					// After a posted reply the adapter shows array_list_add, which lacks the new
					// rows: it is bound to array_list again, at the row the user is at.
					int first = mListView.getFirstVisiblePosition();
					setMyAdapter();
					mListView.setSelection(first);
					showToast("加载完毕");
				} else {
					// judgeResult is false on "nodata", an unknown status or unparsable text; the
					// rows stay as they were.
					showToast("没有数据了");
				}
				onLoad();
				array_list_add = new ArrayList<Map<String, String>>();
				array_list_add.addAll(array_list);
				break;
			case 3: // 下拉刷新获取新的详细信息数据
				Log.i("detaillist", "刷新:" + jsontext);
				if (judgeResult(jsontext)) {
					setArrayList(getJson());
					setMyAdapter();
					showToast("加载完毕");
				}
				onLoad();
				array_list_add = new ArrayList<Map<String, String>>();
				array_list_add.addAll(array_list);
				break;
			// Reached only after the image delete that the delete button starts for body rows; on
			// "ok" the article delete follows for the same row.
			case CODE_DELETE: // 获取删除图片之后的反馈
				String result = (String) msg.obj;
				if (result.equals("ok")) {
					deleteTopic(delete_position);
				} else {
					AbToastUtil.showToast(ArticleDetailActivity.this, "删除失败");
				}
				Log.i("detaillist", "删除结果：" + result);
				break;
			case 4: // 删除帖子的结果反馈
				// After a posted reply the adapter shows array_list_add (see addReplyContent):
				// array_list becomes that list, so the delete and the copy below match the screen.
				if (array_list.size() < array_list_add.size()) {
					array_list = array_list_add;
				}
				// Any answer besides "ok" and "doesNotExist" shows nothing; msg.arg1 carries the
				// row position given to Thread_deleteArticle.
				if (result_delete.equals("ok")) {
					deleteArticle(msg.arg1);
				} else if (result_delete.equals("doesNotExist")) {
					AbToastUtil.showToast(ArticleDetailActivity.this, "对不起，删除的帖子已不存在");
				}
				array_list_add = new ArrayList<Map<String, String>>();
				array_list_add.addAll(array_list);
				break;
			default: // 添加回复的内容
				addReplyContent();
				break;
			}
		};
	};

	/**
	 * init must run before setEven, which attaches listeners to the views init finds, and the
	 * dialog must exist before the first load because case 1 dismisses it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.article_detail);

		init();
		setEven();
		dialog = new LoadDialog(this, "正在加载", R.drawable.load);
		dialog.show();
		startMyThread(new Thread_GetDetail(1));
	}

	/**
	 * 初始化参数
	 */
	private void init() {
		// An unstarted Thread is not alive, so the first startMyThread call always starts its
		// worker.
		MyThread = new Thread();
		lastReplyId = "0";
		result_delete = "";
		mStatus = "";
		label = 1;
		string_reply = "";
		// The launching Intent must carry extras with themeId and title; fromMessage is optional
		// and defaults to false.
		Bundle b = this.getIntent().getExtras();
		themeId = b.getString("themeId");
		title = b.getString("title");
		fromMessage = b.getBoolean("fromMessage", false);
		// 点击回复图标
		iv_add = (ImageView) findViewById(R.id.article_detail_iv_doreply);
		iv_back = (ImageView) findViewById(R.id.article_detail_iv_back);
		pullview = (AbPullToRefreshView) findViewById(R.id.article_lv_pull);
		// 设置参数
		pullview.setOnFooterLoadListener(this);
		// Only footer loading is on; the pull-down header is disabled.
		pullview.setPullRefreshEnable(false);
		// 实例化listView控件
		mListView = (ListView) pullview.findViewById(R.id.article_lv_detail);
		mListView.setDivider(null);

	}

	// 添加事件的处理
	private void setEven() {
		// 跳转到添加评论的页面
		iv_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing to reply to while no article is shown (its load failed).
				if (array_list.isEmpty()) {
					return;
				}
				Intent i = new Intent();
				// Row 0 is the first body segment, so content here is only the text up to the
				// first tag when the body has one.
				String content = array_list.get(0).get("content").toString();
				String nickName = array_list.get(0).get("nickName").toString();
				String articleId = array_list.get(0).get("articleId")
						.toString();
				i.putExtra("content", content);
				i.putExtra("articleId", articleId);
				i.putExtra("rootId", themeId);
				i.putExtra("nickName", nickName);
				i.putExtra("tag", "content");
				Log.i("detaillist", "articleId: " + articleId);
				i.setClass(ArticleDetailActivity.this,
						ReplyTopicActivity.class);
				// The result comes back in onActivityResult under the same request code.
				startActivityForResult(i, UrlData.CODE_REPLY);
			}
		});
		// 点击左上角返回按钮
		iv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// listView条目的长按事件
		mListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, final int position, long id) {
						// Builds the action dialog for each press; position indexes
						// array_list_add, whose first list_content.size() rows are the body
						// segments.
						View mView = LayoutInflater.from(
								ArticleDetailActivity.this).inflate(
								R.layout.ui_delete, null);
						MyImageView iv_delete = (MyImageView) mView
								.findViewById(R.id.ui_delete_delete);
						MyImageView iv_copy = (MyImageView) mView
								.findViewById(R.id.ui_delete_copy);
						ImageView iv_alter = (ImageView) mView
								.findViewById(R.id.ui_delete_alter);
						// 只在拥有权限的情况下显示修改按钮
						if (position > list_content.size() - 1 || !isPower()) {
							iv_alter.setVisibility(View.GONE);
						}
						// 点击修改按钮的时候
						iv_alter.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// 只有拥有权限才能进行修改操作
								if (isPower()) {
									// Every segment, tags included, is followed by a newline:
									// segments "ab", a tag and "cd" give "ab\n", the tag,
									// "\ncd\n".
									String text = "";
									for (int i = 0; i < list_content.size(); i++) {
										text = text + list_content.get(i)
												+ "\n";
									}
									Intent i = new Intent(
											ArticleDetailActivity.this,
											AddTopicActivity.class);
									String articleId = array_list.get(0).get(
											"articleId");
									String title = array_list.get(0).get(
											"title");
									i.putExtra("text", text);
									Log.i("detaillist", "text:" + text);
									i.putExtra("title", title);
									i.putExtra("articleId", articleId);
									i.setType(TAG_ALTER);
									ArticleDetailActivity.this
											.startActivity(i);
									AbDialogUtil
											.removeDialog(ArticleDetailActivity.this);
									Log.i("detaillist", "发送的内容:" + text);
								}
							}
						});
						// 点击删除按钮的时候
						iv_delete.setMyOnclick(new MyImageView.EasyOnClick() {

							@Override
							public void click() {
								Log.i("detaillist", "点击了删除");
								if (isPower()) {
									// The row is kept in a field because the image delete answers
									// later through CODE_DELETE, and deleteTopic is then called
									// with it.
									delete_position = position;

									// 查看有没有图片
									try {
										// getPhotoArray sets havePhoto when a body segment is a
										// tag; imagePath becomes the JSON text
										// {"list":[{"name":...}]} sent by Thread_Delete.
										if (getPhotoArray() != null) {
											imagePath = getPhotoArray()
													.toString();
										}
									} catch (JSONException e) {
										Log.i("detaillist", "图片转地址失败");
									}
									// Deleting a reply row skips the image delete even when the
									// article has images.
									if (havePhoto
											&& position < list_content.size()) {
										// 如果有图片，并且长按的是正文部分，先删除图片
										Log.i("detaillist", "开始删除图片");
										new Thread(new Thread_Delete()).start();
									} else {
										deleteTopic(delete_position);
									}

								} else {
									AbToastUtil.showToast(
											ArticleDetailActivity.this,
											"对不起，你没有权限删除");
								}
							}
						});
						// 点击复制按钮的时候
						iv_copy.setMyOnclick(new MyImageView.EasyOnClick() {

							@Override
							public void click() {
								Log.i("detaillist", "点击了复制");
								ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
								// Read from array_list_add so positions match the screen after a
								// reply was posted.
								String text = array_list_add.get(position).get(
										"content");
								ClipData mClipData = ClipData.newPlainText(
										null, text);
								clipboardManager.setPrimaryClip(mClipData);
								AbToastUtil.showToast(
										ArticleDetailActivity.this, "复制成功");
								AbDialogUtil
										.removeDialog(ArticleDetailActivity.this);
							}
						});
						AbDialogUtil.showDialog(mView);
						return false;
					}
				});

	}

	/**
	 * 启动线程
	 * 
	 * @param runnable
	 */
	private void startMyThread(Runnable runnable) {
		// A request made while a worker is alive is dropped, not queued; the running load's
		// handler branch then ends the footer.
		if (!MyThread.isAlive()) {
			MyThread = new Thread(runnable);
			MyThread.start();
		}
	}

	/**
	 * 解析网址到list
	 * 
	 * @param detail
	 *            解析之前的内容
	 */
	public void toList_content(String detail) {
		// Splits detail in order into plain-text and tag segments, appending each to list_content,
		// which the caller must have created. Writing the tag start as <T: "ab<T x>cd" gives "ab",
		// then "<T x>" (up to the first ">"), then "cd". An empty detail adds one empty segment,
		// and each segment costs one recursive call.
		String text = "";
		String details = "";
		int count = detail.indexOf("<" + BelveRiaData.TAG_URL_START);
		// No tag left, so the rest is one text segment.
		if (count < 0) {
			text = detail;
		} else if (count == 0) {
			// A tag segment runs up to the first ">"; with no ">" it runs to the end.
			int position = detail.indexOf(">");
			if (position < 0) {
				position = detail.length() - 1;
			}
			text = detail.substring(count, position + 1);
			details = detail.substring(position + 1);
		} else {
			// Text before the next tag becomes a segment and the tag starts the remainder.
			text = detail.substring(0, count);
			details = detail.substring(count);
		}
		list_content.add(text);
		if (details.length() != 0) {
			toList_content(details);
		}
	}

	/**
	 * 接收返回的结果
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("detaillist", "返回了");
		// No Intent, or an "info" of "nodata", means there is no reply to add.
		if (requestCode == UrlData.CODE_REPLY && data != null) {
			if (!data.getExtras().getString("info").equals("nodata")) {
				// 有数据回来
				string_reply = data.getExtras().getString("json");
				Log.i("detaillist", "评论的内容有数据：" + string_reply);
				// 123 matches no other case, so the handler's default branch runs addReplyContent
				// on the main thread.
				handler.sendEmptyMessage(123);
			}
		}
	}

	/**
	 * 刷新之后的执行操作
	 */
	private void onLoad() {
		// Ends the footer's loading state; each load branch calls it so a started footer load
		// always ends.
		pullview.onFooterLoadFinish();
	}

	private void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 添加回复
	 */
	private void addReplyContent() {
		// Builds a reply row from the JSON the reply page returned, with the signed-in user's
		// avatar and nickname from UserDB, and appends it to array_list_add only.
		try {
			Log.i("detaillist", "开始解析json：" + string_reply);
			JSONObject jObject = new JSONObject(string_reply);
			String rootId_id = jObject.getString("rootId_id");
			String countLike = jObject.getString("countLike");
			String content = jObject.getString("content");
			String userId_id = jObject.getString("userId_id");
			String articleId = jObject.getString("articleId");
			String parentId = jObject.getString("parentId");
			String createTime = jObject.getString("createTime");
			String id = UserUtil.getUserId(this);
			String userIdAvatar = new UserDB(getApplicationContext())
					.getValueById("avatar", id);
			String nickName = new UserDB(getApplicationContext()).getValueById(
					"nickName", id);
			// 将其装载到集合中

			Map<String, String> map = new HashMap<String, String>();
			map.put("rootId_id", rootId_id);
			if (userIdAvatar == null)
				userIdAvatar = "";
			map.put("userIdAvatar", userIdAvatar);
			map.put("countLike", countLike);
			map.put("content", content);
			// commitDate is shifted by getRightTime and is null if createTime doesn't parse.
			map.put("commitDate", getRightTime(createTime));
			map.put("userId_id", userId_id);
			map.put("articleId", articleId);
			map.put("parentId", parentId);
			map.put("nickName", nickName);
			map.put("title", title);
			map.put("tag_reply", "reply");
			array_list_add.add(map);
			// The first posted reply rebinds the list to array_list_add; later ones find an
			// adapter already built on that list and only call setMoreInfo. With 5 server rows the
			// first reply makes 6 (difference 1, new adapter), the second 7 (difference 2,
			// notify).
			if (array_list_add.size() - array_list.size() >= 2) {
				// 以前从网络上获取的数据与现在添加进来的评论相差>=2时，所有重新显示
				setMoreInfo();
			} else {
				adapter = new ArticleDetailAdapter(this, array_list_add,
						list_content.size());
				mListView.setAdapter(adapter);
			}
			// Scrolls to the end, where the new reply is.
			mListView.setSelection(array_list_add.size());

		} catch (JSONException e) {
			Log.i("detaillist", "评论返回出现问题");
		}
	}

	/**
	 * "OK" and "lack" count as success, "nodata" as failure, and each of the three is stored in
	 * mStatus, which onFooterLoad checks; "lack" thus shows the rows but stops further paging. Any
	 * other status, or text that isn't JSON, returns false and leaves mStatus as it was.
	 */
	@Override
	public boolean judgeResult(String jsontext) {
		boolean result = false;
		try {
			String status;
			JSONObject jObject = new JSONObject(jsontext);
			status = jObject.getString("status");
			Log.i("detaillist", "我是status:" + status);
			if (status.equals("nodata")) {
				mStatus = status;
			} else if (status.equals("OK")) {
				mStatus = status;
				result = true;
			} else if (status.equals("lack")) {
				mStatus = status;
				result = true;
			}
		} catch (JSONException e) {
			showToast("解析信息失败");
		}
		return result;
	}

	/**
	 * Appends rows to array_list from the info array. For label 1 or 3, object 0 is the article:
	 * its content becomes list_content segments and one "content" row per segment, all sharing
	 * that object's other fields, and later objects become "reply" rows. For other labels every
	 * object is a reply. A JSON error stops the loop, keeps rows already added and shows a toast.
	 */
	@Override
	public void setArrayList(JSONObject jObjects) {
		try {
			JSONArray jsonArray = jObjects.getJSONArray("info");
			if (label == 1 || label == 3) {
				list_content = new ArrayList<String>();
				String detail = jsonArray.getJSONObject(0).getString("content");
				toList_content(detail);
				Log.i("detaillist", "分析内容：" + list_content.toString());
				int i = 0;
				for (i = 0; i < list_content.size(); i++) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("rootId_id", jsonArray.getJSONObject(0).getString(
							"rootId_id"));
					map.put("userIdAvatar", jsonArray.getJSONObject(0)
							.getString("userIdAvatar"));
					map.put("countLike", jsonArray.getJSONObject(0).getString(
							"countLike"));
					map.put("content", list_content.get(i));
					map.put("commitDate", jsonArray.getJSONObject(0).getString(
							"commitDate"));
					map.put("userId_id", jsonArray.getJSONObject(0).getString(
							"userId_id"));
					map.put("articleId", jsonArray.getJSONObject(0).getString(
							"articleId"));
					map.put("parentId", jsonArray.getJSONObject(0).getString(
							"parentId"));
					map.put("nickName", jsonArray.getJSONObject(0).getString(
							"nickName"));
					map.put("title", title);
					map.put("tag_reply", "content");
					// Stays the article's id when object 0 is the only one, so the next page
					// starts after it.
					lastReplyId = jsonArray.getJSONObject(0).getString(
							"articleId");
					array_list.add(map);
				}
				for (i = 1; i < jsonArray.length(); i++) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("rootId_id", jsonArray.getJSONObject(i).getString(
							"rootId_id"));
					map.put("userIdAvatar", jsonArray.getJSONObject(i)
							.getString("userIdAvatar"));
					map.put("countLike", jsonArray.getJSONObject(i).getString(
							"countLike"));
					map.put("content", jsonArray.getJSONObject(i).getString(
							"content"));
					map.put("commitDate", jsonArray.getJSONObject(i).getString(
							"commitDate"));
					map.put("userId_id", jsonArray.getJSONObject(i).getString(
							"userId_id"));
					map.put("articleId", jsonArray.getJSONObject(i).getString(
							"articleId"));
					map.put("parentId", jsonArray.getJSONObject(i).getString(
							"parentId"));
					map.put("nickName", jsonArray.getJSONObject(i).getString(
							"nickName"));
					map.put("title", title);
					map.put("tag_reply", "reply");
					array_list.add(map);
					if (i == jsonArray.length() - 1) {
						lastReplyId = jsonArray.getJSONObject(i).getString(
								"articleId");
					}
				}
			} else {
				for (int i = 0; i < jsonArray.length(); i++) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("rootId_id", jsonArray.getJSONObject(i).getString(
							"rootId_id"));
					map.put("userIdAvatar", jsonArray.getJSONObject(i)
							.getString("userIdAvatar"));
					map.put("countLike", jsonArray.getJSONObject(i).getString(
							"countLike"));
					map.put("content", jsonArray.getJSONObject(i).getString(
							"content"));
					map.put("commitDate", jsonArray.getJSONObject(i).getString(
							"commitDate"));
					map.put("userId_id", jsonArray.getJSONObject(i).getString(
							"userId_id"));
					map.put("articleId", jsonArray.getJSONObject(i).getString(
							"articleId"));
					map.put("parentId", jsonArray.getJSONObject(i).getString(
							"parentId"));
					map.put("nickName", jsonArray.getJSONObject(i).getString(
							"nickName"));
					map.put("title", title);
					map.put("tag_reply", "reply");
					array_list.add(map);

					if (i == jsonArray.length() - 1) {
						lastReplyId = jsonArray.getJSONObject(i).getString(
								"articleId");
					}
				}
			}
		} catch (JSONException e) {
			showToast("解析信息失败");
		}
	}

	/**
	 * Builds a new adapter on array_list each time; list_content.size() tells it how many leading
	 * rows are body segments.
	 */
	@Override
	public void setMyAdapter() {
		adapter = new ArticleDetailAdapter(this, array_list, list_content
				.size());
		mListView.setAdapter(adapter);
		if (fromMessage) {
			// A list of 10 rows opens at row 5.
			mListView.setSelection(array_list.size() / 2);
			fromMessage = false;
		}
	}

	/**
	 * Returns null after a toast when jsontext isn't JSON; the handler only calls it after
	 * judgeResult parsed the same text.
	 */
	@Override
	public JSONObject getJson() {
		JSONObject jObject = null;
		try {
			jObject = new JSONObject(jsontext);
			Log.i("detaillist", "获取的json:" + jObject.toString());
		} catch (JSONException e) {
			showToast("解析信息失败");
		}
		return jObject;
	}

	/**
	 * Redraws the rows of whichever list the current adapter was built on.
	 */
	@Override
	public void setMoreInfo() {
		adapter.notifyDataSetChanged();
	}

	/**
	 * Refills the shared array_pargm for each request: themeId from the launching Intent and
	 * lastReplyId as the paging cursor.
	 */
	@Override
	public void getPargm() {
		array_pargm.clear();
		array_pargm.add(new BasicNameValuePair("themeId", themeId));
		// 每次添加最后加载的评论id
		array_pargm.add(new BasicNameValuePair("lastReplyId", lastReplyId));
		Log.i("detaillist", "设置的参数为：" + array_pargm.toString());
	}

	private final String tag = "detaillist";
	private final int CODE_DELETE = 123456; // 删除图片结果的消息标识
	private int delete_position;
	private boolean havePhoto = false;// 是否带有相应的图片
	/**
	 * JSON text listing the image names to delete, built by the delete button.
	 */
	private String imagePath = "";

	// 删除帖子中的图片
	private class Thread_Delete implements Runnable {

		/**
		 * Posts the session and image list and hands the server's answer to the handler as msg.obj
		 * under CODE_DELETE.
		 */
		@Override
		public void run() {
			String sessionId = UserUtil.getSessionId(ArticleDetailActivity.this);
			List<BasicNameValuePair> lists = new ArrayList<BasicNameValuePair>();
			lists.add(new BasicNameValuePair("sessionId", sessionId));
			lists.add(new BasicNameValuePair("imagePath", imagePath));
			String result = GetPostUtil.getConnection(
					UrlData.URL_DELETE_PHOTO, lists);
			Log.i(tag, "删除的图片:" + imagePath + ", 返回的结果:" + result);
			Message msg = new Message();
			msg.what = CODE_DELETE;
			msg.obj = result;
			handler.sendMessage(msg);
		}
	}

	// 删除文章线程
	private final class Thread_deleteArticle implements Runnable {
		private String userid, articleId, sessionId;
		private int postion;

		public Thread_deleteArticle(String userid, String articleId,
				String sessionId, int postion) {
			super();
			this.userid = userid;
			this.articleId = articleId;
			this.sessionId = sessionId;
			this.postion = postion;
		}

		/**
		 * The answer is written to result_delete before the message is sent; case 4 reads it
		 * together with the row from arg1.
		 */
		@Override
		public void run() {
			List<BasicNameValuePair> lists = new ArrayList<BasicNameValuePair>();
			lists.add(new BasicNameValuePair("userId", userid));
			lists.add(new BasicNameValuePair("sessionId", sessionId));
			lists.add(new BasicNameValuePair("articleId", articleId));
			result_delete = GetPostUtil.getConnection(
					UrlData.URL_DETELE,
					lists);
			Message msg = new Message();
			msg.what = 4;
			msg.arg1 = postion;
			handler.sendMessage(msg);
		}
	}

	// 判断有没有删除权限，楼主或等级为703、1203的用户才有
	private boolean isPower() {
		// True for a signed-in user whose nickname equals that of row 0, the article's author, or
		// whose level is "703" or "1203". Needs at least one row in array_list.
		boolean power = false;
		String userid = UserUtil.getUserId(this);
		Log.i(tag, "判断有没有权限哦:" + userid);
		if (userid.length() > 0) {
			String nickName = UserUtil.getNickName(this);
			String lzNickName = array_list.get(0).get("nickName");
			if (nickName.equals(lzNickName)) {
				power = true;
				Log.i(tag, "有权限");
			} else {
				String level = UserUtil.getLevel(this);
				if (level.equals("703") || level.equals("1203")) {
					power = true;
					Log.i(tag, "有权限");
				} else {
					Log.i(tag, "没权限");
				}
			}
		} else {
			Log.i(tag, "没权限");
		}
		return power;
	}

	/**
	 * After a "lack" or "nodata" status no request is made and the footer ends at once; otherwise
	 * a type 2 load starts, or is dropped if a worker runs.
	 */
	@Override
	public void onFooterLoad(AbPullToRefreshView view) {
		Log.i(tag, "加载更多status:" + mStatus);
		if (mStatus.equals("lack") || mStatus.equals("nodata")) {
			AbToastUtil.showToast(ArticleDetailActivity.this, "没有数据了");
			onLoad();
		} else {
			Log.i(tag, "启动加载更多线程");
			startMyThread(new Thread_GetDetail(2));
		}

	}

	/** 页面统计 */
	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with MobclickAgent.onResume so Umeng counts the time this page is visible.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/**
	 * Adds a name entry, made by urlToDelete, for each body segment that starts with the tag,
	 * under "list"; returns null when havePhoto is false after the loop.
	 */
	private JSONObject getPhotoArray() throws JSONException {
		JSONObject result = new JSONObject();
		JSONArray array = new JSONArray();
		for (int i = 0; i < list_content.size(); i++) {
			String nameList = list_content.get(i);
			Log.i(tag, "图片列表:" + nameList);
			if (nameList.startsWith("<" + BelveRiaData.TAG_URL_START)) {
				JSONObject j = new JSONObject();
				j.put("name", urlToDelete(nameList));
				array.put(j);
				havePhoto = true;
			}
		}
		result.put("list", array);
		if (!havePhoto) {
			result = null;
		}
		return result;
	}

	/**
	 * Keeps the text from the last "/" up to, but not including, the final character and puts a
	 * fixed prefix before it: a segment ending "…/p.png>" gives the prefix plus "/p.png". A
	 * segment with no "/" starts at index -1 and throws.
	 */
	public String urlToDelete(String imageUrl) {
		int position = imageUrl.lastIndexOf("/");
		imageUrl = imageUrl.substring(position, imageUrl.length() - 1);
		imageUrl = "woshidoubi" + imageUrl;
		return imageUrl;
	}

	/**
	 * Reads the row's articleId from array_list_add and the session from UserDB, closes the action
	 * dialog and starts Thread_deleteArticle, whose answer arrives as message 4 with the same
	 * position.
	 */
	public void deleteTopic(int position) {
		String articleId = array_list_add.get(position).get("articleId");
		String userid = UserUtil.getUserId(this);
		String sessionId = new UserDB(this).getValueById("sessionId", userid);
		AbDialogUtil.removeDialog(this);
		new Thread(new Thread_deleteArticle(userid, articleId, sessionId,
				position)).start();
		AbDialogUtil.removeDialog(this);
	}

	/**
	 * 删除成功后：删的是正文（tag_reply 为 content）就关闭界面，删的是回复就从列表中去掉
	 */
	private void deleteArticle(int postion) {
		// case 4 has made array_list the list the adapter shows, posted replies included.
		String type = array_list_add.get(postion).get("tag_reply");
		// Deleting any body segment row deletes the whole article, so the screen closes.
		if (type.equals("content")) {
			finish();
		} else if (type.equals("reply")) {
			// After case 4, array_list is never shorter than array_list_add, so the reply is
			// removed from array_list, which case 4 then copies into array_list_add.
			if (array_list.size() < array_list_add.size()) {
				array_list_add.remove(postion);
			} else {
				array_list.remove(postion);
			}
			setMoreInfo();
		}
		AbToastUtil.showToast(ArticleDetailActivity.this, "成功删除");
	}

	/**
	 * 将后台返回的时间加上8小时，转成 MM-dd HH:mm:ss 格式
	 * 
	 * @param preTime
	 *            ：得到的时间
	 */
	public String getRightTime(String preTime) {
		// Parsing and formatting both use the default time zone: a parsed 20:30:00 comes out as
		// 04:30:00 with the next day's month and day. Text not matching the input pattern returns
		// null.
		SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
		Date date;
		String time = null;
		try {
			date = sdf.parse(preTime);
			date.setTime(date.getTime() + 8 * 3600000);

			SimpleDateFormat sdf2 = new SimpleDateFormat("MM-dd HH:mm:ss");
			time = sdf2.format(date);
			Log.i(tag, "转化后的time：" + time);
		} catch (ParseException e) {
			Log.i(tag, "时间转化出错");
		}
		return time;
	}
}
