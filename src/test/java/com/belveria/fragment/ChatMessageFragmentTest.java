/*
 * Runs two accounts through a friend request, its acceptance and a conversation, and checks that a
 * conversation is listed, opened and removed. Each account logs in through the login screen in
 * turn. The EMChatManager client is one shared instance, so it is logged out before the other
 * account logs in. Incoming messages are either sent by one account through the app's chat screen
 * or posted straight to the chat service's send path with the peer's token. The chat tab's list is
 * found among the main screen's fragments and read through its rows and Host.texts.
 */
package com.belveria.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.belveria.Host;
import com.belveria.R;
import com.belveria.data.UserDB;
import com.belveria.main.MainActivity;
import com.belveria.main.UserInfoActivity;
import com.belveria.setup.ListFriendActivity;
import com.belveria.utils.UserUtil;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChatMessageFragmentTest {

	@Before
	public void server() throws Exception {
		Host.startServer();
	}

	@Test
	public void twoAccountsCarryARequestAnAcceptanceAndAConversation() throws Exception {
		final String phoneA = Host.newPhone(), phoneB = Host.newPhone();
		// The nicknames take each phone's last four digits, so every run uses new ones.
		String nickA = "ca" + phoneA.substring(7), nickB = "cb" + phoneB.substring(7);
		Host.register(phoneA, "secret1", nickA);
		Host.register(phoneB, "secret1", nickB);

		// A asks B to be friends from B's profile
		Host.logIn(phoneA, "secret1");
		// UserInfoActivity is opened by B's nickname under the extra "id"; the test waits for its
		// add button before clicking it.
		UserInfoActivity info = Host.open(UserInfoActivity.class, new Intent().putExtra("id", nickB));
		waitVisible(info, R.id.user_info_lv_add);
		info.findViewById(R.id.user_info_lv_add).performClick();
		// The request dialog is the latest dialog; its text becomes the verification message B
		// reads after "验证信息：".
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		((EditText) dialog.findViewById(R.id.ui_signature_et)).setText("同学你好");
		dialog.findViewById(R.id.ui_signature_bt_contain).performClick();
		Host.waitForToast("发出请求成功了", 5000);
		// Logs A out of the shared chat client before B logs in.
		EMChatManager.getInstance().logout();

		// B sees the request on the chat tab and accepts it
		MainActivity mainB = Host.logIn(phoneB, "secret1");
		waitVisible(mainB, R.id.main_message_iv_new);
		mainB.findViewById(R.id.main_cb_chat).performClick();
		// B's chat tab must list a verification row with the count 1; touching it opens the
		// requests screen.
		Host.waitForText(mainB, "验证消息 | 1 |", 8000);
		chatTab(mainB).getChildAt(0).performClick();
		Activity requests = Host.follow(mainB, 5000);
		assertTrue(Host.texts(requests).contains(nickA + "想加你为好友 | 验证信息：同学你好"));
		requests.findViewById(R.id.list_notifi_iv_agree).performClick();
		// After agreeing, the requests screen must read "已同意".
		assertTrue(Host.texts(requests).contains("已同意"));

		// B finds A in the friend list, opens the chat and writes
		ListFriendActivity friends = Host.open(ListFriendActivity.class, new Intent());
		Host.waitForText(friends, nickA, 8000);
		ListView list = (ListView) friends.findViewById(R.id.list_friend_lv_listview);
		list.performItemClick(list.getChildAt(1), 1, 1);
		Activity chat = Host.follow(friends, 5000);
		((EditText) chat.findViewById(R.id.list_chat_et_content)).setText("你好呀");
		// The send image acts on touch events, so a click would not send.
		Host.tap(chat.findViewById(R.id.list_chat_iv_send));
		// Waits until the last message of the conversation with A's phone has the status SUCCESS
		// before logging B out.
		Host.waitFor("the message sent", 5000, new Host.Condition() {
			public boolean holds() {
				EMMessage sent = EMChatManager.getInstance().getConversation(phoneA).getLastMessage();
				return sent != null && sent.status == EMMessage.Status.SUCCESS;
			}
		});
		EMChatManager.getInstance().logout();

		// A hears of the acceptance and finds the conversation on the chat tab
		final MainActivity mainA = Host.logIn(phoneA, "secret1");
		mainA.findViewById(R.id.main_cb_chat).performClick();
		Host.waitForText(mainA, nickB + " | 你好呀 | ", 8000);
		// The conversation row must read the message, a time of digits and colons, and the unread
		// count 1.
		assertTrue(Host.texts(mainA).matches(".* 你好呀 \\| [0-9:]+ \\| 1 \\|.*"));
		// Waits until the app's database holds a notification for A's user id from B's phone,
		// before the tab's first row is opened to read it.
		Host.waitFor("B's acceptance stored", 5000, new Host.Condition() {
			public boolean holds() {
				return new UserDB(mainA).haveNotification(UserUtil.getUserId(mainA), phoneB);
			}
		});
		chatTab(mainA).getChildAt(0).performClick();
		assertTrue(Host.texts(Host.follow(mainA, 5000)).contains("用户：" + nickB + " 同意了你的好友请求"));
	}

	@Test
	public void aConversationIsListedOpenedAndRemoved() throws Exception {
		String me = Host.newPhone(), peer = Host.newPhone();
		Host.register(me, "secret1", "cm" + me.substring(7));
		Host.register(peer, "secret1", "cp" + peer.substring(7));
		MainActivity main = Host.logIn(me, "secret1");
		// The peer's client sends the message over the chat service with the peer's token; attrs
		// carries its nickname as JSON.
		Host.chat("send", "token", Host.token(peer), "to", me, "msgid", peer, "body", "早", "time", "" + System.currentTimeMillis(),
				"attrs", "{\"nickName\":\"cp" + peer.substring(7) + "\"}");
		waitVisible(main, R.id.main_message_iv_new);
		main.findViewById(R.id.main_cb_chat).performClick();
		Host.waitForText(main, " | 早 | ", 8000);
		// Opening the chat tab must hide the new-message mark.
		assertEquals(View.GONE, main.findViewById(R.id.main_message_iv_new).getVisibility());
		ListView tab = chatTab(main);
		tab.performItemClick(tab.getChildAt(1), 1, 1);
		assertTrue(Host.texts(Host.follow(main, 5000)).startsWith("返回 | cp" + peer.substring(7) + " | 头像 | 早 |"));
		// Opening the conversation must leave its unread count at 0.
		assertEquals(0, EMChatManager.getInstance().getConversation(peer).getUnreadMsgCount());
		// A long click on the conversation row and the positive button remove it; the empty mark
		// then shows and one row is left.
		tab.getChildAt(1).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitVisible(main, R.id.chat_message_iv_no);
		assertEquals(1, tab.getAdapter().getCount());
	}

	private static ListView chatTab(MainActivity main) {
		// Returns the list view of the first ChatMessageFragment among the main screen's
		// fragments, or null when none is added.
		for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof ChatMessageFragment) {
				return (ListView) f.getView().findViewById(android.R.id.list);
			}
		}
		return null;
	}

	private static void waitVisible(final Activity activity, final int id) throws InterruptedException {
		// Polls the main looper for up to 8 seconds until the view with that id is visible.
		Host.waitFor("a view shown", 8000, new Host.Condition() {
			public boolean holds() {
				return activity.findViewById(id).getVisibility() == View.VISIBLE;
			}
		});
	}
}
