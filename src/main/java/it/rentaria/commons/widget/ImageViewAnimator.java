/*
 * Cycles an ImageView through a table of frames, each frame showing one drawable for its own
 * delay. start() stores the view and table and shows the first frame; each frame posts mTask,
 * which shows the next one, until stop() removes the pending task and restores frame 0. Both
 * public calls throw unless made on the main thread.
 */
package it.rentaria.commons.widget;

import android.widget.ImageView;

import it.rentaria.commons.Application;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.Logger;

public class ImageViewAnimator {

	// One row per frame:
	// frame[0]: resourceId of the image to show
	// frame[1]: duration in millis
	// The first row must have an even, non-zero length.
	private int[][] mAnimationData;
	
	private int mDataIndex;
	
	private ImageView mImageView;
	
	private final Runnable mTask = new Runnable() {
		@Override
		public void run() {
			setNextImageAndSchedule();
		}
	};
	
	public void stop() throws Throwable {
		if (!CommonUtils.isCurrentThreadMain()) throw new IllegalAccessException("Unable to call stop() out of main thread");
		
		Application.getInstance().getMainThreadHandler().removeCallbacks(mTask);
		if (mImageView != null && mAnimationData != null) {
			mImageView.setImageResource(mAnimationData[0][0]);
			Logger.logd(this, "stop()");
		}
		mImageView = null;
		mAnimationData = null;
		// -1 marks no running animation, and setNextImageAndSchedule() does nothing while it
		// holds.
		mDataIndex = -1;
	}
	
	public void start(ImageView imageView, int[][] animationData) throws Throwable {
		if (!CommonUtils.isCurrentThreadMain()) throw new IllegalAccessException("Unable to call start() out of main thread");
		
		stop();
		// Only the first row's length is checked. A single-row table shows its image without
		// scheduling anything.
		if (imageView != null && animationData != null && animationData.length > 0 && animationData[0].length > 0 && animationData[0].length % 2 == 0) {
			if (animationData.length == 1) {
				// Set static image (no frame-number mumbo-jumbo)
				imageView.setImageResource(animationData[0][0]);
			} else {
				Logger.logd(this, "start()");
				mImageView = imageView;
				mAnimationData = animationData;
				mDataIndex = 0;
				
				setNextImageAndSchedule();
			}
		}
	}
	
	private void setNextImageAndSchedule() {
		if (mDataIndex >= 0) {
			mImageView.setImageResource(mAnimationData[mDataIndex][0]);
			Application.getInstance().getMainThreadHandler().postDelayed(mTask, mAnimationData[mDataIndex][1]);
			// The index wraps after the last row, so three rows run 0, 1, 2, 0, and so on.
			mDataIndex = (mDataIndex + 1) % mAnimationData.length;
		}
	}
	
}
