/*
 * Stand-in for the Easemob chat SDK 2.x conversation (com.easemob.chat.EMConversation): the messages
 * with one peer, kept in memory for the logged-in account, oldest first.
 */
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {

	private final List<EMMessage> messages = new ArrayList<EMMessage>();
	int unread;

	/** The live list: the same instance for the whole session, so an adapter over it sees new messages. */
	public List<EMMessage> getAllMessages() {
		return messages;
	}

	/** Appends the message unless one with its msgId is already here. */
	public void addMessage(EMMessage message) {
		for (EMMessage m : messages) {
			if (m.msgId.equals(message.msgId)) {
				return;
			}
		}
		messages.add(message);
	}

	public int getUnreadMsgCount() {
		return unread;
	}

	public void resetUnreadMsgCount() {
		unread = 0;
	}

	public int getAllMsgCount() {
		return messages.size();
	}

	/** Every message is already in the live list: there is nothing older to load. */
	public List<EMMessage> loadMoreMsgFromDB(String startMsgId, int pageSize) {
		return new ArrayList<EMMessage>();
	}

	/** The newest message, or null when there is none. */
	public EMMessage getLastMessage() {
		return messages.isEmpty() ? null : messages.get(messages.size() - 1);
	}
}
