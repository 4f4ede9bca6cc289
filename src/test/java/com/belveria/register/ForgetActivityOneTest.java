/*
 * Tests of the two-step password reset against the stub server. The server writes the reset SMS to
 * its log instead of sending it, and the log rule captures that output. requestCode fills in the
 * phone, asks for a code, and reads the six digits back with a regex once the countdown shows. A
 * correct code leads to step two, which sets the new password. Windows are closed after each test
 * because the countdown keeps running.
 */
package com.belveria.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.belveria.Host;
import com.belveria.R;
import com.belveria.fragment.LoginAcitity;
import com.belveria.main.MainActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ForgetActivityOneTest {

	/** The server replacement writes the SMS it would send to its log: the test reads it there. */
	@Rule
	public final Host.ServerLog log = new Host.ServerLog();

	@Before
	public void server() throws Exception {
		Host.startServer();
	}

	/** The code countdown runs on for a minute: its screens must not lay out in the next test. */
	@After
	public void closeWindows() {
		Host.closeWindows();
	}

	@Test
	public void theVerifiedResetCodeSetsANewPasswordThatLogsIn() throws Exception {
		String phone = Host.newPhone();
		Host.register(phone, "secret1", "忘F3新");
		LoginAcitity login = Host.open(LoginAcitity.class, new Intent());
		login.findViewById(R.id.login_tv_forget).performClick();
		// The forget link starts step one; Host.follow waits up to a second for it.
		ForgetActivityOne one = (ForgetActivityOne) Host.follow(login, 1000);
		String code = requestCode(one, phone);
		assertEquals("发送验证码成功", ShadowToast.getTextOfLatestToast());
		// Host.set writes the text into the field with that id.
		Host.set(one, R.id.forget_one_et_code, code);
		one.findViewById(R.id.forget_one_iv_next).performClick();
		// The correct code opens step two.
		ForgetTwoActivity two = (ForgetTwoActivity) Host.follow(one, 5000);
		Host.set(two, R.id.forget_two_et_pw, "secret9");
		Host.set(two, R.id.forget_two_et_repw, "secret9");
		two.findViewById(R.id.forget_two_iv_commit).performClick();
		// Committing returns to the login screen, where the new password must reach MainActivity.
		login = (LoginAcitity) Host.follow(two, 5000);
		assertEquals("修改密码成功", ShadowToast.getTextOfLatestToast());
		Host.set(login, R.id.login_et_phone, phone);
		Host.set(login, R.id.login_et_password, "secret9");
		login.findViewById(R.id.login_iv_login).performClick();
		assertEquals(MainActivity.class, Host.follow(login, 10000).getClass());
	}

	@Test
	public void aShortOrUnknownPhoneGetsNoCode() throws Exception {
		ForgetActivityOne one = Host.open(ForgetActivityOne.class, new Intent());
		// Ten digits are refused at once as an incomplete number.
		Host.set(one, R.id.forget_one_et_phone, "1310000000");
		one.findViewById(R.id.forget_one_iv_getcode).performClick();
		assertEquals("手机号输入不完整", ShadowToast.getTextOfLatestToast());
		// A fresh number that was never registered passes the local check. The server's refusal
		// arrives asynchronously, so the toast is waited for.
		Host.set(one, R.id.forget_one_et_phone, Host.newPhone());
		one.findViewById(R.id.forget_one_iv_getcode).performClick();
		Host.waitForToast("发送失败，请确认输入的信息", 10000);
	}

	@Test
	public void aWrongCodeIsRefusedAndANewOneCanBeAskedForAfterStepTwo() throws Exception {
		String phone = Host.newPhone();
		Host.register(phone, "secret1", "忘F2错");
		final ForgetActivityOne one = Host.open(ForgetActivityOne.class, new Intent());
		String code = requestCode(one, phone);
		// An empty code is refused at once, without waiting.
		Host.set(one, R.id.forget_one_et_code, "");
		one.findViewById(R.id.forget_one_iv_next).performClick();
		assertEquals("输入的手机号码或验证码不完整", ShadowToast.getTextOfLatestToast());
		// This picks a code that always differs from the real one: if the real code is 000000,
		// 000001 is used instead.
		Host.set(one, R.id.forget_one_et_code, code.equals("000000") ? "000001" : "000000");
		one.findViewById(R.id.forget_one_iv_next).performClick();
		Host.waitForToast("验证码输入错误，请重试", 10000);
		// The wrong code must not start step two.
		assertNull(shadowOf(one).getNextStartedActivity());
		Host.set(one, R.id.forget_one_et_code, code);
		one.findViewById(R.id.forget_one_iv_next).performClick();
		// Backing out of step two returns to step one. Its countdown has to end (the time view
		// gone) before requestCode can see it show again for a second code.
		Host.follow(one, 5000).findViewById(R.id.forget_two_iv_back).performClick();
		Host.waitFor("the countdown to end", 5000, new Host.Condition() {
			public boolean holds() {
				return one.findViewById(R.id.forget_one_tv_time).getVisibility() == View.GONE;
			}
		});
		requestCode(one, phone);
	}

	@Test
	public void stepTwoChecksThePasswordsAndAnUnverifiedResetTimesOut() throws Exception {
		String phone = Host.newPhone();
		Host.register(phone, "secret1", "忘F3错");
		// Step two is opened directly with the phone extra, so no code was verified for this
		// reset.
		ForgetTwoActivity two = Host.open(ForgetTwoActivity.class, new Intent().putExtra("phoneNumber", phone));
		two.findViewById(R.id.forget_two_iv_commit).performClick();
		assertEquals("请输入完整信息", ShadowToast.getTextOfLatestToast());
		Host.set(two, R.id.forget_two_et_pw, "secret9");
		Host.set(two, R.id.forget_two_et_repw, "secret8");
		two.findViewById(R.id.forget_two_iv_commit).performClick();
		assertEquals("密码不一致哦", ShadowToast.getTextOfLatestToast());
		Host.set(two, R.id.forget_two_et_repw, "secret9");
		two.findViewById(R.id.forget_two_iv_commit).performClick();
		// The server refuses the unverified reset; the toast asks for a new code and step two
		// finishes.
		Host.waitForToast("操作超时了,请重新获取验证码", 10000);
		assertTrue(two.isFinishing());
	}

	/** Asks for a reset code and reads it from the server's log; the countdown shows. */
	private String requestCode(final ForgetActivityOne one, String phone) throws Exception {
		// from is the log length before this request, so only an SMS written afterwards can match.
		// This matters when one phone gets two codes in the same test.
		final int from = log.toString().length();
		Host.set(one, R.id.forget_one_et_phone, phone);
		one.findViewById(R.id.forget_one_iv_getcode).performClick();
		// The regex captures the six-digit reset code sent to this phone.
		final Matcher sms = Pattern.compile("\\[sms\\] to " + phone + " \\(reset\\): verification code (\\d{6})")
				.matcher("");
		Host.waitFor("the SMS and the countdown", 10000, new Host.Condition() {
			public boolean holds() {
				// Each poll re-reads the new part of the log. A successful find leaves group(1)
				// set for the return, and the countdown view must also be visible.
				return sms.reset(log.toString().substring(from)).find()
						&& one.findViewById(R.id.forget_one_tv_time).getVisibility() == View.VISIBLE;
			}
		});
		return sms.group(1);
	}
}
