package com.belveria.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.belveria.Host;
import com.belveria.R;
import com.belveria.main.MainActivity;
import com.belveria.topic.ArticleDetailActivity;
import com.belveria.utils.PhotoUtil;
import com.belveria.utils.TopicUtil;
import com.belveria.utils.UrlData;
import com.belveria.utils.UserUtil;

import java.io.File;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhotoActivityTest {

	@Test
	public void pictureInATopicOpensFullSizeAndIsSaved() throws Exception {
		Host.startServer();
		MainActivity main = Host.signIn("看图p1");
		String session = UserUtil.getSessionId(main);
		File file = new File("sdcard/belveRia/test/p1.jpg");
		PhotoUtil.saveBitmap(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888), file);
		String picture = TopicUtil.post(UrlData.URL_LOADFILE, Collections.singletonMap("sessionId", session),
				Collections.singletonMap("myfile", file));
		Host.post(UrlData.URL_ADDTOPIC, "sessionId", session, "title", "看大图",
				"content", "一张图<" + picture + ">", "isImage", "True", "tagSelf", "1");
		String themeId = new JSONObject(Host.post(UrlData.URL_ALREAD_SEND_TOPIC,
				"sessionId", session, "lastThemeTime", "0")).getJSONArray("info").getJSONObject(0).getString("themeId");

		Activity detail = Host.open(ArticleDetailActivity.class,
				new Intent().putExtra("themeId", themeId).putExtra("title", "看大图"));
		final ListView list = (ListView) detail.findViewById(R.id.article_lv_detail);
		final View[] image = new View[1];
		Host.waitFor("the picture in the topic", 10000, new Host.Condition() {
			public boolean holds() {
				for (int i = 0; i < list.getChildCount(); i++) {
					View v = list.getChildAt(i).findViewById(R.id.article_mode_show_image_yes);
					if (v != null && v.isShown()) {
						image[0] = v;
					}
				}
				return image[0] != null;
			}
		});
		image[0].performClick();
		final PhotoActivity photo = (PhotoActivity) Host.follow(detail, 5000);
		Host.waitFor("the full-size picture", 10000, new Host.Condition() {
			public boolean holds() {
				View v = photo.findViewById(R.id.iv_show);
				return v != null && ((ImageView) v).getDrawable() instanceof BitmapDrawable;
			}
		});
		ImageView shown = (ImageView) photo.findViewById(R.id.iv_show);
		assertEquals(64, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());

		shown.performLongClick();
		ListView choose = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.choose_cons_listview);
		choose.performItemClick(null, 0, 0);
		String toast = ShadowToast.getTextOfLatestToast();
		assertTrue(toast, toast.startsWith("保存成功，路径：sdcard/belveRia/download/"));
		assertEquals(64, BitmapFactory.decodeFile(toast.substring("保存成功，路径：".length())).getWidth());
	}
}
