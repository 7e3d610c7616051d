package it.rentaria.commons.widget;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import it.rentaria.commons.utils.CommonUtils;

/* TextView that scales its text size to fit its width,
 * never growing beyond the target text size */
public class AutoWidthFitTextView extends AppCompatTextView
{
	private float	mTargetTextSize;
	/**
	 * True until the first pre-draw resize, which is needed because there is no layout during
	 * construction.
	 */
	private boolean mRunOnceFlag;
	
	public AutoWidthFitTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}
	
	public AutoWidthFitTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public AutoWidthFitTextView(Context context)
	{
		super(context);
		init();
	}
	
	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after)
	{
		super.onTextChanged(text, start, before, after);
		resizeTextToFit(text);
	}

	@Override
	public boolean onPreDraw()
	{
		/* we need at least once to start as view starts with default text values) */
		if (mRunOnceFlag)
		{
			resizeTextToFit(getText());
			mRunOnceFlag = false;
		}
		return super.onPreDraw();
	}

	public void setTargetTextSize(float textSize)
	{
		mTargetTextSize = textSize;
	}

	private void init()
	{
		setEllipsize(null);
		// The default target is the initial text size in pixels, so the text never grows beyond
		// its styled size.
		mTargetTextSize  = getTextSize();
		mRunOnceFlag	 = true;
	}
	
	private void resizeTextToFit(CharSequence text)
	{
		try
		{
			/* check if layout is present */
			Layout layout = getLayout();	
			// Before the first layout nothing happens. onPreDraw retries once.
			if (layout != null && layout.getLineCount() > 0)
			{
				if (CommonUtils.isEmpty(text))
				{
					// Empty text resets the size to the target.
					setTextSize(TypedValue.COMPLEX_UNIT_PX, mTargetTextSize);
					return;
				}
				
				String  stringText   = text.toString();
				// The full view width is used, padding included.
				int		maxWidth     = getWidth();
				int		actualWidth  = (int)getPaint().measureText(stringText);
				float	currentSize  = getTextSize();
				if (actualWidth != maxWidth)
				{
					// Grows 1px per step while the text fits, and always stays below the target.
					// For example, with size 20 and target 24, it tries 21, 22 and 23, then
					// returns at 24 and keeps 23.
					if (actualWidth < maxWidth)
					{
						/* text shorter than preferred */
						float	prevSize;
						do
						{
							prevSize = currentSize;
							if (++currentSize < mTargetTextSize)
								setTextSize(TypedValue.COMPLEX_UNIT_PX, currentSize);
							else
								return;
						}
						while ((int)getPaint().measureText(stringText) <= maxWidth);
						/* too wide now so we have to restore previous size */
						setTextSize(TypedValue.COMPLEX_UNIT_PX, prevSize);
					}
					else
					{
						/* text is longer than preferred */
						do
						{
							// Shrinks 1px per step until the text fits. If the size reaches -1 the
							// loop stops, so the last size set is 0.
							currentSize--;
							if (currentSize < 0) // avoid minus!
								break;
							setTextSize(TypedValue.COMPLEX_UNIT_PX, currentSize);
							actualWidth = (int)getPaint().measureText(stringText);
						}
						while (actualWidth > maxWidth);
					}
				}
			}
		}
		catch (Exception e) { /* do nothing */ }
	}		
}
