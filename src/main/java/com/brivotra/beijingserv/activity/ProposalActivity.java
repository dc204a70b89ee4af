/*
 * Collects free-text feedback, checks its length and sends it to a server on a background task,
 * then reports the outcome with a toast. The send button's listener hides the keyboard, trims the
 * input and blocks a second send while one is running. It rejects empty or too-short text with a
 * dialog, or else starts SeedFackBackTask with the trimmed text. The task returns a three-state
 * Boolean, which onPostExecute maps to a message: null for no network, true for success, false for
 * failure.
 */
package com.brivotra.beijingserv.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.util.AppRunInfo;
import com.brivotra.beijingserv.util.NetworkUtils;
import com.brivotra.beijingserv.util.SysUtils;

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
 * 建议反馈  界面
 * 
 */
public class ProposalActivity extends SherlockActivity {

	private final static String TAG = "ProposalActivity";

	/**
	 * Minimum trimmed length for sending: 14 characters are rejected and 15 are accepted, because
	 * the check below is a strict less-than.
	 */
	private static final int TEXT_LENGTH_DOWN_LIMIT = 15;

	/**
	 * Exclusive upper bound used only by the text watcher; the send path itself does not check it.
	 */
	private static final int TEXT_LENGTH_UP_LIMIT = 100;

	private EditText feedback_content;

	private Button btnSend;

	private String contentString;

	/**
	 * The most recently started task, kept so that a click while it is RUNNING shows a "sending"
	 * toast instead of starting another request.
	 */
	private SeedFackBackTask seedFackBackTask;

	private Button mBtnBack;

	private TextWatcher mTextWatcher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.proposal_layout);
		CzzApplication.addActivity(this);
		init();
	}

	private void init() {
		feedback_content = (EditText) findViewById(R.id.feedback_content);
		btnSend = (Button) findViewById(R.id.btn_send);
		btnSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 隐藏软键盘
				try {
					InputMethodManager ims = (InputMethodManager) ProposalActivity.this.getSystemService(ProposalActivity.this.INPUT_METHOD_SERVICE);
					View cims = ProposalActivity.this.getCurrentFocus();
					if (cims != null) {
						ims.hideSoftInputFromWindow(cims.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				} catch (Exception e) {// 防止hideSoftInput 出错

				}

				// Trimming makes whitespace-only input count as empty, and the length check counts
				// only the trimmed characters; for example, "  abc  " has length 3.
				contentString = feedback_content.getText().toString().trim();
				feedback_content.clearFocus();

				// Only the RUNNING status blocks a click. A task that is still pending or has
				// finished lets a fresh one be created.
				if (seedFackBackTask != null && seedFackBackTask.getStatus() == AsyncTask.Status.RUNNING) {
					Toast.makeText(getApplication(), R.string.suggest_sending, Toast.LENGTH_SHORT).show();
				} else {
					if (SysUtils.isStringEmpty(contentString)) {
						// 内容为空
						new AlertDialog.Builder(ProposalActivity.this).setMessage(R.string.empty_string).setNegativeButton(R.string.is_positive, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.cancel();
							}
						}).show();

					} else {
						// 内容小于15个字
						if (contentString.length() < TEXT_LENGTH_DOWN_LIMIT) {
							new AlertDialog.Builder(ProposalActivity.this).setMessage(R.string.string_too_short).setNegativeButton(R.string.is_positive, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.cancel();
								}
							}).show();
						} else {
							// A new task is created for each send because an AsyncTask instance
							// can be executed only once.
							seedFackBackTask = new SeedFackBackTask();
							seedFackBackTask.execute(contentString);
						}
					}
				}
			}
		});
		mTextWatcher = new TextWatcher() {

			// Set in beforeTextChanged and read in afterTextChanged, so the length check uses the
			// sequence seen just before the edit.
			private CharSequence tmp;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				tmp = s;
			}

			@Override
			public void afterTextChanged(Editable s) {
				int tmpLenth = tmp.length();
				// Both bounds are exclusive, so only lengths 16 to 99 make the button clickable.
				// Unlike the send check, this length is not trimmed.
				if (tmpLenth > TEXT_LENGTH_DOWN_LIMIT && tmpLenth < TEXT_LENGTH_UP_LIMIT) {
					btnSend.setClickable(true);
				}
			}
		};
		feedback_content.addTextChangedListener(mTextWatcher);
		mBtnBack = (Button) findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * 发送反馈信息
	 * 
	 */
	private class SeedFackBackTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			// 响应没有内容时视为发送成功
			Boolean sent = true;
			if (NetworkUtils.isNetworkAvailable(getApplication()) == false) {
				// Returns null rather than false so that onPostExecute can show the no-network
				// message instead of the send-failure one.
				return null;
			} else {
				try {
					// Uri.encode percent-encodes the feedback so that spaces, '&' or non-ASCII
					// text cannot break the query string it is appended to.
					String urlstr = AppRunInfo.get_feedback_url(getApplication()) + "&feedback=" + Uri.encode(params[0]);

					HttpParams httpParameters = new BasicHttpParams();
					// Allows 30 s to connect and 50 s of socket inactivity; a timeout throws and
					// lands in the catch, which sets sent to false.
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
							// getString throws if "result" is missing, and that also ends in the
							// catch as a failure. Any value other than exactly "success" counts as
							// a failure.
							String result = jobj.getString("result");
							if (result.equals("success")) {
								// 发送成功
								sent = true;
							} else {
								// 发送失败
								sent = false;
							}
						}
					} else
						sent = false;
				} catch (Exception e) {
					Log.e(TAG, e != null ? e.toString() : "");
					// 发送提交请求失败
					sent = false;
				}
			}
			return sent;

		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Three outcomes: null means there was no network, true means the server accepted the
			// feedback or sent an empty body, and false covers every other failure.
			if (result == null) {
				// 网络出错
				Toast.makeText(getApplication(), R.string.no_network_message, Toast.LENGTH_LONG).show();
			} else if (result == true) {
				// 发送成功
				if (getApplication() != null) {
					Toast.makeText(getApplication(), R.string.feedback_send_success, Toast.LENGTH_LONG).show();
				}
			} else {// 发送失败
				if (getApplication() != null) {
					Toast.makeText(getApplication(), R.string.feedback_send_fail, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
}
