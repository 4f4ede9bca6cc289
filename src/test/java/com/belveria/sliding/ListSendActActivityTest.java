/*
 * Exercises the list of activities the user has sent. One test posts an activity, taps it, and
 * checks that the detail gets its title and an isOfficial extra of false. The other opens the list
 * while the server is held back and pulls to refresh during the first load. Once the rows arrive,
 * the refreshing label must be gone rather than left showing.
 */
package com.belveria.sliding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.ListView;

import com.belveria.Host;
import com.belveria.R;
import com.belveria.main.MainActivity;
import com.belveria.myactivity.DetailActActivity;
import com.belveria.utils.UrlData;
import com.belveria.utils.UserUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ListSendActActivityTest {

	@Before
	public void server() throws Exception {
		Host.startServer();
	}

	@Test
	public void myActivitiesListAndOpenTheActivity() throws Exception {
		MainActivity main = Host.signIn("SM6活动");
		assertEquals("ok", Host.post(UrlData.URL_ADDACT, "sessionId", UserUtil.getSessionId(main),
				"title", "SM6的活动", "abstract", "操场", "activityPic", "", "content", "来玩",
				"startTime", "2030-01-01 9:00:00", "endTime", "2030-01-01 11:00:00", "belongClass", "personal"));
		ListSendActActivity list = (ListSendActActivity) Host.menu(main, R.id.sliding_iv_addact, 5000);
		Host.waitForText(list, "SM6的活动", 20000);
		((ListView) list.findViewById(R.id.mlist)).performItemClick(null, 0, 0);
		DetailActActivity detail = (DetailActActivity) Host.follow(list, 20000);
		assertEquals("SM6的活动", detail.getIntent().getStringExtra("title"));
		// The default passed is true, so reading false proves the list set the extra to false for
		// a personal activity.
		assertEquals(false, detail.getIntent().getBooleanExtra("isOfficial", true));
	}

	@Test
	public void aPullDuringTheFirstLoadEnds() throws Exception {
		MainActivity main = Host.user("SM6拉", null);
		Host.postAct(Host.session(main), "SM6拉的活动", "personal");
		Activity list;
		synchronized (StubServer.backEnd) { // the server answers the first load after the pull
			list = Host.menu(main, R.id.sliding_iv_addact, 5000);
			// A positive distance pulls down to refresh, and this pull lands while the first load
			// is still waiting for the server.
			Host.pull(list.findViewById(R.id.mPullRefreshView), 600);
		}
		Host.waitForText(list, "SM6拉的活动", 20000);
		assertFalse(Host.texts(list).contains("正在刷新"));
	}
}
