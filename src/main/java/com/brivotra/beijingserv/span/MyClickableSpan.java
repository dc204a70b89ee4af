/*
 * Makes a run of text act as a link that starts the given intent with the given context when it is
 * tapped.
 */
package com.brivotra.beijingserv.span;

import android.content.Context;
import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * 点击后打开指定页面的文字链接
 */
public class MyClickableSpan extends ClickableSpan {
	private Context context;
	private Intent intent;

	public MyClickableSpan(Context context, Intent intent) {
		this.context = context;
		this.intent = intent;
	}

	@Override
	public void onClick(View widget) {
		// When context is not an Activity, the intent needs FLAG_ACTIVITY_NEW_TASK, or
		// startActivity throws.
		context.startActivity(intent);
	}
}
