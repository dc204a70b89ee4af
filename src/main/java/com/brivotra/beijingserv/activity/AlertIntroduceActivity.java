/*
 * Displays the fixed alert-introduction layout and registers the activity with CzzApplication; it
 * has no other behaviour.
 */
package com.brivotra.beijingserv.activity;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.application.CzzApplication;

public class AlertIntroduceActivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alert_introduce_layout);
		CzzApplication.addActivity(this);
	}
}
