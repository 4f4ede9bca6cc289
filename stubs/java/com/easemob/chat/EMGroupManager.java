/*
 * Stand-in for the Easemob chat SDK 2.x group manager (com.easemob.chat.EMGroupManager): the app has
 * no groups, so there is nothing to load.
 */
package com.easemob.chat;

public class EMGroupManager {

	private static final EMGroupManager instance = new EMGroupManager();

	public static EMGroupManager getInstance() {
		return instance;
	}

	public void loadAllGroups() {
	}
}
