/*
 * Robolectric tests of the activity-list tab on the main screen, built from Host helpers. user
 * signs in, postAct creates personal or official activities on the server, actTab opens the tab,
 * shows checks that a title appears, and pull drags the refresh view down with a positive distance
 * or up with a negative one. The official list shows first, and the type icon switches to the
 * personal list. The paging tests post eleven entries so that a further page must load;
 * nextPageBrings pulls up at the end and counts titles. The last two tests cover a tap during a
 * refresh and a broadcast that arrives after the screen is destroyed.
 */
package com.belveria.fragment;

import static com.belveria.Host.actTab;
import static com.belveria.Host.actTitles;
import static com.belveria.Host.postAct;
import static com.belveria.Host.pull;
import static com.belveria.Host.session;
import static com.belveria.Host.shows;
import static com.belveria.Host.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.belveria.Host;
import com.belveria.R;
import com.belveria.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MyActivityFragmentTest {

	@Before
	public void server() throws Exception {
		Host.startServer();
	}

	@Test
	public void officialListFirstThenPersonal() throws Exception {
		MainActivity main = user("A1官方", "621");
		postAct(session(main), "A1个人活动", "personal");
		postAct(session(main), "A1官方活动", "official");
		actTab(main);
		shows(main, "A1官方活动");
		// The official entry's time range must appear among the screen's texts in this MM.dd HH:mm
		// form.
		assertTrue(Host.texts(main).contains("03.05 09:30  -  03.06 18:00"));
		assertFalse(Host.texts(main).contains("A1个人活动"));
		// The type icon switches to the personal list, which must no longer include the official
		// entry.
		main.findViewById(R.id.activity_iv_type).performClick();
		shows(main, "A1个人活动");
		assertFalse(Host.texts(main).contains("A1官方活动"));
	}

	@Test
	public void pullDownRefreshesTheList() throws Exception {
		MainActivity main = user("A3刷新", null);
		postAct(session(main), "A3旧活动", "personal");
		actTab(main);
		main.findViewById(R.id.activity_iv_type).performClick();
		shows(main, "A3旧活动");
		postAct(session(main), "A3新活动", "personal");
		// A downward pull of 600 refreshes the list, and the new entry can only appear if the list
		// is fetched again.
		pull(main.findViewById(R.id.activity_mPullRefreshView), 600);
		shows(main, "A3新活动");
	}

	@Test
	public void loadMoreAddsTheNextPage() throws Exception {
		MainActivity main = user("A4更多", null);
		// Eleven entries are more than the first page holds, since the oldest stays absent until
		// the next page loads.
		for (int i = 1; i <= 11; i++) {
			postAct(session(main), "A4第" + i + "个", "personal");
		}
		MyActivityFragment tab = actTab(main);
		main.findViewById(R.id.activity_iv_type).performClick();
		shows(main, "A4第11个");
		final ListView list = tab.getListView();
		// The oldest entry must not be on the first page.
		assertFalse(actTitles(list).contains("A4第1个|"));
		nextPageBrings(main, list, "A4第", "A4第2个", "A4第1个");
	}

	/** Pulls up at the end of the list, which shows second, until first comes; then all eleven named so show. */
	private static void nextPageBrings(MainActivity main, final ListView list, String name, String second,
			final String first) throws Exception {
		// Selecting the last row puts the list at its end, where an upward pull with a negative
		// distance asks for more.
		list.setSelection(list.getCount() - 1);
		shows(main, second);
		pull(main.findViewById(R.id.activity_mPullRefreshView), -600);
		// Waits up to 20 s for the oldest title to arrive.
		Host.waitFor("the next page", 20000, new Host.Condition() {
			public boolean holds() {
				return actTitles(list).contains(first + "|");
			}
		});
		// Splitting on the shared prefix with limit -1 keeps every piece, so the number of pieces
		// minus one counts the titles. For example, "A4第1个|A4第2个|" split on "A4第" gives three
		// pieces, a count of two.
		assertEquals(11, actTitles(list).split(name, -1).length - 1);
	}

	@Test
	public void theOfficialListLoadsItsNextPageAfterThePersonalOneIsRefreshed() throws Exception {
		MainActivity main = user("A4两表", "621");
		postAct(session(main), "A4个人", "personal");
		for (int i = 1; i <= 11; i++) {
			postAct(session(main), "A4官" + i + "号", "official");
		}
		MyActivityFragment tab = actTab(main);
		// The personal list is refreshed first, and the official list must still page correctly
		// afterwards, so a refresh of one list must not disturb the other's paging.
		main.findViewById(R.id.activity_iv_type).performClick();
		shows(main, "A4个人");
		postAct(session(main), "A4个人新", "personal");
		pull(main.findViewById(R.id.activity_mPullRefreshView), 600);
		shows(main, "A4个人新");
		main.findViewById(R.id.activity_iv_type).performClick();
		final ListView list = tab.getListView();
		nextPageBrings(main, list, "A4官", "A4官2号", "A4官1号");
	}

	@Test
	public void aRowTappedWhileTheListRefreshesLeavesNoLoadingDialog() throws Exception {
		final MainActivity main = user("A15点", null);
		postAct(session(main), "A15活动", "personal");
		MyActivityFragment tab = actTab(main);
		main.findViewById(R.id.activity_iv_type).performClick();
		shows(main, "A15活动");
		synchronized (StubServer.backEnd) { // the server answers the refresh after the tap
			pull(main.findViewById(R.id.activity_mPullRefreshView), 600);
			// The row is tapped while the refresh is still pending, and a loading dialog showing
			// at that moment fails the test.
			tab.getListView().performItemClick(null, 0, 0);
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
		// Once the lock is released the refresh completes, and the test waits for the "正在刷新" text
		// to disappear so no pending request outlives the test.
		Host.waitFor("the refresh", 20000, new Host.Condition() {
			public boolean holds() {
				return !Host.texts(main).contains("正在刷新");
			}
		});
	}

	@Test
	public void aMessageAfterTheMainScreenIsDestroyedReachesNoTab() throws Exception {
		MainActivity first = user("A16走", null);
		// A second MainActivity is built from the first one's intent so that its lifecycle can be
		// driven through to destroy.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, first.getIntent()).setup();
		actTab(main.get());
		main.pause().stop().destroy();
		// The broadcast goes out through the still-living first activity, and idling the main
		// looper delivers it. The test passes if nothing is thrown.
		first.sendBroadcast(new Intent("com.belveria.message"));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
