/*
 * Robolectric tests of the welcome screen's two buttons and its double-back exit. Login finishes
 * the welcome screen after starting the login screen, while register leaves it open beneath the
 * new one. The back test sends key-down events and advances the main looper's clock to step past
 * the two-second window between presses.
 */
package com.belveria.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.belveria.Host;
import com.belveria.R;
import com.belveria.fragment.LoginAcitity;
import com.belveria.register.Register;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

	@Test
	public void loginLeavesWelcomeForTheLoginScreen() throws Exception {
		WelcomeActivity welcome = Host.open(WelcomeActivity.class, new Intent());
		welcome.findViewById(R.id.welcome_iv_login).performClick();
		assertEquals(LoginAcitity.class, Host.follow(welcome, 1000).getClass());
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void registerOpensTheRegisterScreenOverWelcome() throws Exception {
		WelcomeActivity welcome = Host.open(WelcomeActivity.class, new Intent());
		welcome.findViewById(R.id.welcome_iv_resister).performClick();
		assertEquals(Register.class, Host.follow(welcome, 1000).getClass());
		assertFalse(welcome.isFinishing());
	}

	@Test
	public void onlyASecondBackWithinTwoSecondsLeaves() throws Exception {
		WelcomeActivity welcome = Host.open(WelcomeActivity.class, new Intent());
		back(welcome);
		assertEquals("在按一次退出", ShadowToast.getTextOfLatestToast());
		// Idling two seconds lets the first press expire, so the next press again only shows the
		// toast and starts nothing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		ShadowToast.reset();
		back(welcome);
		assertEquals("在按一次退出", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(welcome).getNextStartedActivity());
		// A press inside the window starts the home screen and kills the process. The final
		// two-second idle then runs down pending main-looper work.
		back(welcome);
		assertTrue(shadowOf(welcome).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
	}

	private static void back(WelcomeActivity welcome) {
		// Only the key-down half is sent, and that is enough for the screen to count a press.
		welcome.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}
}
