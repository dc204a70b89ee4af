/*
 * Reuses the agreement layout to show a short help page for the interaction section. It sets the
 * title to the about string, makes the back button finish the activity, and renders a fixed HTML
 * paragraph into a scrollable TextView.
 */
package com.brivotra.beijingserv.activity;

import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.application.CzzApplication;

/**
 * 互动-关于
 */
public class InteractAboutActivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_interact_agreement);
		CzzApplication.addActivity(this);
		((TextView) findViewById(R.id.tv_title)).setText(R.string.about);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView agreementContent = (TextView) findViewById(R.id.agreementContent);
		// The nbsp entities indent the first line, because Html.fromHtml collapses ordinary
		// leading spaces.
		String content = "<p>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;互动栏目包括咨询投诉和征集调查两部分。登录后，您可以提交咨询投诉诉求，查看办理部门的回复并对办理结果进行评价；也可以参与意见征集和问卷调查。</p>";
		((TextView) findViewById(R.id.agreementTitle)).setText("《互动栏目说明》");
		agreementContent.setText(Html.fromHtml(content));
		// ScrollingMovementMethod lets the TextView scroll on its own when the text is taller than
		// the view.
		agreementContent.setMovementMethod(ScrollingMovementMethod.getInstance());
	}
}
