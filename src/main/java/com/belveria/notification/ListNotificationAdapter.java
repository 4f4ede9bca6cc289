/*
 * Renders each notification map as a row that states the request from its result value and shows
 * the verification reason. A pending incoming request ("now") shows an agree button. Tapping it
 * accepts the invitation through EMChatManager, stores "agree" in UserDB and updates both the row
 * and its backing map. All other states hide the button and show a status text through
 * setResultStyle. Rows are recycled through HoldView tags.
 */
package com.belveria.notification;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ab.util.AbToastUtil;
import com.easemob.chat.EMChatManager;
import com.easemob.exceptions.EaseMobException;
import com.belveria.R;
import com.belveria.data.UserDB;
import com.belveria.utils.UserUtil;

import java.util.ArrayList;
import java.util.Map;

public class ListNotificationAdapter extends BaseAdapter {
private ArrayList<Map<String, String>> mlist;
private LayoutInflater mInflater;
private Context mContext;
private String userid;
public ListNotificationAdapter(ArrayList<Map<String, String>> list,Context context){
	this.mContext=context;
	this.mlist=list;
	this.mInflater= LayoutInflater.from(context);
	 // Read once here and passed to setStateNotification on each accept.
	 userid = UserUtil.getUserId(context);
}
	@Override
	public int getCount() {
		return mlist.size();
	}
	@Override
	public Object getItem(int position) {
		return mlist.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		HoldView holder;
		// Child views are looked up only for a new row; a recycled row reuses the HoldView from
		// its tag, so every text and visibility must be set again for each position.
		if(convertView==null){
			holder= new HoldView();
			convertView= mInflater.inflate(R.layout.model_list_notifi, null);
			holder.tv_reason=(TextView)convertView.findViewById(R.id.list_notifi_tv_reason);
			holder.tv_text=(TextView)convertView.findViewById(R.id.list_notifi_tv_text);
			holder.tv_result=(TextView)convertView.findViewById(R.id.list_notifi_tv_result);
			holder.iv_agree=(ImageView)convertView.findViewById(R.id.list_notifi_iv_agree);
			convertView.setTag(holder);
		}else{
			holder= (HoldView) convertView.getTag();
		}
		
		String nickname=mlist.get(position).get("nickName");
		final String phone =mlist.get(position).get("phone");
		String result=mlist.get(position).get("result");
		String reason=mlist.get(position).get("reason");
		final	String time=mlist.get(position).get("time");
		// Final copies let the click listener reach this row's holder, phone and time after
		// getView returns.
		final HoldView view1=holder;
		if(result.equals("now")){
			holder.tv_text.setText(nickname+"想加你为好友");
			holder.tv_result.setVisibility(View.GONE);
			// 复用的行可能已隐藏同意按钮
			holder.iv_agree.setVisibility(View.VISIBLE);
			holder.iv_agree.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// If acceptInvitation throws, neither the database nor the row changes;
						// only a toast is shown.
						EMChatManager.getInstance().acceptInvitation(phone);
						new UserDB(mContext).setStateNotification("agree", phone, time, userid);
						view1.tv_result.setText("已同意");
						// Updating the backing map keeps the agreed state when the row is drawn
						// again, because getView reads result each time.
						mlist.get(position).remove("result");
						mlist.get(position).put("result", "agree");
						setResultStyle(view1);
					} catch (EaseMobException e) {
						AbToastUtil.showToast(mContext, "发生了未知错误");
					}
				}
			});
			
		}else{
			if(result.equals("agree")){
				holder.tv_text.setText("你同意了用户："+nickname+" 的好友请求");
				holder.tv_result.setText("同意");
				setResultStyle(holder);
			}else if(result.equals("beagree")){
				holder.tv_text.setText("用户："+nickname+" 同意了你的好友请求");
				setResultStyle(holder);
				holder.tv_result.setText("已被同意");
			}else if(result.equals("deny")){
				holder.tv_text.setText("你拒绝了用户："+nickname+" 的好友请求");
				holder.tv_result.setText("拒绝");
				setResultStyle(holder);
			}else if(result.equals("bedeny")){
				holder.tv_text.setText("用户："+nickname+" 拒绝了你的好友请求");
				holder.tv_result.setText("已被拒绝");
				setResultStyle(holder);
			}else{
				holder.tv_text.setText("您向用户  "+nickname+" 发送了好友请求");
				holder.tv_result.setText("等待中。。。。。");
				setResultStyle(holder);
			}
		}
		holder.tv_reason.setText("验证信息："+reason);
		return convertView;
	}
	/**
	 * Shows the status text and hides the agree button; needed because a recycled row may still
	 * have the button visible.
	 */
	private void setResultStyle(HoldView holder){
		holder.tv_result.setVisibility(View.VISIBLE);
		holder.iv_agree.setVisibility(View.GONE);
	}
public class HoldView {
	private TextView tv_reason;
	private TextView tv_text;
	private TextView tv_result;
	private ImageView iv_agree;
}
}
