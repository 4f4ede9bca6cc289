package com.belveria.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.belveria.Host;
import com.belveria.R;
import com.belveria.main.MainActivity;
import com.belveria.utils.BelveRiaData;
import com.belveria.utils.GetPostUtil;
import com.belveria.utils.UrlData;
import com.belveria.utils.UserUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyActivityFragmentTest {

	@Before
	public void server() throws Exception {
		Host.startServer();
	}

	/** Registers an account of that level (null: an ordinary one) and logs it in over HTTP: its sessionId. */
	public static String session(String nick, String level) throws Exception {
		return new JSONObject(GetPostUtil.getLoginConnection(UrlData.URL_LOGIN, form("phoneNumber", account(nick, level),
				"password", "secret1"))).getString("sessionId");
	}

	/** The session of the user logged in to the app. */
	public static String session(Activity main) {
		return UserUtil.getSessionId(main);
	}

	/** Registers an account of that level and logs it in through the login screen. */
	public static MainActivity user(String nick, String level) throws Exception {
		return Host.logIn(account(nick, level), "secret1");
	}

	private static String account(String nick, String level) {
		String phone = Host.newPhone();
		Host.register(phone, "secret1", nick);
		if (level != null) {
			GetPostUtil.getConnection(UrlData.IP + "/admin/level", form("phone", phone, "level", level));
		}
		return phone;
	}

	public static List<BasicNameValuePair> form(String... pairs) {
		List<BasicNameValuePair> form = new ArrayList<BasicNameValuePair>();
		for (int i = 0; i < pairs.length; i += 2) {
			form.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
		}
		return form;
	}

	/** Posts an activity (from 2026-03-05 9:30 to 2026-03-06 18:00), as AddActActivity sends it. */
	public static void post(String session, String title, String belong) {
		assertEquals("ok", GetPostUtil.getConnection(UrlData.URL_ADDACT, form("sessionId", session, "title", title,
				"abstract", "地点" + title, "content", "内容" + title, "startTime", "2026-03-05 9:30:00",
				"endTime", "2026-03-06 18:00:00", "activityPic", BelveRiaData.TAG_URL_START + "/media/none.jpg", "belongClass", belong)));
	}

	/** Opens the activities tab and waits for its first list (the loading dialog gone). */
	public static MyActivityFragment tab(final MainActivity main) throws InterruptedException {
		main.findViewById(R.id.main_cb_activity).performClick();
		final MyActivityFragment[] tab = new MyActivityFragment[1];
		Host.waitFor("the activities tab, loaded", 20000, new Host.Condition() {
			public boolean holds() {
				for (Fragment f : main.getSupportFragmentManager().getFragments()) {
					tab[0] = f instanceof MyActivityFragment ? (MyActivityFragment) f : tab[0];
				}
				return tab[0] != null && !ShadowDialog.getLatestDialog().isShowing();
			}
		});
		return tab[0];
	}

	/** Waits until the screen shows the text, or it is the latest toast. */
	public static void shows(final Activity screen, final String text) throws InterruptedException {
		Host.waitFor(text, 20000, new Host.Condition() {
			public boolean holds() {
				return Host.texts(screen).contains(text) || text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	@Test
	public void officialListFirstThenPersonal() throws Exception {
		MainActivity main = user("A1官方", "621");
		post(session(main), "A1个人活动", "personal");
		post(session(main), "A1官方活动", "official");
		tab(main);
		shows(main, "A1官方活动");
		assertTrue(Host.texts(main).contains("03.05 09:30  -  03.06 18:00"));
		assertFalse(Host.texts(main).contains("A1个人活动"));
		main.findViewById(R.id.activity_iv_type).performClick();
		shows(main, "A1个人活动");
		assertFalse(Host.texts(main).contains("A1官方活动"));
	}

	/** A finger drag over a pull-to-refresh view: down (dy > 0) refreshes, up loads more. */
	public static void pull(View view, float dy) {
		long t = SystemClock.uptimeMillis();
		float[] ys = { 200, 200 + dy / 4, 200 + dy, 200 + dy };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < 4; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, actions[i], 100, ys[i], 0));
		}
	}

	@Test
	public void pullDownRefreshesTheList() throws Exception {
		MainActivity main = user("A3刷新", null);
		post(session(main), "A3旧活动", "personal");
		tab(main);
		main.findViewById(R.id.activity_iv_type).performClick();
		shows(main, "A3旧活动");
		post(session(main), "A3新活动", "personal");
		pull(main.findViewById(R.id.activity_mPullRefreshView), 600);
		shows(main, "A3新活动");
	}

	@Test
	public void loadMoreAddsTheNextPage() throws Exception {
		MainActivity main = user("A4更多", null);
		for (int i = 1; i <= 11; i++) {
			post(session(main), "A4第" + i + "个", "personal");
		}
		MyActivityFragment tab = tab(main);
		main.findViewById(R.id.activity_iv_type).performClick();
		shows(main, "A4第11个");
		final ListView list = tab.getListView();
		assertFalse(titles(list).contains("A4第1个|"));
		list.setSelection(list.getCount() - 1);
		shows(main, "A4第2个");
		pull(main.findViewById(R.id.activity_mPullRefreshView), -600);
		Host.waitFor("the next page", 20000, new Host.Condition() {
			public boolean holds() {
				return titles(list).contains("A4第1个|");
			}
		});
		assertEquals(11, titles(list).split("A4第", -1).length - 1);
	}

	public static String titles(ListView list) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.append(((Map<?, ?>) list.getItemAtPosition(i)).get("title")).append('|');
		}
		return out.toString();
	}
}
