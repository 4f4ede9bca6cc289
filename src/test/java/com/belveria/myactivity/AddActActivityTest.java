/*
 * Robolectric tests of creating an activity. They cover the official type with a cropped picture,
 * a failed picture upload, the form's refusals and discarding a draft. The static helpers open the
 * new-activity screen from the activities tab, fill its three text fields, write a test JPEG, walk
 * the gallery, photo-screen and crop round trip, and tap time-picker buttons. The detail tests
 * reuse these helpers. Results from started screens are handed back with receiveResult, so each
 * step's intent must be read before the next.
 */
package com.belveria.myactivity;

import static com.belveria.Host.post;
import static com.belveria.Host.session;
import static com.belveria.Host.shows;
import static com.belveria.Host.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import com.belveria.Host;
import com.belveria.R;
import com.belveria.main.MainActivity;
import com.belveria.ui.ShowPhotoActivity;
import com.belveria.utils.UrlData;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddActActivityTest {

	@Before
	public void server() throws Exception {
		Host.startServer();
	}

	/** Opens the new-activity screen from the activities tab (choice: the type chooser's one, or 0). */
	static AddActActivity adder(MainActivity main, int choice) throws Exception {
		// A choice of 0 skips the type chooser; any other id is clicked in the latest dialog to
		// pick the type.
		Host.actTab(main).getView().findViewById(R.id.activity_iv_add).performClick();
		if (choice != 0) {
			ShadowDialog.getLatestDialog().findViewById(choice).performClick();
		}
		return (AddActActivity) Host.follow(main, 20000);
	}

	static void fill(AddActActivity add, String title) {
		((EditText) add.findViewById(R.id.addact_et_title)).setText(title);
		((EditText) add.findViewById(R.id.addact_et_twotitle)).setText("礼堂");
		((EditText) add.findViewById(R.id.addact_et_content)).setText("内容" + title);
	}

	/** A 500x300 JPEG where the gallery or the system's crop puts it. */
	static File jpeg(String path) throws Exception {
		// Parent directories are made first so the write works for nested paths. The content is a
		// blank 500x300 bitmap compressed at quality 90.
		File file = new File(path);
		file.getAbsoluteFile().getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(500, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	/** Picks a picture from the gallery, turns it on the photo screen and crops it. */
	static void pick(AddActActivity add) throws Exception {
		add.findViewById(R.id.addact_iv_addimage).performClick();
		Intent gallery = shadowOf(add).getNextStartedActivity();
		// The gallery result returns the URI of a JPEG written to sdcard/test/a12.jpg.
		shadowOf(add).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg("sdcard/test/a12.jpg"))));
		ShowPhotoActivity photo = (ShowPhotoActivity) Host.follow(add, 20000);
		photo.findViewById(R.id.showphoto_bt_ok).performClick();
		// back() waits for the photo screen to finish and forwards its result, after which the add
		// screen must start the crop intent.
		DetailActActivityTest.back(photo, add);
		Intent crop = shadowOf(add).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// A JPEG is written at the output URI named in the crop intent, so the crop looks done
		// when its result arrives.
		jpeg(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		shadowOf(add).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", "crop"));
	}

	/** Touches the buttons of the time picker. */
	static void wheel(int... buttons) {
		for (int button : buttons) {
			// Each id is looked up in whichever dialog is latest at the moment of its click.
			ShadowDialog.getLatestDialog().findViewById(button).performClick();
		}
	}

	@Test
	public void postAnOfficialActivityWithACroppedPicture() throws Exception {
		MainActivity main = user("A12官方", "621");
		AddActActivity add = adder(main, R.id.choose_acttype_off);
		fill(add, "A12讲座");
		pick(add);
		add.findViewById(R.id.addact_iv_send).performClick();
		shows(add, "发表成功");
		assertTrue(add.isFinishing());
		// After the success text, the server's official list must hold the title and a picture
		// path under /media/activity_.
		String list = post(UrlData.URL_ACTLIST, "sessionId", session(main), "lastActivityTime", "0",
				"belongClass", "official");
		assertTrue(list, list.contains("\"title\":\"A12讲座\""));
		assertTrue(list, list.contains("/media/activity_"));
	}

	@Test
	public void aFailedPictureUploadSaysSo() throws Exception {
		AddActActivity add = adder(user("A12传", null), 0);
		fill(add, "A12传不上");
		pick(add);
		// Deleting this file makes the send step's upload fail. The test expects the error toast,
		// the dialog closed and the screen still open.
		assertTrue(new File("sdcard/belveRia/imagesBelveriaAvatar").delete()); // the crop is gone: its upload fails
		add.findViewById(R.id.addact_iv_send).performClick();
		shows(add, "发生未知错误，发表活动失败");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(add.isFinishing());
	}

	@Test
	public void startAfterEndEmptyFieldsAndNoPictureAreRefused() throws Exception {
		AddActActivity add = adder(user("A12查", null), 0);
		TextView start = (TextView) add.findViewById(R.id.addact_tv_starttime);
		start.performClick();
		// wheel_right then OK sets the start to next year. With no later end time, send is refused
		// with the time toast.
		wheel(R.id.wheel_right, R.id.okBtn);
		assertTrue(start.getText().toString().startsWith(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 1)));
		add.findViewById(R.id.addact_iv_send).performClick();
		assertEquals("看一看你的活动时间吧", ShadowToast.getTextOfLatestToast());

		add.findViewById(R.id.addact_tv_endtime).performClick();
		// Two taps move the end past the start, so the next refusals concern the empty fields and
		// then, once they are filled, the missing picture.
		wheel(R.id.wheel_right, R.id.wheel_right, R.id.okBtn);
		add.findViewById(R.id.addact_iv_send).performClick();
		assertEquals("请书写完整信息", ShadowToast.getTextOfLatestToast());
		fill(add, "A12无图");
		add.findViewById(R.id.addact_iv_send).performClick();
		assertEquals("还没选择图片呢", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
	}

	@Test
	public void discardTheDraft() throws Exception {
		AddActActivity add = adder(user("A13弃", null), 0);
		fill(add, "A13草稿");
		// Back with a draft asks for confirmation. The positive button finishes the screen once
		// the looper has run.
		add.findViewById(R.id.addact_iv_back).performClick();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("放弃编辑，确认退出吗？", shadowOf(ask).getMessage());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(add.isFinishing());
	}
}
