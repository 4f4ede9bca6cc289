/*
 * Tests of the first registration screen (phone, SMS code, passwords) and of DetailRegister
 * (nickname, school, sex) against the stub server. requestCode asks for a code, reads it from the
 * server log, and waits until the countdown has ticked. stepOne refills all four fields and
 * presses next, so no earlier value carries over. details opens the second screen with the phone
 * and password extras that a passed step one supplies. Windows are closed after each test because
 * the countdown keeps running.
 */
package com.belveria.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.belveria.Host;
import com.belveria.R;
import com.belveria.data.SchoolData;
import com.belveria.fragment.LoginAcitity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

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
	public void theAgreementOpensAndCloses() throws Exception {
		Register register = Host.open(Register.class, new Intent());
		register.findViewById(R.id.register_first_tv_agree).performClick();
		// The agreement opens as a dialog showing the protocol string; its icon must close it.
		Dialog rule = ShadowDialog.getLatestDialog();
		assertEquals(register.getString(R.string.protocol),
				((TextView) rule.findViewById(R.id.ui_show_protocol_tv)).getText().toString());
		rule.findViewById(R.id.ui_show_protocol_iv).performClick();
		assertFalse(rule.isShowing());
	}

	@Test
	public void theSmsCodeCountsDownAndStepOneOpensTheDetails() throws Exception {
		String phone = Host.newPhone();
		Register register = Host.open(Register.class, new Intent());
		String code = requestCode(register, phone);
		stepOne(register, phone, "secret1", "secret1", code);
		// A passed step one opens DetailRegister with the phone and password as extras.
		Activity details = Host.follow(register, 5000);
		assertEquals(DetailRegister.class, details.getClass());
		assertEquals(phone, details.getIntent().getStringExtra("phone"));
		assertEquals("secret1", details.getIntent().getStringExtra("password"));
	}

	@Test
	public void aMissingWrongOrTakenPhoneGetsNoCode() throws Exception {
		Register register = Host.open(Register.class, new Intent());
		// A single space counts as an empty number.
		Host.set(register, R.id.register_first_et_phone, " ");
		register.findViewById(R.id.register_first_iv_receive).performClick();
		assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
		// Ten digits fail the format check locally.
		Host.set(register, R.id.register_first_et_phone, "1310000000");
		register.findViewById(R.id.register_first_iv_receive).performClick();
		assertEquals("手机号格式不正确", ShadowToast.getTextOfLatestToast());
		String phone = Host.newPhone();
		// The number is registered first, so the server refuses it and no SMS for it may appear in
		// the log.
		Host.register(phone, "secret1", "注R2占");
		Host.set(register, R.id.register_first_et_phone, phone);
		register.findViewById(R.id.register_first_iv_receive).performClick();
		Host.waitForToast("手机号已被注册", 10000);
		assertFalse(log.toString().contains("[sms] to " + phone));
	}

	@Test
	public void stepOneChecksTheCodePhoneAndPasswords() throws Exception {
		String phone = Host.newPhone();
		Register register = Host.open(Register.class, new Intent());
		// Before any code has been requested, step one is refused whatever code is typed.
		stepOne(register, phone, "secret1", "secret1", "123456");
		assertEquals("您还没获取验证呢", ShadowToast.getTextOfLatestToast());
		String code = requestCode(register, phone);
		// The code is tied to the phone it was sent to, so a different phone is refused.
		stepOne(register, Host.newPhone(), "secret1", "secret1", code);
		assertEquals("此验证码不是输入的手机号的", ShadowToast.getTextOfLatestToast());
		stepOne(register, phone, "secret1", "secret2", code);
		assertEquals("两次输入密码不同", ShadowToast.getTextOfLatestToast());
		// Five characters fall below the 6 to 14 length range.
		stepOne(register, phone, "12345", "12345", code);
		assertEquals("密码长度必须在6~14之间", ShadowToast.getTextOfLatestToast());
		// This uses a code that always differs from the real one.
		stepOne(register, phone, "secret1", "secret1", code.equals("000000") ? "000001" : "000000");
		assertEquals("验证码不正确", ShadowToast.getTextOfLatestToast());
		// None of the refused attempts started the details screen.
		assertEquals(null, shadowOf(register).getNextStartedActivity());
	}

	@Test
	public void theDetailsCreateTheAccountAndOpenTheLoginScreen() throws Exception {
		String phone = Host.newPhone();
		DetailRegister details = details(phone);
		Host.set(details, R.id.register_detail_et_nickname, "注R4新");
		details.findViewById(R.id.register_detail_et_school).performClick();
		// School list item 3 must be stored on the server as SchoolData.SCHOOL_ID_ID[3], so list
		// positions follow that array's order.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		details.findViewById(R.id.register_detail_iv_girl).performClick();
		details.findViewById(R.id.register_detail_iv_finish).performClick();
		assertEquals(LoginAcitity.class, Host.follow(details, 5000).getClass());
		assertEquals("恭喜啦，注册成功", ShadowToast.getTextOfLatestToast());
		// Logging in on the server returns the stored profile, so nickname and school can be
		// checked.
		JSONObject user = Host.serverLogIn(phone);
		assertEquals("注R4新", user.getString("nickName"));
		assertEquals(SchoolData.SCHOOL_ID_ID[3], user.getString("schoolId_id"));
	}

	@Test
	public void theDetailsRefuseMissingBadAndTakenNicknames() throws Exception {
		DetailRegister details = details(Host.newPhone());
		// A school is picked but no sex is chosen yet, so the form counts as incomplete.
		details.findViewById(R.id.register_detail_et_school).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Host.set(details, R.id.register_detail_et_nickname, "注R4占");
		details.findViewById(R.id.register_detail_iv_finish).performClick();
		assertEquals("请填写完整的信息", ShadowToast.getTextOfLatestToast());
		details.findViewById(R.id.register_detail_iv_boy).performClick();
		// The hyphen breaks the rule that only "_" is allowed as a symbol.
		Host.set(details, R.id.register_detail_et_nickname, "注-R4");
		details.findViewById(R.id.register_detail_iv_finish).performClick();
		assertEquals("昵称必须为2~8字符，并且符号只允许\"_\"哦", ShadowToast.getTextOfLatestToast());
		// Another account takes this nickname first. The server's refusal arrives asynchronously,
		// so the toast is waited for.
		Host.register(Host.newPhone(), "secret1", "注R4占");
		Host.set(details, R.id.register_detail_et_nickname, "注R4占");
		details.findViewById(R.id.register_detail_iv_finish).performClick();
		Host.waitForToast("糟糕，此昵称被人捷足先登", 10000);
		assertEquals(null, shadowOf(details).getNextStartedActivity());
	}

	private static DetailRegister details(String phone) {
		return Host.open(DetailRegister.class, new Intent().putExtra("phone", phone).putExtra("password", "secret1"));
	}

	/** Asks for the SMS code, reads it from the server's log and waits for the countdown to run. */
	private String requestCode(final Register register, String phone) throws Exception {
		Host.set(register, R.id.register_first_et_phone, phone);
		register.findViewById(R.id.register_first_iv_receive).performClick();
		// The whole log is searched here; each test uses a fresh phone and asks for its code only
		// once.
		final Matcher sms = Pattern.compile("\\[sms\\] to " + phone + " \\(register\\): verification code (\\d{6})")
				.matcher("");
		Host.waitFor("the SMS and the countdown", 10000, new Host.Condition() {
			public boolean holds() {
				String time = ((TextView) register.findViewById(R.id.register_first_tv_time)).getText().toString();
				// The countdown text must be a number below 59, meaning it has ticked at least
				// once. The matcher is reset on the log each poll, and the successful find
				// supplies group(1).
				return sms.reset(log.toString()).find() && time.length() > 0 && Integer.parseInt(time) < 59;
			}
		});
		return sms.group(1);
	}

	private static void stepOne(Register register, String phone, String pass, String repass, String code) {
		Host.set(register, R.id.register_first_et_phone, phone);
		Host.set(register, R.id.register_first_et_pass, pass);
		Host.set(register, R.id.register_first_et_repass, repass);
		Host.set(register, R.id.register_first_et_code, code);
		register.findViewById(R.id.register_first_iv_next).performClick();
	}
}
