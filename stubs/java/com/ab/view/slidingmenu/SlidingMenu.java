/*
 * Stand-in for the SlidingMenu that AndBase ships as com.ab.view.slidingmenu.SlidingMenu (no
 * registry serves AndBase): takes over the activity's content ("above") and puts a menu layout
 * ("behind") on its left. A drag to the right on the content opens the menu (TOUCHMODE_FULLSCREEN:
 * anywhere the content under the finger cannot itself scroll to the left; else from the left
 * edge), a drag back or a tap on the content left in view closes it. While it moves, the behind
 * view is drawn through the CanvasTransformer and dimmed by the fade degree, with the shadow
 * drawable at the content's left edge.
 */
package com.ab.view.slidingmenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int SLIDING_CONTENT = 1;

	public interface CanvasTransformer {
		void transformCanvas(Canvas canvas, float percentOpen);
	}

	private final FrameLayout behind;
	private final FrameLayout above;
	private final int touchSlop;
	private final int edge;
	private int touchMode;
	private int shadowWidth;
	private Drawable shadow;
	private int behindOffset;
	private float fadeDegree;
	private CanvasTransformer transformer;
	/** How far the content is moved to the right: 0 closed, getMenuWidth() open. */
	private float offset;
	private float downX, downY, lastX;
	private boolean dragging;

	public SlidingMenu(Context context) {
		super(context);
		behind = new FrameLayout(context);
		above = new FrameLayout(context);
		behind.setVisibility(INVISIBLE);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		edge = (int) (24 * getResources().getDisplayMetrics().density);
	}

	/** The menu is always on the left, the only side the app asks for. */
	public void setMode(int mode) {
	}

	public void setTouchModeAbove(int mode) {
		touchMode = mode;
	}

	public void setShadowWidthRes(int resId) {
		shadowWidth = getResources().getDimensionPixelSize(resId);
	}

	public void setShadowDrawable(int resId) {
		shadow = getResources().getDrawable(resId);
	}

	/** The width of the content that stays in view when the menu is open. */
	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
	}

	public void setFadeDegree(float degree) {
		fadeDegree = degree;
	}

	public void setBehindCanvasTransformer(CanvasTransformer transformer) {
		this.transformer = transformer;
	}

	/** Moves the activity's content views into this view and puts it in their place. */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		while (content.getChildCount() > 0) {
			View child = content.getChildAt(0);
			content.removeViewAt(0);
			above.addView(child);
		}
		content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutResId) {
		behind.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutResId, behind, true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		behind.getLayoutParams().width = MeasureSpec.getSize(widthMeasureSpec) - behindOffset;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			downY = ev.getY();
			dragging = false;
			// when open, the content left in view takes every touch
			return offset > 0 && downX >= offset;
		case MotionEvent.ACTION_MOVE:
			startDrag(ev);
			return dragging;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			downY = ev.getY();
			dragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			startDrag(ev);
			if (dragging) {
				moveTo(offset + ev.getX() - lastX);
			}
			lastX = ev.getX();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				moveTo(offset > getMenuWidth() / 2 ? getMenuWidth() : 0);
			} else if (offset > 0 && downX >= offset) {
				moveTo(0);
			}
			dragging = false;
			return true;
		}
		return true;
	}

	private void startDrag(MotionEvent ev) {
		float dx = ev.getX() - downX;
		if (dragging || Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(ev.getY() - downY)) {
			return;
		}
		if (offset > 0) {
			dragging = dx < 0;
		} else if (dx > 0) {
			dragging = downX < edge || touchMode == TOUCHMODE_FULLSCREEN
					&& !canScrollLeft(above, (int) downX, (int) downY);
		}
		lastX = ev.getX();
	}

	/** Whether a view under the point (in v's coordinates) can scroll its content to the left. */
	private boolean canScrollLeft(View v, int x, int y) {
		if (v instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) v;
			int gx = x + group.getScrollX();
			int gy = y + group.getScrollY();
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				View c = group.getChildAt(i);
				if (c.getVisibility() == VISIBLE && gx >= c.getLeft() && gx < c.getRight()
						&& gy >= c.getTop() && gy < c.getBottom()
						&& canScrollLeft(c, gx - c.getLeft(), gy - c.getTop())) {
					return true;
				}
			}
		}
		return v.canScrollHorizontally(-1);
	}

	private int getMenuWidth() {
		return getWidth() - behindOffset;
	}

	private void moveTo(float x) {
		offset = Math.max(0, Math.min(x, getMenuWidth()));
		above.setTranslationX(offset);
		// hidden when closed, so that no touch reaches it through the content
		behind.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
		invalidate();
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		if (child == behind) {
			float percentOpen = offset / getMenuWidth();
			int save = canvas.save();
			if (transformer != null) {
				transformer.transformCanvas(canvas, percentOpen);
			}
			boolean more = super.drawChild(canvas, child, drawingTime);
			canvas.restoreToCount(save);
			int alpha = (int) (255 * fadeDegree * (1 - percentOpen));
			canvas.save();
			canvas.clipRect(0, 0, offset, getHeight());
			canvas.drawColor(Color.argb(alpha, 0, 0, 0));
			canvas.restore();
			return more;
		}
		boolean more = super.drawChild(canvas, child, drawingTime);
		if (child == above && shadow != null && offset > 0) {
			shadow.setBounds((int) offset - shadowWidth, 0, (int) offset, getHeight());
			shadow.draw(canvas);
		}
		return more;
	}
}
