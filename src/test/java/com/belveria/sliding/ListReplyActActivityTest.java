/*
 * Checks that replying to an activity puts it in the replied-activities list, and that tapping the
 * row opens that activity's detail. newAct creates the activity through the server API and reads
 * its id back from the sender's own list. The test then replies with the same session and opens
 * the list through Host.menu. It waits for the title and compares the detail screen's themeId
 * extra with that id.
 */
package com.belveria.sliding;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.belveria.Host;
import com.belveria.R;
import com.belveria.main.MainActivity;
import com.belveria.myactivity.DetailActActivity;
import com.belveria.utils.UrlData;
import com.belveria.utils.UserUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListReplyActActivityTest {

	@Before
	public void server() throws Exception {
		Host.startServer();
	}

	/** Posts an activity as the user of that session and returns its themeId. */
	static String newAct(String session, String title) throws Exception {
		Host.post(UrlData.URL_ADDACT, "sessionId", session, "title", title, "abstract", "礼堂",
				"activityPic", "", "content", "正文", "startTime", "2030-02-01 9:00:00",
				"endTime", "2030-02-01 11:00:00", "belongClass", "personal");
		// Item 0 of the sent list is taken as the new activity. This holds while this user has
		// posted only this one activity.
		return new JSONObject(Host.post(UrlData.URL_ALREAD_SEND_ACT, "sessionId", session,
				"lastThemeTime", "0")).getJSONArray("info").getJSONObject(0).getString("themeId");
	}

	@Test
	public void activitiesIRepliedToListAndOpen() throws Exception {
		MainActivity main = Host.signIn("SM7回复");
		String session = UserUtil.getSessionId(main);
		String id = newAct(session, "SM7的活动");
		// Root and parent are both the activity's id, so the reply answers the activity itself
		// rather than another reply.
		Host.post(UrlData.URL_REPLY_ACT, "sessionId", session, "rootId", id, "parentId", id,
				"content", "我来");
		ListReplyActActivity list = (ListReplyActActivity) Host.menu(main, R.id.sliding_iv_show_act, 5000);
		Host.waitForText(list, "SM7的活动", 20000);
		((ListView) list.findViewById(R.id.mlist)).performItemClick(null, 0, 0);
		DetailActActivity detail = (DetailActActivity) Host.follow(list, 20000);
		assertEquals(id, detail.getIntent().getStringExtra("themeId"));
	}
}
