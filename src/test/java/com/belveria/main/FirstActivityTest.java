package com.belveria.main;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.belveria.Host;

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
}
