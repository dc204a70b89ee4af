package com.lidroid.xutils.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import com.lidroid.xutils.task.Priority;

/**
 * Stand-in for xUtils 2's RequestParams (not served here): the request's priority and the query
 * parameters added to its URL, form-encoded in UTF-8.
 */
public class RequestParams {
	private Priority priority = Priority.UI_LOW;
	private StringBuilder query = new StringBuilder();

	public Priority getPriority() {
		return priority;
	}

	public void setPriority(Priority priority) {
		this.priority = priority;
	}

	public void addQueryStringParameter(String name, String value) {
		try {
			query.append('&').append(URLEncoder.encode(name, "UTF-8")).append('=')
					.append(URLEncoder.encode(value, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The url with the added parameters after its own query.
	 */
	public String appendTo(String url) {
		if (query.length() == 0) {
			return url;
		}
		return url + (url.indexOf('?') < 0 ? "?" + query.substring(1) : query.toString());
	}
}
