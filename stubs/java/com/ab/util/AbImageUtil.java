/*
 * Stand-in for AndBase's com.ab.util.AbImageUtil (no registry serves AndBase): decodes an image file
 * at its own size.
 */
package com.ab.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class AbImageUtil {

	public static Bitmap getBitmap(File file) {
		return BitmapFactory.decodeFile(file.getPath());
	}
}
