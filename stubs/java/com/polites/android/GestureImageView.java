/*
 * Stand-in for com.polites.android.GestureImageView (not served by any registry): a plain
 * ImageView for the XML layout; like any ImageView it shows its picture fitted and centred, and a
 * long press reaches its OnLongClickListener.
 */
package com.polites.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GestureImageView extends ImageView {

	public GestureImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
