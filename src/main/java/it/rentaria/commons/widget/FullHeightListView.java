/*
 * Measures the list with an AT_MOST height limit far larger than any screen, so it takes the full
 * height of its rows instead of the height its parent offers.
 */
package it.rentaria.commons.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class FullHeightListView extends ListView {
	
	public FullHeightListView(Context context) {
		super(context);
	}
	
	public FullHeightListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public FullHeightListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Shifting MAX_VALUE right by two keeps the size within the 30 bits a MeasureSpec has for
		// size, since its top two bits hold the mode.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
	
}
