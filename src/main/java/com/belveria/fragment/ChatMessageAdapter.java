/*
 * Draws each conversation row from a map holding phoneNumber, nickName and avatar. It combines
 * that map with live data from the Easemob chat manager: the last message's text and time, and the
 * unread count, come from the conversation keyed by phoneNumber. Rows reuse inflated views through
 * the HoldView kept in the view's tag. The admin account gets the built-in system name and avatar
 * instead of an image loaded from the network.
 */
package com.belveria.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ab.image.AbImageLoader;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.belveria.R;
import com.belveria.setup.ListChatActivity;
import com.belveria.utils.BelveRiaData;
import com.belveria.utils.TopicUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 对话列表：头像、昵称、最后一条消息和它的时间、未读数
 */
public class ChatMessageAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<Map<String, String>> mlist;
	private AbImageLoader mloader;

	/**
	 * The list is held by reference. The owner changes it and then calls notifyDataSetChanged.
	 */
	public ChatMessageAdapter(Context context, List<Map<String, String>> list) {
		this.mlist = list;
		this.mInflater = LayoutInflater.from(context);
		mloader = AbImageLoader.getInstance(context);
	}

	@Override
	public int getCount() {
		return mlist.size();
	}

	@Override
	public Object getItem(int position) {
		return mlist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HoldView mView;
		// Child views are looked up once for each inflated row and cached in the tag. Recycled
		// rows still go through all the value-setting code below, so every field is overwritten,
		// including the empty text and time and the hidden badge.
		if (convertView == null) {
			mView = new HoldView();
			convertView = mInflater.inflate(R.layout.model_chat_message, null);
			mView.iv_avatar = (ImageView) convertView.findViewById(R.id.model_chat_message_iv_avatar);
			mView.iv_avatar_no = (ImageView) convertView.findViewById(R.id.model_chat_message_iv_avatar_no);
			mView.tv_name = (TextView) convertView.findViewById(R.id.model_chat_message_tv_name);
			mView.tv_time = (TextView) convertView.findViewById(R.id.model_chat_message_tv_time);
			mView.tv_text = (TextView) convertView.findViewById(R.id.model_chat_message_tv_text);
			mView.lv_number = (LinearLayout) convertView.findViewById(R.id.model_chat_message_lv_number);
			mView.tv_noread = (TextView) convertView.findViewById(R.id.model_chat_message_tv_noread);
			convertView.setTag(mView);
		} else {
			mView = (HoldView) convertView.getTag();
		}

		// Every row map needs a phoneNumber, because a null value would throw on equals below.
		String phone = mlist.get(position).get("phoneNumber");
		// 官方账号用自带的头像
		if (phone.equals("admin")) {
			mView.tv_name.setText(BelveRiaData.SYSTEM_NAME);
			mView.iv_avatar.setImageResource(R.drawable.avatar_sys);
			mView.iv_avatar_no.setImageResource(R.drawable.avatar_sys);
		} else {
			mView.tv_name.setText(mlist.get(position).get("nickName"));
			String avatar = mlist.get(position).get("avatar");
			if (!avatar.startsWith("http")) {
				avatar = "http://" + avatar;
			}
			mloader.display(mView.iv_avatar, mView.iv_avatar_no, avatar, 72, 72, true);
		}

		EMConversation conversation = EMChatManager.getInstance().getConversation(phone);
		EMMessage message = conversation.getLastMessage();
		if (message != null) {
			mView.tv_text.setText(ListChatActivity.getContent(message));
			// The message timestamp is formatted into the yyyy-MM-dd HH:mm:ss text that
			// TopicUtil.toSimpleTime parses. That method then shortens it to HH:mm, MM-dd or the
			// full date.
			String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(message.getMsgTime()));
			mView.tv_time.setText(TopicUtil.toSimpleTime(time));
		} else {
			mView.tv_text.setText("");
			mView.tv_time.setText("");
		}
		int count = conversation.getUnreadMsgCount();
		// The badge shows only for a positive unread count; at 0 it is set to GONE so a recycled
		// row doesn't keep an old number.
		if (count > 0) {
			mView.lv_number.setVisibility(View.VISIBLE);
			mView.tv_noread.setText(String.valueOf(count));
		} else {
			mView.lv_number.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Holds the row's child views so getView doesn't call findViewById again on recycled rows.
	 */
	private final class HoldView {
		ImageView iv_avatar, iv_avatar_no;
		TextView tv_name, tv_time, tv_text, tv_noread;
		LinearLayout lv_number;
	}
}
