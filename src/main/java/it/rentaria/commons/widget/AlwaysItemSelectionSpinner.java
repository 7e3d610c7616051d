/*
 * A Spinner that also calls its item-selected listener when setSelection is given the position
 * that is already selected. It keeps its own reference to the listener and fires that extra call
 * itself. A changed position is left to the normal Spinner notification.
 */
package it.rentaria.commons.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * A Spinner that notifies its listener on setSelection()<br/>
 * even when the requested position is already the selected one
 */
public class AlwaysItemSelectionSpinner extends AppCompatSpinner
{
	/**
	 * This reference is updated by the setOnItemSelectedListener override and is used only for the
	 * repeat-selection call.
	 */
	private OnItemSelectedListener mListenerRef;

	public AlwaysItemSelectionSpinner(Context context)
	{
		super(context);
	}

	public AlwaysItemSelectionSpinner(Context context, int mode)
	{
		super(context, mode);
	}

	public AlwaysItemSelectionSpinner(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public AlwaysItemSelectionSpinner(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public AlwaysItemSelectionSpinner(Context context, AttributeSet attrs, int defStyleAttr, int mode)
	{
		super(context, attrs, defStyleAttr, mode);
	}

	public AlwaysItemSelectionSpinner(Context context, AttributeSet attrs, int defStyleAttr, int mode, Resources.Theme popupTheme)
	{
		super(context, attrs, defStyleAttr, mode, popupTheme);
	}

	@Override
	public void setSelection(int position)
	{
		// Sameness must be checked before super.setSelection, because afterwards the selected
		// position always equals position. For example, with 2 selected, setSelection(2) calls the
		// listener with null parent and view and id 0, so listeners must tolerate nulls;
		// setSelection(3) relies on the framework's own callback.
		boolean sameSelected = position == getSelectedItemPosition();
		super.setSelection(position);
		if (mListenerRef != null && sameSelected)
			mListenerRef.onItemSelected(null/*parent*/, null/*view*/, position, 0/*id*/);
	}

	@Override
	public void setOnItemSelectedListener(OnItemSelectedListener listener)
	{
		super.setOnItemSelectedListener(listener);
		mListenerRef = listener;
	}
}
