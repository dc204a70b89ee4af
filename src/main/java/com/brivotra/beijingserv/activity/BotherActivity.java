/*
 * Lets the user pick the start and end of a quiet period with one shared 24-hour TimePicker
 * dialog, and stores the four values in the private "preference_info" preferences. init loads the
 * stored times, shows them, and builds the dialog. Tapping a panel sets settype and preloads the
 * picker, and confirming the dialog copies the picker into the matching fields and labels. Only
 * the OK button writes the fields back with commit and leaves the screen on success.
 */
package com.brivotra.beijingserv.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import com.actionbarsherlock.app.SherlockActivity;
import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.util.SysUtils;
import com.brivotra.beijingserv.util.ToastUtils;

public class BotherActivity extends SherlockActivity implements View.OnClickListener {
	private Button mBtnBack;
	private TextView fromTextView;
	private TextView toTextView;

	private TimePicker timepicker;
	private AlertDialog alertDialog;
	/**
	 * Values for settype, which tell the shared dialog whether it is editing the start pair or the
	 * end pair.
	 */
	private static final int SET_BOTHER_START = 0;
	private static final int SET_BOTHER_END = 1;

	private int fromhour;
	private int frommin;
	private int tohour;
	private int tomin;

	/**
	 * onClick sets this before each dialog show, and the dialog's confirm listener reads it to
	 * decide which pair to overwrite.
	 */
	private int settype = SET_BOTHER_START;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_bother_layout);

		CzzApplication.addActivity(this);
		
		init();
	}

	private void init() {
		fromTextView = (TextView) findViewById(R.id.setfreetime_starttime_textview);
		toTextView = (TextView) findViewById(R.id.setfreetime_endtime_textview);
		findViewById(R.id.setfreetime_starttime_panel).setOnClickListener(this);
		findViewById(R.id.setfreetime_endtime_panel).setOnClickListener(this);
		findViewById(R.id.setfreetime_ok_button).setOnClickListener(this);

		// Order matters. The stored times must be loaded before setBotherTime writes the labels,
		// and the dialog must exist before any panel click reaches setPicker or alertDialog.show.
		getBotherTimeFromPref();
		setBotherTime();
		this.initAlertDialog();
		
		mBtnBack = (Button)findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This back button finishes directly, without going through the onBackPressed
				// override.
				BotherActivity.this.finish();
			}
		});
	}

	private void getBotherTimeFromPref() {
		SharedPreferences pref = getSharedPreferences("preference_info",
				Context.MODE_PRIVATE);
		// If no value has been saved, the defaults are 22:00 to 08:00, a window that crosses
		// midnight.
		fromhour = pref.getInt("bother_from_hour", 22);
		frommin = pref.getInt("bother_from_min", 0);
		tohour = pref.getInt("bother_to_hour", 8);
		tomin = pref.getInt("bother_to_min", 0);
	}

	private void setBotherTime() {
		// Both labels are formatted by SysUtils.formatBotherTime from the current in-memory
		// fields, not from the stored preferences.
		fromTextView.setText(SysUtils.formatBotherTime(fromhour, frommin));
		toTextView.setText(SysUtils.formatBotherTime(tohour, tomin));
	}

	private void saveBotherTimeToPref() {
		SharedPreferences pref = getSharedPreferences("preference_info",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("bother_from_hour", fromhour);
		editor.putInt("bother_from_min", frommin);
		editor.putInt("bother_to_hour", tohour);
		editor.putInt("bother_to_min", tomin);

		// commit writes synchronously and returns whether it succeeded. Only on success does the
		// success toast show and the screen close through onBackPressed. On failure the user stays
		// with the fail toast.
		if (editor.commit()) {
			ToastUtils.showToast(getApplicationContext(),R.string.bother_success);

			onBackPressed();
		} else
			ToastUtils.showToast(getApplicationContext(),R.string.bother_fail);
	}

	private void setPicker() {
		// Only shows the pair; the fields change when the confirm button is pressed
		timepicker.setCurrentHour(settype == SET_BOTHER_START ? fromhour : tohour);
		timepicker.setCurrentMinute(settype == SET_BOTHER_START ? frommin : tomin);
	}

	private void initAlertDialog() {
		// A single picker instance serves both panels. setPicker reloads it from the right pair
		// before each show.
		timepicker = new TimePicker(this);
		timepicker.setIs24HourView(true);

		// The button labelled 取消 only dismisses the dialog and leaves the fields unchanged. The
		// one labelled 确定 applies the picked time.
		alertDialog = new AlertDialog.Builder(this).setTitle("设置时间")
				.setView(timepicker)
				.setPositiveButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				})
				.setNegativeButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The picker's time goes into the fields only here, when it is confirmed.
						if (settype == SET_BOTHER_START) {
							fromhour = timepicker.getCurrentHour();
							frommin = timepicker.getCurrentMinute();
						} else {
							tohour = timepicker.getCurrentHour();
							tomin = timepicker.getCurrentMinute();
						}
						// Only the labels change here. Nothing is saved until the OK button calls
						// saveBotherTimeToPref.
						setBotherTime();
					}
				}).create();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setfreetime_starttime_panel:
			settype = SET_BOTHER_START;
			setPicker();
			alertDialog.show();
			break;

		case R.id.setfreetime_endtime_panel:
			settype = SET_BOTHER_END;
			setPicker();
			alertDialog.show();
			break;

		case R.id.setfreetime_ok_button:
			this.saveBotherTimeToPref();
			break;
		}
	}

	/**
	 * Also reached from saveBotherTimeToPref after a successful commit. The dialog is dismissed if
	 * it is still showing.
	 */
	public void onBackPressed() {
		super.onBackPressed();
		if (alertDialog.isShowing())
			alertDialog.dismiss();
	}

}
