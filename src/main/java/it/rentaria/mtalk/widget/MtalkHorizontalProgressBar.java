/*
 * Configures a horizontal progress bar entirely through constants. Each override hands one fixed
 * setting to HorizontalProgressBarBase, and the four constructors pass their arguments straight to
 * it. The settings cover start, stop and main speeds, stroke and separator widths in dp, colour,
 * mirror and reverse flags, and the section count. This class reads no value from XML attributes,
 * so changing the look or the animation means editing a constant here.
 */
package it.rentaria.mtalk.widget;

import android.content.Context;
import android.util.AttributeSet;

import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.widget.HorizontalProgressBarBase;
import it.rentaria.mtalk.R;

public class MtalkHorizontalProgressBar extends HorizontalProgressBarBase {
   private static final float PROGRESSIVE_START_SPEED = 2.0f;
   private static final boolean PROGRESSIVE_START = true;
   /**
    * Returned by getStrokeWidthDp, so it sets the stroke width in dp, not a separate height.
    */
   private static final int PROGRESS_BAR_HEIGTH_DP = 3;
   private static final int COLOR_RES_ID = R.color.mtalk_red;
   private static final float SPEED = 1.5f;
   /**
    * Returned by getSeparatorLengtDp as the gap length in dp between sections.
    */
   private static final int SEPARATOR_WIDTH_DP = 3;
   private static final boolean MIRROR = false;
   private static final boolean REVERSED = false;
   private static final float PROGRESSIVE_STOP_SPEED = 3.0f;
   private static final int SECTIONS_COUNT = 4;   

   public MtalkHorizontalProgressBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
      super(context, attrs, defStyleAttr, defStyleRes);
   }

   public MtalkHorizontalProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
   }

   public MtalkHorizontalProgressBar(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public MtalkHorizontalProgressBar(Context context) {
      super(context);
   }

   @Override
   protected float getProgressiveStartSpeed() {
      return PROGRESSIVE_START_SPEED;
   }

   @Override
   protected boolean getProgressiveStart() {
      return PROGRESSIVE_START;
   }

   @Override
   protected int getStrokeWidthDp() {
      return PROGRESS_BAR_HEIGTH_DP;
   }

   @Override
   protected int getColor() {
      // The colour resource is resolved through CommonUtils.getColor on every call rather than
      // stored in a field.
      return CommonUtils.getColor(COLOR_RES_ID);
   }

   @Override
   protected float getSpeed() {
      return SPEED;
   }

   @Override
   protected int getSeparatorLengtDp() {
      return SEPARATOR_WIDTH_DP;
   }

   @Override
   protected boolean getMirrorMode() {
      return MIRROR;
   }

   @Override
   protected boolean getReversed() {
      return REVERSED;
   }

   @Override
   protected float getProgressiveStopSpeed() {
      return PROGRESSIVE_STOP_SPEED;
   }

   @Override
   protected int getSectionsCount() {
      return SECTIONS_COUNT;
   }   
   
   
}
