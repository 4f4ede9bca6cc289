/*
 * Hosts a two-page swipe screen: a topic list and an area list in a ViewPager, with a bar under
 * the two header tabs that slides to follow the selected page. Header clicks either switch pages
 * or open the add-topic or message screens. A broadcast receiver, registered while the view
 * exists, switches the ring icon to its new-message image and stores an unread flag through
 * UserUtil. onResume reads that flag back, so the icon keeps its state after the user leaves the
 * screen and returns.
 */
package com.belveria.chat;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belveria.R;
import com.belveria.message.MessageActivity;
import com.belveria.topic.AddTopicActivity;
import com.belveria.utils.BelveRiaData;
import com.belveria.utils.UserUtil;
import com.belveria.utils.UrlData;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class ChatActivity extends Fragment {
	

	/* 顶部选择图片 */
	private RelativeLayout lay_choose, lay_topic;
	private ImageView iv_add;// 加号
	private ImageView iv_ring;
	private MyBroad receiver;
	
	/*底部----*/
	private int currIndex = 0;
	private ImageView iv_bar;//帖子，地区下的滚动条
	/**
	 * Start x, in pixels, of the bar's slide toward page 1; position_one, set by initWidth, is
	 * where that slide ends.
	 */
	private int offset=5;
	private int position_one;
	private ViewPager mPager; // 左右滑动
	private ArrayList<Fragment> fragmentsList; // 列表栏
	private ListFragment topicFragment;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.chat, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Each init step looks up widgets through getView(), so the view must already exist;
		// initImageView also registers the receiver that onDestroyView unregisters.
		initImageView();
		initViewPager();
		initWidth();
		super.onActivityCreated(savedInstanceState);
	}

	private void initImageView() {
		lay_choose = (RelativeLayout) getView().findViewById(
				R.id.chat_lay_choose);
		lay_topic = (RelativeLayout) getView()
				.findViewById(R.id.chat_lay_topic);
		iv_add = (ImageView) getView().findViewById(R.id.chat_iv_add);
		iv_ring = (ImageView) getView().findViewById(R.id.chat_iv_ring);
		iv_ring.setOnClickListener(new MyOnClick(3));
		lay_choose.setOnClickListener(new MyOnClick(1));
		lay_topic.setOnClickListener(new MyOnClick(0));
		iv_add.setOnClickListener(new MyOnClick(2));
		registBro();
	}

	private void initViewPager() {
		mPager = (ViewPager) getView().findViewById(R.id.chat_vp_view);
		fragmentsList = new ArrayList<Fragment>();
		topicFragment = new TopicListFragment();
		ListFragment areaFragment = new AreaListFragment();
		fragmentsList.add(topicFragment);
		fragmentsList.add(areaFragment);
		// The child fragment manager makes the two list fragments belong to this fragment rather
		// than to the host activity.
		mPager.setAdapter(new ChatPageAdapter(getChildFragmentManager(),
				fragmentsList));
		mPager.setOnPageChangeListener(new MyOnPageChange());
	}

	private final class MyOnPageChange implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int position) {
			Animation animation = null;
			// The slide direction depends on the page the bar left: moving from page 0 to 1 slides
			// it from offset to position_one, and moving from page 1 to 0 slides it from
			// position_one back to 0.
			switch (position) {
				case 0:
					if (currIndex == 1) {
						animation = new TranslateAnimation(position_one, 0, 0, 0);
					}
					break;
				case 1:
					if (currIndex == 0) {
						animation = new TranslateAnimation(offset, position_one, 0, 0);
					}
					break;
			}
			currIndex = position;
			animation.setFillAfter(true);				//动画结束，保持当前状态 
			animation.setDuration(300);					//动画时间
			iv_bar.startAnimation(animation);			//执行动画
		}
	}
	
	private void initWidth() {
		iv_bar = (ImageView) getView().findViewById(R.id.chat_iv_bar);
		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);	//总的宽度
		int width = wm.getDefaultDisplay().getWidth();
		// Half the screen width is the x offset of the second tab. For example, a 1080-pixel
		// display gives 540, so the bar slides between 5 and 540.
		position_one = (int) ((width/2.0));
	}
	 
	public final class MyOnClick implements View.OnClickListener {
		private int index = 0;

		public MyOnClick(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			// The index is fixed when the listener is built: 0 and 1 are page numbers passed
			// straight to the ViewPager, 2 opens the add-topic screen and 3 opens the message
			// screen.
			switch (index) {
			case 0:
				mPager.setCurrentItem(index);
				break;
			case 1:
				mPager.setCurrentItem(index);
				break;
			case 2:
				goAddAct(0);
				break;
			case 3:
				goAddAct(1);
				break;
			}
		}
	}

	/**
	 * Item 0 starts AddTopicActivity and expects a result under UrlData.CODE_ARTICLE. Item 1
	 * treats opening messages as reading them: the ring returns to its plain image, the message
	 * notification is cancelled and the read flag is stored before MessageActivity starts.
	 */
	private void goAddAct(int item) {
		Intent in = new Intent();
		if (item == 0) {
			in.setClass(getActivity(), AddTopicActivity.class);
			startActivityForResult(in, UrlData.CODE_ARTICLE);
		} else if (item == 1) {
			in.setClass(getActivity(), MessageActivity.class);
			setRing(false);
			NotificationManager mnotificationer = (NotificationManager) getActivity()
					.getSystemService(Context.NOTIFICATION_SERVICE);
			mnotificationer.cancel(BelveRiaData.NOTIFI_MESSAGE);
			UserUtil.setIsRead(getActivity(), true);
			startActivity(in);
		}

	}

	@Override
	public View getView() {
		return super.getView();
	}

	private void setRing(boolean x) {
		if (x) {
			iv_ring.setBackgroundResource(R.drawable.chat_ring_new);
		} else {
			iv_ring.setBackgroundResource(R.drawable.chat_ring);
		}
	}

	public final class MyBroad extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The unread flag is stored as well as the icon being changed, so onResume shows the
			// new-message ring again after the fragment has been paused.
			setRing(true);
			UserUtil.setIsRead(getActivity(), false);
		}

	}

	private void registBro() {
		// Listens on the host activity for the "com.belveria.message" action; the receiver stays
		// registered until onDestroyView.
		receiver = new MyBroad();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.belveria.message");
		getActivity().registerReceiver(receiver, filter);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// registBro runs each time the view is built (onActivityCreated).
		getActivity().unregisterReceiver(receiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The stored flag decides the image, not the icon's last state, because messages may be
		// read or may arrive while this screen is hidden.
		if (UserUtil.getIsRead(getActivity())) {
			setRing(false);
		} else {
			setRing(true);
		}
		// Paired with onPageEnd under the same page name in onPause, so Umeng measures time spent
		// on this screen.
		MobclickAgent.onPageStart("话题");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("话题");
		
	}

}
