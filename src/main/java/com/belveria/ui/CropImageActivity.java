/*
 * Loads the image named by the "path" extra, decoded at a reduced size against 800x800, and lets
 * the user rotate it in 90-degree steps. On confirm it crops the centred square, scales it to
 * 300x300, saves it as JPEG to PATH_AVATAR and returns that path with RESULT_OK. Cancel finishes
 * without setting a result, so the caller receives RESULT_CANCELED.
 */
package com.belveria.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.ab.activity.AbActivity;
import com.ab.util.AbToastUtil;
import com.belveria.R;
import com.belveria.utils.BelveRiaData;
import com.belveria.utils.PhotoUtil;

import java.io.File;

/**
 * 头像裁剪：传入 path，可左右旋转，确定后取居中的正方形缩成 300x300，存到 PATH_AVATAR，返回 path
 */
public class CropImageActivity extends AbActivity {

	private ImageView iv;
	/**
	 * Always holds the current, rotated image. rotatePhoto replaces it, so the crop uses the same
	 * orientation the user sees.
	 */
	private Bitmap bitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crop_image);
		iv = (ImageView) findViewById(R.id.crop_image);
		bitmap = PhotoUtil.getimage(getIntent().getStringExtra("path"), 800, 800);
		// A missing or undecodable file gives null. The activity then shows a toast and closes
		// before any button is wired.
		if (bitmap == null) {
			AbToastUtil.showToast(this, "图片不存在");
			finish();
			return;
		}
		iv.setImageBitmap(bitmap);
		findViewById(R.id.rotateLeft).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				rotatePhoto(-90.0f);
			}
		});
		findViewById(R.id.rotateRight).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				rotatePhoto(90.0f);
			}
		});
		findViewById(R.id.cancelBtn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.okBtn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// For example, an 800x600 bitmap gives size 600, an x offset of (800-600)/2 = 100
				// and a y offset of 0, which is the middle 600x600 square.
				int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
				Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2,
						(bitmap.getHeight() - size) / 2, size, size);
				Bitmap avatar = Bitmap.createScaledBitmap(square, 300, 300, true);
				PhotoUtil.saveBitmap(avatar, new File(BelveRiaData.PATH_AVATAR));
				Intent intent = new Intent();
				intent.putExtra("path", BelveRiaData.PATH_AVATAR);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	private void rotatePhoto(float degress) {
		Matrix matrix = new Matrix();
		matrix.setRotate(degress);
		// Rotating by ±90 swaps width and height, so 800x600 becomes 600x800. filter set to true
		// smooths the resampled pixels.
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		iv.setImageBitmap(bitmap);
	}
}
