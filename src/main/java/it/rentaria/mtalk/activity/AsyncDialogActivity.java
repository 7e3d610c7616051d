/*
 * Hosts a dialog built by AsyncDialog.createDialog from the id passed in the "identityHashCode"
 * extra, with window flags set to show over the lock screen. The last shown dialog is kept in a
 * static field, so static callers can close it through dismiss(). Cancelling or dismissing the
 * dialog finishes the activity, and finish() in turn dismisses the stored dialog.
 * dismissNextProgressDialog either closes a progress dialog that is already showing or flags the
 * next one to be skipped.
 */
package it.rentaria.mtalk.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.activity.base.ActivityCommonBase;
import it.rentaria.mtalk.dialog.AsyncDialog;
import it.rentaria.mtalk.dialog.MtalkAlertDialog;

import java.util.Arrays;

public class AsyncDialogActivity extends ActivityCommonBase implements
		DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
	/**
	 * Shared by all instances, so it holds whichever dialog was shown last.
	 */
	private static Dialog showedDialog;
	/**
	 * Set when a dismissal request arrives before its progress dialog is shown; showDialog
	 * consumes it once.
	 */
	private static boolean skipNextProgressDialog;

	private int mDialogInstance;
	/**
	 * onStart runs again each time the activity returns to the foreground, and this flag keeps the
	 * dialog from being built twice.
	 */
	private boolean mDialogshowed;

	public AsyncDialogActivity() {
		mDialogInstance = -1;
		mDialogshowed = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logi(this, "onCreate()");

		try {
			CommonUtils.setWindowFeatures(this, Arrays.asList(CommonUtils.WindowFeature.DISMISS_KEYGUARD, CommonUtils.WindowFeature.SHOW_WHEN_LOCKED, CommonUtils.WindowFeature.TURN_SCREEN_ON));
			// getting intent data
			mDialogInstance = getIntent().getExtras().getInt("identityHashCode");

			mDialogshowed = false;
		} catch (Exception e) {
			Logger.loge(this, "onCreate():%s", StackTraceUtil.printStackTrace(e));
			this.finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (!mDialogshowed) {
			// show dialog if you haven't already done
			try {
				showDialog();
			} catch (Throwable t) {
				Logger.loge(this, "onStart():%s", StackTraceUtil.printStackTrace(t));
			}
			// Set even when showDialog threw, so a failed dialog is not retried on the next
			// onStart.
			mDialogshowed = true;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Only the stored intent is replaced; mDialogInstance keeps the id read in onCreate.
		setIntent(intent);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		try {
			finish();
		} catch (Throwable t) {
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		try {
			finish();
		} catch (Throwable t) {
		}
	}

	private void showDialog() throws Throwable {
		Logger.logd(this, "showDialog():dialogInstance(%d)", mDialogInstance);

		if (isFinishing()) {
			Logger.logd(this, "showDialog():skipping as activity is finishing");
			this.finish();
			return;
		}

		Dialog dialog = AsyncDialog.createDialog(this, mDialogInstance);
		if (dialog == null) {
			Logger.logd(this, "showDialog():skipping as dialog is null");
			this.finish();
			return;
		}

		if (isProgressDialog(dialog)) {
			if (skipNextProgressDialog) {
				Logger.logd(this, "showDialog():skipping progress dialog as skipNextProgressDialog");
				// The flag is reset, so it skips only a single progress dialog.
				skipNextProgressDialog = false;

				this.finish();
				return;
			}
		}

		dialog.setOnCancelListener(this);
		dialog.setOnDismissListener(this);

		// Stored before show() so that a static dismiss() call can reach it at once.
		showedDialog = dialog;
		dialog.show();
	}

	public static void dismiss() {
		Logger.logd(null, "AsyncDialogActivity::dismiss()");
		try {
			if (showedDialog != null) {
				Logger.logd(null, "AsyncDialogActivity::calling cancel");
				showedDialog.dismiss();
			}
		} catch (Throwable t) {
		}
		// Cleared even if dismissing threw, so a broken dialog is not retried.
		showedDialog = null;
	}

	//dismiss the showed progress dialog, otherwise skip the next progress dialog:
	public static void dismissNextProgressDialog() {
		try {
			// A null or non-progress dialog fails this test and leads to the skip flag being set.
			if (isProgressDialog(showedDialog)) {
				dismiss();

				skipNextProgressDialog = false;
			} else {
				skipNextProgressDialog = true;
			}
		} catch (Throwable t) {
		}
	}

	private static boolean isProgressDialog(Dialog dialog) {
		return (dialog instanceof MtalkAlertDialog) && ((MtalkAlertDialog)dialog).isProgressDialog();
	}

	@Override
	public void onBackPressed() {
		dismiss();
		super.onBackPressed();
	}

	@Override
	public void finish() {
		// The dialog is closed first, so it does not stay attached once the activity window goes
		// away.
		dismiss();
		super.finish();
	}
}
