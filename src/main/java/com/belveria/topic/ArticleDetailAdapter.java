/*
 * Binds an article detail list in which the first count rows hold the topic's own content and the
 * rows after them hold replies. Every row uses one layout, and parts of it are shown or hidden by
 * row kind. getView reuses a holder kept in the view's tag, hands the row to setTopInfo or
 * setReplyInfo, then wires the like, reply and avatar taps. A like updates the row's map and the
 * visible count at once, then posts to the server on a worker thread whose result returns through
 * the handler. A reply to another reply finds that parent row in the same list to quote its writer
 * and first line.
 */
package com.belveria.topic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ab.image.AbImageLoader;
import com.ab.util.AbToastUtil;
import com.belveria.R;
import com.belveria.main.UserInfoActivity;
import com.belveria.ui.LoadDialog;
import com.belveria.ui.PhotoActivity;
import com.belveria.utils.GetPostUtil;
import com.belveria.utils.PhotoUtil;
import com.belveria.utils.TopicUtil;
import com.belveria.utils.UserUtil;
import com.belveria.utils.UrlData;
import com.belveria.utils.BelveRiaData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

public class ArticleDetailAdapter extends BaseAdapter {

	private Context context;

	private String tag = "detailadapter";

	/**
	 * Rows are maps keyed by names such as "articleId", "rootId_id", "parentId", "content",
	 * "nickName" and "countLike"; the like handler casts a row to Map<String, String> and writes
	 * into it, so each row must accept String puts.
	 */
	private List<? extends Map<String, ?>> topiclist;


	private boolean isUpdateUI = false;

	/**
	 * Number of leading rows that are topic content; rows at index count and later are bound as
	 * replies.
	 */
	private int count;

	private String userid;
	
	private AbImageLoader loader;
	
	/**
	 * The articleId of row 0, the topic itself; setContent_Reply treats a reply whose parentId
	 * equals it as answering the topic directly.
	 */
	private String contentId;
	
	private LoadDialog dialog;

	private ListView mlistview;
	
	private String result_delete;

	public ArticleDetailAdapter(Context context,
			List<? extends Map<String, ?>> data, int count) {
		this.context = context;
		topiclist = data;
		this.count = count;
		// Row 0 is read here, so the list must be non-empty or construction throws
		// IndexOutOfBoundsException.
		contentId = (String) data.get(0).get("articleId");
		this.loader = AbImageLoader.getInstance(context);
		userid = UserUtil.getUserId(context);
		Log.i(tag, data.toString());
	}

	/**
	 * Uses the Looper of the thread that builds the adapter, so the UI calls here run on that
	 * thread. Message 1 comes from Thread_SayGood with that like's result in obj.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only the literal "ok" gives the success toast, and comparing from the literal side
			// keeps a null obj from throwing; any other result is dropped without notice.
			if (msg.what == 1 && "ok".equals(msg.obj)) {
				Toast.makeText(context, "点赞成功", Toast.LENGTH_SHORT).show();
			}
			if (msg.what == 6 && !isUpdateUI) {

				Log.i(tag, "图片接受完毕");

				PhotoUtil.setListViewHeightBasedOnChildren(mlistview);
				isUpdateUI = true;
			}
			if(msg.what == 4){
				dialog.cancel();
				if(result_delete.equals("ok")){
					AbToastUtil.showToast(context, "成功删除该帖子");
					((Activity)context).finish();
				}else if(result_delete.equals("doesNotExist")){
					AbToastUtil.showToast(context, "对不起，删除的帖子不存在");
				}
			}
		}
	};

	@Override
	public int getCount() {
		return topiclist.size();
	}

	@Override
	public Object getItem(int position) {
		return topiclist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int postion, View convertView, ViewGroup parent) {
		final MyClass holdview;

		// A holder is built only when a view is first inflated and is stored in its tag, so
		// recycled views skip every findViewById lookup.
		if (convertView == null) {
			holdview = new MyClass();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.model_article_reply, parent, false);
			holdview.ly_top = (LinearLayout) convertView
					.findViewById(R.id.article_mode_ly_top);
			holdview.ly_bottom = (LinearLayout) convertView
					.findViewById(R.id.article_mode_ly_bottom);
			holdview.ly_image = (RelativeLayout) convertView
					.findViewById(R.id.article_mode_ly_image);
			holdview.tv_text = (TextView) convertView
					.findViewById(R.id.article_mode_text);
			holdview.tv_title = (TextView) convertView
					.findViewById(R.id.article_mode_title);
			holdview.iv_avatar = (ImageView) convertView
					.findViewById(R.id.article_mode_icon);
			holdview.iv_avatar_no = (ImageView) convertView
					.findViewById(R.id.article_mode_icon_no);
			holdview.tv_writer = (TextView) convertView
					.findViewById(R.id.article_mode_writer);
			holdview.tv_time = (TextView) convertView
					.findViewById(R.id.article_mode_time);
			holdview.iv_like = (ImageView) convertView
					.findViewById(R.id.article_mode_like);
			holdview.iv_reply = (ImageView) convertView
					.findViewById(R.id.article_mode_reply);
			holdview.tv_likeNum = (TextView) convertView
					.findViewById(R.id.article_mode_likeNum);
			holdview.iv_show = (ImageView) convertView
					.findViewById(R.id.article_mode_show_image_yes);
			holdview.ly_image = (RelativeLayout) convertView
					.findViewById(R.id.article_mode_ly_image);
			holdview.ly_show_no = (FrameLayout) convertView
					.findViewById(R.id.article_mode_show_image_no);
			holdview.ly_bottom = (LinearLayout) convertView
					.findViewById(R.id.article_mode_ly_bottom);
			holdview.tv_noreply = (TextView) convertView
					.findViewById(R.id.article_mode_noreply);
			holdview.tv_reply_text = (TextView) convertView
					.findViewById(R.id.article_mode_content_reply);

			convertView.setTag(holdview);
		} else {
			holdview = (MyClass) convertView.getTag();
		}
		// 前 count 条是话题内容，其余是回复
		if (postion < count) {
			setTopInfo(holdview, postion);
		} else {
			setReplyInfo(holdview, postion);
		}
		// 初始化无回复提示
		holdview.tv_noreply.setVisibility(View.GONE);
		// 是最后一条话题内容且没有任何回复时，显示无回复提示
		if (postion < count && postion == count - 1 && this.getCount() == count) {
			holdview.tv_noreply.setVisibility(View.VISIBLE);
		}
		
		// The row's own like decides the icon, so a recycled view does not keep another row's.
		holdview.iv_like.setImageResource(topiclist.get(postion).get("liked") != null
				? R.drawable.icon_like_already : R.drawable.bt_like);
		holdview.iv_like.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A reply already liked, whatever view shows it now, is not liked again.
				if (topiclist.get(postion).get("liked") != null) {
					return;
				}
				// The row is reached through the final postion this listener captured; every
				// getView call sets a new listener, so a recycled view acts on its current row.
				String articleid = topiclist.get(postion).get("articleId")
						.toString();

				String rootid = topiclist.get(postion).get("rootId_id")
						.toString();
				Log.i("saygood", userid + "|" + articleid + "|" + rootid);

				// The icon and count change at once, before the request is sent, and no later step
				// in this class reverts them.
				holdview.iv_like.setImageResource(R.drawable.icon_like_already);
				// The shown count is parsed by addLikeNum, so the text must be a plain integer or
				// the click throws NumberFormatException.
				String num = holdview.tv_likeNum.getText().toString();

				holdview.tv_likeNum.setText(addLikeNum(num));
				// The row keeps the like and its count for every view that shows it later.
				@SuppressWarnings("unchecked")
				Map<String, String> row = (Map<String, String>) topiclist.get(postion);
				// Any non-null "liked" value marks the row as liked for the check above and for
				// the icon chosen on rebinding.
				row.put("liked", "true");
				row.put("countLike", holdview.tv_likeNum.getText().toString());

				// The session id is read on the UI thread and handed to the worker, which does
				// only the network call.
				String sessionId = UserUtil.getSessionId(context);
				// 在这里直接设置不可点
				holdview.iv_like.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
					}
				});
				// 只能点赞一次
				new Thread(new Thread_SayGood(sessionId, articleid, rootid))
						.start();

			}
		});
		holdview.iv_reply.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The reply screen gets the writer and text as currently shown plus the row's ids;
				// context must be an Activity, both for the cast and so the result comes back
				// under UrlData.CODE_REPLY.
				Intent intent = new Intent();
				String nickname = holdview.tv_writer.getText().toString();
				String text = holdview.tv_text.getText().toString();
				String articleId = topiclist.get(postion).get("articleId")
						.toString();
				String rootId = topiclist.get(postion).get("rootId_id")
						.toString();
				intent.putExtra("nickName", nickname);
				intent.putExtra("content", text);
				intent.putExtra("articleId", articleId);
				intent.putExtra("rootId", rootId);
				intent.putExtra("tag", "reply");
				Log.i(tag, "parentId: " + articleId + "|| rootid: " + rootId);
				intent.setClass(context, ReplyTopicActivity.class);

				((Activity) context).startActivityForResult(intent, UrlData.CODE_REPLY);

			}
		});
		holdview.iv_avatar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context, UserInfoActivity.class);
				// The row's "nickName" value is what goes out under the extra key "id".
				String id = topiclist.get(postion).get("nickName").toString();
				intent.putExtra("id", id);
				((Activity) context).startActivity(intent);

			}
		});
		return convertView;
	}

	/**
	 * Holds the views of one inflated row so binding does not search the layout again.
	 */
	public final class MyClass {

		private ImageView iv_avatar;

		private ImageView iv_avatar_no;

		private TextView tv_title;

		private TextView tv_writer;

		private TextView tv_time;

		private TextView tv_likeNum;

		private TextView tv_text;

		private ImageView iv_like; // 点赞

		private ImageView iv_reply; // 回复

		private ImageView iv_show;

		private FrameLayout ly_show_no;

		private LinearLayout ly_top;

		private RelativeLayout ly_image;

		private LinearLayout ly_bottom;

		private TextView tv_noreply;

		private TextView tv_reply_text; // 回复
	}

	/**
	 * Sends one like as a form of sessionId, articleId and rootId to UrlData.URL_SAYLIKE off the
	 * UI thread, then passes the server's reply to the handler as message 1.
	 */
	private class Thread_SayGood implements Runnable {

		private String sessionId;

		private String articleid;

		private String rootid;

		public Thread_SayGood(String sessionId, String articleid, String rootid) {
			this.sessionId = sessionId;
			this.articleid = articleid;
			this.rootid = rootid;
		}

		@Override
		public void run() {
			List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
			list.add(new BasicNameValuePair("sessionId", sessionId));
			list.add(new BasicNameValuePair("articleId", articleid));
			list.add(new BasicNameValuePair("rootId", rootid));

			// Each like's result travels in its own message: likes of two rows may overlap.
			String result = GetPostUtil.getConnection(
					UrlData.URL_SAYLIKE, list);
			Log.i("saygood", result);

			// obtainMessage ties the message to handler, so handleMessage runs on the handler's
			// looper, not on this worker thread.
			handler.obtainMessage(1, result).sendToTarget();
		}
	}

	/**
	 * Only row 0 shows the header with title, writer, time and avatar; later topic rows show only
	 * their content, either as text or as an image.
	 */
	private void setTopInfo(final MyClass holder, int position) {

		String text = topiclist.get(position).get("content").toString();
		if (position == 0) {

			holder.ly_top.setVisibility(View.VISIBLE);
			holder.tv_title.setVisibility(View.VISIBLE);
			holder.tv_writer.setVisibility(View.VISIBLE);
			holder.tv_time.setVisibility(View.VISIBLE);

			String title = topiclist.get(0).get("title").toString();
			String nickName = topiclist.get(0).get("nickName").toString();
			String time = topiclist.get(0).get("commitDate").toString();

			holder.tv_title.setText(title);
			holder.tv_time.setText(TopicUtil.toSimple(time));
			holder.tv_writer.setText(nickName);
			String url = topiclist.get(0).get("userIdAvatar").toString();

			if (url.length() > 0) {
				loader.display(holder.iv_avatar, holder.iv_avatar_no, "http://"
						+ url, 100, 100, true);
			} else {

				holder.iv_avatar.setImageResource(R.drawable.article_mode_avatar);

			}

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// setMargins takes pixels, giving the header 20 above and 50 below.
			lp.setMargins(0, 20, 0, 50);
			holder.ly_top.setLayoutParams(lp);
		} else {
			holder.ly_top.setVisibility(View.GONE);
			holder.tv_title.setVisibility(View.GONE);

		}

		// Content counts as an image when it starts with "<" followed by
		// BelveRiaData.TAG_URL_START; text that does not already begin with "http:" is rewritten
		// by toUrl.
		if (isUrl(text)) {
			holder.tv_text.setVisibility(View.GONE);
			holder.ly_image.setVisibility(View.VISIBLE);

			if (!text.startsWith("http:")) {
				text = toUrl(text);
				Log.i(tag, "有图片，链接为：" + text);
			}
			loader.display(holder.iv_show, holder.ly_show_no, text, 700, 700, false);

			// The anonymous listener needs a final copy, since text is reassigned above.
			final String url = text;
			holder.iv_show.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent intent = new Intent(context, PhotoActivity.class);
					intent.putExtra("bitmap", url);
					context.startActivity(intent);

				}
			});

		} else {

			holder.ly_image.setVisibility(View.GONE);
			holder.tv_text.setText(text);
			holder.tv_text.setVisibility(View.VISIBLE);
		}

		// 底部是否显示
		holder.tv_noreply.setVisibility(View.GONE);
		holder.tv_reply_text.setVisibility(View.GONE);
		holder.iv_reply.setVisibility(View.GONE);
		holder.iv_like.setVisibility(View.GONE);
		holder.tv_likeNum.setVisibility(View.GONE);
		// Only the last topic row shows the bottom bar, with a 50-pixel top gap: for count 3 that
		// is row 2, and rows 0 and 1 hide it.
		if (count == position + 1) {
			holder.ly_bottom.setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(0, 50, 0, 0);
			holder.ly_bottom.setLayoutParams(lp);
		} else {

			holder.ly_bottom.setVisibility(View.GONE);
		}
	}

	// 回复跟话题不一样，回复有底部信息，分别是点赞和回复按钮。
	private void setReplyInfo(final MyClass holder, int postion) {

		// Each part this row kind uses is set explicitly, because the recycled view may have last
		// been bound as a topic row.
		holder.ly_image.setVisibility(View.GONE);
		holder.ly_bottom.setVisibility(View.VISIBLE);
		holder.tv_title.setVisibility(View.GONE);
		holder.tv_noreply.setVisibility(View.GONE);
		holder.ly_top.setVisibility(View.VISIBLE);
		holder.tv_text.setVisibility(View.VISIBLE);
		holder.tv_likeNum.setVisibility(View.VISIBLE);
		holder.iv_like.setVisibility(View.VISIBLE);
		holder.iv_reply.setVisibility(View.VISIBLE);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 20, 0, 10);
		holder.ly_top.setLayoutParams(lp);

		lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 20, 0, 0);
		holder.ly_bottom.setLayoutParams(lp);

		String writer = topiclist.get(postion).get("nickName").toString();
		String content = topiclist.get(postion).get("content").toString();

		// Every reply row needs "countLike"; after a like, the click handler has written the
		// incremented value back, so rebinding shows it.
		String countLike = topiclist.get(postion).get("countLike").toString();
		String url = topiclist.get(postion).get("userIdAvatar").toString();
		String time = topiclist.get(postion).get("commitDate").toString();

		holder.tv_writer.setText(writer);
		holder.tv_time.setText(TopicUtil.toSimple(time));
		holder.tv_text.setText(content);
		holder.tv_likeNum.setText(countLike);
		Log.i(tag, "设回复:内容是：" + holder.tv_text.getText().toString());
		if (url.length() > 0) {

			loader.display(holder.iv_avatar, holder.iv_avatar_no, "http://"
					+ url, 100, 100, true);

		} else {
			holder.iv_avatar.setVisibility(View.VISIBLE);

			holder.iv_avatar.setImageResource(R.drawable.article_mode_avatar);

		}
		// 回复跟话题不一样，是回复要比较rootid_id和parentid;
		String rootId = (String) topiclist.get(postion).get("rootId_id");

		String parentId = (String) topiclist.get(postion).get("parentId");
		setContent_Reply(holder, rootId, parentId);
	}

	private void setContent_Reply(MyClass holder, String rootId,
			String parentId) {
		// Topic "10": a reply with parentId "10", or with parentId equal to its rootId, shows no
		// quote; a reply with parentId "15" quotes the row whose articleId is "15".
		if (rootId.equals(parentId)||parentId.equals(contentId)) {
			// 直接回复话题，不显示被回复的内容
			holder.tv_reply_text.setVisibility(View.GONE);
		} else {

			// 回复的是其他回复，显示被回复的内容
			List<String> list = getNickName(parentId);
			holder.tv_reply_text.setVisibility(View.VISIBLE);
			// getNickName always returns two entries: index 0 is the writer and index 1 the
			// content.
			String text = list.get(1);
			// The quote keeps only the first line and then at most 40 characters: "ab\ncd" becomes
			// "ab", and it is shown as text, two spaces, then the writer.
			if((text.indexOf('\n'))!=-1){
				int position = text.indexOf('\n');
				text = text.substring(0,position );
			}
			if (text.length() > 40) {
				text = text.substring(0, 40);
				holder.tv_reply_text.setText(text + "  " + list.get(0));
			} else {

				holder.tv_reply_text.setText(text + "  " + list.get(0));
			}
			Log.i(tag, "评论是回复：nickname:" + list.get(0) + "content:"
					+ list.get(1));
		}
	}

	/**
	 * Scans from the last row to the first and stops at the first match, so the latest row with
	 * that articleId wins. When nothing matches, a deleted-reply notice and a single space stand
	 * in, so callers can still read both indexes.
	 */
	private List<String> getNickName(String parentId) {
		List<String> list = new ArrayList<String>();
		for (int i = topiclist.size() - 1; i >= 0; i--) {
			String artcile_id = topiclist.get(i).get("articleId")
					.toString();
			if (artcile_id.equals(parentId)) {
				String writer = topiclist.get(i).get("nickName")
						.toString();
				String content = topiclist.get(i).get("content")
						.toString();
				list.add(writer);
				list.add(content);
				break;
			}
		}
		if (list.size() == 0) {
			list.add("抱歉，该回复已被删除");
			list.add(" ");
		}
		return list;
	}

	/**
	 * Adds one to a decimal count, so "7" becomes "8"; text that is not an integer throws
	 * NumberFormatException.
	 */
	public String addLikeNum(String num) {

		int likenum = Integer.valueOf(num);
		likenum++;
		return likenum + "";
	}

	public boolean isUrl(String text) {

		return text.startsWith("<" + BelveRiaData.TAG_URL_START);

	}

	public String toUrl(String text) {

		String url = "http://" + text.substring(1);
		return url.substring(0, url.length()-1);

	}

}
