/*
 * Offers each key event to an optional listener before the input method sees it. The listener can
 * consume the event or leave it to the default handling.
 */
package it.rentaria.commons.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class PreImeListenerEditText extends AppCompatEditText {

	private PreImeListener mPreImeListener;

	public PreImeListenerEditText(Context context) {
		super(context);
	}

	public PreImeListenerEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    public PreImeListenerEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
    }

	public void setPreImeListener(PreImeListener listener) {
		mPreImeListener = listener;
	}
	
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		try {
			// If the listener returns true, the key is consumed. A false return, no listener or a
			// thrown exception falls through to the default handling.
			if (mPreImeListener != null && mPreImeListener.onKeyPreIme(keyCode, event)) return true;
		} catch (Throwable t) {
			// Ignore it!
		}
		return super.onKeyPreIme(keyCode, event);
	}
	
	public static interface PreImeListener {
		
		/**
		 * Return true to mark the key handled, so super.onKeyPreIme() is skipped.
		 */
		public boolean onKeyPreIme(int keyCde, KeyEvent event);
		
	}

}
