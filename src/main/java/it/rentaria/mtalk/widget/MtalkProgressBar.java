/*
 * A platform ProgressBar whose indeterminate drawable is tinted with the mtalk_red colour using
 * SRC_ATOP. Every constructor calls init after super, so the tint applies however the view is
 * created.
 */
package it.rentaria.mtalk.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.mtalk.R;

public class MtalkProgressBar extends ProgressBar {

   
   public MtalkProgressBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
      super(context, attrs, defStyleAttr, defStyleRes);
      init();
   }

   public MtalkProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
      init();
   }

   public MtalkProgressBar(Context context, AttributeSet attrs) {
      super(context, attrs);
      init();
   }

   public MtalkProgressBar(Context context) {
      super(context);
      init();
   }   
   
   private void init() {
      // Any Throwable is swallowed, so the bar keeps its default drawable colours if the drawable
      // or colour lookup fails.
      try {
         getIndeterminateDrawable().setColorFilter(CommonUtils.getColor(R.color.mtalk_red), PorterDuff.Mode.SRC_ATOP);
      } catch (Throwable t) {
         
      }
   }

}
