/*
 * Stand-in for AndBase's com.ab.util.AbFileUtil (no registry serves AndBase): writes a bitmap to a
 * file (JPEG, or PNG for a .png name), reads one back, deletes a file or folder.
 */
package com.ab.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AbFileUtil {

	private static final String TAG = "AbFileUtil";

	/** Creates the folders on the way; an existing file is replaced only when overwrite is true. */
	public static void writeBitmapToSD(String path, Bitmap bitmap, boolean overwrite) {
		File file = new File(path);
		if (file.exists() && !overwrite) {
			return;
		}
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG
				: Bitmap.CompressFormat.JPEG;
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(format, 100, out);
			out.close();
		} catch (IOException e) {
			Log.i(TAG, "写图片失败:" + path + " " + e);
		}
	}

	/** The decoded file; null when it is missing or no image. */
	public static Bitmap getBitmapFromSD(File file) {
		if (!file.exists()) {
			return null;
		}
		return BitmapFactory.decodeFile(file.getPath());
	}

	/** Deletes the file, or the folder with all it holds. */
	public static boolean deleteFile(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		return file.delete();
	}
}
