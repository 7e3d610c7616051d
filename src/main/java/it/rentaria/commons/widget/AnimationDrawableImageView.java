/*
 * An ImageView that plays an AnimationDrawable background while it is attached to a window and
 * stops it when detached. The drawable is read once, at construction.
 */
package it.rentaria.commons.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class AnimationDrawableImageView extends AppCompatImageView
{
	private AnimationDrawable mAnimationDrawable;

	public AnimationDrawableImageView(Context context)
	{
		super(context);
		init();
	}

	public AnimationDrawableImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public AnimationDrawableImageView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init()
	{
		// The super constructor has already applied any XML background. A background set after
		// construction is never tracked.
		Drawable drawable = getBackground();
		if (drawable instanceof AnimationDrawable)
			mAnimationDrawable = (AnimationDrawable) drawable;
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Starting here and stopping on detach keeps the animation running only while the view is
		// on screen.
		if (mAnimationDrawable != null)
			mAnimationDrawable.start();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		if (mAnimationDrawable != null)
			mAnimationDrawable.stop();
	}
}
