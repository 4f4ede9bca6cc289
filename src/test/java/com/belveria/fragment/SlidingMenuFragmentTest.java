/*
 * Robolectric tests of the sliding menu. Its header shows the nickname, signature and avatar set
 * on the server, the avatar can be chosen from the gallery or the camera, cropped in
 * CropImageActivity and uploaded, and the signature is edited in a dialog with length checks.
 * Result flows are replayed by hand: the test takes the intent the screen started for a result,
 * builds the reply (a picked file, or the crop screen's result) and feeds it back with
 * receiveResult. The failure tests first end the server session with endSession, then check that
 * the local UserDB value stays empty. MediaProvider is installed for the camera test.
 */
package com.belveria.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belveria.Host;
import com.belveria.R;
import com.belveria.data.UserDB;
import com.belveria.main.MainActivity;
import com.belveria.ui.CropImageActivity;
import com.belveria.utils.PhotoUtil;
import com.belveria.utils.TopicUtil;
import com.belveria.utils.UrlData;
import com.belveria.utils.UserUtil;

import java.io.File;
import java.net.URL;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SlidingMenuFragmentTest {

	@Before
	public void server() throws Exception {
		Host.startServer();
	}

	@Test
	public void headerShowsNicknameSignatureAndAvatar() throws Exception {
		String phone = Host.newPhone();
		Host.register(phone, "secret1", "侧栏sm1");
		// The signature and avatar are set on the server before login, so the header must show
		// values fetched after login.
		String session = Host.session(phone);
		Host.post(UrlData.URL_CHANGE_SIGNATURE, "sessionId", session, "signature", "天天向上");
		TopicUtil.post2(UrlData.URL_AVATAR, Collections.singletonMap("sessionId", session),
				Collections.singletonMap("avatar", picture("sm1.jpg", 30)));
		MainActivity main = Host.logIn(phone, "secret1");
		assertEquals("侧栏sm1", text(main, R.id.sliding_tv_nickname));
		assertEquals("天天向上", text(main, R.id.sliding_tv_signature));
		waitForAvatar(main, 30);
	}

	@Test
	public void avatarFromTheGalleryIsCroppedUploadedShownAndStored() throws Exception {
		MainActivity main = Host.signIn("侧栏sm2");
		main.findViewById(R.id.sliding_iv_avatar).performClick();
		// Item 1 of the avatar chooser is the gallery. The camera test uses item 0.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picture("sm2.jpg", 500))));
		IntentForResult toCrop = shadowOf(main).getNextStartedActivityForResult();
		// The crop screen is opened with the exact intent the menu started, and its result intent
		// is handed back as the menu's result.
		CropImageActivity crop = Host.open(CropImageActivity.class, toCrop.intent);
		crop.findViewById(R.id.okBtn).performClick();
		shadowOf(main).receiveResult(toCrop.intent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
		Host.waitForToast("上传头像成功", 10000);
		waitForAvatar(main, 300);
		String avatar = new UserDB(main).getValueById("avatar", UserUtil.getUserId(main));
		assertEquals(avatar, Host.serverLogIn(UserUtil.getPhone(main)).getString("userIdAvatar"));
		assertEquals(300, BitmapFactory.decodeStream(new URL("http://" + avatar).openStream()).getWidth());
	}

	@Test
	public void cameraPhotoGoesToTheCropper() throws Exception {
		MainActivity main = Host.signIn("侧栏sm2c");
		// The provider is installed under the media store authority before the camera item is
		// chosen, so the camera path can reach the media store.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		main.findViewById(R.id.sliding_iv_avatar).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The test acts as the camera: it writes a 40 by 30 bitmap to the output file before the
		// OK result, and the width 40 must reach the file named by the cropper's "path" extra.
		PhotoUtil.saveBitmap(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), new File(output.getPath()));
		// A camera that wrote to EXTRA_OUTPUT replies with no data intent, so the menu must read
		// the file itself.
		shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
		Intent toCrop = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(CropImageActivity.class.getName(), toCrop.getComponent().getClassName());
		assertEquals(40, BitmapFactory.decodeFile(toCrop.getStringExtra("path")).getWidth());
	}

	@Test
	public void refusedUploadKeepsTheStoredAvatar() throws Exception {
		MainActivity main = Host.signIn("侧栏sm2f");
		endSession(main);
		// onActivityResult is called directly with request code 4 and a "path" extra, skipping the
		// chooser and the cropper. With the session ended, the upload must then fail.
		menu(main).onActivityResult(4, Activity.RESULT_OK,
				new Intent().putExtra("path", picture("sm2f.jpg", 300).getPath()));
		Host.waitForToast("上传失败，请稍后再试", 10000);
		// The local avatar stays the empty string when the upload is refused.
		assertEquals("", new UserDB(main).getValueById("avatar", UserUtil.getUserId(main)));
	}

	@Test
	public void signatureIsChangedShownAndStored() throws Exception {
		MainActivity main = Host.signIn("侧栏sm3");
		Dialog dialog = signatureDialog(main, "今天也要加油");
		Host.waitForToast("修改签名成功", 10000);
		assertFalse(dialog.isShowing());
		// The new signature must reach the header, the local UserDB row and the server's login
		// reply.
		assertEquals("今天也要加油", text(main, R.id.sliding_tv_signature));
		assertEquals("今天也要加油", new UserDB(main).getValueById("signature", UserUtil.getUserId(main)));
		assertEquals("今天也要加油", Host.serverLogIn(UserUtil.getPhone(main)).getString("signature"));
	}

	@Test
	public void signatureMustBeGivenAndAtMost30Long() throws Exception {
		MainActivity main = Host.signIn("侧栏sm3c");
		// Thirty-one copies of one character, one over the limit of 30, made by replacing the NUL
		// characters of a new char[31].
		Dialog dialog = signatureDialog(main, new String(new char[31]).replace('\0', '字'));
		assertEquals("输入的签名过长了", ShadowToast.getTextOfLatestToast());
		((EditText) dialog.findViewById(R.id.ui_signature_et)).setText("");
		// An empty text gives its own toast, and neither rejection closes the dialog.
		dialog.findViewById(R.id.ui_signature_bt_contain).performClick();
		assertEquals("亲，您输入的签名呢？", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
	}

	@Test
	public void refusedSignatureKeepsTheDialog() throws Exception {
		MainActivity main = Host.signIn("侧栏sm3f");
		endSession(main);
		Dialog dialog = signatureDialog(main, "改不了");
		Host.waitForToast("修改签名失败了", 10000);
		// A refused change keeps the dialog open, and the local signature stays empty.
		assertTrue(dialog.isShowing());
		assertEquals("", new UserDB(main).getValueById("signature", UserUtil.getUserId(main)));
	}

	/** The system's media store, as far as a camera writing to a file needs it. */
	public static class MediaProvider extends ContentProvider {
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}

		public boolean onCreate() {
			return true;
		}

		/**
		 * The other operations return null or zero, and only call does any work.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Opens the signature dialog, types the text and confirms it. */
	private static Dialog signatureDialog(MainActivity main, String signature) {
		main.findViewById(R.id.sliding_lv_signature).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.ui_signature_et)).setText(signature);
		dialog.findViewById(R.id.ui_signature_bt_contain).performClick();
		return dialog;
	}

	private static SlidingMenuFragment menu(MainActivity main) {
		// The menu fragment is found by its container id in the platform fragment manager, so
		// onActivityResult can be called on it directly.
		return (SlidingMenuFragment) main.getFragmentManager().findFragmentById(R.id.sliding_layout);
	}

	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/** A square picture of that size, as a camera or the gallery leaves it. */
	private static File picture(String name, int size) {
		// The relative path resolves against the process working directory.
		File file = new File("sdcard/belveRia/test/" + name);
		PhotoUtil.saveBitmap(Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888), file);
		return file;
	}

	/** The server forgets the session the app holds. */
	private static void endSession(MainActivity main) {
		// Logging the session out on the server makes the app's later requests with that session
		// fail, which the refusal tests rely on.
		Host.post(UrlData.URL_ACCOUT_EXIT, "sessionId", UserUtil.getSessionId(main));
	}

	/**
	 * Polls up to 10 s until the avatar view holds a bitmap of exactly that width, which
	 * identifies the expected image by its size.
	 */
	private static void waitForAvatar(MainActivity main, final int width) throws InterruptedException {
		final ImageView avatar = (ImageView) main.findViewById(R.id.sliding_iv_avatar);
		Host.waitFor("the avatar", 10000, new Host.Condition() {
			public boolean holds() {
				Drawable d = avatar.getDrawable();
				return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == width;
			}
		});
	}
}
