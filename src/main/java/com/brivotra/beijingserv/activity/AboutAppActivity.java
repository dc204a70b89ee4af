/*
 * Shows a fixed introduction to the app's notice categories as HTML-styled text, registers itself
 * with CzzApplication when created, and closes when the back button is tapped.
 */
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
 * 该类只有一个ui，就是客户端的介绍性的东西，没有复杂的操作
 */
public class AboutAppActivity extends SherlockActivity {
	private Button mBtnBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_app_layout);
		CzzApplication.addActivity(this);
		TextView tv = (TextView) this.findViewById(R.id.content);
		// Html.fromHtml drops plain leading spaces, so each paragraph is indented with nine &nbsp;
		// entities; the <p> and <br> tags give the paragraph breaks.
		String con = "<p>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;“北京服务您”的通知栏目是北京市"
				+ "各政府部门为北京市民提供预警信息、通知公告和温馨提示的移动服务信息系统。其中:<br></p>"
				+ "<p><strong>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
				+ "预警信息</strong>，指可能发生突发事件或造成严重社会危害的各类信息，按照危害和紧急的程度，由低到高"
				+ "分为蓝、黄、橙、红四级，便于公众提前预防，尽早应对，减小和避免损失；<br></p>"
				+ "<p><strong>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
				+ "通知公告</strong>，指各类重要且与生产、生活密切相关的信息；<br></p>"
				+ "<p><strong>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
				+ "温馨提示</strong>，指各种便民的公益类服务信息。<br></p>"
				+ "<p>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
				+ "安装“北京服务您”后，系统默认自动订阅接收政府发布的预警信息。但通知公告信息和温"
				+ "馨提示信息需要市民根据需要订阅接收。</p>";
		tv.setText(Html.fromHtml(con));
		
		// The single-argument setTextSize takes scaled pixels, so this 14 follows the user's
		// font-size setting and overrides the layout's size after the text is set.
		tv.setTextSize(14.0f);
		mBtnBack = (Button) this.findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishing the activity returns the user to the screen that opened it; nothing is
				// passed back.
				AboutAppActivity.this.finish();
			}
		});
	}
}
