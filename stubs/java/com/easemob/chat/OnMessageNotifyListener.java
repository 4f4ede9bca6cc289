/*
 * Stand-in for the Easemob chat SDK 2.x notification texts (com.easemob.chat.OnMessageNotifyListener).
 */
package com.easemob.chat;

public interface OnMessageNotifyListener {

	String onSetNotificationTitle(EMMessage message);

	int onSetSmallIcon(EMMessage message);

	String onNewMessageNotify(EMMessage message);

	String onLatestMessageNotify(EMMessage message, int fromUsersNum, int messagesNum);
}
