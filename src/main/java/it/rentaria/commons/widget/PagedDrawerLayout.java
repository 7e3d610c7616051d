package it.rentaria.commons.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;

/**
 * The layout listens to itself so that mDrawerOpened follows the drawer's open state.
 */
public class PagedDrawerLayout extends DrawerLayout implements DrawerLayout.DrawerListener {
	
	private boolean mDrawerOpened = false;
	
	private boolean mDragInProgress = false;
	
	private boolean mForwardTouchEvents = false;
	
	private Rect mHitRect = null;
	
	
	public PagedDrawerLayout(Context context) {
		super(context);
		
		init();
	}
	
	public PagedDrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init();
	}
	
	public PagedDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init();
	}
	
	private void init() {
		addDrawerListener(this);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		try {
			if (mDrawerOpened) {
				// Watch touch events to be able to decide if frame must be forwarded to content (second) view
				
				// If a dragging is already in progress, then don't (re)calculate forward decision
				if (!mDragInProgress) {
					// The target is chosen only at a gesture's start. A drag that leaves the
					// second child keeps going to the same target.
					mForwardTouchEvents = checkTouchEventLocation(ev);
				}
			} else {
				mForwardTouchEvents = false;
			}
			// Only ACTION_UP or ACTION_CANCEL ends a gesture. Any other action marks one in progress.
			if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
				// End of this stream of touch events, so reset the drag-in-progress flag
				if (mDragInProgress) {
					mDragInProgress = false;
				}
			} else {
				// If it's not the end of a stream of touch events, then assume that it's the start.
				// So, if a dragging isn't already in progress, then begin one
				if (!mDragInProgress) {
					mDragInProgress = true;
				}
			}
			
			if (mForwardTouchEvents) {
				// This needs a second child. Any exception, including a missing child, is logged
				// and the event reported unhandled.
				return getChildAt(1).dispatchTouchEvent(ev);
			}
			return super.dispatchTouchEvent(ev);
		} catch (Throwable t) {
			Logger.loge(this, "dispatchTouchEvent():%s", StackTraceUtil.printStackTrace(t));
			return false;
		}
	}
	
	/**
	 * True if touch event lands on the second view of the drawer layout
	 */
	private boolean checkTouchEventLocation(MotionEvent ev) {
		// The rect is computed once and never refreshed, so later layout changes of the second
		// child are ignored.
		if (mHitRect == null) {
			mHitRect = new Rect();
			getChildAt(1).getHitRect(mHitRect);
		}
		return mHitRect.contains((int) ev.getX(), (int) ev.getY());
	}

	@Override
	public void onDrawerSlide(View drawerView, float slideOffset) {
		
	}

	@Override
	public void onDrawerOpened(View drawerView) {
		mDrawerOpened = true;
		Logger.logd(this, "onDrawerOpened()");
	}

	@Override
	public void onDrawerClosed(View drawerView) {
		mDrawerOpened = false;
		Logger.logd(this, "onDrawerClosed()");
	}

	@Override
	public void onDrawerStateChanged(int newState) {
		
	}
	
}
