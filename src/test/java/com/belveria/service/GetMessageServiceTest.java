/*
 * Tests of the polling message service against the stub server. One round fetches a reply notice
 * for the logged-in user, stores it in UserDB, sends a broadcast and posts notification 2.
 * Destroying the service must end its polling thread, even while that thread is blocked waiting
 * for a database connection. poller finds the service's new thread by its stack frames, and ended
 * waits for that thread to die.
 */
package com.belveria.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import com.belveria.Host;
import com.belveria.R;
import com.belveria.data.UserDB;
import com.belveria.main.MainActivity;
import com.belveria.message.MessageActivity;
import com.belveria.utils.UrlData;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GetMessageServiceTest {

	@Before
	public void server() throws Exception {
		Host.startServer();
	}

	@Test
	public void aRoundStoresANewNoticeSignalsTheBellsAndNotifies() throws Exception {
		// The author posts a topic and the replier answers it, which gives the author exactly one
		// unread notice.
		String author = Host.newPhone(), replier = Host.newPhone();
		Host.register(author, "secret1", "息作者");
		Host.register(replier, "secret1", "息回复");
		String title = "息题" + author;
		Host.post(UrlData.URL_ADDTOPIC, "sessionId", Host.session(author),
				"title", title, "content", "内容", "tagSelf", "1", "isImage", "False", "schoolId", "1");
		String reader = Host.session(replier);
		// The topic's id is found by title in the first page of topics. The title includes the
		// author's phone so that it matches only this test's topic.
		JSONArray topics = new JSONObject(Host.post(UrlData.URL_LIST_FIRST, "sessionId", reader,
				"lastThemeTime", "")).getJSONArray("info");
		String themeId = null;
		for (int i = 0; i < topics.length(); i++) {
			if (topics.getJSONObject(i).getString("title").equals(title)) {
				themeId = topics.getJSONObject(i).getString("themeId");
			}
		}
		Host.post(UrlData.URL_REPLY, "sessionId", reader, "rootId", themeId, "parentId", themeId,
				"content", "回复你");

		// Logging in as the author makes the service's round fetch the author's notices.
		final MainActivity main = Host.logIn(author, "secret1");
		// the system creates the service when the main screen binds it; its first round runs at once
		Robolectric.buildService(GetMessageService.class).create();
		final NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notice notification is posted under id 2.
		Host.waitFor("the notice notification", 10000, new Host.Condition() {
			public boolean holds() {
				return shadowOf(manager).getNotification(2) != null;
			}
		});
		assertEquals(1, new UserDB(main).getUnreadMessageCount());
		boolean bells = false;
		// Some broadcast with the action "com.belveria.message" must have been sent during the
		// round.
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			bells |= "com.belveria.message".equals(sent.getAction());
		}
		assertTrue(bells);
		Notification notice = shadowOf(manager).getNotification(2);
		assertEquals("暖hi 消息提示", notice.tickerText);
		// The notification's content view is inflated with apply so that its count text can be
		// read.
		assertEquals("您有1条未读消息，请注意查看", ((TextView) notice.contentView.apply(main, null)
				.findViewById(R.id.notification_mode_tv_message)).getText().toString());
		// Tapping the notification must open MessageActivity.
		assertEquals(MessageActivity.class.getName(),
				shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void aDestroyedServiceEndsItsPolling() throws Exception {
		// The threads alive before create are recorded, so the thread found afterwards is the one
		// this service started.
		final Set<Thread> old = Thread.getAllStackTraces().keySet();
		ServiceController<GetMessageService> service = Robolectric.buildService(GetMessageService.class).create();
		final Thread poller = poller(old, "Thread_GetMessage");
		// the system destroys it; it starts itself again as a new instance, with a poller of its own
		service.destroy();
		ended(poller);
	}

	@Test
	public void aDestroyWhileTheRoundWaitsForTheDatabaseStillEndsThePolling() throws Exception {
		String author = Host.newPhone(), replier = Host.newPhone();
		Host.register(author, "secret1", "等作者");
		Host.register(replier, "secret1", "等回复");
		String themeId = Host.postTopic(Host.session(author), "等题" + author, "内容", "1");
		Host.post(UrlData.URL_REPLY, "sessionId", Host.session(replier), "rootId", themeId, "parentId", themeId,
				"content", "回复你");
		Host.logIn(author, "secret1");
		// The snapshot is taken after login, so only threads started by the service count as new.
		final Set<Thread> old = Thread.getAllStackTraces().keySet();
		ServiceController<GetMessageService> service = Robolectric.buildService(GetMessageService.class);
		SQLiteDatabase db;
		// the round's request waits for the server while this thread takes the service's database
		synchronized (StubServer.backEnd) {
			service.create();
			// Reflection reads the service's private userdb field. An open transaction on its
			// writable database keeps the connection held by this thread until endTransaction
			// below.
			Field userdb = GetMessageService.class.getDeclaredField("userdb");
			userdb.setAccessible(true);
			db = ((UserDB) userdb.get(service.get())).getWritableDatabase();
			db.beginTransactionNonExclusive();
		}
		// the new notice is stored next: the poller waits for the connection, a wait that drops an interrupt
		Thread poller = poller(old, "SQLiteConnectionPool.waitForConnection");
		// The service is destroyed while its poller is blocked on the database.
		service.destroy();
		// Ending the transaction releases the connection, so the poller can move on and its end
		// can be observed.
		db.endTransaction();
		ended(poller);
	}

	/** The thread started since old whose stack shows that frame. */
	private static Thread poller(final Set<Thread> old, final String frame) throws Exception {
		// A one-element array lets the anonymous condition hand back the thread it found; if
		// several match, the last one seen is kept.
		final Thread[] poller = new Thread[1];
		Host.waitFor("its polling thread at " + frame, 10000, new Host.Condition() {
			public boolean holds() {
				for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
					String stack = Arrays.toString(t.getValue());
					// A match must be a thread started after the snapshot, running
					// Thread_GetMessage, and currently at the given frame.
					if (!old.contains(t.getKey()) && stack.contains("Thread_GetMessage") && stack.contains(frame)) {
						poller[0] = t.getKey();
					}
				}
				return poller[0] != null;
			}
		});
		return poller[0];
	}

	/**
	 * Waits up to 10 seconds for the given polling thread to stop being alive.
	 */
	private static void ended(final Thread poller) throws Exception {
		Host.waitFor("the old polling to end", 10000, new Host.Condition() {
			public boolean holds() {
				return !poller.isAlive();
			}
		});
	}
}
