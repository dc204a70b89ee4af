/*
 * Collects a suggestion typed by the user, checks it, and sends it to a server in the background,
 * reporting the outcome with a toast. onCreateView must run first, since it sets the views that
 * onClick, clearFocus and the task's result handler use. A tap on the send button hides the
 * keyboard, trims the text and then either refuses or starts a SendSuggestTask. The
 * sendSuggestTask field is shared state: it keeps the last task started so that a second tap
 * during a send is turned away. Taps on the edit box scroll to the bottom, and taps on the scroll
 * view hide the keyboard.
 */
package com.brivotra.beijingserv.activity.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.util.AppRunInfo;
import com.brivotra.beijingserv.util.NetworkUtils;
import com.brivotra.beijingserv.util.SysUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class SuggestFragment extends SherlockFragment implements
		View.OnClickListener {

	private static final String TAG = "SuggestFragment";
	private EditText commentEditText;
	private Button mBtnSend;
	private ScrollView mScrollView;

	/**
	 * Holds the last task started, or null before the first send; onClick checks whether it is
	 * still RUNNING.
	 */
	private SendSuggestTask sendSuggestTask;

	/**
	 * Trimmed text read on each send tap, then checked and passed to the task as its only
	 * parameter.
	 */
	private String contentString;

	// 是否弹出键盘
	private boolean isHasKeyboard = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the view is returned here and the container attaches it.
		View view = inflater.inflate(R.layout.suggest_layout, container, false);

		commentEditText = (EditText) view.findViewById(R.id.et_appel);
		commentEditText.setOnClickListener(this);
		commentEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View focusedView, boolean hasFocus) {
				Log.i(TAG, "== onFocusChange()");

			}
		});

		mBtnSend = (Button) view.findViewById(R.id.btn_send);
		mBtnSend.setOnClickListener(this);

		mScrollView = (ScrollView) view.findViewById(R.id.scrollView);
		mScrollView.setOnClickListener(this);

		return view;
	}

	protected void onConfigurationChanged() {
	}

	/**
	 * Needs onCreateView to have run, otherwise commentEditText is still null.
	 */
	public void clearFocus() {
		commentEditText.clearFocus();

	}

	@Override
	public void onClick(View v) {
		// The edit box, send button and scroll view all use this listener, so the view id picks
		// the branch.
		if (v.getId() == R.id.btn_send) {

			try {
				InputMethodManager ims = (InputMethodManager) getSherlockActivity()
						.getSystemService(
								Context.INPUT_METHOD_SERVICE);
				// Uses the token of whichever view has focus; when nothing is focused, no hide
				// call is made.
				View v_token = getSherlockActivity().getCurrentFocus();
				if (v_token != null) {
					ims.hideSoftInputFromWindow(v_token.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
			} catch (Exception e) {

			}

			// do send suggest job
			contentString = commentEditText.getText().toString().trim();
			commentEditText.clearFocus();
			// Checks run in order: send in progress, empty text, then length. For example, "  good
			// app  " trims to "good app", 8 characters, and gets the too-short dialog.
			if (sendSuggestTask != null
					&& sendSuggestTask.getStatus() == AsyncTask.Status.RUNNING) {

				Toast.makeText(getSherlockActivity().getApplication(),
						R.string.suggest_sending, Toast.LENGTH_SHORT).show();
			} else if (SysUtils.isStringEmpty(contentString)) {

				new AlertDialog.Builder(getSherlockActivity())
						.setMessage(R.string.empty_string)
						.setNegativeButton(R.string.is_positive,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialogInterface,
											int i) {
										dialogInterface.cancel();
									}
								}).show();
			} else if (contentString.length() < 15) {
				new AlertDialog.Builder(getSherlockActivity())
						.setMessage(R.string.string_too_short)
						.setNegativeButton(R.string.is_positive,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialogInterface,
											int i) {
										dialogInterface.cancel();
									}
								}).show();
			} else {

				// A fresh task is made each time because an AsyncTask instance can be executed
				// only once.
				sendSuggestTask = new SendSuggestTask();
				sendSuggestTask.execute(contentString);
			}
		} else if (v.getId() == R.id.et_appel) {
			Log.i(TAG, "== onClick()");

			// scroll down so the comment edit stays visible
			mHandler.postDelayed(new Runnable() {
				public void run() {
					mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
				}
			}, 300L);

		} else {
			// The remaining click source is the scroll view; the keyboard is hidden using the
			// clicked view's window token.
			InputMethodManager imm = (InputMethodManager) getSherlockActivity()
					.getSystemService(
							Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}

	}

	/**
	 * Only the delayed scroll is posted here; no messages are handled beyond the default.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	private int displayHeight = 600;

	/**
	 * Returns true only for an HTTP 200 reply whose body, if there is one, is JSON with "result"
	 * equal to "success".
	 */
	private class SendSuggestTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			// Without a network the task returns false and no request is made.
			if (!NetworkUtils.isNetworkAvailable(getSherlockActivity())) {
				return false;
			}
			try {
				// Uri.encode percent-escapes the text, so "a b&c" becomes "a%20b%26c" and cannot
				// break the query.
				String queryUrl = AppRunInfo
						.get_send_suggest_url(getSherlockActivity())
						+ "&suggest=" + Uri.encode(params[0]);

				HttpParams httpParameters = new BasicHttpParams();
				// Set the timeout in milliseconds until a connection is
				// established.
				// The default value is zero, that means the timeout is not
				// used.
				int timeoutConnection = 30000;
				// Connecting may take up to 30 s and waiting for data up to 50 s before an
				// exception ends the attempt.
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						timeoutConnection);
				// Set the default socket timeout (SO_TIMEOUT)
				// in milliseconds which is the timeout for waiting for data.
				int timeoutSocket = 50000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

				DefaultHttpClient client = new DefaultHttpClient(httpParameters);

				HttpGet getRequest = new HttpGet(queryUrl);
				// 发出Http请求，并接收响应
				HttpResponse response = client.execute(getRequest);
				// Any status other than 200 falls through to the final return false.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					// 对响应中的实体（一般是服务器传回的信息）进行解析
					HttpEntity entity = response.getEntity();
					// A 200 reply with no entity counts as success; a body without a "result" key
					// makes getString throw, which ends in false.
					if (entity != null) {
						// 返回的json字符串
						String responString = EntityUtils.toString(entity);
						JSONObject jsonObject = new JSONObject(responString);
						// get result
						String resultString = jsonObject.getString("result");
						if (!resultString.equals("success")) {
							return false;
						}
					}
					return true;
				}
			} catch (Exception e) {
				// Network, parsing and JSON errors all end here and produce false.
				Log.e(TAG, e != null ? e.toString() : "");
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (getSherlockActivity() == null) {// the screen was left meanwhile
				return;
			}
			// On success the edit box is emptied; on failure the text stays so it can be sent
			// again.
			if (result) {
				Toast.makeText(getSherlockActivity().getApplication(),
						R.string.suggest_send_success, Toast.LENGTH_LONG)
						.show();
				commentEditText.setText("");

			} else {
				Toast.makeText(getSherlockActivity().getApplication(),
						R.string.suggest_send_fail, Toast.LENGTH_LONG).show();
			}
		}
	}
}
