/*
 * Shows the topics the user has replied to, using the same BelveRiaListUtilActivity callbacks as
 * the replied-activity list. It differs in the topic URL, the PARAGM_TOPIC_LIST field names,
 * "lastUpdateTime" as the last-item key and a TopicListAdapter. onCreate runs initMyData before
 * setData(this). A tapped row opens ArticleDetailActivity straight away with its title and themeId
 * in a Bundle, with no network request first.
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

public class ListReplyTopicActivity extends BelveRiaListUtilActivity implements BackView.BackViewInter,BelveRiaListUtilActivity.BelveRiaList{

	/**划动的头布局**/
	private BackView backview;
	/**ListView**/
	private ListView mListView;
	/**listview适配器**/
	private TopicListAdapter mAdapter;
	/**最后一项的关键字作为lastkey**/
	private String lastkey;
	/**post请求发送的paragm**/
	private String [] paragm_post;
	private String TAG="list_send_topic";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sliding_list);
		initMyData();
		setData(this);
	}
	
	public void initMyData(){
		Log.i(TAG, "开始初始化数据了");
		backview=(BackView) findViewById(R.id.sliding_list_backview);
		backview.setBackInter(this);
		
		String [] post={"sessionId","lastArticleTime"};
		paragm_post=post;
		// Topic rows use "lastUpdateTime" as the row key, where the replied-activity list uses
		// "createTime".
		lastkey="lastUpdateTime";
	}
	@Override
	public BaseAdapter getSAdapter() {
		return mAdapter;
	}
	@Override
	public String setUrl() {
		return UrlData.URL_ALREAD_REPLY_TOPIC;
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
		ListReplyTopicActivity.this.finish();
	}
	@Override
	public void setGetInfo() {
		// Notifies the adapter built in setSadapter.
		mAdapter.notifyDataSetChanged();
	}
	@Override
	public ListView getListView(ListView lv) {
		// Hands back the view it is given, unchanged.
		return lv;
	}
	@Override
	public void setSadapter(ListView lv,final ArrayList<Map<String, String>> arraylist) {
		mListView=lv;
		mAdapter=new TopicListAdapter(this, arraylist, R.layout.model_chat_topic);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Reads from the list passed to setSadapter, which this listener captures, at the
				// tapped position.
				String themeid= arraylist.get(position).get("themeId").toString();
				String mytitle=arraylist.get(position).get("title").toString();
				Intent intent=new Intent();
				Bundle bun=new Bundle();
				bun.putString("title", mytitle);
				bun.putString("themeId", themeid);
				intent.putExtras(bun);
				intent.setClass(ListReplyTopicActivity.this, ArticleDetailActivity.class);
				startActivity(intent);
			}
		});
	}
	@Override
	public int getEmptyPic() {
		return R.drawable.nomessage_replytopic;
	}
}
