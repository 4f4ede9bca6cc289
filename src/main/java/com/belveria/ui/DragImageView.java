/*
 * An ImageView that keeps the host activity and the screen width and height passed to its setters.
 * The shown code only stores these values, and the view otherwise draws like a plain ImageView.
 */
package com.belveria.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 自定义ImageView：记下所在的 Activity 和屏幕的宽高
 */
public class DragImageView extends ImageView {

	private Activity mActivity;
	private int screen_W, screen_H;

	public DragImageView(Context context) {
		super(context);
	}

	public DragImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setmActivity(Activity mActivity) {
		this.mActivity = mActivity;
	}

	public void setScreen_W(int screen_W) {
		this.screen_W = screen_W;
	}

	public void setScreen_H(int screen_H) {
		this.screen_H = screen_H;
	}
}
