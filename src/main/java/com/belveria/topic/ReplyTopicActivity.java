/*
 * Lets the user write a reply to a post or comment and send it to the server. init reads the
 * nickname, quoted text, rootId, articleId and a send mode from the launching intent, and shows
 * the quoted text with image markup replaced by the word 图片. The send button checks the input and
 * strips emoji, then starts one of two runnables. Each runnable posts the same four fields to
 * UrlData.URL_REPLY, stores the response in result and messages the main-thread handler. The
 * handler returns that JSON to ArticleDetailActivity with info "ok". Closing the screen or
 * pressing back returns info "nodata" under the same result code.
 */
package com.belveria.topic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ab.util.AbToastUtil;
import com.belveria.R;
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

public class ReplyTopicActivity extends Activity {
	
	private EditText et_title;//标题
	private TextView tv_content;//内容
	private EditText et_content;//要发送的内容
	private ImageView iv_close;
	private ImageView iv_send;
	
	/**
	 * Written by a worker thread just before it sends its message; the handler reads it only after
	 * that message arrives.
	 */
	private String result;
	private String rootid;
	private String articleId;
	private LoadDialog dialog;
	
	private String tag = "replytopic";
	private final int TAG_REPLY = 1;
	private final int TAG_CONTENT = 2;
	
	/**
	 * Pieces of the quoted content built by toList_content; formatContent joins them back into the
	 * text shown on screen.
	 */
	private ArrayList<String> list_content;
	
	/**
	 * Send mode from the intent: "content" or "reply" chooses the runnable, and any other non-null
	 * value shows 发送失败.
	 */
	private String tag_send;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.reply_topic);
		init();
		setEven();
	}

	/**
	 * Assumes the launching intent carries extras, since getExtras() is used without a null check.
	 */
	protected void init(){
		//新闻和帖子公有属性
		Bundle bundle = getIntent().getExtras();
		String name = bundle.getString("nickName");
		String content = bundle.getString("content");	
		list_content = new ArrayList<String>();
		//帖子私有属性
		rootid = bundle.getString("rootId");
		articleId = bundle.getString("articleId");
		tag_send = bundle.getString("tag");
		
		//初始化控件
		et_title = (EditText) findViewById(R.id.reply_topic_et_title);
		tv_content = (TextView) findViewById(R.id.reply_topic_tv_content);
		et_content = (EditText) findViewById(R.id.reply_topic_et_content);
		iv_send = (ImageView) findViewById(R.id.reply_topic_iv_send);
		iv_close = (ImageView) findViewById(R.id.reply_topic_iv_back);
		//赋值
		et_title.setText("回复: "+name);
		tv_content.setText(name+":"+formatContent(content));
	}
	
	protected void setEven(){
		iv_close.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("info", "nodata");
				intent.setClass(ReplyTopicActivity.this, ArticleDetailActivity.class);
				// Info "nodata" tells the caller that nothing was posted, so it has no JSON to
				// read.
				setResult(UrlData.CODE_REPLY, intent);
				finish();
			}
		});
		
		iv_send.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is shown before validation, so every path that starts no thread
				// cancels it again.
				dialog = new LoadDialog(ReplyTopicActivity.this, "正在回复", R.drawable.load);
				dialog.show();
				if(judgeMessage()){
					if(tag_send.equals("content")){
						//content
						new Thread(new Thread_Content()).start();
					}else if(tag_send.equals("reply")){
						//reply
						new Thread(new Thread_Reply()).start();
					}else{
						Toast.makeText(getApplicationContext(), "发送失败", Toast.LENGTH_SHORT).show();
						dialog.cancel();
					}
				}else{
					dialog.cancel();
				}
			}
		});
	}
	
	//返回事件
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.putExtra("info", "nodata");
		intent.setClass(this, ArticleDetailActivity.class);
		setResult(UrlData.CODE_REPLY, intent);
		finish();
	}
	
	/**
	 * Created when the activity is constructed on the main thread, so handleMessage runs there and
	 * can touch views and finish the screen; both cases do the same work.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TAG_REPLY://回复
				dialog.cancel();
				Toast.makeText(getApplicationContext(), "回复成功", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent();
				intent.putExtra("json", result);
				intent.putExtra("info", "ok");
				intent.setClass(ReplyTopicActivity.this, ArticleDetailActivity.class);
				setResult(UrlData.CODE_REPLY, intent);
				finish();
				break;
			case TAG_CONTENT://回复
				dialog.cancel();
				Toast.makeText(getApplicationContext(), "回复成功", Toast.LENGTH_SHORT).show();
				Intent intent2 = new Intent();
				intent2.putExtra("json", result);
				intent2.putExtra("info", "ok");
				intent2.setClass(ReplyTopicActivity.this, ArticleDetailActivity.class);
				setResult(UrlData.CODE_REPLY, intent2);
				finish();
				break;
			}	
			
		}
	};
	
	/**
	 * @Title: judgeMessage 
	 * @Description: 判断信息是否完备
	 * @return boolean 
	 */
	private boolean judgeMessage(){
		// Both the title and the reply text must be non-empty; either empty field shows the same
		// toast and returns false.
		boolean complete = false;				
		if(et_content.getText().toString().length() != 0){
			if(et_title.getText().toString().length() != 0){
				String content = et_content.getText().toString();//原内容
				//替换表情
				if(EmojiUtil.containsEmoji(content)){
					content =  EmojiUtil.filterEmoji(content);//处理后内容
					// The filtered text is written back into the field because the worker threads
					// read et_content, not this local variable.
					et_content.setText(content);
				}			
				complete = true;
			}else{//标题为空
				AbToastUtil.showToast(this, "请输入完整的帖子信息");
			}
		}else{
			AbToastUtil.showToast(this, "请输入完整的帖子信息");
		}	
		return complete;
	}
	
	/**
	 * @Title: formatContent 
	 * @Description: 格式化内容，转化为字符串 
	 * @param content
	 * @return String 
	 */
	private String formatContent(String content){
		// Joins the pieces, replacing each image tag with 图片. For example, "Hi<M...>bye", where M
		// is TAG_URL_START, splits into "Hi", "<M...>" and "bye", which join to "Hi图片bye".
		String result = "";
		toList_content(content);
		Log.i(tag, "原内容： "+content);
		for(int i = 0;i<list_content.size();i++){
			// Pieces starting with "<" and the image host are shown as the word 图片; every other piece is kept as
			// it is.
			if(list_content.get(i).toString().startsWith("<" + BelveRiaData.TAG_URL_START)){
				result += "图片";
			}else{
				result += list_content.get(i).toString();
			}
		}
		Log.i(tag, "处理后的内容： "+result);
		return result;
	}
	
	/**
	 * @Title: toList_content 
	 * @Description: 文章内容转数组 
	 * @param content
	 * @return void 
	 */
	public void toList_content(String content){
		// Splits off one piece per call and recurses on the rest, so the recursion depth equals
		// the number of pieces. Text with no marker becomes a single piece; a marker at the start
		// yields the tag up to the first '>'.
		int postion_start = content.indexOf("<" + BelveRiaData.TAG_URL_START);
		String top = "";
		String result = "";
		if(postion_start<0){//不存在
			top = content;
			result = "";
		}else{
			if(postion_start==0){//在开始位置
				// The remainder starts with the marker, so the first '>' closes that piece; with
				// no '>' the piece runs to the end.
				int postion_end = content.indexOf(">");
				if (postion_end < 0) {
					postion_end = content.length() - 1;
				}
				top = content.substring(postion_start, postion_end+1);
				result = content.substring(postion_end+1);
			}else{//在其它位置
				// Text before the marker becomes its own piece; the remainder starts with the
				// marker and is cut on the next call.
				top = content.substring(0, postion_start);
				result = content.substring(postion_start);
			}
		}
		//加到集合中
		list_content.add(top);
		//剩下部分
		if(result.length()!=0){
			toList_content(result);
		}
	}
	
	//同步更新（回复列表）
	private final class Thread_Reply implements Runnable{

		@Override
		public void run() {
			// Runs off the main thread and sends the session id, reply text, rootId and articleId
			// as form fields.
			String sessionId = UserUtil.getSessionId(ReplyTopicActivity.this);
			String content = et_content.getText().toString();		
			List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
			list.add(new BasicNameValuePair("sessionId",sessionId));
			list.add(new BasicNameValuePair("content",content));
			list.add(new BasicNameValuePair("rootId",rootid));
			list.add(new BasicNameValuePair("parentId",articleId));
			Log.i(tag, "reply->>list: "+list.toString());
			// result is set before the message is sent, so the handler sees the response.
			result = GetPostUtil.getConnection(UrlData.URL_REPLY, list);//发送post请求
			Message msg = handler.obtainMessage();
			msg.what = TAG_REPLY;
			handler.sendMessage(msg);		
		}	
	}

	//同步更新（主题下回复列表）
	private final class Thread_Content implements Runnable{

		@Override
		public void run() {
			// Sends the same fields to the same URL as Thread_Reply; only the message code
			// differs.
			String sessionId = UserUtil.getSessionId(ReplyTopicActivity.this);
			String content = et_content.getText().toString();		
			List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
			list.add(new BasicNameValuePair("sessionId",sessionId));
			list.add(new BasicNameValuePair("content",content));
			list.add(new BasicNameValuePair("rootId",rootid));
			list.add(new BasicNameValuePair("parentId",articleId));
			Log.i(tag, "content->>list: "+list.toString());
			result = GetPostUtil.getConnection(UrlData.URL_REPLY, list);//发送post请求
			Message msg = handler.obtainMessage();
			msg.what = TAG_CONTENT;
			handler.sendMessage(msg);		
		}
		
	}
	protected void onPause() {
		super.onPause();
		// MobclickAgent.onPause and onResume are called in pairs so the analytics library can time
		// each visit to this screen.
		MobclickAgent.onPause(this);
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
}
