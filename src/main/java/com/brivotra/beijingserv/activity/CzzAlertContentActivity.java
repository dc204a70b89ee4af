/*
 * Shows a single alert. The alert type, level and organization ids come from the starting intent's
 * extras, and an icon is shown when one exists for that type and level. A background task then
 * fetches the alert's title and content over HTTP. When it finishes, on the UI thread, it either
 * fills the two text views or shows an error toast.
 */
package com.brivotra.beijingserv.activity;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.util.AppRunInfo;
import com.brivotra.beijingserv.util.NetworkUtils;
import com.brivotra.beijingserv.util.SysUtils;

import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class CzzAlertContentActivity extends SherlockActivity{
	@SuppressWarnings("unused")
	private static final String TAG = "CzzAlertContentActivity";
	private Button mBtnBack;
	private TextView mTitle;
	private int alertType;
	private int alertLevel;
	/**
	 * Extra keys that callers put into the starting intent. Type and level choose the icon and are
	 * sent in the request, while the organization id is only stored.
	 */
	public static final String AlertType = "alertype";
	public static final String AlertLevel = "alertlevel";
	public static final String AlertOrganization = "organizationid";
	private int alertOrganization;
	private TextView titleView;
	private TextView contentView;
	private ImageView mAlertView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.czz_alert_layout);
		CzzApplication.addActivity(CzzAlertContentActivity.this);
		mTitle = (TextView)findViewById(R.id.tv_title);
		mBtnBack = (Button)findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				CzzAlertContentActivity.this.finish();
			}
		});
		titleView = (TextView)findViewById(R.id.alerttitle);
		contentView = (TextView)findViewById(R.id.alertcontent);
		mAlertView = (ImageView)findViewById(R.id.alertimage);
		// Without extras nothing is requested and the title and content views keep whatever the
		// layout defines.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null){
			alertType = bundle.getInt(AlertType);
			alertLevel = bundle.getInt(AlertLevel);
			alertOrganization = bundle.getInt(AlertOrganization);
			int imageId = SysUtils.getAlertIconId(getApplicationContext(), alertType, alertLevel); 
			// A result of zero or less means there is no icon for this type and level, so the
			// image view keeps its layout visibility.
			if (imageId > 0){
				mAlertView.setVisibility(View.VISIBLE);
				mAlertView.setBackgroundResource(imageId);
			}
			GetAlertTask getAlertTask = new GetAlertTask();
			// Both ints go in as strings: params[0] is the type and params[1] is the level.
			getAlertTask.execute(String.valueOf(alertType), String.valueOf(alertLevel));
		}
		
	}
	
	private class GetAlertTask extends AsyncTask<String, Void, ArrayList<String>>{

		@Override
		protected ArrayList<String> doInBackground(String... params) {
			// Stays null when the network is unavailable, the status is not 200, the entity is
			// null, result is not "success", or anything throws; onPostExecute treats null as
			// failure.
			ArrayList<String> resultList = null;
			if (NetworkUtils.isNetworkAvailable(getApplication())){
				try{
					String url = AppRunInfo.get_alert_url(getApplication());
					String encodeType = Uri.encode(params[0]);
					String encodeLevel = Uri.encode(params[1]);
					// Values are URI-encoded and appended as further query parameters, so type 3
					// and level 2 add "&type=3&level=2" to the base URL.
					url += "&type=" + encodeType;
					url += "&level=" + encodeLevel;
					Log.i(TAG, "url = " + url);
					HttpParams httpParameters = new BasicHttpParams();
					// The connect timeout is 30 s and the socket read timeout is 50 s.
					HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
					HttpConnectionParams.setSoTimeout(httpParameters, 50000);
					HttpClient httpclient = new DefaultHttpClient(httpParameters);
					HttpGet httpGet = new HttpGet(url);
					HttpResponse httpResponse = httpclient.execute(httpGet);
			        if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {  
			            HttpEntity he = httpResponse.getEntity();  
			            if (null != he) {
			            	String jsonString = EntityUtils.toString(he);
			            	JSONObject json = new JSONObject(jsonString);
			            	String result = json.getString("result");
			            	if (result.equals("success")){
			            		// The outer "content" is read as a string and parsed a second
			            		// time, so it must itself hold JSON with "title" and "content"
			            		// keys.
			            		String content = json.getString("content");
			            		JSONObject newJson = new JSONObject(content);
			            		String title = newJson.getString("title");
			            		String contentGot = newJson.getString("content");
			            		
			            		// Index 0 holds the title and index 1 the content, and
			            		// onPostExecute reads them in that order.
			            		resultList = new ArrayList<String>();
			            		resultList.add(title);
			            		resultList.add(contentGot);
			            	}	            	
			            }
			        }
				}
				catch(Exception e){
					// A missing JSON key or a network error ends up here, is only logged, and
					// leaves the result null.
					Log.e(TAG, e != null ? e.toString():"");
				}
			}
			return resultList;
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
			super.onPostExecute(result);
			if (result != null) {
				titleView.setText(result.get(0));
				// Turns the two-character sequence backslash-n into a real line break, so "a\nb"
				// as sent by the server shows on two lines.
				String cotentString = result.get(1).replace("\\n", "\n");
				contentView.setText(cotentString);
			} else {
				Toast.makeText(getApplication(),
						R.string.alert_error, Toast.LENGTH_LONG).show();
			}
		}
	}

}
