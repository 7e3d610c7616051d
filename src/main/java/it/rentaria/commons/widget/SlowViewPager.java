/*
 * A ViewPager whose programmatic smooth page changes always animate for a fixed 600 ms with a
 * decelerating curve. It does this by using reflection to swap ViewPager's private scroller field.
 * init looks up that field once. setCustomScrollerEnabled either installs a
 * ViewPagerCustomScroller and keeps the original, or puts the kept original back. Touch events and
 * non-smooth setCurrentItem calls restore the original, so drags and flings keep the default
 * timing. If the field lookup fails, the pager simply behaves as a plain ViewPager.
 */
package it.rentaria.commons.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;

import java.lang.reflect.Field;

/**
 * Extension of view pager with items slower horizontal scrolling.
 */
public class SlowViewPager extends ViewPager {
    //-------------------------------------------------------
    // Constants
    //-------------------------------------------------------
    private static final int SMOOTH_SCROLL_DURATION_MS = 600;
    //-------------------------------------------------------
    // Member variables
    //-------------------------------------------------------
    private Field mViewPagerScroller;
    /**
     * Original scroller saved while the custom one is installed; null means the field currently
     * holds the original.
     */
    private Object mDefaultPageViewScroller;
    //-------------------------------------------------------
    // Constructor
    //-------------------------------------------------------
    public SlowViewPager(Context context) {
        super(context);
        init();
    }

    public SlowViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    protected void onDetachedFromWindow() {
        mDefaultPageViewScroller = mViewPagerScroller = null;
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Restores the original scroller before the base class handles the touch, so user drags
        // and flings keep their default durations.
        setCustomScrollerEnabled(false);
        return super.onTouchEvent(e);
    }

    @Override
    public void setCurrentItem(int item) {
        setCustomScrollerEnabled(false);
        super.setCurrentItem(item);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        // Installs the custom scroller before the base class starts the animation so the fixed
        // duration applies; false restores the original.
        setCustomScrollerEnabled(smoothScroll);
        super.setCurrentItem(item, smoothScroll);
    }

    //-------------------------------------------------------
    // Private methods
    //-------------------------------------------------------
    private void init() {
        try {
            // If this lookup throws, the error is swallowed and the field stays null, which turns
            // every later swap into a no-op.
            mViewPagerScroller = ViewPager.class.getDeclaredField("mScroller");
            mViewPagerScroller.setAccessible(true);
        } catch (Throwable t) {
        }
    }

    private void setCustomScrollerEnabled(boolean enabled) {
        try {
            if (mViewPagerScroller != null) {
                if (enabled) {
                    // Swaps only once, so repeated smooth calls cannot save the custom scroller as
                    // the original and lose the real one.
                    if (mDefaultPageViewScroller == null) {
                        Object defaultPageViewScroller = mViewPagerScroller.get(this); // default scroller: opaque object
                        Interpolator sInterpolator = new DecelerateInterpolator();
                        mViewPagerScroller.set(this, new ViewPagerCustomScroller(getContext(), sInterpolator));
                        // Saved only after the set succeeds, so a failed set leaves the state
                        // saying the original is still installed.
                        mDefaultPageViewScroller = defaultPageViewScroller;
                    }
                }
                else if (mDefaultPageViewScroller != null) {
                    Object defaultPageViewScroller = mDefaultPageViewScroller;
                    mDefaultPageViewScroller = null;
                    // Clears the saved copy before writing it back, so this restore happens once
                    // per install.
                    mViewPagerScroller.set(this, defaultPageViewScroller);
                }
            }
        } catch (Throwable t) {
            Logger.loge(this, "setCustomScrollerEnabled():%s", StackTraceUtil.printStackTrace(t));
        }
    }
    //-------------------------------------------------------
    // Private class
    //-------------------------------------------------------
    /**
     * Extension of default scrolling helper with change of slide duration.
     */
    private class ViewPagerCustomScroller extends Scroller {
        //-------------------------------------------------------
        // Constructor
        //-------------------------------------------------------
        ViewPagerCustomScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, SMOOTH_SCROLL_DURATION_MS);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Ignores the caller's duration: a one-page or a five-page jump both take 600 ms.
            super.startScroll(startX, startY, dx, dy, SMOOTH_SCROLL_DURATION_MS);
        }
    }

}
