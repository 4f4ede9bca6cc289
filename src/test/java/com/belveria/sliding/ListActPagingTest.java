/*
 * Checks that the two activity lists in the side menu page by ten. A user posts eleven activities,
 * and in the second test replies to each, then opens the list from the menu. loadsTheOldest then
 * scrolls to the end and pulls to fetch the rest. The static Host helpers create the user, post
 * and reply, and wait for a text to show.
 */
package com.belveria.sliding;

import static com.belveria.Host.postAct;
import static com.belveria.Host.pull;
import static com.belveria.Host.replyAct;
import static com.belveria.Host.session;
import static com.belveria.Host.shows;
import static com.belveria.Host.user;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;

import com.belveria.Host;
import com.belveria.R;
import com.belveria.main.MainActivity;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** "Load more" on the side menu's activity lists (ListSendActActivity, ListReplyActActivity) pages on createTime. */
@RunWith(RobolectricTestRunner.class)
public class ListActPagingTest {

	@Before
	public void server() throws Exception {
		Host.startServer();
	}

	@Test
	public void myActivitiesLoadTheNextPage() throws Exception {
		MainActivity main = user("B7发起", null);
		for (int i = 1; i <= 11; i++) {
			postAct(session(main), "B7发起" + i + "号", "personal");
		}
		loadsTheOldest(Host.menu(main, R.id.sliding_iv_addact, 20000), "B7发起");
	}

	@Test
	public void activitiesRepliedToLoadTheNextPage() throws Exception {
		MainActivity main = user("B7回复", null);
		for (int i = 1; i <= 11; i++) {
			postAct(session(main), "B7回复" + i + "号", "personal");
			replyAct(session(main), "B7回复" + i + "号", "回复");
		}
		loadsTheOldest(Host.menu(main, R.id.sliding_iv_show_act, 20000), "B7回复");
	}

	/**
	 * The first page holds the ten newest, 11号 down to 2号. After row 9 is selected and the refresh
	 * view is pulled by -600, exactly one more item, 1号, is appended at index 10.
	 */
	private static void loadsTheOldest(final Activity screen, String name) throws Exception {
		final ListView list = (ListView) screen.findViewById(R.id.mlist);
		shows(screen, name + "11号");
		assertEquals(10, list.getAdapter().getCount());
		list.setSelection(9);
		shows(screen, name + "2号");
		pull(screen.findViewById(R.id.mPullRefreshView), -600);
		Host.waitFor("the next page", 20000, new Host.Condition() {
			public boolean holds() {
				return list.getAdapter().getCount() > 10;
			}
		});
		assertEquals(11, list.getAdapter().getCount());
		assertEquals(name + "1号", ((Map<?, ?>) list.getAdapter().getItem(10)).get("title"));
	}
}
