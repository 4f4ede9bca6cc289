/*
 * Stand-in for the Easemob chat SDK 2.x conversation (com.easemob.chat.EMConversation): the messages
 * with one peer, kept in memory for the logged-in account, oldest first. As the SDK's store does, a
 * login loads only the newest page into the live list; older ones load on demand.
 */
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {

	private static final int PAGE = 20;

	private final List<EMMessage> all = new ArrayList<EMMessage>();
	private final List<EMMessage> messages = new ArrayList<EMMessage>();
	int unread;

	/** At login the live list holds the newest page only. */
	void loadLatest() {
		messages.clear();
		messages.addAll(all.subList(Math.max(0, all.size() - PAGE), all.size()));
	}

	/** The live list: the same instance for the whole session, so an adapter over it sees new messages. */
	public List<EMMessage> getAllMessages() {
		return messages;
	}

	/** Appends the message unless one with its msgId is already here. */
	public void addMessage(EMMessage message) {
		for (EMMessage m : all) {
			if (m.msgId.equals(message.msgId)) {
				return;
			}
		}
		all.add(message);
		messages.add(message);
	}

	public int getUnreadMsgCount() {
		return unread;
	}

	public void resetUnreadMsgCount() {
		unread = 0;
	}

	public int getAllMsgCount() {
		return all.size();
	}

	/** Puts up to pageSize messages older than startMsgId at the front of the live list and returns them. */
	public List<EMMessage> loadMoreMsgFromDB(String startMsgId, int pageSize) {
		int end = 0;
		while (end < all.size() && !all.get(end).msgId.equals(startMsgId)) {
			end++;
		}
		List<EMMessage> older = new ArrayList<EMMessage>(all.subList(Math.max(0, end - pageSize), end));
		messages.addAll(0, older);
		return older;
	}

	/** The newest message, or null when there is none. */
	public EMMessage getLastMessage() {
		return messages.isEmpty() ? null : messages.get(messages.size() - 1);
	}
}
