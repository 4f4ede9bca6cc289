package com.belveria.utils;

import android.graphics.Bitmap;

public class BelveRiaImageUtil {

	/**
	 * 解析 sdcard 上的图片，大小在 w x h 以内
	 */
	public static Bitmap getBitmapFromFile(String path, int w, int h) {
		return PhotoUtil.getimage(path, w, h);
	}
}
