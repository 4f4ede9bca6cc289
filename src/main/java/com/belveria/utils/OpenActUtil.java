/*
 * Fetches one activity from the server in the background and turns the reply into an Intent. The
 * constructor at once starts a thread that posts themeId and lastReplyId "0" to
 * UrlData.URL_OPENACT. The thread keeps the reply in result_open and then sends messageCode to the
 * handler. Callers should use getResult, getJson, getIntent and judgeResult only after that
 * message, since result_open stays null until then.
 */
package com.belveria.utils;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenActUtil {
	private String mActid;
	private Handler mhandler;
	private int messageCode;
	private String result_open;
	private String belongClass;

	public OpenActUtil(Handler handler, int messagecode, String actid,
			String belong) {
		this.mhandler = handler;
		this.mActid = actid;
		this.messageCode = messagecode;
		this.belongClass = belong;
		new Thread(new Thread_OpenAct()).start();
	}

	public String getResult() {
		return result_open;
	}

	/**
	 * Returns null when the reply isn't valid JSON, while a reply missing secondTitle, title or
	 * activityImage throws JSONException instead. Only a belongClass of "personal" marks the
	 * activity as not official.
	 */
	public Intent getIntent() throws JSONException {
		Intent intent = new Intent();
		JSONObject json = getJson();
		if (json != null) {
			intent.putExtra("json", result_open);
			intent.putExtra("twotitle", json.getString("secondTitle"));
			intent.putExtra("title", json.getString("title"));
			intent.putExtra("imageurl", json.getString("activityImage"));
			intent.putExtra("themeId", mActid);
			Log.i("openact", "belong:" + belongClass);
			if (belongClass.equals("personal")) {
				intent.putExtra("isOfficial", false);
			} else {
				intent.putExtra("isOfficial", true);
			}
		} else {
			intent = null;
		}
		return intent;
	}

	public JSONObject getJson() {
		JSONObject json = null;
		try {
			json = new JSONObject(result_open);
		} catch (JSONException e) {
		}
		return json;
	}

	public boolean judgeResult() {
		if (result_open.equals("ObjectDoesNotExist"))
			return false;
		else
			return true;
	}

	private class Thread_OpenAct implements Runnable {

		@Override
		public void run() {
			ArrayList<BasicNameValuePair> pargm = new ArrayList<BasicNameValuePair>();
			pargm.add(new BasicNameValuePair("themeId", mActid));
			pargm.add(new BasicNameValuePair("lastReplyId", "0"));
			result_open = GetPostUtil
					.getJsonConnection(UrlData.URL_OPENACT, pargm);

			mhandler.sendEmptyMessage(messageCode);
		}

	}

}
