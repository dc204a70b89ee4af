/*
 * POSTs to a URL off the main thread and passes the response body text to the subclass's getResult
 * on the main thread. When a map is given, it is sent as a UTF-8 form-encoded body. getResult
 * receives null on a non-200 status or on any exception, so it must handle null.
 */
package com.brivotra.beijingserv.task;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * <p>Title: RequestTask.java</p>
 * <p>Description: 网络请求工具类</p>
 */
public abstract class RequestTask extends AsyncTask<Void, Integer, String> {

	private String webUrl = null;
	/**
	 * Left null or empty when no form fields are needed; then the POST is sent with no body.
	 */
	private Map<String, String> map = null;

	public RequestTask(String webUrl) {
		this.webUrl = webUrl;
	}

	public RequestTask(String webUrl, Map<String, String> params) {
		this.webUrl = webUrl;
		this.map = params;
	}

	@Override
	protected String doInBackground(Void... params) {
		String info = null;
		try {
			HttpPost post = new HttpPost(webUrl);
			HttpParams httpParams = new BasicHttpParams();
			// 30 s to connect and 50 s between reads on the socket.
			HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
			HttpConnectionParams.setSoTimeout(httpParams, 50000);
			// A new client is built for every request; nothing is pooled across tasks.
			HttpClient httpClient = new DefaultHttpClient(httpParams);
			if (map != null && map.size() > 0) {
				List<NameValuePair> list = new ArrayList<NameValuePair>();
				for (Map.Entry<String, String> entry : map.entrySet()) {
					list.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
				}
				post.setEntity(new UrlEncodedFormEntity(list, "UTF-8"));
			}
			HttpResponse response = httpClient.execute(post);
			// Only status 200 counts as success; any other code, including other 2xx codes, yields
			// null.
			if (response != null && response.getStatusLine().getStatusCode() == 200) {
				Log.i("yyy", "请求成功!");
				info = EntityUtils.toString(response.getEntity());
			} else {
				Log.i("yyy", "请求失败!");
			}
		} catch (Exception e) {

		}
		return info;
	}
	@Override
	protected void onPostExecute(String result) {
		Log.i("yyy", "result = " + result);
		getResult(result);
	}

	public abstract void getResult(String result);
}
