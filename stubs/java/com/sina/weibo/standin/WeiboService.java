package com.sina.weibo.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import android.util.Log;

/**
 * Plain stand-in for the Sina Weibo service (sign-in and posting), which is not rebuilt here:
 * signs in at once with no UI and accepts each post of a signed-in user, keeping it in memory.
 */
public class WeiboService {
	/**
	 * Every accepted status, oldest first.
	 */
	public static final List<String> posts = Collections.synchronizedList(new ArrayList<String>());
	private boolean signedIn = false;

	public void signIn() {
		signedIn = true;
	}

	public boolean isSignedIn() {
		return signedIn;
	}

	public void post(String status, String lat, String lon) {
		if (!signedIn) {
			throw new IllegalStateException("not signed in");
		}
		posts.add(status);
		Log.i("WeiboService", "posted at " + lat + "," + lon + ": " + status);
	}
}
