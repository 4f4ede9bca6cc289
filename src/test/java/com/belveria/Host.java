package com.belveria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.Robolectric;

import stubserver.StubServer;

/**
 * The host's part under Robolectric: starts the server replacement on the port that
 * belveria.server names, opens activities as the system would and follows the ones they start.
 * The app's workers are plain threads posting to Handlers, so waiting idles the main looper.
 */
public class Host {

	public interface Condition {
		boolean holds();
	}

	public static void startServer() throws Exception {
		String server = System.getProperty("belveria.server");
		StubServer.start(Integer.parseInt(server.substring(server.lastIndexOf(':') + 1)));
	}

	/** Runs the main looper until the condition holds; fails after the time given. */
	public static void waitFor(String what, long millis, Condition condition) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.holds()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	public static <T extends Activity> T open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), type)).setup().get();
	}

	/** Waits for the activity to start another and opens that one. */
	public static Activity follow(final Activity from, long millis) throws Exception {
		final Intent[] next = new Intent[1];
		waitFor("an activity started from " + from.getClass().getSimpleName(), millis, new Condition() {
			public boolean holds() {
				next[0] = shadowOf(from).getNextStartedActivity();
				return next[0] != null;
			}
		});
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next[0].getComponent().getClassName());
		return Robolectric.buildActivity(type, next[0]).setup().get();
	}

	/** The texts a user sees on the screen: TextViews, and the words of image buttons. */
	public static String texts(Activity activity) {
		StringBuilder out = new StringBuilder();
		collect(activity.getWindow().getDecorView(), out);
		return out.toString().trim();
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		CharSequence text = view instanceof TextView ? ((TextView) view).getText()
				: view instanceof ImageView ? view.getContentDescription() : null;
		if (text != null && text.length() > 0) {
			out.append(text).append(" | ");
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}
}
