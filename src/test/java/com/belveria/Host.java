package com.belveria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belveria.fragment.LoginAcitity;
import com.belveria.main.MainActivity;
import com.belveria.service.GetMessageService;
import com.belveria.utils.GetPostUtil;
import com.belveria.utils.UrlData;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * The host's part under Robolectric: starts the server replacement on the port that
 * belveria.server names, opens activities as the system would and follows the ones they start.
 * The app's workers are plain threads posting to Handlers, so waiting idles the main looper.
 */
public class Host {

	private static Application boundApp;
	private static long phones;

	public interface Condition {
		boolean holds();
	}

	public static void startServer() throws Exception {
		String server = System.getProperty("belveria.server");
		StubServer.start(Integer.parseInt(server.substring(server.lastIndexOf(':') + 1)));
	}

	/** Creates an account on the server replacement, as the register screens do. */
	public static void register(String phone, String password, String nickName) {
		List<BasicNameValuePair> form = new ArrayList<BasicNameValuePair>();
		form.add(new BasicNameValuePair("phoneNumber", phone));
		form.add(new BasicNameValuePair("password", password));
		form.add(new BasicNameValuePair("schoolId_id", "1"));
		form.add(new BasicNameValuePair("nickName", nickName));
		form.add(new BasicNameValuePair("sex", "boy"));
		if (!"True".equals(GetPostUtil.getConnection(UrlData.URL_REGISTER, form))) {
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
		((EditText) login.findViewById(R.id.login_et_phone)).setText(phone);
		((EditText) login.findViewById(R.id.login_et_password)).setText(password);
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
		return Robolectric.buildActivity(type, intent.setClass(app, type)).setup().get();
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
		bindable(RuntimeEnvironment.getApplication());
		return Robolectric.buildActivity(type, next[0]).setup().get();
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
}
