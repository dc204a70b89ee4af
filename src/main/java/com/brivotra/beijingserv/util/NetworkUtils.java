/*
 * Answers whether the device has a connected network, checking either the active network or every
 * known network.
 */
package com.brivotra.beijingserv.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态
 */
public class NetworkUtils {

	/**
	 * 当前使用的网络是否已连接
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 是否有任何一个网络已连接（消息服务重连时用）
	 */
	public static boolean isNetworkAvailable1(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Unlike isNetworkAvailable, a connection on a network other than the default one also
		// counts here; an empty list gives false.
		for (NetworkInfo info : cm.getAllNetworkInfo()) {
			if (info.isConnected()) {
				return true;
			}
		}
		return false;
	}
}
