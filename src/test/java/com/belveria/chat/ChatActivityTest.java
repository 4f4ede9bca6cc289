package com.belveria.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belveria.Host;
import com.belveria.R;
import com.belveria.main.MainActivity;
import com.belveria.utils.BelveRiaData;
import com.belveria.utils.GetPostUtil;
import com.belveria.utils.UrlData;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The topics tab: the topic list, refresh, paging and the Area page (T1–T4). */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

	private static int schools;

	@Before
	public void server() throws Exception {
		Host.startServer();
	}

	@Test
	public void listShowsPinnedTopicsFirstWithTagPictureMarkAndRepliesAndOfflineTheLastList() throws Exception {
		String school = school(), mod = session(user(school, "话版主", "1203")), me = user(school, "话列甲", null);
		String s = session(me);
		post(s, "话普通", "正文", "2");
		String id = post(s, "话带图", "看<" + BelveRiaData.TAG_URL_START + "/media/a.jpg>", "5");
		send(UrlData.URL_REPLY, "sessionId", s, "content", "好", "rootId", id, "parentId", id);
		post(mod, "话置顶", "正文", "0");
		post(mod, "话地区", "正文", "-1");
		MainActivity main = Host.logIn(me, "secret1");
		ListView list = topics(main);
		List<String> titles = titles(list);
		assertTrue(titles.indexOf("话地区") < titles.indexOf("话置顶"));
		assertEquals(titles.indexOf("话置顶") + 1, titles.indexOf("话带图"));
		assertEquals(titles.indexOf("话带图") + 1, titles.indexOf("话普通"));
		View row = row(list, "话带图");
		assertEquals("1评论", ((TextView) row.findViewById(R.id.topic_mode_say)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.topic_mode_iv_isImages).getVisibility());
		assertEquals(View.INVISIBLE, row(list, "话普通").findViewById(R.id.topic_mode_iv_isImages).getVisibility());
		assertEquals(R.drawable.logo_showphoto, icon(row));
		assertEquals(R.drawable.logo_top, icon(row(list, "话置顶")));
		assertEquals(R.drawable.logo_top_area, icon(row(list, "话地区")));
		main.finish();
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals(titles, titles(topics(Host.open(MainActivity.class, new Intent()))));
	}

	@Test
	public void pullingDownLoadsTheNewTopics() throws Exception {
		String me = user(school(), "话刷新", null);
		post(session(me), "话旧帖", "正文", "1");
		final ListView list = topics(Host.logIn(me, "secret1"));
		post(session(me), "话新帖", "正文", "1");
		pull(list, 600);
		Host.waitFor("the new topic", 10000, new Host.Condition() {
			public boolean holds() {
				return titles(list).indexOf("话新帖") == titles(list).indexOf("话旧帖") - 1;
			}
		});
	}

	@Test
	public void pullingUpLoadsTheNextPageThenSaysNoMore() throws Exception {
		String me = user(school(), "话翻页", null), s = session(me);
		for (int i = 0; i <= 10; i++) {
			post(s, "话第" + i, "正文", "1");
		}
		final ListView list = topics(Host.logIn(me, "secret1"));
		assertEquals("话第1", titles(list).get(list.getCount() - 1));
		pull(list, -600);
		Host.waitFor("the next page", 10000, new Host.Condition() {
			public boolean holds() {
				return titles(list).get(list.getCount() - 1).equals("话第0");
			}
		});
		pull(list, -600);
		assertEquals("没有数据了", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void areaPageListsTheAreaTopics() throws Exception {
		String school = school(), me = user(school, "话区甲", null);
		post(session(user(school, "话区版", "1203")), "话本区", "正文", "-1");
		post(session(me), "话不在", "正文", "1");
		MainActivity main = Host.logIn(me, "secret1");
		topics(main);
		ViewPager pager = (ViewPager) main.findViewById(R.id.chat_vp_view);
		main.findViewById(R.id.chat_lay_choose).performClick();
		assertEquals(1, pager.getCurrentItem());
		List<String> area = titles(((AreaListFragment) tab(main).getChildFragmentManager().getFragments().get(1)).getListView());
		assertTrue(area.contains("话本区") && !area.contains("话不在"));
		main.findViewById(R.id.chat_lay_topic).performClick();
		assertEquals(0, pager.getCurrentItem());
	}

	// ---- helpers, also used by the topic screens' tests

	/** The topics tab's list once it holds rows. */
	public static ListView topics(MainActivity main) throws Exception {
		final ListView list = ((TopicListFragment) tab(main).getChildFragmentManager().getFragments().get(0)).getListView();
		Host.waitFor("the topic list", 10000, new Host.Condition() {
			public boolean holds() {
				return list.getAdapter() != null && list.getAdapter().getCount() > 0;
			}
		});
		return list;
	}

	private static ChatActivity tab(MainActivity main) {
		return (ChatActivity) main.getSupportFragmentManager().findFragmentById(R.id.main_layout);
	}

	public static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.topic_mode_title)).getText().toString());
		}
		return titles;
	}

	/** The row the user sees for that title. */
	private static View row(ListView list, String title) {
		return list.getAdapter().getView(titles(list).indexOf(title), null, list);
	}

	private static int icon(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.topic_mode_iv_tag)).getDrawable()).getCreatedFromResId();
	}

	/** A finger drag by dy over the list's pull view (down at its top: refresh, up at its end: load more). */
	public static void pull(final ListView list, final float dy) throws Exception {
		list.setSelection(dy < 0 ? list.getCount() - 1 : 0);
		Host.waitFor("the list's end", 5000, new Host.Condition() {
			public boolean holds() {
				return !list.canScrollVertically(dy < 0 ? 1 : -1);
			}
		});
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < 4; i++) {
			((View) list.getParent()).dispatchTouchEvent(MotionEvent.obtain(0, 0, actions[i], 100, i == 0 ? 300 : 300 + dy, 0));
		}
	}

	/** A school of its own, so the lists hold only this test's topics (and the area ones, shared by all). */
	public static synchronized String school() {
		return String.valueOf(900 + (++schools) * 7 + System.nanoTime() % 7);
	}

	/** Registers an account (password secret1) in that school, at that level if given; its phone. */
	public static String user(String school, String nick, String level) {
		String phone = Host.newPhone();
		assertEquals("True", send(UrlData.URL_REGISTER, "phoneNumber", phone, "password", "secret1",
				"schoolId_id", school, "nickName", nick + phone.substring(9), "sex", "boy"));
		if (level != null) {
			assertEquals("ok", send(UrlData.IP + "/admin/level/", "phone", phone, "level", level));
		}
		return phone;
	}

	public static String session(String phone) throws Exception {
		return new JSONObject(send(UrlData.URL_LOGIN, "phoneNumber", phone, "password", "secret1")).getString("sessionId");
	}

	/** Posts a topic as the app does; returns its themeId. */
	public static String post(String session, String title, String content, String tag) throws Exception {
		assertEquals("ok", send(UrlData.URL_ADDTOPIC, "sessionId", session, "title", title, "content", content,
				"isImage", content.contains("<") ? "True" : "False", "tagSelf", tag));
		return topic(session, title).getString("themeId");
	}

	/** The topic with that title in the list the server gives that session. */
	public static JSONObject topic(String session, String title) throws Exception {
		JSONObject list = new JSONObject(send(UrlData.URL_LIST_FIRST, "sessionId", session, "lastThemeTime", "0"));
		for (String part : new String[] { "info", "topInfo", "topAreaInfo" }) {
			JSONArray topics = list.getJSONArray(part);
			for (int i = 0; i < topics.length(); i++) {
				if (topics.getJSONObject(i).getString("title").equals(title)) {
					return topics.getJSONObject(i);
				}
			}
		}
		throw new AssertionError("not listed: " + title);
	}

	/** A form POST to the server replacement: name, value, name, value… */
	public static String send(String url, String... form) {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		for (int i = 0; i < form.length; i += 2) {
			params.add(new BasicNameValuePair(form[i], form[i + 1]));
		}
		return GetPostUtil.getConnection(url, params);
	}
}
