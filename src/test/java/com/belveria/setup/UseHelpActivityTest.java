/*
 * Opens the help screen from settings and checks three things: the question list has 11 entries,
 * item 1 opens a dialog with that question's answer, and the dialog's close icon dismisses it.
 */
package com.belveria.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.belveria.Host;
import com.belveria.R;
import com.belveria.sliding.SetUpActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UseHelpActivityTest {

	@Before
	public void server() throws Exception {
		Host.startServer();
	}

	@Test
	public void aQuestionShowsItsAnswer() throws Exception {
		SetUpActivity setup = Host.settings("ST5帮助");
		setup.findViewById(R.id.setup_iv_help).performClick();
		UseHelpActivity help = (UseHelpActivity) Host.follow(setup, 5000);
		ListView questions = (ListView) help.findViewById(R.id.help_lv_list);
		assertEquals(11, questions.getAdapter().getCount());
		assertEquals("怎么删除我发出的帖子？", questions.getAdapter().getItem(1));
		// A null view with position 1 and id 1 is enough for the screen's item listener to pick
		// the question.
		questions.performItemClick(null, 1, 1);
		Dialog answer = ShadowDialog.getLatestDialog();
		assertEquals("可以长按自己帖字的一楼，即可选择删除。",
				((TextView) answer.findViewById(R.id.ui_show_help_tv)).getText().toString());
		answer.findViewById(R.id.ui_show_help_iv).performClick();
		assertFalse(answer.isShowing());
	}
}
