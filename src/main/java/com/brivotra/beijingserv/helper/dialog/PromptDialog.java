/*
 * Passes a fixed prompt title and a single positive button label to CzzDialog, together with the
 * caller's message resource; pressing the button runs the empty doPositive.
 */
package com.brivotra.beijingserv.helper.dialog;

import android.content.Context;

import com.brivotra.beijingserv.R;

/**
 * 只有一个确定按钮的提示框
 */
public class PromptDialog extends CzzDialog
{
	public PromptDialog(Context context, int message)
	{
		super(context, R.string.string_promp, message, R.string.is_positive);
	}

	@Override
	public void doPositive()
	{
	}
}
