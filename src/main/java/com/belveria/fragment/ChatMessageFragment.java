/*
 * Shows a verification-message header above the list of conversations that UserDB stores for the
 * current user, and keeps both up to date. refresh reloads them from the database. It runs on
 * every onResume, after a conversation is deleted, and whenever the broadcast receiver fires. The
 * receiver listens for the chat SDK's new-message broadcast and the app's notification broadcast.
 * For a new message it first records the sender as a conversation through addConversation, then
 * refreshes. The receiver is registered on the activity in onCreateView and unregistered in
 * onDestroy.
 */
package com.belveria.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.belveria.R;
import com.belveria.data.UserDB;
import com.belveria.notification.ListNotificationActivity;
import com.belveria.setup.ListChatActivity;
import com.belveria.utils.BelveRiaData;
import com.belveria.utils.UserUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Map;

/**
 * 聊天页：验证消息入口（头部）和对话列表
 */
public class ChatMessageFragment extends Fragment {

	private static String tag = "chatmessage";
	private ListView mListView;
	private ImageView iv_no;
	private LinearLayout lv_number;
	private TextView tv_noread;
	private ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
	private ChatMessageAdapter adapter;
	private MessageReceiver receiver;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.chat_message_list, container, false);
		mListView = (ListView) view.findViewById(android.R.id.list);
		iv_no = (ImageView) view.findViewById(R.id.chat_message_iv_no);
		// The header is inflated with the list as its parent, so its layout params fit, but it is
		// not attached there. addHeaderView with isSelectable false keeps it out of item clicks,
		// and its own listener opens the notification list instead.
		View header = inflater.inflate(R.layout.ui_header_chatmessage, mListView, false);
		lv_number = (LinearLayout) header.findViewById(R.id.model_chat_message_lv_number);
		tv_noread = (TextView) header.findViewById(R.id.model_chat_message_tv_noread);
		header.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), ListNotificationActivity.class));
			}
		});
		mListView.addHeaderView(header, null, false);
		adapter = new ChatMessageAdapter(getActivity(), list);
		mListView.setAdapter(adapter);
		setEven();
		registerBroadcast();
		return view;
	}

	private void setEven() {
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The header takes ListView position 0, so positions are shifted by
				// getHeaderViewsCount. For example, tapping the first conversation gives position
				// 1, minus 1 header, which is index 0 in list.
				Map<String, String> map = list.get(position - mListView.getHeaderViewsCount());
				Intent intent = new Intent(getActivity(), ListChatActivity.class);
				intent.putExtra("phone", map.get("phoneNumber"));
				intent.putExtra("nickName", map.get("nickName"));
				intent.putExtra("avatar", map.get("avatar"));
				startActivity(intent);
			}
		});
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The phone number is read when the long click happens and captured as final for
				// the dialog. A refresh before the user confirms therefore doesn't change which
				// conversation is removed.
				final String phone = list.get(position - mListView.getHeaderViewsCount()).get("phoneNumber");
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage("确定删除这个对话吗？");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new UserDB(getActivity()).removeMessage(UserUtil.getUserId(getActivity()), phone);
						// Reloading removes the deleted row, and it shows the empty-state image if
						// that was the last conversation.
						refresh();
					}
				});
				builder.setNegativeButton("取消", null);
				builder.create().show();
				return true;
			}
		});
	}

	/**
	 * 重新读取对话列表和验证消息的数量
	 */
	private void refresh() {
		String userid = UserUtil.getUserId(getActivity());
		UserDB db = new UserDB(getActivity());
		list.clear();
		list.addAll(db.getMessageList(userid));
		adapter.notifyDataSetChanged();
		// iv_no is the empty-state picture, visible only when the user has no conversations.
		iv_no.setVisibility(list.size() == 0 ? View.VISIBLE : View.GONE);
		String count = db.getNowNotification(userid);
		// The notification count comes back as a string. "0" hides the badge; any other value is
		// shown as it is.
		if (count.equals("0")) {
			lv_number.setVisibility(View.GONE);
		} else {
			lv_number.setVisibility(View.VISIBLE);
			tv_noread.setText(count);
		}
	}

	/**
	 * 收到别人的消息时记下这个对话：对方的账号、昵称和头像取自消息（发送方设置的属性）
	 */
	public static void addConversation(Context context, EMMessage message) {
		// from is the sender's account. Admin messages always use SYSTEM_NAME. Other senders use
		// their nickName message attribute, falling back to the account itself, and the avatar
		// falls back to "". The system flag is stored as the strings "True" or "False".
		String from = message.getFrom();
		boolean isSystem = from.equals("admin");
		String name = isSystem ? BelveRiaData.SYSTEM_NAME : message.getStringAttribute("nickName", from);
		String avatar = message.getStringAttribute("avatar", "");
		Log.i(tag, "新的对话：" + from + name);
		new UserDB(context).addMessage(from, name, avatar, isSystem ? "True" : "False",
				UserUtil.getUserId(context));
	}

	/**
	 * 新消息和新的验证消息都刷新列表
	 */
	private class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the new-message broadcast carries msgid. The notification broadcast has none,
			// so it only causes a refresh.
			String msgId = intent.getStringExtra("msgid");
			if (msgId != null) {
				addConversation(context, EMChatManager.getInstance().getMessage(msgId));
			}
			refresh();
		}
	}

	private void registerBroadcast() {
		receiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter(
				EMChatManager.getInstance().getNewMessageBroadcastAction());
		filter.addAction(BelveRiaData.BROADCAST_NOTIFICATION);
		// Above the chat screens' priority 3, whose receiver aborts the ordered broadcast.
		filter.setPriority(4);
		getActivity().registerReceiver(receiver, filter);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on resume picks up anything that changed while other screens were in front,
		// such as unread counts or new conversations.
		refresh();
		// The Umeng page timing started here is ended by onPageEnd in onPause.
		MobclickAgent.onPageStart("聊天");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("聊天");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(receiver);
	}
}
