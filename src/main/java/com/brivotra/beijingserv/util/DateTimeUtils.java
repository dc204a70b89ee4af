/*
 * Converts between ISO-8601 strings and Dates, and formats Dates for display and requests. Each
 * method uses a new SimpleDateFormat in the device's default time zone.
 */
package com.brivotra.beijingserv.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间格式转换
 */
public class DateTimeUtils {

	/**
	 * 解析ISO-8601时间，如 2013-05-01T10:00:00（本地时间），也可带 Z 或 +08:00；失败返回null
	 */
	public static Date iso8601ToJavaDate(String s) {
		try {
			// Trace: a string ending "T10:00:00+08:00" is longer than 19 characters, so its tail
			// becomes "+0800" and is parsed with the Z pattern. A trailing "Z" first becomes
			// "+0000". A null input throws inside the try and yields null.
			if (s.endsWith("Z")) {
				s = s.substring(0, s.length() - 1) + "+0000";
			}
			if (s.length() > 19) {
				return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(s.substring(0, 19) + s.substring(19).replace(":", ""));
			}
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(s);
		} catch (Exception e) {
			return null;
		}
	}

	public static String javaDateToShortString(Date date) {
		return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	public static String javaDateToString(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
	}

	/**
	 * 把缓存的发布时间转为应用列表请求的 lastTime（yyyyMMddHHmmss），无法解析时为 "0"
	 */
	public static String convertTime(String cachePubTime) {
		Date date = iso8601ToJavaDate(cachePubTime);
		// The output is in local time, so an input ending "T10:00:00Z" on a device at UTC+8 gives
		// hour 18.
		return date == null ? "0" : new SimpleDateFormat("yyyyMMddHHmmss").format(date);
	}

	public static String getNowTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
