/*
 * Shows the current user's friend-request notifications, read from UserDB, as a list and opens
 * UserInfoActivity for a tapped row. onCreate binds the views, then the listeners, then the
 * adapter. onResume re-reads the database, so the list is rebuilt each time the screen returns to
 * the foreground.
 */
package com.belveria.notification;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ab.activity.AbActivity;
import com.belveria.R;
import com.belveria.data.UserDB;
import com.belveria.main.UserInfoActivity;
import com.belveria.ui.BackView;
import com.belveria.utils.UserUtil;

import java.util.ArrayList;
import java.util.Map;

public class ListNotificationActivity extends AbActivity {
private ListView lv;
private ListNotificationAdapter madapter;
private BackView bv;
private ArrayList<Map<String, String>> list;

/**
 * Intent type values that separate a pending incoming request ("now") from any other state.
 */
public final static String GO_INFO_NOW="go_now";
public final static String GO_INFO_LOOK="go_look";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification);
		initView();
		setEven();
		setadapter();
		
	}
	private void initView(){
		//不让这个dialog被外部点击时候执行
		this.setFinishOnTouchOutside(false);
		lv = (ListView) findViewById(R.id.list_notifi_listview);
		bv=(BackView)findViewById(R.id.list_notifi_backview);
	}
	private void setEven(){
		bv.setBackInter(new BackView.BackViewInter() {
			@Override
			public void Backfinsh() {
				ListNotificationActivity.this.finish();
			}
		});
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A "now" row also passes its request time; every other result opens in look mode
				// without it.
				String state=	list.get(position).get("result");
				Intent intent= new Intent(ListNotificationActivity.this, UserInfoActivity.class);
				if(state.equals("now")){
					intent.setType(GO_INFO_NOW);
					String time=list.get(position).get("time");
					intent.putExtra("time", time);
				}else{
					intent.setType(GO_INFO_LOOK);
				}
				// The row's nickName is sent under the "id" extra.
				String name =list.get(position).get("nickName");
				intent.putExtra("id", name);
				startActivity(intent);
			}
		});
	}

	/**
	 * Replaces the list field on each call, so the click listener, which reads that field, indexes
	 * the same list the new adapter shows.
	 */
	private void setadapter(){
		String userid= UserUtil.getUserId(this);
		list=new UserDB(this).getAllNotification(userid);
		madapter= new ListNotificationAdapter(list, this);
		lv.setAdapter(madapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		setadapter();
	}

}
