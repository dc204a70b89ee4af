/*
 * Login screen for the interaction section: it takes a username and password, sends them through a
 * RequestTask and, depending on the parsed response, swaps the content area to the main fragment,
 * opens phone binding or shows an error. A "RememberPassword" flag in the "preference_info"
 * preferences drives the checkbox, the pre-filled fields and an automatic login attempt in
 * onResume. On success it stores the username, an encrypted password and its seed. Checkbox
 * changes are broadcast so other registered receivers can resync their checkbox. The login button
 * and a popup shared through InteractActivity show that a request is in flight.
 */
package com.brivotra.beijingserv.activity.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.activity.InteractActivity;
import com.brivotra.beijingserv.activity.InteractBindPhoneActivity;
import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.database.UserManager;
import com.brivotra.beijingserv.helper.InteractHepler;
import com.brivotra.beijingserv.helper.ResponseHelper;
import com.brivotra.beijingserv.models.User;
import com.brivotra.beijingserv.task.RequestTask;
import com.brivotra.beijingserv.util.AppRunInfo;
import com.brivotra.beijingserv.util.DensityUtil;
import com.brivotra.beijingserv.util.DesCoder;
import com.brivotra.beijingserv.util.NetworkUtils;
import com.brivotra.beijingserv.util.ToastUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class InteractLoginFragment extends SherlockFragment implements
		View.OnClickListener {

	private TextView tvRegister;
	private EditText etUser;
	private EditText etPwd;
	private TextView tvLogin;
	private TextView tvLostPwd;
	private CheckBox cbAutoLogin;

	/**
	 * Tag sent with the checkbox broadcast; the receiver compares it to its own value to skip
	 * broadcasts sent under the same tag.
	 */
	private String currentPage = "InteractLoginFragment";
	/**
	 * Set once a login response asks for phone binding; while true, onResume no longer attempts
	 * automatic login for this instance.
	 */
	private boolean shutDown = false;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the fragment.
		getActivity().registerReceiver(mReceiver,
				new IntentFilter("CheckAutoLoginAction"));
	}

	@Override
	public void onDestroy() {
		getActivity().unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Clears the logged-in user every time the login view is built.
		CzzApplication.user = null;
		View view = inflater.inflate(R.layout.fragment_login, container, false);
		etUser = (EditText) view.findViewById(R.id.tv_user);
		etPwd = (EditText) view.findViewById(R.id.tv_pwd);
		tvLogin = (TextView) view.findViewById(R.id.tv_login);
		tvLogin.setOnClickListener(this);
		tvLostPwd = (TextView) view.findViewById(R.id.tv_lost_pwd);
		tvLostPwd.setOnClickListener(this);
		tvRegister = (TextView) view.findViewById(R.id.tv_register);
		tvRegister.setOnClickListener(this);
		cbAutoLogin = (CheckBox) view.findViewById(R.id.cb_auto_login);
		cbAutoLogin
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean bl_is_remember) {
						try {

							SharedPreferences sp = getActivity()
									.getSharedPreferences("preference_info", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sp.edit();
							editor.putBoolean("RememberPassword",
									bl_is_remember);
							// commit() writes before the broadcast below is sent, so a receiver
							// calling freshChecked reads the new value.
							editor.commit();

							Intent in = new Intent();
							in.setAction("CheckAutoLoginAction");
							in.putExtra("package_name", currentPage);
							getActivity().sendBroadcast(in);

						} catch (Exception e) {
						}
					}

				});

		SharedPreferences sp = getActivity().getSharedPreferences(
				"preference_info", Context.MODE_PRIVATE);
		// 获取已存储的信息
		boolean isChecked = sp.getBoolean("RememberPassword", false);
		// The listener is already attached, so if this changes the state it fires
		// onCheckedChanged, which rewrites the same flag and sends a broadcast.
		cbAutoLogin.setChecked(isChecked);

		if (isChecked) {
			// 还原存储的信息
			String name = sp.getString("key_username", null);
			String pass = sp.getString("key_password", null);
			int seed = sp.getInt("password_ran_num", 0);
			// Fields are filled only when both values are stored; decryption uses the seed saved
			// with the password, and a failure is logged and leaves the password field empty.
			if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(pass)) {
				etUser.setText(name);
				try {
					etPwd.setText(DesCoder.decrypt(pass, seed));
				} catch (Exception e) {
					e.printStackTrace();
					Log.i("yyy", e.getMessage(), e);
				}
			}

		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		InteractHepler.closeSoftWindow(getActivity());
		SharedPreferences sp = getActivity().getSharedPreferences(
				"preference_info", Context.MODE_PRIVATE);
		// 获取已存储的信息
		boolean isChecked = sp.getBoolean("RememberPassword", false);
		// Auto-login runs on every resume while the flag is set, until shutDown() has been called.
		if (isChecked && !shutDown) {
			// 还原存储的信息
			String name = sp.getString("key_username", null);
			String pass = sp.getString("key_password", null);
			int seed = sp.getInt("password_ran_num", 0);
			try {
				// isAlert is false, so failures show toasts instead of dialogs and no popup
				// appears; an exception from decrypt silently skips the attempt.
				login(name, DesCoder.decrypt(pass, seed), false);
			} catch (Exception e) {
			}

		}

	}

	@Override
	public void onPause() {
		closePop();
		super.onPause();
	}

	@Override
	public void onClick(View view) {
		// Each action hides the soft keyboard first; register and lost password replace
		// R.id.content, which removes this fragment.
		switch (view.getId()) {
		case R.id.tv_register:
			InteractHepler.closeSoftWindow(getActivity());
			getFragmentManager().beginTransaction()
					.replace(R.id.content, new InteractRegistFragment())
					.commit();
			break;
		case R.id.tv_login:
			InteractHepler.closeSoftWindow(getActivity());
			btnLoginClicked();
			break;
		case R.id.tv_lost_pwd:
			InteractHepler.closeSoftWindow(getActivity());
			getFragmentManager().beginTransaction()
					.replace(R.id.content, new InteractForgetFragment())
					.commit();
			break;
		default:
			break;
		}
	}

	/**
	 * @Description：关闭自动登陆
	 */
	public void shutDown() {
		this.shutDown = true;
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ((!TextUtils.isEmpty(intent.getAction()))
					&& (intent.getAction().equals("CheckAutoLoginAction"))) {
				String page = intent.getStringExtra("package_name");
				if (!TextUtils.isEmpty(page)) {
					// A broadcast carrying this fragment's own tag is ignored; any other non-empty
					// tag resyncs the checkbox from preferences.
					if (!page.equals(currentPage)) {
						freshChecked();
					}
				}

			}

		}

	};

	private void btnLoginClicked() {
		// Both fields must be non-empty; otherwise a dialog is shown and no request is made.
		if (!TextUtils.isEmpty(etUser.getText())
				&& !TextUtils.isEmpty(etPwd.getText())) {
			String user = etUser.getText().toString();
			String pwd = etPwd.getText().toString();
			login(user, pwd, true);
		} else {
			InteractHepler.showAlertDialog(getActivity(),
					R.string.login_title, R.string.login_alert);
		}
	}

	/**
	 * @Description：登陆成功
	 * @param username
	 * @param password
	 * @return void
	 */
	private void loginSucceed(String username, String password) {
		try {
			// 保存用户信息
			SharedPreferences sp = getActivity().getSharedPreferences(
					"preference_info", Context.MODE_PRIVATE);
			boolean isChecked = sp.getBoolean("RememberPassword", false);
			// Credentials are persisted only when remembering is enabled; the screen switch below
			// happens either way.
			if (isChecked) {

				SharedPreferences.Editor editor = sp.edit();
				editor.putString("key_username", username);

				// nextInt(100) gives a new seed from 0 to 99 on each success, saved under
				// "password_ran_num" so the later decrypt uses the same value.
				int seed = new Random().nextInt(100);
				editor.putInt("password_ran_num", seed);
				editor.putString("key_password",
						DesCoder.encrypt(password, seed));
				editor.commit();

				// The same encrypted password and seed are also recorded in UserManager.
				new UserManager(getActivity()).add(new User(username, DesCoder
						.encrypt(password, seed), seed));
			}
			// 进入主界面
			CzzApplication.user.setPassword(password);
			getFragmentManager().beginTransaction()
					.replace(R.id.content, new InteractMainFragment()).commit();
		} catch (Exception e) {
		}
	}

	/**
	 * @Description：显示弹出框
	 * @return void
	 */
	private void showPop() {
		// The popup lives in a static field on InteractActivity, so any earlier one is dismissed
		// first and only one is shown.
		if (InteractActivity.popupWindow != null) {
			InteractActivity.popupWindow.dismiss();
			InteractActivity.popupWindow = null;
		}
		InteractActivity.popupWindow = new PopupWindow(getActivity());
		View popView = View.inflate(getActivity(), R.layout.popwindow_login,
				null);
		InteractActivity.popupWindow.setContentView(popView);
		// A 200 × 70 dp window is converted to pixels and centred in the window that holds
		// tvLogin.
		InteractActivity.popupWindow.setWidth(DensityUtil.dip2px(getActivity(), 200));
		InteractActivity.popupWindow.setHeight(DensityUtil.dip2px(getActivity(), 70));
		InteractActivity.popupWindow.showAtLocation(tvLogin, Gravity.CENTER, 0, 0);
	}

	/**
	 * @Description：关闭弹出框
	 * @return void
	 */
	private void closePop() {
		if (InteractActivity.popupWindow != null) {
			InteractActivity.popupWindow.dismiss();
			InteractActivity.popupWindow = null;
		}
	}

	/**
	 * @Description：登陆账号
	 * @param username
	 * @param password
	 *            明文
	 * @param isAlert
	 *            弹出提示框
	 * @return void
	 */

	public void login(final String username, final String password,
			final boolean isAlert) {
		// Checks run in order: empty credentials, then network, then the request. isAlert picks a
		// dialog for manual logins and a toast for automatic ones.
		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
			if (isAlert) {
				InteractHepler.showAlertDialog(getActivity(),
						R.string.login_title, R.string.login_alert);
			} else {
				ToastUtils.showToast(getActivity(), R.string.auto_login_alert);
			}
			return;
		} else if (!NetworkUtils.isNetworkAvailable(getActivity())) {
			if (isAlert) {
				InteractHepler.showAlertDialog(getActivity(),
						R.string.login_title, R.string.no_network_message);
			} else {
				ToastUtils.showToast(getActivity(), R.string.auto_login_no_net);
			}
			return;
		}
		// 账号登陆
		final String url = AppRunInfo.get_login_url(getActivity(), username);
		Map<String, String> map = new HashMap<String, String>();
		map.put("password", password);
		Log.i("yyy", "url = " + url);
		// The label set here lasts only while the request runs, because setButton(true) in the
		// callback restores the default text.
		if (isAlert) {
			showPop();
			tvLogin.setText(R.string.interact_login);
		} else {
			tvLogin.setText(R.string.interact_auto_login);
		}
		setButton(false);
		new RequestTask(url, map) {

			@Override
			public void getResult(String info) {
				// The callback can arrive after the fragment has been detached, and every path
				// below needs the activity.
				if (getActivity() == null) {// the screen was left meanwhile
					return;
				}
				if (isAlert) {
					closePop();
				}
				setButton(true);
				// A null result is treated as a timeout.
				if (info == null) {
					if (isAlert) {
						ToastUtils.showToast(getActivity(), "请求超时，请重试!");
					} else {
						ToastUtils
								.showToast(getActivity(), "自动登陆失败:请求超时，请重试!");
					}

				} else {

					// -1 means success and -2 means rejected credentials. Any other value is
					// treated as a user id needing phone binding. For example, res 42 calls
					// shutDown and starts InteractBindPhoneActivity with userId 42 and the
					// plaintext password.
					long res = ResponseHelper.interactLoginResponse(info);
					if (res == -1) {
						loginSucceed(username, password);
					} else if (res == -2) {
						if (isAlert) {
							ToastUtils.showToast(getActivity(),
									R.string.user_error);
						} else {
							ToastUtils.showToast(getSherlockActivity(),
									"自动登陆失败");
						}
					} else {
						// Calling shutDown before leaving stops onResume from logging in again
						// automatically when this fragment returns from the binding screen.
						shutDown();// 关闭自动登陆
						Intent in = new Intent(getActivity(),
								InteractBindPhoneActivity.class);
						in.putExtra("userId", res);
						in.putExtra("password", password);
						getActivity().startActivity(in);
					}

				}

			}
		}.execute();
	}

	/**
	 * @Description：刷新自动登陆的勾选状态
	 */
	public void freshChecked() {
		SharedPreferences sp = getActivity().getSharedPreferences(
				"preference_info", Context.MODE_PRIVATE);
		// 获取已存储的信息
		boolean isChecked = sp.getBoolean("RememberPassword", false);
		// setChecked triggers the checkbox listener only when the state actually changes, and that
		// listener writes the same value back and broadcasts it.
		cbAutoLogin.setChecked(isChecked);
	}

	/**
	 * @Description：设置按钮是否可以点击
	 * @param state
	 * @return void
	 */
	private void setButton(boolean state) {
		// Enabling also restores the default label and background; disabling keeps whatever label
		// login() just set.
		if (state) {
			tvLogin.setText(R.string.interaction_login);
			tvLogin.setClickable(true);
			tvLogin.setBackgroundResource(R.drawable.bg_interact_login);
		} else {
			tvLogin.setClickable(false);
			tvLogin.setBackgroundResource(R.drawable.shape_grey);
		}
	}
}
