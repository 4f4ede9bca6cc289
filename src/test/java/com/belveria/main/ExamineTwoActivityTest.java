/*
 * Robolectric tests of step two of the examination, ExamineTwoActivity. pickPhoto plays the
 * gallery: it taps the photo view, chooses the gallery item, writes a small JPEG to the cache
 * directory, replies to the pick with its file Uri, and returns the preview activity the screen
 * opens next. The main test confirms the preview, feeds the preview's result back, picks a school
 * and finishes. It then checks the toast, the return to MainActivity and the review state stored
 * on the server. The other test checks that finishing without a photo, or after a cancelled
 * preview, asks for one.
 */
package com.belveria.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ListView;

import com.belveria.Host;
import com.belveria.R;
import com.belveria.utils.UrlData;
import com.belveria.utils.UserUtil;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExamineTwoActivityTest {

	@Before
	public void server() throws Exception {
		Host.startServer();
	}

	@Test
	public void stepTwoUploadsTheCardPhotoAndSchoolAndTheStateBecomesUnderReview() throws Exception {
		MainActivity main = Host.signIn("缘二步");
		final ExamineTwoActivity two = Host.open(ExamineTwoActivity.class, new Intent().putExtra("iscom", false));
		Activity preview = pickPhoto(two);
		preview.findViewById(R.id.showphoto_bt_ok).performClick();
		// The preview's own result code and intent are handed back to step two as the answer to
		// the request that opened the preview.
		shadowOf(two).receiveResult(preview.getIntent(), shadowOf(preview).getResultCode(),
				shadowOf(preview).getResultIntent());
		two.findViewById(R.id.examine_two_tv_school).performClick();
		// The school list uses the choose_cons_listview id, and row 3 is stored as school id 4, as
		// the check below shows.
		shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.choose_cons_listview)).performItemClick(3);

		Host.tap(two.findViewById(R.id.examine_two_miv_finish));
		assertEquals(MainActivity.class, Host.follow(two, 10000).getClass());
		assertTrue(ShadowToast.showedToast("上传认证资料成功，请等待客服认证"));
		JSONObject stored = new JSONObject(Host.post(UrlData.IP + "/sighin_sighout/searchpersonaldetail/",
				"sessionId", UserUtil.getSessionId(main)));
		// Once the upload is accepted, isComplete must read "Waitting" and schoolId_id must be 4.
		assertEquals("Waitting 4", stored.getString("isComplete") + " " + stored.getString("schoolId_id"));
	}

	@Test
	public void finishingWithoutAPhotoAsksForOne() throws Exception {
		Host.signIn("缘二查");
		ExamineTwoActivity two = Host.open(ExamineTwoActivity.class, new Intent().putExtra("iscom", false));
		Host.tap(two.findViewById(R.id.examine_two_miv_finish));
		assertEquals("请选择图片", ShadowToast.getTextOfLatestToast());
		// a photo whose preview is cancelled is not taken
		Activity preview = pickPhoto(two);
		// A cancelled preview with no data must leave step two without a photo.
		shadowOf(two).receiveResult(preview.getIntent(), Activity.RESULT_CANCELED, null);
		// The reset keeps the second check from passing on the first toast.
		ShadowToast.reset();
		Host.tap(two.findViewById(R.id.examine_two_miv_finish));
		assertEquals("请选择图片", ShadowToast.getTextOfLatestToast());
	}

	/** Picks a card photo from the gallery and returns the preview screen it opens. */
	private static Activity pickPhoto(ExamineTwoActivity two) throws Exception {
		two.findViewById(R.id.examine_two_iv_photo).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// The picture is written as a real JPEG before the pick result is delivered, so the file
		// exists when step two reads it.
		File card = new File(two.getCacheDir(), "card.jpg");
		FileOutputStream out = new FileOutputStream(card);
		Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		Intent pick = shadowOf(two).getNextStartedActivity();
		// The started gallery intent is answered through receiveResult with the file's Uri as
		// data.
		shadowOf(two).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(card)));
		return Host.follow(two, 5000);
	}
}
