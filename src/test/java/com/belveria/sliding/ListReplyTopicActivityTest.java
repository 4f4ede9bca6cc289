/*
 * Covers the replied-topics list in two phases with one signed-in user. First, with nothing
 * replied, the list screen must show its empty-state picture. Then a topic is posted and replied
 * to through the server API. Its title must appear, and tapping the row must open the article
 * detail with the same themeId. The first list screen is finished before the second is opened from
 * the same menu.
 */
package com.belveria.sliding;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.belveria.Host;
import com.belveria.R;
import com.belveria.main.MainActivity;
import com.belveria.topic.ArticleDetailActivity;
import com.belveria.utils.UrlData;
import com.belveria.utils.UserUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListReplyTopicActivityTest {

	@Before
	public void server() throws Exception {
		Host.startServer();
	}

	@Test
	public void emptyListShowsItsPictureThenARepliedTopicOpens() throws Exception {
		MainActivity main = Host.signIn("SM5回帖");
		String session = UserUtil.getSessionId(main);
		ListReplyTopicActivity empty = (ListReplyTopicActivity) Host.menu(main, R.id.sliding_iv_showtopic, 5000);
		final ImageView picture = (ImageView) empty.findViewById(R.id.sliding_list_iv_nomessage);
		Host.waitFor("the empty picture", 20000, new Host.Condition() {
			public boolean holds() {
				return picture.getVisibility() == View.VISIBLE;
			}
		});
		// The resource the drawable was created from is compared, so a wrong empty picture fails
		// even while the view is visible.
		assertEquals(R.drawable.nomessage_replytopic, shadowOf(picture.getDrawable()).getCreatedFromResId());
		empty.finish();

		Host.post(UrlData.URL_ADDTOPIC, "sessionId", session, "title", "SM5被回复", "content", "正文", "tagSelf", "1");
		// The new topic's id is read from item 0 of the user's sent topics, since this user has
		// posted only this one.
		String id = new JSONObject(Host.post(UrlData.URL_ALREAD_SEND_TOPIC, "sessionId", session, "lastThemeTime", "0"))
				.getJSONArray("info").getJSONObject(0).getString("themeId");
		// Root and parent are both the topic id, so this is a reply to the topic itself and not to
		// another reply.
		Host.post(UrlData.URL_REPLY, "sessionId", session, "rootId", id, "parentId", id, "content", "回复");
		ListReplyTopicActivity list = (ListReplyTopicActivity) Host.menu(main, R.id.sliding_iv_showtopic, 5000);
		Host.waitForText(list, "SM5被回复", 20000);
		((ListView) list.findViewById(R.id.mlist)).performItemClick(null, 0, 0);
		ArticleDetailActivity detail = (ArticleDetailActivity) Host.follow(list, 5000);
		assertEquals(id, detail.getIntent().getStringExtra("themeId"));
	}
}
