/*
 * Checks the reply screen opened from a topic's detail. Its header must quote the topic's text. An
 * empty reply is refused with a toast, without closing the screen or showing a dialog. A filled
 * reply is sent and its result is passed back to the detail. The detail must then show two rows,
 * the reply last under the replier's name. It reuses open, rows and row from the detail screen's
 * test.
 */
package com.belveria.topic;

import static com.belveria.Host.member;
import static com.belveria.Host.postTopic;
import static com.belveria.Host.school;
import static com.belveria.Host.session;
import static com.belveria.Host.text;
import static com.belveria.topic.ArticleDetailActivityTest.open;
import static com.belveria.topic.ArticleDetailActivityTest.row;
import static com.belveria.topic.ArticleDetailActivityTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.belveria.Host;
import com.belveria.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Replying to a topic from its detail (T7). */
@RunWith(RobolectricTestRunner.class)
public class ReplyTopicActivityTest {

	@Before
	public void server() throws Exception {
		Host.startServer();
	}

	@Test
	public void aReplyIsSentAndAppendedToTheTopicButNotAnEmptyOne() throws Exception {
		String school = school();
		// One member posts the topic and another opens it, so the reply's writer is distinct from
		// the author.
		Activity detail = open(member(school, "题回复", null), postTopic(session(member(school, "题楼主", null)), "回帖", "问一句", "1"), 1);
		detail.findViewById(R.id.article_detail_iv_doreply).performClick();
		Activity reply = Host.follow(detail, 5000);
		// The header ends with a colon followed by the quoted body text.
		assertTrue(text(reply.getWindow().getDecorView(), R.id.reply_topic_tv_content).endsWith(":问一句"));
		reply.findViewById(R.id.reply_topic_iv_send).performClick();
		assertEquals("请输入完整的帖子信息", ShadowToast.getTextOfLatestToast());
		assertFalse(reply.isFinishing() || ShadowDialog.getLatestDialog().isShowing());
		((EditText) reply.findViewById(R.id.reply_topic_et_content)).setText("答一句");
		reply.findViewById(R.id.reply_topic_iv_send).performClick();
		Host.waitForToast("回复成功", 5000);
		// The reply screen's result is handed to the detail by hand, as if the reply screen had
		// returned.
		shadowOf(detail).receiveResult(reply.getIntent(), shadowOf(reply).getResultCode(), shadowOf(reply).getResultIntent());
		rows(detail, 2);
		assertEquals("答一句", text(row(detail, 1), R.id.article_mode_text));
		// The writer field starts with the name given to member, "题回复", not the topic author's.
		assertTrue(text(row(detail, 1), R.id.article_mode_writer).startsWith("题回复"));
	}
}
