/*
 * Runs the part of provisioning that follows authentication: it trades an auth code for an access
 * token, refreshes the user profile, aligns remote consents when needed, and then picks the next
 * provisioning status and screen. Control passes from login() through LoginHandler's token request
 * to onLoginComplete(GRANT), then to ProfileHandler.refreshUser, and finally to onUserUpdated.
 * When consents need aligning, onUserUpdated queues MnetProfile and/or Consent requests and
 * returns. The last of those callbacks clears mCheckingConsents and refreshes the profile again,
 * so onUserUpdated runs a second time and skips alignment. Subclasses must supply onLoginStart,
 * and each outcome is reported through the inherited onLoginComplete overloads.
 */
package it.rentaria.mtalk.activity.base;

import it.rentaria.commons.Application;
import it.rentaria.commons.api.APITransactionBase;
import it.rentaria.commons.api.oauth.LoginHandlerBase;
import it.rentaria.commons.api.oauth.LoginStatus;
import it.rentaria.commons.bean.ProvisioningType;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.provisioning.ActivityProvisioningLandlinesSelection;
import it.rentaria.mtalk.bean.MnetInfo;
import it.rentaria.mtalk.bean.MtalkInfo;
import it.rentaria.mtalk.bean.ProvisioningStatus;
import it.rentaria.mtalk.bean.UserInfo;
import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.protocol.LoginHandler;
import it.rentaria.mtalk.protocol.ProfileHandler;
import it.rentaria.mtalk.protocol.UserConsentsHandler;
import it.rentaria.mtalk.protocol.api.oauth.Consent;
import it.rentaria.mtalk.protocol.api.oauth.MnetProfile;
import it.rentaria.mtalk.pushservice.PushHandler;
import it.rentaria.phonenumbers.PhoneNumbersUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Implements every listener interface so that each asynchronous step of the flow calls back into
 * this same activity instance.
 */
public abstract class ActivityProvisioningLoginBase extends ActivityHelpedProvisioningBase implements LoginHandlerBase.LoginCompleteListener, ProfileHandler.UserUpdatedListener, Consent.ConsentListener, MnetProfile.MnetProfileListener, PushHandler.PushReachabilityChangedListener
{
    /**
     * Holds the consent-alignment requests started by onUserUpdated. Each completion callback
     * removes the head entry, so the list empties once as many callbacks have arrived as requests
     * were queued. It is emptied by login() and by clearTasks().
     */
    private final List<APITransactionBase>  mConsentsTasks = new ArrayList<>();
    /**
     * Set by login() and cleared once consents have been handled. While it is true, onUserUpdated
     * aligns remote consents before choosing a provisioning status. It is cleared before the
     * refresh that follows alignment, so that refresh does not queue the same requests again.
     */
    private boolean                         mCheckingConsents;

    ///////////////////////////////////////////////////////////////////////////
    // Base
    ///////////////////////////////////////////////////////////////////////////
    //

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        clearTasks();
    }

    /**
     * Cancels everything this class may have in flight: the queued consent requests, a pending
     * profile refresh and a pending token request. Subclasses override it to add their own
     * requests and must call super.
     */
    protected void clearTasks()
    {
        if (mConsentsTasks != null)
        {
            for (APITransactionBase task : mConsentsTasks)
            {
                // Passes true so that a request which is already running is interrupted rather
                // than left to finish and call back into a destroyed activity.
                task.cancel(true);
            }

            mConsentsTasks.clear();
        }

        // The cancellations go through the shared singletons. Any Throwable is only logged, so
        // onDestroy and the other callers still complete.
        try
        {
            ProfileHandler.getInstance().refreshUserCancel(this);
            LoginHandler.getInstance().getAccessTokenCancelSafe(this, "clearTasks()", this);
        }
        catch(Throwable t)
        {
            Logger.loge(this,"clearTasks():%s", StackTraceUtil.printStackTrace(t));
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Login
    ///////////////////////////////////////////////////////////////////////////
    //
    protected void login(String logSource,String authCode)
    {
        try
        {
            // Skips the whole login while the activity is closing, so that no progress UI or token
            // request is started for a screen that is going away.
            if (!isFinishing())
            {
                onLoginStart();

                // Arms consent alignment for the first onUserUpdated that follows this token, and
                // drops any requests left over from an earlier attempt.
                mCheckingConsents = true;
                mConsentsTasks.clear();
                // Asks LoginHandler to exchange authCode for an access token, with this activity
                // as listener. The result arrives in onLoginComplete(LoginStatus, Object).
                LoginHandler.getInstance().getAccessTokenSafe(this, logSource,authCode, this, null);
            }
        }
        catch(Throwable t)
        {
            // no way to recovery? force app restart
            onLoginComplete(LoginStatus.ERROR_GENERIC, (dialog, which) -> finishAffinity());
        }
    }

    /**
     * Token callback. On GRANT it does not report success yet: it starts a profile refresh, and
     * the flow continues in onUserUpdated.
     */
    @Override
    public void onLoginComplete(LoginStatus loginStatus,Object loginPayload)
    {
        Logger.logd(this,"onLoginComplete():loginStatus(%s)",loginStatus);

        // Only a granted token leads to fetching the user profile. Every other status is reported
        // straight away as failed.
        if (loginStatus == LoginStatus.GRANT)
        {
            try
            {
                ProfileHandler.getInstance().refreshUser(this);
                // The return keeps the failure report below from running. The outcome is reported
                // later, from onUserUpdated or the consent callbacks.
                return;
            }
            catch(Throwable t)
            {
            }
        }

        // Reached for any non-GRANT status, and also for GRANT when refreshUser throws. It hands
        // the status to the overload that takes a dialog handler; that handler closes every
        // activity in the task.
        onLoginComplete(loginStatus, (dialog, which) -> finishAffinity());        // no way to recovery? force app restart
    }

    /**
     * Called before a login or validation request starts, so subclasses can show progress UI.
     */
    protected abstract void onLoginStart();

    ///////////////////////////////////////////////////////////////////////////
    // UserUpdatedListener
    ///////////////////////////////////////////////////////////////////////////
    //
    @Override
    public void onUserUpdated(int error)
    {
        try
        {
            Logger.logd(this,"onUserUpdated())");
            ProfileHandler profileHandler = ProfileHandler.getInstance();

            // A non-zero error skips all of this. The check at the end of the method then decides
            // whether to report it.
            if(error == 0)
            {
                ApplicationConfig applicationConfig = ApplicationConfig.getInstance();
                UserInfo userInfo = profileHandler.getUser();
                ProvisioningStatus provisioningStatus = profileHandler.getProvisioningStatus();
                boolean isMnet = userInfo.isMnet();
                MnetInfo mnetInfo = userInfo.getMnetInfo();
                boolean hasMtalks = userInfo.hasMtalks();
                boolean hasLandlines = userInfo.hasLandlines();


                // These values are read before the configuration is reset further down, so the
                // dialog message can still show the address the user tried.
                String provisioningEmail = applicationConfig.getProvisioningEmail();
                boolean isLoggingIn = CommonUtils.equals(applicationConfig.getProvisioningType(), ProvisioningType.LOGIN);
                // A social sign-in is told apart from a mobile login only by the concrete subclass
                // type.
                boolean isSigningInBySocial = (this instanceof ActivitySocialSignInProvisioningBase);
                if (Application.getInstance().isDeveloperMode())
                {
                    Logger.logd(this, "onUserUpdated():\n\thasMtalks(%b)\n\thasLandlines(%b)\n\tisMnet(%b)\n\tprovisioningEmail(%s),provisioningEmailSource(%s)\n\tisLoggingIn(%b)\n\tisSigningInBySocial(%b)", hasMtalks, hasLandlines, isMnet, provisioningEmail, applicationConfig.getProvisioningEmailSource(), isLoggingIn, isSigningInBySocial);
                }

                // we don't have an Mnet user
                if (!isMnet)
                {
                    // A LOGIN provisioning type with a non-Mnet profile means the account was not
                    // found. The stored account data is discarded, and the user is told with a
                    // dialog.
                    if (isLoggingIn)
                    {
                        if (isSigningInBySocial)
                        {
                            Logger.logw(this, "onUserUpdated():unexpected condition: we're logging in by social but user is not mnet! => ask use how to proceed (in case)");
                        }
                        else
                        {
                            Logger.logw(this, "onUserUpdated():unexpected condition: we're logging in by mobile but user is not mnet! => ask use how to proceed (in case)");
                            // For a mobile login the message shows the provisioning mobile,
                            // formatted for region "IT", in place of the email.
                            provisioningEmail = PhoneNumbersUtils.getFormattedPhoneNumberByApiFormat(ApplicationConfig.getInstance().getProvisioningMobile(), "IT");
                        }

                        // The CANCELLED report happens before the dialog is shown. That ends the
                        // login UI while the user reads the message.
                        onLoginComplete(LoginStatus.CANCELLED, null);

                        // reset provisioning account info
                        applicationConfig.setProvisioningEmail(null);
                        // Both the email and the mobile are cleared, and the stored authorization
                        // data is invalidated, so the next attempt starts from scratch.
                        applicationConfig.setProvisioningMobile(null);

                        LoginHandler.getInstance().invalidateAuthorizationDataSafe(this, "onUserUpdated()");

                        String message = String.format(getString(R.string.provisioning_simple_login_as_account_non_found_format), provisioningEmail);
                        CharSequence formattedMessage = CommonUtils.getHtmlFormattedText(message);
                        showMessageDialog(formattedMessage, getString(R.string.ok), (dialog, which) ->
                        {
                            // Only a mobile login moves on, to the LOGIN provisioning step. For a
                            // social sign-in, pressing OK just dismisses the dialog.
                            if (!isSigningInBySocial)
                            {
                                profileHandler.setProvisioningStatus(ProvisioningStatus.LOGIN);
                                launchNextActivity("ACTION_SKIP_CONSISTENCY_CHECK");
                            }
                        }, null, null, null, null, false);
                    }
                    else
                    {
                        // When no login is in progress (account creation), a non-Mnet profile
                        // cannot continue. Both the social and mobile cases invalidate the user
                        // and close every activity.
                        if (isSigningInBySocial)
                        {
                            Logger.logd(this, "onUserUpdated():isSigningInBySocial while creating new account");
                        }
                        else
                        {
                            Logger.logd(this, "onUserUpdated():isValidatingMobile while creating new account");
                        }
                        ProfileHandler.getInstance().invalidateUser(LoginHandlerBase.LogoutReason.FreeNumberSuspended);
                        finishAffinity();
                    }

                    // Every non-Mnet case stops here. Code below this point can therefore rely on
                    // isMnet being true.
                    return;
                }

                // after login (successful token request) or user data update:
                // - check consents: align iff needed
                // - accept service conditions
                UserConsentsHandler userConsentsHandler = UserConsentsHandler.getInstance();
                // Read from the profile as fetched, before any alignment request. After alignment
                // it is read again from the refreshed profile on the next call.
                boolean serviceConditionsAccepted = mnetInfo.hasServiceConditionsAccepted();
                // A non-null value in the map returned by alignRemoteConsentsIfNeeded marks a
                // consent that has to be pushed to the server. A null value means nothing needs
                // doing for that key.
                if (mCheckingConsents)
                {
                    // align consents if needed
                    Map<it.rentaria.commons.bean.Consent.Type, it.rentaria.commons.bean.Consent.Value> consents = userConsentsHandler.alignRemoteConsentsIfNeeded();

                    // if it is needed to set service conditions acceptance
                    if (consents.get(it.rentaria.commons.bean.Consent.Type.SERVICE_CONDITION_OVERALL)!=null)
                    {
                        Logger.logd(this,"onUserUpdated():alignServiceConditions");

                        // accept service conditions
                        JSONObject params = new JSONObject();
                        // Both flags are sent as 1, which accepts the latest contract and the
                        // unfair-terms clauses in a single MnetProfile request. Its result arrives
                        // in onMnetProfileComplete.
                        params.put("latest_contract", 1);
                        params.put("unfair_terms", 1);
                        mConsentsTasks.add(new MnetProfile(params, this));
                    }

                    // if it is needed to save privacy settings preferences
                    if (consents.get(it.rentaria.commons.bean.Consent.Type.PRIVACY_POLICY_INTERNAL_MARKETING) != null)
                    {
                        Logger.logd(this,"onUserUpdated():alignMnetConsents");
                        // Sends the internal and external marketing values together. Only the
                        // internal key decides whether this request is made. Its result arrives in
                        // onConsentComplete.
                        mConsentsTasks.add(new Consent(consents.get(it.rentaria.commons.bean.Consent.Type.PRIVACY_POLICY_INTERNAL_MARKETING), consents.get(it.rentaria.commons.bean.Consent.Type.PRIVACY_POLICY_EXTERNAL_MARKETING), this));
                    }

                    // If anything was queued, processing stops and continues once the last
                    // callback refreshes the profile. For example, with both keys present the list
                    // holds 2 entries; the first callback leaves 1, and the second leaves 0 and
                    // triggers the refresh.
                    if (!mConsentsTasks.isEmpty())
                    {
                        return;
                    }

                    Logger.logd(this,"onUserUpdated():both alignMnetConsents and alignServiceConditions not needed!");
                }

                // if user didn't accept service conditions, we'll ask for them
                // in next provisioning steps
                // but we should update the beans
                if (serviceConditionsAccepted)
                {
                    Logger.logd(this, "onUserUpdated():service conditions OK");
                }
                else
                {
                    Logger.logw(this, "onUserUpdated():service conditions KO => ask for them on next provisioning step");
                    // Both the overall and the specific service-condition consents are set to
                    // DENIED locally, so later provisioning steps ask for them again.
                    userConsentsHandler.setConsent(it.rentaria.commons.bean.Consent.Type.SERVICE_CONDITION_OVERALL, it.rentaria.commons.bean.Consent.Value.DENIED);
                    userConsentsHandler.setConsent(it.rentaria.commons.bean.Consent.Type.SERVICE_CONDITION_SPECIFIC, it.rentaria.commons.bean.Consent.Value.DENIED);
                }
                // Consents are now settled for this login, so a later profile refresh will not
                // align them again.
                mCheckingConsents = false;

                // provisioning check:
                // with landlines we're provisioned, otherwise we ask for the phone,
                // unless the user can't proceed (then invalidate and close)
                ProvisioningStatus newProvisioningStatus;

                // Having landlines is enough to count as provisioned. The Mnet checks below apply
                // only to users without landlines.
                if (hasLandlines)
                {
                    newProvisioningStatus = ProvisioningStatus.PROVISIONED;
                }
                else if (isMnet)
                {
                    // An Mnet user without landlines who already has a document or a validated
                    // Italian mobile cannot continue. The user is invalidated with
                    // FreeNumberSuspended and every activity is closed.
                    if (mnetInfo.hasDocument() || userInfo.hasValidatedItalianMobile())
                    {
                        ProfileHandler.getInstance().invalidateUser(LoginHandlerBase.LogoutReason.FreeNumberSuspended);
                        finishAffinity();
                        return;
                    }

                    // An Mnet user without VoIP roles is treated the same way. Only users who pass
                    // both checks go on to INPUT_PHONE.
                    if (userInfo.getVoIPRoles().isEmpty())
                    {
                        ProfileHandler.getInstance().invalidateUser(LoginHandlerBase.LogoutReason.FreeNumberSuspended);
                        finishAffinity();
                        return;
                    }

                    newProvisioningStatus = ProvisioningStatus.INPUT_PHONE;
                }
                else
                {
                    ProfileHandler.getInstance().invalidateUser(LoginHandlerBase.LogoutReason.FreeNumberSuspended);
                    finishAffinity();
                    return;
                }

                Logger.logd(this, "onUserUpdated():hasMtalks(%b),isMnet(%b),%s => %s", hasMtalks, isMnet, provisioningStatus, newProvisioningStatus);
                // The new status is stored before isProvisioned is checked, so the branch below
                // sees the status that was just decided.
                profileHandler.setProvisioningStatus(newProvisioningStatus);

                // update push reachability
                if (profileHandler.isProvisioned())
                {
                    // With several landlines the user picks one on the selection screen. In that
                    // case push reachability is not changed here.
                    if (userInfo.hasMultipleLandlines())
                    {
                        // we're provisioned and we can launch next activity
                        onLoginComplete(LoginStatus.GRANT, null);
                        launchNextActivity(ActivityProvisioningLandlinesSelection.class, "ACTION_SKIP_CONSISTENCY_CHECK");
                    }
                    else
                    {
                        // reach the landline in the first position
                        Set<String> urisToReach = new HashSet<>();
                        // With exactly one landline, the URI at index 0 becomes the only one to
                        // reach. The entry is cast to MtalkInfo to read that URI.
                        String firstLandline = ((MtalkInfo) userInfo.getLandlines().get(0)).getUri();
                        urisToReach.add(firstLandline);

                        // Success is reported and the next screen is opened only in
                        // onPushReachabilityChanged, once this request completes.
                        PushHandler.getInstance().changePushReachability(urisToReach, "login", this);
                    }
                }
                else
                {
                    // not provisioned yet: launch next provisioning activity
                    onLoginComplete(LoginStatus.GRANT, null);
                    launchNextActivity("ACTION_SKIP_CONSISTENCY_CHECK");
                }
            }
        }
        catch (Throwable t)
        {
            Logger.loge(this, "onUserUpdated():%s", StackTraceUtil.printStackTrace(t));
            // Any failure above becomes generic_error, which is non-zero. The check below then
            // reports ERROR_GENERIC.
            error = R.string.generic_error;
        }

        // handle any error but:
        // - 0 (no errors)
        // - -1 (cancelled operation)
        if (error != 0 && error != -1)
        {
            // An error of -1 means the operation was cancelled and no dialog is shown. Every other
            // non-zero error, including the caller's own, is reported with a handler that closes
            // every activity.
            onLoginComplete(LoginStatus.ERROR_GENERIC, (dialog, which) -> finishAffinity());        // no way to recovery? force app restart
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // ConsentListener
    ///////////////////////////////////////////////////////////////////////////
    //
    private void onConsentsChangesComplete()
    {
        // Runs once every queued consent request has called back. It clears mCheckingConsents
        // first, so the profile refresh it starts reaches the provisioning decision without
        // aligning consents again. Failures are ignored.
        try
        {
            Logger.logd(this, "onConsentsChangesComplete():%s",UserConsentsHandler.getInstance().dump());   // DEBUG

            // proceed with user data fetching
            mCheckingConsents = false;
            ProfileHandler.getInstance().refreshUser(this);
        }
        catch(Throwable t)
        {
        }
    }

    @Override
    public void onConsentComplete(JSONObject result)
    {
        // Removes the head entry whichever request finished. Only the number of entries left
        // matters here.
        mConsentsTasks.remove(0);
        boolean consentsChangesCompleted = mConsentsTasks.isEmpty();

        Logger.logd(this, "onConsentComplete():consentsChangesCompleted(%b),result(%s)", consentsChangesCompleted, result);

        // save choice
        UserConsentsHandler userConsentsHandler = UserConsentsHandler.getInstance();
        // Both marketing consents are marked DONT_SHOW_ANYMORE whatever the result was, so the
        // user is not asked about them again.
        userConsentsHandler.setShownStatus(it.rentaria.commons.bean.Consent.Type.PRIVACY_POLICY_INTERNAL_MARKETING, it.rentaria.commons.bean.Consent.ShowingStatus.DONT_SHOW_ANYMORE);
        userConsentsHandler.setShownStatus(it.rentaria.commons.bean.Consent.Type.PRIVACY_POLICY_EXTERNAL_MARKETING, it.rentaria.commons.bean.Consent.ShowingStatus.DONT_SHOW_ANYMORE);

        if (consentsChangesCompleted)
        {
            onConsentsChangesComplete();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // MnetProfileListener
    ///////////////////////////////////////////////////////////////////////////
    //
    @Override
    public void onMnetProfileComplete(JSONObject result, JSONObject errors, APITransactionBase task)
    {
        // Same counting scheme as onConsentComplete, shared with the same list. Whichever of the
        // two callbacks empties it triggers the refresh.
        mConsentsTasks.remove(0);
        boolean consentsChangesCompleted = mConsentsTasks.isEmpty();

        // Only the errors object is logged, under the label result.
        Logger.logd(this, "onMnetProfileComplete():consentsChangesCompleted(%b),result(%s)", consentsChangesCompleted, errors);

        // save choice
        UserConsentsHandler userConsentsHandler = UserConsentsHandler.getInstance();
        // Both the overall and the specific service-condition prompts are suppressed once the
        // acceptance request returns, whatever its outcome.
        userConsentsHandler.setShownStatus(it.rentaria.commons.bean.Consent.Type.SERVICE_CONDITION_OVERALL, it.rentaria.commons.bean.Consent.ShowingStatus.DONT_SHOW_ANYMORE);
        userConsentsHandler.setShownStatus(it.rentaria.commons.bean.Consent.Type.SERVICE_CONDITION_SPECIFIC, it.rentaria.commons.bean.Consent.ShowingStatus.DONT_SHOW_ANYMORE);

        if (consentsChangesCompleted)
        {
            onConsentsChangesComplete();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // PushReachabilityChangedListener
    ///////////////////////////////////////////////////////////////////////////
    //
    @Override
    public void onPushReachabilityChanged(Set<String> expectedUrisToReach, Set<String> actualUrisToReach)
    {
        // login performed (user data received) in almost all its aspects
        // as now we changed push reachability, so perform missing operations (if any)
        onLoginComplete(LoginStatus.GRANT, null);

        // we're provisioned and we can launch next activity
        if (CommonUtils.equals(expectedUrisToReach, actualUrisToReach))
        {
            Logger.logd(this,"onPushReachabilityChanged():OK => enabledUris(%s)",actualUrisToReach);
        }
        else
        {
            Logger.logw(this,"onPushReachabilityChanged():KO => enabledUris(%s)",actualUrisToReach);
        }

        // Success is reported first, and the next activity is always launched, whether or not the
        // reachable URIs match the expected set. A mismatch is only logged as a warning.
        launchNextActivity("ACTION_SKIP_CONSISTENCY_CHECK");
    }
}
