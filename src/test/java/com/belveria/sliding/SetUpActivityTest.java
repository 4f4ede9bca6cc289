/*
 * Drives the settings screen against the stub server's admin endpoints. Feedback typed into the
 * suggestion dialog must reach the server. The update check must report the latest version when
 * the server offers 0.80, and show an update dialog when it offers 0.95. The achievements button
 * only shows a toast. Each test signs in a fresh user through Host.settings and works on the
 * settings screen it returns.
 */
package com.belveria.sliding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.belveria.Host;
import com.belveria.R;
import com.belveria.utils.UrlData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetUpActivityTest {

	/**
	 * Base address of the stub server's admin endpoints, built from the belveria.server system
	 * property. Tests post to it to read stored feedback or to set the offered version.
	 */
	private static final String ADMIN = System.getProperty("belveria.server") + "/admin/";

	@Before
	public void server() throws Exception {
		Host.startServer();
	}

	@Test
	public void feedbackReachesTheServer() throws Exception {
		SetUpActivity setup = Host.settings("ST3反馈");
		setup.findViewById(R.id.setup_iv_suggest).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.ui_give_suggest_et_text)).setText("ST3 希望多些活动");
		dialog.findViewById(R.id.ui_give_suggest_bt_commit).performClick();
		// The dialog closes as soon as commit is pressed, before the server's answer produces the
		// success toast.
		assertFalse(dialog.isShowing());
		Host.waitForToast("反馈成功，谢谢您的意见", 20000);
		assertTrue(Host.post(ADMIN + "feedback").contains("ST3 希望多些活动"));
	}

	@Test
	public void checkForUpdatesSaysLatestOrOffersTheNewVersion() throws Exception {
		Host.post(ADMIN + "version", "versionNum", "0.80");
		SetUpActivity setup = Host.settings("ST4更新");
		setup.findViewById(R.id.setup_iv_check).performClick();
		Host.waitForToast("您当前版本是最新版", 20000);
		Host.post(ADMIN + "version", "versionNum", "0.95", "downloadUrl", "http://127.0.0.1/b.apk",
				"updateDetail", "ST4 新功能");
		// The offered version is set back to 0.80 in finally, so later tests see that version even
		// if the update dialog never appears.
		try {
			setup.findViewById(R.id.setup_iv_check).performClick();
			Host.waitFor("the update dialog", 20000, new Host.Condition() {
				public boolean holds() {
					Dialog shown = ShadowDialog.getLatestDialog();
					// Waiting for a showing dialog that has the version field keeps the earlier
					// dialogs of this test from satisfying the check.
					return shown != null && shown.isShowing() && shown.findViewById(R.id.ui_check_tv_version) != null;
				}
			});
		} finally {
			Host.post(ADMIN + "version", "versionNum", "0.80");
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("0.95", ((TextView) dialog.findViewById(R.id.ui_check_tv_version)).getText().toString());
		dialog.findViewById(R.id.ui_check_lv_no).performClick();
		// The default is true, so reading false proves that pressing no wrote a value under this
		// key.
		assertFalse(setup.getSharedPreferences(UrlData.SHARED, 0).getBoolean("0.80BelveRiaUpdate", true));
	}

	@Test
	public void achievementsAreNotAvailable() throws Exception {
		Host.settings("ST6成就").findViewById(R.id.setup_iv_achievement).performClick();
		assertEquals("成就暂时不可用", ShadowToast.getTextOfLatestToast());
	}
}
