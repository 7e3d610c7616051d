/*
 * Replaces a horizontal ProgressBar's indeterminate drawable with a SmoothProgressDrawable built
 * from the subclass's abstract getters. Every constructor ends in init(), which turns on
 * indeterminate mode and reads each getter once, so later changes in a getter's value are not
 * picked up. Sizes come from the getters in dp and are turned into pixels with the screen density.
 */
package it.rentaria.commons.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import fr.castorflex.android.smoothprogressbar.SmoothProgressDrawable;

/**
 * Indeterminate horizontal bar drawn by a SmoothProgressDrawable. Subclasses give its look through
 * the getters, which run during construction and so must not read the subclass's fields.
 */
public abstract class HorizontalProgressBarBase extends ProgressBar {

    public HorizontalProgressBarBase(Context context) {
        this(context, null);
    }

    public HorizontalProgressBarBase(Context context, AttributeSet attrs) {
        // The one- and two-argument forms default to the platform horizontal progress bar style.
        this(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    public HorizontalProgressBarBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // init runs after the ProgressBar is built, as it needs its resources and context.
        init();
    }

    public HorizontalProgressBarBase(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    protected abstract float getProgressiveStartSpeed();

    protected abstract boolean getProgressiveStart();

    protected abstract int getStrokeWidthDp();

    protected abstract int getColor();

    protected abstract float getSpeed();

    protected abstract int getSeparatorLengtDp();

    protected abstract boolean getMirrorMode();

    protected abstract boolean getReversed();

    protected abstract float getProgressiveStopSpeed();

    protected abstract int getSectionsCount();

    private void init() {
        // Pixels per dp: 2.0 on an xhdpi screen, so 4 dp becomes 8 pixels.
        float density = getResources().getDisplayMetrics().density;
        setIndeterminate(true);
        // Separator length is rounded to whole pixels, while stroke width stays a float: with
        // density 1.5 a 3 dp separator gives 4.5, rounded to 5.
        setIndeterminateDrawable(new SmoothProgressDrawable.Builder(getContext())
                .color(getColor())
                .speed(getSpeed())
                .progressiveStartSpeed(getProgressiveStartSpeed())
                .progressiveStopSpeed(getProgressiveStopSpeed())
                .sectionsCount(getSectionsCount())
                .separatorLength(Math.round(getSeparatorLengtDp() * density))
                .strokeWidth(getStrokeWidthDp() * density)
                .mirrorMode(getMirrorMode())
                .reversed(getReversed())
                .progressiveStart(getProgressiveStart())
                .build());
    }
}
