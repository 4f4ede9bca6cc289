/*
 * Robolectric tests of chat notifications for messages that arrive while the app is in the
 * background. A logged-in user is sent away by pausing every resumed activity. Then a friend's
 * message arrives through Host.chat, or a system message through the server's /admin/say.
 * chatNotice polls the notification manager for the notification whose tap opens ListChatActivity,
 * and the test opens that activity with the saved content intent to check what it lists. The tests
 * rely on every screen being paused before the message arrives.
 */
package com.belveria.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.belveria.Host;
import com.belveria.R;
import com.belveria.setup.ListChatActivity;
import com.belveria.utils.UrlData;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BelveRiaApplicationTest {

	@Before
	public void server() throws Exception {
		Host.startServer();
	}

	@Test
	public void aFriendsMessageWhileAwayIsNotifiedAndTheTapOpensTheChat() throws Exception {
		String me = Host.newPhone(), friend = Host.newPhone();
		Host.register(me, "secret1", "信收者");
		Host.register(friend, "secret1", "信好友");
		MainActivity main = Host.logIn(me, "secret1");
		away();
		// The attrs field carries the sender's nickname, avatar and phone as a JSON string, and
		// the nickname given here appears in the ticker text.
		Host.chat("send", "token", Host.token(friend), "to", me, "msgid", "b4-" + friend, "body", "你好呀", "time",
				String.valueOf(System.currentTimeMillis()), "attrs",
				new JSONObject().put("nickName", "信好友").put("avatar", "").put("phone", friend).toString());
		Notification notice = chatNotice(main);
		assertEquals("暖hi新消息", notice.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("你的好友信好友发来了一条消息哦", notice.tickerText);
		// One friend sending gives the count 1 in the summary text.
		assertEquals("1个好友发来了消息", notice.extras.getString(Notification.EXTRA_TEXT));

		// The intent saved behind the notification's PendingIntent opens the chat screen, which
		// must list the friend and the message.
		ListChatActivity chat = Host.open(ListChatActivity.class, shadowOf(notice.contentIntent).getSavedIntent());
		String shown = Host.texts(chat);
		assertTrue(shown, shown.contains("信好友") && shown.contains("你好呀"));
	}

	@Test
	public void aSystemMessageIsNotifiedListedAndOpensTheReadOnlyChat() throws Exception {
		String me = Host.newPhone();
		Host.register(me, "secret1", "信系统");
		MainActivity main = Host.logIn(me, "secret1");
		// The chat tab is opened first so the system message can later be seen arriving in its
		// list.
		main.findViewById(R.id.main_cb_chat).performClick();
		away();
		assertEquals("ok", Host.post(UrlData.IP + "/admin/say", "phone", me, "text", "欢迎来暖hi"));
		Notification notice = chatNotice(main);
		assertEquals("暖hi系统消息", notice.tickerText);
		// The expected row puts the official sender's name and the message text side by side, and
		// it must appear within 8 s.
		Host.waitForText(main, "官方_暖小hi | 欢迎来暖hi | ", 8000);
		ListChatActivity chat = Host.open(ListChatActivity.class, shadowOf(notice.contentIntent).getSavedIntent());
		assertTrue(Host.texts(chat).contains("官方_暖小hi | 头像 | 欢迎来暖hi"));
		// The input area is GONE for the system chat, which makes it read-only.
		assertEquals(View.GONE, chat.findViewById(R.id.list_chat_ly_content).getVisibility());
	}

	/** The user leaves the app: every screen showing is paused. */
	private static void away() {
		// The resumed activities are copied into a new list first, so pausing them can change the
		// lifecycle registry while the loop runs over the copy.
		for (Activity shown : new ArrayList<Activity>(ActivityLifecycleMonitorRegistry.getInstance()
				.getActivitiesInStage(Stage.RESUMED))) {
			InstrumentationRegistry.getInstrumentation().callActivityOnPause(shown);
		}
	}

	/** Waits for the notification whose tap opens a chat. */
	private static Notification chatNotice(MainActivity main) throws InterruptedException {
		final NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// A one-element array lets the anonymous Condition store the match, since it can only
		// capture final locals.
		final Notification[] chatNotice = new Notification[1];
		Host.waitFor("the chat notification", 10000, new Host.Condition() {
			public boolean holds() {
				for (Notification shown : shadowOf(manager).getAllNotifications()) {
					// Any notification whose content intent targets ListChatActivity counts, and
					// if several match, the last one found is kept.
					if (shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName()
							.equals(ListChatActivity.class.getName())) {
						chatNotice[0] = shown;
					}
				}
				return chatNotice[0] != null;
			}
		});
		return chatNotice[0];
	}
}
