/*
 * Stand-in for AndBase's com.ab.view.pullview.AbPullToRefreshView (no registry serves AndBase): a
 * vertical LinearLayout around its one child from XML, the list. Pulling down while the list is at
 * its top opens a header bar and, let go far enough, calls onHeaderRefresh; pulling up at its end
 * does the same with a footer bar and onFooterLoad. The bars (built in code: the library's
 * resources are not here) stay open until onHeaderRefreshFinish / onFooterLoadFinish.
 */
package com.ab.view.pullview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AbPullToRefreshView extends LinearLayout {

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(AbPullToRefreshView view);
	}

	public interface OnFooterLoadListener {
		void onFooterLoad(AbPullToRefreshView view);
	}

	private static final int IDLE = 0, PULL_DOWN = 1, PULL_UP = 2, REFRESHING = 3, LOADING = 4;

	private final TextView header;
	private final TextView footer;
	private final int threshold;
	private final int touchSlop;
	private View list;
	private int state = IDLE;
	private float downY;
	private boolean pullRefreshEnable = true;
	private OnHeaderRefreshListener headerListener;
	private OnFooterLoadListener footerListener;

	public AbPullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		threshold = (int) (60 * getResources().getDisplayMetrics().density);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		header = new TextView(context);
		footer = new TextView(context);
		header.setGravity(Gravity.CENTER);
		footer.setGravity(Gravity.CENTER);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		list = getChildAt(0);
		list.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		addView(header, 0, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
		addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		headerListener = listener;
	}

	public void setOnFooterLoadListener(OnFooterLoadListener listener) {
		footerListener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		pullRefreshEnable = enable;
	}

	public void onHeaderRefreshFinish() {
		if (state == REFRESHING) {
			state = IDLE;
			setBar(header, 0, "");
		}
	}

	public void onFooterLoadFinish() {
		if (state == LOADING) {
			state = IDLE;
			setBar(footer, 0, "");
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downY = ev.getY();
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
			startPull(ev.getY() - downY);
		}
		return state == PULL_DOWN || state == PULL_UP;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float dy = ev.getY() - downY;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			startPull(dy);
			if (state == PULL_DOWN) {
				setBar(header, (int) Math.max(dy / 2, 0), dy / 2 >= threshold ? "松开刷新" : "下拉刷新");
			} else if (state == PULL_UP) {
				setBar(footer, (int) Math.max(-dy / 2, 0), -dy / 2 >= threshold ? "松开加载更多" : "上拉加载更多");
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (state == PULL_DOWN) {
				if (header.getLayoutParams().height >= threshold) {
					state = REFRESHING;
					setBar(header, threshold, "正在刷新...");
					headerListener.onHeaderRefresh(this);
				} else {
					state = IDLE;
					setBar(header, 0, "");
				}
			} else if (state == PULL_UP) {
				if (footer.getLayoutParams().height >= threshold) {
					// set before the call: a listener may end the load at once
					state = LOADING;
					setBar(footer, threshold, "正在加载...");
					footerListener.onFooterLoad(this);
				} else {
					state = IDLE;
					setBar(footer, 0, "");
				}
			}
			return true;
		}
		return true;
	}

	/** Starts a pull once the finger has moved past the slop at the matching end of the list. */
	private void startPull(float dy) {
		if (state != IDLE || list == null) {
			return;
		}
		if (dy > touchSlop && pullRefreshEnable && headerListener != null
				&& !list.canScrollVertically(-1)) {
			state = PULL_DOWN;
		} else if (dy < -touchSlop && footerListener != null && !list.canScrollVertically(1)) {
			state = PULL_UP;
		}
	}

	private void setBar(TextView bar, int height, String text) {
		bar.setText(text);
		bar.getLayoutParams().height = height;
		bar.requestLayout();
	}
}
