package com.belveria;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belveria.chat.ChatActivity;
import com.belveria.chat.TopicListFragment;
import com.belveria.fragment.LoginAcitity;
import com.belveria.fragment.MyActivityFragment;
import com.belveria.main.MainActivity;
import com.belveria.service.GetMessageService;
import com.belveria.sliding.SetUpActivity;
import com.belveria.utils.BelveRiaData;
import com.belveria.utils.GetPostUtil;
import com.belveria.utils.UrlData;
import com.belveria.utils.UserUtil;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * The host's part under Robolectric: starts the server replacement on the port that
 * belveria.server names, opens activities as the system would and follows the ones they start.
 * The app's workers are plain threads posting to Handlers, so waiting idles the main looper.
 * It also holds what the tests share: what other users and the administrator do over the server's
 * own paths, and what a user touches and waits for.
 */
public class Host {

	private static Application boundApp;
	private static long phones;
	private static int schools;
	/** The screens this test built; see closeWindows. */
	private static final List<Activity> screens = new ArrayList<Activity>();

	public interface Condition {
		boolean holds();
	}

	public static void startServer() throws Exception {
		screens.clear();
		String server = System.getProperty("belveria.server");
		StubServer.start(Integer.parseInt(server.substring(server.lastIndexOf(':') + 1)));
	}

	/** Creates an account on the server replacement, as the register screens do. */
	public static void register(String phone, String password, String nickName) {
		register(phone, password, nickName, "1");
	}

	/** Creates an account in that school on the server replacement, as the register screens do. */
	public static void register(String phone, String password, String nickName, String school) {
		if (!"True".equals(post(UrlData.URL_REGISTER, "phoneNumber", phone, "password", password, "schoolId_id", school,
				"nickName", nickName, "sex", "boy"))) {
			throw new AssertionError("could not register " + phone);
		}
	}

	/** A phone number no other test has used in this run. */
	public static synchronized String newPhone() {
		return String.valueOf(13100000000L + (++phones) * 7 + System.nanoTime() % 7);
	}

	/** Logs in through the login screen, as a user does, and returns the main screen it opens. */
	public static MainActivity logIn(String phone, String password) throws Exception {
		LoginAcitity login = open(LoginAcitity.class, new Intent());
		set(login, R.id.login_et_phone, phone);
		set(login, R.id.login_et_password, password);
		login.findViewById(R.id.login_iv_login).performClick();
		return (MainActivity) follow(login, 10000);
	}

	/** Registers a new account (password "secret1") and logs it in; returns the main screen. */
	public static MainActivity signIn(String nickName) throws Exception {
		String phone = newPhone();
		register(phone, "secret1", nickName);
		return logIn(phone, "secret1");
	}

	/** Runs the main looper until the condition holds; fails after the time given. */
	public static void waitFor(String what, long millis, Condition condition) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.holds()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	public static <T extends Activity> T open(Class<T> type, Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		bindable(app);
		T screen = Robolectric.buildActivity(type, intent.setClass(app, type)).setup().get();
		screens.add(screen);
		return screen;
	}

	/**
	 * Takes the windows of this test's screens off, so that a countdown they left running lays out
	 * nothing while the next test sets up.
	 */
	public static void closeWindows() {
		for (Activity screen : screens) {
			View decor = screen.getWindow().getDecorView();
			if (decor.isAttachedToWindow()) {
				screen.getWindowManager().removeViewImmediate(decor);
			}
		}
		screens.clear();
	}

	/** Lets bindService reach the app's message service, as the system resolves its action. */
	private static void bindable(Application app) {
		if (app == boundApp) {
			return;
		}
		boundApp = app;
		Intent bind = new Intent("topic.GetMessageService").setPackage(app.getPackageName());
		GetMessageService service = Robolectric.buildService(GetMessageService.class, bind).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, GetMessageService.class), service.onBind(bind));
	}

	/** Waits for the activity to start another and opens that one. */
	public static Activity follow(final Activity from, long millis) throws Exception {
		final Intent[] next = new Intent[1];
		waitFor("an activity started from " + from.getClass().getSimpleName(), millis, new Condition() {
			public boolean holds() {
				next[0] = shadowOf(from).getNextStartedActivity();
				return next[0] != null;
			}
		});
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next[0].getComponent().getClassName());
		return open(type, next[0]);
	}

	/** The texts a user sees on the screen: TextViews, and the words of image buttons. */
	public static String texts(Activity activity) {
		StringBuilder out = new StringBuilder();
		collect(activity.getWindow().getDecorView(), out);
		return out.toString().trim();
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		CharSequence text = view instanceof TextView ? ((TextView) view).getText()
				: view instanceof ImageView ? view.getContentDescription() : null;
		if (text != null && text.length() > 0) {
			out.append(text).append(" | ");
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}

	// ---- what other users and the administrator do, over the server's own paths

	/** A form POST to the server replacement (name, value, name, value…): the reply's body, "" when it fails. */
	public static String post(String url, String... pairs) {
		List<BasicNameValuePair> form = new ArrayList<BasicNameValuePair>();
		for (int i = 0; i < pairs.length; i += 2) {
			form.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
		}
		return GetPostUtil.getConnection(url, form);
	}

	/** What another user's chat client does, over the chat service's own paths. */
	public static String chat(String path, String... pairs) {
		return post(UrlData.IP + "/chat/" + path, pairs);
	}

	/** The chat service's token for that account (password secret1), as its own chat client logs in. */
	public static String token(String phone) throws Exception {
		return new JSONObject(chat("login", "user", phone, "password", "secret1")).getString("token");
	}

	/** A login on another phone (password secret1): the server's account as it stands. */
	public static JSONObject serverLogIn(String phone) throws Exception {
		return new JSONObject(post(UrlData.URL_LOGIN, "phoneNumber", phone, "password", "secret1"));
	}

	/** The sessionId of a login on another phone (password secret1). */
	public static String session(String phone) throws Exception {
		return serverLogIn(phone).getString("sessionId");
	}

	/** The session of the user logged in to the app. */
	public static String session(Activity main) {
		return UserUtil.getSessionId(main);
	}

	/** Registers an account (password secret1, school 1) of that level (null: an ordinary one); its phone. */
	public static String account(String nick, String level) {
		String phone = newPhone();
		register(phone, "secret1", nick);
		if (level != null) {
			post(UrlData.IP + "/admin/level", "phone", phone, "level", level);
		}
		return phone;
	}

	/** Registers an account of that level and logs it in over HTTP: its sessionId. */
	public static String session(String nick, String level) throws Exception {
		return session(account(nick, level));
	}

	/** Registers an account of that level and logs it in through the login screen. */
	public static MainActivity user(String nick, String level) throws Exception {
		return logIn(account(nick, level), "secret1");
	}

	/** A school of its own, so the topic lists hold only one test's topics (and the area ones, shared by all). */
	public static synchronized String school() {
		return String.valueOf(900 + (++schools) * 7 + System.nanoTime() % 7);
	}

	/** Registers an account (password secret1) in that school, its nickname ending in its phone's last two digits, at that level if given; its phone. */
	public static String member(String school, String nick, String level) {
		String phone = newPhone();
		register(phone, "secret1", nick + phone.substring(9), school);
		if (level != null) {
			assertEquals("ok", post(UrlData.IP + "/admin/level/", "phone", phone, "level", level));
		}
		return phone;
	}

	/** Posts a topic as the app does; returns its themeId. */
	public static String postTopic(String session, String title, String content, String tag) throws Exception {
		assertEquals("ok", post(UrlData.URL_ADDTOPIC, "sessionId", session, "title", title, "content", content,
				"isImage", content.contains("<") ? "True" : "False", "tagSelf", tag));
		return topic(session, title).getString("themeId");
	}

	/** The topic with that title in the list the server gives that session. */
	public static JSONObject topic(String session, String title) throws Exception {
		JSONObject list = new JSONObject(post(UrlData.URL_LIST_FIRST, "sessionId", session, "lastThemeTime", "0"));
		for (String part : new String[] { "info", "topInfo", "topAreaInfo" }) {
			JSONArray topics = list.getJSONArray(part);
			for (int i = 0; i < topics.length(); i++) {
				if (topics.getJSONObject(i).getString("title").equals(title)) {
					return topics.getJSONObject(i);
				}
			}
		}
		throw new AssertionError("not listed: " + title);
	}

	/** Posts an activity (from 2026-03-05 9:30 to 2026-03-06 18:00), as AddActActivity sends it. */
	public static void postAct(String session, String title, String belong) {
		assertEquals("ok", post(UrlData.URL_ADDACT, "sessionId", session, "title", title, "abstract", "地点" + title,
				"content", "内容" + title, "startTime", "2026-03-05 9:30:00", "endTime", "2026-03-06 18:00:00",
				"activityPic", BelveRiaData.TAG_URL_START + "/media/none.jpg", "belongClass", belong));
	}

	/** Replies to the newest personal activity of that title over HTTP, as ReplyActActivity sends it. */
	public static void replyAct(String session, String title, String content) throws Exception {
		JSONArray acts = new JSONObject(post(UrlData.URL_ACTLIST, "sessionId", session, "lastActivityTime", "0",
				"belongClass", "personal")).getJSONArray("info");
		int i = 0;
		while (!acts.getJSONObject(i).getString("title").equals(title)) {
			i++;
		}
		String themeId = acts.getJSONObject(i).getString("themeId");
		post(UrlData.URL_REPLY_ACT, "sessionId", session, "content", content, "rootId", themeId, "parentId", themeId);
	}

	// ---- what the user touches and sees

	/** Types the text into the screen's field with that id. */
	public static void set(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/** The text of the TextView with that id under the view. */
	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** A finger down and up on a view that acts on touch events rather than clicks (MyImageView reports its click on the way up). */
	public static void tap(View view) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/** A finger drag over a pull-to-refresh view: down (dy > 0) refreshes, up loads more. */
	public static void pull(View view, float dy) {
		long t = SystemClock.uptimeMillis();
		float[] ys = { 200, 200 + dy / 4, 200 + dy, 200 + dy };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < 4; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, actions[i], 100, ys[i], 0));
		}
	}

	/** Scrolls the list to the end the drag starts from (its top for dy > 0) and drags its pull view by dy. */
	public static void pullList(final ListView list, final float dy) throws Exception {
		list.setSelection(dy < 0 ? list.getCount() - 1 : 0);
		waitFor("the list's end", 5000, new Condition() {
			public boolean holds() {
				return !list.canScrollVertically(dy < 0 ? 1 : -1);
			}
		});
		pull((View) list.getParent(), dy);
	}

	/** Touches the item of the side menu and opens the screen it starts. */
	public static Activity menu(MainActivity main, int item, long millis) throws Exception {
		main.findViewById(item).performClick();
		return follow(main, millis);
	}

	/** Signs in and opens the settings from the side menu. */
	public static SetUpActivity settings(String nickName) throws Exception {
		return (SetUpActivity) menu(signIn(nickName), R.id.sliding_iv_set, 5000);
	}

	/** The topics tab's list once it holds rows. */
	public static ListView topics(MainActivity main) throws Exception {
		ChatActivity tab = (ChatActivity) main.getSupportFragmentManager().findFragmentById(R.id.main_layout);
		final ListView list = ((TopicListFragment) tab.getChildFragmentManager().getFragments().get(0)).getListView();
		waitFor("the topic list", 10000, new Condition() {
			public boolean holds() {
				return list.getAdapter() != null && list.getAdapter().getCount() > 0;
			}
		});
		return list;
	}

	/** The titles of the topic list's rows, as the user sees them. */
	public static List<String> topicTitles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.topic_mode_title)).getText().toString());
		}
		return titles;
	}

	/** Opens the activities tab and waits for its first list (the loading dialog gone). */
	public static MyActivityFragment actTab(final MainActivity main) throws InterruptedException {
		main.findViewById(R.id.main_cb_activity).performClick();
		final MyActivityFragment[] tab = new MyActivityFragment[1];
		waitFor("the activities tab, loaded", 20000, new Condition() {
			public boolean holds() {
				for (Fragment f : main.getSupportFragmentManager().getFragments()) {
					tab[0] = f instanceof MyActivityFragment ? (MyActivityFragment) f : tab[0];
				}
				return tab[0] != null && !ShadowDialog.getLatestDialog().isShowing();
			}
		});
		return tab[0];
	}

	/** The titles of an activity list's items, each followed by '|'. */
	public static String actTitles(ListView list) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.append(((Map<?, ?>) list.getItemAtPosition(i)).get("title")).append('|');
		}
		return out.toString();
	}

	/** Waits until the screen shows the text. */
	public static void waitForText(final Activity screen, final String text, long millis) throws InterruptedException {
		waitFor(text, millis, new Condition() {
			public boolean holds() {
				return texts(screen).contains(text);
			}
		});
	}

	/** Waits until the latest toast is the text. */
	public static void waitForToast(final String text, long millis) throws InterruptedException {
		waitFor("the toast " + text, millis, new Condition() {
			public boolean holds() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** Waits until the screen shows the text, or it is the latest toast. */
	public static void shows(final Activity screen, final String text) throws InterruptedException {
		waitFor(text, 20000, new Condition() {
			public boolean holds() {
				return texts(screen).contains(text) || text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** The server replacement's log (it writes there the SMS it would send), copied off System.out while a test runs. */
	public static class ServerLog extends ExternalResource {
		private final ByteArrayOutputStream log = new ByteArrayOutputStream();
		private PrintStream out;

		@Override
		protected void before() {
			out = System.out;
			System.setOut(new PrintStream(new OutputStream() {
				public void write(int b) {
					out.write(b);
					log.write(b);
				}
			}, true));
		}

		@Override
		protected void after() {
			System.setOut(out);
		}

		@Override
		public String toString() {
			return log.toString();
		}
	}
}
