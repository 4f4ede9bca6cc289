package com.belveria.main;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.belveria.Host;
import com.belveria.data.UserDB;
import com.belveria.utils.GetPostUtil;
import com.belveria.utils.UrlData;
import com.belveria.utils.UserUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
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
		final MainActivity main = loggedInBefore("始S1留");
		post(UrlData.IP + "/admin/level", "phone", UserUtil.getPhone(main), "level", "703");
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
		new UserDB(main).setValueById(UserUtil.getUserId(main), "sessionTime", "2000-01-01 00:00:00");
		assertEquals(WelcomeActivity.class, launch().getClass());
	}

	@Test
	public void aSessionTheServerRefusesGoesToWelcome() throws Exception {
		MainActivity main = loggedInBefore("始S1退");
		post(UrlData.URL_ACCOUT_EXIT, "sessionId", UserUtil.getSessionId(main));
		assertEquals(WelcomeActivity.class, launch().getClass());
	}

	/** A user who logged in and went through the main screen's first-time guide. */
	private static MainActivity loggedInBefore(String nickName) throws Exception {
		Host.startServer();
		MainActivity main = Host.signIn(nickName);
		UserUtil.setFirst(main, false);
		return main;
	}

	private static Object launch() throws Exception {
		return Host.follow(Host.open(FirstActivity.class, new Intent(Intent.ACTION_MAIN)), 5000);
	}

	private static void post(String url, String... pairs) {
		List<BasicNameValuePair> form = new ArrayList<BasicNameValuePair>();
		for (int i = 0; i < pairs.length; i += 2) {
			form.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
		}
		GetPostUtil.getConnection(url, form);
	}
}
