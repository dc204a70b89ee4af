/*
 * Static introduction screen for the survey and opinion-collection feature. onCreate sets the bar
 * title and a back button that closes the screen. onResume fills the layout's agreementTitle and
 * agreementContent views with a fixed heading and a fixed HTML body.
 */
package com.brivotra.beijingserv.activity;

import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.application.CzzApplication;

/**
 * 调研功能-介绍
 */
public class CzzResearchActionActivity extends SherlockActivity {

	private Button mBtnBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_interact_agreement);
		CzzApplication.addActivity(this);
		TextView titleTxt = (TextView) findViewById(R.id.tv_title);
		titleTxt.setText("介绍");
		mBtnBack = (Button) findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CzzResearchActionActivity.this.finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// These views are looked up and filled again on every resume. The text never changes, so
		// doing it again gives the same result.
		TextView agreementTitle = (TextView) findViewById(R.id.agreementTitle);
		TextView agreementContent = (TextView) findViewById(R.id.agreementContent);
		String content = "<p>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;征集调查模块主要开展法规规章文件意见征集、人民建议专栏意见征集及公众态度问卷调查等几个方面内容。请您认真阅读及填写调查内容，公众提交的意见建议将统一纳入首都之窗民意征集库，我们会集中将公众意见建议反馈至各级政府部门，并将相关回复结果统一通过首都之窗网站社情民意频道进行公示。</p>";
		agreementTitle.setText("《征集调查功能介绍》");
		// The body is HTML so the leading &nbsp; entities give a first-line indent; the scrolling
		// method lets long text scroll inside the TextView.
		agreementContent.setText(Html.fromHtml(content));
		agreementContent.setMovementMethod(ScrollingMovementMethod.getInstance());
	}
}
