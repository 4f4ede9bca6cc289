/*
 * Turns an image Uri from the camera or a picker into a file path. On API 19 and later, document
 * Uris are resolved by their authority. External-storage ids map onto the storage directory,
 * download ids become a row of public_downloads, and media ids are looked up in the images table.
 * Other content Uris are queried directly for their DATA column, file Uris give their own path,
 * and anything else returns null.
 */
package com.belveria.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * 把拍照、选图得到的 Uri 转成文件路径：4.4 以上的文档 Uri、content:// 和 file://
 */
public class BeNormalPathUtil {

	public static String getPath(Context context, Uri uri) {
		if (CutPhotoUtil.isHeigSdk() && DocumentsContract.isDocumentUri(context, uri)) {
			String docId = DocumentsContract.getDocumentId(uri);
			// Document ids have the form "type:rest"; for example "primary:DCIM/a.jpg" splits into
			// "primary" and "DCIM/a.jpg". split[1] is then the relative path or the media row id.
			String[] split = docId.split(":");
			if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
				return Environment.getExternalStorageDirectory() + "/" + split[1];
			} else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
				// Downloads document ids are parsed as a plain number with Long.valueOf, which
				// throws NumberFormatException for anything else.
				Uri contentUri = ContentUris.withAppendedId(
						Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
				return getDataColumn(context, contentUri, null, null);
			} else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
				return getDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						MediaStore.Images.Media._ID + "=?", new String[] { split[1] });
			}
		} else if ("content".equalsIgnoreCase(uri.getScheme())) {
			return getDataColumn(context, uri, null, null);
		} else if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		// Also reached for a document Uri whose authority matches none of the three above.
		return null;
	}

	/**
	 * 读取 Uri 所指那一行的 DATA 列，即图片的文件路径
	 */
	private static String getDataColumn(Context context, Uri uri, String selection,
			String[] selectionArgs) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor actualImageCursor = context.getContentResolver().query(uri, proj, selection,
				selectionArgs, null);
		int actual_image_column_index = actualImageCursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		// Only the first row of the query result is read.
		actualImageCursor.moveToFirst();
		String currentImagePath = actualImageCursor
				.getString(actual_image_column_index);
		actualImageCursor.close();
		return currentImagePath;
	}
}
