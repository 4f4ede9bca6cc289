package com.belveria;

import android.app.Activity;
import android.content.Intent;

import com.belveria.main.FirstActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): starts the server replacement and launches the app from its
 * launcher activity as the host does, printing each screen it opens and what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void launch() throws Exception {
		Host.startServer();
		Activity screen = Host.open(FirstActivity.class, new Intent(Intent.ACTION_MAIN));
		while (true) {
			System.out.println("== " + screen.getClass().getSimpleName() + ": " + Host.texts(screen));
			try {
				screen = Host.follow(screen, 5000);
			} catch (AssertionError nothingMore) {
				return;
			}
		}
	}
}
