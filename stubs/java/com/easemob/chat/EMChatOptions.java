/*
 * Stand-in for the Easemob chat SDK 2.x options (com.easemob.chat.EMChatOptions): the notification
 * texts and click listener of the new-message notification. The three switches the app sets ask for
 * what the stand-in always does.
 */
package com.easemob.chat;

public class EMChatOptions {

	OnNotificationClickListener clickListener;
	OnMessageNotifyListener notifyListener;

	public void setOnNotificationClickListener(OnNotificationClickListener listener) {
		clickListener = listener;
	}

	public void setNotifyText(OnMessageNotifyListener listener) {
		notifyListener = listener;
	}

	/** false: every invitation reaches onContactInvited, none is accepted by itself. */
	public void setAcceptInvitationAlways(boolean value) {
	}

	/** true: the account's conversations are in memory from login on. */
	public void setAutoConversatonsLoaded(boolean value) {
	}

	/** false: the contacts are the chat service's accepted invitations, nothing else. */
	public void setUseRoster(boolean value) {
	}
}
