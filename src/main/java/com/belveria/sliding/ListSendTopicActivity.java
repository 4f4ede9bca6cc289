/*
 * Shows a list of topic records from UrlData.URL_ALREAD_SEND_TOPIC on BelveRiaListUtilActivity,
 * set up the same way as the sent-activity list: onCreate fills the request settings and then
 * calls setData(this). setSadapter binds the rows to a TopicListAdapter. Tapping a row opens
 * ArticleDetailActivity directly with that row's themeId and title, with no server lookup in
 * between.
 */
package com.belveria.sliding;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.belveria.R;
import com.belveria.chat.TopicListAdapter;
import com.belveria.topic.ArticleDetailActivity;
import com.belveria.ui.BackView;
import com.belveria.utils.BelveRiaData;
import com.belveria.utils.BelveRiaListUtilActivity;
import com.belveria.utils.UrlData;

import java.util.ArrayList;
import java.util.Map;

/**
 * 查询我发表的话题
 */
public class ListSendTopicActivity extends BelveRiaListUtilActivity implements BelveRiaListUtilActivity.BelveRiaList,BackView.BackViewInter{
	
	//.以下定义从网络获取需要的数据
	
	private String TAG = "list_send_topic";
	
	private BackView backview;
	
	private String[] paragm_post;
	
	private String lastkey;
	private ListView mListView;
	private TopicListAdapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sliding_list);
		initMyData();
		setData(this);
	}
	
	public void initMyData() {
		Log.i(TAG, "开始初始化数据了");
		backview = (BackView) findViewById(R.id.sliding_list_backview);
		backview.setBackInter(this);

		paragm_post = new String[]{"sessionId","lastThemeTime"};
		// Row field returned by setlastKey; here it is lastUpdateTime, not createTime.
		lastkey = "lastUpdateTime";
	}
	@Override
	public String setUrl() {
		return UrlData.URL_ALREAD_SEND_TOPIC;
	}
	@Override
	public String[] setPJson() {
		return BelveRiaData.PARAGM_TOPIC_LIST;
	}
	@Override
	public String[] setPPost() {
		return paragm_post;
	}
	
	@Override
	public String setlastKey() {
		return lastkey;
	}
	@Override
	public void Backfinsh() {
		finish();
	}
	@Override
	public void setGetInfo() {
		// mAdapter exists only after setSadapter, so a refresh must follow that call.
		mAdapter.notifyDataSetChanged();
	}
	@Override
	public BaseAdapter getSAdapter() {
		// Returns null and keeps mAdapter private; setGetInfo refreshes the adapter instead.
		return null;
	}
	@Override
	public ListView getListView(ListView list) {
		// Returns the same ListView it receives.
		return list;
	}
	@Override
	public void setSadapter(ListView list,
			final ArrayList<Map<String, String>> arraylist) {
		mListView = list;
		mAdapter = new TopicListAdapter(this, arraylist, R.layout.model_chat_topic);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View v,
					int position, long id) {
				// Each tapped row must contain both themeId and title, because toString is called
				// on each value.
				String id_send = arraylist.get(position).get("themeId").toString();
				String title = arraylist.get(position).get("title").toString();
				Intent in = new Intent();
				Bundle bundle = new Bundle();
				// ArticleDetailActivity reads these values from the extras under the keys title
				// and themeId.
				bundle.putString("title", title);
				bundle.putString("themeId",id_send);
				in.putExtras(bundle);
				in.setClass(ListSendTopicActivity.this, ArticleDetailActivity.class);
				startActivity(in);
			}
		});
	}
	@Override
	public int getEmptyPic() {
		// Image shown when the list has no rows.
		return R.drawable.nomessage_sendtopic;
	}
}
