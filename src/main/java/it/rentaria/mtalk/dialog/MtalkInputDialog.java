/*
 * Builds and shows a modal input dialog that either takes one line of phone-keypad text or offers
 * a list of options from an adapter. buildDialogView inflates the layout and picks which of the
 * two input modes is visible. show wraps that view in an AlertDialog, wires the OK, Cancel and
 * list-row clicks, and routes the outcome to the listener. A choice is first stored through
 * listener.setInput and is only delivered through onInput from the dismiss listener, followed by
 * onDismiss. The activity's navigation bar color is changed while the dialog is up and put back
 * when it is dismissed.
 */
package it.rentaria.mtalk.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import it.rentaria.commons.utils.ApiLevel;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.FontsCache;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.adapter.base.InputDialogAdapterBase;

public class MtalkInputDialog {

    private static final boolean USE_BOTTOM_SHEET_DIALOG = false;

    /**
     * The layout is inflated with a null parent. A null title or subtitle removes its row with
     * GONE, while a non-null one is shown in the medium or regular font.
     */
    private static View buildDialogView(Activity activity, CharSequence title, CharSequence subtitle, InputDialogAdapterBase adapter) {

        View view = activity.getLayoutInflater().inflate(R.layout.mtalk_input_dialog, null, false);
        Typeface typefaceInterMedium = FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_MEDIUM, activity);
        Typeface typefaceInterRegular = FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_REGULAR, activity);

        //Impostazioni accessorie
        TextView tv_title = view.findViewById(R.id.tv_title);
        if (title != null) {
            tv_title.setTypeface(typefaceInterMedium);
            tv_title.setText(title);
        } else {
            tv_title.setVisibility(View.GONE);
        }

        TextView tv_subtitle = view.findViewById(R.id.tv_subtitle);
        if (subtitle != null) {
            tv_subtitle.setTypeface(typefaceInterRegular);
            tv_subtitle.setText(subtitle);
        } else {
            tv_subtitle.setVisibility(View.GONE);
        }

        EditText et_input = view.findViewById(R.id.et_input);
        ListView lv_options = view.findViewById(R.id.lv_options);

        // With no adapter, the text field is shown as a one-line phone-keypad input. With an
        // adapter, the container holding OK and Cancel is hidden, so the user answers by tapping a
        // row or by pressing back.
        if (adapter == null) {
            et_input.setVisibility(View.VISIBLE);
            et_input.setTypeface(typefaceInterRegular);
            et_input.setLines(1);
            et_input.setInputType(InputType.TYPE_CLASS_PHONE);
        } else {
            View v_buttons_container = view.findViewById(R.id.v_buttons_container);
            v_buttons_container.setVisibility(View.GONE);
            lv_options.setVisibility(View.VISIBLE);
            lv_options.setAdapter(adapter);
            // Moves the list so the adapter's default row is in view.
            lv_options.setSelection(adapter.getDefaultSelection());
        }

        return view;
    }

    /**
     * Either adapter or listener may be null, and the returned dialog is already showing. Passing
     * an adapter switches the dialog into list mode.
     */
    public static Dialog show(Activity activity, CharSequence title, CharSequence subtitle, InputDialogAdapterBase adapter, InputDialogListener listener) {

        View view = buildDialogView(activity, title, subtitle, adapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppTheme_Dialog_Light);
        builder.setView(view);

        AlertDialog dialog = builder.create();
        // The window's content view params are resized by CommonUtils using the dialog border
        // dimension. They must be set back on the view for the change to take effect.
        final View contentView = dialog.getWindow().getDecorView().findViewById(android.R.id.content);
        ViewGroup.LayoutParams lParams = contentView.getLayoutParams();
        CommonUtils.setDialogLayoutParams(activity, R.dimen.dialog_border_size, lParams);
        contentView.setLayoutParams(lParams);
        // Touching outside does not close the dialog, but the back key still cancels it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);

        EditText et_input = view.findViewById(R.id.et_input);
        ListView lv_options = view.findViewById(R.id.lv_options);

        //Grassetto per i pulsanti Annulla e OK
        Typeface tfMedium = FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_MEDIUM, activity);
        TextView tvCancel = view.findViewById(R.id.v_cancel);
        tvCancel.setTypeface(tfMedium);
        tvCancel.setOnClickListener(v -> dialog.dismiss());
        TextView tvOk = view.findViewById(R.id.v_ok);
        tvOk.setTypeface(tfMedium);
        // The typed text is handed to setInput right after dismiss(). The dismiss listener later
        // reads this stored value, so OK alone never calls onInput directly.
        tvOk.setOnClickListener(v -> {
            dialog.dismiss();
            Editable et = et_input.getText();
            if (listener != null) {
                listener.setInput(et.toString());
            }
        });
        // Only reachable in list mode, because the list stays hidden when no adapter was given.
        lv_options.setOnItemClickListener((parent, view1, position, id) -> {
            dialog.dismiss();
            if (listener != null) {
                listener.setInput(adapter.getItem(position));
            }
        });
        // Stays 0 below Lollipop, where the color is neither read nor changed. From Lollipop on,
        // it holds the activity's current color so it can be restored.
        int menuNabigationBarColor = 0;
        if (ApiLevel.supports(Build.VERSION_CODES.LOLLIPOP)) {
            menuNabigationBarColor = activity.getWindow().getNavigationBarColor();
            activity.getWindow().setNavigationBarColor(CommonUtils.getColor(R.color.darkergray));
        }
        final int menuNabigationBarColorFinal = menuNabigationBarColor;
        // Runs on every way of closing: OK, a list row, the Cancel button or back. It invalidates
        // the adapter, delivers the input only if the listener reports one, calls onDismiss, and
        // then restores the saved navigation bar color.
        dialog.setOnDismissListener(dialogInterface -> {
            if (adapter != null) {
                adapter.notifyDataSetInvalidated();
            }
            if (listener != null) {
                if (listener.hasInput()) {
                    listener.onInput(listener.getInput());
                }
                listener.onDismiss();
            }
            if (ApiLevel.supports(Build.VERSION_CODES.LOLLIPOP)) {
                activity.getWindow().setNavigationBarColor(menuNabigationBarColorFinal);
            }
        });
        // Fires for back or cancel(), not for the Cancel button, which calls dismiss(). Only the
        // back path therefore reaches onCancel.
        dialog.setOnCancelListener(dialogInterface -> {
            if (listener != null) {
                listener.onCancel();
            }
        });
        dialog.show();
        return dialog;
    }

    /**
     * If the list can scroll in either direction, it adds a touch listener. From press to release,
     * that listener asks the parent not to intercept, so the list's own scrolling takes the
     * gesture. A list that fits without scrolling keeps its default handling, and any Throwable is
     * swallowed.
     */
    private static void interceptTouchWhileScrollable(ListView lv, DialogInterface di) {
        try {
            final boolean canScrollDown = lv.canScrollVertically(1);
            final boolean canScrollUp = lv.canScrollVertically(-1);
            if (canScrollDown || canScrollUp) {
                lv.setOnTouchListener((v, event) -> {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            break;
                        case MotionEvent.ACTION_UP:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                    return lv.onTouchEvent(event);
                });
            }
        } catch (Throwable ignored) {
        }
    }
}
