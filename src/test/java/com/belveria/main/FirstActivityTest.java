/*
 * Robolectric tests of where the launcher entry screen leads. Each test builds the entry screen
 * from a MAIN intent and checks the class of the screen that Host.follow reports within five
 * seconds. The kept-login cases first start the server and sign a user in with the first-time flag
 * cleared. They then change the stored session, or the server's view of it, before launching.
 */
package com.belveria.main;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.belveria.Host;
import com.belveria.data.UserDB;
import com.belveria.utils.UrlData;
import com.belveria.utils.UserUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstActivityTest {

	@Test
	public void firstLaunchGoesFromTheSplashToWelcome() throws Exception {
		FirstActivity splash = Host.open(FirstActivity.class, new Intent(Intent.ACTION_MAIN));
		assertEquals(WelcomeActivity.class, Host.follow(splash, 5000).getClass());
	}

	@Test
	public void keptLoginGoesToTheMainScreenAndStoresTheLevelTheServerGives() throws Exception {
		// The level is posted to the admin endpoint before launching, so the stored value can only
		// become 703 once the launch path has fetched it. Polling allows for it arriving after the
		// new screen.
		final MainActivity main = loggedInBefore("始S1留");
		Host.post(UrlData.IP + "/admin/level", "phone", UserUtil.getPhone(main), "level", "703");
		assertEquals(MainActivity.class, launch().getClass());
		Host.waitFor("the level from the keep-alive", 5000, new Host.Condition() {
			public boolean holds() {
				return "703".equals(UserUtil.getLevel(main));
			}
		});
	}

	@Test
	public void aSessionOlderThanSevenDaysGoesToWelcome() throws Exception {
		MainActivity main = loggedInBefore("始S1旧");
		// A session time of 2000-01-01 lies far outside the seven-day window, so the entry screen
		// must treat the login as expired.
		new UserDB(main).setValueById(UserUtil.getUserId(main), "sessionTime", "2000-01-01 00:00:00");
		assertEquals(WelcomeActivity.class, launch().getClass());
	}

	@Test
	public void aSessionTheServerRefusesGoesToWelcome() throws Exception {
		MainActivity main = loggedInBefore("始S1退");
		Host.post(UrlData.URL_ACCOUT_EXIT, "sessionId", UserUtil.getSessionId(main));
		assertEquals(WelcomeActivity.class, launch().getClass());
	}

	/** A user who logged in and went through the main screen's first-time guide. */
	private static MainActivity loggedInBefore(String nickName) throws Exception {
		Host.startServer();
		MainActivity main = Host.signIn(nickName);
		// Clearing the first-time flag keeps the main screen's first-run guide out of these
		// launches.
		UserUtil.setFirst(main, false);
		return main;
	}

	private static Object launch() throws Exception {
		return Host.follow(Host.open(FirstActivity.class, new Intent(Intent.ACTION_MAIN)), 5000);
	}
}
