/*
 * Robolectric tests of the profile screen, which is opened with an "id" extra holding a nickname.
 * Before each test two fresh phone numbers are registered, each with a nickname made from a prefix
 * and the number's characters from index 7 on. The profile helper opens the screen and waits until
 * the latest dialog stops showing. The tests then check the shown texts, the bottom bar and the
 * friend-request dialog.
 */
package com.belveria.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.belveria.Host;
import com.belveria.R;
import com.belveria.setup.ListChatActivity;
import com.belveria.utils.UrlData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest {

	private String me, other, nick;

	@Before
	public void register() throws Exception {
		Host.startServer();
		me = Host.newPhone();
		other = Host.newPhone();
		// substring(7) drops the first seven characters, so an eleven-character number leaves its
		// last four.
		nick = "uo" + other.substring(7);
		Host.register(me, "secret1", "um" + me.substring(7));
		Host.register(other, "secret1", nick);
	}

	@Test
	public void aFriendsProfileLeadsToTheChat() throws Exception {
		Host.chat("invite", "token", Host.token(other), "to", me, "reason", nick + "||hi");
		Host.chat("accept", "token", Host.token(me), "user", other);
		String session = Host.session(other);
		Host.post(UrlData.URL_CHANGE_CONS, "sessionId", session, "constellation", "3");
		Host.logIn(me, "secret1");
		UserInfoActivity info = profile(nick);
		assertTrue(Host.texts(info).endsWith("昵称 | " + nick + " | 性别 | boy | 身高 |  cm | 星座 | 白羊座 | 学校 | 成都东软学院 | 签名 | 发送消息 |"));
		// For a friend, the bar's button leads to the chat screen, carrying the friend's phone as
		// the "phone" extra.
		info.findViewById(R.id.user_info_lv_add).performClick();
		Intent chat = Host.follow(info, 5000).getIntent();
		assertEquals(ListChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(other, chat.getStringExtra("phone"));
	}

	@Test
	public void ownAndSystemProfilesHaveNoBar() throws Exception {
		Host.logIn(me, "secret1");
		UserInfoActivity own = profile("um" + me.substring(7));
		assertEquals(View.GONE, own.findViewById(R.id.user_info_lv_add).getVisibility());
		// The fixed system nickname must give a profile with the system avatar drawable and no
		// bar.
		UserInfoActivity system = profile("官方_暖小hi");
		ImageView avatar = (ImageView) system.findViewById(R.id.user_info_iv_avatar);
		assertEquals(R.drawable.avatar_sys, shadowOf(avatar.getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, system.findViewById(R.id.user_info_lv_add).getVisibility());
	}

	@Test
	public void aRequestNeedsOneToThirtyCharacters() throws Exception {
		Host.logIn(me, "secret1");
		UserInfoActivity info = profile(nick);
		info.findViewById(R.id.user_info_lv_add).performClick();
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// An empty request raises the first toast and a 31-character one raises the second. The
		// dialog stays open both times, so at most 30 characters are accepted.
		dialog.findViewById(R.id.ui_signature_bt_contain).performClick();
		assertEquals("亲，验证一下吧", ShadowToast.getTextOfLatestToast());
		((EditText) dialog.findViewById(R.id.ui_signature_et)).setText("一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一");
		dialog.findViewById(R.id.ui_signature_bt_contain).performClick();
		assertEquals("验证信息输入多了吧", ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	private static UserInfoActivity profile(String id) throws Exception {
		final UserInfoActivity info = Host.open(UserInfoActivity.class, new Intent().putExtra("id", id));
		Host.waitFor("the profile", 5000, new Host.Condition() {
			public boolean holds() {
				// The profile counts as loaded once the most recent dialog is no longer showing.
				return !ShadowDialog.getLatestDialog().isShowing();
			}
		});
		return info;
	}
}
