package com.belveria.sliding;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.belveria.Host;
import com.belveria.R;
import com.belveria.main.MainActivity;
import com.belveria.topic.ArticleDetailActivity;
import com.belveria.utils.UrlData;
import com.belveria.utils.UserUtil;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListSendTopicActivityTest {

	@Before
	public void server() throws Exception {
		Host.startServer();
	}

	@Test
	public void myTopicsPageByPullingUpAndOpen() throws Exception {
		MainActivity main = Host.signIn("SM4发帖");
		for (int i = 0; i < 11; i++) {
			assertEquals("ok", ListReplyTopicActivityTest.post(UrlData.URL_ADDTOPIC, "sessionId",
					UserUtil.getSessionId(main), "title", "SM4第" + i + "帖", "content", "内容", "tagSelf", "1"));
		}
		main.findViewById(R.id.sliding_iv_addtopic).performClick();
		ListSendTopicActivity list = (ListSendTopicActivity) Host.follow(main, 5000);
		final ListView rows = (ListView) list.findViewById(R.id.mlist);
		Host.waitFor("the first page", 20000, new Host.Condition() {
			public boolean holds() {
				return rows.getAdapter() != null && rows.getAdapter().getCount() == 10;
			}
		});
		rows.setSelection(9);
		Host.waitFor("the end of the list", 20000, new Host.Condition() {
			public boolean holds() {
				return !rows.canScrollVertically(1);
			}
		});
		View pull = list.findViewById(R.id.mPullRefreshView);
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < 4; i++) {
			pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, actions[i], 10, 400 - Math.min(i, 2) * 150, 0));
		}
		Host.waitFor("the second page", 20000, new Host.Condition() {
			public boolean holds() {
				return rows.getAdapter().getCount() == 11;
			}
		});
		assertEquals("SM4第0帖", ((Map<?, ?>) rows.getAdapter().getItem(10)).get("title"));
		rows.performItemClick(null, 0, 0);
		ArticleDetailActivity detail = (ArticleDetailActivity) Host.follow(list, 5000);
		assertEquals("SM4第10帖", detail.getIntent().getStringExtra("title"));
	}
}
