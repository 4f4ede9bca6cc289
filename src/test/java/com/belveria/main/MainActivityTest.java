/*
 * Robolectric tests of the main screen after sign-in: the default tab and bound service, the
 * nightly alarm, the unread badge, the first-run shortcut prompt and guide, tab switching, the
 * side-menu swipe, back handling, the update prompt, forced logout and receiver cleanup. A server
 * is started before each test. Most tests get the screen from Host.signIn and then drive it
 * through views, Robolectric shadows and server posts. The helpers find a fragment by class, poll
 * for a dialog holding a given view, and publish a version through the admin endpoint. The update
 * tests restore version 0.80 in finally, so later sign-ins see no newer version.
 */
package com.belveria.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.belveria.Host;
import com.belveria.R;
import com.belveria.chat.ChatActivity;
import com.belveria.data.UserDB;
import com.belveria.fragment.ChatMessageFragment;
import com.belveria.fragment.LoginAcitity;
import com.belveria.fragment.LuckFragment;
import com.belveria.fragment.MyActivityFragment;
import com.belveria.utils.UrlData;
import com.belveria.utils.UserUtil;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void server() throws Exception {
		Host.startServer();
	}

	@Test
	public void landsOnTheTopicsTabWithTheServiceBoundAndTheNightAlarmSet() throws Exception {
		// Saves the default zone for the finally block. The offset set next is 12 minus the
		// current GMT hour, so at 15:00 GMT the zone becomes GMT-3 and the local hour is 12, while
		// at 02:00 GMT it becomes GMT+10.
		TimeZone zone = TimeZone.getDefault();
		// a place where it is noon now, so the day's 21:00 is still ahead
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d",
				12 - Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.HOUR_OF_DAY))));
		try {
			MainActivity main = Host.signIn("主屏m1");
			assertTrue(((RadioButton) main.findViewById(R.id.main_cb_topic)).isChecked());
			assertTrue(fragment(main, ChatActivity.class).isVisible());
			// Exactly one service connection must be bound on the application after sign-in.
			assertEquals(1, shadowOf(main.getApplication()).getBoundServiceConnections().size());
			assertEquals(View.GONE, main.findViewById(R.id.main_message_iv_new).getVisibility());
			// The next scheduled alarm must fall at 21:00 on today's date in the shifted zone.
			// With local time at noon, today's 21:00 has not yet passed.
			Calendar at = Calendar.getInstance();
			at.setTimeInMillis(shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE))
					.getNextScheduledAlarm().triggerAtTime);
			assertEquals(21, at.get(Calendar.HOUR_OF_DAY));
			assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void storedRequestOrNewMessageShowsTheBadgeUntilTheChatTab() throws Exception {
		MainActivity first = Host.signIn("主屏m1b");
		// A friend notification stored for this user before the screen is reopened must make the
		// new screen show the badge as soon as it is created.
		new UserDB(first).addNotification("13000000001", "来者", "你好", "now", "1", UserUtil.getUserId(first));
		MainActivity main = Host.open(MainActivity.class, new Intent());
		final View badge = main.findViewById(R.id.main_message_iv_new);
		assertEquals(View.VISIBLE, badge.getVisibility());
		// Opening the chat tab hides the badge.
		main.findViewById(R.id.main_cb_chat).performClick();
		assertEquals(View.GONE, badge.getVisibility());
		// a chat message brings it back
		String from = Host.newPhone();
		// The sender is a freshly registered account that messages this user's phone over the chat
		// endpoint. The badge is polled for up to ten seconds because delivery is asynchronous.
		Host.register(from, "secret1", "主屏友");
		Host.chat("send", "token", Host.token(from), "to", UserUtil.getPhone(main),
				"msgid", from, "body", "在吗", "time", "1", "attrs", "{}");
		Host.waitFor("the badge", 10000, new Host.Condition() {
			public boolean holds() {
				return badge.getVisibility() == View.VISIBLE;
			}
		});
	}

	@Test
	public void firstRunOffersTheShortcutAndTheGuideTapsThrough() throws Exception {
		MainActivity main = Host.signIn("主屏m2");
		// dialogWith polls until a shown dialog holds the shortcut view, because the prompt can
		// appear after sign-in returns.
		Dialog prompt = dialogWith(R.id.ui_shortcut_contain);
		prompt.findViewById(R.id.ui_shortcut_contain).performClick();
		assertFalse(prompt.isShowing());
		// The last broadcast must be the launcher's install-shortcut action, and its shortcut
		// intent must point at the entry screen.
		List<Intent> sent = shadowOf(main.getApplication()).getBroadcastIntents();
		Intent shortcut = sent.get(sent.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		assertEquals(FirstActivity.class.getName(), ((Intent) shortcut
				.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getComponent().getClassName());
		// The guide overlay goes from its first image to the guide image on the first tap, then
		// hides on the second tap and clears the first-time flag.
		View guide = main.findViewById(R.id.main_layout_click);
		assertTrue(main.findViewById(R.id.main_iv_one).isShown());
		guide.performClick();
		assertTrue(main.findViewById(R.id.main_guide_image).isShown());
		guide.performClick();
		assertFalse(guide.isShown());
		assertFalse(UserUtil.getFirst(main));
		// Setting the flag again and reopening checks the other way out: the close button also
		// hides the overlay and clears the flag.
		UserUtil.setFirst(main, true);
		main = Host.open(MainActivity.class, new Intent());
		main.findViewById(R.id.main_guide_iv_close).performClick();
		assertFalse(main.findViewById(R.id.main_layout_click).isShown());
		assertFalse(UserUtil.getFirst(main));
	}

	@Test
	public void bottomTabsSwitchTheScreens() throws Exception {
		MainActivity main = Host.signIn("主屏m3");
		Fragment topics = fragment(main, ChatActivity.class);
		int[] tabs = { R.id.main_cb_luck, R.id.main_cb_chat, R.id.main_cb_activity };
		Class<?>[] screens = { LuckFragment.class, ChatMessageFragment.class, MyActivityFragment.class };
		for (int i = 0; i < tabs.length; i++) {
			main.findViewById(tabs[i]).performClick();
			// Idling the main looper lets the fragment transaction started by the click run before
			// visibility is checked.
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(fragment(main, screens[i]).isVisible());
			assertFalse(topics.isVisible());
		}
		main.findViewById(R.id.main_cb_topic).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After the round trip, the topics tab must show the same fragment instance, not a new
		// one.
		assertSame(topics, fragment(main, ChatActivity.class));
		assertTrue(topics.isVisible());
		assertFalse(fragment(main, MyActivityFragment.class).isVisible());
	}

	@Test
	public void swipeOpensTheSideMenu() throws Exception {
		MainActivity main = Host.signIn("主屏m4");
		View avatar = main.findViewById(R.id.sliding_iv_avatar);
		assertFalse(avatar.isShown());
		long t = SystemClock.uptimeMillis();
		// Actions 0, 2 and 1 are MotionEvent's DOWN, MOVE and UP. The drag runs from x 20 to 300
		// at a fixed y of 200, with events 20 ms apart.
		int[] xs = { 20, 60, 300, 300 }, actions = { 0, 2, 2, 1 }; // down, move, move, up
		for (int i = 0; i < xs.length; i++) {
			main.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, actions[i], xs[i], 200, 0));
		}
		assertTrue(avatar.isShown());
	}

	@Test
	public void backGoesHomeAndKeepsTheScreen() throws Exception {
		MainActivity main = Host.signIn("主屏m5");
		// Back starts the home screen instead of finishing, so the activity is not finishing
		// afterwards.
		main.onBackPressed();
		Intent home = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertFalse(main.isFinishing());
	}

	@Test
	public void newerVersionOffersItsDownload() throws Exception {
		String url = UrlData.IP + "/media/belveria-0.90.apk";
		// Publishing 0.90, above the 0.80 restored in finally, makes sign-in raise the update
		// prompt.
		publish("0.90", url);
		try {
			MainActivity main = Host.signIn("主屏m6");
			Dialog prompt = dialogWith(R.id.ui_check_lv_update);
			assertEquals("0.90", ((TextView) prompt.findViewById(R.id.ui_check_tv_version)).getText().toString());
			// Tapping update shows the start toast, starts a VIEW intent on the published URL and
			// closes the prompt.
			prompt.findViewById(R.id.ui_check_lv_update).performClick();
			assertEquals("开始下载", ShadowToast.getTextOfLatestToast());
			Intent view = shadowOf(main).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(url, view.getDataString());
			assertFalse(prompt.isShowing());
		} finally {
			publish("0.80", "");
		}
	}

	@Test
	public void declinedUpdateStopsTheChecks() throws Exception {
		publish("0.90", "");
		try {
			MainActivity main = Host.signIn("主屏m6n");
			Dialog prompt = dialogWith(R.id.ui_check_lv_no);
			prompt.findViewById(R.id.ui_check_lv_no).performClick();
			assertFalse(prompt.isShowing());
			// Declining closes the prompt and stores false in the flag read by getUpdateInfo.
			assertFalse(UserUtil.getUpdateInfo(main));
		} finally {
			publish("0.80", "");
		}
	}

	@Test
	public void loginElsewhereLogsOutToTheLoginScreen() throws Exception {
		MainActivity main = Host.signIn("主屏m7");
		// the same account logs in on another phone
		Host.chat("login", "user", UserUtil.getPhone(main), "password", "secret1");
		// The main screen must move to the login screen within ten seconds, carrying intent type
		// "be_out". It must show a dialog holding login_out, clear keep-login and unbind its one
		// service connection.
		LoginAcitity login = (LoginAcitity) Host.follow(main, 10000);
		assertEquals("be_out", login.getIntent().getType());
		dialogWith(R.id.login_out);
		assertFalse(UserUtil.getKeepLogin(main));
		assertEquals(1, shadowOf(main.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void aDestroyedMainScreenLetsGoOfItsMessageReceiver() throws Exception {
		Host.signIn("主屏m8");
		Intent message = new Intent(EMChatManager.getInstance().getNewMessageBroadcastAction());
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// The receiver count for the new-message action is taken after one sign-in. Setting up and
		// destroying a second main screen must leave it unchanged, so whatever that screen
		// registered must be unregistered on destroy.
		int before = app.getReceiversForIntent(message).size();
		Robolectric.buildActivity(MainActivity.class, new Intent()).setup().destroy();
		assertEquals(before, app.getReceiversForIntent(message).size());
	}

	/**
	 * Returns the first fragment of the given class in the support fragment manager. If there is
	 * none, the test fails with the class name.
	 */
	private static Fragment fragment(MainActivity main, Class<?> type) {
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return f;
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	/** Waits for a dialog showing the view with that id. */
	private static Dialog dialogWith(final int id) throws InterruptedException {
		// A one-element array lets the anonymous condition hand the dialog back. If several shown
		// dialogs hold the view, the last one in the shown list wins.
		final Dialog[] found = new Dialog[1];
		Host.waitFor("a dialog", 10000, new Host.Condition() {
			public boolean holds() {
				for (Dialog d : ShadowDialog.getShownDialogs()) {
					if (d.isShowing() && d.findViewById(id) != null) {
						found[0] = d;
					}
				}
				return found[0] != null;
			}
		});
		return found[0];
	}

	/** What an administrator does: publishes the version the update check reports. */
	private static void publish(String version, String url) {
		// Every call sends the same update detail. An empty URL publishes a version without a
		// download.
		Host.post(UrlData.IP + "/admin/version", "versionNum", version, "downloadUrl", url, "updateDetail", "修了错");
	}
}
