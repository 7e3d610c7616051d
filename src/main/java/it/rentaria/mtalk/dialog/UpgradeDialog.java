/*
 * Offers the user an upgrade to a smart number, with a title and description taken from
 * HTML-formatted string resources. The go-ahead button carries the MtalkInfo in its tag. A click
 * converts the primary landline number and passes it to the activity's freeToSmartNumberUpgrade,
 * then closes the dialog. The activity reference is held only until the dialog is dismissed or
 * cancelled.
 */
package it.rentaria.mtalk.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.FontsCache;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.base.ActivityProvisionedBase;
import it.rentaria.mtalk.bean.MtalkInfo;
import it.rentaria.phonenumbers.PhoneNumbersUtils;

public class UpgradeDialog extends Dialog implements android.view.View.OnClickListener {

    /**
     * Used by onClick to start the upgrade. It becomes null on dismiss or cancel.
     */
    private ActivityProvisionedBase mActivity;

    /**
     * onDismiss may be null. When present, it is called after the activity reference has been
     * cleared.
     */
    public UpgradeDialog(ActivityProvisionedBase activity, MtalkInfo mtalkInfo, DialogInterface.OnDismissListener onDismiss) {

        super(activity, R.style.AppTheme_Dialog_Light);

        mActivity = activity;
        setLayout(mtalkInfo, onDismiss);
    }

    @SuppressWarnings("deprecation")
    private void setLayout(MtalkInfo mtalkInfo, DialogInterface.OnDismissListener onDismiss) {

        Typeface regular = FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_REGULAR, mActivity);
        Typeface medium = FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_MEDIUM, mActivity);

        View contentView = android.view.View.inflate(mActivity, R.layout.upgrade_dialog, null);
        setContentView(contentView);
        ViewGroup.LayoutParams lParams = contentView.getLayoutParams();
        CommonUtils.setDialogLayoutParams(mActivity, R.dimen.dialog_border_size, lParams);
        contentView.setLayoutParams(lParams);

        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setTypeface(medium);
        tvTitle.setText(CommonUtils.getHtmlFormattedText(R.string.settings_upgrade_title));

        TextView tvDescription = (TextView) findViewById(R.id.tv_description);
        tvDescription.setTypeface(regular);
        tvDescription.setText(CommonUtils.getHtmlFormattedText(R.string.settings_upgrade_description));

        TextView tvGoAhead = (TextView) findViewById(R.id.v_goahead);
        // The info travels in the view's tag, so onClick reads it from the clicked view rather
        // than from a field.
        tvGoAhead.setTag(mtalkInfo);
        tvGoAhead.setOnClickListener(this);
        tvGoAhead.setEnabled(true);
        tvGoAhead.setText(R.string.convert_to_smart);
        tvGoAhead.setTypeface(medium);

        // Clears any window title so that only the layout's own title view shows.
        setTitle(null);
        // Tapping outside or pressing back cancels the dialog, which also dismisses it, so both
        // listeners below run.
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        // Dismiss and cancel both clear the activity reference. A click arriving later would hit
        // null, which onClick catches and logs.
        setOnDismissListener(dialogInterface -> {
            mActivity = null;
            if (onDismiss != null) {
                onDismiss.onDismiss(dialogInterface);
            }
        });
        setOnCancelListener(dialogInterface -> mActivity = null);
    }

    @Override
    public void onClick(View v) {
        // Only the go-ahead button is registered with this listener, and any other id is ignored.
        if (v.getId() == R.id.v_goahead) {
            try {
                MtalkInfo info = (MtalkInfo) v.getTag();
                // Converts the E.164 landline number to API format using region "IT". Any failure,
                // including a missing landline, is logged and the dialog stays open.
                mActivity.freeToSmartNumberUpgrade(PhoneNumbersUtils.getNumberInAPIFormat(info.getPrimaryLandline()
                        .getNumberE164(), "IT"));
                // Reached only if the upgrade call returned without throwing, so a failed upgrade
                // leaves the dialog open.
                dismiss();
            } catch (Throwable e) {
                Logger.loge(this, "onClick():%s", StackTraceUtil.printStackTrace(e));
            }
        }
    }
}
