/*
 * Shows one survey (InteractCollection), looked up by the serverId extra, and lets the user submit
 * a written answer. On open, the record is marked read and persisted. Its introduction is trimmed
 * and followed by a link span that opens the detail screen. Submitting builds a JSON body on the
 * main thread, sends it on a background thread, and reports the outcome to the main-thread handler
 * through one of two message codes. On success, the handler updates and saves the local record,
 * locks the input, and turns the button into a return button.
 */
package com.brivotra.beijingserv.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.helper.ResponseHelper;
import com.brivotra.beijingserv.models.InteractCollection;
import com.brivotra.beijingserv.span.MyClickableSpan;
import com.brivotra.beijingserv.util.AppRunInfo;
import com.brivotra.beijingserv.util.DensityUtil;
import com.brivotra.beijingserv.util.NetHelper;
import com.brivotra.beijingserv.util.NetworkUtils;
import com.brivotra.beijingserv.util.SysUtils;
import com.brivotra.beijingserv.util.ToastUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class InteractCollectActivity extends Activity {

    private Button btnBack;
    private TextView title;
    private TextView content;
    private EditText suggest;
    private TextView alert;
    private TextView btn;
    private InteractCollection collection;
    private PopupWindow popupWindow;
    /**
     * Message codes for the handler; their only requirement is that the two values differ.
     */
    private static final int SUMMIT_SUCCESS = 291;
    private static final int SUMMIT_FAILURE = SUMMIT_SUCCESS + 819;
    /**
     * Written by the worker thread before it posts SUMMIT_SUCCESS, then read by the handler on the
     * main thread to store the answer locally.
     */
    private String suggestStr;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.interact_collect_detail);
        CzzApplication.addActivity(this);
        // A missing extra gives -1, leaving collection null, and initData then fills nothing in.
        long id = getIntent().getLongExtra("serverId", -1);
        if (id != -1) {
            collection = CzzApplication.collectManager.getByServerId(id);
            // The read flag is persisted only on the first open of an unread item, so later opens
            // do not write again.
            if (collection.getIsRead() == InteractCollection.VAL_UNREAD) {
                collection.setIsRead(InteractCollection.VAL_READ);
                CzzApplication.collectManager.update(collection);
            }
        }
        title = (TextView) findViewById(R.id.myTitle);
        content = (TextView) findViewById(R.id.myContent);
        suggest = (EditText) findViewById(R.id.mySuggest);
        alert = (TextView) findViewById(R.id.myAlert);
        btn = (TextView) findViewById(R.id.btn_ok);
        btnBack = (Button) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Starts in submit mode; after a successful submit, initButton(false) swaps the listener
        // so the same button navigates back.
        initButton(true);
        initData();
    }

    @Override
    protected void onPause() {
        closePop();
        super.onPause();
    }

    /**
     * Each call installs a fresh listener that captures isSummit, replacing the previous behaviour
     * of the button.
     */
    private void initButton(final boolean isSummit) {
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSummit) {
                    if (NetworkUtils.isNetworkAvailable(getApplicationContext()))
                        doSummit();
                    else ToastUtils.showToast(getApplicationContext(), R.string.no_network_message);
                } else onBackPressed();
            }
        });
    }

    private void doSummit() {
        if (TextUtils.isEmpty(suggest.getText())) {
            ToastUtils.showToast(this, R.string.please_enter_suggest);
        } else {
            final String answer = suggest.getText().toString();
            // The JSON is built before the thread starts, from the survey server id, user id,
            // answer and the URL-encoded device id.
            final String json = getJSON(answer);
            showPop();
            // Stays unclickable until the handler re-enables it for either outcome.
            btn.setClickable(false);
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    // The network call and ResponseHelper's parsing of the reply both run off the
                    // main thread; only the yes/no result crosses back as a message.
                    String url = AppRunInfo.get_summit_collection_url(CzzApplication.user.getId());
                    String response = NetHelper.sendSuggest(json, url);
                    boolean success = ResponseHelper.summitCollection(response);
                    if (success) {
                        // Assigned before the message is sent, so the handler sees the submitted
                        // text.
                        suggestStr = answer;
                        handler.sendEmptyMessage(SUMMIT_SUCCESS);
                    } else handler.sendEmptyMessage(SUMMIT_FAILURE);
                }
            }.start();
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // Runs for both outcomes: the popup goes away and the button becomes clickable
                // again.
                closePop();
                btn.setClickable(true);
                super.handleMessage(msg);
                if (msg.what == SUMMIT_SUCCESS) {
                    alert.setVisibility(View.VISIBLE);
                    initButton(false);
                    btn.setText(R.string.return_to_main);
                    // Locally adds one to the participation count, marks the survey as
                    // participated, stores the answer and persists it, then disables the input
                    // box.
                    collection.setNum(collection.getNum()+1);
                    collection.setIsParticipate(InteractCollection.VAL_PARTICIPATE);
                    collection.setSuggest(suggestStr);
                    CzzApplication.collectManager.update(collection);
                    suggest.setEnabled(false);
                } else if (msg.what == SUMMIT_FAILURE) {
                    // The listener stays in submit mode, so the user can press the same button to
                    // try again.
                    ToastUtils.showToast(getApplicationContext(), R.string.summit_again);
                }
            }catch (Exception e){
            }
        }
    };

    /**
     * Builds the body from a HashMap, so the key order in the output is not fixed; any exception
     * leaves the result null.
     */
    private String getJSON(String answer) {
        String str = null;
        try {
            JSONObject object = null;
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("questionnairId", collection.getServerId());
            params.put("userId", CzzApplication.user.getId());
            params.put("answer", answer);
            params.put("deviceId", Uri.encode(SysUtils.getDeviceID(this)));
            object = new JSONObject(params);
            str = object.toString();
        } catch (Exception e) {
        }
        return str;
    }

    private void initData() {
        if (collection != null) {
            title.setText(collection.getTitle());
            String contentStr = collection.getIntroduction();
            SpannableStringBuilder builder = new SpannableStringBuilder();
            String contentShow = "\t\t\t";
            // An introduction of 150 characters shows its first 97 followed by six dots; one of
            // 100 or fewer is shown whole, and both get three leading tabs.
            if (contentStr.length() > 100) {
                contentShow += contentStr.substring(0, 97) + "......";
            } else contentShow += contentStr;
            builder.append(contentShow);
            String linkWords = "点击查看详情";
            SpannableString spannableString = new SpannableString(linkWords);
            // The span's intent carries the serverId so the detail screen can load the same
            // record.
            Intent in = new Intent(this, InteractCollectDetailActivity.class);
            in.putExtra("serverId", collection.getServerId());
            spannableString.setSpan(new MyClickableSpan(this, in), 0, linkWords.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            builder.append(spannableString);
            content.setText(builder);
            // Without LinkMovementMethod the TextView would not pass taps to the clickable span.
            content.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    private void showPop() {
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        popupWindow = new PopupWindow(this);
        View popView = View.inflate(this, R.layout.popwindow_bind, null);
        popupWindow.setContentView(popView);
        popupWindow.setWidth(DensityUtil.dip2px(this, 200));
        popupWindow.setHeight(DensityUtil.dip2px(this, 70));
        popupWindow.showAtLocation(btn, Gravity.CENTER, 0, 0);
    }

    private void closePop() {
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    public void onBackPressed() {
        closePop();
        super.onBackPressed();
    }
}
