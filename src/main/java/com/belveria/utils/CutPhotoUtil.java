/*
 * Builds the intents for taking a photo, picking an image and running the system crop, all pointed
 * at one output file. setPath must be called before getUri, selectCamera or
 * cropImageUriAfterKikat, since they all build the Uri from path. The crop size and aspect ratio
 * come from the constructor; the one-argument form uses 500x300 at 5:3.
 */
package com.belveria.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;

/**
 * 拍照、选图和系统裁剪的 Intent，输出都写到 setPath 给出的文件
 */
public class CutPhotoUtil {

	private static String TAG = "cutphoto";
	private int outW, outH, aspectX, aspectY;
	private String path;

	/** 活动图片：5:3 */
	public CutPhotoUtil(Activity activity) {
		this(activity, 500, 300, 5, 3);
	}

	public CutPhotoUtil(Activity activity, int outW, int outH, int aspectX, int aspectY) {
		this.outW = outW;
		this.outH = outH;
		this.aspectX = aspectX;
		this.aspectY = aspectY;
	}

	public void setPath(String path) {
		this.path = path;
		// Creating the parent directories lets the camera or crop app write the file.
		// getParentFile is null for a bare file name, so path must include a directory.
		new File(path).getParentFile().mkdirs();
	}

	public Uri getUri() {
		return Uri.fromFile(new File(path));
	}

	/** 拍照，照片写到 getUri() */
	public Intent selectCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, getUri());
		return intent;
	}

	/** 从图库选图 */
	public Intent pickPhoto() {
		Intent intent = new Intent();
		intent.setType("image/*");
		// On API 19 and later, ACTION_OPEN_DOCUMENT returns a document Uri, which
		// BeNormalPathUtil.getPath resolves by authority. Older versions use ACTION_GET_CONTENT
		// and get a content Uri.
		if (isHeigSdk()) {
			intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
		} else {
			intent.setAction(Intent.ACTION_GET_CONTENT);
		}
		return intent;
	}

	/** 系统裁剪 srcPath 的图片，结果写到 setPath 的文件，同时带回 extras */
	public Intent cropImageUriAfterKikat(String srcPath) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(Uri.fromFile(new File(srcPath)), "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", aspectX);
		intent.putExtra("aspectY", aspectY);
		intent.putExtra("outputX", outW);
		intent.putExtra("outputY", outH);
		intent.putExtra("scale", true);
		// return-data asks for the cropped bitmap in the result extras, and EXTRA_OUTPUT also has
		// it written to the path file.
		intent.putExtra("return-data", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, getUri());
		intent.putExtra("outputFormat", "JPEG");
		return intent;
	}

	public static boolean isHeigSdk() {
		int sdkVersionInt = android.os.Build.VERSION.SDK_INT;

		// API 19 is KitKat, so this returns true for KitKat and every later version.
		if (sdkVersionInt < 19) {
			Log.i(TAG, "低版本的sdk");
			return false;
		} else {
			Log.i(TAG, "高版本的sdk");
			return true;
		}
	}
}
