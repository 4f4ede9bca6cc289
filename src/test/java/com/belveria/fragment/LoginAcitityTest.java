/*
 * Robolectric tests of the login screen, run against a server that Host starts before each test. A
 * registered user logs in and lands on the main screen with nickname and phone stored in UserDB.
 * The other tests open LoginAcitity through Host.open and check wrong credentials, bad input, the
 * back and close controls, the pushed-out notice and the user-agreement dialog. Two helpers drive
 * the form: logIn fills the phone and password fields and taps the login button, and refused wraps
 * it to expect the refusal toast and no started activity.
 */
package com.belveria.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belveria.Host;
import com.belveria.R;
import com.belveria.data.UserDB;
import com.belveria.main.MainActivity;
import com.belveria.main.WelcomeActivity;
import com.belveria.utils.UserUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginAcitityTest {

	/**
	 * Starting the server before each test gives registration, login and the screen's requests a
	 * backend to answer them.
	 */
	@Before
	public void server() throws Exception {
		Host.startServer();
	}

	@Test
	public void logInOpensTheMainScreenWithTheUserStored() throws Exception {
		// A fresh phone from Host.newPhone keeps this registration apart from users made by other
		// tests.
		String phone = Host.newPhone();
		Host.register(phone, "secret1", "登录者");
		MainActivity main = Host.logIn(phone, "secret1");
		// The user id stored by the login is the key for reading back the local UserDB row, and
		// both columns must match what was registered.
		String id = UserUtil.getUserId(main);
		assertEquals("登录者", new UserDB(main).getValueById("nickName", id));
		assertEquals(phone, new UserDB(main).getValueById("phoneNumber", id));
	}

	@Test
	public void aWrongPasswordAndAnUnknownPhoneAreRefused() throws Exception {
		String phone = Host.newPhone();
		Host.register(phone, "secret1", "登L1错");
		LoginAcitity login = Host.open(LoginAcitity.class, new Intent());
		// The same screen is reused for both attempts: first the right phone with a wrong
		// password, then an unregistered phone with the right password. Each must give the same
		// refusal.
		refused(login, phone, "secret2");
		refused(login, Host.newPhone(), "secret1");
		// Neither refusal stores a user id, so getUserId gives back the empty string.
		assertEquals("", UserUtil.getUserId(login));
	}

	@Test
	public void anEmptyPhoneOrAShortPasswordIsNotSent() throws Exception {
		LoginAcitity login = Host.open(LoginAcitity.class, new Intent());
		// An empty phone is refused on the screen with the phone-number error toast.
		logIn(login, "", "secret1");
		assertEquals("手机号码输入有误", ShadowToast.getTextOfLatestToast());
		// A five-character password falls below the 6 to 14 range that the toast names.
		logIn(login, Host.newPhone(), "12345");
		assertEquals("密码长度必须在6~14之间", ShadowToast.getTextOfLatestToast());
		// The test takes the absence of any dialog as proof that neither invalid attempt went on
		// to a request.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void aStoppedScreenKeepsNoPassword() {
		// The screen is built with setup() rather than Host.open, so the test holds the controller
		// and can drive pause and stop itself.
		ActivityController<LoginAcitity> screen = Robolectric.buildActivity(LoginAcitity.class).setup();
		Host.set(screen.get(), R.id.login_et_password, "secret7");
		screen.pause().stop();
		// Every value in the "users" preferences is searched, so the typed password must not
		// appear anywhere the screen saved on stop.
		assertFalse(screen.get().getSharedPreferences("users", 0).getAll().containsValue("secret7"));
	}

	@Test
	public void closeAndBackReturnToWelcome() throws Exception {
		LoginAcitity login = Host.open(LoginAcitity.class, new Intent());
		login.onBackPressed();
		// Back must start WelcomeActivity, which Host.follow returns as the next screen within
		// 1000 ms.
		assertEquals(WelcomeActivity.class, Host.follow(login, 1000).getClass());
		login.findViewById(R.id.login_iv_close).performClick();
		assertEquals(WelcomeActivity.class, Host.follow(login, 1000).getClass());
		// The close icon must also finish the login screen, not only start the welcome screen.
		assertTrue(login.isFinishing());
	}

	@Test
	public void beingPushedOutShowsTheNoticeAndForgetsTheUser() throws Exception {
		// A user id is stored first so the test can see the pushed-out path clear it.
		UserUtil.setUserId(RuntimeEnvironment.getApplication(), "5");
		// The "be_out" type on the intent selects the branch that shows the pushed-out notice.
		LoginAcitity login = Host.open(LoginAcitity.class, new Intent().setType("be_out"));
		Dialog notice = ShadowDialog.getLatestDialog();
		assertTrue(notice.isShowing());
		// The notice text is reached as the first child of the layout that holds the dismiss
		// button.
		ViewGroup view = (ViewGroup) notice.findViewById(R.id.login_out).getParent();
		assertEquals("你的账号在别处登录，已下线", ((TextView) view.getChildAt(0)).getText().toString());
		// Being pushed out leaves no stored user id.
		assertEquals("", UserUtil.getUserId(login));
		notice.findViewById(R.id.login_out).performClick();
		assertFalse(notice.isShowing());
	}

	@Test
	public void theUserRuleLinkShowsTheAgreement() throws Exception {
		LoginAcitity login = Host.open(LoginAcitity.class, new Intent());
		login.findViewById(R.id.login_tv_userrule).performClick();
		Dialog rule = ShadowDialog.getLatestDialog();
		// The agreement dialog must show the protocol string resource, and its close icon must
		// dismiss it.
		assertEquals(login.getString(R.string.protocol),
				((TextView) rule.findViewById(R.id.ui_show_protocol_tv)).getText().toString());
		rule.findViewById(R.id.ui_show_protocol_iv).performClick();
		assertFalse(rule.isShowing());
	}

	/**
	 * Fills both fields and taps login without waiting, so callers that need the server's answer
	 * must wait themselves, as refused does.
	 */
	private static void logIn(LoginAcitity login, String phone, String password) {
		((EditText) login.findViewById(R.id.login_et_phone)).setText(phone);
		((EditText) login.findViewById(R.id.login_et_password)).setText(password);
		login.findViewById(R.id.login_iv_login).performClick();
	}

	/**
	 * Submits, waits up to 10 s for any toast, then requires the wrong-credentials message and no
	 * started activity.
	 */
	private static void refused(final LoginAcitity login, String phone, String password) throws Exception {
		// Without this reset, a toast left by an earlier attempt would satisfy the wait at once.
		ShadowToast.reset();
		logIn(login, phone, password);
		Host.waitFor("the refusal", 10000, new Host.Condition() {
			public boolean holds() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
	}
}
