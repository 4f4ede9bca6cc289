/*
 * Tests of the friend-request list against the stub server. Before each test, two fresh accounts
 * are registered. Server chat calls (invite, refuse, accept, poll) then create friend events, the
 * app logs in as me, and waitStored blocks until the event is in the local UserDB. Only after that
 * is the list activity opened and its text checked. The third test holds the server's lock so that
 * two nickname look-ups are in flight at the same time.
 */
package com.belveria.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.belveria.Host;
import com.belveria.R;
import com.belveria.data.UserDB;
import com.belveria.main.UserInfoActivity;
import com.belveria.utils.UserUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ListNotificationActivityTest {

	/**
	 * me is the account the app logs in as, other is the one that sends or answers requests, and
	 * nick is other's nickname.
	 */
	private String me, other, nick;

	@Before
	public void register() throws Exception {
		Host.startServer();
		me = Host.newPhone();
		other = Host.newPhone();
		// The nickname is "no" plus the phone number from character 7 on, so it follows the number
		// issued for this run.
		nick = "no" + other.substring(7);
		Host.register(me, "secret1", "nm" + me.substring(7));
		Host.register(other, "secret1", nick);
	}

	@Test
	public void aRequestIsRefusedFromItsProfile() throws Exception {
		// The reason packs the sender's nickname and the message, split by "||"; the list shows
		// only the message part.
		Host.chat("invite", "token", Host.token(other), "to", me, "reason", nick + "||想认识你");
		final Activity main = Host.logIn(me, "secret1");
		// The request reaches the app only after login, so the list is opened only once the
		// request is stored locally.
		waitStored(main, other);
		ListNotificationActivity requests = Host.open(ListNotificationActivity.class, new Intent());
		assertTrue(Host.texts(requests).contains(nick + "想加你为好友 | 验证信息：想认识你"));
		ListView list = (ListView) requests.findViewById(R.id.list_notifi_listview);
		// Clicking the first row opens the requester's profile.
		list.performItemClick(list.getChildAt(0), 0, 0);
		final Activity info = Host.follow(requests, 5000);
		assertEquals(UserInfoActivity.class, info.getClass());
		// The profile counts as loaded once the most recent dialog is no longer showing.
		Host.waitFor("the profile", 5000, new Host.Condition() {
			public boolean holds() {
				return !ShadowDialog.getLatestDialog().isShowing();
			}
		});
		// For a pending request, the profile shows the answer bar instead of the add button.
		assertEquals(View.VISIBLE, info.findViewById(R.id.user_info_lv_notifi).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.user_info_lv_add).getVisibility());
		info.findViewById(R.id.user_info_notifi_deny).performClick();
		assertEquals("已拒绝", ShadowToast.getTextOfLatestToast());
		assertTrue(info.isFinishing());
		// The refusal must reach the sender as the first event returned by its poll.
		JSONObject event = new JSONObject(Host.chat("poll", "token", Host.token(other))).getJSONArray("events").getJSONObject(0);
		assertEquals("refused", event.getString("type"));
		assertTrue(Host.texts(Host.open(ListNotificationActivity.class, new Intent()))
				.contains("你拒绝了用户：" + nick + " 的好友请求 | 验证信息：想认识你 | 拒绝 |"));
	}

	@Test
	public void aRefusalIsStoredAndListed() throws Exception {
		// Here the refusal is made before the app logs in. Even though the invite carried
		// "nm||hi", the list shows it as "无验证消息".
		Host.chat("invite", "token", Host.token(me), "to", other, "reason", "nm||hi");
		Host.chat("refuse", "token", Host.token(other), "user", me);
		Activity main = Host.logIn(me, "secret1");
		waitStored(main, other);
		assertTrue(Host.texts(Host.open(ListNotificationActivity.class, new Intent()))
				.contains("用户：" + nick + " 拒绝了你的好友请求 | 验证信息：无验证消息 | 已被拒绝"));
	}

	@Test
	public void aRefusalAndAnAcceptanceArrivingTogetherKeepTheirNicknames() throws Exception {
		String third = Host.newPhone();
		Host.register(third, "secret1", "nt" + third.substring(7));
		Host.chat("invite", "token", Host.token(me), "to", other, "reason", "nm||hi");
		Host.chat("invite", "token", Host.token(me), "to", third, "reason", "nm||hi");
		Activity main = Host.logIn(me, "secret1");
		// Both answers are sent after login, so the app's own polling picks them up.
		Host.chat("refuse", "token", Host.token(other), "user", me);
		Host.chat("accept", "token", Host.token(third), "user", me);
		// the server holds both look-ups until both have asked, so both answers queue before either is handled
		final Set<Thread> lookups = new HashSet<Thread>();
		// Holding StubServer.backEnd's monitor stalls the server, so each look-up thread stays
		// alive. The condition scans every thread's stack for a Thread_GetNickName frame until two
		// distinct threads have been collected.
		synchronized (StubServer.backEnd) {
			Host.waitFor("both nickname look-ups", 10000, new Host.Condition() {
				public boolean holds() {
					for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
						if (Arrays.toString(t.getValue()).contains("Thread_GetNickName")) {
							lookups.add(t.getKey());
						}
					}
					return lookups.size() == 2;
				}
			});
		}
		// The monitor is released by now. Joining each look-up (up to 10 seconds each) means both
		// have finished before storage is checked.
		for (Thread lookup : lookups) {
			lookup.join(10000);
		}
		waitStored(main, other);
		waitStored(main, third);
		String shown = Host.texts(Host.open(ListNotificationActivity.class, new Intent()));
		assertTrue(shown, shown.contains("用户：" + nick + " 拒绝了你的好友请求"));
		assertTrue(shown, shown.contains("用户：nt" + third.substring(7) + " 同意了你的好友请求"));
	}

	/**
	 * Polls the local database for up to 5 seconds until it holds a notification from that phone
	 * for the logged-in user's id.
	 */
	private static void waitStored(final Activity main, final String phone) throws InterruptedException {
		Host.waitFor("the request stored", 5000, new Host.Condition() {
			public boolean holds() {
				return new UserDB(main).haveNotification(UserUtil.getUserId(main), phone);
			}
		});
	}
}
