package it.rentaria.mtalk.activity.base;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.FontsCache;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.protocol.ProfileHandler;

/**
 * Abstract base class for activities use the help bar (the header with the help and back icon).
 * It provides common functionalities/behaviors to its concrete subclasses.
 * In particular they can tune the helpbar on/off appearance and the handling of user interactions.
 */
public abstract class ActivityHelpedProvisioningBase extends ActivityProvisioningBase {

    private View mHelp;
    private View mBack;

    @SuppressWarnings({"BooleanMethodIsAlwaysInverted", "UnusedReturnValue"})
    /**
     * Return true if the help button is visible for the concrete Activity.
     */
    protected abstract boolean isHeaderHelpVisible();

    @SuppressWarnings({"BooleanMethodIsAlwaysInverted", "UnusedReturnValue"})
    /**
     * Return true if the back button is visible for the concrete Activity.
     */
    protected abstract boolean isHeaderBackVisible();

    /**
     * Only clickability changes, so a hidden button stays hidden. Call this only after onCreate
     * has found the header, because both views are used without a null check.
     */
    protected void setHelpBarEnabled(boolean enabled){
        mBack.setClickable(enabled);
        mHelp.setClickable(enabled);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        /* --------------------------------------------------------------------------------
        Callbacks
         -------------------------------------------------------------------------------- */
        final View.OnClickListener onClickListener = v -> {

            // Only the back and help views get this listener, so every other id falls through to
            // default.
            switch (v.getId()) {

                default:
                    break;

                case R.id.v_back: {

                    onBackPressed();
                }
                break;

                case R.id.v_help: {
                    // If reading the contact email or showing help throws, the error is swallowed
                    // and the tap does nothing.
                    try {
                        final String userEmail = ProfileHandler.getInstance().getContactEmail();
                        showHelp("EMAIL", userEmail);
                    } catch (Throwable ignored) {
                    }
                }
                break;
            }
        };

        // The header lookup below runs after the superclass has created the activity, and the
        // listener above is only attached there.
        super.onCreate(savedInstanceState);

        /* --------------------------------------------------------------------------------
        Header
         -------------------------------------------------------------------------------- */
        final Typeface font = FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_CONDENSED,this);
        final View headerView = findViewById(R.id.v_provisioning_header);
        // Layouts without a header leave mHelp and mBack null, and onRootViewLayoutComplete relies
        // on that.
        if (headerView != null) {
            mHelp = headerView.findViewById(R.id.v_help);
            if (isHeaderHelpVisible()) {
                mHelp.setVisibility(View.VISIBLE);
                mHelp.setOnClickListener(onClickListener);
            } else {
                // INVISIBLE rather than GONE keeps the button's space, so the header layout does
                // not shift.
                mHelp.setVisibility(View.INVISIBLE);
            }
            final TextView tvHelp = (TextView) mHelp.findViewById(R.id.tv_help);
            tvHelp.setTypeface(font);
            mBack = headerView.findViewById(R.id.v_back);
            if (isHeaderBackVisible()) {
                mBack.setVisibility(View.VISIBLE);
                mBack.setOnClickListener(onClickListener);
            } else {
                mBack.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected void onRootViewLayoutComplete() throws Throwable {
        super.onRootViewLayoutComplete();
        // mHelp is set only when onCreate found the header view.
        if (mHelp == null) {
            // There is no header
            return;
        }
        /* -------------------------------------------------------------------------------
        Phones with display notch require an additional padding to shift
        the header below the top (display) system bar.
        ------------------------------------------------------------------------------- */
        if (isInFullScreenMode()) {
            // Without a notch padding fall back to a fixed 20dp padding
            final int topPadding = CommonUtils.getTopDisplayNotchPadding(this);
            // A missing or zero notch padding becomes 20dp, for example 60px at a density of 3.
            final int desiredPadding = topPadding <= 0?(int) CommonUtils.dpToPx(this,20):topPadding;
            CommonUtils.setViewPaddingTop(
                    findViewById(R.id.v_provisioning_header),
                    desiredPadding
            );
        }
    }
}
