/*
 * Keeps the layout and back handling of AboutAppActivity, then replaces the text of R.id.content
 * with an HTML introduction built from the app name, the version string and a fixed description of
 * the four sections.
 */
package com.brivotra.beijingserv.activity;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.brivotra.beijingserv.R;

/**
 * 设置中的“关于”：整个客户端的介绍（名称、版本和各栏目），界面和返回键沿用AboutAppActivity
 */
public class AboutRightAppActivity extends AboutAppActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView tv = (TextView) this.findViewById(R.id.content);
		String con = "<p><strong>" + getString(R.string.app_name) + "</strong> " + getString(R.string.app_version) + "</p>"
				+ "<p><strong>通知</strong>：接收和查看预警信息、通知公告和温馨提示；</p>"
				+ "<p><strong>应用</strong>：浏览、下载和管理政务应用；</p>"
				+ "<p><strong>互动</strong>：咨询投诉和征集调查；</p>"
				+ "<p><strong>设置</strong>：字体大小、分享、意见反馈和软件更新。</p>";
		// Html.fromHtml turns the p and strong tags into styled spans, so each section shows as
		// its own paragraph with a bold heading.
		tv.setText(Html.fromHtml(con));
	}
}
