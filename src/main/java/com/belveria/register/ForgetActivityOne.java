/*
 * Handles the first step of password recovery. The user requests a verification code for a phone
 * number, then submits the phone and code for the server to check; on success the phone number is
 * passed to the reset screen. Each network call runs on its own thread, stores its reply in a
 * field and posts a message code to the shared handler, which updates the views on the main
 * thread. A 60-second countdown in getCodeTime, ticked by a separate thread, blocks further code
 * requests; when it reaches zero, the handler re-enables the button and ends the ticker by setting
 * canGetCode.
 */
package com.belveria.register;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ab.util.AbToastUtil;
import com.belveria.R;
import com.belveria.utils.EmojiUtil;
import com.belveria.utils.GetPostUtil;
import com.belveria.utils.UrlData;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * 忘记密码第一步：
 * 获取验证码并提交到服务器验证，
 * 验证通过后进入重新设置密码界面
 *
 */
public class ForgetActivityOne extends Activity {
	private ImageView iv_back, iv_next, iv_getcode;
	private EditText et_phone, et_code;
	private TextView tv_time;
	/**
	 * True when no countdown thread is running; it is set false when one starts and back to true
	 * by the handler once the count hits zero, which is the ticker's exit condition.
	 */
	private boolean canGetCode = true;
	private String result_next, result_getcode;
	private String tag = "forget1";
	/**
	 * Seconds left before another code may be requested; 0 means a request is allowed.
	 */
	private int getCodeTime = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_one);
		
		initView();
		setEven();
	}
	
	private void initView(){
		iv_back = (ImageView) findViewById(R.id.forget_one_iv_back);
		iv_next = (ImageView) findViewById(R.id.forget_one_iv_next);
		iv_getcode = (ImageView) findViewById(R.id.forget_one_iv_getcode);
		et_phone = (EditText) findViewById(R.id.forget_one_et_phone);
		et_code = (EditText) findViewById(R.id.forget_one_et_code);
		tv_time = (TextView) findViewById(R.id.forget_one_tv_time);
	}
	
	private void setEven(){
		iv_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		iv_next.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(judgeInput())
					new Thread(new Thread_Next()).start();;
			}
		});
		iv_getcode.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(checkPhone()){
					// A nonzero count means a countdown is in progress, so taps during those 60
					// seconds do nothing.
					if(getCodeTime == 0){
						//向手机发送验证码
						new Thread(new Thread_GetCode()).start();
						getCodeTime = 60;
						//设置验证码不能点
						if(canGetCode){
							canGetCode = false;
							new Thread(new Thread_SetTime()).start();
						}
					}
				}
			}
		});
	}
	
	private boolean judgeInput(){
		boolean can_next = false;
		String code = et_code.getText().toString();
		String phone = et_phone.getText().toString();
		// Emoji are stripped and written back into both fields before the checks, so the user sees
		// and submits the filtered text.
		et_code.setText(EmojiUtil.filterEmoji(code));
		et_phone.setText(EmojiUtil.filterEmoji(phone));
		code = et_code.getText().toString();
		phone = et_phone.getText().toString();
		// Only length is checked: any phone text of 11 or more characters and any non-empty code
		// pass.
		if(code.length() == 0 || phone.length() < 11){
			AbToastUtil.showToast(ForgetActivityOne.this, "输入的手机号码或验证码不完整");
		}else{
			can_next = true;
		}
		return can_next;
	}
	
	/**
	 * 验证手机是否符合要求
	 * @return
	 */
	private boolean checkPhone(){
		boolean can_go = true;
		String phone = et_phone.getText().toString();
		et_phone.setText(EmojiUtil.filterEmoji(phone));
		if(et_phone.getText().toString().length() < 11){
			AbToastUtil.showToast(ForgetActivityOne.this, "手机号输入不完整");
			can_go = false;
		}
		return can_go;
	}
	
	/**设置时间*/
	private class Thread_SetTime implements Runnable{
		@Override
		public void run() {
			while(!canGetCode){
				try {
					Thread.sleep(1000);
					if(getCodeTime > 0)// 已归零（倒计时结束或验证通过）时不再减，按钮才能再次获取
						getCodeTime--;
					// A tick is posted every second, even at zero, so the handler sees a count of
					// 0, sets canGetCode and thereby ends this loop on its next check.
					handler.sendEmptyMessage(CODE_SET_TIME);
				} catch (InterruptedException e) {
					
				}
			}
		}
	}
	
	/**发送验证码*/
	private class Thread_GetCode implements Runnable{

		@Override
		public void run() {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("phoneNumber", et_phone.getText().toString()));
			result_getcode = GetPostUtil.getConnection(UrlData.URL_GET_Code, params);
			Log.i(tag, "获取验证码："+params.toString()+" || result:"+result_getcode);
			handler.sendEmptyMessage(CODE_GETCODE);
		}
		
	}
	
	/**有效性验证*/
	private class Thread_Next implements Runnable{

		@Override
		public void run() {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("phoneNumber", et_phone.getText().toString()));
			params.add(new BasicNameValuePair("verifyCode", et_code.getText().toString()));
			result_next = GetPostUtil.getConnection(UrlData.URL_CHECK_CODE, params);
			handler.sendEmptyMessage(CODE_NEXT);
		}
		
	}
	
	private final int CODE_GETCODE = 1;
	private final int CODE_NEXT = 2;
	private final int CODE_SET_TIME = 3;
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == CODE_GETCODE){
				//发送验证码
				if(result_getcode.equals("True")){
					AbToastUtil.showToast(ForgetActivityOne.this, "发送验证码成功");
				}else{
					AbToastUtil.showToast(ForgetActivityOne.this, "发送失败，请确认输入的信息");
				}
				// The countdown text and the button image switch whether or not sending succeeded.
				tv_time.setVisibility(View.VISIBLE);
				iv_getcode.setImageResource(R.drawable.register_first_time);
			}else if(msg.what == CODE_NEXT){
				//点击下一步，如果返回正确则跳转到修改密码界面，否则提示出错
				if(result_next.equals("True")){
					// Zeroing the count lets the next tick re-enable the code button while the
					// user is on the next screen.
					getCodeTime = 0;
					Intent i = new Intent(ForgetActivityOne.this, ForgetTwoActivity.class);
					i.putExtra("phoneNumber", et_phone.getText().toString());
					startActivity(i);
				}else{
					AbToastUtil.showToast(ForgetActivityOne.this, "验证码输入错误，请重试");
				}
			}else if(msg.what == CODE_SET_TIME){
				//设置验证码
				if(getCodeTime == 0){
					canGetCode = true;
					tv_time.setVisibility(View.GONE);
					iv_getcode.setImageResource(R.drawable.register_first_receive);
				}else{
					tv_time.setText(getCodeTime+"");
				}
				
			}
		}
	};
}
