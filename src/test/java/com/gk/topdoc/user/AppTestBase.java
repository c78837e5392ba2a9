package com.gk.topdoc.user;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.gk.topdoc.user.utils.HttpUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.ConsultServer;

/** Starts the replacement server once, points the app at it and waits for the app's background work. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static ConsultServer server;

	static {
		try {
			// Port 0 lets the system pick a free port.
			server = ConsultServer.start(0);
		} catch (java.io.IOException e) {
			// A static initializer can throw only unchecked errors. This one makes the class fail
			// to load, with the cause kept.
			throw new ExceptionInInitializerError(e);
		}
		System.setProperty("topdoc.server", "http://127.0.0.1:" + server.port());
	}

	/**
	 * Each Robolectric sandbox (class loader) starts its own server, while the property is the
	 * JVM's: point the app at this sandbox's server before each test.
	 */
	@Before
	public void pointAtServer() {
		System.setProperty("topdoc.server", "http://127.0.0.1:" + server.port());
	}

	/** Runs the main looper until the condition holds (the app's requests run on worker threads). */
	protected static void waitFor(Callable<Boolean> condition) {
		// The time limit is wall-clock time, 15 seconds from the first check.
		long end = System.currentTimeMillis() + 15000;
		try {
			while (true) {
				// Idling runs what worker threads posted to the main thread, such as request
				// results, before the condition is checked.
				shadowOf(Looper.getMainLooper()).idle();
				if (Boolean.TRUE.equals(condition.call())) return;
				if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	protected static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		ActivityController<T> c = intent == null ? Robolectric.buildActivity(cls) : Robolectric.buildActivity(cls, intent);
		return c.setup().get();
	}

	/** The next activity the given one started, launched as the system would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T follow(Activity from, Class<T> expected) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null || !expected.getName().equals(next.getComponent().getClassName()))
			throw new AssertionError("expected " + expected.getSimpleName() + " but got " + next);
		return launch(expected, next);
	}

	protected static String lastToast() {
		return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
	}

	protected static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** A call to the server on the app's own client (so with its session cookie). */
	protected static JSONObject api(String service, String operation, String... kv) {
		List<NameValuePair> p = new ArrayList<NameValuePair>();
		p.add(new BasicNameValuePair("service", service));
		p.add(new BasicNameValuePair("operation", operation));
		// kv alternates key and value. An odd count throws on the last key.
		for (int i = 0; i < kv.length; i += 2) p.add(new BasicNameValuePair(kv[i], kv[i + 1]));
		try {
			return new JSONObject(HttpUtils.doPost("https://service.clinic.example/p", p));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	protected static void click(Activity a, int id) {
		View v = a.findViewById(id);
		// performClick is false when no listener is set, so a wrong id fails here instead of doing
		// nothing.
		if (!v.performClick()) throw new AssertionError("no click listener on " + a.getResources().getResourceEntryName(id));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
