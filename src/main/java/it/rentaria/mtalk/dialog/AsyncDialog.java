/*
 * Shows an info or progress dialog after a delay, on the main looper of the first context passed
 * to show(). show() posts an AsyncDialog runnable to a shared static Handler. When run() has an
 * Activity context, it builds and shows the dialog at once. With any other context, run() puts the
 * DialogInfo in a static queue and starts AsyncDialogActivity, passing the info's identity hash as
 * an extra. createDialog(Activity, int) takes the queued info back by that hash and builds an
 * MtalkAlertDialog from it.
 */
package it.rentaria.mtalk.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.util.Pair;

import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.activity.AsyncDialogActivity;

import java.util.ArrayList;

public class AsyncDialog implements Runnable
{
	/**
	 * Intent extra key that carries System.identityHashCode of the queued DialogInfo;
	 * createDialog(Activity, int) expects that number back.
	 */
	public static final String DIALOG_INSTANCE = "identityHashCode";

	public enum DialogType
	{
		INFO_DIALOG, PROGRESS_DIALOG
	}
	
	/**
	 * Describes one dialog: each button is a (label, listener) pair and may be null. The getters
	 * are private, so only AsyncDialog reads them. The dialog is cancelable by default, and no
	 * checkbox appears until setCheckBoxText gives non-empty text.
	 */
	public static class DialogInfo
	{
		private String mTitle;
		private CharSequence mMessage;
		private DialogType mType;
		private Pair<String,DialogInterface.OnClickListener> mNegativeButton;
		private Pair<String,DialogInterface.OnClickListener> mNeutralButton;
		private Pair<String,DialogInterface.OnClickListener> mPositiveButton;
		private String mCheckBoxText;
		private boolean mIsCancelable;
		
		@SuppressWarnings("unused")
		private DialogInfo()
		{
			mTitle=null;
			mMessage=null;
			mType=null;
			mNegativeButton=null;
			mNeutralButton=null;
			mPositiveButton=null;
			mCheckBoxText=null;
			mIsCancelable=true;
		}
		
		public DialogInfo(String title, CharSequence message, DialogType type, Pair<String,DialogInterface.OnClickListener> negative, Pair<String,DialogInterface.OnClickListener> neutral, Pair<String,DialogInterface.OnClickListener> positive)
		{
			mIsCancelable=true;
			mTitle=title;
			mMessage=message;
			mType=type;
			mNegativeButton=negative;
			mNeutralButton=neutral;
			mPositiveButton=positive;
			mCheckBoxText=null;			
		}
		
		public void setCancelable(boolean flag)
		{
			mIsCancelable=flag;			
		}
		
		private String getTitle()
		{
			return mTitle;
		}
		
		private CharSequence getMessage()
		{
			return mMessage;
		}
		
		private AsyncDialog.DialogType getType()
		{
			return mType;
		}
		
		private Pair<String,DialogInterface.OnClickListener> getNegativeButton()
		{
			return mNegativeButton;
		}
		
		private Pair<String,DialogInterface.OnClickListener> getNeutralButton()
		{
			return mNeutralButton;
		}
		
		private Pair<String,DialogInterface.OnClickListener> getPositiveButton()
		{
			return mPositiveButton;
		}
		
		private String getCheckBoxText()
		{
			return mCheckBoxText;
		}
		
		private boolean isCancelable()
		{
			return mIsCancelable;
		}
		
		public void setCheckBoxText(String text)
		{
			mCheckBoxText=text;
		}
	}
	
	/**
	 * Shared by all instances; created lazily in run(), and getQueuedDialogInfo removes entries
	 * from it one at a time.
	 */
	private static ArrayList<DialogInfo> mDialogsQueue=null;
	
	private Context mContext;
	private DialogInfo mDialogInfo;
	/**
	 * Built once from the first context given to show() and reused for every later post.
	 */
	private static Handler mAsynchCmdQueue=null;

	
	private AsyncDialog()
	{
		super();
		
		mContext=null;
		mDialogInfo=null;
	}
	
	private AsyncDialog(Context context, DialogInfo dialogInfo)
	{
		super();
		
		mContext=context;
		mDialogInfo=dialogInfo;
	}
	
	/**
	 * Any exception is logged, not rethrown. Both fields are cleared afterwards, so the spent
	 * runnable keeps no reference to the context or the info.
	 */
	@Override
	public void run()
	{
		try
		{
			if (mContext instanceof Activity)
			{
				Logger.logd(this, "run():within Activity context=>showing dialog");
				createDialog((Activity)mContext, mDialogInfo).show();
			}
			else
			{
				// The identity hash is the only link between the intent and the queued entry.
				int hash=System.identityHashCode(mDialogInfo);
				Logger.logd(this, "run():outside Activity context=>launching AsyncDialogActivity for dialogInstance=" + hash);
				
				if (mDialogsQueue==null)
					mDialogsQueue=new ArrayList<>(1);
				
				mDialogsQueue.add(mDialogInfo);
				
				Intent intent = new Intent(mContext, AsyncDialogActivity.class);
				intent.putExtra(DIALOG_INSTANCE, hash);

				CommonUtils.startActivity(mContext, intent);
			}
		}
		catch (Exception ex)
		{
		    Logger.loge(this, "run():%s", StackTraceUtil.printStackTrace(ex));
		}
		
		mContext=null;
		mDialogInfo=null;
	}

	/**
	 * Linear search for the first queued info whose identity hash equals hash. The match is
	 * removed, so a queued dialog can be fetched only once. Returns null when the queue was never
	 * created or nothing matches.
	 */
	private static DialogInfo getQueuedDialogInfo(int hash)
	{
		DialogInfo ret=null;
		if (mDialogsQueue!=null)
		{
			Logger.logd(null, "AsyncDialog.getQueuedDialog():mDialogsQueue has size(%d)", mDialogsQueue.size());

			for (int i=0; i<mDialogsQueue.size(); i++)
			{
				DialogInfo d=mDialogsQueue.get(i);
				if (System.identityHashCode(d)==hash)
				{
					mDialogsQueue.remove(i);
					ret=d;
					break;
				}
			}
		}
		else
			Logger.loge(null, "AsyncDialog.getQueuedDialog():mDialogsQueue is null");
		
		return ret;
	}
	
	/**
	 * Errors here, such as a null context on first use, are only logged, so the caller never sees
	 * a failure.
	 */
	public static void show(Context context, DialogInfo dialogInfo, int delayMillis)
	{
		try
		{
			Logger.logd(null, "AsyncDialog.show():dialogInfo:isNull(%b)", dialogInfo==null);
			
			if (mAsynchCmdQueue==null)
				mAsynchCmdQueue=new Handler(context.getMainLooper());

			mAsynchCmdQueue.postDelayed(new AsyncDialog(context, dialogInfo), delayMillis);
		}
		catch(Exception ex)
		{
		    Logger.loge(null, "AsyncDialog.show():%s", StackTraceUtil.printStackTrace(ex));
		}
	}
	
	/**
	 * Returns null when the type is neither INFO_DIALOG nor PROGRESS_DIALOG, which here means a
	 * null type.
	 */
	public static Dialog createDialog(Activity activity, DialogInfo dialogInfo)
	{
		Dialog ret=null;
		
		Pair<String,DialogInterface.OnClickListener> negative=dialogInfo.getNegativeButton();
		Pair<String,DialogInterface.OnClickListener> neutral=dialogInfo.getNeutralButton();
		Pair<String,DialogInterface.OnClickListener> positive=dialogInfo.getPositiveButton();
		
		if (dialogInfo.getType()==DialogType.INFO_DIALOG || dialogInfo.getType()==DialogType.PROGRESS_DIALOG)
		{
			if (negative==null || neutral==null || positive==null)
			{
				// When any button is missing, the pairs are folded onto OK and Cancel. Neutral
				// fills the OK slot if positive is missing, otherwise the Cancel slot if negative
				// is missing, never both. Only neutral N given: iPositive=N and iNegative stays
				// null, so Cancel is hidden. Positive P plus neutral N: iPositive=P and
				// iNegative=N.
				Pair<String,DialogInterface.OnClickListener> iPositive=positive;
				Pair<String,DialogInterface.OnClickListener> iNegative=negative;
					
				if (iPositive==null)
					iPositive=neutral;

				if (iNegative==null)
				{
					if (iPositive==neutral)
						iNegative=null;
					else
						iNegative=neutral;
				}
				
				MtalkAlertDialog dialog = new MtalkAlertDialog(activity, iPositive!=null?iPositive.second:null, iNegative!=null?iNegative.second:null);
				dialog.setMessage(dialogInfo.getMessage());
				dialog.setCancelable(dialogInfo.isCancelable());
				
				if (iPositive!=null)
					dialog.setOkButtonLabel(iPositive.first);
				
				if (iNegative==null)
					dialog.hideCancelButton();
				else
					dialog.setCancelButtonLabel(iNegative.first);
					
				if (dialogInfo.getType()==DialogType.PROGRESS_DIALOG)
				{
					dialog.showProgressBar();
					
					// A progress dialog with no buttons loses its whole button row and can't be
					// cancelled, so it stays up until code dismisses it.
					if (iPositive==null && iNegative==null)
					{
						dialog.hideButtons();
						dialog.setCancelable(false);
					}
				}
					
				if (CommonUtils.isNotEmpty(dialogInfo.getCheckBoxText()))
					dialog.showCheckBox(false, dialogInfo.getCheckBoxText());

				ret=dialog;
			}
			else
			{
				// All three pairs are present here. The neutral button must be shown explicitly
				// because MtalkAlertDialog.init hides it.
				MtalkAlertDialog dialog = new MtalkAlertDialog(activity, positive.second, neutral.second, negative.second);
				dialog.setMessage(dialogInfo.getMessage());
				dialog.setOkButtonLabel(positive.first);
				dialog.setNeutralButtonLabel(neutral.first);
				dialog.setCancelButtonLabel(negative.first);
				dialog.showNeutralButton();
				dialog.setCancelable(dialogInfo.isCancelable());
				
				if (dialogInfo.getType()==DialogType.PROGRESS_DIALOG)
					dialog.showProgressBar();

				if (CommonUtils.isNotEmpty(dialogInfo.getCheckBoxText()))
					dialog.showCheckBox(false, dialogInfo.getCheckBoxText());

				ret=dialog;
			}
		}
		
		return ret;
	}
	
	public static Dialog createDialog(Activity activity, int dialogInstance)
	{
		Dialog ret=null;
		
		DialogInfo inq=getQueuedDialogInfo(dialogInstance);
		if (inq!=null)
			ret=createDialog(activity, inq);
		else
			Logger.loge(null, "AsyncDialog.createDialog():getQueuedDialog return null");
		
		return ret;
	}
}
