/*
 * Handles the second step of password recovery. It takes the phone number passed from the first
 * step, checks that the two entered passwords match, and sends the new password to the server on a
 * background thread. That thread stores the reply and posts CODE_COMMIT; the handler closes the
 * screen on "timeOut" and opens login on any other reply.
 */
package com.belveria.register;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.ab.util.AbToastUtil;
import com.belveria.R;
import com.belveria.fragment.LoginAcitity;
import com.belveria.utils.EmojiUtil;
import com.belveria.utils.GetPostUtil;
import com.belveria.utils.UrlData;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * 重置密码
 *
 */
public class ForgetTwoActivity extends Activity {
	private EditText et_pw, et_repw;
	private ImageView iv_commit, iv_back;
	private String phoneNumber;
	private String result_commit;
	private final int CODE_COMMIT = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_two);
		
		initView();
		setEven();
		// getData runs after the listeners are attached, but clicks are handled on the main thread
		// only after onCreate returns, so phoneNumber is set before any commit.
		getData();
	}
	
	private void getData(){
		// Requires the "phoneNumber" extra that ForgetActivityOne puts on its intent.
		phoneNumber = getIntent().getExtras().getString("phoneNumber");
	}

	private void initView(){
		et_pw = (EditText) findViewById(R.id.forget_two_et_pw);
		et_repw = (EditText) findViewById(R.id.forget_two_et_repw);
		iv_commit = (ImageView) findViewById(R.id.forget_two_iv_commit);
		iv_back = (ImageView) findViewById(R.id.forget_two_iv_back);
	}
	
	private void setEven(){
		iv_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		iv_commit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//验证两次密码是否正确
				if(checkPwd()){
					//联网修改密码
					new Thread(new Thread_Commit()).start();
				}
			}
		});
	}
	
	/**
	 * 检测输入的两个密码是否正确
	 * @return
	 */
	private boolean checkPwd(){
		boolean can_go = false;
		String pwd = et_pw.getText().toString();
		String repwd = et_repw.getText().toString();
		// Checks run in order: both fields filled, no emoji in either, then exact equality; only
		// the first failing check shows a toast.
		if(pwd.length() == 0 || repwd.length() == 0){
			AbToastUtil.showToast(ForgetTwoActivity.this, "请输入完整信息");
		}else if(EmojiUtil.containsEmoji(pwd) || EmojiUtil.containsEmoji(repwd)){
			AbToastUtil.showToast(ForgetTwoActivity.this, "输入的信息不规范");
		}else{
			if(!pwd.equals(repwd)){
				AbToastUtil.showToast(ForgetTwoActivity.this, "密码不一致哦");
			}else{
				can_go = true;
			}
		}
		return can_go;
	}
	
	/**
	 * 更改密码
	 */
	private class Thread_Commit implements Runnable{

		@Override
		public void run() {
			// Only the first field is sent, because checkPwd has already required it to equal the
			// second.
			String pwd = et_pw.getText().toString();
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("phoneNumber", phoneNumber));
			params.add(new BasicNameValuePair("newPwd", pwd));
			result_commit = GetPostUtil.getConnection(UrlData.URL_SET_PASSWORD, params);
			handler.sendEmptyMessage(CODE_COMMIT);
		}
		
	}
	
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == CODE_COMMIT){
				//超时则关闭本界面，其余情况跳转到登录界面
				if(result_commit.equals("timeOut")){
					AbToastUtil.showToast(ForgetTwoActivity.this, "操作超时了,请重新获取验证码");
					finish();
				}else if(result_commit.equals("ok")){
					AbToastUtil.showToast(ForgetTwoActivity.this, "修改密码成功");
					Intent i = new Intent(ForgetTwoActivity.this, LoginAcitity.class);
					startActivity(i);
				}else{
					AbToastUtil.showToast(ForgetTwoActivity.this, "发生未知错误");
					Intent i = new Intent(ForgetTwoActivity.this, LoginAcitity.class);
					startActivity(i);
				}
			}
		}
	};
}
