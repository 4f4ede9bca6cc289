/*
 * Settings menu screen. Six image views share one click listener class, which opens a settings
 * screen, shows a toast, opens a feedback dialog or starts a version check. Feedback is posted
 * with AbHttpUtil, and the server's reply is shown as a toast. The version check calls GetPostUtil
 * on a background thread, stores the reply in result_update and sends CODE_UPDATE to the handler;
 * on the main thread the handler then shows an up-to-date toast, the update dialog from showCheck,
 * or a failure toast. isChecking links the click and the handler so that only one check runs at a
 * time.
 */
package com.belveria.sliding;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ab.activity.AbActivity;
import com.ab.http.AbHttpUtil;
import com.ab.http.AbRequestParams;
import com.ab.http.AbStringHttpResponseListener;
import com.ab.util.AbDialogUtil;
import com.ab.util.AbToastUtil;
import com.belveria.R;
import com.belveria.setup.SetupAccountActivity;
import com.belveria.setup.SetupSelfActivity;
import com.belveria.setup.UseHelpActivity;
import com.belveria.ui.BackView;
import com.belveria.utils.EmojiUtil;
import com.belveria.utils.GetPostUtil;
import com.belveria.utils.UserUtil;
import com.belveria.utils.UrlData;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置菜单
 */
public class SetUpActivity extends AbActivity implements BackView.BackViewInter{
	
	private String tag = "setup";
	private BackView backview;
	
	private ImageView iv_self;//个人
	private ImageView iv_ach;//成就
	private ImageView iv_account;//账号与安全
	private ImageView iv_suggest;//意见
	private ImageView iv_help;//帮助
	private ImageView iv_check;//检查更新选项
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sliding_setup);
		initView();
		setEven();
	}
	private void initView(){
		backview = (BackView) findViewById(R.id.sliding_setup_backview);
		backview.setBackInter(this);
		iv_self = (ImageView) findViewById(R.id.setup_iv_self);
		iv_ach = (ImageView) findViewById(R.id.setup_iv_achievement);
		iv_account = (ImageView) findViewById(R.id.setup_iv_account);
		iv_suggest = (ImageView) findViewById(R.id.setup_iv_suggest);
		iv_help = (ImageView) findViewById(R.id.setup_iv_help);
		iv_check = (ImageView) findViewById(R.id.setup_iv_check);
	}
	private void setEven(){
		// Every view gets its own instance of the same stateless listener, and onClick tells the
		// views apart by id, so each id here needs a matching case.
		iv_self.setOnClickListener(new MyClickListener());
		iv_ach.setOnClickListener(new MyClickListener());
		iv_account.setOnClickListener(new MyClickListener());
		iv_suggest.setOnClickListener(new MyClickListener());
		iv_help.setOnClickListener(new MyClickListener());
		iv_check.setOnClickListener(new MyClickListener());
	}
	private class MyClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.setup_iv_self:
				goActivity(SetupSelfActivity.class);
				break;
			case R.id.setup_iv_achievement:
				AbToastUtil.showToast(SetUpActivity.this,"成就暂时不可用");
				break;
			case R.id.setup_iv_account:
				goActivity(SetupAccountActivity.class);
				break;
			case R.id.setup_iv_suggest:
				showSuggest();
				break;			
			case R.id.setup_iv_help:
				goActivity(UseHelpActivity.class);
				break;
			case R.id.setup_iv_check:
				// isChecking blocks a second check while one is running. The handler clears it
				// once the reply has been handled.
				if(!isChecking){
					AbToastUtil.showToast(SetUpActivity.this,"正在查询");
					// The network call runs off the main thread, and its result comes back only
					// through handler.
					new Thread(new Thread_Update()).start();
					isChecking = true;
				}
				break;
			default:
				break;
			}
		}
	}
	
	private void goActivity(Class<?> classname){
		Intent in = new Intent();
		in.setClass(this, classname);
		startActivity(in);
	}
	
	@Override
	public void Backfinsh() {
		finish();
	}
	
	//.显示反馈意见的输入框
	private void showSuggest(){
		View view = LayoutInflater.from(SetUpActivity.this).inflate(R.layout.ui_give_suggest, null);
		Button bt = (Button) view.findViewById(R.id.ui_give_suggest_bt_commit);
		final EditText et = (EditText) view.findViewById(R.id.ui_give_suggest_et_text);
		AbDialogUtil.showAlertDialog(view);
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				//. 向服务器提交反馈意见
				EmojiUtil.setRightInfo(et);
				// The text is read after EmojiUtil.setRightInfo has run on the field, so the
				// request sends the field content as it stands after that call.
				String text= et.getText().toString();
				// The dialog closes before the request is sent, so the outcome is reported only by
				// a toast.
				AbDialogUtil.removeDialog(SetUpActivity.this);
				AbRequestParams params = new AbRequestParams();
				params.put("content", text);
				String sessionId = UserUtil.getSessionId(SetUpActivity.this);
				params.put("sessionId", sessionId);
				AbHttpUtil.getInstance(SetUpActivity.this).post(UrlData.URL_GIVE_SUGGEST, params, new AbStringHttpResponseListener(){
					@Override
					public void onStart() {
					}
					@Override
					public void onFinish() {
						
					}
					@Override
					public void onFailure(int statusCode, String content,Throwable error) {
						// Shows the response body followed by the status code; for example, a 500
						// reply with body x shows xcode:500.
						AbToastUtil.showToast(SetUpActivity.this,	content + "code:"+statusCode);
					}
					@Override
					public void onSuccess(int statusCode, String content) {
						AbToastUtil.showToast(SetUpActivity.this,content);
					}
				});
			}
		});
	}
	
	/**
	 * The what value that Thread_Update sends and the handler checks.
	 */
	private final int CODE_UPDATE = 1;
	/**
	 * Written by the background thread before it sends CODE_UPDATE, then read on the main thread
	 * by the handler, checkJson and showCheck.
	 */
	private String result_update;
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == CODE_UPDATE){
				// A plain reply of ok means there is no newer version; any other reply is treated
				// as JSON that describes an update.
				if(result_update.equals("ok")){
					AbToastUtil.showToast(SetUpActivity.this, "您当前版本是最新版");
				}else{
					// checkJson checks only versionNum; showCheck parses the other fields itself.
					if(checkJson()){
						showCheck();
					}else{
						AbToastUtil.showToast(SetUpActivity.this, "检测更新失败");
					}
				}				
				// Cleared after each of the three outcomes, so the check button works again after
				// any reply.
				isChecking = false;
			}
		};
	};
	//.为了防止连续点击自动更新
	private boolean isChecking = false;
	private final class Thread_Update implements Runnable{
		@Override
		public void run() {
			List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
			// The current version is always sent as the fixed string 0.80.
			list.add(new BasicNameValuePair("version", "0.80"));
			result_update = GetPostUtil.getJsonConnection(UrlData.URL_GET_VERSION, list);
			// Although the log line comes after this send, handleMessage runs later on the main
			// thread, and result_update has already been assigned when the message is sent.
			handler.sendEmptyMessage(CODE_UPDATE);
			Log.i(tag,"版本更新结果："+ result_update);
		}		
	}
	
	private boolean checkJson(){
		// Becomes true only once versionNum is found; a parse error or a missing key leaves it
		// false.
		boolean canshow = false;
		try {
			JSONObject json = new JSONObject(result_update);
			json.getString("versionNum");
			canshow = true;
		} catch (JSONException e) {
		}
		return canshow;
	}
	//. 显示可以更新
	private void showCheck(){
		View mview = LayoutInflater.from(SetUpActivity.this).inflate(R.layout.ui_check_update, null);
		// The dialog is shown before its texts and listeners are set. If a key read below is
		// missing, the JSONException is only logged and the dialog stays open without them.
		AbDialogUtil.showAlertDialog(mview);

		RelativeLayout lv_no = (RelativeLayout) mview.findViewById(R.id.ui_check_lv_no);
		RelativeLayout lv_update = (RelativeLayout) mview.findViewById(R.id.ui_check_lv_update);
		TextView tv_date = (TextView) mview.findViewById(R.id.ui_check_tv_data);
		TextView tv_text = (TextView) mview.findViewById(R.id.ui_check_tv_text);
		TextView tv_version = (TextView) mview.findViewById(R.id.ui_check_tv_version);
		try {
			JSONObject json = new JSONObject(result_update);
			Log.i(tag,"json:"+json.toString());
			final String version = json.getString("versionNum");
			final String url = json.getString("downloadUrl");
			String time = json.getString("updateTime");
			String detail = json.getString("updateDetail");
			tv_version.setText(version);
			// Keeps only the first ten characters of updateTime, so that value must be at least
			// ten characters long.
			tv_date.setText(time.substring(0, 10));
			tv_text.setText(detail);
			lv_no.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AbDialogUtil.removeDialog(SetUpActivity.this);
					// Declining closes the dialog and passes false to UserUtil.setUpdateInfo.
					UserUtil.setUpdateInfo(SetUpActivity.this, false);
				}
			});
			lv_update.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {	
					//.执行版本更新
					AbToastUtil.showToast(SetUpActivity.this, "开始下载");
					// url is final so that this click handler can use the value read from the
					// JSON.
					downUrl(url);
					AbDialogUtil.removeDialog(SetUpActivity.this);
				}
			});
		} catch (JSONException e) {
			Log.i(tag,"处理更新异常");
		}	
	}
	
	public void downUrl(String url){
		Intent intent = new Intent();        
       // A VIEW intent with the URL as its data hands the link to whichever installed app handles
       // that URI.
       intent.setAction("android.intent.action.VIEW");    
       Uri content_url = Uri.parse(url);   
       Log.i(tag,"url:"+url);
       intent.setData(content_url);  
       startActivity(intent);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the call in onResume so that MobclickAgent records when this screen is left
		// and entered.
		MobclickAgent.onPause(getApplicationContext());
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(getApplicationContext());
	}
}
