/*
 * Shows the user's match-review status on a card: the isComplete value for the stored user id,
 * read from UserDB, picks the title, icon and click target. Views are looked up in
 * onActivityCreated, after onCreateView has inflated the layout, so getView() returns it there.
 * "False" and "Returning" send the user to the first or second review screen, and "True" goes to
 * the second screen to edit pictures. "Waitting" and "Warning" only change the display. Any other
 * value leaves the layout defaults and the card cannot be clicked.
 */
package com.belveria.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belveria.R;
import com.belveria.data.UserDB;
import com.belveria.main.ExamineOneActivity;
import com.belveria.main.ExamineTwoActivity;
import com.belveria.utils.UserUtil;
import com.umeng.analytics.MobclickAgent;

public class LuckFragment extends Fragment{
	private LinearLayout lv_examine;
	private ImageView iv_icon;
	private TextView tv_title;
	private String tag="luckfragment";
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      initView();
      // The status comes from the local database row, which the login screen stores from the
      // server's isComplete field.
      String userId=UserUtil.getUserId(getActivity());
      UserDB db=new UserDB(getActivity());
      String iscom=db.getValueById("isComplete", userId);
      // Status strings are compared exactly, case included; "Waitting" must match as spelled.
      if(iscom.equals("False")){ //没审核
    	  lv_examine=(LinearLayout) getView().findViewById(R.id.luck_first_lv_examine);
   	      lv_examine.setOnClickListener(new View.OnClickListener() {
   			public void onClick(View v) {
   				Intent intent=new Intent();
   				// For unreviewed or returned users, a separate flag in UserUtil, not the database
   				// status, picks the screen: true opens ExamineTwoActivity, false opens
   				// ExamineOneActivity.
   				boolean iscomplete=UserUtil.getIsComplete(getActivity());
   				if(iscomplete){
   					intent.setClass(getActivity(),ExamineTwoActivity.class);
   				}else{
   					intent.setClass(getActivity(),ExamineOneActivity.class);
   				}
   				startActivity(intent);
   			}
   		});
      }else if(iscom.equals("Waitting")){//正在审核
    	  tv_title.setText("您已经上传了认证资料，客服正在加紧审核中");
      }else if(iscom.equals("True")){//通过审核
    	  tv_title.setText("您已经通过了审核(点击可修改匹配图片)");   
    	  lv_examine=(LinearLayout) getView().findViewById(R.id.luck_first_lv_examine);
    	  lv_examine.setOnClickListener(new View.OnClickListener() {
  			public void onClick(View v) {
  				Intent intent=new Intent();
  				// The "iscom" extra tells ExamineTwoActivity the user has already passed review.
  				intent.putExtra("iscom", true);
  					intent.setClass(getActivity(),ExamineTwoActivity.class);
  				startActivity(intent);
  			}
  		});
    	  iv_icon.setImageResource(R.drawable.luck_first_icon_comlete);      
      }else if(iscom.equals("Warning")){//暂停匹配
       	  tv_title.setText("您目前暂停了匹配");
    	     	  iv_icon.setImageResource(R.drawable.luck_first_icon_stop);
      }else if(iscom.equals("Returning")){//退回
       	  tv_title.setText("您未能通过审核，点击可再次提交审核信息");      
       	  iv_icon.setImageResource(R.drawable.luck_first_icon_nopass);
       	  lv_examine=(LinearLayout) getView().findViewById(R.id.luck_first_lv_examine);
   	      lv_examine.setOnClickListener(new View.OnClickListener() {
   			public void onClick(View v) {
   				Intent intent=new Intent();
   				boolean iscomplete=UserUtil.getIsComplete(getActivity());
   				if(iscomplete){
   					intent.setClass(getActivity(),ExamineTwoActivity.class);
   				}else{
   					intent.setClass(getActivity(),ExamineOneActivity.class);
   				}
   				startActivity(intent);
   			}
   		});
      }	
   }
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
         Bundle savedInstanceState) {
      return inflater.inflate(R.layout.luck_first, container, false);
   }
   /**
    * Must run after onCreateView, since it reads from getView().
    */
   private void initView(){
	   iv_icon=(ImageView) getView().findViewById(R.id.luck_first_iv_icon);
	   tv_title=(TextView) getView().findViewById(R.id.luck_pipei_tv_title);
   }
   public void onPause() {   
	        super.onPause();
	        // Ends the analytics page started in onResume, under the same page name.
	        MobclickAgent.onPageEnd("缘分");
	    }
   public void onResume() {
	        super.onResume();
	        MobclickAgent.onPageStart("缘分");
	    }
}
