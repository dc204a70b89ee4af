/*
 * Device and formatting helpers: decrypting server payloads with a fixed DES seed, building the
 * device id sent with requests, finding alert icons by name, and checking for blank strings.
 */
package com.brivotra.beijingserv.util;

import android.content.Context;
import android.provider.Settings.Secure;

import com.brivotra.beijingserv.R;

/**
 * 系统相关的小工具
 */
public class SysUtils {

	/** 服务器下发内容的加密种子 */
	private static final int PAYLOAD_SEED = 2013;

	/**
	 * 解密服务器下发的内容（消息推送、列表数据、反馈回复）
	 */
	public static String Decrypt(String s, Context context) throws Exception {
		// DesCoder turns this seed into the key "00002013", so the app must use the same seed the
		// server encrypts with.
		return DesCoder.decrypt(s, PAYLOAD_SEED);
	}

	/**
	 * 设备ID，与消息服务（MessageService）连接时使用的ID相同
	 */
	public static String getDeviceID(Context context) {
		return "andr_" + Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
	}

	/**
	 * 预警图标：按等级（1蓝 2黄 3橙 4红）取 drawable "alert_level"+等级，没有时返回0
	 */
	public static int getAlertIconId(Context context, int alertType, int alertLevel) {
		try {
			// The id is found by reflection on R.drawable, so level 3 reads the field
			// alert_level3. alertType does not affect the result, and a level with no drawable
			// gives 0.
			return R.drawable.class.getDeclaredField("alert_level" + alertLevel).getInt(null);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 免打扰时间的显示，如 "22:00"
	 */
	public static String formatBotherTime(int hour, int minute) {
		// Example: hour 7 and minute 5 give "07:05".
		return String.format("%02d:%02d", hour, minute);
	}

	public static boolean isStringEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}
}
