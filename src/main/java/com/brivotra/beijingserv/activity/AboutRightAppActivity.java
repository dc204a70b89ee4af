package com.brivotra.beijingserv.activity;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.application.CzzApplication;

/**
 * 设置中的“关于”：整个客户端的介绍（名称、版本和各栏目），与AboutAppActivity同一界面
 */
public class AboutRightAppActivity extends SherlockActivity {
	private Button mBtnBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_app_layout);
		CzzApplication.addActivity(this);
		TextView tv = (TextView) this.findViewById(R.id.content);
		String con = "<p><strong>" + getString(R.string.app_name) + "</strong> " + getString(R.string.app_version) + "</p>"
				+ "<p><strong>通知</strong>：接收和查看预警信息、通知公告和温馨提示；</p>"
				+ "<p><strong>应用</strong>：浏览、下载和管理政务应用；</p>"
				+ "<p><strong>互动</strong>：咨询投诉和征集调查；</p>"
				+ "<p><strong>设置</strong>：字体大小、分享、意见反馈和软件更新。</p>";
		tv.setText(Html.fromHtml(con));
		tv.setTextSize(14.0f);
		mBtnBack = (Button) this.findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AboutRightAppActivity.this.finish();
			}
		});
	}
}
