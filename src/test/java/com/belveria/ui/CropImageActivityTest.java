package com.belveria.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.belveria.Host;
import com.belveria.R;
import com.belveria.utils.PhotoUtil;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CropImageActivityTest {

	@Test
	public void turnedPictureIsCutToASquareAvatar() throws Exception {
		File file = new File("sdcard/belveRia/test/crop.jpg");
		PhotoUtil.saveBitmap(Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888), file);
		CropImageActivity crop = Host.open(CropImageActivity.class, new Intent().putExtra("path", file.getPath()));
		crop.findViewById(R.id.rotateLeft).performClick();
		Bitmap shown = ((BitmapDrawable) ((ImageView) crop.findViewById(R.id.crop_image)).getDrawable()).getBitmap();
		assertEquals(40, shown.getWidth());
		crop.findViewById(R.id.okBtn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		Bitmap avatar = BitmapFactory.decodeFile(shadowOf(crop).getResultIntent().getStringExtra("path"));
		assertEquals(300, avatar.getWidth());
		assertEquals(300, avatar.getHeight());
	}
}
