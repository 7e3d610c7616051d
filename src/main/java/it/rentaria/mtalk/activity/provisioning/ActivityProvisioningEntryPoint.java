/*
 * Provisioning start screen: on creation it lays out the background, fonts and two clickable
 * texts, shows any stored logout reason once, clears the provisioning data kept in
 * ApplicationConfig and CrashMonitor, and logs an analytics event. Once onRootViewLayoutComplete
 * runs, the disclaimer is autosized and placed, then the background fades in, followed by the
 * content. Tapping the disclaimer opens the privacy policy in a browser. Tapping the login text
 * disables both texts, records LOGIN as provisioning type and status, and launches the next
 * activity.
 */
package it.rentaria.mtalk.activity.provisioning;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import it.rentaria.commons.api.oauth.LoginHandlerBase;
import it.rentaria.commons.bean.ProvisioningType;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.CrashMonitor;
import it.rentaria.commons.utils.FontsCache;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.base.ActivityProvisioningBase;
import it.rentaria.mtalk.analytics.FirebaseAnalyticsManager;
import it.rentaria.mtalk.bean.Provider;
import it.rentaria.mtalk.bean.ProvisioningStatus;
import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.config.Constants;
import it.rentaria.mtalk.protocol.LoginHandler;
import it.rentaria.mtalk.protocol.ProfileHandler;
import it.rentaria.mtalk.protocol.api.API;
import it.rentaria.mtalk.protocol.api.APIEnvironment;

public class ActivityProvisioningEntryPoint extends ActivityProvisioningBase implements
        View.OnClickListener
{
    private TextView mDisclaimer;

    private TextView mGoAheadLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must run before onRootViewLayoutComplete calls adjustLayout, which reads mDisclaimer;
        // setLayout is where that field is assigned.
        setLayout();

        // Reads and clears only the stored logout reason, which is not among the provisioning
        // fields reset below.
        checkForUserInvalidatedFlag();

        ApplicationConfig applicationConfig =
                ApplicationConfig.getInstance();
        // Each visit to this screen starts provisioning over: type, mobile, email, email source
        // and disclaimer acceptance return to their unset values, so choices from an earlier
        // attempt do not carry into the next one.
        applicationConfig.setProvisioningType(ProvisioningType.UNKNOWN);
        applicationConfig.setProvisioningMobile(null);
        applicationConfig.setProvisioningEmail(null);
        applicationConfig.setProvisioningEmailSource(Provider.UNKNOWN);
        applicationConfig.setPersonalDataDisclaimerAccepted(false);

        // The crash monitor's provisioning details are cleared with empty strings rather than
        // null.
        CrashMonitor.setProvisioningMobile("");
        CrashMonitor.setProvisioningEmail("");

        final String eventSource = "entry_point";
        FirebaseAnalyticsManager.getInstance().
                onProvisioningEvent(eventSource);
    }

    private void checkForUserInvalidatedFlag()
    {
        ApplicationConfig applicationConfig =
                ApplicationConfig.getInstance();
        // The config stores the reason as an ordinal of LogoutReason, turned back into the
        // constant by indexing values(); a stored value outside that range would throw
        // ArrayIndexOutOfBoundsException here.
        LoginHandlerBase.LogoutReason logoutReason =
                LoginHandlerBase.LogoutReason.values()[applicationConfig.
                        getUserInvalidatedReason()];

        if(logoutReason != LoginHandlerBase.LogoutReason.None)
        {
            // Reset to None before the dialog is shown, so the next creation of this screen finds
            // None and the message appears only once.
            applicationConfig.setUserInvalidatedReason(
                    LoginHandlerBase.LogoutReason.None.ordinal());

            int logoutReasonStringId =
                    LoginHandler.getInstance().getLogoutReasonDescriptionResId(
                    logoutReason);

            // These two messages are passed as HTML-formatted text with true; any other reason is
            // passed as a plain string with false.
            if(logoutReasonStringId == R.string.free_number_suspended ||
                    logoutReasonStringId == R.string.oauth_suspended_user)
            {
                showMessageDialog(
                        CommonUtils.getHtmlFormattedText(logoutReasonStringId),
                        true);
            }
            else
                showMessageDialog(getString(logoutReasonStringId), false);
        }
    }

    private void setLayout()
    {
        ImageView ivBackground =
                (ImageView)findViewById(R.id.iv_background);
        // measure(0, 0) passes UNSPECIFIED for both dimensions, so the measured size is available
        // here before the first layout pass.
        ivBackground.measure(0, 0);
        Drawable drawable = ivBackground.getDrawable();

        //Scale the background so that it covers the whole view
        float widthScale = (float) ivBackground.getMeasuredWidth() /
                drawable.getIntrinsicWidth();
        float heightScale = (float) ivBackground.getMeasuredHeight() /
                drawable.getIntrinsicHeight();

        // The larger factor wins so that neither dimension is left uncovered: a 1080x1920 view
        // over a 540x1280 drawable gives 2.0 and 1.5, so scale is 2.0, matching the width exactly
        // and overflowing the height.
        float scale = Math.max(widthScale, heightScale);
        ivBackground.setScaleX(scale);
        ivBackground.setScaleY(scale);

        Typeface fontRaleway = FontsCache.getInstance().
                getFont(FontsCache.FontId.RALEWAY_MEDIUM, this);
        Typeface fontRobotoRegular = FontsCache.getInstance().
                getFont(FontsCache.FontId.ROBOTO_REGULAR, this);
        Typeface fontRobotoMedium = FontsCache.getInstance().
                getFont(FontsCache.FontId.ROBOTO_MEDIUM, this);

        TextView tvLogoSublabel = (TextView)findViewById(R.id.tv_logo_sublabel);
        tvLogoSublabel.setTypeface(fontRaleway);
        tvLogoSublabel.setText(CommonUtils.getHtmlFormattedText(
                R.string.provisioning_welcome_logo_sublabel));

        mGoAheadLogin = (TextView)findViewById(R.id.v_login);
        mGoAheadLogin.setOnClickListener(this);
        mGoAheadLogin.setEnabled(true);
        mGoAheadLogin.setText(R.string.provisioning_welcome_simple_login);
        setupBigRoundedButton(mGoAheadLogin,
                R.drawable.ripple_verybigroundedrect_mtalk_red,
                R.color.white, R.string.provisioning_welcome_simple_login,
                fontRobotoMedium);

        mDisclaimer = (TextView)findViewById(R.id.tv_disclaimer);
        mDisclaimer.setOnClickListener(this);
        mDisclaimer.setText(R.string.provisioning_welcome_disclaimer);
        mDisclaimer.setTextColor(CommonUtils.getColor(R.color.white));
        CommonUtils.setViewLayoutMarginBottom(mDisclaimer,
                (int)CommonUtils.dpToPx(this, 10));
        mDisclaimer.setEnabled(true);
        mDisclaimer.setTypeface(fontRobotoRegular);

        // The environment selector is wired only when the compile-time FORCE_DEVELOPER_MODE
        // constant is set.
        if(Constants.FORCE_DEVELOPER_MODE)
        {
            APIEnvironment.getInstance().setEnvSelector(this,
                    findViewById(R.id.environment_selector));
        }
    }

    @Override
    public View getRootView()
    {
        return findViewById(R.id.v_root);
    }

    @Override
    protected Integer getNavigationBarColor()
    {
        return null;
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_provisioning_entry_point;
    }

    @Override
    protected void onRootViewLayoutComplete() throws Throwable
    {
        // adjustLayout depends on measured heights of the disclaimer and its parent, which are
        // only meaningful after layout has finished, hence it runs here rather than in onCreate.
        super.onRootViewLayoutComplete();
        adjustLayout();

        final ImageView ivBackground =
                (ImageView)findViewById(R.id.iv_background);
        // The background fades in over 300 ms; its listener then fades in the content over 500 ms,
        // so the two animations run one after the other.
        Animation animation = CommonUtils.createFadeAnimation(true, 300);
        animation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationEnd(Animation animation)
            {
                // Any failure while revealing the content is caught and ignored, leaving the
                // content hidden.
                try
                {
                    ViewGroup vContent = (ViewGroup)findViewById(R.id.v_content);
                    vContent.setAnimation(CommonUtils.createFadeAnimation(true,
                            500));
                    vContent.setVisibility(View.VISIBLE);
                }
                catch(Throwable throwable)
                {
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationStart(Animation animation)
            {
            }
        });
        ivBackground.setAnimation(animation);
        ivBackground.setVisibility(View.VISIBLE);
    }

    private void adjustLayout()
    {
        // The autosize range runs from the min_text_size dimension up to the current text size in
        // 1 sp steps, so the disclaimer can only shrink to fit, never grow.
        int minTextSize = CommonUtils.getDimensionInSp(this, R.dimen.min_text_size);
        int maxTextSize = CommonUtils.getTextViewTextSizeSp(mDisclaimer);

        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(mDisclaimer,
                minTextSize, maxTextSize, 1, TypedValue.COMPLEX_UNIT_SP);

        View vContentContainer = (View)mDisclaimer.getParent();
        int contentContainerHeight = vContentContainer.getMeasuredHeight();
        ViewGroup.MarginLayoutParams mlpDisclaimer =
                (ViewGroup.MarginLayoutParams)mDisclaimer.getLayoutParams();
        // Replaces the 10 dp bottom margin set in setLayout; only the top margin positions the
        // disclaimer from here on.
        mlpDisclaimer.bottomMargin = 0;
        // Places the disclaimer a third of the way into the container's free space: with a 600 px
        // container and a 90 px disclaimer, the top margin is 170 px.
        mlpDisclaimer.topMargin =
                (contentContainerHeight - mDisclaimer.getMeasuredHeight()) / 3;
        mDisclaimer.setLayoutParams(mlpDisclaimer);

        mDisclaimer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view)
    {
        switch(view.getId())
        {
            case R.id.tv_disclaimer:
            {
                try
                {
                    // Failures while opening the browser are caught and ignored, so the tap simply
                    // does nothing.
                    launchBrowser(API.WEB_PRIVACY_POLICY.getBaseURL(), false);
                }
                catch(Throwable throwable)
                {
                }
                break;
            }
            case R.id.v_login:
            {
                goAhead();
                break;
            }
        }
    }

    private void goAhead()
    {
        // Both texts stop accepting taps so that repeated taps cannot launch the next activity
        // more than once.
        mDisclaimer.setClickable(false);
        mGoAheadLogin.setClickable(false);

        ApplicationConfig applicationConfig =
                ApplicationConfig.getInstance();
        applicationConfig.setProvisioningType(ProvisioningType.LOGIN);

        ProfileHandler.getInstance().setProvisioningStatus(
                ProvisioningStatus.LOGIN);

        launchNextActivity("ACTION_SKIP_CONSISTENCY_CHECK");
    }
}
