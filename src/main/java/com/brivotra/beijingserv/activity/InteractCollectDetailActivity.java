/*
 * Shows the full web page of one survey: the record is found by the serverId extra and its web URL
 * is loaded in a WebView with JavaScript enabled. Links stay inside the view. About one second
 * after a page finishes loading, the content and a back button are revealed and the progress bar
 * is hidden.
 */
package com.brivotra.beijingserv.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.models.InteractCollection;

public class InteractCollectDetailActivity extends Activity implements View.OnClickListener {

    private Button btnBack;
    private TextView tvTitle;
    private WebView webContent;
    private InteractCollection collection;
    private ProgressBar progressBar;
    private TextView buttonBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.interact_collect_info_detail);
        CzzApplication.addActivity(this);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        tvTitle = (TextView) findViewById(R.id.myTitle);
        webContent = (WebView) findViewById(R.id.myContent);
        btnBack = (Button) findViewById(R.id.btn_back);
        buttonBack = (TextView) findViewById(R.id.button_back);
        btnBack.setOnClickListener(this);
        buttonBack.setOnClickListener(this);
        // A missing extra gives -1, so no record is looked up and initData does nothing.
        long id = getIntent().getLongExtra("serverId", -1);
        if (id != -1) {
            collection = CzzApplication.collectManager.getByServerId(id);
        }
        initData();
    }

    private void initData() {
        if (collection != null) {
            if (!TextUtils.isEmpty(collection.getTitle())) {
                tvTitle.setText(collection.getTitle());
            }
            initWebView();
        }
    }

    private void initWebView() {
        String url = collection.getWebUrl();
        // With an empty URL nothing loads and show() is never called, so the visibility changes it
        // makes never happen.
        if (!TextUtils.isEmpty(url)) {
            WebSettings webSettings = webContent.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webContent.loadUrl(url);
            webContent.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Loading the new URL in the same view and returning true keeps navigation
                    // inside the WebView instead of passing it to another app.
                    view.loadUrl(url);
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Each finished page load schedules its own delayed reveal.
                    show();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
            case R.id.button_back:
                finish();
                break;
        }
    }

    private void show() {
        // The Handler is created on the main thread here, so the view changes run on the UI thread
        // after 1000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                webContent.setVisibility(View.VISIBLE);
                buttonBack.setVisibility(View.VISIBLE);
            }
        }, 1000);
    }
}
