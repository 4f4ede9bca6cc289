/*
 * An image view that swaps between two drawables taken from XML attributes while it is pressed,
 * and calls an EasyOnClick listener when the finger lifts. onTouchEvent returns true for every
 * event, so the view receives the whole gesture.
 */
package com.belveria.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.belveria.R;

public class MyImageView extends ImageView {

	private Drawable image_yes;
	private Drawable image_no;
	private EasyOnClick inter;
	private boolean isDown;

	
	/**
	 * This constructor does not call initView, so both drawables stay null.
	 */
	public MyImageView(Context context) {
		super(context);
	}
	
	public MyImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context,attrs);
	}

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context,attrs);
	}
	
	/**
	 * Reads the two drawables from the BelveRiaImageView styleable; recycle releases the
	 * TypedArray after reading.
	 */
	private void initView(Context context,AttributeSet attrs){
		TypedArray ar = context.obtainStyledAttributes( attrs, R.styleable.BelveRiaImageView);
		image_no = ar.getDrawable(R.styleable.BelveRiaImageView_image_no);//弹起图标
		image_yes = ar.getDrawable(R.styleable.BelveRiaImageView_image_yes);//按下图标
		ar.recycle();
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			//按下
			setImageDrawable(image_yes);
			isDown = true;
			break;
		case MotionEvent.ACTION_UP:
			//弹起
			isDown = true;
			// The listener is called on every ACTION_UP, whether or not a move cleared isDown, so
			// setMyOnclick must be called before the view is touched.
			inter.click();
			setImageDrawable(image_no);
			isDown = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			//取消
			setImageDrawable(image_no);
			isDown = false;
			break;
		case MotionEvent.ACTION_MOVE:
			//移动
			if(isDown){
				if(event.getY()>getHeight() || event.getY()<0){
					setImageDrawable(image_no);
					isDown = false;
				}
				if(event.getX()>getWidth() || event.getX()<0){
					setImageDrawable(image_no);
					isDown = false;
				}
			}
			break;
		}
		// Returning true for ACTION_DOWN makes Android keep sending the MOVE, UP and CANCEL events
		// of the same gesture to this view.
		return true;
	}
	
	/**
	 * @Title: setMyOnclick 
	 * @Description: 设置点击事件
	 * @param listener
	 * @return void 
	 */
	public void setMyOnclick(EasyOnClick listener){
		this.inter = listener;
	}
	
	/**
	 * 点击事件接口
	 * 
	 */
	public interface EasyOnClick{
		public void click();
	}
	
}
