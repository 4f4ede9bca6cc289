package com.belveria.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.belveria.Host;
import com.belveria.R;
import com.belveria.data.UserDB;
import com.belveria.main.MainActivity;
import com.belveria.message.MessageActivity;
import com.belveria.utils.UrlData;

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

@RunWith(RobolectricTestRunner.class)
public class GetMessageServiceTest {

	@Before
	public void server() throws Exception {
		Host.startServer();
	}

	@Test
	public void aRoundStoresANewNoticeSignalsTheBellsAndNotifies() throws Exception {
		String author = Host.newPhone(), replier = Host.newPhone();
		Host.register(author, "secret1", "息作者");
		Host.register(replier, "secret1", "息回复");
		String title = "息题" + author;
		Host.post(UrlData.URL_ADDTOPIC, "sessionId", Host.session(author),
				"title", title, "content", "内容", "tagSelf", "1", "isImage", "False", "schoolId", "1");
		String reader = Host.session(replier);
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

		final MainActivity main = Host.logIn(author, "secret1");
		// the system creates the service when the main screen binds it; its first round runs at once
		Robolectric.buildService(GetMessageService.class).create();
		final NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		Host.waitFor("the notice notification", 10000, new Host.Condition() {
			public boolean holds() {
				return shadowOf(manager).getNotification(2) != null;
			}
		});
		assertEquals(1, new UserDB(main).getReadMessageCount());
		boolean bells = false;
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			bells |= "com.belveria.message".equals(sent.getAction());
		}
		assertTrue(bells);
		Notification notice = shadowOf(manager).getNotification(2);
		assertEquals("暖hi 消息提示", notice.tickerText);
		assertEquals("您有1条未读消息，请注意查看", ((TextView) notice.contentView.apply(main, null)
				.findViewById(R.id.notification_mode_tv_message)).getText().toString());
		assertEquals(MessageActivity.class.getName(),
				shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void aDestroyedServiceEndsItsPolling() throws Exception {
		final Set<Thread> old = Thread.getAllStackTraces().keySet();
		ServiceController<GetMessageService> service = Robolectric.buildService(GetMessageService.class).create();
		final Thread[] poller = new Thread[1];
		Host.waitFor("its polling thread", 10000, new Host.Condition() {
			public boolean holds() {
				for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
					if (!old.contains(t.getKey()) && Arrays.toString(t.getValue()).contains("Thread_GetMessage")) {
						poller[0] = t.getKey();
					}
				}
				return poller[0] != null;
			}
		});
		// the system destroys it; it starts itself again as a new instance, with a poller of its own
		service.destroy();
		Host.waitFor("the old polling to end", 10000, new Host.Condition() {
			public boolean holds() {
				return !poller[0].isAlive();
			}
		});
	}
}
