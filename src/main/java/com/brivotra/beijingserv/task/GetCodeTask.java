/*
 * Requests an SMS verification code for the phone number given as the first execute() argument. It
 * stores the returned code, a timestamp and a request count in SharedPreferences, then counts down
 * once per second on the bound TextView. The type (register, forget or bind) sets both the
 * request's "type" field and which preference keys are written. onPreExecute disables and greys
 * the view; onPostExecute restores it and shows a failure toast when the result is ERROR.
 */
package com.brivotra.beijingserv.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.TextView;

import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.helper.ResponseHelper;
import com.brivotra.beijingserv.util.AppRunInfo;
import com.brivotra.beijingserv.util.NetHelper;
import com.brivotra.beijingserv.util.SysUtils;
import com.brivotra.beijingserv.util.ToastUtils;
import com.tencent.mm.sdk.platformtools.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * <p>Title: GetCodeTask.java</p>
 * <p>Description: 获取验证码</p>
 */
public class GetCodeTask extends AsyncTask<String, Integer, Integer> {

	private Context context;
	// 获取验证码
	public static final int TYPE_REGISTER = 0;
	public static final int TYPE_FORGET = 1;
	public static final int TYPE_BIND = 2;
	/**
	 * Countdown length in seconds; the loop shows time, time−1, …, 0, so 60 gives 61 one-second
	 * ticks.
	 */
	private int time = 60;
	TextView tv = null;

	private int type = TYPE_REGISTER;
	/**
	 * Kept apart from the normal end value, which is −1 once the countdown has run out.
	 */
	private static final int ERROR = -100;

	public GetCodeTask(Context cxt, TextView tv, int type) {
		context = cxt;
		this.tv = tv;
		this.type = type;
	}

	public GetCodeTask(Context cxt, TextView tv, int time, int type) {
		context = cxt;
		this.tv = tv;
		this.time = time;
		this.type = type;
	}

	@Override
	protected void onPreExecute() {
		tv.setClickable(false);
		tv.setText(R.string.getting_code);
		tv.setBackgroundResource(R.drawable.shape_grey);
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Integer result) {
		// 请求失败
		if (result == ERROR) {
			ToastUtils.showToast(context, R.string.get_code_failure);
		}
		tv.setText(R.string.get_code);
		tv.setClickable(true);
		tv.setBackgroundResource(R.drawable.bg_interact_login);
		super.onPostExecute(result);
	}

	@Override
	protected Integer doInBackground(String... params) {
		Integer result = null;
		try {
			String checkCode = checkCodeRequest(params[0], this.type);
			Log.i("checkCode", "checkCode received = " + (checkCode != null));
			// Runs before the null check, so a failed request still writes a null code, a new
			// timestamp and a raised count.
			saveCode(checkCode);
			if (checkCode == null) {
				result = ERROR;
			} else {
				// With time = 60 it sleeps, then publishes 60, then 59, and so on down to 0; the
				// loop leaves time at −1, which becomes the result.
				while (time >= 0) {
					try {
						Thread.sleep(1 * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					publishProgress(time);
					time--;
				}
				result = time;
			}
		} catch (Exception e) {
			result = ERROR;
		}
		return result;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (tv != null) {
			int mTime = values[0];
			tv.setText(mTime + "秒后重新获取");
		}
	}

	private void saveCode(String checkCode) {
		try {
			SharedPreferences sp = context.getSharedPreferences("preference_info", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			int count = 0;
			// An unknown type writes no keys, but commit still runs on the empty editor.
			switch (this.type) {
			case TYPE_REGISTER:
				count = sp.getInt("register_code_count", 0);
				Log.i("count", "register : count = " + count);
				editor.putString("register_check_code", checkCode);
				editor.putLong("register_code_time", System.currentTimeMillis());
				editor.putInt("register_code_count", count + 1);
				break;
			case TYPE_FORGET:
				count = sp.getInt("forget_code_count", 0);
				Log.i("count", "forget : count = " + count);
				editor.putString("forget_check_code", checkCode);
				editor.putLong("forget_code_time", System.currentTimeMillis());
				editor.putInt("forget_code_count", count + 1);
				break;
			case TYPE_BIND:
				count = sp.getInt("bind_code_count", 0);
				Log.i("count", "bind : count = " + count);
				editor.putString("bind_check_code", checkCode);
				editor.putLong("bind_code_time", System.currentTimeMillis());
				editor.putInt("bind_code_count", count + 1);
				break;
			default:
				break;
			}
			// commit writes synchronously, which is acceptable because this runs on the background
			// thread.
			editor.commit();
		} catch (Exception e) {

		}
	}

	// 请求验证码
	private String checkCodeRequest(String tel, int type) {
		// A null code back from getCodeFromJSON is how doInBackground detects failure.
		String result = NetHelper.sendSuggest(formatToJSON(tel, type), AppRunInfo.get_check_code_url());
		Log.i("yyy", "checkCode response received = " + (result != null));
		String checkcode = ResponseHelper.getCodeFromJSON(result);
		return checkcode;
	}

	/**
	 * Builds a JSON object with telephone, type and a URI-encoded deviceId; any exception yields
	 * null.
	 */
	private String formatToJSON(String tel, int type) {
		String suggest = null;
		try {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("telephone", tel);
			map.put("type", type);
			map.put("deviceId", Uri.encode((SysUtils.getDeviceID(context))));
			JSONObject jsonData = new JSONObject(map);
			suggest = jsonData.toString();
		} catch (Exception e) {

		}

		return suggest;
	}

}
