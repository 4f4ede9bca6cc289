/*
 * Tests the topic detail screen against the stub server. The tests cover how a topic's body and
 * replies become rows, paging more replies by pulling up, and liking a reply once. They also cover
 * a pull during the first load, a picture mark with no end, a deleted topic, copying, deleting by
 * author, moderator or others, and editing. Topics and replies are created through the server API,
 * and the screen is opened with themeId and title extras. rows waits until the list holds an exact
 * count, row builds a fresh view from the adapter, and floors reads back what the server stored to
 * confirm each change.
 */
package com.belveria.topic;

import static com.belveria.Host.member;
import static com.belveria.Host.post;
import static com.belveria.Host.postTopic;
import static com.belveria.Host.pullList;
import static com.belveria.Host.school;
import static com.belveria.Host.session;
import static com.belveria.Host.text;
import static com.belveria.Host.topicTitles;
import static com.belveria.Host.topics;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.belveria.Host;
import com.belveria.R;
import com.belveria.main.MainActivity;
import com.belveria.main.UserInfoActivity;
import com.belveria.utils.BelveRiaData;
import com.belveria.utils.TopicUtil;
import com.belveria.utils.UrlData;

import java.io.File;
import java.io.FileWriter;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** A topic's detail: its rows, more replies, likes, copy, delete and edit (T5, T6, T8–T11). */
@RunWith(RobolectricTestRunner.class)
public class ArticleDetailActivityTest {

	@Before
	public void server() throws Exception {
		Host.startServer();
	}

	@Test
	public void tappingATopicShowsItsTextPictureAndRepliesWithTheirQuote() throws Exception {
		String school = school(), me = member(school, "详楼主", null), other = member(school, "详回者", null);
		// The body holds one picture mark between two pieces of text, so it becomes three rows:
		// text, picture, text.
		String id = postTopic(session(me), "详帖", "开头<" + BelveRiaData.TAG_URL_START + "/media/x.jpg>结尾", "1");
		// The inner call replies to the topic as the other user. Its id becomes the parent of the
		// author's reply, which then quotes that first floor.
		reply(session(me), id, reply(session(other), id, id, "第一楼"), "回第一楼");
		MainActivity main = Host.logIn(me, "secret1");
		ListView list = topics(main);
		list.performItemClick(null, topicTitles(list).indexOf("详帖"), 0);
		Activity detail = Host.follow(main, 5000);
		// Five rows: the title with "开头", the picture, "结尾", the first reply, and the reply to it.
		rows(detail, 5);
		assertEquals("详帖", text(row(detail, 0), R.id.article_mode_title));
		assertEquals("开头", text(row(detail, 0), R.id.article_mode_text));
		assertEquals(View.VISIBLE, row(detail, 1).findViewById(R.id.article_mode_ly_image).getVisibility());
		assertEquals("结尾", text(row(detail, 2), R.id.article_mode_text));
		// A reply to the topic itself shows no quote. A reply to a reply shows the parent's text,
		// two spaces, and the parent writer's name.
		assertEquals(View.GONE, row(detail, 3).findViewById(R.id.article_mode_content_reply).getVisibility());
		String nick = text(row(detail, 3), R.id.article_mode_writer);
		assertEquals("第一楼  " + nick, text(row(detail, 4), R.id.article_mode_content_reply));
		// Tapping a writer's icon opens that user's profile, with the writer's displayed name as
		// the id extra.
		row(detail, 3).findViewById(R.id.article_mode_icon).performClick();
		Intent profile = shadowOf(detail).getNextStartedActivity();
		assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(nick, profile.getStringExtra("id"));
	}

	@Test
	public void pullingUpLoadsMoreRepliesThenSaysNoMore() throws Exception {
		String me = member(school(), "详翻页", null), s = session(me), id = postTopic(s, "详多楼", "正文", "1");
		// Eleven replies plus the body make twelve floors, and the reply sent below makes
		// thirteen. The first page waited for is eleven rows: the body and ten replies.
		for (int i = 0; i <= 10; i++) {
			reply(s, id, id, "楼" + i);
		}
		Activity detail = open(me, id, 11);
		detail.findViewById(R.id.article_detail_iv_doreply).performClick();
		Activity reply = Host.follow(detail, 5000);
		((EditText) reply.findViewById(R.id.reply_topic_et_content)).setText("新楼");
		reply.findViewById(R.id.reply_topic_iv_send).performClick();
		Host.waitForToast("回复成功", 5000);
		// The reply screen's result is fed back to the detail by hand, after which the list must
		// show twelve rows.
		shadowOf(detail).receiveResult(reply.getIntent(), shadowOf(reply).getResultCode(), shadowOf(reply).getResultIntent());
		rows(detail, 12);
		// A negative distance pulls up for more. This pull brings the list to thirteen rows with
		// "楼10" and "新楼" last, and the next pull finds no more data.
		pullList(list(detail), -600);
		rows(detail, 13);
		assertEquals("加载完毕", ShadowToast.getTextOfLatestToast());
		assertEquals("楼10", text(row(detail, 11), R.id.article_mode_text));
		assertEquals("新楼", text(row(detail, 12), R.id.article_mode_text));
		pullList(list(detail), -600);
		assertEquals("没有数据了", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void likingAReplyCountsItOnce() throws Exception {
		String school = school(), s = session(member(school, "详被赞", null)), id = postTopic(s, "详赞帖", "正文", "1");
		reply(s, id, id, "赞我");
		reply(s, id, id, "别赞");
		// Opened by another user, the topic has three rows: the body, "赞我" and "别赞". Row 1 is the
		// reply being liked.
		Activity detail = open(member(school, "详赞者", null), id, 3);
		ListView list = list(detail);
		View row = row(detail, 1);
		row.findViewById(R.id.article_mode_like).performClick();
		// The count shows 1 at once, before the server confirms with its toast.
		assertEquals("1", text(row, R.id.article_mode_likeNum));
		Host.waitForToast("点赞成功", 5000);
		row.findViewById(R.id.article_mode_like).performClick();
		assertEquals("1", text(row, R.id.article_mode_likeNum));
		// getView reuses the same view for position 2, which shows the plain icon, then rebinds it
		// to position 1, which shows the liked icon. So the liked state follows the item, not the
		// view.
		assertEquals(R.drawable.bt_like, likeIcon(list.getAdapter().getView(2, row, list)));
		row = list.getAdapter().getView(1, row, list);
		assertEquals(R.drawable.icon_like_already, likeIcon(row));
		row.findViewById(R.id.article_mode_like).performClick();
		assertEquals("1", text(row, R.id.article_mode_likeNum));
		// After three taps, the server still counts one like on the liked reply.
		assertEquals(1, floors(id).getJSONObject(1).getInt("countLike"));
	}

	@Test
	public void aPullUpDuringTheFirstLoadIsDropped() throws Exception {
		String me = member(school(), "详早拉", null), id = postTopic(session(me), "详早拉", "正文", "1");
		Host.logIn(me, "secret1");
		Activity detail;
		// Holding the stub server's backEnd lock keeps the first load unanswered until the block
		// ends, so the pull-up lands during that load.
		synchronized (StubServer.backEnd) {
			detail = Host.open(ArticleDetailActivity.class, new Intent().putExtra("themeId", id).putExtra("title", "帖"));
			ShadowDialog.getLatestDialog().cancel();
			pullList(list(detail), -600);
		}
		// Only the body row appears and a later pull-up reports no more data, so the early pull
		// added nothing.
		rows(detail, 1);
		assertEquals("正文", text(row(detail, 0), R.id.article_mode_text));
		pullList(list(detail), -600);
		assertEquals("没有数据了", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aPictureMarkWithoutItsEndIsOneRow() throws Exception {
		String me = member(school(), "详半图", null);
		// A mark with its opening bracket but no closing one stays a single row. The reply
		// screen's quote still shows it as a picture.
		Activity detail = open(me, postTopic(session(me), "详半图", "<" + BelveRiaData.TAG_URL_START + "/media/x.jpg", "1"), 1);
		detail.findViewById(R.id.article_detail_iv_doreply).performClick();
		View reply = Host.follow(detail, 5000).getWindow().getDecorView();
		assertTrue(text(reply, R.id.reply_topic_tv_content).endsWith(":图片"));
	}

	@Test
	public void theReplyIconOfADeletedTopicDoesNothing() throws Exception {
		String me = member(school(), "详已删", null), s = session(me), id = postTopic(s, "详已删", "正文", "1");
		// Floor 0, the topic body, is deleted on the server before the screen opens, so the
		// screen's load fails.
		post(UrlData.URL_DETELE, "sessionId", s, "articleId", floors(id).getJSONObject(0).getString("articleId"));
		Host.logIn(me, "secret1");
		Activity detail = Host.open(ArticleDetailActivity.class, new Intent().putExtra("themeId", id).putExtra("title", "帖"));
		Host.waitFor("the failed load", 10000, new Host.Condition() {
			public boolean holds() {
				// The loading dialog closing marks the end of the failed load.
				return !ShadowDialog.getLatestDialog().isShowing();
			}
		});
		detail.findViewById(R.id.article_detail_iv_doreply).performClick();
		// With no loaded topic, tapping reply starts no screen.
		assertNull(shadowOf(detail).getNextStartedActivity());
	}

	@Test
	public void longPressCopiesTheRowText() throws Exception {
		String me = member(school(), "详复制", null);
		Activity detail = open(me, postTopic(session(me), "详复帖", "抄这句", "1"), 1);
		// Copy on row 0 puts the body text, not the title, on the clipboard.
		press(detail, 0, R.id.ui_delete_copy);
		ClipboardManager clip = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("抄这句", clip.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theAuthorDeletesTheTopicAfterItsPicture() throws Exception {
		String me = member(school(), "详删帖", null), s = session(me);
		// A small file named .jpg holding four bytes is uploaded through TopicUtil.post. The
		// returned url goes into the body as a picture mark, which gives two rows.
		File file = File.createTempFile("pic", ".jpg");
		FileWriter out = new FileWriter(file);
		out.write("jpeg");
		out.close();
		String url = TopicUtil.post(UrlData.URL_LOADFILE, Collections.singletonMap("sessionId", s), Collections.singletonMap("myfile", file));
		String id = postTopic(s, "详删", "看图<" + url + ">", "1");
		Activity detail = open(me, id, 2);
		press(detail, 0, R.id.ui_delete_delete);
		Host.waitForToast("成功删除", 5000);
		assertTrue(detail.isFinishing());
		assertEquals(0, floors(id).length());
		// Fetching the picture's address now returns an empty body, so deleting the topic also
		// removed its uploaded picture.
		assertEquals("", post("http://" + url));
	}

	@Test
	public void aModeratorDeletesAnotherUsersReply() throws Exception {
		String school = school(), s = session(member(school, "详作者", null)), id = postTopic(s, "详版帖", "正文", "1");
		reply(s, id, id, "删我");
		// A level 703 member who wrote neither the topic nor the reply deletes the reply on row 1,
		// and the server then holds only the body.
		Activity detail = open(member(school, "详版主", "703"), id, 2);
		press(detail, 1, R.id.ui_delete_delete);
		rows(detail, 1);
		assertEquals(1, floors(id).length());
	}

	@Test
	public void theAuthorDeletesAnotherUsersReply() throws Exception {
		String school = school(), me = member(school, "详楼主删", null), id = postTopic(session(me), "详楼删", "正文", "1");
		reply(session(member(school, "详被删", null)), id, id, "删我");
		// The topic's author may delete a reply written by someone else.
		Activity detail = open(me, id, 2);
		press(detail, 1, R.id.ui_delete_delete);
		rows(detail, 1);
		assertEquals(1, floors(id).length());
	}

	@Test
	public void otherUsersMayNotDelete() throws Exception {
		String school = school(), id = postTopic(session(member(school, "详原主", null)), "详别人", "正文", "1");
		// A member with no level who wrote neither the topic nor a reply is refused, and the
		// server still holds the body.
		press(open(member(school, "详路人", null), id, 1), 0, R.id.ui_delete_delete);
		assertEquals("对不起，你没有权限删除", ShadowToast.getTextOfLatestToast());
		assertEquals(1, floors(id).length());
	}

	@Test
	public void theAuthorEditsTheTopic() throws Exception {
		String me = member(school(), "详修改", null), id = postTopic(session(me), "详原题", "原文", "1");
		Activity detail = open(me, id, 1);
		longPress(detail, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.ui_delete_alter).performClick();
		Activity edit = Host.follow(detail, 5000);
		EditText write = (EditText) edit.findViewById(R.id.addtopic_et_write);
		// The edit screen is the composer, filled with the body text plus a trailing newline.
		assertEquals("原文\n", write.getText().toString());
		write.setText("新文");
		edit.findViewById(R.id.addtopic_iv_send).performClick();
		Host.waitForToast("修改成功", 5000);
		assertTrue(edit.isFinishing());
		// The server's floor 0 now holds the new text.
		assertEquals("新文", floors(id).getJSONObject(0).getString("content"));
	}

	// ---- helpers, also used by the reply screen's test

	/** A reply to the topic root (parent: the topic's id or a reply's); returns its id. */
	private static String reply(String session, String root, String parent, String content) throws Exception {
		// The server's answer carries the new reply's articleId, which callers pass as the parent
		// of a reply that quotes it.
		return new JSONObject(post(UrlData.URL_REPLY, "sessionId", session, "content", content, "rootId", root,
				"parentId", parent)).getString("articleId");
	}

	/** The topic's body and replies as the server holds them. */
	private static JSONArray floors(String themeId) throws Exception {
		// Index 0 of this array is the topic body, as the delete and edit tests rely on.
		return new JSONObject(post(UrlData.URL_DETAIL_ARTICLE, "themeId", themeId, "lastReplyId", "0")).getJSONArray("info");
	}

	/** Logs in and opens the topic as the list does; waits for its rows. */
	static Activity open(String phone, String themeId, int rows) throws Exception {
		Host.logIn(phone, "secret1");
		// Only themeId picks the topic; the title extra is the same for every test.
		Activity detail = Host.open(ArticleDetailActivity.class, new Intent().putExtra("themeId", themeId).putExtra("title", "帖"));
		rows(detail, rows);
		return detail;
	}

	private static int likeIcon(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.article_mode_like)).getDrawable()).getCreatedFromResId();
	}

	private static ListView list(Activity detail) {
		return (ListView) detail.findViewById(R.id.article_lv_detail);
	}

	static void rows(final Activity detail, final int count) throws Exception {
		Host.waitFor(count + " rows", 10000, new Host.Condition() {
			public boolean holds() {
				// Both a set adapter and the exact count are required, so an empty list or one
				// with extra rows keeps the wait going until its limit.
				return list(detail).getAdapter() != null && list(detail).getCount() == count;
			}
		});
	}

	static View row(Activity detail, int i) {
		// A new view is built for position i on each call, so tests read the row's current state.
		return list(detail).getAdapter().getView(i, null, list(detail));
	}

	private static void longPress(Activity detail, int i) {
		// The screen's long-click listener is called directly with row i's view, and i passed as
		// both position and id.
		list(detail).getOnItemLongClickListener().onItemLongClick(list(detail), row(detail, i), i, i);
	}

	/** Long-presses row i and touches that button of its menu. */
	private static void press(Activity detail, int i, int button) {
		longPress(detail, i);
		Host.tap(ShadowDialog.getLatestDialog().findViewById(button));
	}
}
