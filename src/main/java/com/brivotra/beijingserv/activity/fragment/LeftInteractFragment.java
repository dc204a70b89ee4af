/*
 * Provides the account side menu for the interaction screens: an auto-login checkbox backed by the
 * "preference_info" preferences, and five actions that require a signed-in user. Changing the
 * checkbox saves the "RememberPassword" flag and broadcasts CHECK_AUTO_ACTION tagged with this
 * page's name. The receiver, registered in onCreate and removed in onDestroy, reloads the checkbox
 * when a page with another name sends that broadcast. Signing out clears CzzApplication.user and
 * swaps a fresh login fragment into R.id.content, so the host must be an InteractActivity.
 */
package com.brivotra.beijingserv.activity.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.actionbarsherlock.app.SherlockFragment;
import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.activity.InteractAboutActivity;
import com.brivotra.beijingserv.activity.InteractActivity;
import com.brivotra.beijingserv.activity.InteractAlterInfoActivity;
import com.brivotra.beijingserv.activity.InteractAlterPasswordActivity;
import com.brivotra.beijingserv.activity.InteractManagerActivity;
import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.util.ToastUtils;

public class LeftInteractFragment extends SherlockFragment implements
		View.OnClickListener {

	private CheckBox cbLogin;
	/**
	 * Sent as the "package_name" extra so the receiver can recognise its own broadcasts; every
	 * instance of this class uses the same value.
	 */
	private String currentPage = "LeftInteractFragment";
	public static final String CHECK_AUTO_ACTION = "CheckAutoLoginAction";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.left_interact_layout, null);
		cbLogin = (CheckBox) v.findViewById(R.id.cb_auto_login);
		SharedPreferences sp = getActivity().getSharedPreferences(
				"preference_info", Context.MODE_PRIVATE);
		// Defaults to false when the key has never been written, so a first launch shows the box
		// unchecked.
		boolean isGo = sp.getBoolean("RememberPassword", false);
		cbLogin.setChecked(isGo);
		cbLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Any exception here is caught and dropped, including getActivity() returning null
				// once the fragment is detached. In that case neither the saved flag nor the
				// broadcast happens.
				try {
					SharedPreferences sp = getActivity()
							.getSharedPreferences(
									"preference_info", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sp.edit();
					editor.putBoolean("RememberPassword", isChecked);
					editor.commit();
					// Notify other pages so they refresh their checkbox
					Intent in = new Intent();
					in.setAction(CHECK_AUTO_ACTION);
					in.putExtra("package_name", currentPage);
					getActivity().sendBroadcast(in);
				} catch (Exception e) {
				}
			}
		});
		v.findViewById(R.id.interact_exit).setOnClickListener(this);
		v.findViewById(R.id.interact_alter_info).setOnClickListener(this);
		v.findViewById(R.id.interact_alter_pass).setOnClickListener(this);
		v.findViewById(R.id.interact_delete).setOnClickListener(this);
		v.findViewById(R.id.interact_about).setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View v) {
		// Every action, sign-out included, is refused with a toast until CzzApplication.user is
		// set.
		if (CzzApplication.user == null) {
			ToastUtils.showToast(getActivity(), R.string.please_login_first);
		} else {
			switch (v.getId()) {
			case R.id.interact_exit:
				// The negative button performs the sign-out, while the positive button only closes
				// the dialog.
				new AlertDialog.Builder(getActivity())
						.setTitle(R.string.string_promp)
						.setMessage(R.string.confirm_exit)
						.setPositiveButton(R.string.is_negative,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialogInterface,
											int i) {
										dialogInterface.dismiss();
									}
								})
						.setNegativeButton(R.string.is_positive,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										CzzApplication.user = null;
										userExit();
									}
								}).show();
				break;
			case R.id.interact_alter_info:
				startActivity(new Intent(getSherlockActivity(),
						InteractAlterInfoActivity.class));
				break;
			case R.id.interact_alter_pass:
				// Started for a result, so the outcome of the password change returns under
				// InteractActivity.REQUEST_CODE.
				startActivityForResult(new Intent(getActivity(),
						InteractAlterPasswordActivity.class), InteractActivity.REQUEST_CODE);
				break;
			case R.id.interact_delete:
				startActivity(new Intent(getSherlockActivity(),
						InteractManagerActivity.class));
				break;
			case R.id.interact_about:
				startActivity(new Intent(getSherlockActivity(),
						InteractAboutActivity.class));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * shutDown is called on the new login fragment before the transaction commits. showContent is
	 * then reached by casting getActivity(), which throws ClassCastException under any other host
	 * activity.
	 */
	private void userExit() {
		InteractLoginFragment newLoginFragment = new InteractLoginFragment();
		newLoginFragment.shutDown();
		getFragmentManager().beginTransaction()
				.replace(R.id.content, newLoginFragment).commit();
		((InteractActivity) getActivity()).showContent();
	}

	/**
	 * Re-reads the stored flag. If it differs from the box, setChecked fires the listener above,
	 * which saves the value again and rebroadcasts under this page's name, a name that instances
	 * of this class skip.
	 */
	public void freshChecked() {
		SharedPreferences sp = getActivity().getSharedPreferences(
				"preference_info", Context.MODE_PRIVATE);
		boolean isGo = sp.getBoolean("RememberPassword", false);
		cbLogin.setChecked(isGo);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActivity().registerReceiver(mReceiver,
				new IntentFilter(CHECK_AUTO_ACTION));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(mReceiver);
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Refreshes only when the page name is present and differs from currentPage, so the
			// sender's own box is not reset.
			if (!TextUtils.isEmpty(intent.getAction())
					&& intent.getAction().equals(CHECK_AUTO_ACTION)) {
				String curPage = intent.getStringExtra("package_name");
				if (!TextUtils.isEmpty(curPage)
						&& !curPage.equals(currentPage)) {
					freshChecked();
				}
			}
		}

	};
}
