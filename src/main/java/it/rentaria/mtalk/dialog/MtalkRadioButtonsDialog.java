/*
 * Shows a list of radio options supplied by a RadioAdapterBase, with the adapter's title and OK
 * and Cancel buttons. The constructor stores the OK callback and then builds the view in
 * initialize. OK first lets the adapter apply its choice through onOkPressed, then notifies the
 * callback with a null view, then dismisses. Cancel only dismisses, so onOkPressed is never
 * called. Every dismissal invalidates the adapter and drops the callback.
 */
package it.rentaria.mtalk.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.FontsCache;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.adapter.base.RadioAdapterBase;

/**
 * Dialog che usa come contenuto un adapter basato su RadioButton.
 */
public class MtalkRadioButtonsDialog extends Dialog {

    /**
     * Optional callback for OK, set to null when the dialog is dismissed.
     */
    private android.view.View.OnClickListener mOnOkClickListener;


    public MtalkRadioButtonsDialog(Activity activity, RadioAdapterBase adapter, View.OnClickListener onOkClick) {

        super(activity, R.style.AppTheme_Dialog_Light);

        mOnOkClickListener = onOkClick;
        // Because this runs inside the base constructor chain, an override in a subclass runs
        // before that subclass's own field initializers.
        initialize(activity, adapter);
    }

    protected void initialize(Activity activity, RadioAdapterBase adapter) {

        View contentView = android.view.View.inflate(activity, R.layout.mtalk_radio_buttons_dialog, null);
        setContentView(contentView);
        // The params are read only after setContentView, then resized using the dialog border
        // dimension and applied again.
        final ViewGroup.LayoutParams lParams = contentView.getLayoutParams();
        CommonUtils.setDialogLayoutParams(activity, R.dimen.dialog_border_size, lParams);
        contentView.setLayoutParams(lParams);

        Typeface tf = FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_MEDIUM, activity);

        TextView tvTitle = (TextView) findViewById(R.id.tv_dialog_title);
        tvTitle.setTypeface(tf);
        tvTitle.setText(adapter.getTitle());

        TextView tvOk = (TextView) findViewById(R.id.tv_dialog_button_ok);
        tvOk.setTypeface(tf);
        tvOk.setOnClickListener(view -> {
            adapter.onOkPressed();
            if (mOnOkClickListener != null) {
                // The callback receives null instead of the clicked view, so it must not use its
                // argument.
                mOnOkClickListener.onClick(null);
            }
            try {
                dismiss();
            } catch (Throwable ignored) {
            }
        });

        TextView tvCancel = (TextView) findViewById(R.id.tv_dialog_button_cancel);
        tvCancel.setTypeface(tf);
        tvCancel.setOnClickListener(view -> {
            try {
                dismiss();
            } catch (Throwable ignored) {
            }
        });

        ListView listView = (ListView) this.findViewById(R.id.lv_dialog_list);
        listView.setAdapter(adapter);
        // A transparent cache color hint keeps the list background from showing a solid color
        // while scrolling.
        listView.setCacheColorHint(Color.TRANSPARENT);

        setOnDismissListener(dialogInterface -> {
            try {
                adapter.notifyDataSetInvalidated();
                mOnOkClickListener = null;
            } catch (Throwable ignored) {
            }
        });
    }
}
