/*
 * Stand-in for the Easemob chat SDK 2.x chat manager (com.easemob.chat.EMChatManager). It talks HTTP
 * to the chat service of the server replacement (stubserver.ChatService, paths /chat/...) at the base
 * URL of the system property belveria.server. While logged in, a background thread polls the service
 * every second: new messages go into the account's conversations (kept in memory per account) and out
 * as the ordered new-message broadcast (extras msgid and from), held back until EMChat.setAppInited();
 * contact events go to the contact listener. Callbacks and listeners run on the main thread.
 */
package com.easemob.chat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.EMError;
import com.easemob.exceptions.EaseMobException;
import com.easemob.util.NetUtils;

public class EMChatManager {

	private static final String TAG = "EMChatManager";
	/** beside the app's own notifications 1 (match) and 2 (notices) */
	private static final int NOTIFY_ID = 3;
	private static final String PREFS = "easemob";
	private static final EMChatManager instance = new EMChatManager();

	Handler handler;
	private Context context;
	private final EMChatOptions options = new EMChatOptions();
	private String user;
	private String token;
	private boolean appInited;
	private final List<Intent> heldBack = new ArrayList<Intent>();
	/** Broadcasts waiting for their turn on the main thread. */
	private final List<Intent> outgoing = new ArrayList<Intent>();
	private final List<EMConnectionListener> connectionListeners = new ArrayList<EMConnectionListener>();
	/** account -> peer -> conversation */
	private final Map<String, Map<String, EMConversation>> conversations = new HashMap<String, Map<String, EMConversation>>();
	private int resumed;
	private final List<EMMessage> notified = new ArrayList<EMMessage>();

	public static EMChatManager getInstance() {
		return instance;
	}

	synchronized void init(Context context) {
		this.context = context.getApplicationContext();
		handler = new Handler(Looper.getMainLooper());
		// a poll left from before stops when it sees its token gone
		token = null;
		user = null;
		appInited = false;
		heldBack.clear();
		outgoing.clear();
		connectionListeners.clear();
		conversations.clear();
		notified.clear();
		resumed = 0;
		EMContactManager.getInstance().reset();
		// the notification is for messages that come while no screen of the app is showing
		((Application) this.context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityResumed(Activity activity) {
				resumed++;
				notified.clear();
			}

			public void onActivityPaused(Activity activity) {
				resumed--;
			}

			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			public void onActivityStarted(Activity activity) {
			}

			public void onActivityStopped(Activity activity) {
			}

			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			public void onActivityDestroyed(Activity activity) {
			}
		});
	}

	/** Goes on with the session of the last login that was neither logged out nor pushed out. */
	synchronized void autoLogin() {
		String last = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("token", null);
		if (last != null) {
			startSession(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("user", null), last);
		}
	}

	synchronized String getCurrentUser() {
		return user;
	}

	private synchronized boolean isSession(String session) {
		return session.equals(token);
	}

	public void login(final String username, final String password, final EMCallBack callback) {
		new Thread(new Runnable() {
			public void run() {
				int code = EMError.INVALID_PASSWORD_USERNAME;
				String error = "wrong username or password";
				if (!NetUtils.hasNetwork(context)) {
					code = EMError.NONETWORK_ERROR;
					error = "no network";
				} else {
					try {
						JSONObject reply = post("login", "user", username, "password", password);
						if (reply.getString("status").equals("ok")) {
							startSession(username, reply.getString("token"));
							handler.post(new Runnable() {
								public void run() {
									callback.onSuccess();
								}
							});
							return;
						}
					} catch (Exception e) {
						code = EMError.UNABLE_CONNECT_TO_SERVER;
						error = e.toString();
					}
				}
				Log.i(TAG, "login " + username + ": " + error);
				final int c = code;
				final String m = error;
				handler.post(new Runnable() {
					public void run() {
						callback.onError(c, m);
					}
				});
			}
		}).start();
	}

	private synchronized void startSession(final String username, final String session) {
		user = username;
		token = session;
		appInited = false;
		heldBack.clear();
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("user", username)
				.putString("token", session).commit();
		for (final EMConnectionListener listener : connectionListeners) {
			handler.post(new Runnable() {
				public void run() {
					listener.onConnected();
				}
			});
		}
		new Thread(new Runnable() {
			public void run() {
				while (isSession(session)) {
					try {
						final JSONObject reply = post("poll", "token", session);
						handler.post(new Runnable() {
							public void run() {
								received(session, username, reply);
							}
						});
						if (!reply.getString("status").equals("ok")) {
							return;
						}
					} catch (Exception e) {
						Log.i(TAG, "poll: " + e);
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}).start();
	}

	/** Ends the session in this client; the conversations stay in memory for the account. */
	private synchronized void endSession() {
		user = null;
		token = null;
		appInited = false;
		heldBack.clear();
		connectionListeners.clear();
		notified.clear();
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFY_ID);
		EMContactManager.getInstance().reset();
	}

	/** On the main thread: one poll's messages and contact events. */
	private void received(String session, String account, JSONObject reply) {
		if (!reply.optString("status").equals("ok")) {
			List<EMConnectionListener> listeners;
			synchronized (this) {
				if (!isSession(session)) {
					return;
				}
				listeners = new ArrayList<EMConnectionListener>(connectionListeners);
				endSession();
			}
			Log.i(TAG, account + " logged in elsewhere");
			for (EMConnectionListener listener : listeners) {
				listener.onDisconnected(EMError.CONNECTION_CONFLICT);
			}
			return;
		}
		boolean current = isSession(session);
		JSONArray messages = reply.optJSONArray("messages");
		for (int i = 0; i < messages.length(); i++) {
			JSONObject json = messages.optJSONObject(i);
			EMMessage message = new EMMessage();
			message.msgId = json.optString("msgid");
			message.from = json.optString("from");
			message.to = json.optString("to");
			message.time = json.optLong("time");
			message.body = new TextMessageBody(json.optString("body"));
			message.status = EMMessage.Status.SUCCESS;
			message.direct = EMMessage.Direct.RECEIVE;
			JSONObject attributes = json.optJSONObject("attrs");
			for (Iterator<String> keys = attributes.keys(); keys.hasNext();) {
				String key = keys.next();
				message.attributes.put(key, attributes.optString(key));
			}
			// stored even when the session ended meanwhile, so the account finds it at its next login
			EMConversation conversation = conversation(account, message.from);
			conversation.addMessage(message);
			conversation.unread++;
			if (current) {
				announce(message);
			}
		}
		JSONArray events = reply.optJSONArray("events");
		if (current) {
			for (int i = 0; i < events.length(); i++) {
				EMContactManager.getInstance().addEvent(events.optJSONObject(i));
			}
			EMContactManager.getInstance().deliver();
		}
	}

	private void announce(EMMessage message) {
		Intent intent = new Intent(getNewMessageBroadcastAction()).setPackage(context.getPackageName());
		intent.putExtra("msgid", message.msgId);
		intent.putExtra("from", message.from);
		synchronized (this) {
			if (!appInited) {
				heldBack.add(intent);
				intent = null;
			}
		}
		if (intent != null) {
			broadcast(intent);
		}
		OnMessageNotifyListener texts = options.notifyListener;
		if (resumed > 0 || texts == null) {
			return;
		}
		notified.add(message);
		Set<String> senders = new HashSet<String>();
		for (EMMessage m : notified) {
			senders.add(m.from);
		}
		Notification.Builder builder = new Notification.Builder(context).setAutoCancel(true)
				.setSmallIcon(texts.onSetSmallIcon(message)).setContentTitle(texts.onSetNotificationTitle(message))
				.setTicker(texts.onNewMessageNotify(message))
				.setContentText(texts.onLatestMessageNotify(message, senders.size(), notified.size()));
		if (options.clickListener != null) {
			builder.setContentIntent(PendingIntent.getActivity(context, 0,
					options.clickListener.onNotificationClick(message), PendingIntent.FLAG_UPDATE_CURRENT));
		}
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFY_ID,
				builder.build());
	}

	void setAppInited() {
		List<Intent> intents;
		synchronized (this) {
			appInited = true;
			intents = new ArrayList<Intent>(heldBack);
			heldBack.clear();
		}
		for (Intent intent : intents) {
			broadcast(intent);
		}
	}

	/** Ordered broadcasts go out one per turn of the main thread, so no two reach a receiver at once. */
	private void broadcast(Intent intent) {
		outgoing.add(intent);
		if (outgoing.size() == 1) {
			handler.post(sendNext);
		}
	}

	private final Runnable sendNext = new Runnable() {
		public void run() {
			if (!outgoing.isEmpty()) {
				context.sendOrderedBroadcast(outgoing.remove(0), null);
			}
			if (!outgoing.isEmpty()) {
				handler.post(sendNext);
			}
		}
	};

	/** Synchronous; the session ends here at once, the service is told after. */
	public void logout() {
		String session;
		synchronized (this) {
			session = token;
			endSession();
		}
		if (session != null) {
			try {
				post("logout", "token", session);
			} catch (Exception e) {
				Log.i(TAG, "logout: " + e);
			}
		}
	}

	/** Loads the newest page of each of the account's conversations into its live list. */
	public synchronized void loadAllConversations() {
		Map<String, EMConversation> map = conversations.get(user == null ? "" : user);
		if (map != null) {
			for (EMConversation conversation : map.values()) {
				conversation.loadLatest();
			}
		}
	}

	/** The conversation with username, made empty on first use; one instance per peer and account. */
	public synchronized EMConversation getConversation(String username) {
		return conversation(user == null ? "" : user, username);
	}

	private synchronized EMConversation conversation(String account, String username) {
		Map<String, EMConversation> map = conversations.get(account);
		if (map == null) {
			map = new HashMap<String, EMConversation>();
			conversations.put(account, map);
		}
		EMConversation conversation = map.get(username);
		if (conversation == null) {
			conversation = new EMConversation();
			map.put(username, conversation);
		}
		return conversation;
	}

	/** A message sent or received by the logged-in account, or null. */
	public synchronized EMMessage getMessage(String msgId) {
		Map<String, EMConversation> map = conversations.get(user == null ? "" : user);
		if (map != null) {
			for (EMConversation conversation : map.values()) {
				for (EMMessage message : conversation.getAllMessages()) {
					if (message.msgId.equals(msgId)) {
						return message;
					}
				}
			}
		}
		return null;
	}

	public String getNewMessageBroadcastAction() {
		return "easemob.newmsg." + context.getPackageName();
	}

	/** Adds the message to the receiver's conversation, then sends it in the background. */
	public void sendMessage(final EMMessage message, final EMCallBack callback) {
		getConversation(message.to).addMessage(message);
		message.status = EMMessage.Status.INPROGRESS;
		new Thread(new Runnable() {
			public void run() {
				String error = null;
				try {
					call("send", "to", message.to, "msgid", message.msgId, "body",
							((TextMessageBody) message.body).message, "time", "" + message.time, "attrs",
							new JSONObject(message.attributes).toString());
				} catch (EaseMobException e) {
					error = e.getMessage();
				}
				final String m = error;
				handler.post(new Runnable() {
					public void run() {
						if (m == null) {
							message.status = EMMessage.Status.SUCCESS;
							callback.onSuccess();
						} else {
							Log.i(TAG, "send: " + m);
							message.status = EMMessage.Status.FAIL;
							callback.onError(EMError.UNABLE_CONNECT_TO_SERVER, m);
						}
					}
				});
			}
		}).start();
	}

	public synchronized void addConnectionListener(final EMConnectionListener listener) {
		connectionListeners.add(listener);
		if (user != null) {
			handler.post(new Runnable() {
				public void run() {
					listener.onConnected();
				}
			});
		}
	}

	public EMChatOptions getChatOptions() {
		return options;
	}

	/** Accepts username's invitation: the two become contacts and username hears of it. */
	public void acceptInvitation(String username) throws EaseMobException {
		call("accept", "user", username);
	}

	public void refuseInvitation(String username) throws EaseMobException {
		call("refuse", "user", username);
	}

	public List<String> getContactUserNames() throws EaseMobException {
		JSONArray contacts = call("contacts").optJSONArray("contacts");
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < contacts.length(); i++) {
			names.add(contacts.optString(i));
		}
		return names;
	}

	/** A request of the logged-in account; any answer but "ok" throws. */
	JSONObject call(String path, String... params) throws EaseMobException {
		String[] all = Arrays.copyOf(params, params.length + 2);
		all[params.length] = "token";
		synchronized (this) {
			all[params.length + 1] = token;
		}
		JSONObject reply;
		try {
			reply = post(path, all);
		} catch (Exception e) {
			throw new EaseMobException(path + ": " + e);
		}
		if (!reply.optString("status").equals("ok")) {
			throw new EaseMobException(path + ": " + reply.optString("status"));
		}
		return reply;
	}

	/** A form POST to the chat service; from the main thread, where Android allows no network, on a helper thread. */
	private static JSONObject post(final String path, final String... params) throws IOException, JSONException {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			return request(path, params);
		}
		final Object[] result = new Object[1];
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					result[0] = request(path, params);
				} catch (Exception e) {
					result[0] = e;
				}
			}
		});
		thread.start();
		try {
			thread.join();
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		if (result[0] instanceof JSONObject) {
			return (JSONObject) result[0];
		}
		throw new IOException(String.valueOf(result[0]));
	}

	private static JSONObject request(String path, String... params) throws IOException, JSONException {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < params.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(params[i]).append('=')
					.append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], "UTF-8"));
		}
		URL url = new URL(System.getProperty("belveria.server", "http://127.0.0.1:18765") + "/chat/" + path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(10000);
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream out = conn.getOutputStream();
		out.write(form.toString().getBytes("UTF-8"));
		out.close();
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			bytes.write(buf, 0, n);
		}
		in.close();
		conn.disconnect();
		return new JSONObject(bytes.toString("UTF-8"));
	}
}
