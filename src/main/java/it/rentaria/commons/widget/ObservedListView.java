/*
 * Records whether a touch gesture is under way by checking each touch event the list receives, and
 * exposes that through isTouching().
 */
package it.rentaria.commons.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import it.rentaria.commons.utils.CommonUtils;

public class ObservedListView extends ListView {

	/**
	 * Starts false, so isTouching() reports no touch until the first event arrives.
	 */
	private boolean mIsTouching = false;

	public ObservedListView(Context context) {
		super(context);
	}

	public ObservedListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ObservedListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public ObservedListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	/**
	 * Reflects only events that reached onTouchEvent(). If later events go elsewhere, the last
	 * value stays in place.
	 */
	public boolean isTouching() {
		return mIsTouching;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Only ACTION_UP and ACTION_CANCEL clear the flag. Every other action, including moves, sets it.
		boolean possiblyTouching = CommonUtils.doesNotEqual(ev.getAction(), MotionEvent.ACTION_UP)
				&& CommonUtils.doesNotEqual(ev.getAction(), MotionEvent.ACTION_CANCEL);
		// The field is written only when the value changes. Every event still goes on to
		// ListView's own handling.
		if (mIsTouching != possiblyTouching) mIsTouching = possiblyTouching;
		return super.onTouchEvent(ev);
	}
	
	@Override
	public boolean performItemClick(View view, int position, long id) {
		// Adds no behaviour and passes the call straight to ListView.
		return super.performItemClick(view, position, id);
	}
	
}
