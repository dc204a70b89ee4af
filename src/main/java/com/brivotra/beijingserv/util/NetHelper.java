/*
 * Sends a JSON string by HTTP POST and returns the whole response body as one string, or logs and
 * returns null when any step fails.
 */
package com.brivotra.beijingserv.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 网络请求：以JSON方式POST数据
 */
public class NetHelper {

	/**
	 * POST json 到 url，返回服务器的回复；出错时返回null
	 */
	public static String sendSuggest(String json, String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestMethod("POST");
			connection.setConnectTimeout(5000);
			connection.setUseCaches(false);
			connection.setInstanceFollowRedirects(true);
			connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
			connection.connect();
			DataOutputStream out = new DataOutputStream(connection.getOutputStream());
			// getBytes() uses the platform default charset, which is UTF-8 on Android and matches
			// the header.
			out.write(json.getBytes());
			out.flush();
			out.close();
			// getInputStream throws for error statuses, so a 4xx or 5xx answer also ends in the
			// catch and returns null.
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			StringBuffer sb = new StringBuffer("");
			String lines;
			// readLine drops line breaks, so a multi-line reply comes back joined into one line.
			while ((lines = reader.readLine()) != null) {
				sb.append(lines);
			}
			reader.close();
			connection.disconnect();
			return sb.toString();
		} catch (Exception e) {
			Log.e("NetHelper", "sendSuggest failed", e);
			return null;
		}
	}
}
