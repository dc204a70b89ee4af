/*
 * Lets the user bind a phone number to an account, or change it, after proving ownership with a
 * verification code. A text watcher on the phone field keeps phoneFlag in step with the format
 * check and greys out or enables the bind button through checkAll. The get-code button checks the
 * format and the request count before starting GetCodeTask. The bind button compares the typed
 * code with the one InteractHepler stores, then bindPhone POSTs the user id, phone and password
 * while a popup shows. Its callback closes the popup and either updates the cached user and
 * finishes, or clears the form and shows a toast.
 */
package com.brivotra.beijingserv.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.helper.CodeCountHelper;
import com.brivotra.beijingserv.helper.InteractHepler;
import com.brivotra.beijingserv.helper.PackageHelper;
import com.brivotra.beijingserv.helper.dialog.PromptDialog;
import com.brivotra.beijingserv.task.GetCodeTask;
import com.brivotra.beijingserv.util.AppRunInfo;
import com.brivotra.beijingserv.util.DensityUtil;
import com.brivotra.beijingserv.util.NetworkUtils;
import com.brivotra.beijingserv.util.ToastUtils;
import com.tencent.mm.sdk.platformtools.Log;

import org.json.JSONObject;

public class InteractBindPhoneActivity extends Activity implements View.OnClickListener {

    private Button btn_back;
    private TextView tvTitle;
    private TextView tvAlert;
    private EditText etPhone;
    private EditText etCode;
    private TextView bindButton;
    private TextView alertPhone;
    private TextView btnGetCode;
    /**
     * True only while the current etPhone text passes InteractHepler.checkPhone; it gates both the
     * code request and whether the bind button is enabled.
     */
    private boolean phoneFlag;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.interact_alter_phone);
        btn_back = (Button) findViewById(R.id.btn_back);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvAlert = (TextView) findViewById(R.id.tvAlert);
        etPhone = (EditText) findViewById(R.id.etPhone);
        etPhone.addTextChangedListener(phoneWatcher);
        alertPhone = (TextView) findViewById(R.id.alert_phone);
        bindButton = (TextView) findViewById(R.id.bindButton);
        etCode = (EditText) findViewById(R.id.etCode);
        btnGetCode = (TextView) findViewById(R.id.btnGetCode);
        btn_back.setOnClickListener(this);
        bindButton.setOnClickListener(this);
        btnGetCode.setOnClickListener(this);
        // Defaults to -1 when the extra is absent, and the bind click refuses to send anything
        // while it is -1.
        userId = getIntent().getLongExtra("userId", -1);
        // May be null; bindPhone then falls back to the password of the cached
        // CzzApplication.user.
        password = getIntent().getStringExtra("password");
        boolean alterInfo = getIntent().getBooleanExtra("alterInfo", false);
        // With alterInfo true the hint view is hidden and the layout's own title stays; otherwise
        // the title is replaced with the bind wording.
        if (alterInfo) {
            tvAlert.setVisibility(View.GONE);
        } else {
            tvTitle.setText("绑定手机号码");
        }
        Log.i("bind", "userId = " + userId);
        // phoneFlag starts false, so the bind button opens greyed out and unclickable until a
        // valid number is typed.
        checkAll();
    }

    private PopupWindow popupWindow;

    @Override
    protected void onPause() {
        // Dismisses any progress popup when the activity leaves the foreground; a later HTTP
        // callback calling closePop again does nothing because the field is then null.
        closePop();
        super.onPause();
    }

    private long userId;
    private String password;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                onBackPressed();
                break;
            case R.id.btnGetCode:
                // Checks run in order: valid format first, then the per-type request quota for
                // TYPE_BIND (a dialog if exceeded), and only then is the code requested.
                if (!phoneFlag) {
                    ToastUtils.showToast(this, R.string.please_phone_first);
                }else if(new CodeCountHelper().isCountExceed(this, GetCodeTask.TYPE_BIND)){
                    new PromptDialog(this, R.string.code_count_exceed).show();
                }
                else {
                    if (!TextUtils.isEmpty(etPhone.getText())) {
                        // The phone text is the task's argument; the button and the bind type go
                        // to its constructor.
                        new GetCodeTask(this, btnGetCode, GetCodeTask.TYPE_BIND).execute(etPhone.getText().toString());
                    } else {
                        InteractHepler.showAlertDialog(this, R.string.string_promp, R.string.phone_empty);
                    }
                }
                break;
            case R.id.bindButton:
                // checkCode shows its own dialog for each failure, so this branch stays silent
                // when it returns false.
                if (checkCode() && userId != -1 && !TextUtils.isEmpty(etPhone.getText())) {
                    bindPhone(userId, etPhone.getText().toString());
                }
                break;
        }
    }


    /**
     * Mirrors phoneFlag onto the bind button's clickable state and background.
     */
    private void checkAll() {
        if (phoneFlag)
            setButton(true);
        else setButton(false);
    }

    private void setButton(boolean clickable) {
        // Resets the label every time, which undoes the in-progress label set by setBtn_binding.
        bindButton.setText("绑定");
        if (clickable) {
            bindButton.setClickable(true);
            bindButton.setBackgroundResource(R.drawable.bg_interact_login);
        } else {
            bindButton.setClickable(false);
            bindButton.setBackgroundResource(R.drawable.shape_grey);
        }
    }

    private TextWatcher phoneWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Reset on every edit, so deleting one digit from a valid number immediately marks it
            // invalid again.
            phoneFlag = false;
            if (!TextUtils.isEmpty(s) && InteractHepler.checkPhone(s.toString())) {
                phoneFlag = true;
            }
            if (phoneFlag) {
                alertPhone.setText("手机号格式正确。");
                alertPhone.setTextColor(Color.GREEN);
            } else {
                alertPhone.setText("手机号格式不正确。");
                alertPhone.setTextColor(Color.RED);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after onTextChanged for the same edit, so checkAll sees the flag already
            // updated.
            checkAll();
        }
    };


    /**
     * Nothing re-enables the button directly after a failed request: clear() empties etPhone, the
     * watcher sets phoneFlag false, and checkAll calls setButton(false), which restores the label
     * but keeps the button disabled.
     */
    private void setBtn_binding() {
        bindButton.setText("绑定中...");
        bindButton.setClickable(false);
        bindButton.setBackgroundResource(R.drawable.shape_grey);
    }

    private void bindPhone(long userId, final String telephone) {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            InteractHepler.showAlertDialog(this, R.string.login_title, R.string.no_network_message);
        } else {
            // Fallback only when no password extra was passed and a user is cached.
            if (TextUtils.isEmpty(password) && CzzApplication.user != null) {
                password = CzzApplication.user.getPassword();
            }
            // The user id, phone and password go into the URL builder; the request parameters come
            // from PackageHelper at high priority.
            String url = AppRunInfo.get_alter_phone_url(this, userId, telephone, password);
            // The popup and the disabled button are set up before sending, so a second tap cannot
            // start a parallel request.
            showPop();
            setBtn_binding();
            CzzApplication.httpFresh.send(HttpRequest.HttpMethod.POST, url, PackageHelper.getParamsByPriority(PackageHelper.Priority_high), new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    closePop();
                    try {
                        JSONObject cc = new JSONObject(responseInfo.result);
                        // optString returns an empty string when "result" is missing, so that case
                        // falls through to the generic bind_failure toast below.
                        String content = cc.optString("result");
                        if (content != null) {
                            if (content.equals("success")) {
                                // Only the in-memory cached user is updated; without a cached user
                                // the activity still reports success and finishes.
                                if (CzzApplication.user != null)
                                    CzzApplication.user.setTelephone(telephone);
                                doSuccess();
                            } else {
                                // Any non-success result empties the form; "phoneExist" gets its
                                // own message, and every other value gets bind_failure.
                                clear();
                                alertPhone.setText(null);
                                if (content.equals("phoneExist")) {
                                    ToastUtils.showToast(getApplicationContext(), R.string.bind_phone_exist);
                                } else {
                                    ToastUtils.showToast(getApplicationContext(), R.string.bind_failure);
                                }
                            }
                        } else {
                            ToastUtils.showToast(getApplicationContext(), R.string.bind_failure);
                            clear();
                        }
                    } catch (Exception e) {
                        // A response body that is not valid JSON ends here and is treated as a
                        // failed bind.
                        ToastUtils.showToast(getApplicationContext(), R.string.bind_failure);
                        clear();
                    }
                }

                @Override
                public void onFailure(HttpException e, String s) {
                    Log.i("bind", "bind phone failure");
                    closePop();
                    clear();
                    Log.i("yy", "error = " + s, e);
                    ToastUtils.showToast(getApplicationContext(), R.string.bind_failure);
                }

                @Override
                public void onCancelled() {
                    closePop();
                    clear();
                    ToastUtils.showToast(getApplicationContext(), R.string.bind_failure);
                    super.onCancelled();
                }
            });
        }
    }

    private void doSuccess() {
        // Closes this screen right after the toast, returning to whatever started it.
        ToastUtils.showToast(this, "绑定手机号码成功!");
        finish();
    }

    private void clear() {
        // Clearing etPhone fires the watcher, which writes the invalid-format message; alertPhone
        // is cleared after that so the message does not stay on screen.
        etPhone.setText(null);
        alertPhone.setText(null);
        etCode.setText(null);
    }

    /**
     * Checks in order: empty input, no stored code, the "codeTimeout" marker meaning the code
     * expired, then an exact string match against the typed code.
     */
    private boolean checkCode() {
        boolean success = false;
        if (TextUtils.isEmpty(etCode.getText())) {
            InteractHepler.showAlertDialog(this, R.string.string_promp, R.string.check_code_empty);
        } else {
            String bindCode = InteractHepler.getBindCode(this);
            if (TextUtils.isEmpty(bindCode)) {
                InteractHepler.showAlertDialog(this, R.string.string_promp, R.string.get_code_first);
            } else if(bindCode.equals("codeTimeout")){
                new PromptDialog(this, R.string.code_expired).show();
            } else if (!bindCode.equals(etCode.getText().toString())) {
                InteractHepler.showAlertDialog(this, R.string.string_promp, R.string.check_code_input_wrong);
            } else {
                success = true;
            }
        }
        return success;
    }


    /**
     * Replaces any popup already showing; 200 by 70 dp are converted to pixels, and btnGetCode
     * only supplies the window to center the popup in.
     */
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
        popupWindow.showAtLocation(btnGetCode, Gravity.CENTER, 0, 0);
    }

    private void closePop() {
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Dismisses the popup before leaving so it is not left attached to a finishing activity.
        closePop();
        super.onBackPressed();
    }
}
