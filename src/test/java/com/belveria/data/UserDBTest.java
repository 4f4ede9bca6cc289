/*
 * Checks the friend-request notifications that UserDB keeps in the test application's database.
 */
package com.belveria.data;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserDBTest {

	@Test
	public void friendRequestsKeepOneNowRowPerNickNameAndTurnIntoAgree() {
		UserDB db = new UserDB(RuntimeEnvironment.getApplication());
		// Two requests from the same phone and nickname for user "7", one from a second sender,
		// and one for user "8" that must not be counted.
		db.addNotification_be("13800000001", "alice", "hi", "now", "2026-12-16 10:00:00", "7");
		db.addNotification_be("13800000001", "alice", "again", "now", "2026-12-16 10:05:00", "7");
		db.addNotification_be("13800000002", "bob", "hello", "now", "2026-12-16 10:06:00", "7");
		db.addNotification_be("13800000003", "carol", "other user", "now", "2026-12-16 10:07:00", "8");
		// Expects 2: alice's two requests count once and bob's once.
		assertEquals("2", db.getNowNotification("7"));

		// Agreeing to alice's request, matched by phone and time, leaves only bob's request
		// pending.
		db.setStateNotification("agree", "13800000001", "2026-12-16 10:05:00", "7");
		assertEquals("1", db.getNowNotification("7"));
		ArrayList<Map<String, String>> all = db.getAllNotification("7");
		assertEquals(2, all.size());
		// The list still holds two rows; alice's sits at index 1 with her later reason and the
		// result "agree".
		assertEquals("again", all.get(1).get("reason"));
		assertEquals("agree", all.get(1).get("result"));
	}
}
