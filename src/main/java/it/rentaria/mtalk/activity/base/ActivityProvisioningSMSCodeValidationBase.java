/*
 * Adds SMS code validation in front of the login flow. onCreate picks a MobileValidationAction
 * from the concrete class name. validateCode sends mCode and the stored provisioning mobile
 * through unauthenticated CheckValidation for STANDALONE, or AuthenticatedCheckValidation
 * otherwise. A successful unauthenticated check returns an auth code that goes to login(). A
 * successful authenticated check either adds the mobile to the Mnet account with ValidationAction
 * and refreshes the profile, or moves to CREATE_MNET_USER. mTask holds the one request in flight;
 * every callback nulls it, and clearTasks cancels it.
 */
package it.rentaria.mtalk.activity.base;

import android.os.Bundle;

import it.rentaria.commons.Application;
import it.rentaria.commons.api.APITransactionBase;
import it.rentaria.commons.api.oauth.LoginHandlerBase;
import it.rentaria.commons.api.oauth.LoginStatus;
import it.rentaria.commons.api.oauth.OAuthUtils;
import it.rentaria.commons.bean.ProxyType;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.analytics.FirebaseAnalyticsManager;
import it.rentaria.mtalk.bean.MobileValidationAction;
import it.rentaria.mtalk.bean.ProvisioningStatus;
import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.protocol.ProfileHandler;
import it.rentaria.mtalk.protocol.api.CheckValidation;
import it.rentaria.mtalk.protocol.api.oauth.AuthenticatedCheckValidation;
import it.rentaria.mtalk.protocol.api.oauth.ValidationAction;
import it.rentaria.mtalk.utils.MtalkUtils;

import org.json.JSONObject;

/**
 * Subclasses must set mCode before calling validateCode. The progress dialog comes from
 * onLoginStart below.
 */
public abstract class ActivityProvisioningSMSCodeValidationBase extends ActivityProvisioningLoginBase implements CheckValidation.CheckValidationListener, AuthenticatedCheckValidation.AuthenticatedCheckValidationListener, ValidationAction.ValidationActionListener
{
    /**
     * The SMS code the user entered, sent as-is by validateCode.
     */
    protected String                                    mCode           = null;
    /**
     * The single validation request in flight. Each completion callback nulls it before
     * processing, so clearTasks cancels only requests that have not yet returned.
     */
    protected APITransactionBase                        mTask           = null;
    private MobileValidationAction                      mMobileValidationAction;

    ///////////////////////////////////////////////////////////////////////////
    // Base
    ///////////////////////////////////////////////////////////////////////////
    //
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The validation mode is derived from the concrete class's simple name, so each subclass
        // gets its action without passing it in.
        mMobileValidationAction = MtalkUtils.getMobileValidationAction(getClass().getSimpleName());
        Logger.logd(this,"onCreate():mMobileValidationAction(%s)", mMobileValidationAction);

        // With no action the flow cannot tell which request to send, so every activity in the task
        // is closed.
        if (mMobileValidationAction == null)
        {
            Logger.loge(this,"onCreate():unexpected NULL mMobileValidationAction!");
            finishAffinity();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        clearTasks();
    }

    @Override
    protected void clearTasks()
    {
        // Cancels with interruption and drops the reference. super.clearTasks() then cancels the
        // consent requests, the profile refresh and the token request.
        if (mTask != null)
        {
            mTask.cancel(true);
            mTask = null;
        }

        super.clearTasks();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Check validation
    ///////////////////////////////////////////////////////////////////////////
    //
    protected void validateCode() throws Throwable
    {
        // Progress UI is shown before the request is created. Any Throwable thrown while creating
        // the request propagates to the caller.
        onLoginStart();

        // standalone validation is not authenticated; any other action needs the authenticated one
        if (mMobileValidationAction == MobileValidationAction.STANDALONE)
        {
            // Passes this activity as listener, so the result arrives in
            // onCheckValidationComplete.
            mTask = new CheckValidation(ProxyType.PHONE,ApplicationConfig.getInstance().getProvisioningMobile(),mCode,this);
        }
        else
        {
            // Used for every non-standalone action, including ADDING_TO_MNET. The result arrives
            // in onAuthenticatedCheckValidationComplete.
            mTask = new AuthenticatedCheckValidation(ProxyType.PHONE,ApplicationConfig.getInstance().getProvisioningMobile(),mCode,this);
        }
    }

    @Override
    public void onCheckValidationComplete(JSONObject result)
    {
        Logger.logd(this, "onCheckValidationComplete():hasResult(%b)", result != null);
        mTask = null;

        // A non-zero value from preProcessAPIResult means the response has already been classified
        // as a failure, and the fields are not parsed.
        int error = OAuthUtils.preProcessAPIResult(result);
        String authCode = null;
        if (error == 0)
        {
            try
            {
                if (Application.getInstance().isDeveloperMode())
                    Logger.logd(this, "onCheckValidationComplete():result(%s)", result);

                String validated = CommonUtils.getJSONStringValue(result, "validated");
                String status = CommonUtils.getJSONStringValue(result, "status");
                authCode = CommonUtils.getJSONStringValue(result, "auth_code");

                Logger.logd(this, "onCheckValidationComplete():validated(%s),status(%s)", validated, status);
                // The error defaults to server_error. Only a recognised combination of fields
                // changes it. A missing validated field, or an unknown status, keeps server_error.
                error = R.string.server_error;
                if (CommonUtils.isNotEmpty(validated))
                {
                    if (validated.equals("KO"))
                    {
                        error = R.string.provisioning_input_phone_wrong_pin;
                    }
                    else
                    {
                        if (CommonUtils.isNotEmpty(status))
                        {
                            // Success needs all three: validated is present and not "KO", status
                            // is "LOGIN GRANTED", and auth_code is non-empty. For example,
                            // validated "OK" with status "LOGIN GRANTED" but no auth_code still
                            // ends as server_error.
                            if (status.equals("LOGIN GRANTED") && CommonUtils.isNotEmpty(authCode))
                            {
                                // validation succeeded: move on to login
                                error = 0;
                            }
                            else if (status.equals("ALREADY VALIDATED"))
                            {
                                // "ALREADY VALIDATED" means the code was already used. It is
                                // handled as an expired session, not as a wrong PIN.
                                error = R.string.oauth_validation_session_expired;
                            }
                        }
                    }
                }
            }
            catch (Throwable t)
            {
                Logger.loge(this, "onCheckValidationComplete():%s", StackTraceUtil.printStackTrace(t));
                error = R.string.generic_error;
            }
        }

        if (error == 0)
        {
            // The auth code returned by the server goes straight into the token exchange of the
            // base login flow.
            login("onCheckValidationComplete",authCode);
        }
        else
        {
            // CANCELLED is reported before any dialog, so the login progress UI is closed while
            // the user reads the message.
            onLoginComplete(LoginStatus.CANCELLED, null);

            if (error == R.string.oauth_validation_session_expired)
            {
                // An expired session sends the user back to the LOGIN step. The dialog's button
                // launches that step, and failures there are ignored.
                FirebaseAnalyticsManager.getInstance().onProvisioningEvent("mobile_pin_expired");

                // error rendered as HTML
                ProfileHandler.getInstance().setProvisioningStatus(ProvisioningStatus.LOGIN);

                CharSequence message = CommonUtils.getHtmlFormattedText(error);
                showMessageDialog(message, null, (dialog, which) ->
                {
                    try
                    {
                        launchNextActivity("ACTION_SKIP_CONSISTENCY_CHECK");
                    }
                    catch (Throwable t)
                    {
                    }
                }, null, null, null, null, false);
            }
            else
            {
                // Every other error, such as a wrong PIN or server_error, is shown from its string
                // resource. The user stays on this screen to try again.
                FirebaseAnalyticsManager.getInstance().onProvisioningEvent("mobile_pin_error");
                CharSequence message = CommonUtils.getHtmlFormattedText(error);
                showMessageDialog(message, true);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Authenticated Check Validation
    ///////////////////////////////////////////////////////////////////////////
    //
    @Override
    public void onAuthenticatedCheckValidationComplete(JSONObject result)
    {
        Logger.logd(this, "onAuthenticatedCheckValidationComplete():hasResult(%b)", result != null);
        mTask = null;

        // Follows the same parsing rules as the unauthenticated check, with no auth_code required.
        int error = OAuthUtils.preProcessAPIResult(result);
        if (error == 0)
        {
            try
            {
                if(Application.getInstance().isDeveloperMode())
                    Logger.logd(this,"onAuthenticatedCheckValidationComplete():result(%s)",result);

                String validated = CommonUtils.getJSONStringValue(result, "validated");
                String status = CommonUtils.getJSONStringValue(result, "status");

                Logger.logd(this, "onAuthenticatedCheckValidationComplete():validated(%s),status(%s)", validated, status);
                error = R.string.server_error;
                if (CommonUtils.isNotEmpty(validated))
                {
                    if (validated.equals("KO"))
                    {
                        error = R.string.provisioning_input_phone_wrong_pin;
                    }
                    else
                    {
                        if (CommonUtils.isNotEmpty(status))
                        {
                            // Any of three statuses counts as success: "LOGIN GRANTED", "READY" or
                            // "SESSION_COMPLETE".
                            if (status.equals("LOGIN GRANTED") || status.equals("READY") || status.equals("SESSION_COMPLETE"))
                            {
                                // validation succeeded: move on
                                error = 0;
                            }
                            else if (status.equals("ALREADY VALIDATED"))
                            {
                                error = R.string.oauth_validation_session_expired;
                            }
                        }
                    }
                }
            }
            catch (Throwable t)
            {
                Logger.loge(this,"onAuthenticatedCheckValidationComplete():%s",StackTraceUtil.printStackTrace(t));
            }
        }

        if (error==0)
        {
            // Only ADDING_TO_MNET needs a further server call to attach the validated mobile to
            // the existing Mnet user. The result arrives in onValidationActionComplete.
            if (mMobileValidationAction == MobileValidationAction.ADDING_TO_MNET)
            {
                Logger.logd(this,"onAuthenticatedCheckValidationComplete(): calling ValidationAction to add mobile to existing mnet account");
                mTask = new ValidationAction(ValidationAction.RequestType.ADD_MOBILE_TO_MNET_USER, this);
            }
            else
            {
                // Every other authenticated action ends the login UI and moves to CREATE_MNET_USER
                // without a token exchange.
                onLoginComplete(LoginStatus.CANCELLED, null);

                ProfileHandler.getInstance().setProvisioningStatus(ProvisioningStatus.CREATE_MNET_USER);
                launchNextActivity("ACTION_SKIP_CONSISTENCY_CHECK");
            }
        }
        else
        {
            onLoginComplete(LoginStatus.CANCELLED, null);

            if (error == R.string.oauth_validation_session_expired)
            {
                try
                {
                    // In the authenticated flow an expired session invalidates the user with
                    // SessionExpired and closes every activity, rather than returning to the LOGIN
                    // step.
                    ProfileHandler.getInstance().invalidateUser(LoginHandlerBase.LogoutReason.SessionExpired);
                    finishAffinity();
                }
                catch(Throwable t)
                {
                }
            }
            else
            {
                CharSequence message = CommonUtils.getHtmlFormattedText(error);
                showMessageDialog(message, true);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // ValidationAction
    ///////////////////////////////////////////////////////////////////////////
    //
    @Override
    public void onValidationActionComplete(ValidationAction.RequestType requestType, JSONObject result)
    {
        Logger.logd(this, "onValidationActionComplete():requestType(%s),hasResult(%b)",requestType, result != null);
        mTask = null;

        int error = OAuthUtils.preProcessAPIResult(result);
        if (error == 0)
        {
            // Only a "result" field equal to "PHONE ADDED" counts as success. Any other value, or
            // a missing one, leaves server_error.
            error = R.string.server_error;

            try
            {
                if (Application.getInstance().isDeveloperMode())
                    Logger.logd(this, "onValidationActionComplete():result(%s)", result);

                String output = CommonUtils.getJSONStringValue(result, "result");
                Logger.logd(this, "onValidationActionComplete():output(%s)", output);

                if (CommonUtils.equals("PHONE ADDED", output))
                {
                    // Mobile added to existing mnet account
                    // => get user profile to know the current provisioning status
                    Logger.logd(this, "onValidationActionComplete():mobile added => refresh user");
                    // The refresh leads into onUserUpdated. login() is not called on this path, so
                    // mCheckingConsents stays false unless an earlier login() in this activity
                    // left it set. In that case consent alignment is skipped.
                    ProfileHandler.getInstance().refreshUser(this);
                    error = 0;
                }
            }
            catch (Throwable t)
            {
                Logger.loge(this, "onValidationActionComplete():%s", StackTraceUtil.printStackTrace(t));
            }
        }

        // No dialog is shown on success. On that path the profile refresh drives the next step.
        if (error != 0)
        {
            onLoginComplete(LoginStatus.CANCELLED, null);

            // error can show as HTML, also
            CharSequence message = CommonUtils.getHtmlFormattedText(error);
            showMessageDialog(message, true);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Login
    ///////////////////////////////////////////////////////////////////////////
    //
    @Override
    protected void onLoginStart()
    {
        // The progress dialog's cancel handler cancels every pending request and then closes every
        // activity in the task. Failures during that teardown are ignored.
        showProgressDialog(R.string.loading, dialog ->
        {
            try
            {
                clearTasks();
                finishAffinity();
            }
            catch (Throwable t)
            {
            }
        }, null);
    }

    ///////////////////////////////////////////////////////////////////////////
    // ProfileListener
    ///////////////////////////////////////////////////////////////////////////
    //
    @Override
    public void onUserUpdated(int error)
    {
        // The base class decides the provisioning status and the next screen. error is this
        // method's parameter as received, so a failure caught inside super.onUserUpdated does not
        // change the value checked below.
        super.onUserUpdated(error);

        if (error == 0)
        {
            // Checked after super.onUserUpdated() stores the new provisioning status.
            if (ProfileHandler.getInstance().isProvisioned())
            {
                // provisioned user => register the firebase login event
                FirebaseAnalyticsManager.getInstance().onLogin();
            }
        }
    }
}
