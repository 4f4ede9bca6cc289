/*
 * Stand-in for the Easemob chat SDK 2.x notification click listener
 * (com.easemob.chat.OnNotificationClickListener): gives the Intent a tap on the notification starts.
 */
package com.easemob.chat;

import android.content.Intent;

public interface OnNotificationClickListener {

	Intent onNotificationClick(EMMessage message);
}
