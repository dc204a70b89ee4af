/*
 * Wraps one WeiboService in a lazily created singleton for the whole process. It reports sign-in
 * through WeiboListener callbacks and posts status text. Sign-in state lives in that one service
 * object, so every caller shares it.
 */
package com.brivotra.beijingserv.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.brivotra.beijingserv.activity.WeiboDetailActivity.WeiboListener;
import com.sina.weibo.standin.WeiboService;

/**
 * 新浪微博：授权、检查授权、发微博。The Weibo service is reached through its stand-in in stubs/.
 */
public class SinaWeiboUtil {
	private static final String TAG = "SinaWeiboUtil";
	private static SinaWeiboUtil instance;
	private WeiboService weibo = new WeiboService();

	/**
	 * The context is neither used nor kept; only the first call creates the instance, and it does
	 * so under the class lock.
	 */
	public static synchronized SinaWeiboUtil getInstance(Context context) {
		if (instance == null) {
			instance = new SinaWeiboUtil();
		}
		return instance;
	}

	/**
	 * 授权，完成后回调onResult
	 */
	public void auth(WeiboListener listener) {
		weibo.signIn();
		// onResult runs straight after signIn returns, with no check that sign-in succeeded;
		// initSinaWeibo reports that state.
		listener.onResult();
	}

	/**
	 * 回调init，告知授权是否有效
	 */
	public void initSinaWeibo(WeiboListener listener) {
		listener.init(weibo.isSignedIn());
	}

	/**
	 * 发一条微博；lat、lon为位置，可为null
	 */
	public void update(String status, String lat, String lon) {
		weibo.post(status, lat, lon);
	}

	/**
	 * SSO授权页面的返回；授权不打开页面，这里只记录
	 */
	public void authCallBack(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "authCallBack " + requestCode + " " + resultCode);
	}
}
