/*
 * Tests the sent-topics list's paging and its empty state. The first test posts eleven topics and
 * waits for a first page of ten rows. It scrolls to the bottom and pulls up to fetch the eleventh,
 * then checks row order and that tapping opens the newest topic. The second test waits for the
 * empty picture, posts a topic and pulls down; the new row must appear and the picture must be
 * hidden.
 */
package com.belveria.sliding;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.belveria.Host;
import com.belveria.R;
import com.belveria.main.MainActivity;
import com.belveria.topic.ArticleDetailActivity;
import com.belveria.utils.UrlData;
import com.belveria.utils.UserUtil;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListSendTopicActivityTest {

	@Before
	public void server() throws Exception {
		Host.startServer();
	}

	@Test
	public void myTopicsPageByPullingUpAndOpen() throws Exception {
		MainActivity main = Host.signIn("SM4发帖");
		// Eleven posts is one more than the first page of ten, so the pull-up must fetch a second
		// page holding exactly one row.
		for (int i = 0; i < 11; i++) {
			assertEquals("ok", Host.post(UrlData.URL_ADDTOPIC, "sessionId",
					UserUtil.getSessionId(main), "title", "SM4第" + i + "帖", "content", "内容", "tagSelf", "1"));
		}
		ListSendTopicActivity list = (ListSendTopicActivity) Host.menu(main, R.id.sliding_iv_addtopic, 5000);
		final ListView rows = (ListView) list.findViewById(R.id.mlist);
		Host.waitFor("the first page", 20000, new Host.Condition() {
			public boolean holds() {
				return rows.getAdapter() != null && rows.getAdapter().getCount() == 10;
			}
		});
		// Selecting the last of the ten rows brings the list to its end, which the next wait
		// confirms before pulling up.
		rows.setSelection(9);
		Host.waitFor("the end of the list", 20000, new Host.Condition() {
			public boolean holds() {
				return !rows.canScrollVertically(1);
			}
		});
		// A negative distance pulls up, the gesture that loads the next page, unlike the positive
		// distance used to refresh.
		Host.pull(list.findViewById(R.id.mPullRefreshView), -300);
		Host.waitFor("the second page", 20000, new Host.Condition() {
			public boolean holds() {
				return rows.getAdapter().getCount() == 11;
			}
		});
		// Rows are newest first. Topics 0 to 10 were posted in order, so index 10 holds the
		// oldest, "SM4第0帖", and index 0 the newest, "SM4第10帖", which the tap below opens.
		assertEquals("SM4第0帖", ((Map<?, ?>) rows.getAdapter().getItem(10)).get("title"));
		rows.performItemClick(null, 0, 0);
		ArticleDetailActivity detail = (ArticleDetailActivity) Host.follow(list, 5000);
		assertEquals("SM4第10帖", detail.getIntent().getStringExtra("title"));
	}

	@Test
	public void pullingDownAnEmptyListShowsItsRowsWithoutTheEmptyPicture() throws Exception {
		MainActivity main = Host.signIn("SM4空");
		final ListSendTopicActivity list = (ListSendTopicActivity) Host.menu(main, R.id.sliding_iv_addtopic, 5000);
		final View empty = list.findViewById(R.id.sliding_list_iv_nomessage);
		Host.waitFor("the empty picture", 20000, new Host.Condition() {
			public boolean holds() {
				return empty.getVisibility() == View.VISIBLE;
			}
		});
		assertEquals("ok", Host.post(UrlData.URL_ADDTOPIC, "sessionId", UserUtil.getSessionId(main), "title", "SM4新帖",
				"content", "内容", "tagSelf", "1"));
		Host.pull(list.findViewById(R.id.mPullRefreshView), 600);
		Host.waitForText(list, "SM4新帖", 20000);
		assertEquals(View.GONE, empty.getVisibility());
	}
}
