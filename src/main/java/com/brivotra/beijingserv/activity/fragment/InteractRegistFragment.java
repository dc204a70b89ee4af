/*
 * Runs a registration screen in which five text watchers check the username, password, repeated
 * password, email and phone on each edit; each watcher sets its own flag and colors its hint, and
 * checkAll enables the register button only while all five flags are true. Tapping the code button
 * starts CodeThread, which posts the phone number and saves the returned checkCode through
 * InteractHepler, while GetCodeThread counts the button down for about a minute. A register tap
 * compares the typed code with the saved one before register() posts the form through the shared
 * xUtils client. After a successful registration the created user and password are kept in fields,
 * and the login button stores them in SharedPreferences and swaps in the main fragment.
 */
package com.brivotra.beijingserv.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.activity.CzzInteractAgreeActivity;
import com.brivotra.beijingserv.activity.InteractActivity;
import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.helper.CodeCountHelper;
import com.brivotra.beijingserv.helper.InteractHepler;
import com.brivotra.beijingserv.helper.PackageHelper;
import com.brivotra.beijingserv.helper.dialog.PromptDialog;
import com.brivotra.beijingserv.models.InteractUser;
import com.brivotra.beijingserv.task.GetCodeTask;
import com.brivotra.beijingserv.util.AppRunInfo;
import com.brivotra.beijingserv.util.DesCoder;
import com.brivotra.beijingserv.util.NetworkUtils;
import com.brivotra.beijingserv.util.SysUtils;
import com.brivotra.beijingserv.util.ToastUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册页面
 *
 */
public class InteractRegistFragment extends SherlockFragment implements
        View.OnClickListener {
    private final String TAG = "InteractRegistFragment";
    private EditText etUser, etPwd, etRePwd, etEmail, etPhone, etCode;
    private TextView tvUser, tvPwd, tvRePwd, tvEmail, tvPhone, tvGetCode, tvRegister;
    private View successView;
    private InteractUser user;
    /**
     * Written only in register()'s success callback and read only by the tv_login branch of
     * onClick; it stays null until a registration succeeds.
     */
    private String password;//注册成功后记录密码；
    /**
     * Each flag is written only by its own watcher's onTextChanged. All start false, so the
     * checkAll call in onViewCreated greys out the register button before anything is typed.
     */
    private boolean userFlag = false, pwdFlag = false, rePwdFlag = false, emailFlag = false, phoneFlag = false;

    /**
     * Only inflates and wires views; checkAll runs later in onViewCreated, once init has assigned
     * tvRegister.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register, container,
                false);
        init(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //初始化按键状态
        checkAll();
    }

    /**
     * 该fragment显示，只能有一个显示。
     */
    public static boolean isShow = false;

    /**
     * isShow is static, so every instance of this fragment shares it, and it holds the state set
     * by whichever instance resumed or paused last.
     */
    @Override
    public void onResume() {
        //关闭键盘
        InteractHepler.closeSoftWindow(getActivity());
        isShow = true;

        super.onResume();
    }

    @Override
    public void onPause() {
        isShow = false;
        super.onPause();
    }

    /**
     * The host is cast to InteractActivity, so attaching this fragment to any other activity
     * throws a ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        //关闭键盘，防止遮住背景
        InteractHepler.closeSoftWindow(activity);
        //在主界面，显示返回按钮
        InteractActivity interactActivity = (InteractActivity) activity;
        interactActivity.showBackBtn();
    }

    /**
     * getActivity() is read before super.onDetach(), while the host is still attached, and it is
     * cast the same way as in onAttach.
     */
    @Override
    public void onDetach() {
        InteractActivity interactActivity = (InteractActivity) getActivity();
        interactActivity.changeBtnState();

        super.onDetach();
    }

    /**
     * 初始化Layout里的组件
     *
     * @param view
     */
    private void init(View view) {
        etUser = (EditText) view.findViewById(R.id.et_user);
        etPwd = (EditText) view.findViewById(R.id.et_pwd);
        etRePwd = (EditText) view.findViewById(R.id.et_repwd);
        etEmail = (EditText) view.findViewById(R.id.et_email);
        etPhone = (EditText) view.findViewById(R.id.et_phone);
        etCode = (EditText) view.findViewById(R.id.et_code);
        //对输入框添加文本改变监听器，在改变的时候对输入内容进行验证
        etUser.addTextChangedListener(userWatcher);
        // The watchers write to the hint TextViews and to tvRegister, which are only looked up
        // further down in init; this works because watchers fire only on text changes that come
        // after init returns.
        etPwd.addTextChangedListener(pwdWatcher);
        etRePwd.addTextChangedListener(rePedWatcher);
        etEmail.addTextChangedListener(emailWatcher);
        etPhone.addTextChangedListener(phoneWatcher);
        //验证提示文本
        tvUser = (TextView) view.findViewById(R.id.alert_user);
        tvPwd = (TextView) view.findViewById(R.id.alert_pwd);
        tvRePwd = (TextView) view.findViewById(R.id.alert_repwd);
        tvEmail = (TextView) view.findViewById(R.id.alert_email);
        tvPhone = (TextView) view.findViewById(R.id.alert_phone);
        //获取验证码按钮
        tvGetCode = (TextView) view.findViewById(R.id.time_last);
        // Both buttons, the agreement title and the login view share this fragment's onClick,
        // which branches on the view id.
        tvGetCode.setOnClickListener(this);
        //注册按钮
        tvRegister = (TextView) view.findViewById(R.id.tv_register);
        tvRegister.setOnClickListener(this);
        //注册成功显示
        successView = view.findViewById(R.id.layoutSuccess);
        //点击协议
        view.findViewById(R.id.agreementTitle).setOnClickListener(this);
        //登陆按键
        view.findViewById(R.id.tv_login).setOnClickListener(this);
    }

    /**
     * 用户名监听器
     */
    private TextWatcher userWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            // Only the hint color changes here; the hint text is left as the layout sets it.
            // afterTextChanged then calls checkAll, so the button follows the new flag.
            if (checkUser(charSequence.toString())) {
                userFlag = true;
                tvUser.setTextColor(getResources().getColor(R.color.color_green));
            } else {
                userFlag = false;
                tvUser.setTextColor(getResources().getColor(R.color.color_red));
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            checkAll();
        }
    };

    /**
     * 密码监听器
     */
    private TextWatcher pwdWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            // Only the hint color changes for the password; the hint text is left as the layout
            // sets it.
            if (checkPassword(charSequence.toString())) {
                pwdFlag = true;
                tvPwd.setTextColor(getResources().getColor(R.color.color_green));
            } else {
                pwdFlag = false;
                tvPwd.setTextColor(getResources().getColor(R.color.color_red));
            }
            // The repeat field is checked again only when it already holds non-blank text. For
            // example, with "abcd1234" typed in both fields, adding "5" to the first one turns
            // rePwdFlag false and the repeat hint red.
            if (etRePwd.getText() != null && etRePwd.getText().toString().trim().length() > 0) {
                if (checkRePwd(etPwd.getText().toString(), etRePwd.getText().toString())) {
                    rePwdFlag = true;
                    tvRePwd.setText("正确。");
                    tvRePwd.setTextColor(getResources().getColor(R.color.color_green));
                } else {
                    rePwdFlag = false;
                    tvRePwd.setText("两次密码不一致！");
                    tvRePwd.setTextColor(getResources().getColor(R.color.color_red));
                }
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            checkAll();
        }
    };

    /**
     * 重复密码框监听器
     */
    private TextWatcher rePedWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            // Both fields are read from the EditTexts instead of charSequence, so the comparison
            // uses the same source as the password watcher.
            if (checkRePwd(etPwd.getText().toString(), etRePwd.getText().toString())) {
                rePwdFlag = true;
                tvRePwd.setText("正确。");
                tvRePwd.setTextColor(getResources().getColor(R.color.color_green));
            } else {
                rePwdFlag = false;
                tvRePwd.setText("两次密码不一致！");
                tvRePwd.setTextColor(getResources().getColor(R.color.color_red));
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            checkAll();
        }
    };

    /**
     * 邮箱监听器
     */
    private TextWatcher emailWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            // Unlike the username and password hints, the email and phone hints get both new text
            // and a new color.
            if (checkEmail(charSequence.toString())) {
                emailFlag = true;
                tvEmail.setText("邮箱格式正确。");
                tvEmail.setTextColor(getResources().getColor(R.color.color_green));
            } else {
                emailFlag = false;
                tvEmail.setText("邮箱格式不正确。");
                tvEmail.setTextColor(getResources().getColor(R.color.color_red));
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            checkAll();
        }
    };

    /**
     * 手机号监听器
     */
    private TextWatcher phoneWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            // A number counts as valid only when checkPhone matches its trimmed text. The result
            // sets phoneFlag, which onClick also reads before it will request a code.
            if (checkPhone(charSequence.toString())) {
                phoneFlag = true;
                tvPhone.setText("手机号格式正确。");
                tvPhone.setTextColor(getResources().getColor(R.color.color_green));
            } else {
                phoneFlag = false;
                tvPhone.setText("手机号格式不正确。");
                tvPhone.setTextColor(getResources().getColor(R.color.color_red));
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            checkAll();
        }
    };

    /**
     * 验证用户名
     *
     * @param user
     * @return
     */
    public boolean checkUser(String user) {
        // Input is trimmed before matching, and the regex alone already limits length to 4 to 20
        // characters. For example, " ab_1 " passes as "ab_1", "ab-12" fails on the hyphen, and a
        // 21-character name fails.
        boolean flag = false;
        //用户名不为空切不小于4位
        if (user != null && user.trim().length() >= 4) {
            //由字母数字下划线组成
            String str = "^([A-Za-z0-9_]{4,20})$";
            Pattern p = Pattern.compile(str);
            Matcher m = p.matcher(user.trim());
            if (m.matches()) {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * 验证密码
     *
     * @param password
     * @return
     */
    public boolean checkPassword(String password) {
        // The trimmed value must be 8 to 30 characters from letters, digits, underscore and dot,
        // and the loop then requires at least one letter (flag1) and at least one digit (flag2).
        // For example, "abcdefgh" fails for lack of a digit, "12345678" fails for lack of a
        // letter, and "abcd1234" passes.
        boolean res = false;
        //密码不为空，长度不小于8位
        if (password != null && password.trim().length() >= 8) {
            //由英文字母，数字，下划线，点组成
            String str = "^([A-Za-z0-9_.]{8,30})$";
            Pattern p = Pattern.compile(str);
            Matcher m = p.matcher(password.trim());
            if (m.matches()) {
                //密码中必须包含字母，且包含数字
                boolean flag1 = false, flag2 = false;
                for (int i = 0; i < password.length(); i++) {
                    if (password.charAt(i) >= 'a' && password.charAt(i) <= 'z') {
                        flag1 = true;
                    }
                    if (password.charAt(i) >= 'A' && password.charAt(i) <= 'Z') {
                        flag1 = true;
                    }
                    if (password.charAt(i) >= '0' && password.charAt(i) <= '9') {
                        flag2 = true;
                    }
                }
                if (flag1 && flag2) res = true;
            }
        }
        return res;
    }

    /**
     * 验证重复密码
     *
     * @param pwd
     * @param rePwd
     * @return
     */
    public boolean checkRePwd(String pwd, String rePwd) {
        // Blank or null values are rejected, and the comparison is exact and untrimmed, so
        // "abcd1234 " and "abcd1234" count as different.
        boolean flag = false;
        //不为空，且相等
        if (pwd != null && pwd.trim().length() > 0 && rePwd != null && rePwd.trim().length() > 0 && pwd.equals(rePwd)) {
            flag = true;
        }
        return flag;
    }

    /**
     * 验证邮箱格式
     *
     * @param email
     * @return
     */
    public boolean checkEmail(String email) {
        String str = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
        Pattern p = Pattern.compile(str);
        Matcher m = p.matcher(email.trim());
        return m.matches();
    }

    /**
     * 验证手机号
     *
     * @param callNum
     * @return
     */
    public boolean checkPhone(String callNum) {
        // Matches exactly 11 characters, a three-character prefix followed by eight digits.
        // Allowed prefixes are 13x, 15 followed by any digit except 4, 18 followed by 0, 2, 3 or 5
        // to 9, and 177. For example, "13912345678" passes and "15412345678" fails.
        String str = "^((13[0-9])|(15[^4,\\D])|(18[0,2,3,5-9])|(177))\\d{8}$";
        Pattern p = Pattern.compile(str);
        Matcher m = p.matcher(callNum.trim());
        return m.matches();
    }

    /**
     * 验证所有按钮
     *
     * @return
     */
    public boolean checkAll() {
        // The non-short-circuit & gives the same result as && here. The button is turned off with
        // setClickable(false) and a grey background, and turned on again with the login
        // background.
        boolean flag;
        if (userFlag & pwdFlag & rePwdFlag & emailFlag & phoneFlag) {
            flag = true;
            //修改注册按钮状态
            tvRegister.setClickable(true);
            tvRegister.setBackgroundResource(R.drawable.bg_interact_login);
        } else {
            flag = false;
            //修改注册按钮状态
            tvRegister.setClickable(false);
            tvRegister.setBackgroundResource(R.drawable.shape_grey);
        }
        return flag;
    }

    /**
     * Holds the code read from InteractHepler on the latest register tap. The value "codeTimeout"
     * is handled as an expired code.
     */
    private String checkCode = null;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.agreementTitle://点击协议
                Intent intent = new Intent(getSherlockActivity(), CzzInteractAgreeActivity.class);
                getSherlockActivity().startActivity(intent);
                break;
            case R.id.time_last://获取验证码
                // A code request goes through three gates in order: the network must be available,
                // phoneFlag must be true, and CodeCountHelper must not report today's limit for
                // TYPE_REGISTER as exceeded.
                if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                    ToastUtils.showToast(getActivity(), R.string.no_network_message);
                    return;
                }
                if (phoneFlag) {

                    // 判断当日获取验证码次数
                    CodeCountHelper helper = new CodeCountHelper();
                    if (helper.isCountExceed(getActivity(), GetCodeTask.TYPE_REGISTER)) {
                        new PromptDialog(getActivity(), R.string.code_count_exceed).show();
                        return;
                    }
                    // The trimmed phone number is captured at tap time and sent from a plain
                    // background thread. The countdown starts at the same time and runs whether or
                    // not that request succeeds.
                    TextView tv = (TextView) v;
                    //需要将行动中的手机号当成参数传过去，避免输入的手机号与当前手机号不一致；
                    new CodeThread(etPhone.getText().toString().trim()).start();
                    //开线程倒计时
                    new GetCodeThread(tv).execute();
                } else {
                    Toast.makeText(getSherlockActivity(), "请输入正确的手机号码！", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.tv_register://注册
                // A blank code ends the tap with a toast, before any saved code is read.
                if (etCode.getText() == null || etCode.getText().toString().trim().length() <= 0) {
                    Toast.makeText(getSherlockActivity(), "请输入验证码！", Toast.LENGTH_SHORT).show();
                    return;
                }
                checkCode = InteractHepler.getRegisterCode(getSherlockActivity());
                // A null saved code ends the tap without a message. Otherwise "codeTimeout" shows
                // the expired dialog, and any other value must equal the trimmed input exactly.
                if (checkCode == null) return;
                if (checkCode.equals("codeTimeout")) {
                    new PromptDialog(getSherlockActivity(), R.string.code_expired).show();
                } else {
                    // On a match the button is made unclickable before register(). register()'s
                    // HTTP callbacks make it clickable again, but its no-network early return does
                    // not, so the button stays off until a watcher's checkAll runs.
                    if (etCode.getText().toString().trim().equals(checkCode)) {
                        //防止多次点击
                        v.setClickable(false);
                        register();//真正的注册要留到验证码输入正确之后
                    } else {
                        Toast.makeText(getSherlockActivity(), "验证码错误！", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.tv_login:
                //直接登陆
                CzzApplication.user = user;
                SharedPreferences sp = getActivity().getSharedPreferences("preference_info", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("key_username", user.getUsername());
                // A random value from 0 to 99 is stored under password_ran_num next to
                // key_password, so whoever reads the encrypted password also has the value that
                // was passed to encrypt.
                int seed = new Random().nextInt(100);
                editor.putInt("password_ran_num", seed);
                // If encryption throws, key_password is not written, but the username and the
                // random value are still committed.
                try {
                    //加密密码后存入sp
                    editor.putString("key_password", DesCoder.encrypt(password, seed));
                } catch (Exception ex) {

                }
                editor.commit();
                // The main fragment replaces this one in R.id.content, which runs this fragment's
                // onPause and, if it is not kept on the back stack, its detach steps.
                getFragmentManager().beginTransaction().replace(R.id.content, new InteractMainFragment()).commit();
                break;
        }
    }

    /**
     * All fields are trimmed before sending. Username, phone, email and code go into the URL built
     * by AppRunInfo, and the password is added as a query parameter on the high-priority params
     * from PackageHelper.
     */
    public void register() {
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            ToastUtils.showToast(getActivity(), R.string.no_network_message);
            return;
        }
        final String name = etUser.getText().toString().trim();
        final String pass = etPwd.getText().toString().trim();
        final String call = etPhone.getText().toString().trim();
        final String email = etEmail.getText().toString().trim();
        final String code = etCode.getText().toString().trim();

        String url = AppRunInfo.getRegisterUrl(name, call, email, code);
        RequestParams params = PackageHelper.getParamsByPriority(PackageHelper.Priority_high);
        params.addQueryStringParameter("password", pass);
        Log.i("yyy", "url = " + url);
        CzzApplication.httpFresh.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> response) {
                Log.i("registerResult", response.result);
                // Returning when the fragment has no activity keeps the callback from touching
                // views or toasts after the screen was left.
                if (getSherlockActivity() == null) return; // the screen was left meanwhile
                tvRegister.setClickable(true);
                String result = response.result;
                // The result is checked by substring in a fixed order, so any body that contains
                // "success" counts as success even if it also names a conflict.
                if (result.contains("success")) {
                    successView.setVisibility(View.VISIBLE);
                    int userId = 0;
                    try {
                        // userId falls back to 0 both when the key is missing and when the body is
                        // not valid JSON; in that second case the exception is only printed.
                        userId = new JSONObject(response.result).optInt("userId", 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The stored user and password use the trimmed password that was sent, not the
                    // raw field text.
                    user = new InteractUser(userId, name, pass, email, call);
                    password = pass;//记录成功后的密码，便于登陆使用
                } else if (result.contains("usernameExist")) {

                    Toast.makeText(getSherlockActivity(), "该用户名已存在！", Toast.LENGTH_SHORT).show();
                } else if (result.contains("phoneExist")) {

                    Toast.makeText(getSherlockActivity(), "该手机号码已被注册！", Toast.LENGTH_SHORT).show();
                } else if (result.contains("emailExist")) {

                    Toast.makeText(getSherlockActivity(), "该邮箱已被注册！", Toast.LENGTH_SHORT).show();
                } else {

                    Toast.makeText(getSherlockActivity(), "注册失败！", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                Log.d("yyy", "s=" + s);
                // Same detached-fragment guard as in onSuccess; any transport failure shows the
                // generic failure toast.
                if (getSherlockActivity() == null) return;
                tvRegister.setClickable(true);
                Toast.makeText(getSherlockActivity(), "注册失败！", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 获取电话简易验证吗线程
     *
     */
    class CodeThread extends Thread {

        /**
         * The number is fixed at construction, so later edits to the phone field do not change
         * what this thread sends.
         */
        String telephone = "";

        public CodeThread(String telephone) {
            this.telephone = telephone;
        }

        @Override
        public void run() {

            // Posts a JSON body with telephone, type 0 and the URI-encoded device id, reads the
            // reply, and saves its checkCode, or null when that key is absent. Any exception is
            // printed and swallowed, so a failed request leaves the saved code as it was while the
            // countdown goes on.
            String urlStr = AppRunInfo.get_check_code_url();
            try {
                URL url = new URL(urlStr);
                HttpURLConnection connection = (HttpURLConnection) url
                        .openConnection();
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setRequestMethod("POST");
                // Only a 5000 ms connect timeout is set; no read timeout is configured.
                connection.setConnectTimeout(5000);
                connection.setUseCaches(false);
                connection.setInstanceFollowRedirects(true);
                connection.setRequestProperty("Content-Type",
                        "application/json;charset=utf-8");
                connection.connect();
                DataOutputStream out = new DataOutputStream(
                        connection.getOutputStream());
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("telephone", telephone);
                jsonObject.put("type", 0);
                jsonObject.put("deviceId", Uri.encode(SysUtils
                        .getDeviceID(getActivity())));
                out.write(jsonObject.toString().getBytes());
                out.flush();
                out.close();
                String lines;
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));
                // 读取返回的信息
                StringBuffer sb = new StringBuffer("");
                while ((lines = reader.readLine()) != null) {
                    // The line is encoded with the default charset and decoded as UTF-8, which on
                    // Android (default UTF-8) gives back the same text. Lines are joined without
                    // newlines before JSON parsing.
                    lines = new String(lines.getBytes(), "utf-8");
                    sb.append(lines);
                }
                reader.close();
                // 断开连接
                connection.disconnect();
                JSONObject result = new JSONObject(sb.toString());
                InteractHepler.saveRegisterCode(getSherlockActivity(), result.optString("checkCode", null));
                Log.d(TAG, result.optString("checkCode"));

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * 开启线程倒计时使获取验证码按钮变为不可点击
     *
     */
    class GetCodeThread extends AsyncTask<Void, Integer, Integer> {
        TextView tv = null;
        /**
         * The countdown start value; doInBackground decrements this field on every tick.
         */
        int time = 60;//倒计时长度

        public GetCodeThread(TextView tv) {
            this.tv = tv;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the countdown, so the button is greyed and unclickable
            // from the moment of the tap.
            tv.setClickable(false);
            tv.setBackgroundResource(R.drawable.shape_grey);

            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Integer integer) {
            tv.setText("获取验证码");
            tv.setClickable(true);
            tv.setBackgroundResource(R.drawable.bg_interact_login);
            super.onPostExecute(integer);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Sleeps one second before each update and counts from 60 down to 0 inclusive. That
            // gives 61 updates over about 61 seconds, and the loop returns -1. The first
            // "60秒后重新获取" label appears only after the first second.
            while (time >= 0) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                publishProgress(time);
                time--;
            }
            return time;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Shows the remaining seconds on the same TextView that was tapped; onPostExecute
            // later restores its label, click state and background.
            int mtime = values[0];
            tv.setText(mtime + "秒后重新获取");
        }
    }
}
