/*
 * A title bar that adds a back icon and passes any click on the bar to the callback given through
 * setBackInter. Both constructors run init, so the bar works whether it is created in code or from
 * an XML layout.
 */
package com.belveria.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belveria.R;

/**
 * 返回视图：界面顶部的标题栏，显示返回按钮，点击后调用 setBackInter 给出的 Backfinsh()
 */
public class BackView extends LinearLayout {

	private BackViewInter inter;

	public BackView(Context context) {
		super(context);
		init();
	}

	public BackView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		ImageView back = new ImageView(getContext());
		back.setImageResource(R.drawable.bt_back);
		back.setContentDescription(getContext().getString(R.string.back));
		addView(back);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks that happen before setBackInter has been called are ignored.
				if (inter != null) {
					inter.Backfinsh();
				}
			}
		});
	}

	public void setBackInter(BackViewInter inter) {
		this.inter = inter;
	}

	public static interface BackViewInter {
		void Backfinsh();
	}
}
