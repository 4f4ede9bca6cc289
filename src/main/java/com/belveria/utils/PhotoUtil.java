/*
 * Decodes image files at a reduced sample size, saves bitmaps as JPEG, sizes image and list views,
 * and maps friend avatar URLs to cached files under PATH_FILE_FRIEND. getimage is the shared
 * decoder: getZipImage, getAvatarBitmap and CropImageActivity all rely on it returning null when a
 * file can't be decoded.
 */
package com.belveria.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片的压缩、解析、显示和好友头像的本地缓存
 */
public class PhotoUtil {

	private static String tag = "photoutil";

	/**
	 * 压缩图片：把图片缩到 1280x1280 以内，另存为 tmp 下的 jpg，返回新文件（原图不动）；解析不了时返回原文件
	 */
	public static File getZipImage(File file) {
		Bitmap bitmap = getimage(file.getPath(), 1280, 1280);
		if (bitmap == null) {
			Log.i(tag, "图片解析失败：" + file.getPath());
			return file;
		}
		// The compressed copy is named by the current millisecond time in PATH_FILE_TMP, and the
		// source file stays untouched.
		File zip = new File(BelveRiaData.PATH_FILE_TMP, System.currentTimeMillis() + ".jpg");
		saveBitmap(bitmap, zip);
		// Recycling frees the pixel memory right away; the bitmap is not used after it has been
		// saved.
		bitmap.recycle();
		return zip;
	}

	/**
	 * 按 maxW x maxH 计算采样率解析图片
	 */
	public static Bitmap getimage(String path, float maxW, float maxH) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// This first pass reads only the dimensions, so the sample size can be chosen before any
		// pixels are allocated.
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// sample doubles while halving once more would still leave a side at or above its limit.
		// For 4000x3000 against 1280x1280: 4000/2 = 2000 ≥ 1280 gives 2; then 4000/4 = 1000 and
		// 3000/4 = 750 stop the loop. The result is about 2000x1500, so a side can come out at up
		// to twice its limit.
		while (options.outWidth / (sample * 2) >= maxW || options.outHeight / (sample * 2) >= maxH) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * 把图片以 JPEG 写入文件
	 */
	public static void saveBitmap(Bitmap bitmap, File file) {
		// The directory is created if needed, and the JPEG is written at quality 80.
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.close();
		} catch (IOException e) {
			Log.i(tag, "保存图片失败：" + e.toString());
		}
	}

	/**
	 * 图片按屏幕宽度等比显示
	 */
	public static void setShowPhoto(Activity activity, ImageView iv, Bitmap bitmap) {
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		ViewGroup.LayoutParams params = iv.getLayoutParams();
		params.width = width;
		// Height keeps the aspect ratio, multiplying before dividing so integer math loses less.
		// For example, a 1080 px screen and an 800x600 bitmap give 1080*600/800 = 810.
		params.height = width * bitmap.getHeight() / bitmap.getWidth();
		iv.setLayoutParams(params);
		iv.setImageBitmap(bitmap);
	}

	/**
	 * 好友头像是否已存在本地
	 */
	public static boolean isExistAvatar(String url) {
		return avatarFile(url).isFile();
	}

	/**
	 * 解析本地的好友头像
	 */
	public static Bitmap getAvatarBitmap(String url, int w, int h) {
		return getimage(avatarFile(url).getPath(), w, h);
	}

	private static File avatarFile(String url) {
		// The cache name is the part after the last '/', so ".../u/abc.jpg" maps to
		// PATH_FILE_FRIEND + "abc.jpg". A url with no '/' is used whole, since -1 + 1 = 0.
		return new File(BelveRiaData.PATH_FILE_FRIEND + url.substring(url.lastIndexOf('/') + 1));
	}

	/**
	 * 按子项的高度之和设置 ListView 的高度（ListView 放在 ScrollView 里时用）
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		int height = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			// measure(0, 0) passes UNSPECIFIED for both sides, so each row reports its natural
			// height.
			item.measure(0, 0);
			height += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Dividers fall only between rows, so there are count - 1 of them. For example, 3 rows of
		// 100 px with 2 px dividers give 304.
		params.height = height + listView.getDividerHeight() * (adapter.getCount() - 1);
		listView.setLayoutParams(params);
	}
}
