/*
 * Robolectric tests of step one of the examination, ExamineOneActivity. The first test reaches it
 * from the luck tab and fills the constellation, height, nature and interest through fill. It then
 * taps next, lands on ExamineTwoActivity with the school line visible, and reads the stored facts
 * back from the server's personal-detail endpoint. The second test opens the step directly and
 * checks each validation toast in the order the checks run: constellation, then height, then the
 * two texts.
 */
package com.belveria.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.belveria.Host;
import com.belveria.R;
import com.belveria.utils.UrlData;
import com.belveria.utils.UserUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExamineOneActivityTest {

	@Before
	public void server() throws Exception {
		Host.startServer();
	}

	@Test
	public void theLuckTabLeadsToStepOneWhichStoresTheFactsAndOpensStepTwo() throws Exception {
		final MainActivity main = Host.signIn("缘一步");
		main.findViewById(R.id.main_cb_luck).performClick();
		Host.waitFor("the luck tab", 5000, new Host.Condition() {
			public boolean holds() {
				return main.findViewById(R.id.luck_first_lv_examine) != null;
			}
		});
		main.findViewById(R.id.luck_first_lv_examine).performClick();
		ExamineOneActivity one = (ExamineOneActivity) Host.follow(main, 5000);
		fill(one, 3, "172", "安静", "读书");
		Host.tap(one.findViewById(R.id.examine_one_miv_next));
		ExamineTwoActivity two = (ExamineTwoActivity) Host.follow(one, 10000);
		assertEquals(View.VISIBLE, two.findViewById(R.id.examine_two_tv_school).getVisibility());
		JSONObject stored = new JSONObject(Host.post(UrlData.IP + "/sighin_sighout/searchpersonaldetail/",
				"sessionId", UserUtil.getSessionId(main)));
		// The server stores the constellation as the 1-based position picked in fill, 3 here, next
		// to height 172 and the two texts.
		assertEquals("172 3 读书 安静", stored.getString("height") + " " + stored.getString("constellation") + " "
				+ stored.getString("intrestedIn") + " " + stored.getString("nature"));
	}

	@Test
	public void stepOneAsksForAConstellationAHeightFrom100To199AndBothTexts() throws Exception {
		Host.signIn("缘一查");
		ExamineOneActivity one = Host.open(ExamineOneActivity.class, new android.content.Intent());
		View next = one.findViewById(R.id.examine_one_miv_next);
		// With nothing filled in, the constellation check comes first.
		Host.tap(next);
		assertEquals("请选择星座", ShadowToast.getTextOfLatestToast());
		// A height of 200 is one over the 199 upper bound the test names.
		fill(one, 1, "200", "安静", "读书");
		Host.tap(next);
		assertEquals("身高有点离谱吧", ShadowToast.getTextOfLatestToast());
		// A height of 199 passes, and an interest of a single space is still refused, so blank
		// text counts as empty.
		fill(one, 1, "199", "安静", " ");
		Host.tap(next);
		assertEquals("兴趣和性格可以有", ShadowToast.getTextOfLatestToast());
	}

	/** Picks the constellation at that list position and types height, nature and interest. */
	private static void fill(ExamineOneActivity one, int constellation, String height, String nature, String interest) {
		one.findViewById(R.id.examine_change_ly_cons).performClick();
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.choose_cons_listview);
		// The constellation list opens in a dialog, and its positions are 0-based, so
		// constellation 1 clicks the first row.
		shadowOf(list).performItemClick(constellation - 1);
		((EditText) one.findViewById(R.id.examine_change_et_height)).setText(height);
		((EditText) one.findViewById(R.id.examine_change_et_nature)).setText(nature);
		((EditText) one.findViewById(R.id.examine_change_et_interest)).setText(interest);
	}
}
