/*
 * Exercises the one-to-one chat screen ListChatActivity against a test server and the EaseMob chat
 * client. Setup logs in a fresh phone, me, and the open helper starts the screen with a peer
 * phone, a nickname and an empty avatar. Checks go through EMChatManager conversations keyed by
 * phone, the screen's views, and UserDB's message list. Incoming texts are injected with send,
 * which posts to the server's chat endpoint as the sender with me as receiver. Sends and arrivals
 * finish asynchronously, so most checks poll with Host.waitFor.
 */
package com.belveria.setup;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belveria.Host;
import com.belveria.R;
import com.belveria.data.UserDB;
import com.belveria.ui.ChatListView;
import com.belveria.utils.UserUtil;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListChatActivityTest {

	/**
	 * me is the logged-in phone; peer is a second phone that each test registers, or leaves
	 * unregistered, as it needs.
	 */
	private String me, peer;

	@Before
	public void logIn() throws Exception {
		Host.startServer();
		me = Host.newPhone();
		peer = Host.newPhone();
		// Nicknames are a two-letter prefix plus the phone's characters from index 7 on, so each
		// test's nicknames follow its own phones.
		Host.register(me, "secret1", "lm" + me.substring(7));
		Host.logIn(me, "secret1");
	}

	@Test
	public void aTextGoesToThePeersConversation() throws Exception {
		Host.register(peer, "secret1", "lp" + peer.substring(7));
		final ListChatActivity chat = open(peer, "lp" + peer.substring(7));
		// The face button only shows a toast; no picker opens.
		Host.tap(chat.findViewById(R.id.list_chat_iv_face));
		assertEquals("科学家们正在努力的开发此功能", ShadowToast.getTextOfLatestToast());
		// A text of three blanks counts as empty and is refused with a toast.
		write(chat, "   ");
		assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
		write(chat, "晚上好");
		Host.waitFor("the text sent", 5000, new Host.Condition() {
			public boolean holds() {
				return last(peer).status == EMMessage.Status.SUCCESS && Host.texts(chat).contains("晚上好");
			}
		});
		// The message goes to the conversation keyed by the peer's phone; the conversation under
		// me stays empty.
		assertEquals(0, EMChatManager.getInstance().getConversation(me).getAllMsgCount());
		// UserDB's message list for the logged-in user gets the peer as its first entry.
		assertEquals(peer, new UserDB(chat).getMessageList(UserUtil.getUserId(chat)).get(0).get("phoneNumber"));
	}

	@Test
	public void aFailedTextIsSentAgainFromItsLabel() throws Exception {
		// The peer is not registered yet, so the send fails and the fail label becomes visible.
		// Registering the peer afterwards lets the retry from that label succeed and hide the
		// label again.
		final ListChatActivity chat = open(peer, "nobody");
		write(chat, "在吗");
		Host.waitFor("the failed label", 5000, new Host.Condition() {
			public boolean holds() {
				return last(peer).status == EMMessage.Status.FAIL && failed(chat).getVisibility() == View.VISIBLE;
			}
		});
		Host.register(peer, "secret1", "lq" + peer.substring(7));
		failed(chat).performClick();
		Host.waitFor("the text sent again", 5000, new Host.Condition() {
			public boolean holds() {
				return last(peer).status == EMMessage.Status.SUCCESS && failed(chat).getVisibility() == View.GONE;
			}
		});
	}

	@Test
	public void arrivingTextsShowInTheOpenChatOrFloatAbove() throws Exception {
		String other = Host.newPhone();
		Host.register(peer, "secret1", "ln" + peer.substring(7));
		Host.register(other, "secret1", "lo" + other.substring(7));
		final ListChatActivity chat = open(peer, "ln" + peer.substring(7));
		send(peer, "来了");
		Host.waitForText(chat, "来了", 5000);
		// A third user's text does not join the open chat's list. It shows in the floating bar as
		// nickname:text, with the nickname taken from the attrs that send adds.
		send(other, "打扰");
		Host.waitFor("the floating notice", 5000, new Host.Condition() {
			public boolean holds() {
				return chat.findViewById(R.id.list_chat_lv_show).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals("lo" + other.substring(7) + ":打扰",
				((TextView) chat.findViewById(R.id.list_chat_tv_notifcation)).getText().toString());
		// The peer's text was read on arrival, so its conversation has no unread messages.
		assertEquals(0, EMChatManager.getInstance().getConversation(peer).getUnreadMsgCount());
		ChatListView list = (ChatListView) chat.findViewById(R.id.list_chat_lv_list);
		// After the scroll-idle callback, the list holds only the single peer text.
		idle(list);
		assertEquals(1, list.getCount());
	}

	@Test
	public void aClosedChatLeavesArrivingTextsUnread() throws Exception {
		Host.register(peer, "secret1", "lc" + peer.substring(7));
		// The screen is taken through its whole lifecycle to destroy before the text arrives. The
		// text then lands in UserDB's message list and stays unread in the peer's conversation.
		Robolectric.buildActivity(ListChatActivity.class, new Intent().putExtra("phone", peer)
				.putExtra("nickName", "lc").putExtra("avatar", "")).setup().pause().stop().destroy();
		send(peer, "还在吗");
		final Application app = RuntimeEnvironment.getApplication();
		Host.waitFor("the text stored", 5000, new Host.Condition() {
			public boolean holds() {
				return new UserDB(app).getMessageList(UserUtil.getUserId(app)).size() == 1;
			}
		});
		assertEquals(1, EMChatManager.getInstance().getConversation(peer).getUnreadMsgCount());
	}

	@Test
	public void scrollingToTheTopLoadsOlderTexts() throws Exception {
		Host.register(peer, "secret1", "lr" + peer.substring(7));
		for (int i = 0; i < 25; i++) {
			send(peer, "第" + i + "条");
		}
		Host.waitFor("the texts received", 10000, new Host.Condition() {
			public boolean holds() {
				return EMChatManager.getInstance().getConversation(peer).getAllMsgCount() == 25;
			}
		});
		// The chat client is logged out and me is logged in again, so the screen opens only after
		// a fresh login that follows all 25 arrivals.
		EMChatManager.getInstance().logout();
		Host.logIn(me, "secret1");
		final ListChatActivity chat = open(peer, "lr" + peer.substring(7));
		final ChatListView list = (ChatListView) chat.findViewById(R.id.list_chat_lv_list);
		// The first load shows 20 of the 25 texts.
		assertEquals(20, list.getCount());
		list.setSelection(0);
		Host.waitFor("the top of the chat", 5000, new Host.Condition() {
			public boolean holds() {
				return list.getFirstVisiblePosition() == 0;
			}
		});
		// Selecting position 0 and then signalling scroll idle loads the older texts. The count
		// goes from 20 to 25, the texts numbered 0 to 4 are added above, and the list stays at
		// position 4, so text 4 is the first row shown.
		idle(list);
		Host.waitFor("the older texts", 5000, new Host.Condition() {
			public boolean holds() {
				return Host.texts(chat).startsWith("返回 | lr" + peer.substring(7) + " | 头像 | 第4条 | 头像 | 第5条");
			}
		});
		assertEquals(25, list.getCount());
		assertEquals(4, list.getFirstVisiblePosition());
	}

	@Test
	public void theSystemAccountIsReadOnly() throws Exception {
		// The admin phone opens a chat with a fixed official title and the input row hidden, so
		// nothing can be typed to it.
		ListChatActivity chat = open("admin", "");
		assertEquals("官方_暖小hi", ((TextView) chat.findViewById(R.id.list_chat_tv_title)).getText().toString());
		assertEquals(View.GONE, chat.findViewById(R.id.list_chat_ly_content).getVisibility());
	}

	/**
	 * Reads AbsListView's private mOnScrollListener by reflection and calls it with
	 * SCROLL_STATE_IDLE, as a finished scroll would; the screen's loading of older texts runs from
	 * that call.
	 */
	private static void idle(ChatListView list) throws Exception {
		java.lang.reflect.Field listener = android.widget.AbsListView.class.getDeclaredField("mOnScrollListener");
		listener.setAccessible(true);
		((android.widget.AbsListView.OnScrollListener) listener.get(list)).onScrollStateChanged(list,
				android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	private static View failed(ListChatActivity chat) {
		return chat.findViewById(R.id.model_list_chat_tv_fail);
	}

	private static EMMessage last(String phone) {
		return EMChatManager.getInstance().getConversation(phone).getLastMessage();
	}

	private static ListChatActivity open(String phone, String nick) {
		return Host.open(ListChatActivity.class,
				new Intent().putExtra("phone", phone).putExtra("nickName", nick).putExtra("avatar", ""));
	}

	private static void write(ListChatActivity chat, String text) {
		((EditText) chat.findViewById(R.id.list_chat_et_content)).setText(text);
		Host.tap(chat.findViewById(R.id.list_chat_iv_send));
	}

	/**
	 * Injects a text to me through the server's chat send call, signed with the sender's token.
	 * msgid is the sender plus the text, and the nickName attribute is always lo plus the sender's
	 * digits.
	 */
	private void send(String from, String text) throws Exception {
		Host.chat("send", "token", Host.token(from), "to", me, "msgid", from + text, "body", text, "time",
				"" + System.currentTimeMillis(), "attrs", "{\"nickName\":\"lo" + from.substring(7) + "\"}");
	}
}
