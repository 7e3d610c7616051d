/*
 * Adds Google and Facebook sign-in buttons to a provisioning login screen and turns a social
 * sign-in into an auth code for the inherited login flow. onCreate wires the buttons from
 * container ids the subclass supplies. A tap calls onSignInStart, which locks the buttons, and
 * launches the provider's sign-in activity. onActivityResult then starts a social task with the
 * returned access token. onSocialComplete either stores the provisioning email and calls login, or
 * picks an error message and unlocks through onSignInStop. mIsSigningIn, mEmailGotBySocial and
 * mSocialTask are the state shared across these steps.
 */
package it.rentaria.mtalk.activity.base;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import it.rentaria.commons.Application;
import it.rentaria.commons.api.APITransactionBase;
import it.rentaria.commons.api.SocialBase;
import it.rentaria.commons.api.oauth.OAuthUtils;
import it.rentaria.commons.utils.ActivityGoogleSignIn;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.CrashMonitor;
import it.rentaria.commons.utils.FontsCache;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.facebooksdk.ActivityFacebookSignIn;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.analytics.FirebaseAnalyticsManager;
import it.rentaria.mtalk.bean.ActivityRequestCode;
import it.rentaria.mtalk.bean.HelpUtils;
import it.rentaria.mtalk.bean.Provider;
import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.protocol.ProfileHandler;
import it.rentaria.mtalk.protocol.api.SocialFacebook;
import it.rentaria.mtalk.protocol.api.SocialGoogle;

import org.json.JSONObject;

public abstract class ActivitySocialSignInProvisioningBase extends ActivityProvisioningLoginBase implements SocialBase.SocialListener {

    /**
     * The subclass returns the layout id of the Google (true) or Facebook (false) button
     * container, or -1 when that button is absent; onCreate then leaves its field null. It is
     * called from this class's constructor, so an override must not depend on subclass fields that
     * are initialized later.
     */
    protected abstract int getSocialLoginResId(boolean isGoogleSignIn);

    /**
     * Resolved once in the constructor; it is also the view tag that tells the shared click
     * listener which provider was tapped.
     */
    private final int mGoogleLoginResId;

    private final int mFacebookLoginResId;

    /**
     * The pending Google or Facebook exchange started in onActivityResult; onSocialComplete clears
     * it and clearTasks cancels it.
     */
    private  APITransactionBase mSocialTask;

    /**
     * The inner clickable v_login views of the two buttons; each stays null when the subclass has
     * no such button, and every method here checks for that before use.
     */
    private View mSignInFacebook;

    private View mSignInGoogle;

    /**
     * The email returned by the sign-in activity, kept because onSocialComplete saves it to the
     * config and onSignInStop inserts it into the not-validated message.
     */
    private String mEmailGotBySocial;

    /**
     * True from onSignInStart until onSignInStop; subclasses read it through isSigningIn.
     */
    private boolean mIsSigningIn;

    public ActivitySocialSignInProvisioningBase() {
        super();
        mGoogleLoginResId = getSocialLoginResId(/*isGoogleSignIn*/true);
        mFacebookLoginResId = getSocialLoginResId(/*isGoogleSignIn*/false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIsSigningIn = false;
        // click listener
        final View.OnClickListener signInClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds the container id set in onCreate, so comparing it with
                // mGoogleLoginResId picks the provider; any other tag is treated as Facebook.
                final int id = (int)v.getTag();
                // The buttons are locked before the launch so a second tap cannot start a parallel
                // sign-in; each catch below unlocks them and shows that provider's error.
                onSignInStart();
                if (id == mGoogleLoginResId) {
                    try {
                        // The request code is the enum ordinal, which onActivityResult maps back
                        // through ActivityRequestCode.values().
                        CommonUtils.startActivityForResult(ActivitySocialSignInProvisioningBase.this, new Intent(ActivitySocialSignInProvisioningBase.this, ActivityGoogleSignIn.class), ActivityRequestCode.GoogleSignIn.ordinal());
                    } catch (Throwable t) {
                        Logger.loge(this, "onClick():%s", StackTraceUtil.printStackTrace(t));
                        onSignInStop(R.string.provisioning_google_login_issue);
                    }
                } else {
                    try {
                        CommonUtils.startActivityForResult(ActivitySocialSignInProvisioningBase.this, new Intent(ActivitySocialSignInProvisioningBase.this, ActivityFacebookSignIn.class), ActivityRequestCode.FacebookSignIn.ordinal());
                    } catch (Throwable t) {
                        Logger.loge(this, "onClick():%s", StackTraceUtil.printStackTrace(t));
                        onSignInStop(R.string.provisioning_facebook_login_issue);
                    }
                }
            }
        };
        Typeface robotoBold = FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_BOLD, this);
        Typeface robotoMedium = FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_MEDIUM, this);
        // google sign in button
        View vItem = (mGoogleLoginResId != -1) ? findViewById(mGoogleLoginResId) : null;
        if (vItem != null) {
            TextView tvLabel = (TextView)vItem.findViewById(R.id.tv_label);
            tvLabel.setTypeface(robotoMedium);
            ImageView ivLogo = (ImageView)vItem.findViewById(R.id.iv_logo);
            ivLogo.setImageResource(R.mipmap.social_login_google);
            TextView tvLogoLabel = (TextView)vItem.findViewById(R.id.tv_logo_label);
            tvLogoLabel.setText(R.string.google);
            tvLogoLabel.setTypeface(robotoBold);
            // The tag and listener go on the inner v_login view, while setSocialLoginVisible hides
            // or shows the outer container.
            mSignInGoogle = vItem.findViewById(R.id.v_login);
            mSignInGoogle.setTag(mGoogleLoginResId);
            mSignInGoogle.setOnClickListener(signInClickListener);
            mSignInGoogle.setEnabled(true);
        }
        // facebook sign in button
        vItem = (mFacebookLoginResId != -1) ? findViewById(mFacebookLoginResId) : null;
        if (vItem != null) {
            TextView tvLabel = (TextView)vItem.findViewById(R.id.tv_label);
            tvLabel.setTypeface(robotoMedium);
            ImageView ivLogo = (ImageView)vItem.findViewById(R.id.iv_logo);
            ivLogo.setImageResource(R.mipmap.social_login_google);
            TextView tvLogoLabel = (TextView)vItem.findViewById(R.id.tv_logo_label);
            tvLogoLabel.setText(R.string.facebook);
            tvLogoLabel.setTypeface(robotoBold);
            mSignInFacebook = vItem.findViewById(R.id.v_login);
            mSignInFacebook.setTag(mFacebookLoginResId);
            mSignInFacebook.setOnClickListener(signInClickListener);
            mSignInFacebook.setEnabled(true);
        }
        // reset provisioning data
        final ApplicationConfig cfg = ApplicationConfig.getInstance();
        cfg.setProvisioningMobile(null);
        cfg.setProvisioningEmail(null);
        CrashMonitor.setProvisioningMobile("");
        CrashMonitor.setProvisioningEmail("");
        cfg.setProvisioningEmailSource(Provider.UNKNOWN);
    }

    @Override
    protected void clearTasks() {
        super.clearTasks();
        // The task is cancelled with interruption and the reference dropped, so the screen holds
        // no pending exchange after clearing.
        if (mSocialTask != null) {
            mSocialTask.cancel(/*mayInterruptIfRunning*/true);
            mSocialTask = null;
        }
    }

    /**
     * Toggles the outer containers, looked up again by id, but only for buttons that onCreate
     * actually wired.
     */
    protected void setSocialLoginVisible(boolean visible) {
        final int visibility = visible ? View.VISIBLE : View.GONE;
        if (mSignInFacebook != null) {
            final View facebookBtn = findViewById(getSocialLoginResId(/*isGoogleSignIn*/false));
            facebookBtn.setVisibility(visibility);
        }
        if (mSignInGoogle != null) {
            final View googleBtn = findViewById(getSocialLoginResId(/*isGoogleSignIn*/true));
            googleBtn.setVisibility(visibility);
        }
    }

    protected boolean isSigningIn() {
        return mIsSigningIn;
    }

    protected void onSignInStart() {
        mIsSigningIn = true;
        setHelpBarEnabled(false);
        if (mSignInFacebook != null) mSignInFacebook.setClickable(false);
        if (mSignInGoogle != null) mSignInGoogle.setClickable(false);
    }

    /**
     * A toastId of -1 or 0 means no message; a cancelled sign-in passes -1, so the user only sees
     * the buttons unlocked. The maintenance id is shown as an HTML toast, the not-validated id as
     * a dialog with a support action, and any other id as a plain toast.
     */
    protected  void onSignInStop(int toastId) {
        mIsSigningIn = false;
        setHelpBarEnabled(true);
        if (mSignInFacebook != null) mSignInFacebook.setClickable(true);
        if (mSignInGoogle != null) mSignInGoogle.setClickable(true);
        if ((toastId != -1) && (toastId != 0)) {
            if (toastId == R.string.maintenance_mode_error) {
                showHtmlFormattedToast(toastId, 17, true);
            } else if (toastId == R.string.provisioning_social_sign_in_mail_known_but_not_validated) {
                // The message is formatted with mEmailGotBySocial, so it names the address the
                // social provider reported.
                final CharSequence html = CommonUtils.getHtmlFormattedText(String.format(getString(toastId), mEmailGotBySocial));
                showMessageDialog(html, getString(R.string.support),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Support opens help on the account-info topic, passing the email
                                // and a prefilled message about the unvalidated address.
                                showHelp("TOPIC", HelpUtils.Topic.ACCOUNT_INFO.toString(), "EMAIL", mEmailGotBySocial, "MSG",
                                            String.format(getString(R.string.provisioning_social_sign_in_mail_not_validated_format), mEmailGotBySocial));
                            }
                        }, null, null, getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }, /*cancelable*/true);
            } else {
                CommonUtils.showToast(toastId, 17, true);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final ActivityRequestCode[] values = ActivityRequestCode.values();
        // Request codes outside the enum range are ignored here, after the superclass has already
        // seen them.
        if ((requestCode >= 0) && (requestCode < values.length)) {
            final ActivityRequestCode activityRequestCode = values[requestCode];
            Logger.logd(this, "onActivityResult():activityRequestCode(%s),resultCode(%d)", activityRequestCode, resultCode);
            switch (activityRequestCode) {
                case GoogleSignIn :
                case FacebookSignIn :
                    // Both providers share one branch; isGoogle picks the task type and the error
                    // message.
                    final boolean isGoogle = activityRequestCode == ActivityRequestCode.GoogleSignIn;
                    if (resultCode == Activity.RESULT_OK) {
                        // On success the sign-in activity returns "email" and "accessToken"
                        // extras; the token is logged only as present or absent, and only in
                        // developer mode.
                        mEmailGotBySocial = data.getStringExtra("email");
                        final String accessToken = data.getStringExtra("accessToken");
                        if (Application.getInstance().isDeveloperMode()) {
                            Logger.logd(this, "onActivityResult(%s):mEmailGotBySocial(%s),accessToken(%b)", activityRequestCode, mEmailGotBySocial, CommonUtils.isNotEmpty(accessToken));
                        }
                        onLoginStart();
                        // The Provider passed here comes back as userData in onSocialComplete,
                        // which is how that callback knows which provider answered.
                        mSocialTask = isGoogle ? new SocialGoogle(accessToken, this, Provider.GOOGLE) : new SocialFacebook(accessToken, this, Provider.FACEBOOK);
                    } else {
                        // Example: RESULT_CANCELED gives -1, so no message is shown; any other
                        // non-OK code from the Google activity gives
                        // provisioning_google_login_issue.
                        onSignInStop((resultCode == Activity.RESULT_CANCELED) ? -1 : (isGoogle ? R.string.provisioning_google_login_issue : R.string.provisioning_facebook_login_issue));
                    }
                    break;
            }
        }
    }

    // -----------------------
    // SocialBase.SocialListener

    @Override
    public void onSocialComplete(JSONObject jResponse, Object userData) {
        // userData is the Provider handed to the task in onActivityResult.
        final Provider provider = (Provider)userData;
        final boolean hasResult = (jResponse != null);
        Logger.logd(this, "onSocialComplete(%s):hasResult(%b)", provider, hasResult);
        // The exchange is finished, so clearTasks has nothing left to cancel.
        mSocialTask = null;
        if (hasResult) {
            // Success needs a non-empty auth_code; a null response, or one without the code, falls
            // through to the error handling below.
            final String authCode = CommonUtils.getJSONStringValue(jResponse, "auth_code");
            if (CommonUtils.isNotEmpty(authCode)) {
                if (Application.getInstance().isDeveloperMode()) {
                    Logger.logd(this, "onSocialComplete(%s):authCode(%b)", provider, CommonUtils.isNotEmpty(authCode));
                }
                final ApplicationConfig cfg = ApplicationConfig.getInstance();
                cfg.setProvisioningEmail(mEmailGotBySocial);
                cfg.setProvisioningEmailSource(provider);
                // The email reaches crash reports only after the personal-data disclaimer is
                // accepted, while the config always receives it.
                if (cfg.getPersonalDataDisclaimerAccepted()) {
                    CrashMonitor.setProvisioningEmail(mEmailGotBySocial);
                }
                // login takes over from here, so the return skips the error handling and the
                // buttons stay locked.
                login("onSocialComplete", authCode);
                return;
            }
        }
        final boolean isMaintenanceMode = OAuthUtils.isMaintenanceMode(jResponse);
        int toastId;
        // Maintenance mode takes priority over any error in the response.
        if (isMaintenanceMode) {
            toastId = R.string.maintenance_mode_error;
        } else {
            // Example: a Facebook response whose error.message contains "mail recorded but not
            // validated" switches to the not-validated dialog; any other error keeps the
            // provider's generic message.
            toastId = (provider == Provider.GOOGLE) ? R.string.provisioning_google_login_issue : R.string.provisioning_facebook_login_issue;
            final JSONObject jError = CommonUtils.getJSONObjectValue(jResponse, "error");
            if (jError != null) {
                final String errorMsg = CommonUtils.getJSONStringValue(jError, "message");
                if ((errorMsg != null) && errorMsg.contains("mail recorded but not validated")) {
                    toastId = R.string.provisioning_social_sign_in_mail_known_but_not_validated;
                }
            }
        }
        // The progress dialog is dismissed before onSignInStop unlocks the buttons and shows the
        // chosen message.
        dismissProgressDialog();
        onSignInStop(toastId);
    }

    @Override
    public void onUserUpdated(int errorId) {
        // The analytics login event is sent only on a successful update of a provisioned profile,
        // once the base class has stored the provisioning status.
        super.onUserUpdated(errorId);
        if ((errorId == 0) && ProfileHandler.getInstance().isProvisioned()) {
            FirebaseAnalyticsManager.getInstance().onLogin();
        }
    }

}
