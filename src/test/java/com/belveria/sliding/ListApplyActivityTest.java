/*
 * Creates an activity through ListReplyActActivityTest.newAct and signs up for it with a direct
 * post to URL_APPLY_ACT. It then opens the sign-up list from the side menu and taps the first row,
 * which must open DetailActActivity with the activity's title as its title extra.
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListApplyActivityTest {

	@Before
	public void server() throws Exception {
		Host.startServer();
	}

	@Test
	public void mySignUpsListAndOpenTheActivity() throws Exception {
		MainActivity main = Host.signIn("SM8报名");
		String session = UserUtil.getSessionId(main);
		String id = ListReplyActActivityTest.newAct(session, "SM8的活动");
		// The sign-up sends a real name, department and grade along with the activity id, and the
		// server must answer ok.
		assertEquals("ok", Host.post(UrlData.URL_APPLY_ACT, "sessionId", session,
				"activity_themeId", id, "realName", "张三", "department", "数学", "grade", "大一"));
		ListApplyActivity list = (ListApplyActivity) Host.menu(main, R.id.sliding_iv_apply_act, 5000);
		Host.waitForText(list, "SM8的活动", 20000);
		((ListView) list.findViewById(R.id.mlist)).performItemClick(null, 0, 0);
		DetailActActivity detail = (DetailActActivity) Host.follow(list, 20000);
		assertEquals("SM8的活动", detail.getIntent().getStringExtra("title"));
	}
}
