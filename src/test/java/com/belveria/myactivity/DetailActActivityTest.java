/*
 * Robolectric tests of the activity detail screen: opening it from the tab, quoting a picture,
 * loading more replies, replying and replying to a reply, likes, and the long-press menu's copy,
 * delete and edit, including who may delete. Activities and replies are first seeded on the server
 * through Host. open() then switches to the personal list when asked, waits for the title, taps
 * its row and waits for the detail screen. The other helpers hand a finished screen's result back
 * to the one that started it, scroll to a row and read it, wait for an exact row count, and open a
 * row's long-press menu. Row 0 is the activity itself and replies start at 1.
 */
package com.belveria.myactivity;

import static com.belveria.Host.post;
import static com.belveria.Host.postAct;
import static com.belveria.Host.pull;
import static com.belveria.Host.replyAct;
import static com.belveria.Host.session;
import static com.belveria.Host.shows;
import static com.belveria.Host.tap;
import static com.belveria.Host.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belveria.Host;
import com.belveria.R;
import com.belveria.fragment.MyActivityFragment;
import com.belveria.main.MainActivity;
import com.belveria.utils.BelveRiaData;
import com.belveria.utils.UrlData;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DetailActActivityTest {

	@Before
	public void server() throws Exception {
		Host.startServer();
	}

	/** Opens the activity of that title from the activities tab, as a user taps its row; waits for it. */
	public static DetailActActivity open(MainActivity main, String title, boolean personal) throws Exception {
		MyActivityFragment tab = Host.actTab(main);
		if (personal) {
			// The type toggle switches the tab to personal activities, where the personal posts
			// are listed.
			main.findViewById(R.id.activity_iv_type).performClick();
		}
		shows(main, title);
		ListView list = tab.getListView();
		// The position is the title's index among the "|"-joined titles from Host.actTitles. It is
		// -1 when the title is absent.
		list.performItemClick(null, Arrays.asList(Host.actTitles(list).split("\\|")).indexOf(title), 0);
		DetailActActivity detail = (DetailActActivity) Host.follow(main, 20000);
		shows(detail, title);
		return detail;
	}

	@Test
	public void aRowOpensTheActivityWithWeekdaysAndTheSignUpBar() throws Exception {
		postAct(session("A5官方", "621"), "A5讲座", "official");
		DetailActActivity detail = open(user("A5看", null), "A5讲座", false);
		String texts = Host.texts(detail);
		assertTrue(texts, texts.contains("A5讲座 | 地点A5讲座") && texts.contains("内容A5讲座"));
		// The expected dates are the seeded activity's times, each shown with its weekday.
		assertTrue(texts, texts.contains("2026-03-05 星期四 09:30") && texts.contains("2026-03-06 星期五 18:00"));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.detail_lv_link).getVisibility());
	}

	@Test
	public void aPictureMarkWithoutItsEndIsQuotedAsAPicture() {
		ReplyActActivity reply = Host.open(ReplyActActivity.class, new Intent().putExtra("nickName", "甲")
				.putExtra("content", "<" + BelveRiaData.TAG_URL_START + "/media/x.jpg").putExtra("tag", "content"));
		assertEquals("甲:图片", Host.text(reply.getWindow().getDecorView(), R.id.reply_topic_tv_content));
	}

	@Test
	public void loadMoreFetchesTheRepliesAfterTheLastOne() throws Exception {
		String owner = session("A6作者", null);
		postAct(owner, "A6多回复", "personal");
		for (int i = 1; i <= 12; i++) {
			replyAct(owner, "A6多回复", "第" + i + "楼");
		}
		DetailActActivity detail = open(user("A6看", null), "A6多回复", true);
		final ListView list = (ListView) detail.findViewById(R.id.detail_activity_lv_detail);
		// Twelve replies first show 11 rows, the activity and ten replies. One pull brings the
		// last two for 13 rows, and a second pull adds none.
		assertEquals(11, list.getAdapter().getCount());
		// Selecting the last row puts the list at its end, so the pull by -600 asks for more.
		list.setSelection(10);
		shows(detail, "第10楼");
		pull(detail.findViewById(R.id.detail_activity_pull), -600);
		shows(detail, "加载完毕");
		assertEquals(13, list.getAdapter().getCount());
		assertEquals("第12楼", ((java.util.Map<?, ?>) list.getAdapter().getItem(12)).get("content"));
		list.setSelection(12);
		shows(detail, "第12楼");
		pull(detail.findViewById(R.id.detail_activity_pull), -600);
		shows(detail, "没有数据了");
		assertEquals(13, list.getAdapter().getCount());
	}

	/** Hands the result the finished screen set back to the screen that started it. */
	static void back(final Activity from, Activity to) throws InterruptedException {
		// Sending finishes the reply screen asynchronously, so isFinishing is polled. The
		// forwarded result uses that screen's own intent and the code and intent read from its
		// shadow.
		Host.waitFor("the screen to finish", 20000, new Host.Condition() {
			public boolean holds() {
				return from.isFinishing();
			}
		});
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	static ListView list(DetailActActivity detail) {
		return (ListView) detail.findViewById(R.id.detail_activity_lv_detail);
	}

	/** Scrolls the list to the row and gives it. */
	static View row(DetailActActivity detail, int position) {
		ListView list = list(detail);
		list.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
		// After the scroll and idle, the row's view is the child at its offset from the first
		// visible position.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static String text(DetailActActivity detail, int position, int id) {
		return ((TextView) row(detail, position).findViewById(id)).getText().toString();
	}

	static void rows(final DetailActActivity detail, final int count) throws InterruptedException {
		Host.waitFor(count + " rows", 20000, new Host.Condition() {
			public boolean holds() {
				// The count must match exactly, so the wait times out if the list holds more rows
				// whenever it is checked.
				return list(detail).getAdapter().getCount() == count;
			}
		});
	}

	/** Long-presses a row: its menu. */
	static Dialog menu(DetailActActivity detail, int position) {
		// The listener is called directly with the row's view and with position and id both set to
		// the position. The menu returned is the latest dialog.
		list(detail).getOnItemLongClickListener().onItemLongClick(list(detail), row(detail, position), position, position);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void replyToTheActivityThenToThatReplyNotEmpty() throws Exception {
		postAct(session("A7作者", null), "A7活动", "personal");
		DetailActActivity detail = open(user("A7回", null), "A7活动", true);
		detail.findViewById(R.id.detail_activity_iv_doreply).performClick();
		ReplyActActivity reply = (ReplyActActivity) Host.follow(detail, 20000);
		// Empty content gives the completeness toast. Once text is entered, the forwarded result
		// produces the success toast and a second row.
		reply.findViewById(R.id.reply_topic_iv_send).performClick();
		assertEquals("请输入完整的帖子信息", ShadowToast.getTextOfLatestToast());
		((EditText) reply.findViewById(R.id.reply_topic_et_content)).setText("A7我来了");
		reply.findViewById(R.id.reply_topic_iv_send).performClick();
		back(reply, detail);
		assertEquals("回复成功", ShadowToast.getTextOfLatestToast());
		rows(detail, 2);
		assertEquals("A7我来了", text(detail, 1, R.id.article_mode_text));
		// The row's reply button opens a reply screen addressed to that row's author. The new row
		// must quote the replied text and its author.
		row(detail, 1).findViewById(R.id.article_mode_reply).performClick();
		reply = (ReplyActActivity) Host.follow(detail, 20000);
		assertTrue(Host.texts(reply).contains("回复: A7回"));
		((EditText) reply.findViewById(R.id.reply_topic_et_content)).setText("A7接楼");
		reply.findViewById(R.id.reply_topic_iv_send).performClick();
		back(reply, detail);
		rows(detail, 3);
		assertEquals("A7接楼", text(detail, 2, R.id.article_mode_text));
		assertEquals("A7我来了  A7回", text(detail, 2, R.id.article_mode_content_reply));
	}

	@Test
	public void likeAReply() throws Exception {
		String owner = session("A8作者", null);
		postAct(owner, "A8活动", "personal");
		for (int i = 1; i <= 8; i++) {
			replyAct(owner, "A8活动", "A8好" + i);
		}
		DetailActActivity detail = open(user("A8赞", null), "A8活动", true);
		// Liking row 1 sets its count to 1 and its icon to the liked drawable.
		row(detail, 1).findViewById(R.id.article_mode_like).performClick();
		shows(detail, "点赞成功");
		assertEquals("1", text(detail, 1, R.id.article_mode_likeNum));
		// scrolled away and back: the liked row's view serves other replies, each shown as it is
		for (int i = 8; i >= 1; i--) {
			// Only row 1 may show a count of 1 and the liked icon; every other row must show 0 and
			// the plain icon.
			assertEquals(i == 1 ? "1" : "0", text(detail, i, R.id.article_mode_likeNum));
			ImageView like = (ImageView) row(detail, i).findViewById(R.id.article_mode_like);
			assertEquals(i == 1 ? R.drawable.icon_like_already : R.drawable.bt_like, shadowOf(like.getDrawable()).getCreatedFromResId());
		}
	}

	static void say(DetailActActivity detail, String text) throws Exception {
		detail.findViewById(R.id.detail_activity_iv_doreply).performClick();
		ReplyActActivity reply = (ReplyActActivity) Host.follow(detail, 20000);
		((EditText) reply.findViewById(R.id.reply_topic_et_content)).setText(text);
		reply.findViewById(R.id.reply_topic_iv_send).performClick();
		back(reply, detail);
	}

	@Test
	public void aReplyPostedHereThenLoadMoreAndDelete() throws Exception {
		MainActivity main = user("A14作者", null);
		postAct(session(main), "A14活动", "personal");
		for (int i = 1; i <= 11; i++) {
			replyAct(session(main), "A14活动", "A14第" + i + "楼");
		}
		DetailActActivity detail = open(main, "A14活动", true);
		// The 13 rows are the activity, the eleven seeded replies and the reply posted here, once.
		// After load-more, the posted reply is at position 12.
		say(detail, "A14本地");
		rows(detail, 12);
		Host.pullList(list(detail), -600);
		rows(detail, 13);
		assertEquals("A14本地", text(detail, 12, R.id.article_mode_text));
		say(detail, "A14又");
		rows(detail, 14);
		// Deleting row 1 drops the count by one. Row 1 then holds the second seeded reply, which
		// the copy item puts on the clipboard.
		tap(menu(detail, 1).findViewById(R.id.ui_delete_delete));
		rows(detail, 13);
		tap(menu(detail, 1).findViewById(R.id.ui_delete_copy));
		ClipboardManager clip = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("A14第2楼", clip.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void aStrangerCopiesButMayNotDelete() throws Exception {
		postAct(session("A9作者", null), "A9活动", "personal");
		DetailActActivity detail = open(user("A9看", null), "A9活动", true);
		// Row 0 is the activity, so copying it copies the activity's content. A non-author's
		// delete is refused with a toast.
		tap(menu(detail, 0).findViewById(R.id.ui_delete_copy));
		assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
		ClipboardManager clip = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("内容A9活动", clip.getPrimaryClip().getItemAt(0).getText().toString());
		tap(menu(detail, 0).findViewById(R.id.ui_delete_delete));
		assertEquals("对不起，你没有权限删除", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theAuthorDeletesAReply() throws Exception {
		MainActivity main = user("A10作者", null);
		postAct(session(main), "A10活动", "personal");
		replyAct(session("A10回", null), "A10活动", "A10删我");
		DetailActActivity detail = open(main, "A10活动", true);
		rows(detail, 2);
		tap(menu(detail, 1).findViewById(R.id.ui_delete_delete));
		shows(detail, "成功删除");
		rows(detail, 1);
		// The server's reply list for this themeId must no longer contain the deleted text.
		assertFalse(post(UrlData.URL_OPENACT, "themeId", detail.getIntent().getStringExtra("themeId"),
				"lastReplyId", "0").contains("A10删我"));
	}

	@Test
	public void theAuthorEditsTheActivity() throws Exception {
		MainActivity main = user("A11作者", null);
		postAct(session(main), "A11活动", "personal");
		DetailActActivity detail = open(main, "A11活动", true);
		// The alter item reopens the add screen filled with the current title. Saving a new title
		// finishes the screen, and the change appears in the author's sent list.
		menu(detail, 0).findViewById(R.id.ui_delete_alter).performClick();
		AddActActivity edit = (AddActActivity) Host.follow(detail, 20000);
		EditText title = (EditText) edit.findViewById(R.id.addact_et_title);
		assertEquals("A11活动", title.getText().toString());
		title.setText("A11改过");
		edit.findViewById(R.id.addact_iv_send).performClick();
		shows(edit, "修改成功");
		assertTrue(edit.isFinishing());
		assertTrue(post(UrlData.URL_ALREAD_SEND_ACT, "sessionId", session(main)).contains("A11改过"));
	}
}
