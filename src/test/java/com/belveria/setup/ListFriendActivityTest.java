/*
 * Checks the friend list screen against the test server. Setup registers me. Each friend is made
 * by a second account sending a chat invite to me and me accepting it through Host.chat; me then
 * logs in and opens ListFriendActivity. The list is read as the screen's joined texts: a search
 * row first, then section headers before the friends they group. The last test uses the search row
 * to find any user by nickname and open that user's profile.
 */
package com.belveria.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.belveria.Host;
import com.belveria.R;
import com.belveria.main.UserInfoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ListFriendActivityTest {

	private String me;

	@Before
	public void register() throws Exception {
		Host.startServer();
		me = Host.newPhone();
		Host.register(me, "secret1", "fm" + me.substring(7));
	}

	@Test
	public void friendsAreSortedByTheirInitials() throws Exception {
		String digits = me.substring(7);
		// The expected order is # for the digit-led names 0f and 9f, then B for bf, then Z for 张f.
		// A digit-led name goes under #, a latin letter under its capital, and 张 under the capital
		// of its pinyin.
		for (String nick : new String[] { "张f" + digits, "0f" + digits, "9f" + digits, "bf" + digits }) {
			String phone = Host.newPhone();
			Host.register(phone, "secret1", nick);
			String token = Host.token(phone);
			// The invite reason carries the nickname before || and a greeting after it.
			Host.chat("invite", "token", token, "to", me, "reason", nick + "||hi");
			Host.chat("accept", "token", Host.token(me), "user", phone);
		}
		Host.logIn(me, "secret1");
		final ListFriendActivity friends = Host.open(ListFriendActivity.class, new Intent());
		Host.waitForText(friends, "张f", 5000);
		assertTrue(Host.texts(friends).endsWith("搜索好友 | # | 头像 | 0f" + digits + " | 头像 | 9f" + digits + " | B | 头像 | bf" + digits
				+ " | Z | 头像 | 张f" + digits + " |"));
	}

	@Test
	public void aFriendWithoutNicknameIsListedUnderHash() throws Exception {
		String phone = Host.newPhone();
		// A friend registered with an empty nickname, and sent with an empty name in the reason,
		// still appears, listed first under #.
		Host.register(phone, "secret1", "");
		Host.chat("invite", "token", Host.token(phone), "to", me, "reason", "||hi");
		Host.chat("accept", "token", Host.token(me), "user", phone);
		Host.logIn(me, "secret1");
		Host.waitForText(Host.open(ListFriendActivity.class, new Intent()), "搜索好友 | # | 头像 |", 5000);
	}

	@Test
	public void findingAUserByNickname() throws Exception {
		String other = Host.newPhone();
		Host.register(other, "secret1", "fo" + other.substring(7));
		Host.logIn(me, "secret1");
		final ListFriendActivity friends = Host.open(ListFriendActivity.class, new Intent());
		final ListView list = (ListView) friends.findViewById(R.id.list_friend_lv_listview);
		// The list gets its click listener only after loading finishes, even with no friends; item
		// 0 is the search row, which opens the find dialog.
		Host.waitFor("the empty list", 5000, new Host.Condition() {
			public boolean holds() {
				return list.getOnItemClickListener() != null;
			}
		});
		list.performItemClick(list.getChildAt(0), 0, 0);
		Dialog find = ShadowDialog.getLatestDialog();
		View dialog = find.getWindow().getDecorView();
		EditText name = (EditText) dialog.findViewById(R.id.find_et_text);
		// An unknown nickname leaves the dialog open and shows a toast. A known one opens
		// UserInfoActivity with the nickname as its id extra and closes the dialog.
		name.setText("无此人" + other.substring(7));
		dialog.findViewById(R.id.find_bt_contain).performClick();
		Host.waitForToast("没有此昵称的用户存在", 5000);
		assertTrue(find.isShowing());
		name.setText("fo" + other.substring(7));
		dialog.findViewById(R.id.find_bt_contain).performClick();
		Intent profile = Host.follow(friends, 5000).getIntent();
		assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("fo" + other.substring(7), profile.getStringExtra("id"));
		assertFalse(find.isShowing());
	}
}
