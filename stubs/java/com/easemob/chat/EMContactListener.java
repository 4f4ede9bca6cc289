/*
 * Stand-in for the Easemob chat SDK 2.x contact listener (com.easemob.chat.EMContactListener); the
 * stand-in calls it on the main thread.
 */
package com.easemob.chat;

import java.util.List;

public interface EMContactListener {

	void onContactAdded(List<String> accounts);

	void onContactAgreed(String username);

	void onContactDeleted(List<String> accounts);

	void onContactInvited(String username, String reason);

	void onContactRefused(String username);
}
