/*
 * Reply screen for a post: it shows who is being answered plus a text-only copy of their content,
 * and it posts the user's reply on a worker thread. The "tag" extra decides which worker runs;
 * both send the same fields to URL_REPLY_ACT and differ only in the message code they give the
 * handler. The handler passes the server reply back as the "json" extra with info "ok", while
 * closing or Back returns info "nodata"; each of these results uses code CODE_REPLY.
 */
package com.belveria.myactivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belveria.R;
import com.belveria.data.UserDB;
import com.belveria.topic.ArticleDetailActivity;
import com.belveria.ui.LoadDialog;
import com.belveria.utils.EmojiUtil;
import com.belveria.utils.GetPostUtil;
import com.belveria.utils.UserUtil;
import com.belveria.utils.UrlData;
import com.belveria.utils.BelveRiaData;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class ReplyActActivity extends Activity {
	
	private String tag = "replytopic";

	private EditText et_title;
	private TextView tv_content;
	private EditText et_content;
	private ImageView iv_close;
	private ImageView iv_send;

	private ArrayList<String> list_content;
	private String rootid;
	private String articleId;
	private String tag_send;
	private String result;

	private LoadDialog dialog;
	
	
	private final int TAG_REPLY = 1;
	private final int TAG_CONTENT = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reply_topic);
		init();
		setEven();
	}

	protected void init() {
		// Reads the extras nickName, content, rootId, articleId and tag; the send button posts
		// something only when tag is "content" or "reply".
		Bundle e = this.getIntent().getExtras();
		String name = e.getString("nickName");
		String content = e.getString("content");
		// This list must be fresh before formatContent runs, because toList_content only appends
		// to it.
		list_content = new ArrayList<String>();
		rootid = e.getString("rootId");
		articleId = e.getString("articleId");
		tag_send = e.getString("tag");// 发送给谁

		et_title = (EditText) findViewById(R.id.reply_topic_et_title);
		tv_content = (TextView) findViewById(R.id.reply_topic_tv_content);
		et_content = (EditText) findViewById(R.id.reply_topic_et_content);
		iv_send = (ImageView) findViewById(R.id.reply_topic_iv_send);
		iv_close = (ImageView) findViewById(R.id.reply_topic_iv_back);
		et_title.setText("回复: " + name);
		tv_content.setText(name + ":" + formatContent(content));

	}

	protected void setEven() {
		iv_close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.putExtra("info", "nodata");
				intent.setClass(ReplyActActivity.this, ArticleDetailActivity.class);
				setResult(UrlData.CODE_REPLY, intent);
				ReplyActActivity.this.finish();
				
			}
		});
		iv_send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// A new dialog is created on each tap and shown before validation, so each path
				// below cancels it: invalid input, an unknown tag, or the handler after a worker
				// finishes.
				dialog = new LoadDialog(ReplyActActivity.this, "正在回复",R.drawable.load);
				dialog.show();
				if (judgeMessage()) {
					if (tag_send.equals("content")) {
						new Thread(new Thread_Content()).start();
					} else if (tag_send.equals("reply")) {
						new Thread(new Thread_Reply()).start();
					} else {
						Toast.makeText(getApplicationContext(), "发送失败", Toast.LENGTH_SHORT).show();
						dialog.cancel();
					}
				} else {
					dialog.cancel();
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.putExtra("info", "nodata");
		intent.setClass(this, ArticleDetailActivity.class);
		setResult(UrlData.CODE_REPLY, intent);
		finish();
	}
	
	/**
	 * 判断帖子信息是否完整
	 * 
	 * @return true 正常 false 不正常
	 */
	private boolean judgeMessage() {
		// Title and content must both be non-empty, and the title starts prefilled with "回复: "
		// plus the name. When content contains emoji the field is rewritten without them, and the
		// worker later reads this rewritten text from the field.
		if (et_content.getText().toString().length() == 0
				|| et_title.getText().toString().length() == 0) {
			Toast.makeText(getApplicationContext(), "请输入完整的帖子信息",Toast.LENGTH_SHORT).show();
			return false;
		} else {
			String content = et_content.getText().toString();
			if (EmojiUtil.containsEmoji(content)) {
				et_content
						.setText(EmojiUtil.filterEmoji(content));
			}
			return true;
		}

	}

	/**
	 * 过滤content中的图片链接
	 * 
	 * @param content
	 * @return
	 */
	private String formatContent(String content) {
		// Splits content into text pieces and image-tag pieces, then joins them with each piece
		// that starts with "<" replaced by 图片. For example, "ab<X...>cd" becomes "ab图片cd", where X
		// stands for BelveRiaData.TAG_URL_START.
		toList_content(content);
		String result = "";
		Log.i(tag, "原内容： " + content);

		for (int i = 0; i < list_content.size(); i++) {
			if (list_content.get(i).toString().startsWith("<")) {
				result += "图片";
			} else {
				result += list_content.get(i).toString();
			}
		}

		Log.i(tag, "处理后的内容： " + result);
		return result;
	}

	/**
	 * 对content的图片链接进行分割 - 递归算法
	 * 
	 * @param fString
	 *            原文本
	 */
	public void toList_content(String fString) {
		// Each call cuts one piece off the front and recurses on the rest. Tracing "ab<X..>cd":
		// the tag is found at index 2, so "ab" is added and "<X..>cd" recursed; the tag is then at
		// 0, so "<X..>" is added and "cd" recursed; no tag is found, so "cd" is added and nothing
		// remains. An empty input adds one empty piece.
		String str1;// 当前文本第一部分
		String str2;// 当前文本剩余部分
		int postion_start = 0;
		int postion_end = 0;

		postion_start = fString.indexOf("<" + BelveRiaData.TAG_URL_START);

		if (postion_start < 0) {
			str1 = fString;
			str2 = "";
		} else if (postion_start == 0) {
			// The piece runs to the first '>'; with no '>' it runs to the end.
			postion_end = fString.indexOf(">");
			if (postion_end < 0) {
				postion_end = fString.length() - 1;
			}
			str1 = fString.substring(postion_start, postion_end + 1);
			str2 = fString.substring(postion_end + 1);
		} else {
			str1 = fString.substring(0, postion_start);
			str2 = fString.substring(postion_start);
		}

		list_content.add(str1);

		// Each call on non-empty text removes at least one character, so the recursion ends; its
		// depth equals the number of pieces.
		if (str2.length() != 0)
			toList_content(str2);// 递归调用自己

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Called in a pair with MobclickAgent.onPause in onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Looks up the session id stored in UserDB for the current user id and posts it with the reply
	 * text, rootId and parentId, which comes from the articleId extra. It stores the reply in
	 * result and then messages the handler with TAG_CONTENT.
	 */
	private final class Thread_Content implements Runnable{
		@Override
		public void run() {
			UserDB db = new UserDB(ReplyActActivity.this);
			String sessinId = db.getValueById("sessionId", UserUtil.getUserId(ReplyActActivity.this));
			
			String content = et_content.getText().toString();
			List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
			list.add(new BasicNameValuePair("sessionId", sessinId));
			list.add(new BasicNameValuePair("content", content));
			list.add(new BasicNameValuePair("rootId", rootid));
			list.add(new BasicNameValuePair("parentId", articleId));
			// the session id (first entry) is left out of the log
			Log.i(tag, "content->>list: " + list.subList(1, list.size()).toString());

			result = GetPostUtil.getConnection(UrlData.URL_REPLY_ACT, list);

			// 这里准备发送content的消息
			Message msg = handler.obtainMessage();
			msg.what = TAG_CONTENT;
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * Sends the same request as Thread_Content; only the TAG_REPLY code it gives the handler
	 * differs.
	 */
	private final class Thread_Reply implements Runnable{
		
		@Override
		public void run() {
			UserDB db = new UserDB(ReplyActActivity.this);
			String sessinId = db.getValueById("sessionId", UserUtil.getUserId(ReplyActActivity.this));
			
			String content = et_content.getText().toString();
			List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
			list.add(new BasicNameValuePair("sessionId", sessinId));
			list.add(new BasicNameValuePair("content", content));
			list.add(new BasicNameValuePair("rootId", rootid));
			list.add(new BasicNameValuePair("parentId", articleId));
			// the session id (first entry) is left out of the log
			Log.i(tag, "reply->>list: " + list.subList(1, list.size()).toString());

			result = GetPostUtil.getConnection(UrlData.URL_REPLY_ACT, list);

			// 这里准备发送reply的消息
			Message msg = handler.obtainMessage();
			msg.what = TAG_REPLY;
			handler.sendMessage(msg);
		}
	}
	
	
	
	/**
	 * Built as a field, so it runs on the main thread. Both cases cancel the dialog created by the
	 * send click, show success and finish, passing result unchanged as the json extra.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case TAG_REPLY:
				dialog.cancel();
				Toast.makeText(getApplicationContext(), "回复成功", Toast.LENGTH_SHORT)
						.show();
				Intent intent = new Intent();
				intent.putExtra("json", result);
				intent.putExtra("info", "ok");
				intent.setClass(ReplyActActivity.this, ArticleDetailActivity.class);
				setResult(UrlData.CODE_REPLY, intent);
				ReplyActActivity.this.finish();
				break;

			case TAG_CONTENT:
				dialog.cancel();
				Toast.makeText(getApplicationContext(), "回复成功", Toast.LENGTH_SHORT)
						.show();
				Intent intent1 = new Intent();
				intent1.putExtra("json", result);
				intent1.putExtra("info", "ok");
				intent1.setClass(ReplyActActivity.this, ArticleDetailActivity.class);
				setResult(UrlData.CODE_REPLY, intent1);
				ReplyActActivity.this.finish();
				break;
			}
		}

	};
}
