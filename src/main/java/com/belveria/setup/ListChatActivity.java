/*
 * Shows a one-to-one chat with the contact whose id arrives as the "phone" extra, backed by that
 * contact's conversation in the chat SDK. onCreate reads the extras, binds views and listeners,
 * registers a new-message receiver and then fills the list, so the list field and the adapter work
 * on the same message list. Sending adds the message to the conversation, then each send callback
 * posts CODE_SEND to the handler, which redraws the list and calls UserDB.addMessage. Broadcasts
 * from this contact refresh the list; those from others show a banner that a background countdown
 * hides after showtime seconds.
 */
package com.belveria.setup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ab.activity.AbActivity;
import com.ab.util.AbToastUtil;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.belveria.R;
import com.belveria.data.UserDB;
import com.belveria.ui.ChatListView;
import com.belveria.ui.MyImageView;
import com.belveria.utils.UserUtil;

import java.util.ArrayList;
import java.util.List;

public class ListChatActivity extends AbActivity
{
	private static String tag = "listchat";
	private ImageView iv_back;
	private TextView tv_title;
	private String phone;
	private String toname;
	// 用来展示list列表
	private ListChatAdapter mAdapter;
	private ChatListView mListview;
	// 储存历史消息
	private List<EMMessage> list;
	private MyImageView iv_face;
	private MyImageView iv_send;
	private EditText et_text;
	private String avatar;

	private FrameLayout lv_show;
	private TextView tv_show;
	// 上浮消息展示的时间
	private int showtime = 3;
	public static String STATE_WAIT = "wait";
	public static String STATE_FAIL = "fail";
	public static String STATE_SUCCEED = "succeed";

	/**
	 * True while a countdown thread runs; it stops a second thread from starting and keeps the
	 * banner text until CODE_TIME_OVER clears it.
	 */
	private boolean isShow = false;
	private NewMessageBroadcastReceiver msgReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_chat);
		// The extras and "phone" must be present, because phone.equals below would throw on null.
		phone = getIntent().getExtras().getString("phone");
		toname = getIntent().getExtras().getString("nickName");
		avatar = getIntent().getExtras().getString("avatar");
		
		// 当为官方发来消息时
		if (phone.equals("admin")){
			toname = "官方_暖小hi";
		}
		Log.i(tag, "name:" + toname + "|||phone=" + phone);
		initView();
		setEven();
		registerBrocast();
		tv_title.setText(toname);
		setListData();
	}

	private void setListData()
	{
		String avatar_me = UserUtil.getAvatar(ListChatActivity.this);
		EMConversation conversation = EMChatManager.getInstance().getConversation(phone);
		conversation.resetUnreadMsgCount();
		list = conversation.getAllMessages();
		mAdapter = new ListChatAdapter(this, list, avatar_me, avatar, toname);
		mListview.setAdapter(mAdapter);
		// Index size() - 1 is the newest message, so the chat opens at the bottom.
		mListview.setSelection(list.size() - 1);
		mListview.setDivider(null);
	}

	private void initView()
	{
		iv_face = (MyImageView) findViewById(R.id.list_chat_iv_face);
		iv_send = (MyImageView) findViewById(R.id.list_chat_iv_send);
		et_text = (EditText) findViewById(R.id.list_chat_et_content);
		iv_back = (ImageView) findViewById(R.id.list_chat_iv_back);
		tv_title = (TextView) findViewById(R.id.list_chat_tv_title);
		mListview = (ChatListView) findViewById(R.id.list_chat_lv_list);
		// 消息提示界面布局
		lv_show = (FrameLayout) findViewById(R.id.list_chat_lv_show);
		tv_show = (TextView) findViewById(R.id.list_chat_tv_notifcation);
		maccount = UserUtil.getPhone(ListChatActivity.this);
		
		//当为官方发来消息时
		if (phone.equals("admin")){
			findViewById(R.id.list_chat_ly_content).setVisibility(View.GONE);
			
		}
		
	}

	private void setEven()
	{
		iv_send.setMyOnclick(new MyImageView.EasyOnClick()
		{

			@Override
			public void click()
			{
				sendMessage();

			}
		});

		iv_face.setMyOnclick(new MyImageView.EasyOnClick()
		{

			@Override
			public void click()
			{
				AbToastUtil.showToast(ListChatActivity.this, "科学家们正在努力的开发此功能");

			}
		});

		iv_back.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				finish();

			}
		});

		// Reaching the top of the list while idle loads older history from the database in pages
		// of up to 10.
		mListview.setOnScrollListener(new AbsListView.OnScrollListener()
		{

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && mListview.getFirstVisiblePosition() == 0)
				{
					// This needs at least one loaded message, because the id of the oldest shown
					// message anchors the page query.
					String id = list.get(0).getMsgId();
					List<EMMessage> loadlist;
					EMConversation conversation = EMChatManager.getInstance().getConversation(phone);
					int allcount = conversation.getAllMsgCount();
					int list_count = list.size();
					Log.i(tag, "list数目：" + list_count + "zong:" + allcount);

					// The page size is the gap when it is under 10, and 10 otherwise. For example,
					// 25 in total with 20 shown loads 5, and 25 with 5 shown loads 10. A negative
					// gap gives an empty page.
					if ((allcount - list_count) < 10 && (allcount - list_count) > 0)
					{

						loadlist = conversation.loadMoreMsgFromDB(id, allcount - list_count);
					}
					else if ((allcount - list_count) >= 0)
					{
						loadlist = conversation.loadMoreMsgFromDB(id, 10);
					}
					else
					{
						loadlist = new ArrayList<EMMessage>();
					}
					Log.i(tag, "相差的数量：" + (allcount - list_count) + "id" + id + "加载了list" + loadlist.size());
					// After the older rows are added, the selection index loadlist.size() - 1 is
					// the last loaded row. With 10 loaded that is index 9, just above the row that
					// was on top before.
					if (loadlist.size() > 0)
					{
						mAdapter.notifyDataSetChanged();
						mListview.setSelection(loadlist.size() - 1);
						mListview.setSelected(true);
						Log.i(tag, "刷新后的list:" + list.size());
					}
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
			}

		});
	}

	private String maccount;
	private final int CODE_SEND = 1;
	private final int CODE_TIME_OVER = 2;
	/**
	 * Runs on the main thread. CODE_SEND scrolls to the bottom, refreshes the adapter and calls
	 * UserDB.addMessage with the contact's phone, name and avatar, the flag "False" and the user
	 * id. CODE_TIME_OVER hides the banner and clears isShow, so the next message can start a new
	 * one.
	 */
	private Handler handler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{

			if (msg.what == CODE_SEND)
			{
				mListview.smoothScrollToPosition(mListview.getCount());// 滚动到底部
				mAdapter.notifyDataSetChanged();
				String id = UserUtil.getUserId(ListChatActivity.this);
				UserDB mdb = new UserDB(ListChatActivity.this);
				mdb.addMessage(phone, toname, avatar, "False", id);

			}
			else if (msg.what == CODE_TIME_OVER) {
				lv_show.setVisibility(View.GONE);
				isShow = false;
			}
		};
	};

	/**
	 * Sends the trimmed input as a text chat message; input that is empty or only whitespace gets
	 * a toast and is not sent.
	 */
	protected void sendMessage()
	{
		final String content = et_text.getText().toString().trim();

		if (content.length() == 0)
		{
			AbToastUtil.showToast(ListChatActivity.this, "请输入内容");
			return;
		}

		et_text.setText("");
		// 创建一条文本消息
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
		// 设置消息为单聊
		message.setChatType(EMMessage.ChatType.Chat);
		// 设置内容
		TextMessageBody txtBody = new TextMessageBody(content);
		// 设置消息body
		message.addBody(txtBody);
		// 设置接收人
		message.setReceipt(phone);
		// The sender's nickname, avatar and phone travel as message attributes; onReceive reads
		// "nickName" from incoming messages to label the banner.
		message.setAttribute("nickName", UserUtil.getNickName(ListChatActivity.this));
		message.setAttribute("avatar", UserUtil.getAvatar(ListChatActivity.this));
		message.setAttribute("phone", UserUtil.getPhone(ListChatActivity.this));
		EMConversation conversation = EMChatManager.getInstance().getConversation(phone);
		// Adding the message to the conversation before sending puts it in the shown list at once,
		// before the server answers.
		conversation.addMessage(message);
		handler.sendEmptyMessage(CODE_SEND);

		// 发送消息
		EMChatManager.getInstance().sendMessage(message, new EMCallBack()
		{

			@Override
			public void onError(int arg0, String arg1)
			{
				handler.sendEmptyMessage(CODE_SEND);

			}

			@Override
			public void onProgress(int arg0, String arg1)
			{
				handler.sendEmptyMessage(CODE_SEND);
			}

			@Override
			public void onSuccess()
			{
				handler.sendEmptyMessage(CODE_SEND);

			}
		});

	}

	/*
	 * 注册广播接收
	 */
	private void registerBrocast()
	{
		// 动态注册监听新消息的广播，收到后终止广播
		msgReceiver = new NewMessageBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter(EMChatManager.getInstance().getNewMessageBroadcastAction());
		// With priority 3 and abortBroadcast in onReceive, receivers of lower priority for an
		// ordered new-message broadcast don't get it while this screen is registered.
		intentFilter.setPriority(3);

		registerReceiver(msgReceiver, intentFilter);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Pairs with registerBrocast, so the receiver lives only as long as the activity.
		unregisterReceiver(msgReceiver);
	}

	/**
	 * Handles the chat SDK's new-message broadcast, reading the sender from the "from" extra and
	 * the message id from "msgid".
	 */
	public class NewMessageBroadcastReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			this.abortBroadcast();
			String username = intent.getStringExtra("from");
			EMConversation conversation = EMChatManager.getInstance().getConversation(username);
			if (username.equals(username))
			{
				// The shown conversation's list, which the adapter and scroll loading use.
				list = EMChatManager.getInstance().getConversation(phone).getAllMessages();
				String msgId = intent.getStringExtra("msgid");
				// 根据ID获取消息
				EMMessage message = EMChatManager.getInstance().getMessage(msgId);
	
				// 消息不属于当前对话时以上浮提示展示
				if (!username.equals(phone))
				{
	
					Log.i(tag, "得到别人的消息");
					lv_show.setVisibility(View.VISIBLE);
					showtime = 3;
					// Only the first message of a run sets the banner text; later ones only reset
					// showtime.
					if (!isShow)
					{
						Log.i(tag, "当前没有show");
	
						// The text is the sender's last conversation message and the name is the
						// message's nickName attribute; a non-text message gives null text.
						String text = getContent(conversation.getLastMessage());
						String name = message.getStringAttribute("nickName", null);
						tv_show.setText(name + ":" + text);
						isShow = true;
						showNewMessage();
					}
				}
				else
				{
					// Messages from the shown contact are marked read, and the list scrolls to the
					// newest row.
					conversation.resetUnreadMsgCount();
					mAdapter.notifyDataSetChanged();
					mListview.smoothScrollToPosition(list.size() - 1);// 滚动到底部
				}
			}
		}
	}

	/**
	 * Counts showtime down once a second on a new thread, then posts CODE_TIME_OVER so the main
	 * thread hides the banner. An interrupt skips the decrement for that pass.
	 */
	private void showNewMessage()
	{
		new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				while (showtime > 0)
				{
					try
					{
						Thread.sleep(1000);
						showtime -= 1;
					}
					catch (InterruptedException e)
					{
						Log.i(tag, "计时错误");
					}
				}
				handler.sendEmptyMessage(CODE_TIME_OVER);

			}
		}).start();

	}

	/**
	 * Extracts the text from the string form of a message body; bodies not starting with "txt"
	 * give null. For a string such as txt:"hi", start is 3 and substring(5, 7) gives hi.
	 */
	public static String getContent(EMMessage message)
	{
		String text = message.getBody().toString();
		Log.i(tag, text);
		if (text.startsWith("txt"))
		{
			// 截取文本消息体中冒号之后、末尾字符之前的内容
			int start = text.indexOf(':');
			text = text.substring(start + 2, text.length() - 1);
		}
		else
		{
			text = null;
		}

		return text;
	}

}
