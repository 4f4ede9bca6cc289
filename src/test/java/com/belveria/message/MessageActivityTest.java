/*
 * Robolectric tests of the notice list and the ring icons. Before each test two users are
 * registered and the first is logged in; mine and theirs hold the two session ids used to post to
 * the server. The helpers create a topic and read back its id, have the other user reply, and
 * fetch a topic's articleId for likes and deletes. store() copies the server's notices into the
 * local database before opening the list, so the list tests do not depend on the background poll.
 */
package com.belveria.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.widget.ListView;
import android.widget.TextView;

import com.belveria.Host;
import com.belveria.R;
import com.belveria.data.UserDB;
import com.belveria.main.MainActivity;
import com.belveria.myactivity.DetailActActivity;
import com.belveria.topic.ArticleDetailActivity;
import com.belveria.utils.UrlData;
import com.belveria.utils.UserUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {

	private MainActivity main;
	private String mine, theirs, name;

	@Before
	public void logIn() throws Exception {
		Host.startServer();
		String me = Host.newPhone(), other = Host.newPhone();
		name = "mo" + other.substring(7);
		Host.register(me, "secret1", "mm" + me.substring(7));
		Host.register(other, "secret1", name);
		main = Host.logIn(me, "secret1");
		mine = UserUtil.getSessionId(main);
		theirs = Host.session(other);
	}

	@Test
	public void theBellsRingAndOpenTheNotices() throws Exception {
		// Visiting the activities tab and then the topics tab creates both fragments whose ring
		// icons are checked below.
		main.findViewById(R.id.main_cb_activity).performClick();
		main.findViewById(R.id.main_cb_topic).performClick();
		String topic = topic("钟声");
		reply(topic);
		Host.post(UrlData.URL_SAYLIKE, "sessionId", theirs, "articleId", body(topic));
		// Up to 45 seconds are allowed for the background poll to pick up the reply and the like
		// and switch both rings to the new-notice drawable.
		Host.waitFor("the service's poll", 45000, new Host.Condition() {
			public boolean holds() {
				return ring(R.id.chat_iv_ring) && ring(R.id.activity_iv_message);
			}
		});
		assertFalse(UserUtil.getIsRead(main));
		// Tapping a ring sets the read flag and opens the list, which must hold one row for the
		// reply and one for the like.
		main.findViewById(R.id.chat_iv_ring).performClick();
		Activity list = Host.follow(main, 5000);
		assertTrue(UserUtil.getIsRead(main));
		assertTrue(Host.texts(list).contains(name + "在话题 [ 钟声 ] 回复了你"));
		assertTrue(Host.texts(list).contains(name + "在 话题[钟声] 中赞了你"));
	}

	@Test
	public void aTopicNoticeOpensTheTopicAndIsRead() throws Exception {
		String topic = topic("夜谈");
		reply(topic);
		MessageActivity list = store();
		TextView row = (TextView) list.findViewById(R.id.message_mode_title);
		// An unread row's title is black. Tapping it opens the topic by its themeId and marks the
		// notice read both locally and on the server.
		assertEquals(Color.BLACK, row.getCurrentTextColor());
		tapFirst(list);
		Intent open = Host.follow(list, 5000).getIntent();
		assertEquals(ArticleDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(topic, open.getStringExtra("themeId"));
		assertEquals("True", new UserDB(main).messageToMap().get(0).get("isRead"));
		assertEquals("True", new JSONObject(Host.post(UrlData.URL_GETFORM, "sessionId", mine)).getJSONArray("info")
				.getJSONObject(0).getString("isRead"));
	}

	@Test
	public void aNoticeOfARemovedTopicGoesNowhere() throws Exception {
		String topic = topic("已删");
		reply(topic);
		MessageActivity list = store();
		// The topic's article is deleted after the list is built, so the tap finds nothing and
		// shows a toast instead of opening a screen.
		Host.post(UrlData.URL_DETELE, "sessionId", mine, "articleId", body(topic));
		tapFirst(list);
		Host.waitForToast("该内容飞向了火星", 5000);
	}

	@Test
	public void anActivityNoticeOpensTheActivity() throws Exception {
		Host.post(UrlData.URL_ADDACT, "sessionId", mine, "title", "登山", "content", "周六", "abstract", "山", "activityPic", "",
				"startTime", "2030-01-01 08:00", "endTime", "2030-01-01 18:00", "belongClass", "personal");
		// first() reads themeId from the first entry, so the activity id is taken from the head of
		// my sent-activity list.
		String act = first(Host.post(UrlData.URL_ALREAD_SEND_ACT, "sessionId", mine, "lastActivityTime", ""));
		// Eight replies give the detail list more rows than fit. The list must then open at the
		// middle row, count divided by two.
		for (int i = 0; i < 8; i++) {
			Host.post(UrlData.URL_REPLY_ACT, "sessionId", theirs, "rootId", act, "parentId", act, "content", "来" + i);
		}
		MessageActivity list = store();
		tapFirst(list);
		Activity detail = Host.follow(list, 5000);
		assertEquals(DetailActActivity.class, detail.getClass());
		final ListView replies = (ListView) detail.findViewById(R.id.detail_activity_lv_detail);
		Host.waitFor("the replies", 5000, new Host.Condition() {
			public boolean holds() {
				return replies.getAdapter() != null && replies.getChildCount() > 0;
			}
		});
		assertEquals(replies.getCount() / 2, replies.getFirstVisiblePosition());
	}

	private boolean ring(int id) {
		return shadowOf(main.findViewById(id).getBackground()).getCreatedFromResId() == R.drawable.chat_ring_new;
	}

	private static void tapFirst(MessageActivity list) {
		ListView rows = (ListView) list.findViewById(R.id.message_lv_form);
		// Clicks position 0 with its child view, so the row must already be laid out; store()
		// waits for that.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
	}

	private static String body(String topic) throws Exception {
		return new JSONObject(Host.post(UrlData.URL_DETAIL_ARTICLE, "themeId", topic, "lastReplyId", "0"))
				.getJSONArray("info").getJSONObject(0).getString("articleId");
	}

	private String topic(String title) throws Exception {
		Host.post(UrlData.URL_ADDTOPIC, "sessionId", mine, "title", title, "content", "正文", "tagSelf", "1", "isImage", "False",
				"schoolId", "1");
		return first(Host.post(UrlData.URL_ALREAD_SEND_TOPIC, "sessionId", mine, "lastThemeTime", ""));
	}

	private void reply(String topic) {
		Host.post(UrlData.URL_REPLY, "sessionId", theirs, "rootId", topic, "parentId", topic, "content", "回");
	}

	/** Stores the notices the server holds for this user as the message service does, then opens the list. */
	private MessageActivity store() throws Exception {
		JSONArray info = new JSONObject(Host.post(UrlData.URL_GETFORM, "sessionId", mine)).getJSONArray("info");
		// Entries are added from the last index down to zero, the reverse of the order the server
		// lists them in.
		for (int i = info.length() - 1; i >= 0; i--) {
			new UserDB(main).addMessage(info.getJSONObject(i));
		}
		final MessageActivity list = Host.open(MessageActivity.class, new Intent());
		Host.waitFor("the notices", 5000, new Host.Condition() {
			public boolean holds() {
				return ((ListView) list.findViewById(R.id.message_lv_form)).getChildCount() > 0;
			}
		});
		return list;
	}

	private static String first(String json) throws Exception {
		// Reads themeId from the first entry of "info"; this throws when the list is empty.
		return new JSONObject(json).getJSONArray("info").getJSONObject(0).getString("themeId");
	}
}
