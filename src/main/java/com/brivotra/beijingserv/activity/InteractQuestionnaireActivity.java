/*
 * Shows one questionnaire as a web page and asks the server for fresh collection data when the
 * user leaves. onCreate finds the collection by the "serverId" extra, and initData fills in the
 * title and publish time. initData then builds a questionnaire URL from the collection and the
 * current user, and loads it in a JavaScript-enabled WebView. Once the page finishes loading, show
 * reveals the page after a one-second delay. The back button, the return link and the back key
 * (once web history is used up) all go through freshData. freshData POSTs a collections request
 * and closes the screen when the request ends, or closes at once without network.
 */
package com.brivotra.beijingserv.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.helper.InteractHepler;
import com.brivotra.beijingserv.helper.PackageHelper;
import com.brivotra.beijingserv.helper.ResponseHelper;
import com.brivotra.beijingserv.models.InteractCollection;
import com.brivotra.beijingserv.util.AppRunInfo;
import com.brivotra.beijingserv.util.NetworkUtils;

public class InteractQuestionnaireActivity extends Activity implements
		View.OnClickListener {

	private ProgressBar progressbar;
	private WebView webView;
	private InteractCollection collection;
	private TextView title;
	private TextView myTime;
	private TextView return_to_list;
	private Button backBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.interact_questionnaire_detail);
		CzzApplication.addActivity(this);

		long serverId = getIntent().getLongExtra("serverId", -1);
		// Without a serverId, collection stays null and the page shows nothing; freshData then
		// just closes it.
		if (!(serverId == -1)) {
			collection = CzzApplication.collectManager.getByServerId(serverId);
		}

		progressbar = (ProgressBar) this.findViewById(R.id.progressbar);
		title = (TextView) this.findViewById(R.id.myTitle);
		webView = (WebView) this.findViewById(R.id.myWebView);
		return_to_list = (TextView) this.findViewById(R.id.return_to_list);
		backBtn = (Button) this.findViewById(R.id.btn_back);
		myTime = (TextView) this.findViewById(R.id.myTime);
		return_to_list.setOnClickListener(this);
		backBtn.setOnClickListener(this);

		try {
			initData();
		} catch (Exception e) {
		}
	}

	/**
	 * Exceptions are caught and ignored at several levels, so a failing publish-time conversion
	 * still lets the page load; any other failure leaves the screen with only what was already
	 * set.
	 */
	private void initData() {
		try {
			if (collection != null) {
				if (!TextUtils.isEmpty(collection.getTitle())) {
					title.setText(collection.getTitle());
				}

				try {
					long lTime = collection.getPublishDate();
					String sTime = InteractHepler.convertTime(lTime);
					if (!TextUtils.isEmpty(sTime)) {
						myTime.setText("发布时间:\t" + sTime);
					}
				} catch (Exception e) {
				}

				// The URL combines the collection's web URL, the user id, the username and the
				// collection's serverId.
				String url = AppRunInfo.get_questionnaire_url(
						collection.getWebUrl(), CzzApplication.user.getId(),
						CzzApplication.user.getUsername(),
						collection.getServerId());

				if (!TextUtils.isEmpty(url)) {
					progressbar.setVisibility(View.VISIBLE);
					// JavaScript is enabled, along with windows opened from script, before the
					// page is loaded.
					webSettings();

					webView.loadUrl(url);
					webView.requestFocus();
					webView.setWebViewClient(new WebViewClient() {
						@Override
						public boolean shouldOverrideUrlLoading(WebView view,
								String url) {
							// Every link is loaded in this same WebView, and returning true stops
							// the system from handing it to another app.
							view.loadUrl(url);
							return true;
						}

						@Override
						public void onPageFinished(WebView view, String url) {
							super.onPageFinished(view, url);
							// The page stays hidden behind the progress bar until it has finished
							// loading.
							show();
						}
					});
				}
			}
		} catch (Exception e) {
		}
	}

	private void webSettings() {
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);// 启用JavaScript
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);// 支持通过Javascript打开新的窗口
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
		case R.id.return_to_list:
			freshData();
			break;

		default:
			break;
		}
	}

	/**
	 * Waits 1000 ms, then hides the progress bar and shows the web page and the return-to-list
	 * link.
	 */
	private void show() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				progressbar.setVisibility(View.GONE);
				webView.setVisibility(View.VISIBLE);
				return_to_list.setVisibility(View.VISIBLE);
			}
		}, 1000); // 1秒种后执行Runnable的run方法
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key first steps back through the WebView's history; only at the first page
			// does it leave through freshData.
			if (webView.canGoBack()) {
				webView.goBack();
				return true;
			} else {
				freshData();
			}
		}

		return false;
	}

	private void freshData() {
		// The request runs only with a loaded collection and an available network; otherwise the
		// screen closes immediately.
		if (collection != null && NetworkUtils.isNetworkAvailable(this)) {
			// 请求服务器地址
			String url = AppRunInfo.get_collections_url(
					CzzApplication.user.getId(), collection.getServerId(),
					3);
			// The POST uses the high-priority parameter set. On success the response is handed to
			// ResponseHelper to update the local collection data before closing. Failure and
			// cancellation also close the screen, so it closes however the request ends.
			CzzApplication.httpFresh.send(HttpRequest.HttpMethod.POST, url,
					PackageHelper.getParamsByPriority(PackageHelper.Priority_high),
					new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> result) {
							ResponseHelper.interactCollectResponse(result.result);
							InteractQuestionnaireActivity.this.finish();
						}

						@Override
						public void onFailure(HttpException e, String s) {
							InteractQuestionnaireActivity.this.finish();
						}

						@Override
						public void onCancelled() {
							InteractQuestionnaireActivity.this.finish();
						}
					});
		} else {
			finish();
		}
	}
}
