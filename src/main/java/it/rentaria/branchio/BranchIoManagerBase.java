/*
 * Wraps the Branch deep-linking SDK. The constructor sets the SDK's test mode, instance and
 * logging once. initSession opens a session for an activity and passes the referring parameters to
 * the subclass through onGotDeepLinkReferringParams. The createBaseEvent overloads build events
 * tagged with the user id stored by setUserId. Construction reads Application.getInstance(), so it
 * must happen after the application's onCreate has run. Failures during setup or session start are
 * logged, never thrown.
 */
package it.rentaria.branchio;

import android.app.Activity;
import android.content.Intent;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.BRANCH_STANDARD_EVENT;
import io.branch.referral.util.BranchEvent;

import it.rentaria.commons.Application;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;

import org.json.JSONObject;

public abstract class BranchIoManagerBase
    {
    private String  mUserId;

//----------------------------------------------------------

    protected BranchIoManagerBase(boolean pTestMode,
                                  boolean pDebugMode)
        {
        // Any exception here is caught and logged, including one from a null application instance.
        // A subclass is therefore always constructed, even if the SDK is left unconfigured.
        try
            {
            if (pTestMode)
                Branch.enableTestMode();
            else
                Branch.disableTestMode();

            Branch.getAutoInstance(Application.getInstance());

            if (pDebugMode)
                Branch.enableLogging();
            else
                Branch.disableLogging();

            Logger.logd(this, "init():OK");
            }
        catch (Throwable when)
            { Logger.loge(this, "init():%s", StackTraceUtil.printStackTrace(when)); }
        }

//----------------------------------------------------------

    protected abstract void onGotDeepLinkReferringParams(JSONObject pParams);

//------------------------------------------------------------------------------

    public void initSession(final Activity  pActivity,
                            final Intent    pIntent,
                            final String    pCleverTapAttributionId)
        {
        try
            {
            // The attribution id is added as request metadata before the session starts, so the
            // session request can carry it. A null id adds nothing.
            if (pCleverTapAttributionId != null)
                Branch.getInstance().setRequestMetadata("$clevertap_attribution_id",
                                                        pCleverTapAttributionId);

            // This extra asks the SDK to start a new session even when one is already open, so
            // each call re-reads the intent's link data. It also changes the caller's intent.
            pIntent.putExtra("branch_force_new_session", true);

            Branch.sessionBuilder(pActivity)
                  .withCallback(new Branch.BranchReferralInitListener()
                    {
                    @Override
                    public void onInitFinished(JSONObject pReferringParams,
                                               BranchError pError)
                        {
                        // A null error means success, and the referring params are then passed on
                        // unchanged. Errors are only logged, so the subclass hears only of
                        // successful sessions.
                        if (pError == null)
                            onGotDeepLinkReferringParams(pReferringParams);
                        else
                            Logger.loge(this, "initBranchIoSession.onInitFinished():error(%s)", pError.getMessage());
                        }
                    })
                  .withData(pIntent.getData())
                  .init();
            }
        catch (Throwable when)
            { Logger.loge(this, "initBranchIoSession():%s", StackTraceUtil.printStackTrace(when)); }
        }

//------------------------------------------------------------------------------

    public void setUserId(String pUserId)
        {
        mUserId = pUserId;
        }

//------------------------------------------------------------------------------

    private String getUserId()
        {
        return mUserId;
        }

//------------------------------------------------------------------------------

    protected BranchEvent createBaseEvent(BRANCH_STANDARD_EVENT pEvent,
                                          String pDescription) throws Throwable
        {
        BranchEvent vEvent;

        vEvent = new BranchEvent(pEvent);

        // The transaction id is the current time in milliseconds followed by the user id, e.g.
        // time 5000 and user "u7" give "5000u7". If no user id was set, String.format appends the
        // text "null", and null is sent as the userID property.
        return vEvent.setTransactionID(String.format("%s%s", System.currentTimeMillis(), getUserId()))
                     .setDescription(pDescription)
                     .addCustomDataProperty("userID", getUserId());
        }

//------------------------------------------------------------------------------

    protected BranchEvent createBaseEvent(String pEventName,
                                          String pDescription) throws Throwable
        {
        BranchEvent vEvent;

        // Fills the same fields as the standard-event overload, for a custom event named by
        // pEventName.
        vEvent = new BranchEvent(pEventName);

        return vEvent.setTransactionID(String.format("%s%s", System.currentTimeMillis(), getUserId()))
                     .setDescription(pDescription)
                     .addCustomDataProperty("userID", getUserId());
        }

//------------------------------------------------------------------------------
    }
