/*
 * Shortens timestamp strings for display and uploads form fields and files as multipart/form-data.
 * post writes the body by hand on a connection from GetPostUtil.open: every text field, then every
 * file, then the closing boundary. It reads the reply with GetPostUtil.readBody. post2 and post3
 * call post unchanged, so each part's field name is the key the caller puts in the params or files
 * map.
 */
package com.belveria.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * 时间显示和文件上传（multipart/form-data）
 */
public class TopicUtil {

	/**
	 * Every part starts with "--" plus this boundary, and the body ends with it followed by "--".
	 * The boundary must not appear inside any field value or file content.
	 */
	private static final String BOUNDARY = "----BelveRiaFormBoundary";

	/**
	 * yyyy-MM-dd HH:mm:ss 转成简短的显示：今天的显示 HH:mm，今年的显示 MM-dd，更早的显示 yyyy-MM-dd
	 */
	public static String toSimpleTime(String time) {
		try {
			Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time);
			String day = new SimpleDateFormat("yyyy-MM-dd").format(date);
			String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
			// A date on the same calendar day as now gives HH:mm. Otherwise, when the first four
			// characters (the year) match, the year and its dash are dropped, leaving MM-dd; any
			// other date is returned in full.
			if (day.equals(today)) {
				return new SimpleDateFormat("HH:mm").format(date);
			} else if (day.substring(0, 4).equals(today.substring(0, 4))) {
				return day.substring(5);
			}
			return day;
		} catch (ParseException e) {
			// Text that isn't in yyyy-MM-dd HH:mm:ss form is returned unchanged.
			return time;
		}
	}

	/**
	 * yyyy-MM-dd HH:mm:ss 或 MM-dd HH:mm:ss 转成 MM-dd HH:mm
	 */
	public static String toSimple(String time) {
		// A full 19-character timestamp first drops its leading "yyyy-" (5 characters). The first
		// 11 characters, "MM-dd HH:mm", are then kept, which drops the seconds; shorter strings
		// are returned as they are.
		if (time.length() >= 19) {
			time = time.substring(5);
		}
		return time.length() >= 11 ? time.substring(0, 11) : time;
	}

	/** 上传帖子、活动的图片，文件字段 myfile */
	public static String post(String url, Map<String, String> params, Map<String, File> files)
			throws IOException {
		HttpURLConnection conn = GetPostUtil.open(url);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
		OutputStream out = conn.getOutputStream();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\""
					+ entry.getKey() + "\"\r\n\r\n" + entry.getValue() + "\r\n").getBytes("UTF-8"));
		}
		for (Map.Entry<String, File> entry : files.entrySet()) {
			File file = entry.getValue();
			out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\""
					+ entry.getKey() + "\"; filename=\"" + file.getName()
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			InputStream in = new FileInputStream(file);
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
			// The CRLF ends the file content before the next boundary line.
			out.write("\r\n".getBytes("UTF-8"));
		}
		out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		out.close();
		// Unlike GetPostUtil's form posts, an IOException here propagates to the caller rather
		// than turning into a failure value.
		return GetPostUtil.readBody(conn);
	}

	/** 上传头像，文件字段 avatar */
	public static String post2(String url, Map<String, String> params, Map<String, File> files)
			throws IOException {
		return post(url, params, files);
	}

	/** 上传认证图片，文件字段 image */
	public static String post3(String url, Map<String, String> params, Map<String, File> files)
			throws IOException {
		return post(url, params, files);
	}
}
