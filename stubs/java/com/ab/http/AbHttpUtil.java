/*
 * Stand-in for AndBase's com.ab.http.AbHttpUtil (no registry serves AndBase): a form POST (UTF-8,
 * application/x-www-form-urlencoded) on a worker thread, whose result reaches the listener on the
 * main thread: onStart, then onSuccess for a 2xx reply or onFailure (code 600 when the request
 * itself failed), then onFinish.
 */
package com.ab.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class AbHttpUtil {

	private static final String TAG = "AbHttpUtil";
	private static AbHttpUtil instance;

	public static synchronized AbHttpUtil getInstance(Context context) {
		if (instance == null) {
			instance = new AbHttpUtil();
		}
		return instance;
	}

	public void post(final String url, final AbRequestParams params,
			final AbStringHttpResponseListener listener) {
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onStart();
			}
		});
		new Thread(new Runnable() {
			@Override
			public void run() {
				int code;
				String content;
				Throwable error = null;
				try {
					StringBuilder body = new StringBuilder();
					for (Map.Entry<String, String> e : params.params.entrySet()) {
						if (body.length() > 0) {
							body.append('&');
						}
						body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
								.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
					}
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded; charset=UTF-8");
					OutputStream out = conn.getOutputStream();
					out.write(body.toString().getBytes("UTF-8"));
					out.close();
					code = conn.getResponseCode();
					content = read(code < 400 ? conn.getInputStream() : conn.getErrorStream());
					conn.disconnect();
				} catch (IOException e) {
					Log.i(TAG, "post " + url + ": " + e);
					code = 600;
					content = e.getMessage();
					error = e;
				}
				final int statusCode = code;
				final String text = content;
				final Throwable failure = error;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (statusCode >= 200 && statusCode < 300) {
							listener.onSuccess(statusCode, text);
						} else {
							listener.onFailure(statusCode, text, failure);
						}
						listener.onFinish();
					}
				});
			}
		}).start();
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
