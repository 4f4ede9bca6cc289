/*
 * Tests the account settings screen, which the account helper reaches by signing in a new user
 * with Host.settings and tapping the account icon on the settings screen. Each test taps one row
 * and checks the outcome on the device, through toasts, shared preferences and the next screen. It
 * also checks the server through direct posts. The server is started before every test.
 */
package com.belveria.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.belveria.Host;
import com.belveria.R;
import com.belveria.fragment.LoginAcitity;
import com.belveria.main.MainActivity;
import com.belveria.sliding.SetUpActivity;
import com.belveria.utils.UrlData;
import com.belveria.utils.UserUtil;
import com.easemob.chat.EMChatManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SetupAccountActivityTest {

	@Before
	public void server() throws Exception {
		Host.startServer();
	}

	private static SetupAccountActivity account(String nickName) throws Exception {
		SetUpActivity setup = Host.settings(nickName);
		setup.findViewById(R.id.setup_iv_account).performClick();
		return (SetupAccountActivity) Host.follow(setup, 5000);
	}

	@Test
	public void logOutEndsTheSessionAndOpensTheLoginScreen() throws Exception {
		SetupAccountActivity account = account("ST7登出");
		// The screen shows the version number 0.80, the same prefix as the keep-login preference
		// key checked below.
		assertTrue(Host.texts(account).contains("当前版本号：0.80"));
		String session = UserUtil.getSessionId(account);
		// Logout must lead to the login screen and clear the 0.80keeplogin preference; a default
		// of true makes a missing key fail the check. It must also end the server session, so a
		// later detail request with that session answers sessionDoesNotExist.
		Host.tap(account.findViewById(R.id.setup_account_exitlogin));
		assertEquals(LoginAcitity.class, Host.follow(account, 20000).getClass());
		Host.waitForToast("登出成功", 20000);
		assertFalse(account.getSharedPreferences(UrlData.SHARED, 0).getBoolean("0.80keeplogin", true));
		assertTrue(Host.post(UrlData.URL_USER_DETAIL, "sessionId", session)
				.contains("sessionDoesNotExist"));
	}

	@Test
	public void changedPasswordLogsInAgain() throws Exception {
		SetupAccountActivity account = account("ST8改密");
		String phone = UserUtil.getPhone(account);
		Host.tap(account.findViewById(R.id.setup_account_alterpassword));
		// The dialog's three fields are the old password, the new one and its repeat. A mismatch
		// is caught on the device; a wrong old password is refused by the server with
		// passwordError.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.ui_password_old)).setText("secret1");
		((EditText) dialog.findViewById(R.id.ui_password_et_new)).setText("secret22");
		((EditText) dialog.findViewById(R.id.ui_password_et_new_ok)).setText("secret23");
		dialog.findViewById(R.id.ui_password_bt_ok).performClick();
		Host.waitForToast("输入的密码不一致", 20000);
		((EditText) dialog.findViewById(R.id.ui_password_old)).setText("wrong11");
		((EditText) dialog.findViewById(R.id.ui_password_et_new_ok)).setText("secret22");
		dialog.findViewById(R.id.ui_password_bt_ok).performClick();
		Host.waitForToast("passwordError修改密码失败", 20000);
		EMChatManager.getInstance().getContactUserNames(); // a refused change keeps the chat session
		((EditText) dialog.findViewById(R.id.ui_password_old)).setText("secret1");
		// With all three fields right, the change sends the user back to the login screen, and the
		// new password then logs in.
		dialog.findViewById(R.id.ui_password_bt_ok).performClick();
		assertEquals(LoginAcitity.class, Host.follow(account, 20000).getClass());
		assertEquals(MainActivity.class, Host.logIn(phone, "secret22").getClass());
	}

	@Test
	public void stoppedMatchingShowsPausedOnTheLuckTab() throws Exception {
		SetupAccountActivity account = account("ST9停配");
		// The server answers ok to stopping matching; after logging in again, the luck tab shows
		// the paused text.
		Host.tap(account.findViewById(R.id.setup_account_stopluck));
		Host.waitForToast("ok", 20000);
		final MainActivity main = Host.logIn(UserUtil.getPhone(account), "secret1");
		main.findViewById(R.id.main_cb_luck).performClick();
		Host.waitForText(main, "您目前暂停了匹配", 20000);
	}

	@Test
	public void blacklistAndAreaAreNotAvailable() throws Exception {
		SetupAccountActivity account = account("ST10黑");
		// Both rows only toast that the feature is unavailable.
		Host.tap(account.findViewById(R.id.setup_account_blacklist));
		Host.waitForToast("黑名单暂不可用", 20000);
		Host.tap(account.findViewById(R.id.setup_account_area));
		Host.waitForToast("区域选择暂不可用", 20000);
	}
}
