/*
 * Reports each new horizontal scroll offset to one optional listener before the normal scroll
 * handling runs.
 */
package it.rentaria.commons.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class MonitoredHorizontalScrollView extends HorizontalScrollView {
	
	private HorizontalScrollListener mListener;
	
	public MonitoredHorizontalScrollView(Context context) {
		super(context);
	}
	
	public MonitoredHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MonitoredHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public MonitoredHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// Once the view is detached the listener is gone, so it must be set again if the view is
		// attached later.
		mListener = null;
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// Any exception from the listener is swallowed so that super.onScrollChanged() still runs.
		try {
			if (mListener != null) mListener.onHorizontalScrollChanging(l);
		} catch (Throwable t2) {
			// Discard it!
		}
		
		super.onScrollChanged(l, t, oldl, oldt);
	}
	
	public void setHorizontalScrollListener(HorizontalScrollListener listener) {
		mListener = listener;
	}
	
	public static interface HorizontalScrollListener {
		
		/**
		 * l is the new left scroll offset in pixels, as passed to onScrollChanged().
		 */
		public void onHorizontalScrollChanging(int l);
		
	}
	
}
