/*
 * Custom alert dialog built from the mtalk_alert_dialog layout. init() inflates the layout,
 * applies fonts and hides the header title, header image, progress bar, neutral button and
 * checkbox until their setters reveal them. Each of the three buttons routes to onClick, which
 * records the checkbox state, calls that button's listener and then dismisses. Callers set labels,
 * colours and optional parts before show(), which adjusts margins when only one button is visible.
 * dismiss() drops all listeners, so later clicks reach none of them.
 */
package it.rentaria.mtalk.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.FontsCache;
import it.rentaria.mtalk.R;

import java.util.ArrayList;
import java.util.List;

public class MtalkAlertDialog extends Dialog implements View.OnClickListener
{
	/**
	 * Passed as the which argument to the listeners. They are 0, 1 and 2, not the
	 * DialogInterface.BUTTON_* values.
	 */
	private static final int ID_BUTTON_CANCEL=2;
	private static final int ID_BUTTON_NEUTRAL=1;
	private static final int ID_BUTTON_OK=0;

    private DialogInterface.OnClickListener mOnOkListener;
    private DialogInterface.OnClickListener mOnCancelListener;
    private DialogInterface.OnClickListener mOnNeutralListener;
    private ImageView mHeaderImage;
    private TextView mHeaderTitle;
    private TextView mTitle;
    private TextView mTxtMessage;
    private TextView mBtnOk;
    private TextView mBtnCancel;
    private TextView mBtnNeutral;
    private ProgressBar mProgressBar;
    private CheckBox mCheckBox;
    /**
     * Checkbox state captured at the last click on a button that had a listener. It stays null
     * until then, so callers can tell "no such click" apart from "unchecked".
     */
    private Boolean mIsCheckedOnClick=null;
    private boolean mIsProgressDialog=false;
    
    /**
     * Stored for callers only; the dialog never reads it.
     */
    private Object mUserData=null;

    public MtalkAlertDialog(Activity activity, DialogInterface.OnClickListener onOkListener, DialogInterface.OnClickListener onCancelListener)
    {
    	super(activity, R.style.AppTheme_Dialog_Light);

    	init(activity, onOkListener, null, onCancelListener);
    }
    
    public MtalkAlertDialog(Activity activity, DialogInterface.OnClickListener onOkListener, DialogInterface.OnClickListener onNeutralListener, DialogInterface.OnClickListener onCancelListener)
    {
    	super(activity, R.style.AppTheme_Dialog_Light);

    	init(activity, onOkListener, onNeutralListener, onCancelListener);
    }
    
	/**
	 * Shared by both constructors. The two-listener form passes a null neutral listener, so that
	 * button would only dismiss if shown.
	 */
	private void init(Activity activity, DialogInterface.OnClickListener onOkListener, DialogInterface.OnClickListener onNeutralListener, DialogInterface.OnClickListener onCancelListener)
	{
		Typeface tfRegular=FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_REGULAR, activity);
		Typeface tfMedium=FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_MEDIUM, activity);

		mOnOkListener=onOkListener;
        mOnCancelListener=onCancelListener;
        mOnNeutralListener=onNeutralListener;
		
		View view=View.inflate(activity, R.layout.mtalk_alert_dialog, null);
		setContentView(view);
		
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		CommonUtils.setDialogLayoutParams(activity, R.dimen.dialog_border_size, lp);
		view.setLayoutParams(lp);
		
        mTitle=view.findViewById(R.id.dialog_title);
        mTitle.setTypeface(tfMedium);
        
        mHeaderTitle=view.findViewById(R.id.dialog_header_title);
        mHeaderTitle.setTypeface(tfMedium);
        mHeaderTitle.setVisibility(View.GONE);
        
        mHeaderImage=view.findViewById(R.id.dialog_header_image);
        mHeaderImage.setVisibility(View.GONE);
        
        mTxtMessage=view.findViewById(R.id.dialog_message);
        mTxtMessage.setTypeface(tfRegular);
        // LinkMovementMethod makes links in a spanned message clickable.
        mTxtMessage.setMovementMethod(LinkMovementMethod.getInstance());
        
        mProgressBar=view.findViewById(R.id.dialog_progressbar);
        mProgressBar.setVisibility(View.GONE);
        
        mBtnCancel=view.findViewById(R.id.dialog_button_cancel);
        mBtnCancel.setTypeface(tfMedium);
        mBtnNeutral=view.findViewById(R.id.dialog_button_neutral);
        mBtnNeutral.setTypeface(tfMedium);
        mBtnNeutral.setVisibility(View.GONE);
        mBtnOk=view.findViewById(R.id.dialog_button_ok);
        mBtnOk.setTypeface(tfMedium);
        
        mCheckBox=view.findViewById(R.id.checkBox);
        mCheckBox.setTypeface(tfRegular);
        mCheckBox.setVisibility(View.GONE);
        
        mBtnCancel.setOnClickListener(this);
        mBtnOk.setOnClickListener(this);
        mBtnNeutral.setOnClickListener(this);
	}

	/**
	 * Both overloads update the window title and the in-layout title view, so hideTitle() clears
	 * both.
	 */
	@Override
	public void setTitle(CharSequence title)
	{
		super.setTitle(title);
		
		mTitle.setText(title);
	}
	
	@Override
	public void setTitle(int id)
	{
		super.setTitle(id);

		mTitle.setText(id);
	}
	
	@Override
	public void dismiss()
	{
		// A failure in super.dismiss() is ignored, and the listeners are still cleared, so no
		// later click reaches them.
		try
		{
			super.dismiss();
		}
		catch(Throwable ignore)
		{
			/* NOP */
		}

		mOnCancelListener=null;
		mOnOkListener=null;
		mOnNeutralListener=null;
	}
	
    @Override
    public void onClick(View view)
    {
        // Every branch follows the same steps. The checkbox state is captured only when that
        // button has a listener. A listener exception is swallowed, and the dialog closes either
        // way.
        switch (view.getId())
        {
            case R.id.dialog_button_cancel:
            {
            	try
            	{
	    			if (mOnCancelListener != null)
	    			{
	    				mIsCheckedOnClick=mCheckBox.isChecked();
	    				mOnCancelListener.onClick(this, ID_BUTTON_CANCEL);
	    			}
            	}
            	catch(Throwable ignore)
            	{
            		/* NOP */
            	}
               	doDismiss();
                break;
            }

            case R.id.dialog_button_neutral:
            {
            	try
            	{
	    			if (mOnNeutralListener != null)
	    			{
	    				mIsCheckedOnClick=mCheckBox.isChecked();
	    				mOnNeutralListener.onClick(this, ID_BUTTON_NEUTRAL);
	    			}
            	}
            	catch(Throwable ignore)
            	{
            		/* NOP */
            	}
               	doDismiss();
                break;
            }

            case R.id.dialog_button_ok:
        	{
            	try
            	{
	    			if (mOnOkListener != null)
	    			{
	    				mIsCheckedOnClick=mCheckBox.isChecked();
	    				mOnOkListener.onClick(this, ID_BUTTON_OK);
	    			}
            	}
            	catch(Throwable ignore)
            	{
            		/* NOP */
            	}
               	doDismiss();
                break;
        	}
        }
    }
    
    private void doDismiss()
    {
    	try
    	{
    		dismiss();
    	}
    	catch(Throwable ignore)
    	{
    		/* NOP */
    	}
    }

    /**
     * Checks only each button's own visibility. hideButtons() hides the enclosing button_layout
     * but leaves the buttons VISIBLE, so they are still counted.
     */
    private List<TextView> getVisibleuttons()
    {
    	List<TextView> ret=new ArrayList<>();
    	
    	if (mBtnCancel.getVisibility()==View.VISIBLE)
    		ret.add(mBtnCancel);
    	
    	if (mBtnNeutral.getVisibility()==View.VISIBLE)
    		ret.add(mBtnNeutral);
    	
    	if (mBtnOk.getVisibility()==View.VISIBLE)
    		ret.add(mBtnOk);
    	
    	return ret;
    }
    
    @Override
    public void show()
    {
    	// Both side margins of the lone button come from its parent's right margin. For example, a
    	// parent right margin of 16 gives the button 16 on the left and 16 on the right.
    	List<TextView> al=getVisibleuttons();
    	if (al.size()==1)
    	{
    		// a single button gets symmetric side margins
    		View v=al.get(0);
    		ViewGroup p=(ViewGroup)v.getParent();
    		ViewGroup.MarginLayoutParams lp=(ViewGroup.MarginLayoutParams)p.getLayoutParams();
    		CommonUtils.setViewLayoutMarginLeftRight(v, lp.rightMargin, lp.rightMargin);
    	}
    		
    	super.show();
    }
    
    public void setMessage(CharSequence message)
    {
        mTxtMessage.setText(message);
    }

    public void setMessage(int id)
    {
        mTxtMessage.setText(id);
    }

    /**
     * Also marks the dialog for isProgressDialog(); no method here hides the bar again.
     */
    public void showProgressBar()
    {
        mProgressBar.setVisibility(View.VISIBLE);
        mIsProgressDialog=true;
    }

    /**
     * Hides the whole button row, whatever the single buttons' visibility.
     */
    public void hideButtons()
    {
    	View v=findViewById(R.id.button_layout);
    	v.setVisibility(View.GONE);
    }

    public void hideCancelButton()
    {
    	mBtnCancel.setVisibility(View.GONE);
    }

    public void showNeutralButton()
    {
    	mBtnNeutral.setVisibility(View.VISIBLE);
    }
    
    public void setCancelButtonLabel(CharSequence label)
    {
    	mBtnCancel.setText(label);
    }

    public void setCancelButtonLabel(int id)
    {
    	mBtnCancel.setText(id);
    }
    
    public void setCancelButtonTextColor(int color)
    {
    	mBtnCancel.setTextColor(color);
    }
    
    public void setNeutralButtonLabel(CharSequence label)
    {
    	mBtnNeutral.setText(label);
    }

    public void setNeutralButtonLabel(int id)
    {
    	mBtnNeutral.setText(id);
    }
    
    public void setNeutralButtonTextColor(int color)
    {
    	mBtnNeutral.setTextColor(color);
    }
        
    public void setOkButtonLabel(CharSequence label)
    {
    	mBtnOk.setText(label);
    }
    
    /**
     * Lets the OK label shrink uniformly in 1 sp steps, from its current size down to
     * min_text_size. Call this after the label's size is final, since the current size becomes the
     * maximum.
     */
    public void setOkButtonAutoSizeText()
    {
    	int minSize= CommonUtils.getDimensionInSp(getContext(), R.dimen.min_text_size);
    	
    	TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration
    	(
    		mBtnOk,
			minSize,
			CommonUtils.getTextViewTextSizeSp(mBtnOk),
    		1,
			TypedValue.COMPLEX_UNIT_SP
		);
    }
    
    public void setOkButtonLabel(int id)
    {
    	mBtnOk.setText(id);
    }
    
    public void setOkButtonTextColor(int color)
    {
    	mBtnOk.setTextColor(color);
    }
    
    /**
     * The header title and image start hidden in init; setting either one reveals it.
     */
    public void setHeaderTitle(CharSequence title)
    {
    	mHeaderTitle.setText(title);
    	mHeaderTitle.setVisibility(View.VISIBLE);
    }
    
    public void hideHeaderTitle()
    {
    	mHeaderTitle.setVisibility(View.GONE);
    }
    
    public void setHeaderImage(int resId)
    {
    	mHeaderImage.setImageResource(resId);
    	mHeaderImage.setVisibility(View.VISIBLE);
    }
    
    public void hideHeaderImage()
    {
    	mHeaderImage.setVisibility(View.GONE);
    }
    
    /**
     * The text overloads set visibility and checked state first, then the label.
     */
    public void showCheckBox(boolean isChecked)
    {
    	mCheckBox.setVisibility(View.VISIBLE);
    	mCheckBox.setChecked(isChecked);
    }
    
    public void showCheckBox(boolean isChecked, CharSequence text)
    {
    	showCheckBox(isChecked);
    	mCheckBox.setText(text);
    }
    
    public void showCheckBox(boolean isChecked, int textRes)
    {
    	showCheckBox(isChecked);
    	mCheckBox.setText(textRes);
    }
    
    public Boolean isCheckedOnClick()
    {
    	return mIsCheckedOnClick;
    }
    
    public boolean isProgressDialog()
    {
    	return mIsProgressDialog;
    }
    
    public void setUserData(Object userData)
    {
    	mUserData=userData;
    }
    
    public Object getUserData()
    {
    	return mUserData;
    }
    
    /**
     * Clears both titles through setTitle(null) before hiding the in-layout view.
     */
    public void hideTitle()
    {
    	setTitle(null);
    	mTitle.setVisibility(View.GONE);
    }
}
