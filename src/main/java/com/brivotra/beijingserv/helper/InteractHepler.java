/*
 * Static helpers for the account screens: a login check, storing and reading verification codes,
 * dialogs and the soft keyboard, and format checks for usernames, passwords, emails and phone
 * numbers. Each code kind (register, forget, bind) is kept in the "preference_info" preferences
 * with its value, its save time and a request count. CodeCountHelper reads and resets that count.
 * A stored code expires three hours after it was saved, and a reader then gets the text
 * "codeTimeout" instead of the code.
 */
package com.brivotra.beijingserv.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.util.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InteractHepler {
    /**
     * 3 * 60 * 60 * 1000 = 10,800,000 ms.
     */
    private static final long expireTime = (long) 3 * 60 * 60 * 1000;
   
    // 是否登录
     // true：已经登录, false：未登录
    public static boolean isLogin(Context ctx) {
        // Logged in means CzzApplication.user is non-null. When it is null, a please-log-in toast
        // is shown as a side effect.
        boolean result = false;
        if (CzzApplication.user != null) {
            result = true;
        }else {
            ToastUtils.showToast(ctx, R.string.please_login_first);
        }
        return result;
    }

    private static SharedPreferences getSP(Context ctx) {
        return ctx.getSharedPreferences("preference_info", Context.MODE_PRIVATE);
    }

    /**
     * Formats epoch milliseconds as a year-month-day date in the default time zone, with Chinese
     * unit characters after each part. Returns null if formatting throws.
     */
    public static String convertTime(long p_time) {
        String str = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(p_time);
            Date date = c.getTime();
            str = sdf.format(date);
        } catch (Exception ex) {
        }
        return str;
    }

    /**
     * Each save also increments register_code_count, which CodeCountHelper compares against its
     * limit of 5. The forget and bind versions below follow the same pattern with their own keys.
     */
    public static void saveRegisterCode(Context ctx, String code) {
        try {
            SharedPreferences sp = getSP(ctx);
            int count = sp.getInt("register_code_count", 0);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("register_check_code", code);
            editor.putLong("register_code_time", System.currentTimeMillis());
            editor.putInt("register_code_count", ++count);
            editor.commit();
        } catch (Exception e) {}
    }

    public static void saveForgetCode(Context ctx, String code) {
        try {
            SharedPreferences sp = getSP(ctx);
            int count = sp.getInt("forget_code_count", 0);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("forget_check_code", code);
            editor.putLong("forget_code_time", System.currentTimeMillis());
            editor.putInt("forget_code_count", ++count);
            editor.commit();
        } catch (Exception e) {}
    }

    public static void saveBindCode(Context ctx, String code) {
        try {
            SharedPreferences sp = getSP(ctx);
            int count = sp.getInt("bind_code_count", 0);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("bind_check_code", code);
            editor.putLong("bind_code_time", System.currentTimeMillis());
            editor.putInt("bind_code_count", ++count);
            editor.commit();
        } catch (Exception e) {}
    }

    public static String getRegisterCode(Context ctx) {
        String code = null;
        try {
            SharedPreferences sp = getSP(ctx);
            long time = sp.getLong("register_code_time", -1l);
            // With no saved time, the stored code (or null) is returned as is. A code saved at T
            // and read at T + 2 h comes back unchanged. At T + 4 h the result is "codeTimeout".
            code = time != -1l ? (System.currentTimeMillis() - time < expireTime ? sp.getString(
                    "register_check_code", null) : "codeTimeout") : sp.getString("register_check_code", null);
        } catch (Exception e) {}
        return code;
    }

    public static String getForgetCode(Context ctx) {
        String code = null;
        try {
            SharedPreferences sp = getSP(ctx);
            long time = sp.getLong("forget_code_time", -1l);
            code = time != -1l ? (System.currentTimeMillis() - time < expireTime ? sp.getString(
                    "forget_check_code", null) : "codeTimeout") : sp.getString("forget_check_code", null);
        } catch (Exception e) {
        }
        return code;
    }

    public static String getBindCode(Context ctx) {
        String code = null;
        try {
            SharedPreferences sp = getSP(ctx);
            long time = sp.getLong("bind_code_time", -1l);
            code = time != -1l ? (System.currentTimeMillis() - time < expireTime ? sp.getString("bind_check_code",
                    null) : "codeTimeout") : sp.getString("bind_check_code", null);
        } catch (Exception e) {
        }
        return code;
    }

    public static void showAlertDialog(Context ctx, int title, int message) {
        new AlertDialog.Builder(ctx).setTitle(title).setMessage(message)
                .setNegativeButton(R.string.is_positive, null).show();
    }

    public static void closeSoftWindow(Activity act) {
        InputMethodManager imm = (InputMethodManager) act
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard only when some view has focus, because the window token is taken from
        // that view.
        View fous = act.getCurrentFocus();
        if (null != fous) {
            imm.hideSoftInputFromWindow(fous.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public static boolean getSoftWindowState(Activity act) {
        // Reports whether the window's configured softInputMode is non-zero. This reflects the
        // window's settings, not whether the keyboard is showing.
        return act.getWindow().getAttributes().softInputMode != 0;
    }

    /**
     * After trimming, the name must be 4 to 20 ASCII letters, digits or underscores.
     */
    public static boolean checkUsername(String username) {
        boolean res = false;
        if (username != null && username.trim().length() >= 4) {
            String regularStr = "^([A-Za-z0-9_]{4,20})$";
            Pattern pattern = Pattern.compile(regularStr);
            Matcher matcher = pattern.matcher(username.trim());
            if (matcher.matches()) {
                res = true;
            }
        }
        return res;
    }

    /**
     * After trimming, the password must be 8 to 30 characters from letters, digits, underscore and
     * dot, and it must contain at least one ASCII letter and one digit. For example, "abcd1234"
     * passes, while "abcdefgh" and "12345678" fail.
     */
    public static boolean checkPassword(String password) {
        boolean res = false;
        if (password != null && password.trim().length() >= 8) {
            String regularStr = "^([A-Za-z0-9_.]{8,30})$";
            Pattern pattern = Pattern.compile(regularStr);
            Matcher matcher = pattern.matcher(password.trim());
            if (matcher.matches()) {
                boolean containLetter = false;
                boolean containDigit = false;
                for (int i = 0; i < password.length(); i++) {
                    if (password.charAt(i) >= 'a' && password.charAt(i) <= 'z') {
                        containLetter = true;
                        continue;
                    }
                    if (password.charAt(i) >= 'A' && password.charAt(i) <= 'Z') {
                        containLetter = true;
                        continue;
                    }
                    if (password.charAt(i) >= '0' && password.charAt(i) <= '9') {
                        containDigit = true;
                        continue;
                    }
                }
                if (containLetter && containDigit) {
                    res = true;
                }
            }
        }
        return res;
    }

    public static boolean checkEmail(String email) {
        // The local part allows letters, digits, '_', '-' and '.'. The domain is either
        // dot-separated labels or a bracketed numeric prefix, and it ends in 2 to 4 letters or 1
        // to 3 digits. A null email throws.
        String regularStr = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
        Pattern pattern = Pattern.compile(regularStr);
        Matcher matcher = pattern.matcher(email.trim());
        return matcher.matches();
    }

    public static boolean checkPhone(String phone) {
        // Requires a three-digit prefix from the allowed set followed by exactly eight digits, 11
        // digits in all. A null phone throws.
        String regular = "^((13[0-9])|(15[^4,\\D])|(18[0,2,3,5-9])|(177))\\d{8}$";
        Pattern pattern = Pattern.compile(regular);
        Matcher matcher = pattern.matcher(phone.trim());
        return matcher.matches();
    }
    
    // 中间几位以*代替
    public static String changePhone(String oldPhone){
        // Keeps the first four characters and characters 8 to 10, and puts four asterisks in
        // between: "13812345678" becomes "1381****678". Input shorter than 11 characters throws
        // StringIndexOutOfBoundsException.
        String pre = oldPhone.substring(0, 4);
        String last = oldPhone.substring(8, 11);
        return pre.concat("****").concat(last);
    }
}
