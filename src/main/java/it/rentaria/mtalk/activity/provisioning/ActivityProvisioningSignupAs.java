/*
 * Drives the sign-up entry screen of provisioning. After the base onCreate, setLayout styles the
 * texts and wires the sign-up button, and once the root view is laid out, adjustLayout lets the
 * title and description shrink to fit. Tapping sign-up records the INPUT_PHONE provisioning status
 * and launches the next step. The base sign-in callbacks lock and unlock the button. Back is
 * ignored during sign-in; otherwise it logs the user out and closes the task's activities.
 */
package it.rentaria.mtalk.activity.provisioning;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import it.rentaria.commons.api.oauth.LoginHandlerBase;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.FontsCache;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.base.ActivitySocialSignInProvisioningBase;
import it.rentaria.mtalk.bean.ProvisioningStatus;
import it.rentaria.mtalk.protocol.ProfileHandler;

/**
 * This Activity lets the user start the sign up
 */
public class ActivityProvisioningSignupAs extends ActivitySocialSignInProvisioningBase implements View.OnClickListener
{
    /**
     * Sign-up button, assigned in setLayout, so the sign-in callbacks and onClick rely on onCreate
     * having already run.
     */
    private TextView mSignUp;

    @Override
    protected Integer getNavigationBarColor()
    {
        return CommonUtils.getColor(R.color.white);
    }

    @Override
    public View getRootView()
    {
        return findViewById(R.id.v_root);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Base setup runs first; setLayout then looks views up by id.
        super.onCreate(savedInstanceState);

        // Call layout related stuff
        setLayout();
    }

    @Override
    public void onBackPressed()
    {
        // While signing in the back event is ignored
        if (isSigningIn())
        {
            return;
        }

        // Any failure while invalidating the user or closing is swallowed, so the screen simply
        // stays open.
        try
        {
            // The user wants to exit the procedure, let's logoff and reset
            ProfileHandler.getInstance().invalidateUser(LoginHandlerBase.LogoutReason.None);

            // Close the Activity
            finishAffinity();
        }
        catch (Throwable throwable)
        {
            // Nothing to do
        }
    }

    /**
     * Set-up layout
     */
    private void setLayout()
    {
        // Fonts come from the shared cache: bold for the title, medium for the body texts and the
        // button.
        Typeface ralewayFont = FontsCache.getInstance().getFont(FontsCache.FontId.RALEWAY_BOLD, this);
        Typeface robotoFont = FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_MEDIUM, this);

        TextView title = (TextView) findViewById(R.id.tv_title);
        title.setTypeface(ralewayFont);

        TextView description = (TextView) findViewById(R.id.tv_description);
        description.setTypeface(robotoFont);

        TextView otherwise = (TextView) findViewById(R.id.tv_otherwise);
        otherwise.setTypeface(robotoFont);

        mSignUp = (TextView) findViewById(R.id.v_signup);
        mSignUp.setOnClickListener(this);
        mSignUp.setEnabled(true);
        // The base helper gives the button its red rounded ripple background, white text, the
        // register label and the medium font.
        setupLargeRoundedButton(mSignUp, R.drawable.ripple_bigroundedrect_mtalk_red, R.color.white, R.string.provisioning_register_input_data, robotoFont);
    }

    @Override
    protected void onRootViewLayoutComplete() throws Throwable
    {
        // Base layout handling runs before the text sizes are adjusted.
        super.onRootViewLayoutComplete();

        // Adjust layout for narrow screens too
        adjustLayout();
    }

    /**
     * Adjust size of text fields if not matching screen width
     */
    private void adjustLayout()
    {
        // Each text may shrink uniformly in 1 sp steps from its current size down to this minimum.
        // For example, a 24 sp title with a 12 sp minimum can take any size from 24 down to 12.
        int minTextSizeSp = CommonUtils.getDimensionInSp(this, R.dimen.min_text_size);
        TextView titleView = (TextView) findViewById(R.id.tv_title);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(titleView, minTextSizeSp, CommonUtils.getTextViewTextSizeSp(titleView),
                1,
                TypedValue.COMPLEX_UNIT_SP);

        TextView textView = (TextView) findViewById(R.id.tv_description);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(textView, minTextSizeSp, CommonUtils.getTextViewTextSizeSp(textView),
                1,
                TypedValue.COMPLEX_UNIT_SP);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.v_signup:
                //
                // Jump to next step: registration
                //
                mSignUp.setClickable(false);
                // The button was just made non-clickable and is never re-enabled here, so a second
                // tap cannot launch the next step again.
                ProfileHandler.getInstance().setProvisioningStatus(ProvisioningStatus.INPUT_PHONE);
                // The action string is passed to the base launcher to open the next step.
                launchNextActivity("ACTION_SKIP_CONSISTENCY_CHECK");
                break;
        }
    }

    @Override
    protected void onSignInStart()
    {
        super.onSignInStart();
        // Locks the button while a sign-in runs.
        mSignUp.setClickable(false);
    }

    @Override
    protected void onSignInStop(int result)
    {
        super.onSignInStop(result);
        // Unlocks the button whatever the result code is.
        mSignUp.setClickable(true);
    }

    @Override
    protected void onLoginStart()
    {
        // Shows a loading dialog, then reuses onSignInStart so the button is locked too.
        showProgressDialog(R.string.loading);
        onSignInStart();
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_provisioning_signup_as;
    }

    /**
     * Returns -1 for both values of isGmail, so no social login resource is supplied.
     */
    @Override
    protected int getSocialLoginResId(boolean isGmail)
    {
        // No social login
        return -1;
    }

    @Override
    protected boolean isHeaderBackVisible()
    {
        return true;
    }

    @Override
    protected boolean isHeaderHelpVisible()
    {
        return true;
    }
}
