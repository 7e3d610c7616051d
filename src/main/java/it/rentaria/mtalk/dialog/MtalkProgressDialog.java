/*
 * Creates a dimmed, transparent progress dialog tinted with the app's red color through
 * CustomColorProgressDialog. An instance of this class is registered as its show listener. At
 * creation the window is dimmed and sized to the logo animation dimensions. When the dialog
 * appears, onShow repeats that setup and replaces the content with the logo layout.
 */
package it.rentaria.mtalk.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import it.rentaria.commons.utils.ApiLevel;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.CustomColorProgressDialog;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.R;

public class MtalkProgressDialog implements DialogInterface.OnShowListener {

    public static Dialog createDialog(Activity activity, CharSequence message, DialogInterface.OnCancelListener onCancelListener,
                                      DialogInterface.OnDismissListener onDismissListener) {
        ProgressDialog dialog = CustomColorProgressDialog.createDialog(activity, CommonUtils
                .getColor(R.color.mtalk_red), new MtalkProgressDialog(), onCancelListener, onDismissListener, true);
        dialog.setMessage(message);
        dialog.setCanceledOnTouchOutside(false);
        // Passing false here leaves the content unchanged. The logo layout is only swapped in from
        // onShow, after the dialog is showing.
        setLayout(dialog, false);
        return dialog;
    }

    private static void setLayout(ProgressDialog dialog, boolean addContainer) {
        Window window = dialog.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        if (ApiLevel.supports(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
            // Dims whatever is behind the dialog to 30 percent.
            window.setDimAmount(0.30f);
        }
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Fixes the window size in pixels from the logo animation width and height dimensions.
        window.setLayout(dialog.getContext().getResources().getDimensionPixelSize(R.dimen.logo_animation_width),
                dialog.getContext().getResources().getDimensionPixelSize(R.dimen.logo_animation_height));
        if (addContainer) {
            View logoContainer = LayoutInflater.from(dialog.getContext()).inflate(R.layout.mtalk_progress_dialog, null);
            dialog.setContentView(logoContainer);
        }
    }

    /**
     * Called once the dialog is visible. If anything fails, including the cast to ProgressDialog,
     * the error is logged and the dialog keeps its default content.
     */
    @Override
    public void onShow(DialogInterface dialog) {
        try {
            setLayout((ProgressDialog) dialog, true);
        } catch (Throwable tr) {
            Logger.loge(this, "onShow():%s", StackTraceUtil.printStackTrace(tr));
        }
    }

}
