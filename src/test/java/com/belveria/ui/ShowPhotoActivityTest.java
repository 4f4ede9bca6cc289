package com.belveria.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.belveria.Host;
import com.belveria.R;
import com.belveria.utils.PhotoUtil;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShowPhotoActivityTest {

	@Test
	public void turnedPhotoIsSavedAndReturned() throws Exception {
		File file = new File("sdcard/belveRia/test/wide.jpg");
		PhotoUtil.saveBitmap(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888), file);
		ShowPhotoActivity show = Host.open(ShowPhotoActivity.class, new Intent().putExtra("path", file.getPath()));
		show.findViewById(R.id.showphoto_bt_left).performClick();
		show.findViewById(R.id.showphoto_bt_ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(show).getResultCode());
		Bitmap saved = BitmapFactory.decodeFile(shadowOf(show).getResultIntent().getStringExtra("path"));
		assertEquals(20, saved.getWidth());
		assertEquals(40, saved.getHeight());
		assertTrue(show.isFinishing());
		// the closing screen draws no recycled picture
		Drawable shown = ((ImageView) show.findViewById(R.id.showphoto_iv)).getDrawable();
		assertTrue(shown == null || !((BitmapDrawable) shown).getBitmap().isRecycled());
	}

	@Test
	public void noPictureGivesItsToastAndFails() {
		ShowPhotoActivity show = Host.open(ShowPhotoActivity.class, new Intent().putExtra("path", (String) null));
		assertEquals("图片不存在", ShadowToast.getTextOfLatestToast());
		assertEquals(ShowPhotoActivity.RESULT_FAIL, shadowOf(show).getResultCode());
		assertTrue(show.isFinishing());
	}
}
