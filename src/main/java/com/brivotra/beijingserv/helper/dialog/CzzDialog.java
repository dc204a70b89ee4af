/*
 * An AlertDialog.Builder whose positive button calls the abstract doPositive. Two constructors
 * take string resource IDs and two take plain strings. The constructors with a negative button
 * wire it only to dismiss the dialog. Subclasses supply doPositive, and callers still create and
 * show the dialog through the inherited Builder methods.
 */
package com.brivotra.beijingserv.helper.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public abstract class CzzDialog extends AlertDialog.Builder
{
	public CzzDialog(Context context, int title, int message, int pos)
	{
		super(context);
		setTitle(title);
		setMessage(message);
		setPositiveButton(pos, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				doPositive();
			}
		});
	}
	
	public CzzDialog(Context context, String title, String message, String pos)
	{
		super(context);
		setTitle(title);
		setMessage(message);
		setPositiveButton(pos, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				doPositive();
			}
		});
	}

	/**
	 * The negative button runs no subclass code; it only closes the dialog.
	 */
	public CzzDialog(Context context, int title, int message, int pos, int neg)
	{
		super(context);
		setTitle(title);
		setMessage(message);
		setPositiveButton(pos, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				doPositive();
			}
		});
		setNegativeButton(neg, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
	}

	public CzzDialog(Context context, String title, String message, String pos, String neg)
	{
		super(context);
		setTitle(title);
		setMessage(message);
		setPositiveButton(pos, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				doPositive();
			}
		});
		setNegativeButton(neg, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * Runs on the thread that delivers the dialog click, after the user presses the positive
	 * button.
	 */
	public abstract void doPositive();
}
