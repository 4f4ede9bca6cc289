/*
 * Shows the welcome screen, whose two image buttons open the login screen and the registration
 * screen. Back presses go through a two-step exit. The first press shows a toast, sets a static
 * flag and posts a delayed message that clears the flag after 2000 ms. A second press inside that
 * window launches the home screen and kills the app's own process. Pause and resume are reported
 * to the analytics agent.
 */
package com.belveria.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.belveria.R;
import com.belveria.fragment.LoginAcitity;
import com.belveria.register.Register;
import com.umeng.analytics.MobclickAgent;

public class WelcomeActivity extends Activity {
	private ImageView iv_login;
	private ImageView iv_resister;
	/**
	 * Static, so every instance shares it. It is true only during the two-second window after a
	 * first back press.
	 */
	private static boolean isExit = false;

	/**
	 * Any message clears the flag. The only one sent is the delayed message from exit(), so its
	 * `what` value is not checked.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			isExit = false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		
		iv_login = (ImageView) findViewById(R.id.welcome_iv_login);
		iv_resister = (ImageView) findViewById(R.id.welcome_iv_resister);
		setEven();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// The back key never reaches the superclass handler; exit() decides what happens instead.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			result = false;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	private void exit() {
		if (!isExit) {
			isExit = true;
			Toast.makeText(getApplicationContext(), "在按一次退出", Toast.LENGTH_SHORT)
					.show();
			// 利用handler延迟发送更改状态信息
			handler.sendEmptyMessageDelayed(1, 2000);
		} else {
			// A home intent is started before the process is killed, so the launcher is in front
			// when the app disappears.
			Intent home = new Intent(Intent.ACTION_MAIN);
			home.addCategory(Intent.CATEGORY_HOME);
			startActivity(home);
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	private void setEven() {
		iv_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The welcome screen is finished before login opens, so it is not left on the back
				// stack. The register click below does not finish, so going back from registration
				// returns here.
				finish();
				startActivity(new Intent().setClass(WelcomeActivity.this,
						LoginAcitity.class));
			}
		});
		iv_resister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent().setClass(WelcomeActivity.this,
						Register.class));
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this.getApplicationContext());
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this.getApplicationContext());
	}

}
