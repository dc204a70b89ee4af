/*
 * Shows short or long toasts from resource ids or text. One variant shows a toast only when a
 * given fragment is the one in view, and another puts an app name in front of the text.
 */
package com.brivotra.beijingserv.util;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.brivotra.beijingserv.interfaces.FragmentVerifier;

/**
 * 提示信息：各种形式的Toast
 */
public class ToastUtils {

	public enum Duration {
		SHORT, LONG
	}

	public static void showToast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void showToast(Context context, int resId, Duration duration) {
		Toast.makeText(context, resId, duration == Duration.LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	/**
	 * 只在该fragment是当前页时提示（宿主实现FragmentVerifier时由它判断）
	 */
	public static void showToast(Context context, int resId, Fragment fragment) {
		// A host that implements FragmentVerifier decides; otherwise Fragment.isVisible is used,
		// which is false while the fragment is hidden or detached.
		boolean current = context instanceof FragmentVerifier
				? ((FragmentVerifier) context).isCurrentFragment(fragment) : fragment.isVisible();
		if (current) {
			showToast(context, resId);
		}
	}

	/**
	 * 应用下载、安装的状态提示，前面加上应用名称
	 */
	public static void showToast(Context context, String text, String appName) {
		// Example: appName "Map" gives "《Map》" followed by the text.
		showToast(context, "《" + appName + "》" + text);
	}
}
