/*
 * Tests the profile screen SetupSelfActivity, reached from the settings screen; the profile helper
 * returns only once the screen shows its loaded state text. Text edits go through one dialog
 * layout: edit clicks a row, fills the dialog's text field and confirms. The tests then check the
 * toast, the screen's texts, the local copies in UserUtil and UserDB, and the values read back
 * from the server.
 */
package com.belveria.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import com.belveria.Host;
import com.belveria.R;
import com.belveria.data.UserDB;
import com.belveria.sliding.SetUpActivity;
import com.belveria.utils.UrlData;
import com.belveria.utils.UserUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetupSelfActivityTest {

	@Before
	public void server() throws Exception {
		Host.startServer();
	}

	private static SetupSelfActivity profile(String nickName) throws Exception {
		SetUpActivity setup = Host.settings(nickName);
		setup.findViewById(R.id.setup_iv_self).performClick();
		final SetupSelfActivity self = (SetupSelfActivity) Host.follow(setup, 5000);
		// The wait blocks until the 未认证 text appears, which marks the profile as loaded before any
		// edit starts.
		Host.waitForText(self, "未认证", 20000);
		return self;
	}

	/** Opens the edit dialog of a row, types the value and confirms. */
	private static void edit(SetupSelfActivity self, int row, String value) {
		self.findViewById(row).performClick();
		// The latest dialog is the one the row just opened; every row used with edit shares the
		// same text field and confirm button.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.ui_signature_et)).setText(value);
		dialog.findViewById(R.id.ui_signature_bt_contain).performClick();
	}

	@Test
	public void profileShowsTheAccountAndEditsAreStored() throws Exception {
		final SetupSelfActivity self = profile("ST1资料");
		String texts = Host.texts(self);
		assertTrue(texts, texts.contains("ST1资料") && texts.contains("成都东软学院") && texts.contains("boy")
				&& texts.contains("暂无填写"));

		edit(self, R.id.self_edit_nickname, "ST2新名");
		Host.waitForToast("修改成功", 20000);
		assertTrue(Host.texts(self).contains("ST2新名"));
		assertEquals("ST2新名", UserUtil.getNickName(self));
		edit(self, R.id.self_edit_height, "175");
		Host.waitForText(self, "175", 20000);
		// The toast record is cleared first, so the wait below sees the constellation's own
		// success toast rather than the height edit's.
		ShadowToast.reset();
		self.findViewById(R.id.self_edit_cons).performClick();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.choose_cons_listview)).performItemClick(null, 2, 2);
		assertTrue(Host.texts(self).contains("白羊座"));
		Host.waitForToast("修改成功", 20000);
		JSONObject stored = new JSONObject(Host.post(UrlData.URL_USER_DETAIL, "sessionId",
				UserUtil.getSessionId(self)));
		assertEquals("175", stored.getString("height"));
		assertEquals("3", stored.getString("constellation"));
	}

	@Test
	public void twoEditsAtOnceEachShowTheirOwnReply() throws Exception {
		// Another account already holds the name ST3占用, so the name edit fails while the height
		// edit sent right after it succeeds.
		Host.register(Host.newPhone(), "secret1", "ST3占用");
		SetupSelfActivity self = profile("ST3并发");
		ShadowToast.reset();
		edit(self, R.id.self_edit_nickname, "ST3占用");
		edit(self, R.id.self_edit_height, "180");
		Thread.sleep(2000); // both replies are in before the screen handles either
		Host.waitForText(self, "180", 20000);
		// Each reply gets its own toast, and the refused name never reaches the screen.
		assertTrue(ShadowToast.showedToast("修改失败") && ShadowToast.showedToast("修改成功"));
		assertFalse(Host.texts(self).contains("ST3占用"));
	}

	@Test
	public void invalidValuesAreRefusedWithoutARequest() throws Exception {
		SetupSelfActivity self = profile("ST2检查");
		// Each value is refused on the device: a one-letter name, height 221 and an empty nature.
		// The local name and the server height stay unchanged, with the height still empty.
		edit(self, R.id.self_edit_nickname, "a");
		Host.waitForToast("昵称必须为2~8字符，并且符号只允许\"_\"哦", 20000);
		edit(self, R.id.self_edit_height, "221");
		Host.waitForToast("请输入的身高不合理", 20000);
		edit(self, R.id.self_edit_nature, "");
		Host.waitForToast("请输入信息", 20000);
		assertEquals("ST2检查", new UserDB(self).getValueById("nickName", UserUtil.getUserId(self)));
		assertEquals("", new JSONObject(Host.post(UrlData.URL_USER_DETAIL, "sessionId",
				UserUtil.getSessionId(self))).getString("height"));
	}
}
