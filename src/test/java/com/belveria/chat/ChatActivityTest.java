/*
 * Tests the topics tab through the screens a user sees. Each test starts the server replacement,
 * creates accounts over HTTP in a school of its own, so the lists hold only that test's topics and
 * the shared area ones, and posts topics the same way. It then logs in through the login screen
 * and drives the list's pull gestures, the page switch and the network state. Rows are read back
 * through the list's adapter. The offline cases turn the active network off and open a new main
 * screen, which must still show topics that were loaded before.
 */
package com.belveria.chat;

import static com.belveria.Host.member;
import static com.belveria.Host.post;
import static com.belveria.Host.postTopic;
import static com.belveria.Host.pullList;
import static com.belveria.Host.school;
import static com.belveria.Host.session;
import static com.belveria.Host.topicTitles;
import static com.belveria.Host.topics;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belveria.Host;
import com.belveria.R;
import com.belveria.fragment.LoginAcitity;
import com.belveria.main.MainActivity;
import com.belveria.utils.BelveRiaData;
import com.belveria.utils.UrlData;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The topics tab: the topic list, refresh, paging and the Area page (T1–T4). */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

	/**
	 * Runs before every test; Host.startServer also empties Host's list of screens, so
	 * closeWindows only touches this test's screens.
	 */
	@Before
	public void server() throws Exception {
		Host.startServer();
	}

	@Test
	public void listShowsPinnedTopicsFirstWithTagPictureMarkAndRepliesAndOfflineTheLastList() throws Exception {
		// The account raised to level 1203 posts the tag "0" and "-1" topics; the assertions below
		// expect them to carry the pinned and the area icon.
		String school = school(), mod = session(member(school, "话版主", "1203")), me = member(school, "话列甲", null);
		String s = session(me);
		postTopic(s, "话普通", "正文", "2");
		// A "<" in the content makes postTopic send isImage "True", so this row must show the
		// picture mark and the plain topic's row must not.
		String id = postTopic(s, "话带图", "看<" + BelveRiaData.TAG_URL_START + "/media/a.jpg>", "5");
		// One reply to this topic, so its row reads "1评论".
		post(UrlData.URL_REPLY, "sessionId", s, "content", "好", "rootId", id, "parentId", id);
		postTopic(mod, "话置顶", "正文", "0");
		postTopic(mod, "话地区", "正文", "-1");
		MainActivity main = Host.logIn(me, "secret1");
		ListView list = topics(main);
		List<String> titles = topicTitles(list);
		// Expected order: the area topic above the pinned one, the pinned one directly above the
		// newest ordinary topic, then the older one, which was posted first.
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
		// With the first screen finished and no active network, a newly opened main screen can
		// only show the list the app kept from its last load; the titles must match exactly.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals(titles, topicTitles(topics(Host.open(MainActivity.class, new Intent()))));
	}

	@Test
	public void pullingDownLoadsTheNewTopics() throws Exception {
		String me = member(school(), "话刷新", null);
		// Only the old topic exists at login; the new one is posted after the list is shown, so
		// only the pull-down refresh can bring it in.
		postTopic(session(me), "话旧帖", "正文", "1");
		final ListView list = topics(Host.logIn(me, "secret1"));
		postTopic(session(me), "话新帖", "正文", "1");
		pullList(list, 600);
		Host.waitFor("the new topic", 10000, new Host.Condition() {
			public boolean holds() {
				return topicTitles(list).indexOf("话新帖") == topicTitles(list).indexOf("话旧帖") - 1;
			}
		});
	}

	@Test
	public void pullingUpLoadsTheNextPageThenSaysNoMore() throws Exception {
		String me = member(school(), "话翻页", null), s = session(me);
		// Posts eleven topics, 话第0 to 话第10; the first load ends at 话第1, so 话第0 can only arrive
		// with the next page.
		for (int i = 0; i <= 10; i++) {
			postTopic(s, "话第" + i, "正文", "1");
		}
		final ListView list = topics(Host.logIn(me, "secret1"));
		assertEquals("话第1", topicTitles(list).get(list.getCount() - 1));
		pullList(list, -600);
		Host.waitFor("the next page", 10000, new Host.Condition() {
			public boolean holds() {
				return topicTitles(list).get(list.getCount() - 1).equals("话第0");
			}
		});
		// With all eleven shown, a second pull up finds nothing more, and the expected result is
		// the toast "没有数据了".
		pullList(list, -600);
		assertEquals("没有数据了", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void areaPageListsTheAreaTopics() throws Exception {
		String school = school(), me = member(school, "话区甲", null);
		postTopic(session(member(school, "话区版", "1203")), "话本区", "正文", "-1");
		postTopic(session(me), "话不在", "正文", "1");
		MainActivity main = Host.logIn(me, "secret1");
		topics(main);
		ViewPager pager = (ViewPager) main.findViewById(R.id.chat_vp_view);
		// Touching the choose header turns the pager to page 1, the Area page, whose list is the
		// tab's second child fragment; the topic header turns it back to page 0.
		main.findViewById(R.id.chat_lay_choose).performClick();
		assertEquals(1, pager.getCurrentItem());
		List<String> area = topicTitles(((AreaListFragment) tab(main).getChildFragmentManager().getFragments().get(1)).getListView());
		// The area list must hold the tag "-1" topic and not the ordinary tag "1" one.
		assertTrue(area.contains("话本区") && !area.contains("话不在"));
		main.findViewById(R.id.chat_lay_topic).performClick();
		assertEquals(0, pager.getCurrentItem());
	}

	@Test
	public void pullingUpAfterAnOfflineStartShowsTheTopics() throws Exception {
		String me = member(school(), "话离线", null);
		postTopic(session(me), "话离线帖", "正文", "1");
		final LoginAcitity login = Host.open(LoginAcitity.class, new Intent());
		Host.set(login, R.id.login_et_phone, me);
		Host.set(login, R.id.login_et_password, "secret1");
		login.findViewById(R.id.login_iv_login).performClick();
		// peekNextStartedActivity leaves the started intent queued, so Host.follow can still take
		// it after the network is turned off.
		Host.waitFor("the login", 10000, new Host.Condition() {
			public boolean holds() {
				return shadowOf(login).peekNextStartedActivity() != null;
			}
		});
		// The main screen then starts with no network; the saved info is put back before pulling
		// up, so the pull must fetch the topics itself.
		NetworkInfo on = network(null);
		final ListView list = ((TopicListFragment) tab((MainActivity) Host.follow(login, 10000)).getChildFragmentManager()
				.getFragments().get(0)).getListView();
		network(on);
		pullList(list, -600);
		Host.waitFor("the topics", 10000, new Host.Condition() {
			public boolean holds() {
				return topicTitles(list).contains("话离线帖");
			}
		});
	}

	@Test
	public void leavingAfterAFailedRefreshKeepsTheCache() throws Exception {
		String me = member(school(), "话缓存", null);
		postTopic(session(me), "话缓存帖", "正文", "1");
		Host.logIn(me, "secret1");
		// Built through its own controller rather than Host.open, so the test can pause, stop and
		// destroy this screen; its login is the one Host.logIn just stored in the app.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
		ListView list = topics(main.get());
		// Ending the session on the server makes the refresh that follows fail; the cached topic
		// must survive that failure and the destroy.
		post(UrlData.URL_ACCOUT_EXIT, "sessionId", session(main.get())); // the session ends on the server
		pullList(list, 600);
		loadsEnd();
		main.pause().stop().destroy();
		network(null);
		assertTrue(topicTitles(topics(Host.open(MainActivity.class, new Intent()))).contains("话缓存帖"));
	}

	@Test
	public void leavingWhileTheListLoadsKeepsTheCacheAndNothingActs() throws Exception {
		String me = member(school(), "话离开", null);
		postTopic(session(me), "话离开帖", "正文", "1");
		topics(Host.logIn(me, "secret1"));
		ActivityController<MainActivity> main;
		// Going by the test's name, the screen is created and destroyed while its list is still
		// loading; both steps run while this thread holds StubServer.backEnd's monitor.
		synchronized (StubServer.backEnd) {
			main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
			main.pause().stop().destroy();
		}
		loadsEnd();
		// Sends the app's message broadcast after the screen is gone and runs what it queued, so
		// anything still registered gets to act.
		main.get().sendBroadcast(new Intent("com.belveria.message"));
		shadowOf(Looper.getMainLooper()).idle();
		network(null);
		assertTrue(topicTitles(topics(Host.open(MainActivity.class, new Intent()))).contains("话离开帖"));
	}

	// ---- helpers

	/** Sets the active network; returns the one before. */
	private static NetworkInfo network(NetworkInfo info) {
		// Uses the application's ConnectivityManager; passing null leaves no active network, and
		// the returned info lets the caller restore it.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo was = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(info);
		return was;
	}

	/** Waits until no topic list loads, then handles what they sent. */
	private static void loadsEnd() throws Exception {
		// A load counts as running while any live thread's stack trace text holds
		// "Thread_GetList".
		Host.waitFor("the loads", 10000, new Host.Condition() {
			public boolean holds() {
				return !Arrays.deepToString(Thread.getAllStackTraces().values().toArray()).contains("Thread_GetList");
			}
		});
		// The loads report through Handlers, so the main looper is idled once more to handle what
		// they posted last.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ChatActivity tab(MainActivity main) {
		// The fragment in main_layout holds the topic list as its child fragment 0 and the area
		// list as child 1.
		return (ChatActivity) main.getSupportFragmentManager().findFragmentById(R.id.main_layout);
	}

	/** The row the user sees for that title. */
	private static View row(ListView list, String title) {
		// Builds a fresh row view from the adapter at the title's index, the same way topicTitles
		// reads the titles.
		return list.getAdapter().getView(topicTitles(list).indexOf(title), null, list);
	}

	private static int icon(View row) {
		// The resource id the tag image's drawable was created from, compared with the R.drawable
		// ids.
		return shadowOf(((ImageView) row.findViewById(R.id.topic_mode_iv_tag)).getDrawable()).getCreatedFromResId();
	}
}
