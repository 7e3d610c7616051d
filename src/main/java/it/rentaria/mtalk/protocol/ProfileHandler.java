/*
 * Keeps the app's single user profile and rebuilds it from a chain of asynchronous API callbacks
 * driven on the main thread. A refresh starts with the User call. Depending on the reply it then
 * adds Upgrade (which may re-run User), Mnet and Info, an optional two-step Comuni lookup and an
 * optional MnetProfile update. Each callback removes its own transaction from mTasks and queues
 * the next ones. Partial results build up in mWorkingData and replace mUserInfo only once
 * complete, after which the JSON is persisted and waiting listeners get 0; failures reach them as
 * an error id through onError. Provisioning-status changes are also fanned out from here to other
 * handlers.
 */
package it.rentaria.mtalk.protocol;

import android.content.Intent;

import it.rentaria.commons.Application;
import it.rentaria.commons.api.APITransactionBase;
import it.rentaria.commons.api.ComuniBase;
import it.rentaria.commons.api.oauth.LoginHandlerBase;
import it.rentaria.commons.api.oauth.OAuthUtils;
import it.rentaria.commons.bean.MunicipalitiesFilter;
import it.rentaria.commons.bean.Municipality;
import it.rentaria.commons.bean.Role;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.CrashMonitor;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.ActivityEntryPoint;
import it.rentaria.mtalk.analytics.FirebaseAnalyticsManager;
import it.rentaria.mtalk.bean.MnetInfo;
import it.rentaria.mtalk.bean.MtalkInfo;
import it.rentaria.mtalk.bean.ProvisioningStatus;
import it.rentaria.mtalk.bean.UserInfo;
import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.contacts.ContactsManager;
import it.rentaria.mtalk.contacts.NativeContactsIntegrationHandler;
import it.rentaria.mtalk.protocol.api.Comuni;
import it.rentaria.mtalk.protocol.api.oauth.Info;
import it.rentaria.mtalk.protocol.api.oauth.Mnet;
import it.rentaria.mtalk.protocol.api.oauth.MnetProfile;
import it.rentaria.mtalk.protocol.api.oauth.Upgrade;
import it.rentaria.mtalk.protocol.api.oauth.User;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class handles the user profile retrieval.<br>
 * It calls the User API and then, if needed:
 * - the Upgrade API when the user is mnet and has no mtalks yet
 * - the Mnet API for the mnet role
 * - the Info API for the mtalk roles
 * - the Comuni and MnetProfile APIs to validate the home information<br>
 *<br>
 *In case one of these APIs fails, the listeners are notified with the error
 */
public class ProfileHandler
        implements User.UserListener,
        Upgrade.UpgradeListener,
        it.rentaria.mtalk.protocol.api.oauth.Info.InfoListener,
        Mnet.MnetListener,
        ComuniBase.ComuniListener,
        MnetProfile.MnetProfileListener
{

    /**
     * Callback for refreshUser() callers. Besides 0 and string ids, onShutdown and invalidateUser
     * deliver -1. Each registered listener is called once and then dropped, so it must call
     * refreshUser again to hear about a later refresh.
     */
    public interface UserUpdatedListener
    {
        /**
         * Called by ProfileHandler when refreshUser() completes
         *
         * @param error Error string id in case of any or 0 for success
         */
        void onUserUpdated(int error);
    }

    /**
     * Only two states: refreshUser sets REFRESHING_USER and clearPendingTasks sets IDLE.
     * setInternalStatus relies on this pair to detect the end of a refresh.
     */
    private enum InternalStatus
    {
        IDLE,
        REFRESHING_USER
    }

    /**
     * Last complete profile, restored from the stored JSON at construction and replaced only by
     * onWorkingDataUpdated. It is null before any saved profile exists and after invalidateUser.
     * checkOutgoingCallURIPrefSafe, getDefaultOutgoingCallURI and checkForPurchase dereference it
     * directly.
     */
    private UserInfo                mUserInfo = null;
    /**
     * Callers waiting on the current refresh. refreshUser refuses duplicates, and the whole list
     * is emptied before each notification.
     */
    private final List<UserUpdatedListener> mUserUpdatedListeners = new ArrayList<>();
    /**
     * Profile being assembled during a refresh; the callbacks write role data into it. It is null
     * between refreshes and is reset before the User API is called again.
     */
    private UserInfo                mWorkingData = null;
    /**
     * In-flight API transactions of the current refresh. An empty list is what lets refreshUser
     * start a new User call. It is also what validateHomeInfoIfNeeded and onWorkingDataUpdated
     * read as all replies being in.
     */
    private final List<APITransactionBase>  mTasks = new ArrayList<>();
    private InternalStatus          mInternalStatus = InternalStatus.IDLE;

    /**
     * Runs once, through SingletonHolder, on the first getInstance call.
     */
    private ProfileHandler()
    {
        super();

        try
        {
            // Restores the last saved profile so getUser has data before any network reply. A
            // parse failure lands in the catch, which leaves no user and clears the crash-report
            // user id.
            String userJson = ApplicationConfig.getInstance().getUser();
            if(CommonUtils.isNotEmpty(userJson))
            {
                mUserInfo = new UserInfo(new JSONObject(userJson));
                CrashMonitor.setUserId(mUserInfo.getId());
            }

            // The contacts integration check is posted to a later pass of the main loop rather
            // than run inline, and any throwable from it is swallowed.
            Application.getInstance().getMainThreadHandler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        NativeContactsIntegrationHandler.getInstance().checkForIntegration();
                    }
                    catch(Throwable th)
                    {
                    }
                }
            });
        }
        catch(Throwable th)
        {
            Logger.loge(this, "init():%s", StackTraceUtil.printStackTrace(th));
            mUserInfo = null;
            CrashMonitor.setUserId("");
        }

        Logger.logd(this, "init():mUserInfo(%s)", mUserInfo);

        /*************
         * Initializing LoginHandler singleton instance
         */
        LoginHandler.getInstance();

        /********
         * Ready to refresh now...
         */
        checkForInitialRefreshUser();
    }

    public static ProfileHandler getInstance()
    {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Holder idiom: the JVM builds INSTANCE on first access to this class, which is the first
     * getInstance call, and class initialization guards against creating it twice.
     */
    private static class SingletonHolder
    {
        public static final ProfileHandler INSTANCE = new ProfileHandler();
    }

    public ProvisioningStatus getProvisioningStatus()
    {
        return ApplicationConfig.getInstance().getProvisioningStatus();
    }

    /**
     * The old status is read before the write so that changed reflects this call only. The
     * provisioning work (default outgoing URI, call and config handlers, balance, contacts,
     * analytics) runs only on a real change into PROVISIONED. When the new status is not
     * PROVISIONED, only the contacts integration check runs, and setting PROVISIONED again does
     * nothing beyond the write. If any step throws, the rest, including
     * onProvisioningStatusChanged, is skipped and only logged.
     */
    public void setProvisioningStatus(ProvisioningStatus newProvisioningStatus)
    {
        try
        {
            ApplicationConfig config = ApplicationConfig.getInstance();
            ProvisioningStatus oldProvisioningStatus = config.getProvisioningStatus();
            boolean changed = CommonUtils.doesNotEqual(oldProvisioningStatus, newProvisioningStatus);
            config.setProvisioningStatus(newProvisioningStatus);
            if(isProvisioned())
            {
                if(changed)
                {
                    // getDefaultOutgoingCallURI reads mUserInfo, so this step needs a loaded
                    // profile; with a null profile it throws into the catch below.
                    config.setOutgoingCallURI(getDefaultOutgoingCallURI());
                    CallManager.getInstance().onAppProvisioned();
                    UserConfigHandler.getInstance().onAppProvisioned();
                    BalanceHandler.getInstance().update(true);
                    NativeContactsIntegrationHandler.getInstance().checkForIntegration();
                    FirebaseAnalyticsManager.getInstance().onProvisioningEvent("provisioned");
                }
            }
            else
            {
                NativeContactsIntegrationHandler.getInstance().checkForIntegration();
            }

            if(changed)
            {
                onProvisioningStatusChanged(oldProvisioningStatus, newProvisioningStatus);
            }
        }
        catch(Throwable th)
        {
            Logger.loge(this, "setProvisioningStatus():%s", StackTraceUtil.printStackTrace(th));
        }
    }

    /**
     * Keeps the stored outgoing-call URI consistent with the refreshed landlines. It resets to the
     * default when the stored URI names none of the user's landlines, or when nothing is stored
     * and the user does not have several landlines. Example: nothing stored and one landline gives
     * that landline's URI. Nothing stored and three landlines leaves it untouched, because the
     * default would be null as well.
     */
    private void checkOutgoingCallURIPrefSafe()
    {
        boolean hasMultipleLandlines = mUserInfo.hasMultipleLandlines();
        String outgoingCallURIPref = ApplicationConfig.getInstance().getOutgoingCallURI();
        if((outgoingCallURIPref != null && mUserInfo.getLandlineByUri(outgoingCallURIPref) == null) ||
                (outgoingCallURIPref == null && hasMultipleLandlines == false))
        {
            Logger
                    .logd(
                            this,
                            "checkOutgoingCallURIPrefSafe():outgoingCallURIPref(%s),hasMultipleLandlines(%b) => switch to default due to consistency issue",
                            outgoingCallURIPref,
                            hasMultipleLandlines
                    );

            ApplicationConfig.getInstance().setOutgoingCallURI(getDefaultOutgoingCallURI());
        }
    }

    private String getDefaultOutgoingCallURI()
    {
        // Returns null with several landlines or none. With a single one it takes the first entry,
        // which must be an MtalkInfo.
        if(mUserInfo.hasMultipleLandlines() == false && mUserInfo.hasLandlines() == true)
        {
            return ((MtalkInfo) mUserInfo.getLandlines().get(0)).getUri();
        }
        else
        {
            return null;
        }
    }

    /**
     * Re-runs the contacts integration check once permissions are granted, but only when the app
     * is provisioned; errors are logged.
     */
    public void onNeedfulPermissionsGot()
    {
        if(isProvisioned())
        {
            try
            {
                NativeContactsIntegrationHandler.getInstance().checkForIntegration();
            }
            catch(Throwable th)
            {
                Logger.loge(this, "onNeedfulPermissionsGot():%s", StackTraceUtil.printStackTrace(th));
            }
        }
    }

    /**
     * Tells the contacts and call-record handlers first, then writes the status name under
     * PROVISIONING_STATUS. A null status is not written.
     */
    private void onProvisioningStatusChanged(ProvisioningStatus oldStatus, ProvisioningStatus newStatus)
    {
        try
        {
            Logger.logd(this, "onProvisioningStatusChanged():%s=>%s", oldStatus, newStatus);

            ContactsManager.getInstance().onProvisioningStatusChanged();
            CDRHandler.getInstance().onProvisioningStatusChanged();

            /********
             * Persisting new provisioning status
             */
            if(newStatus != null)
            {
                PersistentDataHandler.getInstance().setValue("PROVISIONING_STATUS", newStatus.toString());
            }
        }
        catch(Throwable th)
        {
            Logger.loge(this, "onProvisioningStatusChanged():%s", StackTraceUtil.printStackTrace(th));
        }
    }

    /**
     * Starts a refresh at construction only when a login exists. refreshUser requires the main
     * thread, so if the singleton is first created elsewhere it throws here and the failure is
     * only logged.
     */
    private void checkForInitialRefreshUser()
    {
        try
        {
            if(LoginHandler.getInstance().hasLoginSafe(this, "checkForInitialRefreshUser()") == true)
            {
                refreshUser(null);
            }
            else
            {
                Logger.logd(this, "checkForInitialRefreshUser():refreshUser skipped");
            }
        }
        catch(Throwable th)
        {
            Logger.loge(this, "checkForInitialRefreshUser():%s", StackTraceUtil.printStackTrace(th));
        }
    }

    /**
     * Cancels every in-flight transaction, forgets the partial profile and returns to IDLE;
     * listeners are not touched, so callers pair this with notifyAndClearListeners. Through
     * setInternalStatus this re-enters once when leaving REFRESHING_USER. The second pass finds
     * the list empty and the status already IDLE, so it stops there.
     */
    private void clearPendingTasks()
    {
        for(APITransactionBase task : mTasks)
        {
            task.cancel(true);
        }
        mTasks.clear();

        mWorkingData = null;
        setInternalStatus(InternalStatus.IDLE);
    }

    /**
     * Cancels the refresh and tells waiting listeners -1. The login handler is shut down
     * afterwards even if that first part threw.
     */
    public void onShutdown()
    {
        try
        {
            clearPendingTasks();
            notifyAndClearListeners(-1);
        }
        catch(Throwable th)
        {
            Logger.loge(this, "onShutdown():%s", StackTraceUtil.printStackTrace(th));
        }

        LoginHandler.getInstance().onShutdown();
    }

    /**
     * Main-thread only. The profile and crash id are cleared on every call, but the teardown runs
     * only while the status is not ENTRY_POINT. Order matters here. Pending refresh work is
     * cancelled and listeners get -1 before login state, messages, notifications and call records
     * are reset. The status change comes before the entry activity is launched.
     */
    public void invalidateUser(LoginHandlerBase.LogoutReason logoutReason)
            throws Throwable
    {
        if(CommonUtils.isCurrentThreadMain() == false)
        {
            throw new IllegalAccessException("Unable to calling invalidateUser out of main thread");
        }

        mUserInfo = null;
        CrashMonitor.setUserId("");

        // After a first teardown the status is ENTRY_POINT, so repeated invalidations do nothing
        // beyond clearing the profile and logging.
        if(getProvisioningStatus() != ProvisioningStatus.ENTRY_POINT)
        {
            Logger.logw(this, "invalidateUser()");

            /*******
             * Do what needed as starting the entry point procedure...
             */
            clearPendingTasks();
            notifyAndClearListeners(-1);
            LoginHandler.getInstance().cancelAllSafe(this, "invalidateUser())");
            LoginHandler.getInstance().invalidateAuthorizationDataSafe(this, "invalidateUser())");
            MessageHandler.getInstance().reset();
            NotificationHandler.getInstance().reset();
            CDRHandler.getInstance().reset();

            CrashMonitor.setProvisioningMobile("");
            CrashMonitor.setProvisioningEmail("");

            ApplicationConfig.getInstance().onUserInvalidated(logoutReason);
            // Going through setProvisioningStatus means the change notification and the persisted
            // PROVISIONING_STATUS follow from this call, along with the contacts check for a
            // non-provisioned app.
            setProvisioningStatus(ProvisioningStatus.ENTRY_POINT);

            Application application = Application.getInstance();
            // Launches the entry point as a launcher-style main activity, using the application as
            // the context.
            Intent intent = new Intent(application, ActivityEntryPoint.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            CommonUtils.startActivity(application, intent);
        }
        else
        {
            Logger.logw(this, "invalidateUser():skipped");
        }
    }

    public String getContactEmail()
            throws Throwable
    {
        if(CommonUtils.isCurrentThreadMain() == false)
        {
            throw new IllegalAccessException("Unable to calling getContactEmail out of main thread");
        }

        // Prefers the profile email. With no profile or an empty email it falls back to the
        // provisioning email from the configuration.
        String contactEmail = mUserInfo != null ? mUserInfo.getEmail() : null;
        if(CommonUtils.isEmpty(contactEmail))
        {
            contactEmail = ApplicationConfig.getInstance().getProvisioningEmail();
        }

        return contactEmail;
    }

    /**
     * Main-thread only. Registers the listener once, marks the handler as refreshing, and starts
     * the User API only when no transaction is in flight. A call made during a refresh just joins
     * it, and its listener hears the same result as the first caller. Passing null refreshes
     * without any callback.
     */
    public void refreshUser(UserUpdatedListener listener)
            throws Throwable
    {
        if(CommonUtils.isCurrentThreadMain() == false)
        {
            throw new IllegalAccessException("Unable to calling refreshUser out of main thread");
        }

        if(listener != null)
        {
            if(mUserUpdatedListeners.contains(listener) == false)
            {
                mUserUpdatedListeners.add(listener);
            }
        }

        // If the status is already REFRESHING_USER this causes no reset, so the ongoing tasks
        // survive; from IDLE it only switches state.
        setInternalStatus(InternalStatus.REFRESHING_USER);

        if(mTasks.isEmpty())
        {
            Logger.logd(this, "refreshUser():starting User API");
            mWorkingData = null;
            // true marks the first stage, which onUserComplete reads to allow the Upgrade attempt.
            mTasks.add(new User(this, true));
        }
        else
        {
            Logger.logd(this, "refreshUser():already in progress");
        }
    }

    /**
     * Only removes the listener from the waiting list. The API transactions keep running and the
     * refresh still completes for the other listeners. Outside a refresh it only logs.
     */
    public void refreshUserCancel(UserUpdatedListener listener)
            throws Throwable
    {
        if(CommonUtils.isCurrentThreadMain() == false)
        {
            throw new IllegalAccessException("Unable to calling refreshUserCancel out of main thread");
        }

        if(mInternalStatus == InternalStatus.REFRESHING_USER)
        {
            if(listener != null)
            {
                mUserUpdatedListeners.remove(listener);
            }
        }
        else
        {
            Logger.logw(this, "refreshUserCancel():skipped as mInternalStatus(%s)", mInternalStatus);
        }
    }

    public boolean hasPendingTask(UserUpdatedListener listener)
            throws Throwable
    {
        if(CommonUtils.isCurrentThreadMain() == false)
        {
            throw new IllegalAccessException("Unable to calling hasPendingTask out of main thread");
        }

        // True while the listener is registered: from refreshUser until the refresh ends or
        // refreshUserCancel removes it.
        return listener != null && mUserUpdatedListeners.contains(listener);
    }

    public boolean isProvisioned()
    {
        // Only PROVISIONED counts; ENTRY_POINT and every other status read as not provisioned.
        return getProvisioningStatus() == ProvisioningStatus.PROVISIONED;
    }

    public UserInfo getUser()
            throws Throwable
    {
        if(CommonUtils.isCurrentThreadMain() == false)
        {
            throw new IllegalAccessException("Unable to getting user out of main thread");
        }

        // Main-thread only. Returns null before any profile is loaded and after invalidateUser.
        return mUserInfo;
    }

    /**
     * Decides whether a state change means a refresh ended. With only two states, the reset
     * condition holds exactly when the current state is REFRESHING_USER and the new one is IDLE.
     * REFRESHING_USER to REFRESHING_USER keeps the tasks, and leaving IDLE never resets. The state
     * is written before clearPendingTasks runs, which stops that call from recursing again.
     */
    private void setInternalStatus(InternalStatus internalStatus)
    {
        boolean reset = false;

        if(mInternalStatus != InternalStatus.IDLE &&
                (mInternalStatus != internalStatus || mInternalStatus != InternalStatus.REFRESHING_USER))
        {
            reset = true;
        }

        if(mInternalStatus != internalStatus)
        {
            Logger.logd(this, "setInternalStatus():%s => %s", mInternalStatus, internalStatus);
        }

        mInternalStatus = internalStatus;

        if(reset)
        {
            clearPendingTasks();
        }
    }

    /**
     * The list is copied and emptied before any callback. A listener that calls refreshUser from
     * inside onUserUpdated then causes no ConcurrentModificationException and stays registered for
     * the next refresh. A listener that throws does not stop the others.
     */
    private void notifyAndClearListeners(int error)
    {
        List<UserUpdatedListener> listenersCopy = new ArrayList<>(mUserUpdatedListeners);
        mUserUpdatedListeners.clear();

        /*****
         * Considering option to have more than one object requiring refreshUser() API
         */
        for(UserUpdatedListener listener : listenersCopy)
        {
            try
            {
                listener.onUserUpdated(error);
            }
            catch(Throwable th)
            {
                Logger.loge(this,
                        "notifyListeners(%s):%s",
                        listener.getClass().getSimpleName(),
                        StackTraceUtil.printStackTrace(th)
                );
            }
        }

        // Only success updates the timestamp and runs the profile checks; their exceptions are
        // logged.
        if(error == 0)
        {
            /*******
             * Updating last update not an error timestamp
             */
            ApplicationConfig.getInstance().setLastUserRefreshTimestamp(System.currentTimeMillis());
            try
            {
                onUserProfileChanged();
            }
            catch(Throwable th)
            {
                Logger.loge(this, "onUserProfileChanged():%s", StackTraceUtil.printStackTrace(th));
            }
        }
    }

    /**
     * Post-refresh consistency pass over the new mUserInfo: outgoing URI, then enabling URIs, then
     * purchase detection, then analytics. A throw in an early step skips the later ones, and the
     * caller logs it.
     */
    private void onUserProfileChanged()
            throws Throwable
    {
        checkOutgoingCallURIPrefSafe();
        checkForEnablingUrisPrefSafe();
        checkForPurchase();

        FirebaseAnalyticsManager.getInstance().onUserProfileChanged();
    }


    /**
     * Drops from the stored enabling URIs every entry that is not a landline URI of the current
     * user, and saves only if something was removed. Example: stored {a, b} with landlines {a}
     * removes b and saves {a}. It runs only when provisioned with a non-empty stored set, and any
     * throwable is swallowed without logging.
     */
    private void checkForEnablingUrisPrefSafe()
            throws Throwable
    {
        try
        {
            ApplicationConfig config = ApplicationConfig.getInstance();
            Set<String> configEnablingUris = config.getEnablingUris();
            if(isProvisioned() == true && configEnablingUris != null && configEnablingUris.isEmpty() == false)
            {
                // getUser() throws off the main thread; that also ends in the silent catch.
                Set<String> userLandlineUris = getUser().getLandlineUris();

                boolean changed = false;
                Iterator<String> iterator = configEnablingUris.iterator();
                while(iterator.hasNext() == true)
                {
                    String configEnablingUri = iterator.next();
                    if(userLandlineUris.contains(configEnablingUri) == false)
                    {
                        iterator.remove();
                        changed = true;
                    }
                }

                if(changed == true)
                {
                    Logger.logd(this, "checkForEnablingUrisPrefSafe():configEnablingUris(%s) => enablingUris(%s) => align applied due to consistency check", config.getEnablingUris(), configEnablingUris);
                    config.setEnablingUris(configEnablingUris);
                }
            }
        }
        catch(Throwable th)
        {
        }



    }

    /**
     * Compares the current free and smart number URIs with the ones saved after the last refresh.
     * With no saved sets yet it only stores the current ones, so the first refresh reports
     * nothing.
     */
    private void checkForPurchase()
            throws Throwable
    {
        ApplicationConfig config = ApplicationConfig.getInstance();

        Set<String> lastFreeNumbers = config.getLastFreeNumbersUris();
        Set<String> lastSmartNumbers = config.getLastSmartNumbersUris();

        Set<String> currentFreeNumbers = mUserInfo.getFreeNumbersUris();
        Set<String> currentSmartNumbers = mUserInfo.getSmartNumbersUris();

        if(lastFreeNumbers != null && lastSmartNumbers != null)
        {
            boolean upgrade = false;
            boolean purchase = false;
            // A smart number that used to be free counts as an upgrade, and a smart number not
            // saved before counts as a purchase. Example: saved free {x}, saved smart {} and
            // current smart {x} set both flags. Only onUpgrade then fires, because upgrade wins
            // below.
            for(String uri : currentSmartNumbers)
            {
                if(lastFreeNumbers.contains(uri) == true)
                {
                    upgrade = true;
                }

                if(lastSmartNumbers.contains(uri) == false)
                {
                    purchase = true;
                }
            }

            // The saved sets are rewritten when they differ, so the same change is not reported
            // again on the next refresh.
            if(CommonUtils.areEqualsSet(lastFreeNumbers, currentFreeNumbers) == false)
            {
                config.setLastFreeNumbersUris(currentFreeNumbers);
            }

            if(CommonUtils.areEqualsSet(lastSmartNumbers, currentSmartNumbers) == false)
            {
                config.setLastSmartNumbersUris(currentSmartNumbers);
            }

            if(upgrade == true)
            {
                FirebaseAnalyticsManager.getInstance().onUpgrade();
            }
            else if(purchase == true)
            {
                FirebaseAnalyticsManager.getInstance().onPurchase();
            }
        }
        else
        {
            config.setLastFreeNumbersUris(currentFreeNumbers);
            config.setLastSmartNumbersUris(currentSmartNumbers);
        }
    }

    /**
     * Common failure path: cancels the refresh and notifies listeners with the error. Only then,
     * for an inactive user, does it tear down the session through invalidateUser. A throw from
     * invalidateUser, such as when called off the main thread, is only logged.
     */
    private void onError(String fromContext, int error)
    {
        try
        {
            clearPendingTasks();
            notifyAndClearListeners(error);

            if(error == R.string.oauth_inactive_user)
            {
                Logger.loge(this, "goAhead():fromContext(%s):inactive user detected => invalidate user", fromContext);
                invalidateUser(LoginHandlerBase.LogoutReason.InactiveUser);
            }
            else
            {
                Logger.loge(this, "goAhead():fromContext(%s):completed with error", fromContext);
            }
        }
        catch(Throwable th)
        {
            Logger.loge(this, "onError():fromContext(%s):%s", fromContext, StackTraceUtil.printStackTrace(th));
        }
    }

    /**
     * Comma-joined simple class names of the in-flight transactions, used for logging. For
     * example, Mnet and Info in flight give "Mnet,Info". With no tasks, lastIndex is -1 and the
     * loop never runs.
     */
    private String getPendingTasksDescription()
    {
        StringBuilder result = new StringBuilder();
        int lastIndex = mTasks.size() - 1;

        for(int currentIndex = 0; currentIndex <= lastIndex; currentIndex++)
        {
            APITransactionBase task = mTasks.get(currentIndex);
            result.append(task.getClass().getSimpleName());
            if(currentIndex != lastIndex)
            {
                result.append(",");
            }
        }

        return result.toString();
    }

    /*****
     * Rules:
     * 1) We have fully got user if validateHomeInfoIfNeeded() returns false and onWorkingDataUpdated() returns true
     *
     * @return true if the refresh is over (either completed or failed), false if still waiting for pending tasks
     */
    private boolean onWorkingDataUpdated(String fromContext)
    {
        // On complete data the working profile replaces mUserInfo, is persisted as JSON, and the
        // crash user id is updated. Tasks are cleared before the listeners run, so a listener that
        // calls refreshUser finds mTasks empty and starts a fresh User call.
        if(mWorkingData.hasCompleteData() == true)
        {
            mUserInfo = mWorkingData;
            mWorkingData = null;

            CrashMonitor.setUserId(mUserInfo.getId());

            ApplicationConfig.getInstance().setUser(mUserInfo.getJSON().toString());

            Logger.logd(this, "onWorkingDataUpdated():fromContext(%s):mUserInfo(%s)", fromContext, mUserInfo);

            clearPendingTasks();
            notifyAndClearListeners(0);
            // Consent alignment runs after the listeners have been told of the new profile.
            UserConsentsHandler.getInstance().alignLocalConsentsIfNeeded();
            return true;
        }
        else
        {
            // Incomplete data with nothing left in flight can never finish, so it is reported as
            // unexpected_error, and true tells the caller the refresh is over.
            if(mTasks.isEmpty() == true)
            {
                Logger.loge(
                        this,
                        "onWorkingDataUpdated():fromContext(%s):unexpected condition as mWorkingData incomplete and we have no pending tasks => reset",
                        fromContext
                );

                onError(fromContext, R.string.unexpected_error);
                return true;
            }
            else
            {
                // Another reply is still expected, for example Info after Mnet has returned.
                // Returning false leaves the caller with nothing more to do.
                Logger.logd(
                        this,
                        "onWorkingDataUpdated():fromContext(%s):we have pending tasks(%s) => waiting",
                        fromContext,
                        getPendingTasksDescription()
                );
                return false;
            }
        }
    }

    /*****
     * Rules:
     * - If we have no tasks pending, mnet user data is complete, no landlines and info needed to geolocalize are present we fallback to comuni API to get geo localizzation info
     * @return true if the Comuni API has been enqueued
     */
    private boolean validateHomeInfoIfNeeded(String fromContext)
    {
        // Checks, in order: no transaction in flight, complete data, no landlines, an Italian mnet
        // profile, and home information present but not yet validated. Because mTasks must be
        // empty, when Mnet and Info run side by side only the callback that finishes last can
        // start the lookup.
        boolean result = false;

        MnetInfo mnetInfo = mWorkingData.getMnetInfo();

        if(mTasks.isEmpty() == true &&
                mWorkingData.hasCompleteData() == true &&
                mWorkingData.hasLandlines() == false &&
                mnetInfo.isItalian() == true &&
                mnetInfo.hasHomeInformation() == true &&
                mnetInfo.hasValidatedHomeInformation() == false)
        {
            String place = mnetInfo.getPlace();
            String postcode = mnetInfo.getPostcode();

            MunicipalitiesFilter filter;

            Logger.logd(this, "validateHomeInfoIfNeeded(%s):call API Comuni using cap filter ", fromContext);

            // The first lookup is by postcode with no user object; onComuniComplete follows it
            // with a second lookup by name.
            filter = MunicipalitiesFilter.createPostcodeFilter(postcode);

            mTasks.add(new Comuni(filter, this, null));

            result = true;
        }
        else
        {
            Logger.logd(this, "validateHomeInfoIfNeeded(%s):skip as not needed", fromContext);
        }

        return result;
    }

    /**
     * Interface that User API will call back
     *
     * @param json
     * @param userAO Boolean value that says if this is the first or the second call
     * @param apiTransactionBase
     */
    @Override
    public void onUserComplete(JSONObject json, Object userAO, APITransactionBase apiTransactionBase)
    {
        // Handles the User reply. The transaction is removed from mTasks first, so the list holds
        // only what is still in flight. For mnet users it queues Upgrade on the first stage when
        // there are no mtalks; otherwise it queues Mnet, plus Info if mtalks exist. Non-mnet users
        // go straight to onWorkingDataUpdated.
        boolean hasResult = json != null;
        // The user object is the boolean handed to User: true for the call from refreshUser, false
        // for the recall after a successful upgrade.
        boolean refreshMode = (boolean) userAO;

        Logger.logd(this, "onUserComplete():hasResult(%b),firstStage(%b)", hasResult, refreshMode);

        mTasks.remove(apiTransactionBase);

        int error = OAuthUtils.preProcessAPIResult(json);
        if(error == 0)
        {
            try
            {
                if(Application.getInstance().isDeveloperMode())
                {
                    Logger.logd(this, "onUserComplete():result(%s)", json);
                }

                if(OAuthUtils.hasError(json) == true)
                {
                    // An unknown access token maps to oauth_unauthorized_user, and an unknown user
                    // maps to oauth_inactive_user, which makes onError invalidate the session.
                    // Anything else is server_error.
                    error = OAuthUtils.isAccessTokenUnknown(json) ? R.string.oauth_unauthorized_user : OAuthUtils.isUserUnknown(json) ? R.string.oauth_inactive_user : R.string.server_error;
                }
                else
                {
                    mWorkingData = new UserInfo(json);

                    boolean hasMnetData = mWorkingData.isMnet();
                    boolean hasMtalks = mWorkingData.hasMtalks();

                    Logger.logd(this, "onUserComplete():isMnet(%b),hasMtalks(%b),firstStage(%b)", hasMnetData, hasMtalks, refreshMode);

                    if(hasMnetData == true)
                    {
                        // Upgrade is attempted only on the first stage, so the recall after an
                        // upgrade cannot loop back into Upgrade.
                        if(refreshMode == true && hasMtalks == false)
                        {
                            Logger.logd(this, "onUserComplete():trying to upgrade user!");
                            mTasks.add(new Upgrade(this, null));
                        }
                        else
                        {
                            // Mnet and Info run side by side, and each completion waits for the
                            // other through mTasks.
                            mTasks.add(new Mnet(this));
                            if(hasMtalks == true)
                            {
                                mTasks.add(new it.rentaria.mtalk.protocol.api.oauth.Info(this));
                            }
                        }
                    }
                    else
                    {
                        // A non-mnet user needs no further calls, so the data must already be
                        // complete. Otherwise onWorkingDataUpdated reports unexpected_error
                        // itself, which is why its result is not used here.
                        onWorkingDataUpdated("onUserComplete()");
                    }
                }
            }
            catch(Throwable th)
            {
                Logger.loge(this, "onUserComplete():%s", StackTraceUtil.printStackTrace(th));
                // Parsing or scheduling failures become generic_error and end the refresh through
                // onError.
                error = R.string.generic_error;
            }
        }

        if(error != 0)
        {
            onError("onUserComplete()", error);
        }
    }

    /**
     * Interface that Upgrade API will call
     *
     * @param json
     * @param userAO
     * @param apiTransactionBase this task instance
     */
    @Override
    public void onUpgradeComplete(JSONObject json, Object userAO, APITransactionBase apiTransactionBase)
    {
        // Handles the Upgrade reply. Only success true together with upgraded equal to 1 counts as
        // an upgrade. Any other valid reply continues with Mnet. Here an unknown user maps to
        // server_error, not to inactive user.
        Logger.logd(this, "onUpgradeComplete():hasResult(%b)", json != null);

        mTasks.remove(apiTransactionBase);

        int error = OAuthUtils.preProcessAPIResult(json);
        if(error == 0)
        {
            try
            {
                if(Application.getInstance().isDeveloperMode())
                {
                    Logger.logd(this, "onUpgradeComplete():result(%s)", json);
                }

                if(OAuthUtils.hasError(json) == true)
                {
                    error = OAuthUtils.isAccessTokenUnknown(json) ? R.string.oauth_unauthorized_user : R.string.server_error;
                }
                else
                {
                    /**
                     * User API is called again only when the upgrade actually happened,
                     * otherwise we go ahead with the Mnet API
                     */
                    Boolean success = CommonUtils.getJSONBooleanValue(json, "success");
                    Integer upgraded = CommonUtils.getJSONIntegerValue(json, "upgraded");
                    if(success != null && success.booleanValue() == true && upgraded != null && upgraded.intValue() == 1)
                    {
                        Logger.logd(this, "onUpgradeComplete():user was just upgraded! => recall user API");
                        // The partial profile is dropped so that the second-stage User reply
                        // builds it from scratch.
                        mWorkingData = null;
                        mTasks.add(new User(this, false));
                    }
                    else
                    {
                        Logger.logw(this, "onUpgradeComplete():either got failure or not upgraded! => go ahead calling mnet");
                        // No Info is queued on this path, since Upgrade is only queued for users
                        // without mtalks.
                        mTasks.add(new Mnet(this));
                    }
                }
            }
            catch(Throwable th)
            {
                Logger.loge(this, "onMnetComplete():%s", StackTraceUtil.printStackTrace(th));
                error = R.string.generic_error;
            }
        }

        if(error != 0)
        {
            onError("onMnetComplete()", error);
        }
    }

    /**
     * Interface that Mnet API will call back
     *
     * @param json
     * @param apiTransactionBase
     */
    @Override
    public void onMnetComplete(JSONObject json, APITransactionBase apiTransactionBase)
    {
        // Handles the Mnet reply by storing it as the mnet role's data. It then starts the home
        // validation or finishes the refresh. While Info is still in flight it returns with error
        // 0 and does nothing more.
        Logger.logd(this, "onMnetComplete():hasResult(%b)", json != null);

        mTasks.remove(apiTransactionBase);

        int error = OAuthUtils.preProcessAPIResult(json);
        if(error == 0)
        {
            try
            {
                if(Application.getInstance().isDeveloperMode())
                {
                    Logger.logd(this, "onMnetComplete():result(%s)", json);
                }

                if(OAuthUtils.hasError(json) == true)
                {
                    error = OAuthUtils.isAccessTokenUnknown(json) ? R.string.oauth_unauthorized_user : R.string.server_error;
                }
                else
                {
                    mWorkingData.setRoleData(mWorkingData.getMnetRole(), json);
                    // The home check goes first because it needs complete data with nothing
                    // pending. If it queues Comuni, the refresh finishes later in
                    // onComuniComplete.
                    if(validateHomeInfoIfNeeded("onMnetComplete()") == true)
                    {
                        /********
                         * We have enqueued comuni
                         */
                        return;
                    }
                    else if(onWorkingDataUpdated("onMnetComplete()") == true)
                    {
                        /****
                         * We have complete user data
                         */
                        return;
                    }
                }
            }
            catch(Throwable th)
            {
                Logger.loge(this, "onMnetComplete():%s", StackTraceUtil.printStackTrace(th));
                error = R.string.generic_error;
            }
        }

        if(error != 0)
        {
            onError("onMnetComplete()", error);
        }
    }

    /******
     * Interface that Info API will call back
     *
     * @param json
     * @param apiTransactionBase
     */
    @Override
    public void onInfoComplete(JSONObject json, APITransactionBase apiTransactionBase)
    {
        // Handles the Info reply. The data object holds one object per key of
        // Role.MTALK_OBJECT_KEYS, each keyed by role id. Every role of mWorkingData found there
        // gets its data set, and roles absent from the reply are left as they were.
        Logger.logd(this, "onInfoComplete():hasResult(%b)", json != null);

        mTasks.remove(apiTransactionBase);

        int error = OAuthUtils.preProcessAPIResult(json);
        if(error == 0)
        {
            try
            {
                if(Application.getInstance().isDeveloperMode())
                {
                    Logger.logd(this, "onInfoComplete():result(%s)", json);
                }

                if(OAuthUtils.hasError(json))
                {
                    error = OAuthUtils.isAccessTokenUnknown(json) ? R.string.oauth_unauthorized_user : OAuthUtils.isUserUnknown(json) ? R.string.oauth_inactive_user : R.string.server_error;
                }
                else
                {
                    JSONObject data = CommonUtils.getJSONObjectValue(json, "data");
                    if(data != null)
                    {
                        /*****
                         * For each mtalk role we check if we got a profile object and, if so,
                         * we apply it to the working data
                         */

                        for(String rootKey : Role.MTALK_OBJECT_KEYS)
                        {
                            JSONObject item = CommonUtils.getJSONObjectValue(data, rootKey);
                            if(item != null)
                            {
                                for(Role role : mWorkingData.getMtalkRoles())
                                {
                                    String key = role.getId();
                                    JSONObject roleValue = CommonUtils.getJSONObjectValue(item, key);
                                    if(roleValue != null)
                                    {
                                        mWorkingData.setRoleData(role, roleValue);
                                    }
                                }
                            }
                        }

                        // Same tail as onMnetComplete: whichever of Mnet and Info finishes last
                        // starts the home check or completes the profile.
                        if(validateHomeInfoIfNeeded("onInfoComplete()") == true)
                        {
                            /********
                             * We have enqueued comuni
                             */
                            return;
                        }
                        else if(onWorkingDataUpdated("onInfoComplete()") == true)
                        {
                            /****
                             * We have complete user data
                             */
                            return;
                        }
                    }
                    else
                    {
                        /******
                         * Missing data is not acceptable
                         */
                        error = R.string.generic_error;
                    }
                }
            }
            catch(Throwable th)
            {
                Logger.loge(this, "onInfoComplete():%s", StackTraceUtil.printStackTrace(th));
                error = R.string.generic_error;
            }
        }

        if(error != 0)
        {
            onError("onInfoComplete()", error);
        }
    }

    /**
     * Handles both Comuni lookups. The reply carries no transaction, so all of mTasks is cleared.
     * At most one Comuni runs at a time, because validateHomeInfoIfNeeded needs an empty list. The
     * postcode stage takes the first municipality and queries by the user's place name, passing
     * that entry's istat code as the user object; the name stage picks the entry with that code. A
     * reply without success true fails with generic_error.
     */
    @Override
    public void onComuniComplete(JSONObject response, MunicipalitiesFilter filter, Object userObject)
    {
        /******
         * Dropping any pending task
         */
        mTasks.clear();

        Boolean success = CommonUtils.getJSONBooleanValue(response, "success");
        Logger.logd(this, "onComuniComplete():filter(%s),success(%s)", filter, success);

        if(success != null && success == true)
        {
            JSONArray comuni = CommonUtils.getJSONArrayValue(response, "comuni");
            Municipality matchingMunicipality = null;
            // An empty or missing list leaves no match, and the refresh completes without
            // validated home information.
            if(comuni != null && comuni.length() > 0)
            {
                /******
                 * Filtering items by user postcode
                 */
                if(filter.getType() == MunicipalitiesFilter.Type.POSTCODE)
                {
                    try
                    {
                        matchingMunicipality = Municipality.fromJSON(CommonUtils.getJSONObjectValue(comuni, 0));
                        Logger.logd(this, "onComuniComplete(%s):matchingMunicipality(%s) => check for istat code using name filter", filter.getType(), matchingMunicipality);

                        /*****
                         * Now running another query used to check if we have special cases for capp
                         */
                        mTasks.add(
                                new Comuni(
                                        MunicipalitiesFilter.createNameFilter(mWorkingData.getMnetInfo().getPlace()),
                                        this,
                                        matchingMunicipality.getIstatCode()
                                )
                        );
                        // Returns while the name lookup runs. An exception in this stage is
                        // swallowed and falls through to the shared completion below.
                        return;
                    }
                    catch(Throwable th)
                    {
                    }
                }
                else
                {
                    // In the name stage the user object is the istat code from the postcode stage.
                    // The first entry with an equal code is taken, and entries that fail to parse
                    // are skipped.
                    String istatCode = (String) userObject;

                    for(int currentIndex = 0; currentIndex < comuni.length(); currentIndex++)
                    {
                        try
                        {
                            Municipality municipality = Municipality.fromJSON(CommonUtils.getJSONObjectValue(comuni, currentIndex));
                            if(CommonUtils.equals(municipality.getIstatCode(), istatCode) == true)
                            {
                                matchingMunicipality = municipality;
                                break;
                            }
                        }
                        catch(Throwable th)
                        {
                        }
                    }
                }

            }

            Logger.logd(this, "onComuniComplete():matchingMunicipality(%s)", matchingMunicipality);

            if(matchingMunicipality != null)
            {
                /******
                 * We do reapply postcode as above we have aligned by capp search in order to
                 * retrieve istat_code
                 */
                MnetInfo mnetInfo = mWorkingData.getMnetInfo();
                matchingMunicipality.setPostcode(mnetInfo.getPostcode());

                // The validated information is set before the comparison, so it stays in place
                // whether or not the profile update below is sent.
                mnetInfo.setValidatedHomeInformation(matchingMunicipality);
                // Any difference in name, province or istat code between the match and the stored
                // profile triggers an MnetProfile update. The update carries the matched values
                // plus the profile's address and postcode, with account_type sent as the enum
                // ordinal.
                if(CommonUtils.doesNotEqual(matchingMunicipality.getName(), mnetInfo.getPlace()) == true ||
                        CommonUtils.doesNotEqual(matchingMunicipality.getProvince(), mnetInfo.getProvince()) == true ||
                        CommonUtils.doesNotEqual(matchingMunicipality.getIstatCode(), mnetInfo.getIstatCode()) == true
                        )
                {
                    try
                    {
                        Logger.logd(this, "onComuniComplete():matchingMunicipality(%s) does not match with mnetInfo one(%s) => update mnet profile", matchingMunicipality, mnetInfo);

                        /*****
                         * Building request for this API call
                         */
                        JSONObject requestBody = new JSONObject();
                        requestBody.put("account_type", mnetInfo.getAccountType().ordinal());
                        requestBody.put("comune", matchingMunicipality.getName());
                        requestBody.put("provincia", matchingMunicipality.getProvince());
                        requestBody.put("istat_code", matchingMunicipality.getIstatCode());
                        requestBody.put("address", mnetInfo.getAddress());
                        requestBody.put("postcode", mnetInfo.getPostcode());

                        mTasks.add(new MnetProfile(requestBody, this));
                        // The refresh then finishes in onMnetProfileComplete. If building or
                        // queuing the request throws, control falls through and completes below
                        // with the validated data.
                        return;
                    }
                    catch(Throwable th)
                    {
                    }
                }
            }

            // mTasks is empty at this point, so onWorkingDataUpdated either completes the profile
            // or reports unexpected_error.
            onWorkingDataUpdated("onComuniComplete");
        }
        else
        {
            onError("onInfoComplete()", R.string.generic_error);
        }
    }

    /**
     * Handles the MnetProfile reply, which decides whether the validated home information set in
     * onComuniComplete is kept before the refresh completes.
     */
    @Override
    public void onMnetProfileComplete(JSONObject request, JSONObject result, APITransactionBase apiTransactionBase)
    {
        Logger.logd(this, "onMnetProfileComplete():hasResult(%b)", result != null);

        mTasks.remove(apiTransactionBase);

        int error = OAuthUtils.preProcessAPIResult(result);
        if(error == 0)
        {
            // Preset to generic_error so that an exception, or an onWorkingDataUpdated call that
            // does not finish the refresh, still ends in onError. Only a finished refresh returns
            // early.
            error = R.string.generic_error;

            try
            {
                if(Application.getInstance().isDeveloperMode())
                {
                    Logger.logd(this, "onMnetProfileComplete():result(%s)", result);
                }

                if(OAuthUtils.hasError(result))
                {
                    error = OAuthUtils.isAccessTokenUnknown(result) ? R.string.oauth_unauthorized_user : OAuthUtils.isUserUnknown(result) ? R.string.oauth_inactive_user : R.string.server_error;
                }
                else
                {
                    String validationResult = CommonUtils.getJSONStringValue(result, "validation");
                    Logger.logd(this, "onMnetProfileComplete():validation(%s)", validationResult);

                    // Only the exact value KO removes the validation; any other or missing value
                    // keeps it.
                    if(CommonUtils.equals(validationResult, "KO") == true)
                    {
                        /*****
                         * In this case the server KO the validation, then we clear the
                         * validated home info
                         */
                        Logger.loge(this, "onMnetProfileComplete():validation KO => invalidate mnet home information");
                        // Cleared on the working data, so the profile that onWorkingDataUpdated
                        // promotes and persists carries no validated home information.
                        mWorkingData.getMnetInfo().setValidatedHomeInformation(null);
                    }

                    /*******
                     * Pushing the working data to the user
                     */
                    if(onWorkingDataUpdated("onMnetProfileComplete()") == true)
                    {
                        return;
                    }
                }
            }
            catch(Throwable th)
            {
                Logger.loge(this, "onInfoComplete():%s", StackTraceUtil.printStackTrace(th));
            }
        }

        if(error != 0)
        {
            onError("onInfoComplete()", error);
        }
    }
}
