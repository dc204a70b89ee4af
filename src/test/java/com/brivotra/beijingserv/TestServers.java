package com.brivotra.beijingserv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.brivotra.beijingserv.activity.TabMainActivity;
import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.server.BackEnd;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test harness: starts the replacement back end (stubs/server) and a mosquitto broker on free
 * loopback ports once per JVM, stopped by a shutdown hook, and points the app at them through the
 * system property beijingserv.server. Robolectric loads test classes once per sandbox, so "once"
 * is kept in the JVM-wide system properties and the admin calls go over HTTP.
 */
public final class TestServers {
	private TestServers() {
	}

	/** Starts both unless this JVM already has; returns the server's base address. */
	public static String start() {
		// The Properties object is shared by the whole JVM, while this class is loaded anew in
		// each Robolectric sandbox. Locking it keeps two sandboxes from starting two back ends.
		synchronized (System.getProperties()) {
			if (System.getProperty("beijingserv.server") == null) {
				try {
					// AppRunInfo.getServer reads this property, so from here on the app talks to
					// the local back end.
					System.setProperty("beijingserv.server", BackEnd.startAll().base);
				} catch (Exception e) {
					throw new IllegalStateException("cannot start the back end", e);
				}
			}
			return System.getProperty("beijingserv.server");
		}
	}

	/**
	 * Stores a message (CzzMessage's keys; subtopicid required) and publishes it, encrypted, on
	 * RESECMSGNOTIFYNEW/subtopicid; returns it with its seversqlid and publishTime.
	 */
	public static JSONObject publishMessage(JSONObject message) {
		return admin("/admin/message", message);
	}

	/**
	 * Queues a reply to complaint (userId, id: the app's record id) with returnStatus, units,
	 * content and checkend (1 finishes it and adds the platformId a vote needs); returns it.
	 */
	public static JSONObject queueReply(JSONObject reply) {
		return admin("/admin/reply", reply);
	}

	/** Adds an app or, with a known appId, publishes a new version of it now; returns it as served. */
	public static JSONObject publishApp(JSONObject app) {
		return admin("/admin/app", app);
	}

	/** Adds a collection (InteractCollection's keys: title, type, introduction, ...) published now; returns it. */
	public static JSONObject publishCollection(JSONObject collection) {
		return admin("/admin/collection", collection);
	}

	/** Delists an app: it then comes in the catalogue's "down" list. */
	public static JSONObject delistApp(int appId) {
		try {
			return admin("/admin/delist", new JSONObject().put("appId", appId));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Makes latest the app version /version offers (the data file has 1.1). */
	public static void releaseVersion(String latest) {
		try {
			admin("/admin/version", new JSONObject().put("latest", latest));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Everything the server holds, one array per kind: users, codes, messages, comments, apps,
	 * collections, answers, complaints (with their images), complaintReplies, feedback,
	 * suggestions, ...
	 */
	public static JSONObject state() {
		return admin("/admin/state", null);
	}

	/** The server's message of this id (the data file has 1-4), as it serves it. */
	public static JSONObject serverMessage(int id) throws Exception {
		// The index id - 1 is right only while the messages array stays in id order starting at 1.
		return state().getJSONArray("messages").getJSONObject(id - 1);
	}

	/** Drops every change since the start: the data file's state again. */
	public static void reset() {
		admin("/admin/reset", null);
	}

	/**
	 * Runs the main looper until the condition holds: the app's HTTP and MQTT work runs on other
	 * threads and hands its results to the main looper, which Robolectric holds paused. Its clock
	 * moves on by the time slept, so delayed posts run as they would.
	 */
	public static void idleUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		// After twenty seconds of wall time, the wait fails the test.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			Thread.sleep(50);
			// Advancing the looper by the same 50 ms keeps its clock close to real time, so
			// timeouts and delayed posts fire about when they would on a device.
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Waits until no HTTP request or AsyncTask of the app is running and the main looper has nothing
	 * due, so that no answer reaches the main looper after the test, where the next test's start
	 * would run it against views of an activity already gone.
	 */
	public static void settle() throws Exception {
		// Only RUNNABLE threads count. Idle pool threads are waiting and do not hold the test,
		// while a thread blocked reading a socket still shows as RUNNABLE.
		idleUntil(() -> shadowOf(Looper.getMainLooper()).isIdle() && Thread.getAllStackTraces().keySet()
			.stream().noneMatch(t -> (t.getName().equals("HttpUtils") || t.getName().startsWith("AsyncTask"))
				&& t.getState() == Thread.State.RUNNABLE));
	}

	/** A finger put down on the view at fromY drags it 600 px down and lets go. */
	public static void pull(View view, int fromY) {
		long t = SystemClock.uptimeMillis();
		// All events share time t, so no time passes during the drag.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		// The moves go to fromY+10, +50, ..., +610, which is 16 steps of 40 px.
		for (int y = fromY + 10; y <= fromY + 610; y += 40)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, fromY + 610, 0));
	}

	/** Builds the main tabs and waits for their start-up fetch of the topics, subtopics and organizations. */
	public static void fetchLimits() throws Exception {
		Robolectric.buildActivity(TabMainActivity.class).setup();
		// The 3 must match the subtopic count in the server's data file; with any other count this
		// waits until it times out.
		idleUntil(() -> ((CzzApplication) RuntimeEnvironment.getApplication()).getCzzSubtopicHashMap().size() == 3);
	}

	/** The activity the given one started last, checked to be of the type, created and resumed. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// intent is null when nothing was started, and then this throws NullPointerException.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The app's preference file, preference_info. */
	public static SharedPreferences prefs() {
		// Mode 0 is MODE_PRIVATE. This is the same file PromptManager uses for "fontsize".
		return RuntimeEnvironment.getApplication().getSharedPreferences("preference_info", 0);
	}

	/** Posts a body (JSON if it starts with "{", else a form) to the server as a client would; returns its answer. */
	public static String post(String path, String body) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(start() + path).openConnection();
			connection.setDoOutput(true);
			// A body without a leading "{" is sent with the default form content type; admin calls
			// with no body send "" this way.
			if (body.startsWith("{"))
				connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes(StandardCharsets.UTF_8));
			out.close();
			// getResponseCode sends the request. A non-200 answer becomes an exception carrying
			// the server's error text.
			if (connection.getResponseCode() != 200) {
				throw new IllegalStateException(path + ": " + new String(connection.getErrorStream().readAllBytes(),
					StandardCharsets.UTF_8));
			}
			return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject admin(String path, JSONObject body) {
		try {
			// The answer must be a JSON object; anything else becomes an IllegalStateException.
			return new JSONObject(post(path, body == null ? "" : body.toString()));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
