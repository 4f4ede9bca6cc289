/*
 * One Robolectric test of the luck tab for a verified user: the user is registered and marked
 * verified through the server's /admin/verify endpoint, then logs in and opens the luck tab. There
 * the user must see the verified title, and a tap on the examine row must open ExamineTwoActivity
 * with the school line hidden.
 */
package com.belveria.fragment;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.belveria.Host;
import com.belveria.R;
import com.belveria.main.ExamineTwoActivity;
import com.belveria.main.MainActivity;
import com.belveria.utils.UrlData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LuckFragmentTest {

	@Before
	public void server() throws Exception {
		Host.startServer();
	}

	@Test
	public void aVerifiedUserSeesItAndTheTapOpensThePhotoStepWithoutTheSchool() throws Exception {
		String phone = Host.newPhone();
		Host.register(phone, "secret1", "缘已审");
		Host.post(UrlData.IP + "/admin/verify", "phone", phone, "state", "True");
		final MainActivity main = Host.logIn(phone, "secret1");
		main.findViewById(R.id.main_cb_luck).performClick();
		// The tab's views exist only after the click takes effect, so the test polls up to 5 s for
		// the title view before reading it.
		Host.waitFor("the luck tab", 5000, new Host.Condition() {
			public boolean holds() {
				return main.findViewById(R.id.luck_pipei_tv_title) != null;
			}
		});
		assertEquals("您已经通过了审核(点击可修改匹配图片)",
				((TextView) main.findViewById(R.id.luck_pipei_tv_title)).getText().toString());
		main.findViewById(R.id.luck_first_lv_examine).performClick();
		ExamineTwoActivity two = (ExamineTwoActivity) Host.follow(main, 5000);
		// The hidden school line is what sets this path apart from the unverified one in
		// ExamineOneActivityTest, where it is visible.
		assertEquals(View.GONE, two.findViewById(R.id.examine_two_tv_school).getVisibility());
	}
}
