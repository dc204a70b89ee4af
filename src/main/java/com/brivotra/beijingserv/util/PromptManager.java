/*
 * Shows two dialogs. One is a delete confirmation that reports the user's choice through the
 * Processor callbacks. The other is a font-size chooser that writes the chosen size to
 * preference_info under "fontsize". FONT_NAMES and FONT_SIZES are parallel arrays, so they must
 * keep the same length and order.
 */
package com.brivotra.beijingserv.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.brivotra.beijingserv.R;

import java.util.Arrays;

/**
 * 提示对话框：删除确认、字体大小设置
 */
public class PromptManager {

	/** 字体大小选项，与消息页面的默认值20对应 */
	private static final String[] FONT_NAMES = { "小", "中", "大", "特大" };
	/**
	 * These sizes must stay sorted in ascending order, because showFontDialog finds the current
	 * size with Arrays.binarySearch.
	 */
	private static final int[] FONT_SIZES = { 16, 20, 24, 28 };

	public interface Processor {
		void onPositiveClick();

		void onNegativeClick();
	}

	/**
	 * 删除确认（按钮位置与消息管理页面的删除对话框相同）
	 */
	public static void showDeleteDialog(Context context, final Processor processor) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.confirm_del);
		builder.setTitle(R.string.string_promp);
		// The button labelled is_positive sits in the negative slot and calls onPositiveClick, and
		// is_negative sits in the positive slot and calls onNegativeClick. The callbacks therefore
		// follow the labels, not the slots.
		builder.setNegativeButton(R.string.is_positive, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				processor.onPositiveClick();
			}
		});
		builder.setPositiveButton(R.string.is_negative, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				processor.onNegativeClick();
			}
		});
		builder.create().show();
	}

	/**
	 * 字体大小选择，选中后保存到 "fontsize"；返回的对话框还未显示
	 */
	public static AlertDialog showFontDialog(Activity activity) {
		final SharedPreferences sp = activity.getSharedPreferences("preference_info", Context.MODE_PRIVATE);
		// A stored 20 gives index 1, which checks "中". A size not in the array, such as 22, gives
		// -3, and a negative index leaves no item checked.
		int checked = Arrays.binarySearch(FONT_SIZES, sp.getInt("fontsize", 20));
		return new AlertDialog.Builder(activity).setTitle("字体大小")
				.setSingleChoiceItems(FONT_NAMES, checked, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sp.edit().putInt("fontsize", FONT_SIZES[which]).commit();
						dialog.dismiss();
					}
				}).create();
	}
}
