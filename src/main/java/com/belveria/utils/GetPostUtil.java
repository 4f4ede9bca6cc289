/*
 * Sends form-encoded POST requests over HttpURLConnection and returns the response body as a
 * string. The three public methods share post and differ only in what they return on an
 * IOException: "" for getConnection and getLoginConnection, or the fixed JSON_FAILED text for
 * getJsonConnection. open and readBody are package-visible, so TopicUtil's multipart upload reuses
 * the same method, timeouts and reading. Every call blocks until the reply is read.
 */
package com.belveria.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * 同步的表单 POST 请求（UTF-8），在子线程中调用，返回服务器的原始内容，失败时返回各自的失败值
 */
public class GetPostUtil {

	private static String tag = "getpost";
	// getJsonConnection 失败时的返回值，TopicListFragment 比较的就是这一整串
	private static final String JSON_FAILED = "{\"status\":\"网络连接出现异常\"}";

	public static String getConnection(String url, List<BasicNameValuePair> params) {
		return post(url, params, "");
	}

	public static String getJsonConnection(String url, List<BasicNameValuePair> params) {
		return post(url, params, JSON_FAILED);
	}

	public static String getLoginConnection(String url, List<BasicNameValuePair> params) {
		return post(url, params, "");
	}

	/**
	 * 是否有可用的网络
	 */
	public static boolean isConnect(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	private static String post(String url, List<BasicNameValuePair> params, String failed) {
		try {
			StringBuilder body = new StringBuilder();
			for (BasicNameValuePair pair : params) {
				// Pairs are joined with & and encoded as UTF-8. For example, name="a b" and id="7"
				// give "name=a+b&id=7". A pair with a null value sends only its name.
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(pair.getName(), "UTF-8"));
				if (pair.getValue() != null) {
					body.append('=').append(URLEncoder.encode(pair.getValue(), "UTF-8"));
				}
			}
			HttpURLConnection conn = open(url);
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			// The full body is written and the stream closed before the response is read.
			out.close();
			return readBody(conn);
		} catch (IOException e) {
			// Any IOException returns the caller's failure value; this includes connect or read
			// timeouts and non-2xx replies raised in readBody.
			Log.i(tag, "请求失败：" + url + " " + e.toString());
			return failed;
		}
	}

	static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		// The connect timeout is 10 s and the read timeout 20 s; running past either ends in an
		// IOException.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(20000);
		return conn;
	}

	/**
	 * 读出回复的全部内容（UTF-8），回复码不是 2xx 时 getInputStream 抛出 IOException
	 */
	static String readBody(HttpURLConnection conn) throws IOException {
		try {
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			// The whole body is buffered before decoding, so a multi-byte UTF-8 character split
			// across two 4096-byte reads still decodes correctly.
			return new String(bytes.toByteArray(), "UTF-8");
		} finally {
			// The connection is released on both success and failure.
			conn.disconnect();
		}
	}
}
