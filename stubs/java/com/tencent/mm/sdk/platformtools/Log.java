package com.tencent.mm.sdk.platformtools;

/**
 * Stand-in for the WeChat SDK's logger (not served here), which the app uses as its own: hands
 * on to android.util.Log.
 */
public class Log {

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}

	public static void i(String tag, String msg, Throwable tr) {
		android.util.Log.i(tag, msg, tr);
	}
}
