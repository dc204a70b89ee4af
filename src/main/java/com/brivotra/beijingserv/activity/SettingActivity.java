/*
 * Settings screen whose rows open a font-size dialog, a share dialog, the feedback screen or the
 * about screen, or start a version check. The version check shows a cancellable spinner while
 * CheckVersionTask asks a server whether a newer version exists. The task's result is null on
 * failure, "" when the app is up to date, or a download URL that is opened with a VIEW intent. The
 * spinner and the font dialog are kept in fields so that onBackPressed and onDestroy can dismiss
 * whichever one is still showing. A back key-down is handed to the parent TabMainActivity instead.
 */
package com.brivotra.beijingserv.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.util.AppRunInfo;
import com.brivotra.beijingserv.util.NetworkUtils;
import com.brivotra.beijingserv.util.PromptManager;
import com.brivotra.beijingserv.util.ShareUtil;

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

/**
 *	设置  界面
 * 
 */
public class SettingActivity extends SherlockActivity implements View.OnClickListener {

	private static final String TAG = SettingActivity.class.getSimpleName();

	private RelativeLayout rl_fontsize;
	private RelativeLayout rl_share;
	private RelativeLayout rl_proposal;
	private RelativeLayout rl_softupdate;
	private RelativeLayout rl_about;

	/**
	 * Holds only the spinner from the latest version check, because each click on that row
	 * replaces it.
	 */
	private ProgressDialog pdialog;

	private Button mBtnBack;

	/**
	 * Kept so that onBackPressed and onDestroy can dismiss it if it is still open.
	 */
	private AlertDialog fontDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_layout);
		CzzApplication.addActivity(this);
		initView();
	}

	private void initView() {
		rl_fontsize = (RelativeLayout) findViewById(R.id.rl_fontsize);
		rl_share = (RelativeLayout) findViewById(R.id.rl_share);
		rl_proposal = (RelativeLayout) findViewById(R.id.rl_proposal);
		rl_softupdate = (RelativeLayout) findViewById(R.id.rl_softupdate);
		rl_about = (RelativeLayout) findViewById(R.id.rl_about);
		mBtnBack = (Button) findViewById(R.id.btn_back);

		rl_fontsize.setOnClickListener(this);
		rl_share.setOnClickListener(this);
		rl_proposal.setOnClickListener(this);
		rl_softupdate.setOnClickListener(this);
		rl_about.setOnClickListener(this);
		mBtnBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// One listener serves every row and dispatches on the view id; ids not listed here do
		// nothing.
		switch (v.getId()) {
		case R.id.btn_back:
			onBackPressed();
			break;
		case R.id.rl_fontsize:
			fontDialog = PromptManager.showFontDialog(this);
			fontDialog.show();
			break;
		case R.id.rl_share:
			String contenturl = "推荐您使用《北京服务您》,下载链接http://www.beijing.gov.cn/zhuanti/bjfwn/";
			ShareUtil.showShareDialog(this, contenturl);
			break;
		case R.id.rl_proposal:
			startActivity(new Intent(SettingActivity.this, ProposalActivity.class));
			break;
		case R.id.rl_softupdate:
			pdialog = new ProgressDialog(this);
			// 此行设置是是否能通过back键退出
			pdialog.setCancelable(true);
			pdialog.setMessage("正在获取最新版本中,请稍候...");
			pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pdialog.show();
			// Cancelling the spinner with back does not stop the task. onPostExecute still runs
			// and calls dismiss, which does nothing on a dialog that is already dismissed.
			new CheckVersionTask().execute();
			break;
		case R.id.rl_about:
			startActivity(new Intent(SettingActivity.this, AboutRightAppActivity.class));
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Dismissing before super.onBackPressed finishes the activity keeps a showing dialog from
		// being left attached to a finished window.
		if (pdialog != null && pdialog.isShowing()) {
			pdialog.dismiss();
		}
		if (fontDialog != null && fontDialog.isShowing()) {
			fontDialog.dismiss();
		}
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (pdialog != null && pdialog.isShowing()) {
			pdialog.dismiss();
		}
		if (fontDialog != null && fontDialog.isShowing()) {
			fontDialog.dismiss();
		}
	}

	private class CheckVersionTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {

			String resultUrl = null;

			// Each failure path (no network, non-200, empty body, bad JSON) returns null, which
			// onPostExecute reports as a failure; an answer with no newer version returns "".
			if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
				try {
					// Sends the version string from resources as "appver"; the server's answer
					// decides whether an update is offered.
					String urlstr = AppRunInfo.get_last_appversion_url(getApplicationContext()) + "&appver=" + getResources().getString(R.string.app_version);

					HttpParams httpParameters = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
					HttpConnectionParams.setSoTimeout(httpParameters, 50000);
					HttpClient httpClient = new DefaultHttpClient(httpParameters);

					HttpGet httpget = new HttpGet(urlstr);
					HttpResponse response = httpClient.execute(httpget);

					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						HttpEntity entity = response.getEntity();
						if (entity != null) {
							String jstr = EntityUtils.toString(entity);
							JSONObject jobj = new JSONObject(jstr);
							// 更新的新版本url
							if (jobj.getString("appnew").equals("1")) {
								resultUrl = jobj.getString("url");
							} else {
								resultUrl = "";
							}
						}
					} else {
						resultUrl = null;
					}
				} catch (Exception e) {
					resultUrl = null;
				}
			} else {
				// 没有网络连接
				resultUrl = null;
			}

			return resultUrl;
		}

		@Override
		protected void onPostExecute(String resultUrl) {
			// An empty url (no newer version, or a blank "url" field) does not start a VIEW intent.
			if (resultUrl == null) {
				Toast.makeText(getApplicationContext(), R.string.getdata_failed, Toast.LENGTH_SHORT).show();
			} else if (resultUrl.equals("")) {
				Toast.makeText(getApplicationContext(), "您的版本已经是最新", Toast.LENGTH_SHORT).show();
			} else {
				// The URL is decoded before parsing, so a percent-encoded URL in the JSON becomes
				// a plain one before it goes into the VIEW intent.
				String tmp = Uri.decode(resultUrl);
				Intent it = new Intent("android.intent.action.VIEW", Uri.parse(tmp));
				startActivity(it);
			}
			// Dismisses the spinner in every outcome, after the toast or the browser intent has
			// been issued.
			pdialog.dismiss();
		}
	}

	/**
	 * 判断点击返回键 /主界面处理系统按键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 监测到按下BACK键并且是KEY DOWN时触发
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// 设置该事件被处理
			Log.i(TAG, "onKeyDown ...." + getParent().getClass().getName());
			// Consumes the back key-down by telling the hosting TabMainActivity to switch to its
			// home tab. The cast depends on this screen being started inside that parent.
			TabMainActivity mainActivity = (TabMainActivity) getParent();
			mainActivity.switchToHome();
			return true;
		} else {
			// 否则不处理
			return false;
		}
	}

}
