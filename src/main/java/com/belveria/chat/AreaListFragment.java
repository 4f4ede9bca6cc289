/*
 * Shows a list of area posts taken from the topic list JSON that the topic page saved in shared
 * preferences, and opens a post's detail screen when a row is tapped. onActivityCreated builds the
 * adapter over the shared arraylist and fills it through setList. setUserVisibleHint fills it
 * again each time the page becomes visible, but only once the adapter exists. setList clears the
 * list and parses the saved JSON. It adds every pinned entry from topAreaInfo and only those info
 * entries whose tagSelf is "-1", then notifies the adapter. Each entry becomes a map through
 * BelveRiaJson, which is given this fragment as its EasyGetJson source; getParagm returns
 * PARAGM_TOPIC_LIST.
 */
package com.belveria.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belveria.R;
import com.belveria.myactivity.BelveRiaJson;
import com.belveria.topic.ArticleDetailActivity;
import com.belveria.utils.BelveRiaData;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 地区页：帖子列表里的地区帖（置顶的 topAreaInfo 和 tagSelf 为 -1 的帖子），数据取自帖子页保存的 belveriaJson
 */
public class AreaListFragment extends ListFragment implements BelveRiaJson.EasyGetJson {

	private static String tag = "arealist";
	/**
	 * The adapter holds this same list object, so setList clears and refills it in place rather
	 * than replacing it.
	 */
	private ArrayList<Map<String, String>> arraylist = new ArrayList<Map<String, String>>();
	private TopicListAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.chat_area, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		adapter = new TopicListAdapter(getActivity(), arraylist, R.layout.model_chat_topic);
		setListAdapter(adapter);
		setList();
	}

	/**
	 * 翻到地区页时重新读取帖子页最近保存的列表
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// setList needs both the adapter and getActivity(). Before onActivityCreated the adapter
		// is still null, so the refresh is skipped here and onActivityCreated does the first load.
		if (isVisibleToUser && adapter != null) {
			setList();
		}
	}

	private void setList() {
		arraylist.clear();
		// When nothing has been saved yet, the empty default makes new JSONObject throw. That
		// lands in the catch and leaves the list empty.
		String jsontext = getActivity().getSharedPreferences(BelveRiaData.SHARED,
				Context.MODE_PRIVATE).getString(BelveRiaData.SHARED_JSON, "");
		try {
			JSONObject json = new JSONObject(jsontext);
			// Pinned entries are added first and without filtering, so they sit at the top. For
			// example, 2 pinned entries plus info entries with tagSelf "-1", "3" and "-1" give 4
			// rows.
			addArea(json.optJSONArray("topAreaInfo"), false);
			addArea(json.optJSONArray("info"), true);
		} catch (JSONException e) {
			Log.i(tag, "没有保存的帖子列表");
		}
		// This also runs after a parse failure, so the cleared list is shown empty instead of
		// showing stale rows.
		adapter.notifyDataSetChanged();
	}

	/**
	 * optJSONArray gives null when the key is absent or is not an array, and this returns without
	 * adding anything. If an element is not an object, getJSONObject throws, which stops the
	 * remaining rows; the caller's catch then shows whatever was added so far.
	 */
	private void addArea(JSONArray array, boolean onlyArea) throws JSONException {
		if (array == null) {
			return;
		}
		for (int i = 0; i < array.length(); i++) {
			BelveRiaJson item = new BelveRiaJson(array.getJSONObject(i));
			item.setJsonParagm(this);
			Map<String, String> map = item.toMap();
			// "-1".equals also handles a missing tagSelf (null), which is excluded.
			if (!onlyArea || "-1".equals(map.get("tagSelf"))) {
				arraylist.add(map);
			}
		}
	}

	@Override
	public String[] getParagm() {
		return BelveRiaData.PARAGM_TOPIC_LIST;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// position indexes arraylist directly, because this list has no header view.
		bundle.putString("title", arraylist.get(position).get("title"));
		bundle.putString("themeId", arraylist.get(position).get("themeId"));
		intent.putExtras(bundle);
		intent.setClass(getActivity(), ArticleDetailActivity.class);
		startActivity(intent);
	}
}
