/*
 * Gives provisioned screens their shared actions: upgrade and credit dialogs, web pages built from
 * API URL formats and the current language, screens opened for a result, and a confirmed logout.
 * Each dialog lives in one field that show methods replace, the dialog's callback clears and
 * onStop dismisses, so at most one of each is open and none outlives the stopped activity. Web
 * actions either open an authenticated web view or launch a browser without authentication, and
 * swallow any failure. After the three contacts-permission request codes return, onActivityResult
 * rechecks contacts access and offers the app settings screen if it is still missing.
 */
package it.rentaria.mtalk.activity.base;

import android.content.Intent;

import it.rentaria.commons.api.oauth.LoginHandlerBase;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.ActivityCustomize;
import it.rentaria.mtalk.activity.ActivityDivert;
import it.rentaria.mtalk.activity.provisioning.ActivityProvisioningMissingPermissions;
import it.rentaria.mtalk.bean.ActivityRequestCode;
import it.rentaria.mtalk.bean.BalanceInfo;
import it.rentaria.mtalk.bean.MtalkInfo;
import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.dialog.CreditDialog;
import it.rentaria.mtalk.dialog.UpgradeDialog;
import it.rentaria.mtalk.protocol.PermissionsManager;
import it.rentaria.mtalk.protocol.ProfileHandler;
import it.rentaria.mtalk.protocol.api.API;
import it.rentaria.mtalk.pushservice.PushHandler;

import java.util.HashSet;
import java.util.Set;

/**
 * Abstract base class for activities able to display the internal services that account supports.
 * It provides common functionalities/behaviors to its subclasses.
 */
public abstract class ActivityProvisionedBase extends ActivityBase {

    /**
     * Current upgrade dialog, or null when none is open; the credit dialog field below follows the
     * same rule.
     */
    private UpgradeDialog mUpgradeDialog;
    private CreditDialog mCreditDialog;

    @Override
    protected void onStop() {
        super.onStop();
        // Both dialogs are closed on stop so they are not left attached to an activity that is no
        // longer visible.
        dismissUpgradeDialog();
        dismissCreditDialog();
    }

    public void dismissUpgradeDialog() {
        if (mUpgradeDialog != null) {
            mUpgradeDialog.dismiss();
            mUpgradeDialog = null;
        }
    }

    /**
     * Dismissing first means a second call replaces the open dialog instead of stacking a new one;
     * the lambda given to the dialog sets the field back to null.
     */
    public void showUpgradeDialog(final MtalkInfo mtalkInfoParam) {
        dismissUpgradeDialog();
        mUpgradeDialog = new UpgradeDialog(this, mtalkInfoParam,
                dialog -> mUpgradeDialog = null);
        mUpgradeDialog.show();
    }

    public void dismissCreditDialog() {
        if (mCreditDialog != null) {
            mCreditDialog.dismiss();
            mCreditDialog = null;
        }
    }

    /**
     * Same replace-then-show pattern as showUpgradeDialog, with its own field.
     */
    public void showCreditDialog(final BalanceInfo balanceParam) {
        dismissCreditDialog();
        mCreditDialog = new CreditDialog(this, balanceParam,
                dialog -> mCreditDialog = null);
        mCreditDialog.show();
    }

    /**
     * Opens the number settings page for the primary landline; any exception while building the
     * URL or opening it is swallowed, so nothing opens and the caller gets no signal.
     */
    public void changeVoicemailEmail(final MtalkInfo mtalkInfo) {
        try {
            final String uri = mtalkInfo.getPrimaryLandline().getNumberE164();
            final String language = CommonUtils.getCurrentLanguage();
            // The format receives the language first and the E.164 number second, so its
            // placeholders must follow that order.
            final String url = String.format(API.WEB_NUMBER_SETTINGS_FORMAT.getBaseURL(), language, uri);
            openAuthenticatedWebView(url);
        } catch (Throwable ignored) {
        }
    }

    public void buyCredit() {
        try {
            final String language = CommonUtils.getCurrentLanguage();
            // The buy-credit format takes only the language.
            final String url = String.format(API.WEB_BUY_CREDIT_FORMAT.getBaseURL(), language);
            openAuthenticatedWebView(url);
        } catch (Throwable ignored) {
        }
    }

    public void freeToSmartNumberUpgrade(final String uri) {
        try {
            final String language = CommonUtils.getCurrentLanguage();
            // The free-to-smart upgrade format takes the language, then the caller's uri.
            final String url = String.format(API.WEB_UPGRADE_FREENUMBER_FORMAT.getBaseURL(), language, uri);
            openAuthenticatedWebView(url);
        } catch (Throwable ignored) {
        }
    }

    public void showRates() {
        try {
            // Rates, FAQ, what's new and service conditions open in a browser with authentication
            // off, while the other web actions use the authenticated web view.
            final String url = API.WEB_RATES.getBaseURL();
            final boolean authenticate = false;
            launchBrowser(url, authenticate);
        } catch (Throwable ignored) {
        }
    }

    public void showFAQ() {
        final boolean authenticate = false;
        final String url = getString(R.string.help_center_faq);
        launchBrowser(url, authenticate);
    }

    public void showWhatsNew() {
        final boolean authenticate = false;
        final String url = getString(R.string.help_center_whatsnew);
        launchBrowser(url, authenticate);
    }

    @SuppressWarnings("SameParameterValue")
    public void showDivert(final MtalkInfo mtalkInfo) {
        // The landline uri is passed as a key/value pair of extras; the result comes back under
        // this request code's ordinal.
        ActivityRequestCode requestCode = ActivityRequestCode.Divert;
        String[] intentExtra = {
                ActivityDivert.INTENT_EXTRA_LANDLINE,
                mtalkInfo.getUri()
        };
        // Request codes are enum ordinals, so reordering ActivityRequestCode constants changes the
        // codes that onActivityResult compares.
        openActivityForResult(ActivityDivert.class, false, requestCode.ordinal(), 0, intentExtra);
    }

    public void showCustomize(final MtalkInfo mtalkInfo) {
        ActivityRequestCode requestCode = ActivityRequestCode.Customize;
        String[] intentExtra = {
                ActivityCustomize.INTENT_EXTRA_LANDLINE,
                mtalkInfo.getUri()
        };
        openActivityForResult(ActivityCustomize.class, false, requestCode.ordinal(), 0, intentExtra);
    }

    public void showServiceConditions() {
        try {
            String url = API.WEB_SERVICE_CONDITIONS.getBaseURL();
            boolean authenticate = false;
            launchBrowser(url, authenticate);
        } catch (Throwable ignored) {
        }
    }

    public void showCommunicationPreferences() {
        try {
            final String url = API.WEB_COMMUNICATION_PREFERENCES.getBaseURL();
            openAuthenticatedWebView(url);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Final logout step, reached either directly or from the push callback: it closes the progress
     * dialog that logout may have shown, invalidates the user with reason None and finishes this
     * activity and the ones below it in the task.
     */
    private void doLogout() {
        try {
            dismissProgressDialog();
            ProfileHandler profileHandler = ProfileHandler.getInstance();
            LoginHandlerBase.LogoutReason reason = LoginHandlerBase.LogoutReason.None;
            profileHandler.invalidateUser(reason);
            finishAffinity();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Asks for confirmation first; Cancel does nothing, and only OK starts the logout sequence.
     */
    public void logout() {

        showMessageDialog(
                CommonUtils.getHtmlFormattedText(R.string.account_logout_confirmation),
                getString(R.string.ok),
                (dialog, which) -> {
                    try {
                        ProfileHandler profileHandler = ProfileHandler.getInstance();
                        String pushToken = ApplicationConfig.getInstance().getPushToken();
                        // Numbers currently enabled for push with this device's push token.
                        Set<String> enabledMSISDNs = profileHandler.getUser().getEnabledUris(pushToken);
                        // Push reachability is cleared before logging out
                        boolean unregister = !enabledMSISDNs.isEmpty();
                        // When any number is enabled, an empty set is sent under the key "logout"
                        // and logout waits for the callback, which runs doLogout whatever the
                        // result or error.
                        if (unregister) {
                            showProgressDialog(R.string.loading);
                            enabledMSISDNs = new HashSet<>();
                            String uriKey = "logout";
                            PushHandler pushHandler = PushHandler.getInstance();
                            pushHandler.changePushReachability(enabledMSISDNs, uriKey, (result, error) -> doLogout());

                        } else {
                            doLogout();
                        }
                    } catch (Throwable ignored) {
                        // A failure while clearing push reachability still logs the user out.
                        doLogout();
                    }
                },
                null,
                null,
                getString(R.string.cancel),
                (dialog, which) -> {
                },
                true);
    }

    public void showPermissionsRequest(final ActivityRequestCode requestCode) {
        // Extras are key/value pairs; this one tells the permissions screen it was launched for a
        // result.
        final String[] intentExtra = {"LAUNCHED_FOR_RESULT", Boolean.TRUE.toString()};
        openActivityForResult(
                ActivityProvisioningMissingPermissions.class,
                true,
                requestCode.ordinal(),
                0,
                intentExtra);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the three contacts-permission requests are checked here; other request
        // codes pass through to the superclass alone.
        if (requestCode == ActivityRequestCode.PermissionsPhonebookIntegration.ordinal()
                || requestCode == ActivityRequestCode.PermissionsContactsUI.ordinal()
                || requestCode == ActivityRequestCode.PermissionsBlockingCall.ordinal()) {
            // Contacts permissions may still be missing after the user's choice
            final boolean hasPermissions = PermissionsManager.getInstance().hasReadWriteContactsPermissions();
            boolean missingPermissions = !hasPermissions;
            // If read/write contacts access is still missing, the dialog's Settings button opens
            // this app's system info screen so the user can grant it there.
            if (missingPermissions) {
                final boolean moved = true;
                showMessageDialog(
                        CommonUtils.getHtmlFormattedText(R.string.contacts_access_settings),
                        getString(R.string.settings),
                        (dialog, which) -> CommonUtils.showApplicationInfoActivity(ActivityProvisionedBase.this),
                        null,
                        null,
                        getString(R.string.cancel),
                        (dialog, which) -> {
                        },
                        moved);
            }
        }
    }
}
