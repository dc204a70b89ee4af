package com.brivotra.beijingserv;

import com.brivotra.beijingserv.server.BackEnd;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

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
		synchronized (System.getProperties()) {
			if (System.getProperty("beijingserv.server") == null) {
				try {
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

	/** Drops every change since the start: the data file's state again. */
	public static void reset() {
		admin("/admin/reset", null);
	}

	/**
	 * Runs the main looper until the condition holds: the app's HTTP and MQTT work runs on other
	 * threads and hands its results to the main looper, which Robolectric holds paused.
	 */
	public static void idleUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			Thread.sleep(50);
			org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		}
	}

	private static JSONObject admin(String path, JSONObject body) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(start() + path).openConnection();
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
				OutputStream out = connection.getOutputStream();
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
				out.close();
			}
			if (connection.getResponseCode() != 200) {
				throw new IllegalStateException(path + ": " + new String(connection.getErrorStream().readAllBytes(),
					StandardCharsets.UTF_8));
			}
			return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw e instanceof IllegalStateException ? (IllegalStateException) e : new IllegalStateException(e);
		}
	}
}
