/*
 * Lets the user keep one of four sound modes at a time (silence, silence with vibrate, ring, ring
 * with vibrate). Each mode is a check box with a tappable row and is stored as a boolean in the
 * "preference_info" shared preferences. A row tap toggles its box unless that would uncheck the
 * only checked box. onCheckedChanged enforces the single choice: checking a box writes its key
 * true and the other three false, then unchecks the other boxes. Unchecking the last checked box
 * checks it again.
 */
package com.brivotra.beijingserv.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockActivity;
import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.application.CzzApplication;

/**
 * 声音设置 界面
 * 
 */
public class SettingSoundActivity extends SherlockActivity implements CompoundButton.OnCheckedChangeListener {

	/**
	 * The four boxes correspond one-to-one to the keys silence_mode, silence_vibrate_mode,
	 * ring_mode and ring_vibrate_mode.
	 */
	private CheckBox silence_checkbox;
	private CheckBox silence_vibrate_checkbox;
	private CheckBox ring_checkbox;
	private CheckBox ring_vibrate_checkbox;

	private RelativeLayout sliceTextview;

	private RelativeLayout slice_vibrateTextView;

	private RelativeLayout no_vibrateTextView;

	private RelativeLayout have_vibrateTextView;

	private Button mBtnBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_sound_layout);
		CzzApplication.addActivity(this);
		init();
	}

	private void init() {
		SharedPreferences prefences = getSharedPreferences("preference_info", Context.MODE_PRIVATE);

		// With nothing stored yet, these defaults leave ring as the only checked mode.
		boolean isSilenceMode = prefences.getBoolean("silence_mode", false);
		boolean isSilenceVibrateMode = prefences.getBoolean("silence_vibrate_mode", false);
		boolean isRingMode = prefences.getBoolean("ring_mode", true);
		boolean isRingVibrateMode = prefences.getBoolean("ring_vibrate_mode", false);
		sliceTextview = (RelativeLayout) findViewById(R.id.tabsettings_freetime_panel);
		// The listener reads silence_checkbox, which is only assigned later in init. This works
		// because a click cannot arrive until init has returned.
		sliceTextview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean ischeck = silence_checkbox.isChecked();
				// Equivalent to "not checked, or some other box is checked", so tapping the only
				// checked row does nothing and a row tap can never leave zero modes.
				if (!ischeck || (ischeck && (silence_vibrate_checkbox.isChecked() || ring_checkbox.isChecked() || ring_vibrate_checkbox.isChecked()))) {
					silence_checkbox.setChecked(!ischeck);
				}
			}
		});
		// The layout ids do not follow the mode names. This row (tabsettings_textsize_panel)
		// toggles silence_vibrate_checkbox under the same rule.
		slice_vibrateTextView = (RelativeLayout) findViewById(R.id.tabsettings_textsize_panel);
		slice_vibrateTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean ischeck = silence_vibrate_checkbox.isChecked();
				if (!ischeck || (ischeck && (silence_checkbox.isChecked() || ring_checkbox.isChecked() || ring_vibrate_checkbox.isChecked()))) {
					silence_vibrate_checkbox.setChecked(!ischeck);
				}
			}
		});
		// Row tabsettings_myfavirator_panel toggles ring_checkbox under the same rule.
		no_vibrateTextView = (RelativeLayout) findViewById(R.id.tabsettings_myfavirator_panel);
		no_vibrateTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean ischeck = ring_checkbox.isChecked();
				if (!ischeck || (ischeck && (silence_checkbox.isChecked() || silence_vibrate_checkbox.isChecked() || ring_vibrate_checkbox.isChecked()))) {
					ring_checkbox.setChecked(!ischeck);
				}
			}
		});
		// Row tabsettings_shareapp_panel toggles ring_vibrate_checkbox under the same rule.
		have_vibrateTextView = (RelativeLayout) findViewById(R.id.tabsettings_shareapp_panel);
		have_vibrateTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean ischeck = ring_vibrate_checkbox.isChecked();
				if (!ischeck || (ischeck && (silence_checkbox.isChecked() || silence_vibrate_checkbox.isChecked() || ring_checkbox.isChecked()))) {
					ring_vibrate_checkbox.setChecked(!ischeck);
				}
			}
		});
		silence_checkbox = (CheckBox) findViewById(R.id.slice_toggle);
		silence_vibrate_checkbox = (CheckBox) findViewById(R.id.slice_vibrate_toggle);
		ring_checkbox = (CheckBox) findViewById(R.id.no_slice_vibrate_toggle);
		ring_vibrate_checkbox = (CheckBox) findViewById(R.id.have_slice_vibrate_toggle);
		// The stored state is applied before the listeners are attached, so loading it does not
		// run onCheckedChanged or rewrite the preferences.
		silence_checkbox.setChecked(isSilenceMode);
		silence_vibrate_checkbox.setChecked(isSilenceVibrateMode);
		ring_checkbox.setChecked(isRingMode);
		ring_vibrate_checkbox.setChecked(isRingVibrateMode);
		silence_checkbox.setOnCheckedChangeListener(this);
		silence_vibrate_checkbox.setOnCheckedChangeListener(this);
		ring_checkbox.setOnCheckedChangeListener(this);
		ring_vibrate_checkbox.setOnCheckedChangeListener(this);

		mBtnBack = (Button) findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Each change opens its own editor, and commit writes synchronously before the other boxes
		// are touched.
		SharedPreferences prefences = getSharedPreferences("preference_info", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefences.edit();
		if (buttonView == silence_checkbox) {
			if (isChecked) {
				editor.putBoolean("silence_mode", true);
				editor.putBoolean("silence_vibrate_mode", false);
				editor.putBoolean("ring_mode", false);
				editor.putBoolean("ring_vibrate_mode", false);
				editor.commit();
				// Each setChecked(false) on a checked box calls this method again with isChecked
				// false. Because this box is already checked, that call takes the else branch and
				// only writes its own key false again. For example, checking ring while silence is
				// on ends with only ring_mode true.
				silence_vibrate_checkbox.setChecked(false);
				ring_checkbox.setChecked(false);
				ring_vibrate_checkbox.setChecked(false);
			} else {
				if (!silence_vibrate_checkbox.isChecked() && !ring_checkbox.isChecked() && !ring_vibrate_checkbox.isChecked()) {
					// The user tried to uncheck the last checked box, so it is checked again. That
					// re-entry runs the isChecked branch, which rewrites all four keys with this
					// mode alone.
					silence_checkbox.setChecked(!isChecked);
				} else {
					editor.putBoolean("silence_mode", false);
					editor.commit();
				}
			}
		}
		// These are separate ifs, but buttonView matches at most one box, so only one block runs
		// per call.
		if (buttonView == silence_vibrate_checkbox) {
			if (isChecked) {
				editor.putBoolean("silence_mode", false);
				editor.putBoolean("silence_vibrate_mode", true);
				editor.putBoolean("ring_mode", false);
				editor.putBoolean("ring_vibrate_mode", false);
				editor.commit();
				silence_checkbox.setChecked(false);
				ring_checkbox.setChecked(false);
				ring_vibrate_checkbox.setChecked(false);
			} else {
				if (!silence_checkbox.isChecked() && !ring_checkbox.isChecked() && !ring_vibrate_checkbox.isChecked()) {
					// Same restore rule as for silence: a box cannot be left as the only
					// unchecked-to-none change.
					silence_vibrate_checkbox.setChecked(!isChecked);
				} else {
					editor.putBoolean("silence_vibrate_mode", false);
					editor.commit();
				}
			}
		}
		if (buttonView == ring_checkbox) {
			if (isChecked) {
				editor.putBoolean("silence_mode", false);
				editor.putBoolean("silence_vibrate_mode", false);
				editor.putBoolean("ring_mode", true);
				editor.putBoolean("ring_vibrate_mode", false);
				editor.commit();
				silence_checkbox.setChecked(false);
				silence_vibrate_checkbox.setChecked(false);
				ring_vibrate_checkbox.setChecked(false);
			} else {
				if (!silence_checkbox.isChecked() && !silence_vibrate_checkbox.isChecked() && !ring_vibrate_checkbox.isChecked()) {
					// Unchecking ring when no other box is checked puts the check back, so
					// ring_mode stays true.
					ring_checkbox.setChecked(!isChecked);
				} else {
					editor.putBoolean("ring_mode", false);
					editor.commit();
				}
			}
		}
		if (buttonView == ring_vibrate_checkbox) {
			if (isChecked) {
				editor.putBoolean("silence_mode", false);
				editor.putBoolean("silence_vibrate_mode", false);
				editor.putBoolean("ring_mode", false);
				editor.putBoolean("ring_vibrate_mode", true);
				editor.commit();
				silence_checkbox.setChecked(false);
				silence_vibrate_checkbox.setChecked(false);
				ring_checkbox.setChecked(false);
			} else {
				if (!silence_checkbox.isChecked() && !silence_vibrate_checkbox.isChecked() && !ring_checkbox.isChecked()) {
					// The same rule for ring with vibrate: the last checked mode cannot be cleared
					// from its own box.
					ring_vibrate_checkbox.setChecked(!isChecked);
				} else {
					editor.putBoolean("ring_vibrate_mode", false);
					editor.commit();
				}
			}
		}

	}
}
