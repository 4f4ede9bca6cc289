/*
 * Robolectric tests of the activity sign-up form, run against a local server that is started
 * before each test. signUp drives the form from an already opened detail screen: it clicks the
 * link icon, waits for the form, fills in name and department, picks a grade from a choice dialog
 * and submits. The first test signs up twice for the same activity and expects the second attempt
 * to be refused. The second test opens the form directly to check its field validation.
 */
package com.belveria.myactivity;

import static com.belveria.Host.postAct;
import static com.belveria.Host.session;
import static com.belveria.Host.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.belveria.Host;
import com.belveria.R;
import com.belveria.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LinkActivityTest {

	@Before
	public void server() throws Exception {
		Host.startServer();
	}

	/** Opens the sign-up form from the activity's link bar and fills it in. */
	static LinkActivity signUp(DetailActActivity detail) throws Exception {
		// The link icon starts the form. Host.follow waits up to 20 seconds for the started
		// activity, and the cast expects it to be a LinkActivity.
		detail.findViewById(R.id.detail_iv_link).performClick();
		LinkActivity link = (LinkActivity) Host.follow(detail, 20000);
		((EditText) link.findViewById(R.id.link_et_name)).setText("张三");
		((EditText) link.findViewById(R.id.link_et_department)).setText("计算机系");
		link.findViewById(R.id.link_et_grade).performClick();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.choose_cons_listview)).performItemClick(null, 1, 1);
		assertEquals("2014级", ((EditText) link.findViewById(R.id.link_et_grade)).getText().toString());
		// The form is submitted here; the caller reads the resulting toast after going back to the
		// detail screen.
		link.findViewById(R.id.link_iv_ok).performClick();
		return link;
	}

	@Test
	public void signUpOnceASecondTimeIsRefused() throws Exception {
		// The activity is posted under one session and then found by its title from a second
		// user's main screen.
		postAct(session("A14官方", "621"), "A14比赛", "official");
		MainActivity main = user("A14报名", null);
		DetailActActivity detail = DetailActActivityTest.open(main, "A14比赛", false);
		DetailActActivityTest.back(signUp(detail), detail);
		assertEquals("报名成功", ShadowToast.getTextOfLatestToast());
		// After a successful sign-up, the detail screen hides its sign-up bar.
		assertEquals(View.GONE, detail.findViewById(R.id.detail_lv_link).getVisibility());

		// The same activity is reopened and the form is submitted again; this time the toast must
		// say the user has already signed up.
		detail = DetailActActivityTest.open(main, "A14比赛", false);
		DetailActActivityTest.back(signUp(detail), detail);
		assertEquals("你已经报名了该活动，不能重复报名", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anEmptyOrEmojiOnlyFieldIsRefused() throws Exception {
		// The form is opened with only a themeId extra. The toasts below are asserted right after
		// each click, with no waiting.
		LinkActivity link = Host.open(LinkActivity.class, new Intent().putExtra("themeId", "1"));
		((EditText) link.findViewById(R.id.link_et_name)).setText("张三");
		link.findViewById(R.id.link_iv_ok).performClick();
		assertEquals("输入的信息不完整哦", ShadowToast.getTextOfLatestToast());
		((EditText) link.findViewById(R.id.link_et_department)).setText("\uD83D\uDE00");
		((EditText) link.findViewById(R.id.link_et_grade)).setText("2013级");
		link.findViewById(R.id.link_iv_ok).performClick();
		assertEquals("请不要输入表情哦", ShadowToast.getTextOfLatestToast());
		// Refused input leaves the form open.
		assertFalse(link.isFinishing());
	}
}
