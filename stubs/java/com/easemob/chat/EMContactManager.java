/*
 * Stand-in for the Easemob chat SDK 2.x contact manager (com.easemob.chat.EMContactManager):
 * invitations go to the chat service; the invitations, agreements and refusals the poll brings in
 * reach the contact listener on the main thread, held back while no listener is set.
 */
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import com.easemob.exceptions.EaseMobException;

public class EMContactManager {

	private static final EMContactManager instance = new EMContactManager();

	private EMContactListener listener;
	private final List<JSONObject> pending = new ArrayList<JSONObject>();

	public static EMContactManager getInstance() {
		return instance;
	}

	/** Invites toUser; the reason reaches its onContactInvited. */
	public void addContact(String toUser, String reason) throws EaseMobException {
		EMChatManager.getInstance().call("invite", "to", toUser, "reason", reason);
	}

	/** The one listener; the last one set wins. Events waiting for one follow on the main thread. */
	public synchronized void setContactListener(EMContactListener listener) {
		this.listener = listener;
		EMChatManager.getInstance().handler.post(new Runnable() {
			public void run() {
				deliver();
			}
		});
	}

	synchronized void addEvent(JSONObject event) {
		pending.add(event);
	}

	/** The session ended: its listener and undelivered events go. */
	synchronized void reset() {
		listener = null;
		pending.clear();
	}

	/** On the main thread. */
	void deliver() {
		EMContactListener l;
		List<JSONObject> events;
		synchronized (this) {
			if (listener == null) {
				return;
			}
			l = listener;
			events = new ArrayList<JSONObject>(pending);
			pending.clear();
		}
		for (JSONObject event : events) {
			String type = event.optString("type");
			String from = event.optString("from");
			if (type.equals("invited")) {
				l.onContactInvited(from, event.optString("reason"));
			} else if (type.equals("agreed")) {
				l.onContactAgreed(from);
				List<String> added = new ArrayList<String>();
				added.add(from);
				l.onContactAdded(added);
			} else if (type.equals("refused")) {
				l.onContactRefused(from);
			}
		}
	}
}
