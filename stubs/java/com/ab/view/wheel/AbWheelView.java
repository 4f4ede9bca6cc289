/*
 * Stand-in for AndBase's com.ab.view.wheel.AbWheelView (no registry serves AndBase): a drawn wheel
 * of text items, five rows high, that a vertical drag turns; on release it stops on the nearest
 * item, which is the selected one, drawn in the middle row over the centre drawable.
 */
package com.ab.view.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class AbWheelView extends View {

	private static final int ROWS = 5;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int rowHeight;
	private List<String> items = new ArrayList<String>();
	/** The item in the middle row; fractional while dragged. */
	private float position;
	private float lastY;
	private Drawable centerDrawable;

	public AbWheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		paint.setTextSize(17 * density);
		paint.setTextAlign(Paint.Align.CENTER);
		rowHeight = (int) (40 * density);
	}

	public void setCenterSelectDrawable(Drawable drawable) {
		centerDrawable = drawable;
		invalidate();
	}

	void setItems(List<String> items) {
		this.items = items;
		setCurrentItem(Math.round(position));
	}

	void setCurrentItem(int index) {
		position = Math.max(0, Math.min(index, items.size() - 1));
		invalidate();
	}

	int getCurrentItem() {
		return Math.round(position);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(rowHeight * ROWS, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float centerY = getHeight() / 2f;
		if (centerDrawable != null) {
			centerDrawable.setBounds(0, (int) (centerY - rowHeight / 2f), getWidth(),
					(int) (centerY + rowHeight / 2f));
			centerDrawable.draw(canvas);
		}
		float textOffset = (paint.ascent() + paint.descent()) / 2;
		for (int i = 0; i < items.size(); i++) {
			float distance = Math.abs(i - position);
			if (distance > ROWS / 2 + 1) {
				continue;
			}
			paint.setColor(distance < 0.5f ? Color.BLACK : Color.GRAY);
			paint.setAlpha((int) (255 * Math.max(0.2f, 1 - distance / (ROWS / 2 + 1))));
			canvas.drawText(items.get(i), getWidth() / 2f,
					centerY + (i - position) * rowHeight - textOffset, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		case MotionEvent.ACTION_MOVE:
			position = Math.max(0, Math.min(position - (event.getY() - lastY) / rowHeight,
					items.size() - 1));
			lastY = event.getY();
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setCurrentItem(Math.round(position));
			return true;
		}
		return super.onTouchEvent(event);
	}
}
