/*
 * Runs a sign-up screen without a verification code. It checks the phone number and the two
 * password entries locally, asks the server on a worker thread whether the number is already
 * registered, and, if it is not, opens DetailRegister with the phone and password as extras. The
 * worker stores the reply in a field and posts a message, and the handler acts on it on the UI
 * thread.
 */
package com.belveria.register;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
* 无验证码的注册 
*/
public class RegisterNoCode extends AbActivity{
	/**
	 * Reply to the registration check, written by the worker and read by the handler; the string
	 * "True" means the number is taken.
	 */
	private String info_result;
	private ImageView iv_close,iv_next;
	private EditText et_phone,et_pass,et_repass;
	private TextView tv_agree;
	/**
	 * Message.what value that tells the handler the check has finished.
	 */
	private final int CODE_CHECK = 3;
	/**
	 * Created on the main thread, so the toast and the activity start happen there.
	 */
	Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        	Intent intent;
        	Bundle bundle;
        	String phone,pass;
            switch (msg.what) {              
            case CODE_CHECK://监测手机号里是否存在
            	// Any reply other than "True" counts as free and leads on to the next screen.
            	if(info_result.equals("True")){//手机号已经注册
            		AbToastUtil.showToast(RegisterNoCode.this, "此手机号已被注册，请重新输入");
            	}else{//手机号未注册
            		/*********跳转*********/
            		phone = et_phone.getText().toString();
            		// The fields are read again here, when the reply arrives, so the extras carry
            		// whatever the fields hold at that moment.
            		pass = et_pass.getText().toString();
            		intent = new Intent();
            		bundle = new Bundle();
            		bundle.putString("phone", phone);
            		bundle.putString("password", pass);
            		intent.putExtras(bundle);
            		intent.setClass(RegisterNoCode.this, DetailRegister.class);
            		startActivity(intent);
            	}
                break; 
            }
    }};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_nocode);
		init();
		setEven();
	}
	/**
	 * @描述：初始化变量
	 */
	private void init() {
		iv_close = (ImageView) findViewById(R.id.register_first_iv_close);
		iv_next = (ImageView) findViewById(R.id.register_first_iv_next);
		
		et_phone = (EditText) findViewById(R.id.register_first_et_phone);
		et_pass = (EditText) findViewById(R.id.register_first_et_pass);
		et_repass = (EditText) findViewById(R.id.register_first_et_repass);
		
		tv_agree = (TextView) findViewById(R.id.register_first_tv_agree);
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
		iv_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String pass = et_pass.getText().toString();
				String repass = et_repass.getText().toString();
				String phone = et_phone.getText().toString();
				// The && order stops at the first failure, so only one toast shows at a time and
				// the server is asked only when both checks pass.
				if(judgePhoneNumber(phone) && judgePassword(pass,repass)){
					new Thread(new Thread_CheckPhone()).start();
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
		// Only the trimmed length counts: any 11 characters pass, and the empty case gets its own
		// message.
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
				// Matching entries pass at 6 to 16 characters; 5 fails, 16 passes, and 17 fails.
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
				AbDialogUtil.removeDialog(RegisterNoCode.this);
			}
		});
	}
	@Override
	protected void onPause() {
		super.onPause();
		 // Reports this screen's pause and resume to the analytics SDK, paired with the call in
		 // onResume.
		 MobclickAgent.onPause(getApplicationContext());
	}
	@Override
	protected void onResume() {
		super.onResume();
		 MobclickAgent.onResume(getApplicationContext());
	}
	/** 
	 * 判断手机号是否已经被注册 
	 */
	final class Thread_CheckPhone implements Runnable{
		public void run(){
			String phone = et_phone.getText().toString();
			String url = UrlData.URL_CHECK_PHONE;
			List<BasicNameValuePair> parameters = new ArrayList<>();//post数据
			parameters.add(new BasicNameValuePair("phoneNumber",phone));
			// The phone text is sent untrimmed, even though the local check trimmed it.
			info_result = GetPostUtil.getConnection(url, parameters);//post获取信息
			Message msg = new Message();
			msg.what = CODE_CHECK;
			handler.sendMessage(msg);
		}
	}
}
