/*
 * Runs a three-stage password-reset wizard inside the interaction screen, with one button that
 * advances the stages. The first stage asks the server whether the typed user name or phone
 * exists. The second compares an SMS code fetched by GetCodeTask with the code InteractHepler has
 * stored. The third sends the new password, then saves it locally encrypted. The stage flags
 * decide what onClick does next, and the server-returned identity fields carry data from the first
 * stage into the last.
 */
package com.brivotra.beijingserv.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.activity.InteractActivity;
import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.database.UserManager;
import com.brivotra.beijingserv.helper.CodeCountHelper;
import com.brivotra.beijingserv.helper.InteractHepler;
import com.brivotra.beijingserv.helper.PackageHelper;
import com.brivotra.beijingserv.helper.ResponseHelper;
import com.brivotra.beijingserv.helper.dialog.PromptDialog;
import com.brivotra.beijingserv.models.InteractUser;
import com.brivotra.beijingserv.models.User;
import com.brivotra.beijingserv.task.GetCodeTask;
import com.brivotra.beijingserv.util.AppRunInfo;
import com.brivotra.beijingserv.util.DensityUtil;
import com.brivotra.beijingserv.util.DesCoder;
import com.brivotra.beijingserv.util.NetworkUtils;
import com.brivotra.beijingserv.util.ToastUtils;

/**
 * The host activity must be an InteractActivity, because onAttach and onDetach cast to it and
 * would throw a ClassCastException otherwise.
 */
public class InteractForgetFragment extends SherlockFragment implements
		OnClickListener {

	private EditText etUser;
	private EditText etPhone;
	private TextView tvUser;
	private TextView tvPhone;
	private TextView alertUser;
	private TextView alertPhone;

	private EditText etNewPwd;
	private EditText etReNewPwd;
	private TextView alertNewPwd;
	private TextView alertReNewPwd;
	private EditText etCode;
	private TextView tvGetCode;
	private TextView alertCode;

	private TextView tvNext;
	private TextView alertSuccess;

	/**
	 * Filled from the server's user-check response, not from the input boxes, and later sent as
	 * the id in the alter-password URL.
	 */
	private long userId;
	/**
	 * Set in userCodeSuccess to the user name the server returned; used to find the local User
	 * record and to save the new one.
	 */
	private String username;
	/**
	 * Set only by a successful user check, so the code request targets the phone on file for that
	 * account.
	 */
	private String telephone;

	/**
	 * Stage flags, set in order: userFlag after the user check, codeFlag after the code matches,
	 * pwdFlag after the server accepts the new password. onClick and checkAll branch on the first
	 * one still false.
	 */
	private boolean userFlag = false;
	private boolean codeFlag = false;
	private boolean pwdFlag = false;

	/**
	 * Consulted by checkAll during the code stage; the button is enabled there only while this is
	 * true.
	 */
	private boolean checkCodeFlag = false;

	/**
	 * Updated live by the two password watchers and combined in checkAll to enable the button in
	 * the password stage.
	 */
	private boolean newPwdFlag = false;
	private boolean rePwdFlag = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_forget_password,
				container, false);
		// Views must be bound before onCreateView returns, since the watchers and click handlers
		// use these fields.
		init(view);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	private void init(View view) {
		etUser = (EditText) view.findViewById(R.id.et_user);
		etPhone = (EditText) view.findViewById(R.id.et_phone);
		tvUser = (TextView) view.findViewById(R.id.tv_user);
		tvPhone = (TextView) view.findViewById(R.id.tv_phone);
		alertUser = (TextView) view.findViewById(R.id.alert_user);
		alertPhone = (TextView) view.findViewById(R.id.alert_phone);

		etNewPwd = (EditText) view.findViewById(R.id.et_pwd);
		etNewPwd.addTextChangedListener(newPwdWatcher);
		etReNewPwd = (EditText) view.findViewById(R.id.et_repwd);
		etReNewPwd.addTextChangedListener(rePwdWatcher);
		alertNewPwd = (TextView) view.findViewById(R.id.alert_pwd);
		alertReNewPwd = (TextView) view.findViewById(R.id.alert_repwd);
		etCode = (EditText) view.findViewById(R.id.et_code);
		tvGetCode = (TextView) view.findViewById(R.id.time_last);
		alertCode = (TextView) view.findViewById(R.id.alert_code);

		tvNext = (TextView) view.findViewById(R.id.tv_register);
		alertSuccess = (TextView) view.findViewById(R.id.tag_succeed);

		tvGetCode.setOnClickListener(this);
		tvNext.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		// Dismisses the shared submit popup so it is not left showing over a paused screen.
		closePop();
		super.onPause();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		InteractActivity interactActivity = (InteractActivity) activity;
		interactActivity.showBackBtn();
	}

	@Override
	public void onDetach() {
		InteractActivity interactActivity = (InteractActivity) getActivity();
		// Called before super.onDetach(), while getActivity() still returns the host.
		interactActivity.changeBtnState();
		super.onDetach();
	}

	@Override
	public void onClick(View v) {
		// The soft keyboard is hidden for every click, before the switch decides what to do.
		InteractHepler.closeSoftWindow(getActivity());

		switch (v.getId()) {
		case R.id.time_last:
			CodeCountHelper helper = new CodeCountHelper();
			// Once the allowed number of forget-type code requests is reached, a prompt is shown
			// and no task is started.
			if (helper.isCountExceed(getActivity(), GetCodeTask.TYPE_FORGET)) {
				new PromptDialog(getActivity(), R.string.code_count_exceed)
						.show();
				break;
			}
			// The clicked TextView is handed to the task, which can update it (for example with a
			// countdown) while the code is pending.
			TextView tv = (TextView) v;
			GetCodeTask task = new GetCodeTask(getActivity(), tv, GetCodeTask.TYPE_FORGET);
			task.execute(telephone);
			break;
		case R.id.tv_register:
			// The first unset flag picks the step. For example, with userFlag true and codeFlag
			// false, a click runs checkCode. Once all three are true, it goes to login.
			if (!userFlag) {
				checkUser();
			} else if (!codeFlag) {
				checkCode();
			} else if (!pwdFlag) {
				alterPass();
			} else {
				jumpToLogin();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 检测用户名、电话号码输入
	 */
	private void checkUser() {
		// One field is enough. A field left empty is passed on as null rather than as an empty
		// string.
		if (TextUtils.isEmpty(etUser.getText())
				&& TextUtils.isEmpty(etPhone.getText())) {
			InteractHepler.showAlertDialog(getActivity(), R.string.string_promp,
					R.string.please_enter_one);
		} else {
			String username = null;
			String telephone = null;
			if (!TextUtils.isEmpty(etUser.getText())) {
				username = etUser.getText().toString();
			}
			if (!TextUtils.isEmpty(etPhone.getText())) {
				telephone = etPhone.getText().toString();
			}
			checkUserRequest(username, telephone);
		}
	}

	// 检验用户输入
	private void checkUserRequest(String username, String telephone) {
		if (!NetworkUtils.isNetworkAvailable(getActivity())) {
			InteractHepler.showAlertDialog(getActivity(),
					R.string.string_promp, R.string.no_network_message);
		} else {
			String userExistUrl = AppRunInfo.get_check_userExist_url(
					getActivity(), username, telephone);
			Log.d("forgetFragment", "userExistUrl=" + userExistUrl);
			CzzApplication.httpFresh.send(HttpMethod.POST, userExistUrl,
					PackageHelper.getParamsByPriority(PackageHelper.Priority_high),
					new RequestCallBack<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> info) {
							Log.i("yy", "result = " + info.result);
							// The response may arrive after the fragment has been detached;
							// without this check, the views and getActivity() calls below would
							// fail.
							if (getActivity() == null) {// the screen was left meanwhile
								return;
							}
							InteractUser user = ResponseHelper
									.checkUserExist(info.result);
							if (user != null) {
								// These fields are taken from the server's answer, so later steps
								// use the account's stored phone and id even if the user typed
								// only one of them.
								InteractForgetFragment.this.telephone = user.getTelephone();
								InteractForgetFragment.this.userId = user.getId();
								
								userCodeSuccess(user.getUsername(), user.getTelephone());
							} else {
								ToastUtils.showToast(getActivity(), R.string.user_not_exist);
								userCodeFailure();
							}
						}

						@Override
						public void onCancelled() {
							// Cancellation and failure show the same timeout toast, and neither
							// changes any stage flag, so the user can simply press the button
							// again.
							super.onCancelled();
							if (getActivity() != null) {
								ToastUtils.showToast(getActivity(), R.string.timeout);
							}
						}

						@Override
						public void onFailure(HttpException e,
								String s) {
							if (getActivity() != null) {
								ToastUtils.showToast(getActivity(), R.string.timeout);
							}
						}
					});
		}
	}

	// 用户名、电话匹配成功，提示输入验证码
	private void userCodeSuccess(String username, String telephone) {
		// userFlag is set last, so if any view step throws (for example, getView() returns null)
		// the exception is swallowed and the wizard stays on the first stage.
		try {
			this.username = username;
			
			this.etUser.setVisibility(View.INVISIBLE);
			this.etPhone.setVisibility(View.INVISIBLE);
			this.alertUser.setVisibility(View.INVISIBLE);
			this.alertPhone.setVisibility(View.INVISIBLE);
			this.tvUser.setVisibility(View.VISIBLE);
			this.tvPhone.setVisibility(View.VISIBLE);
			this.tvUser.setText(username);
			this.tvPhone
					.setText(InteractHepler.changePhone(telephone));
			getView().findViewById(R.id.tag_hint).setVisibility(View.GONE);
			getView().findViewById(R.id.layout_code).setVisibility(
					View.VISIBLE);
			this.userFlag = true;
		} catch (Exception e) {
			return;
		}
	}

	// 用户名输入错误，清空输入框
	private void userCodeFailure() {
		// Only the inputs are cleared; userFlag stays false, so the next click repeats the user
		// check.
		this.etUser.setText(null);
		this.etPhone.setText(null);
	}

	private TextWatcher newPwdWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Reset on every change, so the flag is true only while the current text is non-empty
			// and passes InteractHepler.checkPassword. The alert turns green or red to match.
			newPwdFlag = false;
			if (!TextUtils.isEmpty(s)) {
				if (InteractHepler.checkPassword(s.toString())) {
					newPwdFlag = true;
				}
			}
			if (newPwdFlag) {
				alertNewPwd.setTextColor(Color.GREEN);
			} else {
				alertNewPwd.setTextColor(Color.RED);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			checkAll();
		}
	};

	private TextWatcher rePwdWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Checks run in this order: empty, no first password yet, mismatch, match. For
			// example, with a new password of abc123 and a confirmation of abc12, the third branch
			// marks it red and rePwdFlag stays false.
			rePwdFlag = false;
			if (TextUtils.isEmpty(s)) {
				alertReNewPwd.setTextColor(Color.RED);
				alertReNewPwd.setText(R.string.re_pass_empty);
			} else if (TextUtils.isEmpty(etNewPwd.getText())) {
				alertReNewPwd.setTextColor(Color.RED);
				alertReNewPwd.setText("请先输入用户密码");
			} else if (!s.toString().equals(etNewPwd.getText().toString())) {
				alertReNewPwd.setTextColor(Color.RED);
				alertReNewPwd.setText("两次密码不一致");
			} else {
				rePwdFlag = true;
				alertReNewPwd.setTextColor(Color.GREEN);
				alertReNewPwd.setText(R.string.right);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Both watchers re-evaluate the button after each edit, so the button state is
			// refreshed only when a password field changes.
			checkAll();
		}
	};

	/**
	 * Returns the button state for the current stage. In the password stage, both newPwdFlag and
	 * rePwdFlag must be true; for example, true and false gives a grey, unclickable button. The
	 * first and last stages always enable it.
	 */
	private void checkAll() {
		boolean res = false;
		if (!userFlag) {
			res = true;
		} else if (!codeFlag) {
			if (checkCodeFlag) {
				res = true;
			}
		} else if (!pwdFlag) {
			if (newPwdFlag && rePwdFlag) {
				res = true;
			}
		} else {
			res = true;
		}
		alterBtn(res);
	}

	private void alterBtn(boolean enable) {
		if (enable) {
			tvNext.setClickable(true);
			tvNext.setBackgroundResource(R.drawable.bg_interact_login);
		} else {
			tvNext.setClickable(false);
			tvNext.setBackgroundResource(R.drawable.shape_grey);
		}
	}

	/**
	 * 验证验证码
	 */
	private void checkCode() {
		// The stored code from InteractHepler has three outcomes: null means no code was requested
		// yet, the literal codeTimeout means it expired, and anything else must equal the typed
		// text exactly.
		if (TextUtils.isEmpty(etCode.getText())) {
			InteractHepler.showAlertDialog(getActivity(),
					R.string.string_promp, R.string.check_code_empty);
		} else {
			String checkCode = InteractHepler.getForgetCode(getActivity());
			if (checkCode == null) {
				InteractHepler.showAlertDialog(getActivity(),
						R.string.string_promp, R.string.get_code_first);
			} else if (checkCode.equals("codeTimeout")) {
				new PromptDialog(getActivity(), R.string.code_expired).show();
			} else if (checkCode != null
					&& etCode.getText().toString().equals(checkCode)) {
				codeSuccess();
			} else {
				codeFailure();
			}
		}
	}

	private void codeSuccess() {
		// Hides the code entry and shows the new-password fields; codeFlag makes the next click go
		// to alterPass.
		getView().findViewById(R.id.layout_code).setVisibility(View.GONE);
		getView().findViewById(R.id.layout_new_pwd)
				.setVisibility(View.VISIBLE);
		codeFlag = true;
	}

	private void codeFailure() {
		InteractHepler.showAlertDialog(getActivity(), R.string.string_promp,
				R.string.check_code_input_wrong);
	}

	private void alterPass() {
		// Validation runs in a fixed order and stops at the first failure. Only a mismatch between
		// the two entries also clears both fields.
		if (TextUtils.isEmpty(etNewPwd.getText())) {
			InteractHepler.showAlertDialog(getActivity(),
					R.string.forget_pass_title, R.string.new_pass_empty);
		} else if (TextUtils.isEmpty(etReNewPwd.getText())) {
			InteractHepler.showAlertDialog(getActivity(),
					R.string.forget_pass_title, R.string.re_pass_empty);
		} else if (!InteractHepler.checkPassword(etNewPwd.getText().toString())) {
			InteractHepler.showAlertDialog(getActivity(),
					R.string.forget_pass_title, R.string.new_pass_format_error);
		} else if (!InteractHepler.checkPassword(etReNewPwd.getText()
				.toString())) {
			InteractHepler.showAlertDialog(getActivity(),
					R.string.forget_pass_title, R.string.re_pass_format_error);
		} else if (!etNewPwd.getText().toString()
				.equals(etReNewPwd.getText().toString())) {
			InteractHepler.showAlertDialog(getActivity(),
					R.string.forget_pass_title, R.string.pass_not_same);
			etNewPwd.setText(null);
			etReNewPwd.setText(null);
		} else {
			try {
				UserManager um = new UserManager(getActivity());
				// The old password sent to the server is the locally stored one, decrypted with
				// that record's seed. With no local record for this user name, a toast appears and
				// no request is made.
				User user = um.getByName(username);
				if (user == null) {
					ToastUtils
							.showToast(getActivity(), R.string.forget_pass_title);
				} else {
					sendRequest(userId, username,
							DesCoder.decrypt(user.getPassword(),
									user.getSeed()), etNewPwd.getText().toString());
				}
			} catch (Exception e) {
				// Lookup or decryption exceptions are only logged, so the stage does not advance.
				e.printStackTrace();
			}
		}
	}

	public void sendRequest(long id, final String username, String oldPass,
			final String password) {
		if (!NetworkUtils.isNetworkAvailable(getActivity())) {
			// Without a network, the message is shown inline in alertSuccess rather than as a
			// dialog.
			alertSuccess.setText(R.string.no_network_message);
			alertSuccess.setVisibility(View.VISIBLE);
		} else {
			String alter_pass_url = AppRunInfo.get_alter_pass_url(
					getActivity(), oldPass, id);
			RequestParams params = PackageHelper
					.getParamsByPriority(PackageHelper.Priority_high);
			// The new password travels as a query parameter, while the old one is built into the
			// URL by AppRunInfo.
			params.addQueryStringParameter("password", password);
			Log.i("yyy", "alter password request sent");
			showPop();
			// The button stays unclickable while the request is in flight; every callback below
			// makes it clickable again and closes the popup.
			tvNext.setClickable(false);
			CzzApplication.httpFresh.send(HttpMethod.POST, alter_pass_url,
					params, new RequestCallBack<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> info) {
							try {
								tvNext.setClickable(true);
								closePop();
								// ResponseHelper.alterPassword decides success from the response
								// body and the new password.
								if (ResponseHelper.alterPassword(info.result, password)) {
									// The seed comes from the preference_info file (key
									// password_ran_num, default 0). The same number both encrypts
									// the new password and is stored as the record's seed, so a
									// later decrypt can reverse it.
									int ran_num = InteractForgetFragment.this
											.getActivity()
											.getSharedPreferences(
													"preference_info",
													Context.MODE_PRIVATE)
											.getInt("password_ran_num",
													0);
									UserManager um = new UserManager(
											InteractForgetFragment.this
													.getActivity());
									User newUser = new User(username,
											DesCoder.encrypt(password, ran_num), ran_num);
									um.add(newUser);
									pwdCodeSuccess();
								} else {
									pwdCodeFailure();
								}
							} catch (Exception e) {
								// If the fragment is detached, getActivity() is null and the
								// resulting exception is swallowed here, so neither result method
								// runs.
								return;
							}
						}

						@Override
						public void onCancelled() {
							try {
								tvNext.setClickable(true);
								closePop();
								super.onCancelled();
								alertSuccess.setText(R.string.timeout);
								alertSuccess.setVisibility(View.VISIBLE);
							} catch (Exception e) {
								return;
							}
						}

						@Override
						public void onFailure(HttpException e,
								String s) {
							Log.d("yyy", "s = " + s);
							try {
								tvNext.setClickable(true);
								closePop();
								alertSuccess.setText(R.string.timeout);
								alertSuccess.setVisibility(View.VISIBLE);
							} catch (Exception e1) {
								return;
							}
						}
					});
		}
	}

	/**
	 * pwdFlag makes the next click call jumpToLogin, and the button's label changes to the login
	 * text to match.
	 */
	private void pwdCodeSuccess() {
		alertSuccess.setText(R.string.alter_password_success);
		alertSuccess.setVisibility(View.VISIBLE);
		tvNext.setText(R.string.interaction_login);
		pwdFlag = true;
		tvNext.setClickable(true);
	}

	private void pwdCodeFailure() {
		alertSuccess.setText(R.string.alter_password_failure);
		alertSuccess.setVisibility(View.VISIBLE);
		// pwdFlag stays false, so pressing the button again re-runs alterPass with the current
		// fields.
		tvNext.setClickable(true);
	}

	private void jumpToLogin() {
		// The global current user is cleared before the login fragment replaces this one in the
		// R.id.content container.
		CzzApplication.user = null;
		getFragmentManager().beginTransaction()
				.replace(R.id.content, new InteractLoginFragment()).commit();
	}

	private void showPop() {
		// The popup is held in a static field on InteractActivity, so any earlier instance is
		// dismissed first; this keeps only one tracked window, which closePop can later dismiss.
		if (InteractActivity.popupWindow != null) {
			InteractActivity.popupWindow.dismiss();
			InteractActivity.popupWindow = null;
		}
		InteractActivity.popupWindow = new PopupWindow(getActivity());
		View view = View.inflate(getActivity(), R.layout.popwindow_login, null);
		TextView text = (TextView) view.findViewById(R.id.pop_alert);
		text.setText("新密码提交中...");
		InteractActivity.popupWindow.setContentView(view);
		// The size is given in dp and converted to pixels, 200 by 70, and the popup is centred on
		// the window that holds tvNext.
		InteractActivity.popupWindow.setWidth(DensityUtil.dip2px(getActivity(),
				200));
		InteractActivity.popupWindow.setHeight(DensityUtil.dip2px(getActivity(),
				70));
		InteractActivity.popupWindow.showAtLocation(tvNext, Gravity.CENTER,
				0, 0);

	}

	private void closePop() {
		// Safe to call repeatedly: the field is nulled after dismissing, so later calls do
		// nothing.
		if (InteractActivity.popupWindow != null) {
			InteractActivity.popupWindow.dismiss();
			InteractActivity.popupWindow = null;
		}
	}
}
