/*
 * Drives the nightly match path against a test server that is started before every test. A
 * signed-in main screen schedules an alarm. GetMessageService stores the day's match in UserDB.
 * Firing the alarm then posts notification 1, whose content intent opens NotificationDialog. The
 * helpers run in a fixed order: matchedPair prepares and matches two accounts on the server, a
 * login builds the main screen, and matchNotice starts the service, waits for the stored match and
 * then calls fireAlarm. Alarm and notification state is read back through Robolectric shadows of
 * the system managers.
 */
package com.belveria.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.belveria.Host;
import com.belveria.R;
import com.belveria.data.UserDB;
import com.belveria.fragment.LoginAcitity;
import com.belveria.main.MainActivity;
import com.belveria.notification.NotificationDialog;
import com.belveria.setup.SetupAccountActivity;
import com.belveria.utils.BelveRiaData;
import com.belveria.utils.UrlData;
import com.belveria.utils.UserUtil;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** The nightly match: the 21:00 alarm (B3), the day's match stored by the service (B2), its notice (U4), card (U5) and answer (U6). */
@RunWith(RobolectricTestRunner.class)
public class LuckBroadcastTest {

	/**
	 * Starts the server before each test; every account a test uses is created inside that test
	 * from a new phone number.
	 */
	@Before
	public void server() throws Exception {
		Host.startServer();
	}

	@Test
	public void theAlarmIsSetForNineAndLogoutCancelsIt() throws Exception {
		MainActivity main = Host.signIn("缘闹钟");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
		// The expected trigger is today's 21:00 from nine(). Before that hour, an alarm for
		// exactly that millisecond must be pending; after it, none is. The branch therefore
		// depends on the wall clock at run time.
		if (System.currentTimeMillis() < nine()) {
			assertEquals(nine(), alarms.peekNextScheduledAlarm().getTriggerAtMs());
		} else {
			assertNull("opened after 21:00: no alarm today", alarms.peekNextScheduledAlarm());
		}
		// This fresh account has no stored match, so the alarm's broadcast must post no
		// notification with id 1.
		fireAlarm(main);
		assertNull("no match stored, no notice", notices(main).getNotification(1));

		SetupAccountActivity setup = Host.open(SetupAccountActivity.class, new Intent());
		Host.tap(setup.findViewById(R.id.setup_account_exitlogin));
		assertEquals(LoginAcitity.class, Host.follow(setup, 10000).getClass());
		// After logout the shadow alarm manager holds no alarm, whether or not one was set at
		// sign-in.
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void theServiceStoresTheDaysMatchAndTheAlarmShowsItsNotice() throws Exception {
		String[] pair = matchedPair("缘男甲", "缘女甲");
		MainActivity main = Host.logIn(pair[0], "secret1");
		Notification notice = matchNotice(main);
		// The stored luck list is JSON text, so finding the girl's quoted nickName field shows
		// that the service stored the logged-in boy's partner.
		assertTrue(new UserDB(main).getLuckList(UserUtil.getUserId(main)).contains("\"nickName\":\"缘女甲\""));
		assertEquals("暖hi 缘分提示", notice.tickerText);
		// Masking with FLAG_NO_CLEAR checks that bit alone, so other flags on the notice do not
		// affect the result.
		assertEquals(Notification.FLAG_NO_CLEAR, notice.flags & Notification.FLAG_NO_CLEAR);
		// The notice uses a custom RemoteViews; applying it inflates a real view so its message
		// text can be read.
		View shown = notice.contentView.apply(main, null);
		assertEquals("您匹配到了异性好友", Host.text(shown, R.id.notification_mode_tv_message));
	}

	@Test
	public void theNoticeShowsTheCandidateAndTwoLikesMakeFriends() throws Exception {
		String[] pair = matchedPair("缘男乙", "缘女乙");
		MainActivity main = Host.logIn(pair[0], "secret1");
		Notification notice = matchNotice(main);
		// The girl likes the boy through the server API first: her session starts the fate round,
		// the first UserDetailInfo entry gives the matchingId, and the like with click 1 must
		// answer ok. The boy's tap on the card is then the second like.
		String girl = Host.session(pair[1]);
		String matchId = new JSONObject(Host.post(UrlData.URL_FATES_START, "sessionId", girl))
				.getJSONArray("UserDetailInfo").getJSONObject(0).getString("matchingId");
		assertEquals("ok", Host.post(UrlData.URL_FATES_LIKE, "sessionId", girl, "click", "1", "matchingId", matchId));

		// The card is opened with the exact intent saved in the notice's PendingIntent, as tapping
		// the notice would; opening it must cancel notification 1.
		NotificationDialog card = Host.open(NotificationDialog.class, shadowOf(notice.contentIntent).getSavedIntent());
		assertNull(notices(main).getNotification(1));
		assertEquals("缘女乙", Host.text(card.getWindow().getDecorView(), R.id.pipei_tv_nickname));
		assertEquals("168 cm", Host.text(card.getWindow().getDecorView(), R.id.pipei_tv_height));
		// matchedPair stores height 168 and constellation 5. The card is expected to show "168 cm"
		// and entry 4 of CONSTELLATION_TEXT, one below the stored number.
		assertEquals(BelveRiaData.CONSTELLATION_TEXT[4], Host.text(card.getWindow().getDecorView(), R.id.pipei_tv_cons));
		// The like closes the card at once. Friendship is confirmed by the toast and by the boy's
		// friend list on the server containing the girl.
		card.findViewById(R.id.pipei_iv_like).performClick();
		assertTrue(card.isFinishing());
		Host.waitForToast("匹配成功，把你们自动加为好友了", 10000);
		assertTrue(Host.post(UrlData.URL_LIST_FRIEND, "sessionId", UserUtil.getSessionId(main)).contains("缘女乙"));
	}

	@Test
	public void anotherUserOnThePhoneLeavesTheFirstUsersMatchStored() throws Exception {
		// Both pairs are matched before any login, so the second boy's round runs on the same
		// phone after the first boy's match is stored. The first boy's entry, read by his saved
		// user id, must still hold his partner.
		String[] first = matchedPair("缘男丙", "缘女丙"), second = matchedPair("缘男丁", "缘女丁");
		MainActivity main = Host.logIn(first[0], "secret1");
		matchNotice(main);
		String id = UserUtil.getUserId(main);
		matchNotice(Host.logIn(second[0], "secret1"));
		assertTrue(new UserDB(main).getLuckList(id).contains("缘女丙"));
	}

	/** A boy and a girl, verified, with height and constellation, matched by the day's run: {boy, girl}. */
	private static String[] matchedPair(String boyNick, String girlNick) throws Exception {
		// Only the boy goes through Host.register; the girl is posted to URL_REGISTER directly,
		// which lets her sex be set to girl.
		String[] pair = { Host.newPhone(), Host.newPhone() };
		Host.register(pair[0], "secret1", boyNick);
		Host.post(UrlData.URL_REGISTER, "phoneNumber", pair[1], "password", "secret1", "schoolId_id", "1", "nickName",
				girlNick, "sex", "girl");
		// Each account is verified through the admin endpoint and gets height 168 and
		// constellation 5, values the card test reads back.
		for (String phone : pair) {
			Host.post(UrlData.IP + "/admin/verify", "phone", phone, "state", "True");
			Host.post(UrlData.URL_CHANGE_DETAIL, "sessionId", Host.session(phone), "height", "168", "constellation", "5",
					"intrestedIn", "读书", "nature", "安静");
		}
		// The admin match call runs the day's matching on the server after both profiles are
		// complete.
		Host.post(UrlData.IP + "/admin/match");
		return pair;
	}

	/** The service's round stores the match (the system creates it anew when the main screen binds it), then the alarm goes off. */
	private static Notification matchNotice(final MainActivity main) throws Exception {
		// Creating the service starts its round. The wait then polls for up to 10 s until the
		// logged-in user's luck list is longer than one character, which it treats as a stored
		// match.
		Robolectric.buildService(GetMessageService.class).create();
		Host.waitFor("the stored match", 10000, new Host.Condition() {
			public boolean holds() {
				return new UserDB(main).getLuckList(UserUtil.getUserId(main)).length() > 1;
			}
		});
		fireAlarm(main);
		// The match notice is read under id 1; the helper fails the test if nothing is posted
		// there.
		Notification notice = notices(main).getNotification(1);
		assertNotNull(notice);
		return notice;
	}

	/** Delivers the 21:00 alarm as the system does; opened after 21:00 the app sets none, so its broadcast is sent as such. */
	private static void fireAlarm(Context context) throws Exception {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		if (alarm != null) {
			alarm.operation.send();
		} else {
			context.sendBroadcast(new Intent("com.belveria.luck"));
		}
		// Idling the main looper runs the receiver and anything it posts, so the notification is
		// already present when the caller reads it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns today's 21:00:00.000 in the default time zone: for a run at 20:59 that is one minute
	 * ahead, and for a run at 21:30 it is already past.
	 */
	private static long nine() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 21);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/**
	 * Notifications the app posted are read back from the shadow of the system
	 * NotificationManager.
	 */
	private static ShadowNotificationManager notices(Context context) {
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
	}
}
