/*
 * Builds a CustomProgressDialog whose indeterminate spinner is tinted with a given color. The
 * private wrapper registers itself as the dialog's show and dismiss listener, tints the bar on
 * show and forwards both events to the caller's listeners. The factories return only the dialog,
 * so the wrapper stays reachable through those listener references.
 */
package it.rentaria.commons.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.widget.ProgressBar;

import it.rentaria.commons.widget.CustomProgressDialog;

public class CustomColorProgressDialog implements DialogInterface.OnShowListener, DialogInterface.OnDismissListener
{
	private final int mColor;
	private ProgressDialog mProgressDialog;
	private DialogInterface.OnShowListener mOnShowListener;
	private DialogInterface.OnDismissListener mOnDismissListener;
	
	public static ProgressDialog createDialog(Activity activity, int color, DialogInterface.OnShowListener showListener, DialogInterface.OnCancelListener cancelListener, DialogInterface.OnDismissListener dismissListener, boolean cancelable)
	{
		return new CustomColorProgressDialog(activity, color, showListener, cancelListener, dismissListener, cancelable).getDialog();
	}
	
	public static ProgressDialog createDialog(Activity activity, int color, boolean cancelable)
	{
		return new CustomColorProgressDialog(activity, color, null, null, null, cancelable).getDialog();
	}
	
	private CustomColorProgressDialog(Activity activity, int color, DialogInterface.OnShowListener showListener, DialogInterface.OnCancelListener cancelListener, DialogInterface.OnDismissListener dismissListener, boolean cancelable)
	{
		mColor = color;
		mProgressDialog = new CustomProgressDialog(activity, cancelable);
		mOnShowListener = showListener;
		mOnDismissListener = dismissListener;
		mProgressDialog.setOnShowListener(this);
		mProgressDialog.setOnDismissListener(this);
		// Cancel events need no wrapper logic, so the caller's listener goes straight onto the
		// dialog, and a null one is simply not set.
		if (cancelListener != null)
			mProgressDialog.setOnCancelListener(cancelListener);
	}
	
	private ProgressDialog getDialog()
	{
		return mProgressDialog;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		// Dialog should not be null here, anyway TRY CATCH to avoid a crash...
		try
		{
			if (mOnDismissListener != null)
				mOnDismissListener.onDismiss(dialog);
		}
		catch (Throwable e)
		{
		}

		// After these references are dropped, a later show of the same dialog forwards nothing and
		// skips the tint, because findViewById on the null field throws into the catch.
		mProgressDialog = null;
		mOnShowListener = null;
		mOnDismissListener = null;
	}

	@Override
	public void onShow(DialogInterface dialog)
	{
		try
		{
			// The cast holds because the constructor always creates a CustomProgressDialog.
			// SRC_ATOP replaces the drawable's colors with mColor while keeping its shape.
			CustomProgressDialog customProgressDialog = (CustomProgressDialog) dialog;
			customProgressDialog.setDefaultProgressBarVisible(true);
			ProgressBar pb = (ProgressBar)mProgressDialog.findViewById(android.R.id.progress);
			if (pb != null)
				pb.getIndeterminateDrawable().setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
		}
		catch (Throwable e)
		{
		}
		
		try
		{
			// The inner catch logs a failing caller listener; the outer one swallows anything the
			// logging itself throws.
			try
			{
				if (mOnShowListener != null)
					mOnShowListener.onShow(dialog);
			}
			catch (Throwable e)
			{
				Logger.loge(this, "onShow():%s", StackTraceUtil.printStackTrace(e));
			}
		}
		catch (Throwable e)
		{
		}
	}
}
