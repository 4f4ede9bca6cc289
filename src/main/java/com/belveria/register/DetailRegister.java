/*
 * Collects a nickname, school and sex to finish signing up an account whose phone number and
 * password arrive as intent extras. Tapping finish runs two local checks, then a background thread
 * asks the server whether the nickname is taken. Its reply reaches the handler as message 1, which
 * either stops with a toast or starts a second thread that posts the registration. That thread's
 * reply comes back as message 2. Each worker thread stores its server reply in a field before
 * posting its message, so the main-thread handler reads each field only after the thread that set
 * it is done. The loading dialog stays up across both requests and is closed at the end of either
 * path.
 */
package com.belveria.register;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.ab.util.AbToastUtil;
import com.belveria.R;
import com.belveria.data.SchoolData;
import com.belveria.fragment.LoginAcitity;
import com.belveria.ui.LoadDialog;
import com.belveria.utils.GetPostUtil;
import com.belveria.utils.UrlData;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.message.BasicNameValuePair;

public class DetailRegister extends Activity {
	private ImageView iv_close, iv_boy, iv_girl, iv_finish, iv_icon_boy,
			iv_icon_girl;
	private EditText et_nickname, et_school;
	/**
	 * 0 until the user taps a sex image, then 1 for girl or 2 for boy; check_Message treats 0 as
	 * incomplete, and Thread_Register sends "girl" only for 1.
	 */
	private int check_sex;
	private String tag = "detail_register";
	//可以返回的数据
	private String result_nickname, result_register;
	/**
	 * Holds whichever request thread was started last; the handler reassigns it when it moves from
	 * the nickname check to registration.
	 */
	private Thread mythread;
	// 从注册传过来的信息
	private String phone_number, password, id_school;
	// dialog
	private LoadDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_detail);

		init();
		setEven();
	}

	private void init() {
		iv_close = (ImageView) findViewById(R.id.register_detail_close);
		iv_boy = (ImageView) findViewById(R.id.register_detail_iv_boy);
		iv_icon_boy = (ImageView) findViewById(R.id.register_detail_icon_boy);
		iv_icon_girl = (ImageView) findViewById(R.id.register_detail_icon_girl);
		iv_girl = (ImageView) findViewById(R.id.register_detail_iv_girl);
		iv_finish = (ImageView) findViewById(R.id.register_detail_iv_finish);
		et_nickname = (EditText) findViewById(R.id.register_detail_et_nickname);
		et_school = (EditText) findViewById(R.id.register_detail_et_school);
		// 获取数据
		Bundle bundle = getIntent().getExtras();
		// The launching intent is expected to carry "phone" and "password" extras, which are
		// forwarded unchanged in the registration request.
		phone_number = bundle.getString("phone");
		password = bundle.getString("password");
		check_sex = 0;
		// Stays empty until a school is picked from the dialog; check_Message looks at the school
		// text field, not at this id.
		id_school = "";

		dialog = new LoadDialog(DetailRegister.this, "正在注册",
				R.drawable.load);
	}

	private void setEven() {
		// 学校选择
		et_school.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The dialog lists SCHOOL_ID_NAME and takes the id from SCHOOL_ID_ID at the tapped
				// position, so the two arrays must stay aligned index for index.
				AlertDialog.Builder builder = new AlertDialog.Builder(DetailRegister.this)
						.setTitle("选择学校").setItems(SchoolData.SCHOOL_ID_NAME,
								new android.content.DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {
										id_school = SchoolData.SCHOOL_ID_ID[arg1];
										et_school
												.setText(SchoolData.SCHOOL_ID_NAME[arg1]);
										Log.i(tag, id_school + "");
									}
								});
				AlertDialog mydialog = builder.create();
				mydialog.show();
			}
		});
		// 性别选择
		iv_boy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// setSex only swaps the images and markers; check_sex is what the validation and
				// the request read.
				setSex(2);
				check_sex = 2;
			}
		});
		iv_girl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setSex(1);
				check_sex = 1;
			}
		});
		// 完成
		iv_finish.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// 验证信息
				if (check_Message()) {
					// Both checks show their own toast on failure, so nothing else is needed here;
					// the dialog is shown and the nickname lookup started only when both pass.
					if (check_NickName()) {
						// 验证过后再联网加载
						dialog.show();
						mythread = new Thread(new Thread_Check_NickName());
						mythread.start();
					}
				}
			}
		});
		// 关闭本界面
		iv_close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	// 处理
	Handler handler = new Handler() {
		// 子类必须重写Handler类的handleMessage方法
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Log.i(tag, result_nickname);
				// Only a reply of "True" means the nickname exists; any other reply is treated as
				// free and leads straight to registration while the loading dialog stays visible.
				if ("True".equals(result_nickname)) {
					setAnim(et_nickname);
					Toast.makeText(DetailRegister.this, "糟糕，此昵称被人捷足先登",
							Toast.LENGTH_SHORT).show();
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				} else {
					mythread = new Thread(new Thread_Register());
					mythread.start();
				}
				break;
			case 2:
				Log.i(tag, result_register);
				// The dialog is dismissed whether or not registration succeeded; on success the
				// login screen opens but this activity is not finished.
				if (judgeRegister()) {
					Intent i = new Intent();
					i.setClass(DetailRegister.this, LoginAcitity.class);
					startActivity(i);
				}
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 验证是否注册成功
	 * 
	 * @return
	 */
	private boolean judgeRegister() {
		boolean can_next = false;
		// Only the exact reply "True" counts as success; any other text shows the failure toast.
		if (result_register.equals("True")) {
			Toast.makeText(this, "恭喜啦，注册成功",
					Toast.LENGTH_SHORT).show();
			can_next = true;
		} else {
			Toast.makeText(this, "人品不好，注册失败了",
					Toast.LENGTH_SHORT).show();
		}
		return can_next;
	}

	/**
	 * ********* 验证昵称 **************
	 * 
	 * @return
	 */
	// 验证昵称
	private boolean check_NickName() {
		boolean can_register = false;
		String s = et_nickname.getText().toString();
		if (check_NickNameRight(s)) {
			setAnim(et_nickname);
			Toast.makeText(this, "昵称不是标准的哦",
					Toast.LENGTH_SHORT).show();
		} else {
			if (s.length() > 20) {
				Toast.makeText(this, "昵称太长了，我都记不住了",
						Toast.LENGTH_SHORT).show();
			} else {
				can_register = true;
			}
		}
		return can_register;
	}

	/**
	 * 逐个字符匹配昵称
	 * 
	 * @param str
	 * @return 每个字符都匹配时返回true
	 */
	private boolean check_NickNameRight(String str) {
		boolean is_ok = true;
		Pattern p = Pattern.compile("^Java.*");
		Matcher m;
		for (int i = 0; i < str.length(); i++) {
			m = p.matcher(str.charAt(i) + "");
			if (!m.matches()) {
				is_ok = false;
				break;
			}
		}
		return is_ok;
	}

	/**
	 * 验证信息是否填写完整
	 * 
	 * @return
	 */
	private boolean check_Message() {
		boolean can_next = false;
		String school = et_school.getText().toString();
		String nickname = et_nickname.getText().toString();
		// All three inputs must be set: a non-empty school text, a non-empty nickname and a chosen
		// sex.
		if (school.length() > 0 && nickname.length() > 0 && check_sex > 0) {
			// The nickname must be 2 to 8 characters drawn from ASCII letters, digits, CJK
			// characters U+4E00 to U+9FA5, underscore or dollar sign; for example "ab_1" passes,
			// while "a" or "a-b" fails.
			if (nickname.matches("^[A-Za-z0-9\u4e00-\u9fa5_$]{2,8}$")) {
				can_next = true;
			} else {
				AbToastUtil.showToast(this,
						"昵称必须为2~8字符，并且符号只允许\"_\"哦");
			}
		} else {
			Toast.makeText(this, "请填写完整的信息",
					Toast.LENGTH_SHORT).show();
		}
		return can_next;
	}

	/**
	 * ********* 处理性别的选择 **************
	 * 
	 * @param i
	 */
	private void setSex(int i) {
		// 设置性别界面
		if (i == 1) {
			// A value of 1 shows the girl as selected; any other value, including the 2 passed by
			// the boy listener, shows the boy as selected.
			iv_girl.setImageResource(R.drawable.register_detail_girl);
			iv_boy.setImageResource(R.drawable.register_detail_boy_no);
			iv_icon_boy.setVisibility(View.INVISIBLE);
			iv_icon_girl.setVisibility(View.VISIBLE);
		} else {
			iv_girl.setImageResource(R.drawable.register_detail_girl_no);
			iv_boy.setImageResource(R.drawable.register_detail_boy);
			iv_icon_boy.setVisibility(View.VISIBLE);
			iv_icon_girl.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 设置动画
	 * 
	 * @param et
	 */
	private void setAnim(EditText et) {
		// The same shake animation marks the nickname field when it is rejected locally or already
		// taken on the server.
		Animation shark = AnimationUtils.loadAnimation(this,
				R.anim.register_first_edit);
		et.startAnimation(shark);
	}

	/** ************** 联网加载（子线程） *********************** */
	/**
	 * 判断昵称是否已经存在
	 */
	private final class Thread_Check_NickName implements Runnable {
		public void run() {
			// The nickname is read from the field again at request time rather than carried over
			// from the earlier validation.
			String nickname = et_nickname.getText().toString();
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("nickName", nickname));
			result_nickname = GetPostUtil.getConnection(
					UrlData.URL_CHECK_NICKNAME, params);
			Message msg = handler.obtainMessage();
			msg.what = 1;
			handler.sendMessage(msg);
		}
	}

	private final class Thread_Register implements Runnable {
		public void run() {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			String name = et_nickname.getText().toString();
			String sex;
			if (check_sex == 1) {
				sex = "girl";
			} else {
				sex = "boy";
			}
			params.add(new BasicNameValuePair("phoneNumber", phone_number));
			params.add(new BasicNameValuePair("password", password));
			params.add(new BasicNameValuePair("schoolId_id", id_school + ""));
			params.add(new BasicNameValuePair("nickName", name));
			params.add(new BasicNameValuePair("sex", sex));
			// 日志中不记录密码
			List<BasicNameValuePair> logged = new ArrayList<BasicNameValuePair>(params);
			// Index 1 is the password only because of the order of the adds above; the copy leaves
			// the real request list intact, and reordering the adds would change which pair is
			// dropped from the log.
			logged.remove(1);
			Log.i(tag, "注册时填写的信息：" + logged.toString());
			result_register = GetPostUtil.getConnection(
					UrlData.URL_REGISTER, params);
			Message msg = handler.obtainMessage();
			msg.what = 2;
			handler.sendMessage(msg);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// onPause and onResume are paired so the analytics agent can time how long this screen is
		// shown.
		MobclickAgent.onPause(getApplicationContext());
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(getApplicationContext());
	}
}
