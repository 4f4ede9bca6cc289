/*
 * Runs the login screen: after a local check of phone and password, it signs in to the
 * EMChatManager chat SDK, and only if that succeeds does a background LoginThread post the
 * credentials to the app server. loginHandler, created on the main thread, joins the steps.
 * Message 1 carries the server reply to doInfo, and CODE_LOGIN_SDK carries the chat outcome, read
 * through the result_login flag set just before sending. A successful reply is stored in UserDB
 * and the "users" preferences, then MainActivity opens. An intent type of "be_out" also shows a
 * logged-out dialog on entry.
 */
package com.belveria.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ab.activity.AbActivity;
import com.ab.util.AbDialogUtil;
import com.ab.util.AbToastUtil;
import com.easemob.EMCallBack;
import com.easemob.EMError;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.belveria.R;
import com.belveria.data.UserDB;
import com.belveria.main.MainActivity;
import com.belveria.main.WelcomeActivity;
import com.belveria.register.ForgetActivityOne;
import com.belveria.ui.LoadDialog;
import com.belveria.utils.GetPostUtil;
import com.belveria.utils.UserUtil;
import com.belveria.utils.UrlData;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginAcitity extends AbActivity{
	private String TAG="login";
	private EditText et_phone,et_password;
	private TextView tv_forget,tv_rule;
	private ImageView iv_login,iv_close;
	private SharedPreferences shared;
	private LoadDialog dialog;
	/**
	 * Marks chat-login outcomes so the handler can tell them apart from what==1, which carries the
	 * server reply.
	 */
	private final int CODE_LOGIN_SDK=2;
	/**
	 * Written by the chat callback right before it sends CODE_LOGIN_SDK, so the handler sees the
	 * outcome of that login attempt.
	 */
	private boolean result_login;
	/**
	 * The server sends this or FAILED_NUMBER as the whole reply, not JSON, when it rejects the
	 * login; doInfo compares the full string.
	 */
	private final String FAILED_PASSWORD="passwordError";
	private final String FAILED_NUMBER="phoneNumberDoesNotExist";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		initId();
		setEven();
		Intent intent =getIntent();
		// A type of "be_out" means the screen was opened after a logout: the stored user id is
		// cleared and a notice dialog shown.
		String type=intent.getType();
		if(type!=null)
		{
			if(type.equals("be_out")){
				showLoginOut();
			}
		}
	}
	private void initId() {
		// The "users" file holds id and schoolId_id after a login, and the last typed phone
		// written in onStop.
		shared=getSharedPreferences("users", MODE_PRIVATE);
		et_phone=(EditText) findViewById(R.id.login_et_phone);
		et_password=(EditText) findViewById(R.id.login_et_password);
		iv_login=(ImageView) findViewById(R.id.login_iv_login);
		tv_forget=(TextView) findViewById(R.id.login_tv_forget);
		tv_rule=(TextView) findViewById(R.id.login_tv_userrule);
		iv_close=(ImageView) findViewById(R.id.login_iv_close);
	}
	Handler loginHandler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			if(msg.what==1)
			{
				// The dialog always exists here, because LoginThread is only started from the
				// login click, which creates it.
				dialog.dismiss();
				String info=msg.getData().getString("info");
				doInfo(info);
			}else if(msg.what==CODE_LOGIN_SDK)
			{
				if(result_login)
				{
					// The server login starts only after chat login succeeded; the loading dialog
					// stays up until its reply arrives as message 1.
					new Thread(new LoginThread()).start();
				}else{
					if(dialog.isShowing())
						dialog.dismiss();
					// Only two chat error codes get their own text; any other code shows the
					// generic cannot-reach-server toast.
					if(msg.arg1==EMError.INVALID_PASSWORD_USERNAME){
						AbToastUtil.showToast(LoginAcitity.this, "用户名或密码错误");
					}else if(msg.arg1==EMError.NONETWORK_ERROR){
						AbToastUtil.showToast(LoginAcitity.this, "当前网络不可用");
					}
					else{
						AbToastUtil.showToast(LoginAcitity.this, "无法连接服务器");
						}
				}
			}
		}
	};
	/**
	 * A rejection string only gets a toast. Otherwise the JSON keys are read in order, and a
	 * missing key throws at that point, so the account and password saved earlier stay stored
	 * while the database and preferences are left untouched.
	 */
	private void doInfo(String info) {
		if(info.equals(FAILED_PASSWORD)||info.equals(FAILED_NUMBER))
			{
			Toast.makeText(this, "登录名或密码错误！", Toast.LENGTH_SHORT).show();
			}
		else{	
		try {
			JSONObject json=new JSONObject(info);
			String nickName=json.getString("nickName");
			String schoolId_id=json.getString("schoolId_id");
			String id=json.getString("id");
			String phoneNumber=json.getString("phoneNumber");
			UserUtil.setAccount(this, phoneNumber);
			String pass=et_password.getText().toString();
			UserUtil.setPassword(this, pass);
			String  avatar=json.getString("userIdAvatar");
			String sessionId=json.getString("sessionId");
			String signature=json.getString("signature");
			String iscom=json.getString("isComplete");
			String level=json.getString("level");
			UserDB db=new UserDB(this.getApplicationContext());
			Log.i(TAG, "时间："+getNowTime()+"签名"+signature);
			// An existing row is updated without the phone number; a new row is added with it,
			// both stamped with the current time.
			if(db.isExist_User(id)){
				Log.i(TAG, "更新");
			db.update_User(nickName,avatar, schoolId_id,id, signature, sessionId, getNowTime(), iscom,level);
			}else{
				Log.i(TAG, "添加");
				db.add(nickName, schoolId_id, id, phoneNumber,avatar, sessionId, getNowTime(), signature,iscom,level);
			}	
			SharedPreferences.Editor edit=shared.edit();//登入成功，保存用户id和学校id
			edit.putString("id", id);
			edit.putString("schoolId_id", schoolId_id);
			edit.commit();
			Log.i(TAG,"添加到了share:id: "+id+"|| schoolid: "+schoolId_id);
			// Sets the keep-login flag once the user row and preference ids are saved, then opens
			// the main screen.
			UserUtil.setKeepLogin(this, true);
			startActivity(new Intent().setClass(getApplicationContext(), MainActivity.class));
		} catch (JSONException e) {
			Toast.makeText(this, "服务器返回的信息失败", Toast.LENGTH_SHORT).show();;
		}
		}
		
	}
	private void setEven() {
		iv_login.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Nothing is sent and no dialog appears unless the local check passes.
				if(judgeLoginInfo())
				{
					dialog=new LoadDialog(LoginAcitity.this, "正在登陆", R.drawable.load);
					dialog.show();
					loginHuanxin();
				}
				
			}
		});
		iv_close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				//点叉后，返回welcome页面
				LoginAcitity.this.finish();
				Intent intent=new Intent(LoginAcitity.this,WelcomeActivity.class);
				// CLEAR_TOP returns to a WelcomeActivity already in the back stack, closing the
				// activities above it.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);		
					
			}
		});
		tv_forget.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent(LoginAcitity.this,ForgetActivityOne.class);
				startActivity(intent);
			}
		});
		//用户协议
		tv_rule.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				showProtocol();
				
			}
		});
	}
	/**
	 * Saves whatever is in the phone field, even empty, each time the screen stops.
	 */
	protected void onStop() {
		SharedPreferences.Editor editor=shared.edit();
		editor.putString("phone", et_phone.getText().toString());
		editor.commit();
		super.onStop();
	}
	/**
	 * The phone only needs to be non-empty. The password must be 6 to 16 characters: 5 fails, 6
	 * and 16 pass, 17 fails.
	 */
	private boolean judgeLoginInfo() {
		boolean toHttp=false;
		String phone=et_phone.getText().toString();
		String password=et_password.getText().toString();
		if(phone.length()>0)
		{
			if(password.length()>5&&password.length()<17){
				toHttp=true;
			}else{
				AbToastUtil.showToast(LoginAcitity.this, "密码长度必须在6~14之间");
			}
		}else{
			Toast.makeText(this, "手机号码输入有误", Toast.LENGTH_SHORT).show();
		}
		return toHttp;
	}
	private String  getNowTime() {
		Date date=new Date();
		// Gives a string such as yyyy-MM-dd HH:mm:ss, used as the login time stored in UserDB.
		SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String time=format.format(date);
		return time;
	}
	/**
	 * Reads the fields as typed, with no trimming, and posts them as phoneNumber and password.
	 */
	final class LoginThread implements Runnable{
		@Override
		public void run() {
			String url=UrlData.URL_LOGIN;
			String phone=et_phone.getText().toString();
			String password=et_password.getText().toString();
			List<BasicNameValuePair> pragm=new ArrayList<BasicNameValuePair>();
			pragm.add(new BasicNameValuePair("phoneNumber", phone));
			pragm.add(new BasicNameValuePair("password", password));
			// The reply comes back to the main thread as message 1, under the "info" bundle key.
			String info=GetPostUtil.getLoginConnection(url, pragm);
			Message msg=new Message();
			msg.what=1;
			Bundle bundle=new Bundle();
			bundle.putString("info", info);
			msg.setData(bundle);
			loginHandler.sendMessage(msg);
			}}
	private void loginHuanxin(){
		// Both values are trimmed here, so surrounding spaces do not reach the chat login.
		String username =et_phone.getText().toString().trim();
		String pwd = et_password.getText().toString().trim();
		EMChatManager.getInstance().login(username, pwd, new EMCallBack() {
			@Override
			public void onSuccess() {
				// Success is handled on the UI thread: groups and conversations load before the
				// handler is told to start the server login.
				runOnUiThread(new Runnable() {
					public void run() {
						//提前加载好所有的群组和会话
						EMGroupManager.getInstance().loadAllGroups();
						EMChatManager.getInstance().loadAllConversations();
						result_login=true;
						loginHandler.sendEmptyMessage(CODE_LOGIN_SDK);
					}
				});
			}
			@Override
			public void onProgress(int progress, String status) {
			}

			@Override
			public void onError(final int code, final String message) {
				// The error path posts straight from the callback thread, with the SDK error code
				// in arg1 for the handler to map to a toast.
				result_login=false;
			
				Message msg=new Message();
				msg.what=CODE_LOGIN_SDK;
				msg.arg1=code;
				loginHandler.sendMessage(msg);
			}
		});
	}
	private void showLoginOut() {
		// Clears the saved user id by setting it to an empty string before the notice is shown.
		UserUtil.setUserId(LoginAcitity.this, "");
		View view= LayoutInflater.from(this).inflate(R.layout.ui_login_out, null);
		Button bt=(Button) view.findViewById(R.id.login_out);
		bt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AbDialogUtil.removeDialog(LoginAcitity.this);					
			}
		});
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Margins are in pixels, 40 on each side, so the dialog's inset varies with screen
		// density.
		params.setMargins(40, 0, 40, 0);
		view.setLayoutParams(params);
		AbDialogUtil.showDialog(view);
	}
	private void showProtocol() {
		View view=LayoutInflater.from(this).inflate(R.layout.ui_protocol, null);
		ImageView iv=(ImageView) view.findViewById(R.id.ui_show_protocol_iv);
		TextView tv=(TextView) view.findViewById(R.id.ui_show_protocol_tv);
		AbDialogUtil.showAlertDialog(view);
		tv.setText(R.string.protocol);
		iv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {			
				AbDialogUtil.removeDialog(LoginAcitity.this);
			}
		});
	}
	
	/**
	 * Back does not run the default handling; it goes to WelcomeActivity with CLEAR_TOP, like the
	 * close icon.
	 */
	@Override
	public void onBackPressed() {
		Intent intent=new Intent(this,WelcomeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(getApplicationContext());
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(getApplicationContext());
	}
}
