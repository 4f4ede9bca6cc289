/*
 * A progress dialog with a custom layout showing an animated image above a line of text. The
 * constructor stores the drawable id and text, and onCreate inflates the layout and finds the
 * views. onWindowFocusChanged applies the drawable and text and starts the animation once the
 * window has focus.
 */
package com.belveria.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.belveria.R;

public class LoadDialog extends ProgressDialog  {

	private ImageView iv_image;//加载图标
	private TextView tv_text;//加载文字
	private Context mContext;//上下文
	private int mResource;//加载图片资源id
	private String mText;//加载文本
	
	public LoadDialog(Context context,String text,int resourceId) {
		super(context);
		this.mContext = context;
		this.mResource = resourceId;
		this.mText = text;
		// A touch outside the dialog cancels it.
		setCanceledOnTouchOutside(true);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.progress_load);
		iv_image = (ImageView) findViewById(R.id.load_iv_image);
		tv_text = (TextView) findViewById(R.id.load_tv_text);
		
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		//animation play
		iv_image.setBackgroundResource(mResource);
		// The cast requires mResource to be an AnimationDrawable, such as an animation-list; any
		// other drawable throws ClassCastException.
		AnimationDrawable anim = (AnimationDrawable)iv_image.getBackground();
		anim.start();
		tv_text.setText(mText);
	}
	
	/**
	 * @Title: setLoadText 
	 * @Description: 设置显示文字
	 * @param text
	 * @return void 
	 */
	public void setLoadText(String text){
		// Before onCreate tv_text is null, so the call is ignored; any focus change also resets
		// the text to mText.
		if(tv_text!=null){
			tv_text.setText(text);
		}
	}
	
}
