/*
 * Checks for a newer app version. When a network is available, it GETs the version URL with the
 * app_version string added as appver and reads the JSON reply. When "appnew" is "1", it returns
 * the "url" field. onPostExecute shows an update dialog only for a non-empty URL, and confirming
 * opens that URL through ACTION_VIEW. Any failure returns null and shows nothing.
 */
package com.brivotra.beijingserv.task;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.util.AppRunInfo;
import com.brivotra.beijingserv.util.NetworkUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * <p>Title: VersionTask.java</p>
 * <p>Description: 获取版本更新信息</p>
 */
public class VersionTask extends AsyncTask<Void, Void, String> {

	private Context context = null;

	public VersionTask(Context context) {
		this.context = context;
	}

	@Override
	protected String doInBackground(Void... params) {
		String resultUrl = null;
		if (NetworkUtils.isNetworkAvailable(context)) {
			try {
				String url = AppRunInfo.get_last_appversion_url(context);
				// The parameter is added with "&", so the URL from get_last_appversion_url must
				// already carry a query string.
				url += "&appver=" + context.getResources().getString(R.string.app_version);
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
				HttpConnectionParams.setSoTimeout(httpParameters, 50000);
				DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
				HttpGet getRequest = new HttpGet(url);
				HttpResponse response = httpClient.execute(getRequest);
				int code = response.getStatusLine().getStatusCode();
				if (code == 200) {
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						String jsonString = EntityUtils.toString(entity);
						JSONObject jsonObject = new JSONObject(jsonString);
						// getString throws if the key is missing; the catch below then leaves
						// resultUrl null.
						String appnew = jsonObject.getString("appnew");
						// 有新的版本
						if (appnew.equals("1")) {
							// Any appnew value other than "1" means no update and leaves the
							// result null.
							resultUrl = jsonObject.getString("url");
						}
					}
				}
			} catch (Exception e) {

			}
		}
		return resultUrl;
	}
	@Override
	protected void onPostExecute(final String resultUrl) {
		// isEmpty covers both null and "", so failures and a blank url field both skip the dialog.
		if (!TextUtils.isEmpty(resultUrl)) {
			// context also builds the dialog, so it must be an Activity context. The is_positive
			// label sits on the negative button, which opens the URL, and the is_negative label
			// sits on the positive button, which only dismisses.
			new AlertDialog.Builder(context).setTitle("提示").setMessage("【北京服务您】有最新版本,是否更新?")
					.setNegativeButton(R.string.is_positive, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Undoes percent-encoding in the server's url before it is parsed into
							// a Uri.
							String tmp = Uri.decode(resultUrl);
							Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(tmp));
							context.startActivity(it);
						}
					}).setPositiveButton(R.string.is_negative, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
		}
	}
}
