package com.belveria.myactivity;

import static com.belveria.fragment.MyActivityFragmentTest.form;
import static com.belveria.fragment.MyActivityFragmentTest.post;
import static com.belveria.fragment.MyActivityFragmentTest.pull;
import static com.belveria.fragment.MyActivityFragmentTest.session;
import static com.belveria.fragment.MyActivityFragmentTest.shows;
import static com.belveria.fragment.MyActivityFragmentTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.belveria.Host;
import com.belveria.R;
import com.belveria.fragment.MyActivityFragment;
import com.belveria.fragment.MyActivityFragmentTest;
import com.belveria.main.MainActivity;
import com.belveria.utils.GetPostUtil;
import com.belveria.utils.UrlData;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetailActActivityTest {

	@Before
	public void server() throws Exception {
		Host.startServer();
	}

	/** Opens the activity of that title from the activities tab, as a user taps its row. */
	public static DetailActActivity open(MainActivity main, String title, boolean personal) throws Exception {
		MyActivityFragment tab = MyActivityFragmentTest.tab(main);
		if (personal) {
			main.findViewById(R.id.activity_iv_type).performClick();
		}
		shows(main, title);
		ListView list = tab.getListView();
		list.performItemClick(null, Arrays.asList(MyActivityFragmentTest.titles(list).split("\\|")).indexOf(title), 0);
		return (DetailActActivity) Host.follow(main, 20000);
	}

	/** Replies to one of the newest activities the session posted, over HTTP, as ReplyActActivity sends it. */
	public static void reply(String session, String title, String content) throws Exception {
		JSONArray acts = new JSONObject(GetPostUtil.getJsonConnection(UrlData.URL_ALREAD_SEND_ACT, form("sessionId",
				session))).getJSONArray("info");
		int i = 0;
		while (!acts.getJSONObject(i).getString("title").equals(title)) {
			i++;
		}
		String themeId = acts.getJSONObject(i).getString("themeId");
		GetPostUtil.getConnection(UrlData.URL_REPLY_ACT, form("sessionId", session, "content", content, "rootId",
				themeId, "parentId", themeId));
	}

	@Test
	public void aRowOpensTheActivityWithWeekdaysAndTheSignUpBar() throws Exception {
		post(session("A5官方", "621"), "A5讲座", "official");
		DetailActActivity detail = open(user("A5看", null), "A5讲座", false);
		shows(detail, "内容A5讲座");
		String texts = Host.texts(detail);
		assertTrue(texts, texts.contains("A5讲座 | 地点A5讲座"));
		assertTrue(texts, texts.contains("2026-03-05 星期四 09:30"));
		assertTrue(texts, texts.contains("2026-03-06 星期五 18:00"));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.detail_lv_link).getVisibility());
	}

	@Test
	public void loadMoreFetchesTheRepliesAfterTheLastOne() throws Exception {
		String owner = session("A6作者", null);
		post(owner, "A6多回复", "personal");
		for (int i = 1; i <= 12; i++) {
			reply(owner, "A6多回复", "第" + i + "楼");
		}
		DetailActActivity detail = open(user("A6看", null), "A6多回复", true);
		final ListView list = (ListView) detail.findViewById(R.id.detail_activity_lv_detail);
		shows(detail, "A6多回复");
		assertEquals(11, list.getAdapter().getCount());
		list.setSelection(10);
		shows(detail, "第10楼");
		pull(detail.findViewById(R.id.detail_activity_pull), -600);
		shows(detail, "加载完毕");
		assertEquals(13, list.getAdapter().getCount());
		assertEquals("第12楼", ((java.util.Map<?, ?>) list.getAdapter().getItem(12)).get("content"));
		list.setSelection(12);
		shows(detail, "第12楼");
		pull(detail.findViewById(R.id.detail_activity_pull), -600);
		shows(detail, "没有数据了");
		assertEquals(13, list.getAdapter().getCount());
	}
}
