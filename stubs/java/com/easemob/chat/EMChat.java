/*
 * Stand-in for the Easemob chat SDK 2.x entry point (com.easemob.chat.EMChat): hands on to the
 * chat manager stand-in.
 */
package com.easemob.chat;

import android.content.Context;

public class EMChat {

	private static final EMChat instance = new EMChat();

	public static EMChat getInstance() {
		return instance;
	}

	/** Once per process, before any other call: a fresh client with no session. */
	public void init(Context context) {
		EMChatManager.getInstance().init(context);
	}

	/** true: the session of the last login that was not logged out goes on. */
	public void setAutoLogin(boolean autoLogin) {
		if (autoLogin) {
			EMChatManager.getInstance().autoLogin();
		}
	}

	public boolean isLoggedIn() {
		return EMChatManager.getInstance().getCurrentUser() != null;
	}

	/** The app's receiver is registered: the new-message broadcasts held back since login follow. */
	public void setAppInited() {
		EMChatManager.getInstance().setAppInited();
	}
}
