package it.rentaria.commons.api.oauth;

import it.rentaria.commons.api.APITransactionBase;
import org.apache.http.Header;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/*
    Deeper explanation of the task workflow, depending on the initialStatus.

    case initialStatus IS DEFAULT ====>  accessToken status is UNKNOWN;
            => refresh is REQUIRED: CALL  refreshAccessTokenSafe()
            => if refresh is REQUIRED AND starts then exit here AND WAIT for onLoginComplete()
            => BUT if refresh is NOT required then RUN AS USUAL

    case initialStatus IS WAITING_FOR_REFRESH_TOKEN_BEFORE_API_CALL ====> means that a refreshAccessTokenSafe()
            has been called with an accessToken status UNKNOWN, so:
            => exit here AND WAIT for onLoginComplete()

    case initialStatus IS CALLING_API_FIRST_ATTEMPT ====> means that a refreshAccessTokenSafe() has been called with an accessToken status KNOWN OR REFRESHED, so:
            => RUN THE TASK: IF error(accessToken Expired) then refreshAccessToken()

    case initialStatus IS WAITING_FOR_REFRESH_TOKEN_AFTER_API_CALL IS invokes followed from the above case, so:
            => exit here AND WAIT for onLoginComplete()

    case initialStatus IS CALLING_API_SECOND_ATTEMPT ====> means that a refreshAccessTokenSafe() has just ended to refresh Access Token and then it re-run the tasks with the updated Access Token, so:
            => RUN AS USUAL: IF error(accessToken Expired) then propagate the error
 */
public abstract class OAuthAPITransactionCommon extends APITransactionBase implements LoginHandlerBase.LoginCompleteListener {

    public enum InternalStatus {
        DEFAULT, WAITING_FOR_REFRESH_TOKEN_BEFORE_API_CALL, CALLING_API_FIRST_ATTEMPT, WAITING_FOR_REFRESH_TOKEN_AFTER_API_CALL, CALLING_API_SECOND_ATTEMPT;
    }

    // resubmitted task (if needed)
    private APITransactionBase mResubmitTask = null;
    private List<Header> mAdditionalHeaders = null;

    private InternalStatus mInternalStatus;

    /**
     * Only WAITING_FOR_REFRESH_TOKEN_BEFORE_API_CALL, CALLING_API_FIRST_ATTEMPT and
     * CALLING_API_SECOND_ATTEMPT survive construction. DEFAULT is resolved below, and
     * WAITING_FOR_REFRESH_TOKEN_AFTER_API_CALL is rejected with IllegalArgumentException.
     */
    protected OAuthAPITransactionCommon(InternalStatus aInternalStatus, int aTimeoutMillis) {
        super(false,aTimeoutMillis);
        Logger.logd(this, "init():initialStatus(%s)", aInternalStatus);
        mInternalStatus = aInternalStatus;
        // prepare additional headers
        try {
            // The headers are copied into a list this object owns, because clearTasks() clears it.
            // If getAuthorizationHeader() throws, the field stays null.
            mAdditionalHeaders = new ArrayList<>(getAuthorizationHeader());
        } catch (Throwable th) {

        }
        // If refreshAccessTokenSafe() throws, the status stays DEFAULT and the switch below throws
        // IllegalArgumentException.
        if (mInternalStatus == InternalStatus.DEFAULT) {
            try {
                if (refreshAccessTokenSafe("init()", null, true)) {
                    // we must wait for callback
                    mInternalStatus = InternalStatus.WAITING_FOR_REFRESH_TOKEN_BEFORE_API_CALL;
                } else {
                    mInternalStatus = InternalStatus.CALLING_API_FIRST_ATTEMPT;
                }
            } catch (Throwable th) {
                Logger.loge(this, "init():%s", StackTraceUtil.printStackTrace(th));
            }
        }
        // Only the calling states start the task now. The waiting state relies on
        // onLoginComplete() to continue.
        switch (mInternalStatus) {
            case DEFAULT:
            case WAITING_FOR_REFRESH_TOKEN_AFTER_API_CALL:
                Logger.loge(this, "init():unexpected condition as mInternalStatus is %s", mInternalStatus);
                throw new IllegalArgumentException("Unexpected initialStatus");
            case WAITING_FOR_REFRESH_TOKEN_BEFORE_API_CALL:
                Logger.logd(this, "init():waiting callback as mInternalStatus is %s", mInternalStatus);
                break;
            case CALLING_API_FIRST_ATTEMPT:
            case CALLING_API_SECOND_ATTEMPT:
                Logger.logd(this, "init():run task as mInternalStatus is %s", mInternalStatus);
                asyncAutoRun();
                break;
        }
    }

    protected abstract List<Header> getAuthorizationHeader() throws Throwable;

    protected abstract void invalidateUser(boolean userNoLongerExists) throws Throwable;

    protected abstract boolean refreshAccessTokenSafe(String tag, Object obj, boolean ignoreLogin) throws Throwable;

    protected abstract void refreshAccessTokenCancelSafe(String tag) throws Throwable;

    protected abstract APITransactionBase createResubmitTask(InternalStatus resubmitAs);

    protected abstract void doCleanup();

    @Override
    protected final List<Header> getAdditionalHeaders() {
        return mAdditionalHeaders;
    }

    @Override
    protected boolean tryToConvertOutputToJSONObject() {
        return true;
    }

    /**
     * Cancels any pending refresh and resubmitted task, then drops the headers. Refresh failures
     * are only logged, so the remaining steps still run.
     */
    private void clearTasks() {
        try {
            refreshAccessTokenCancelSafe("clearTasks()");
        } catch (Throwable th) {
            Logger.loge(this, "clearTasks():%s", StackTraceUtil.printStackTrace(th));
        }
        if (mResubmitTask != null) {
            mResubmitTask.cancel(true);
            mResubmitTask = null;
        }
        if (mAdditionalHeaders != null) {
            mAdditionalHeaders.clear();
            mAdditionalHeaders = null;
        }
    }

    @Override
    protected final void cleanup() {
        clearTasks();
        doCleanup();
    }

    @Override
    protected final void onPostExecute(Object obj) {
        try {
            boolean hasJSONObjectResult;
            boolean accessTokenExpired;
            boolean accessTokenNoLongerExists;
            boolean inactiveUser;
            boolean maintenance;
            // A result is only expected while an API call is in progress. Any other state falls
            // into the catch, which reports null.
            if (mInternalStatus == InternalStatus.CALLING_API_FIRST_ATTEMPT || mInternalStatus == InternalStatus.CALLING_API_SECOND_ATTEMPT) {
                hasJSONObjectResult = (obj instanceof JSONObject);
                JSONObject apiObject = hasJSONObjectResult ? (JSONObject) obj : null;
                accessTokenExpired = (hasJSONObjectResult && OAuthUtils.isAccessTokenExpired(apiObject));
                accessTokenNoLongerExists = (hasJSONObjectResult && OAuthUtils.isAccessTokenUnknown(apiObject));
                inactiveUser = (hasJSONObjectResult && OAuthUtils.isUserUnknown(apiObject));
                maintenance = (hasJSONObjectResult && OAuthUtils.isMaintenanceMode(apiObject));
                Logger.logd(this, "onPostExecute():hasJSONObjectResult(%b),accessTokenExpired(%b),accessTokenNoLongerExists(%b),inactiveUser(%b),mInternalStatus(%s)", hasJSONObjectResult, accessTokenExpired, accessTokenNoLongerExists, inactiveUser, mInternalStatus);

                // An inactive user never triggers a refresh. An expired or unknown token triggers
                // exactly one refresh, on the first attempt. On the second attempt the error is
                // passed on.
                if (accessTokenExpired || accessTokenNoLongerExists || inactiveUser) {
                    // any error (accessToken Expired or NotExists or User inactive)
                    // but USER INACTIVE
                    if (!inactiveUser && mInternalStatus == InternalStatus.CALLING_API_FIRST_ATTEMPT) {
                        Logger.logw(this, "onPostExecute():either accessTokenExpired(%b) or accessTokenNoLongerExists(%b) => force refreshAccessToken", accessTokenExpired, accessTokenNoLongerExists);
                        refreshAccessTokenSafe("onPostExecute()", obj, false);
                        mInternalStatus = InternalStatus.WAITING_FOR_REFRESH_TOKEN_AFTER_API_CALL;
                        // Returning here skips onTransactionCompleted() and cleanup(), so listener
                        // and headers stay alive until onLoginComplete().
                        return;
                    }
                    // A bad token calls invalidateUser(false) and an inactive user calls
                    // invalidateUser(true). An expired token on the second attempt is only logged.
                    if (accessTokenNoLongerExists || inactiveUser) {
                        // invalidate user - may call either invalidateUser(False) or invalidateUser(True)
                        Logger.loge(this, "onPostExecute():either accessTokenNoLongerExists or inactiveUser  => invalidate user");
                        invalidateUser(inactiveUser);
                    } else {
                        Logger.loge(this, "onPostExecute():unexpected error");
                    }
                } else {
                    if (maintenance) {
                        Logger.logw(this, "onPostExecute():MAINTENANCE MODE detected!");
                    }
                }
                // The raw result is delivered even when it carries one of the errors above.
                onTransactionCompleted(obj);
            } else {
                Logger.loge(this, "onPostExecute():unexpected condition as mInternalStatus is %s", mInternalStatus);
                throw new IllegalArgumentException("Unexpected mInternalStatus");
            }
        } catch (Throwable th) {
            Logger.loge(this, "onPostExecute():%s", StackTraceUtil.printStackTrace(th));
            // Whatever failed above, the caller still gets a completion, with null.
            try {
                // passes the NULL parameter
                onTransactionCompleted(null);
            } catch (Throwable th1) {
                Logger.loge(this, "onPostExecute():%s", StackTraceUtil.printStackTrace(th1));
            }
        }
        // any case => memory clean up
        cleanup();
    }

    @Override
    protected Object apiOutputToExpectedObject(String result) {
        return outputToJSONObject(result);
    }

    /**
     * Only doCleanup() runs here, not clearTasks(). This keeps mResubmitTask referenced so a later
     * cleanup can cancel it.
     */
    private void resubmitTaskAndReleaseResources(InternalStatus resubmitAs) {
        mResubmitTask = createResubmitTask(resubmitAs);
        doCleanup();
    }

    /**
     * LoginCompleteListener - never change the signature of this method
     */
    @Override
    public final void onLoginComplete(LoginStatus loginStatus, Object obj) {
        Logger.logd(this, "onLoginComplete():loginStatus(%s),mInternalStatus(%s)", loginStatus, mInternalStatus);
        // Only the two waiting states expect this callback. Otherwise the call is logged and the
        // payload is forwarded as is.
        if (mInternalStatus == InternalStatus.WAITING_FOR_REFRESH_TOKEN_BEFORE_API_CALL || mInternalStatus == InternalStatus.WAITING_FOR_REFRESH_TOKEN_AFTER_API_CALL) {
            if (loginStatus == LoginStatus.GRANT) {
                // relaunch
                if (mResubmitTask == null) {
                    Logger.logd(this, "onLoginComplete():re-submit initial task using the updated access token");
                    // re-submit
                    resubmitTaskAndReleaseResources(mInternalStatus == InternalStatus.WAITING_FOR_REFRESH_TOKEN_BEFORE_API_CALL
                            ? InternalStatus.CALLING_API_FIRST_ATTEMPT
                            : InternalStatus.CALLING_API_SECOND_ATTEMPT);
                    // No result is delivered here; the resubmitted task reports its own outcome.
                    return;
                }
                Logger.loge(this, "onLoginComplete():unexpected conditions as mResubmitTask is not null");
            } else {
                // ----- ERROR ----
                // maintenance error without payload => use the pre-defined maintenance response
                if (loginStatus == LoginStatus.ERROR_MAINTENANCE && obj == null) {
                    try {
                        obj = OAuthUtils.getMaintenanceResponse();
                    } catch (Throwable th) {

                    }
                }
                Logger.loge(this, "onLoginComplete():got error");
            }
        } else {
            Logger.loge(this, "onLoginComplete():unexpected condition as mInternalStatus is %s", mInternalStatus);
        }
        // This calls the base implementation directly, bypassing the token checks and cleanup() in
        // this class's onPostExecute().
        super.onPostExecute(obj);
    }
}
