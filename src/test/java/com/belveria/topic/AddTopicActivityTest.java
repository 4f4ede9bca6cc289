/*
 * Drives the topic composer through its UI and the stub server. The tests cover posting a topic
 * with a picture and checking what the server stored. They cover refusals for a missing title, a
 * missing tag and a fourth picture. They also cover removing a picture by deleting its mark from
 * the text, pinning by member level, and deleting picked pictures when the draft is discarded.
 * attach runs the whole pick flow: the gallery choice, the picked file's result, and the photo
 * screen whose result is handed back to the composer. Each attach call therefore adds one picture
 * and its mark to the text field.
 */
package com.belveria.topic;

import static com.belveria.Host.member;
import static com.belveria.Host.post;
import static com.belveria.Host.school;
import static com.belveria.Host.session;
import static com.belveria.Host.topic;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.belveria.Host;
import com.belveria.R;
import com.belveria.main.MainActivity;
import com.belveria.utils.BelveRiaData;
import com.belveria.utils.UrlData;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Posting a topic with pictures, its input checks, and discarding the draft (T12–T14). */
@RunWith(RobolectricTestRunner.class)
public class AddTopicActivityTest {

	@Before
	public void server() throws Exception {
		Host.startServer();
	}

	@Test
	public void aTopicIsPostedWithItsPictureUploadedAndMarked() throws Exception {
		String me = member(school(), "题发帖", null);
		MainActivity main = Host.logIn(me, "secret1");
		main.findViewById(R.id.chat_iv_add).performClick();
		Activity add = Host.follow(main, 5000);
		write(add, "", "看图：");
		add.findViewById(R.id.addtopic_iv_send).performClick();
		// An empty title is refused with this toast before any tag check is made.
		assertEquals("输填写完整的信息", ShadowToast.getTextOfLatestToast());
		write(add, "发图帖", "看图：");
		add.findViewById(R.id.addtopic_iv_send).performClick();
		assertEquals("选择标签哦", ShadowToast.getTextOfLatestToast());
		attach(add);
		((RadioButton) add.findViewById(R.id.rd_five)).setChecked(true);
		add.findViewById(R.id.addtopic_iv_send).performClick();
		Host.waitFor("the post", 10000, finished(add));
		// 321 is the result code the composer finishes with after a successful post.
		assertEquals(321, shadowOf(add).getResultCode());
		JSONObject topic = topic(session(me), "发图帖");
		assertEquals("5", topic.getString("tagSelf"));
		assertEquals("True", topic.getString("isImage"));
		String content = new JSONObject(post(UrlData.URL_DETAIL_ARTICLE, "themeId", topic.getString("themeId"), "lastReplyId", "0"))
				.getJSONArray("info").getJSONObject(0).getString("content");
		// The stored content is the typed text followed by one picture mark in angle brackets. The
		// mark holds the tag URL start, then /media/community_, a number and .jpg.
		assertTrue(content, content.matches("看图：<" + BelveRiaData.TAG_URL_START + "/media/community_\\d+\\.jpg>"));
		// The content starts with the four characters "看图：<" and ends with ">", so the substring
		// is the picture's address without brackets. Fetching it over http must return a non-empty
		// body, which proves the upload.
		assertTrue(post("http://" + content.substring(4, content.length() - 1)).length() > 0);
	}

	@Test
	public void deletingAPictureMarkRemovesItsPreview() throws Exception {
		Activity add = open(member(school(), "题删图", null));
		attach(add);
		// Called with nulls, write only moves the cursor to the end. The text after the first
		// attach, holding one mark, is kept to know where the second mark starts.
		String first = write(add, null, null).getText().toString();
		attach(add);
		assertNotNull(preview(add, R.id.addtopic_iv_showImg2));
		// Deleting from the first text's length to the end removes exactly the second picture's
		// mark.
		write(add, null, null).getText().delete(first.length(), write(add, null, null).length());
		// preview would throw if the view had no drawable. Null here therefore means the view
		// keeps a BitmapDrawable that holds no bitmap.
		assertNull(preview(add, R.id.addtopic_iv_showImg2));
		assertNotNull(preview(add, R.id.addtopic_iv_showImg1));
	}

	@Test
	public void aFourthPictureIsRefused() throws Exception {
		Activity add = open(member(school(), "题四图", null));
		for (int i = 0; i < 3; i++) {
			attach(add);
		}
		// With three pictures already attached, the photo button shows this toast.
		add.findViewById(R.id.addtopic_iv_photo).performClick();
		assertEquals("发送的图片不能超过三个哦", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void onlyLevel1203MayPin() throws Exception {
		// A level 703 member who picks the pin tag is refused with the same toast as having no
		// tag. A level 1203 member may post with it, and the topic is stored with tagSelf "0".
		Activity add = open(member(school(), "题拒顶", "703"));
		write(add, "发置顶", "公告");
		((RadioButton) add.findViewById(R.id.rb_settop_area)).setChecked(true);
		add.findViewById(R.id.addtopic_iv_send).performClick();
		assertEquals("选择标签哦", ShadowToast.getTextOfLatestToast());
		String mod = member(school(), "题置顶", "1203");
		add = open(mod);
		write(add, "发置顶", "公告");
		((RadioButton) add.findViewById(R.id.rb_settop_school)).setChecked(true);
		add.findViewById(R.id.addtopic_iv_send).performClick();
		Host.waitFor("the post", 10000, finished(add));
		assertEquals("0", topic(session(mod), "发置顶").getString("tagSelf"));
	}

	@Test
	public void discardingTheDraftDeletesItsPictures() throws Exception {
		Activity add = open(member(school(), "题放弃", null));
		// The file at the path returned by the photo screen must exist while the draft is open and
		// be gone once the discard is confirmed.
		File picture = new File(attach(add));
		assertTrue(picture.exists());
		add.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("放弃编辑，确认退出吗？", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor("the screen closed", 5000, finished(add));
		assertFalse(picture.exists());
	}

	// ---- helpers

	private static Activity open(String phone) throws Exception {
		Host.logIn(phone, "secret1");
		return Host.open(AddTopicActivity.class, new Intent());
	}

	/** Types the title and the text (when given), the cursor left at the text's end; the text field. */
	private static EditText write(Activity add, String title, String text) {
		// Both fields are set only when a title is given; with a null title the existing text is
		// left as it is.
		EditText write = (EditText) add.findViewById(R.id.addtopic_et_write);
		if (title != null) {
			((EditText) add.findViewById(R.id.addtopic_et_title)).setText(title);
			write.setText(text);
		}
		write.setSelection(write.length());
		return write;
	}

	/** Picks a picture from the gallery and confirms it on the photo screen; returns its path. */
	private static String attach(Activity add) throws Exception {
		// A real 40 by 30 PNG is written, so the picked file holds decodable image data.
		File file = File.createTempFile("pick", ".png");
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
		add.findViewById(R.id.addtopic_iv_photo).performClick();
		// Item 1 of the photo button's chooser is the gallery choice, whose started intent is
		// captured on the next line.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
		// The gallery's answer is faked by returning RESULT_OK with the temp file's URI to the
		// request the composer started.
		shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		Activity show = Host.follow(add, 5000);
		show.findViewById(R.id.showphoto_bt_ok).performClick();
		// The photo screen's result code and intent are handed to the composer by hand, as if the
		// photo screen had returned.
		shadowOf(add).receiveResult(show.getIntent(), shadowOf(show).getResultCode(), shadowOf(show).getResultIntent());
		return shadowOf(show).getResultIntent().getStringExtra("path");
	}

	private static Bitmap preview(Activity add, int id) {
		return ((BitmapDrawable) ((ImageView) add.findViewById(id)).getDrawable()).getBitmap();
	}

	/**
	 * Holds once the activity is finishing. Used to wait for a post or a discard to close the
	 * screen.
	 */
	private static Host.Condition finished(final Activity activity) {
		return new Host.Condition() {
			public boolean holds() {
				return activity.isFinishing();
			}
		};
	}
}
