/*
 * Binds message rows to a list item layout. It uses an inner holder class stored as each row
 * view's tag, so recycled views skip findViewById. For each row, messageType picks one of four
 * text templates: topic like, topic reply, activity like or activity reply. Each template combines
 * the sender name, the content title and a time shortened by TopicUtil. The isRead value then
 * decides whether the row is drawn black or grey.
 */
package com.belveria.message;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belveria.R;
import com.belveria.utils.TopicUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageListAdapter extends BaseAdapter {
	private String TAG = "adapter_message";
	/**
	 * Layout resource id, inflated once for each new row view.
	 */
	private int source;
	/**
	 * Holds the caller's list by reference, so isRead changes made in MessageActivity appear after
	 * notifyDataSetChanged.
	 */
	private List<? extends Map<String, ?>> list;
	private LayoutInflater inflater;

	public MessageListAdapter(Context context, ArrayList<HashMap<String, String>> list,
			int source) {
		this.source = source;
		this.list = list;
		this.inflater = LayoutInflater.from(context);
		Log.i(TAG, list.toString());
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int postion) {
		return list.get(postion);
	}

	@Override
	public long getItemId(int postion) {
		// The row position doubles as the item id.
		return postion;
	}

	@Override
	public View getView(int postion, View convetView, ViewGroup arg2) {
		TextView tv_content;
		TextView tv_time;
		LinearLayout lv;
		Message message;
		if (convetView == null) {
			convetView = inflater.inflate(source, null);
			tv_time = (TextView) convetView.findViewById(R.id.message_mode_time);
			tv_content = (TextView) convetView.findViewById(R.id.message_mode_title);
			lv = (LinearLayout) convetView.findViewById(R.id.message_mode_layout);
			message = new Message(tv_time, tv_content, lv);
			// The holder is kept as the view's tag; a recycled view takes the else branch and
			// reuses its cached views.
			convetView.setTag(message);
		} else {
			message = (Message) convetView.getTag();
			tv_content = message.tv_content;
			tv_time = message.tv_time;
			lv = message.lv;
		}

		String messageType = (String) list.get(postion).get("messageType");
		if (messageType.equals("goods")) {
			setGoodsContent(message, postion);
		} else if (messageType.equals("reply")) {
			setReplyContent(message, postion);
		} else if (messageType.equals("aGoods")) {
			setaGoodsContent(message, postion);
		} else if (messageType.equals("aReply")) {
			setaReplyContent(message, postion);
		}

		// Only the exact string "False" gives black text; any other value, such as the "True"
		// written by MessageActivity, gives grey. Colors are set on every call because a recycled
		// view keeps its previous colors.
		if (list.get(postion).get("isRead").equals("False")) {
			tv_content.setTextColor(Color.BLACK);
			tv_time.setTextColor(Color.BLACK);
		} else {
			tv_content.setTextColor(Color.GRAY);
			tv_time.setTextColor(Color.GRAY);
		}
		return convetView;
	}

	/**
	 * For example, replyPersonName "A" and content "T" produce "A在话题 [ T ] 回复了你", followed by the
	 * shortened commitTime.
	 */
	private void setReplyContent(Message message, int postion) {
		String title = (String) list.get(postion).get("content");
		String name = (String) list.get(postion).get("replyPersonName");
		String time = (String) list.get(postion).get("commitTime");
		message.tv_content.setText(name + "在话题 [ " + title + " ] 回复了你");
		message.tv_time.setText(TopicUtil.toSimpleTime(time));

	}
	private void setaReplyContent(Message message, int postion) {
		String title = (String) list.get(postion).get("content");
		String name = (String) list.get(postion).get("replyPersonName");
		String time = (String) list.get(postion).get("commitTime");
		message.tv_content.setText(name + "在活动[ " + title + " ] 回复了你");
		message.tv_time.setText(TopicUtil.toSimpleTime(time));
	}

	private void setaGoodsContent(Message message, int postion) {
		String title = (String) list.get(postion).get("content");
		String name = (String) list.get(postion).get("replyPersonName");
		String time = (String) list.get(postion).get("commitTime");
		message.tv_content.setText(name + "在活动 [" + title + "] 中赞了你");
		message.tv_time.setText(TopicUtil.toSimpleTime(time));
	}

	private void setGoodsContent(Message message, int postion) {
		String title = (String) list.get(postion).get("content");
		String name = (String) list.get(postion).get("replyPersonName");
		String time = (String) list.get(postion).get("commitTime");
		message.tv_content.setText(name + "在 话题[" + title + "] 中赞了你");
		message.tv_time.setText(TopicUtil.toSimpleTime(time));
	}

	/**
	 * Holder for one row's views, created once for each inflated view and attached as its tag.
	 */
	private final class Message {
		private TextView tv_content;
		private TextView tv_time;
		private LinearLayout lv;

		public Message(TextView tv_time, TextView tv_content, LinearLayout lv) {
			this.tv_content = tv_content;
			this.tv_time = tv_time;
			this.lv = lv;
		}
	}
}
