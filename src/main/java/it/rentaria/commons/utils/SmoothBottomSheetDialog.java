/*
 * Wraps a content view in a bottom sheet whose behavior is driven directly. show forces the
 * expanded state, and dismiss animates the sheet to hidden so a state callback can finish the real
 * dialog dismissal. isVisible treats hidden and collapsed as closed, and every other state as
 * open.
 */
package it.rentaria.commons.utils;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

/*
 * Bottom sheet dialog that opens fully expanded and, when dismissed,
 * first hides the sheet and then dismisses the dialog.
 */
public class SmoothBottomSheetDialog extends BottomSheetDialog
{
    private final BottomSheetBehavior<?> mBottomSheetBehavior;
    
    public SmoothBottomSheetDialog(Context pContext, View pContentView)
    {
        super(pContext);
        
        setContentView(pContentView);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
    
        // Must follow setContentView, which places the content view inside the sheet container
        // that carries the behavior.
        mBottomSheetBehavior = BottomSheetBehavior.from((View) pContentView.getParent());
    
        // Hiding goes straight to STATE_HIDDEN instead of stopping at collapsed.
        mBottomSheetBehavior.setSkipCollapsed(true);
        
    
        // Dismiss the dialog once the sheet is collapsed or hidden
        mBottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback()
        {
            @Override
            public void onStateChanged(@NonNull View view, int newState)
            {
                // Calls forceDismiss, not dismiss, because dismiss would only set STATE_HIDDEN
                // again instead of closing the dialog.
                if(!SmoothBottomSheetDialog.this.isVisible()) forceDismiss();
            }
        
            @Override
            public void onSlide(@NonNull View view, float v)
            {
        
            }
        });
    }
    
    @Override
    public void dismiss()
    {
        // An open sheet is only animated to hidden here; the callback closes the dialog once it
        // gets there.
        if(isVisible())
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        else
            forceDismiss();
    }
    
    private void forceDismiss()
    {
        try
        {
            super.dismiss();
        }
        catch(Throwable e) { }
    }
    
    @Override
    public void onBackPressed()
    {
        // Hide the sheet before the default back handling
        dismiss();
    
        super.onBackPressed();
    }
    
    @Override
    public void show()
    {
        super.show();
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }
    
    private boolean isVisible()
    {
        int state = mBottomSheetBehavior.getState();
        return state != BottomSheetBehavior.STATE_HIDDEN && state != BottomSheetBehavior.STATE_COLLAPSED;
    }
}
