/*
 * Runs a sign-up screen that checks a phone number with the server, requests a verification code
 * for it, counts down before another request is allowed, and then hands the phone and password to
 * DetailRegister. Worker threads make the HTTP posts through GetPostUtil, store the replies in
 * fields and post messages to the handler, which picks the next step on the UI thread. The
 * can_getcode flag is shared by all of them: clearing it locks the receive button and keeps the
 * countdown looping, and setting it again unlocks the button and ends the countdown.
 */
package com.belveria.register;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ab.activity.AbActivity;
import com.ab.util.AbDialogUtil;
import com.ab.util.AbToastUtil;
import com.belveria.R;
import com.belveria.utils.GetPostUtil;
import com.belveria.utils.UrlData;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/** 
* 快速注册 
*/
public class Register extends AbActivity{
	private String tag = "register";
	private boolean can_getcode;//是否可以获取验证码
	private int time_now;//验证码时间
	private Thread TimeThread,Mythread;//线程
	/**
	 * info_result holds the reply to the registration check, phone_code holds the reply that a
	 * typed code must equal, and code_phone holds the number the code was requested for.
	 */
	private String info_result,phone_code,code_phone;
	private ImageView iv_close,iv_next,iv_receive;
	private EditText et_phone,et_pass,et_repass,et_code;
	private TextView tv_agree,tv_time;
	private final int CODE_CHECK = 1,CODE_NEXT = 2,CODE_TIME = 3;
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may change the views.
	 */
	Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        	Intent intent;
        	Bundle bundle;
        	String phone,pass;
            switch (msg.what) {              
            case CODE_CHECK://监测手机号里是否存在
            	// Setting can_getcode back to true also ends the loop in Thread_Time at its next
            	// check, so a taken number frees the receive button at once.
            	if(info_result.equals("True")){//手机号已经注册
            		can_getcode = true;
            		tv_time.setText("");
            		setAnim(et_phone);
            		iv_receive.setImageResource(R.drawable.register_first_receive);//去掉正在获取的图标
            		Toast.makeText(getApplicationContext(),"手机号已被注册", Toast.LENGTH_SHORT).show();
            	}else{//手机号未注册
            		Log.i(tag, "手机号符合标准");
            		// arg1 is the type given to Thread_CheckPhone: 2 comes from the next button, 1
            		// from the receive button.
            		if(msg.arg1 == 2){
            			phone = et_phone.getText().toString();
                		pass = et_pass.getText().toString();
                		/*********跳转*********/
                		intent = new Intent();
                		bundle = new Bundle();
                		bundle.putString("phone", phone);
                		bundle.putString("password", pass);
                		intent.putExtras(bundle);
                		intent.setClass(Register.this, DetailRegister.class);
                		startActivity(intent);
                		can_getcode = true;//保持可点击状态
            		}else if(msg.arg1 == 1){
            			Log.i(tag, "单纯的获取验证码");
            			can_getcode = false;//表示不可点击
            			// The next button goes on only while the phone field still holds exactly
            			// this text.
            			code_phone = et_phone.getText().toString();
            			new Thread(new Thread_GetCode()).start();
            		}
            	}
                break; 
            case CODE_TIME://计时
            	// Thread_Time decrements before each message, so the label shows 59, 58 and so on
            	// down to 1; the message that brings it to 0 ends the wait.
            	if(time_now > 0){
            		tv_time.setText(time_now+"");
            	}else{//说明时间到
        			can_getcode = true;
        			tv_time.setText("");
        			iv_receive.setImageResource(R.drawable.register_first_receive);//去掉正在获取的图标
        		}
            	break;
            }
    }};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		init();
		setEven();
	}
	/**
	 * @描述：初始化变量
	 */
	private void init() {
		iv_close = (ImageView) findViewById(R.id.register_first_iv_close);
		iv_next = (ImageView) findViewById(R.id.register_first_iv_next);
		iv_receive = (ImageView) findViewById(R.id.register_first_iv_receive);
		
		et_phone = (EditText) findViewById(R.id.register_first_et_phone);
		et_pass = (EditText) findViewById(R.id.register_first_et_pass);
		et_repass = (EditText) findViewById(R.id.register_first_et_repass);
		et_code = (EditText) findViewById(R.id.register_first_et_code);
		
		tv_agree = (TextView) findViewById(R.id.register_first_tv_agree);
		tv_time = (TextView) findViewById(R.id.register_first_tv_time);
		
		// An empty code_phone is what the next button reads as "no code requested yet".
		info_result = null;
		can_getcode = true;
		code_phone = "";
	}
	/**
	 * @描述：按钮等响应事件
	 */
	private void setEven() {
		iv_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		iv_receive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(can_getcode){
					String phone = et_phone.getText().toString();
					if(judgePhoneNumber(phone)){
						Log.i(tag, "检查手机号码："+phone);
						can_getcode = false;//表示不可点击
						// A timer thread that has not yet seen the last reset goes on, so the count
						// restarts here too.
						time_now = 60;
						iv_receive.setImageResource(R.drawable.register_first_time);//表示正在获取
						// Only one countdown thread runs at a time; Thread_Time clears this field
						// when its loop ends, so a later click starts a new one.
						if(TimeThread == null){
							TimeThread = new Thread(new Thread_Time());
							TimeThread.start();
						}
						Mythread = new Thread(new Thread_CheckPhone(1));
						Mythread.start();//开启线程
					}
				}
			}
		});
		iv_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String pass = et_pass.getText().toString();
				String repass = et_repass.getText().toString();
				String code = et_code.getText().toString();
				String phone = et_phone.getText().toString();
				// The checks run in order: a code must have been requested, and for the number now
				// in the field, before phone, passwords and code are validated.
				if(code_phone.length()>0){
					if(code_phone.equals(phone)){
						if(judgePhoneNumber(phone) && judgePassword(pass,repass) && judgeCode(code)){
							// The number is checked again before moving on; type 2 tells the
							// handler to open DetailRegister if it is still free.
							new Thread(new Thread_CheckPhone(2)).start();
						}
					}else{
						AbToastUtil.showToast(Register.this, "此验证码不是输入的手机号的");
					}
				}else{
					AbToastUtil.showToast(Register.this, "您还没获取验证呢");
				}
			}
		});
		tv_agree.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				showProtocol();
			}
		});
	}
	/**
	 * @描述：判断手机号是否正确
	 * @param phone：手机号
	 * @return
	 */
	private boolean judgePhoneNumber(String phone) {
		String telephone;
		// Only the trimmed length is tested, so any 11 characters pass; an empty field and any
		// other length each show their own toast and return false.
		telephone = phone.trim();
		boolean flag = false;
		if (telephone.length() == 0) {
			Toast.makeText(getApplicationContext(), "手机号不能为空",Toast.LENGTH_SHORT).show();
		} else if (telephone.length() == 11) {
			flag = true;
		} else {
			Toast.makeText(getApplicationContext(), "手机号格式不正确",Toast.LENGTH_SHORT).show();
			setAnim(et_phone);
		}
		return flag;
	}
	/**
	 * @描述：判断密码是否正确
	 * @param pass
	 * @param repass
	 * @return
	 */
	private boolean judgePassword(String pass,String repass) {
		boolean flag = false;
		if(pass.equals(repass)){
			if(pass.length()>0 && repass.length()>0){
				// Matching entries pass when they are 6 to 16 characters long; for example, 5
				// characters fail here and 6 pass.
				if(pass.length()>5 && pass.length()<17){
					flag = true;
				}else{
					AbToastUtil.showToast(this, "密码长度必须在6~14之间");
				}
			}else{
				Toast.makeText(getApplicationContext(), "请输入完整的密码",Toast.LENGTH_SHORT).show();
			}
		}else{//两次输入不一样
			setAnim(et_repass);
			Toast.makeText(getApplicationContext(), "两次输入密码不同",Toast.LENGTH_SHORT).show();
		}
		return flag;
	}
	private boolean judgeCode(String code) {
		boolean flag = false;
		// phone_code stays null until the code request returns, and equals(null) is false, so a
		// code typed before the reply arrives is rejected like a wrong one.
		if(code.length() == 6 && code.equals(phone_code)){
			flag = true;
		}else{
			Toast.makeText(getApplicationContext(), "验证码不正确",Toast.LENGTH_SHORT).show();
		}
		return flag;
	}
	/**
	 * @描述：给输入框添加动画
	 * @param view：表示为输入框
	 */
	private void setAnim(EditText view) {
		Animation shake_anim = AnimationUtils.loadAnimation(this, R.anim.register_first_edit);
		view.startAnimation(shake_anim);//开始动画
	}
	/**
	 * @描述：查看注册协议
	 */
	private void showProtocol(){
		View view = LayoutInflater.from(this).inflate(R.layout.ui_protocol, null);
		ImageView iv = (ImageView)view.findViewById(R.id.ui_show_protocol_iv);
		TextView tv = (TextView) view.findViewById(R.id.ui_show_protocol_tv);
		AbDialogUtil.showAlertDialog(view);//显示布局
		tv.setText(R.string.protocol);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AbDialogUtil.removeDialog(Register.this);
			}
		});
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
	/**
	 * @描述：验证码倒计时
	 */
	final class Thread_Time implements Runnable {
		public void run() {
			// Starts each run at 60 and steps once a second while can_getcode is false; the
			// handler, not this loop, decides when time is up.
			time_now = 60;
			while (!can_getcode) {
				time_now--;
				handler.sendEmptyMessage(CODE_TIME);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
			TimeThread = null;// 释放线程
		}
	}
	/** 
	 * 判断手机号是否已经被注册 
	 */
	final class Thread_CheckPhone implements Runnable{
		private int type;
		public Thread_CheckPhone(int type){
			this.type = type;
		}
		public void run(){
			// Sends the text as typed, without the trim that judgePhoneNumber applies.
			String phone = et_phone.getText().toString();
			String url = UrlData.URL_CHECK_PHONE;
			List<BasicNameValuePair> parameters = new ArrayList<>();//post数据
			parameters.add(new BasicNameValuePair("phoneNumber",phone));
			// The reply goes into a field, not into the message; the handler reads it when
			// CODE_CHECK arrives.
			info_result = GetPostUtil.getConnection(url, parameters);//post获取信息
			Log.i(tag, "获取验证手机号码的结果："+info_result+"类型："+type);//True表示已经被注册
			Message msg = new Message();
			msg.what = CODE_CHECK;
			msg.arg1 = type;
			handler.sendMessage(msg);
		}
	}
	/**
	 * @描述：获取验证码
	 */
    private class Thread_GetCode implements Runnable{
		@Override
		public void run() {
			String url;
			url=UrlData.URL_GET_CODE;
			List<BasicNameValuePair> parameters=new ArrayList<>();
			parameters.add(new BasicNameValuePair("phoneNumber", et_phone.getText().toString().trim()));
			// No message follows, so judgeCode sees the new value only after this assignment has
			// run.
			phone_code =GetPostUtil.getConnection(url, parameters);
			Log.i(tag, "验证码已获取");
		}
    }
}
