/*
 * Runs the main tabbed screen shown after provisioning. On a fresh start it adds one fragment per
 * DashboardFragment value to a single container, and bottom navigation swaps which one is visible.
 * On launch and on new intents, checkLaunchingIntent works through these steps in order:
 * permission or disclaimer screens, a custom-scheme call link, post-provisioning tasks, and
 * otherwise a user profile refresh behind a cancellable progress dialog. ProfileHandler reports
 * the refresh back through onUserUpdated, and CDRHandler change callbacks keep the call-log tab
 * badge at the unread count. A showing-permissions flag blocks profile refreshes and intent
 * handling until the permission screens report back.
 */
package it.rentaria.mtalk.activity;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import it.rentaria.commons.Application;
import it.rentaria.commons.api.oauth.LoginHandlerBase;
import it.rentaria.commons.bean.ProxyType;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.base.ActivityBase;
import it.rentaria.mtalk.activity.base.ActivityProvisionedBase;
import it.rentaria.mtalk.activity.provisioning.ActivityProvisioningMissingPermissions;
import it.rentaria.mtalk.activity.provisioning.ActivityProvisioningPermissionsRequest;
import it.rentaria.mtalk.activity.provisioning.ActivityProvisioningPersonalDataDisclaimer;
import it.rentaria.mtalk.bean.ActivityRequestCode;
import it.rentaria.mtalk.bean.DashboardFragment;
import it.rentaria.mtalk.bean.TypedNumber;
import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.contacts.ContactsManager;
import it.rentaria.mtalk.contacts.NativeContactsIntegrationHandler;
import it.rentaria.mtalk.fragment.FragmentCallLog;
import it.rentaria.mtalk.fragment.FragmentSettings;
import it.rentaria.mtalk.fragment.base.FragmentBase;
import it.rentaria.mtalk.iptelephony.CLIPref;
import it.rentaria.mtalk.protocol.CDRHandler;
import it.rentaria.mtalk.protocol.CallManager;
import it.rentaria.mtalk.protocol.PermissionsManager;
import it.rentaria.mtalk.protocol.PowerHandler;
import it.rentaria.mtalk.protocol.ProfileHandler;
import it.rentaria.mtalk.protocol.api.oauth.AuthenticatedSendValidation;
import it.rentaria.mtalk.protocol.api.oauth.CheckProxies;
import it.rentaria.mtalk.utils.MtalkUtils;
import it.rentaria.phonenumbers.PhoneNumbersUtils;

import org.json.JSONObject;

/**
 * Implements three listener interfaces so that one instance receives profile refresh results, tab
 * selections and call-record change notices.
 */
public class ActivityDashboard extends ActivityProvisionedBase
        implements ProfileHandler.UserUpdatedListener,
                BottomNavigationView.OnNavigationItemSelectedListener,
                CDRHandler.CDRHandlerListener {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_dashboard;
    }

    /**
     * Action that checkLaunchingIntent requires before it reads the data URI as a call link.
     */
    public static final String INTENT_ACTION_OPEN = "ACTION_SKIP_CONSISTENCY_CHECK_OPEN";

    /**
     * Minimum gap between non-forced profile refreshes. For example, a refresh done 20 s ago is
     * skipped, while one done 31 s ago goes ahead.
     */
    private static final long REFRESH_USER_HYSTERESYS_MS = 30000L;

    /**
     * Launch data URI that makes setLayout open the call-log tab instead of the configured home
     * tab.
     */
    public static final Uri URI_CALL_LOG = Uri.parse("calllog:");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published for getInstance(); onDestroy sets it back to null.
        mInstance = this;
        // Must run before setUnreadEventsBadge, which reads mBottomNavigationView set here.
        setLayout(savedInstanceState);
        checkLaunchingIntent();
        ApplicationConfig applicationConfig=ApplicationConfig.getInstance();
        applicationConfig.getLastDashboardViewingTimestamp();
        // Overwritten on every creation of the activity, including recreations.
        applicationConfig.setLastDashboardViewingTimestamp(System.currentTimeMillis());
        checkForEmailValidation();
        try {
            // Paired with unregisterListener in onDestroy. A failure here is swallowed, leaving
            // the badge unset.
            CDRHandler.getInstance().registerListener(this);
            setUnreadEventsBadge();

        } catch (Throwable e) {

        }
    }

    /**
     * Does nothing once the stored validation flag is set, or while the profile is not
     * provisioned. Otherwise CheckProxies reports the status of the user's email. VALIDATED,
     * ALREADY or ALREADY VALIDATED set the flag at once. Any other non-empty status that comes
     * with a guid stores the guid and starts a validation email send, and the flag is set when
     * that send reports back.
     */
    private void checkForEmailValidation() {
        try {
            ApplicationConfig applicationConfig=ApplicationConfig.getInstance();
            if (applicationConfig.getEmailValidationChecked()) {
                return;
            }
            ProfileHandler profileHandler=ProfileHandler.getInstance();
            if (!profileHandler.isProvisioned()) {
                return;
            }
            final String validatingEmail=profileHandler.getUser().getEmail();
            new CheckProxies(null, validatingEmail, "mtalk.validate-email.app",
                    new CheckProxies.CheckProxiesListener() {
                        @Override
                        public void onCheckProxiesComplete(JSONObject jsonObject) {
                            String lastSessionGuid=CommonUtils.getJSONStringValue(jsonObject, "guid");
                            String checkResult=CommonUtils.getJSONStringValue(jsonObject, "email");
                            // An empty status, or a non-validated one without a guid, leaves the
                            // flag false, so the check repeats on the next creation.
                            if (! CommonUtils.isNotEmpty(checkResult))  {
                            }  else {
                                if (CommonUtils.equals(checkResult,"VALIDATED")
                                        || CommonUtils.equals(checkResult,"ALREADY")
                                        || CommonUtils.equals(checkResult,"ALREADY VALIDATED")) {
                                    Logger.logd(this,"onCheckProxiesComplete():validatingEmail(%s) => VALIDATED => NOP", validatingEmail);
                                    applicationConfig.setEmailValidationChecked(true);
                                } else if (CommonUtils.isNotEmpty(lastSessionGuid)){
                                    Logger.logd(this,"onCheckProxiesComplete():validatingEmail(%s),checkResult(%s)", validatingEmail, checkResult);
                                    // The guid is stored in the configuration before the send is
                                    // started.
                                    applicationConfig.setLastSessionGuid(lastSessionGuid);
                                    new AuthenticatedSendValidation(ProxyType.EMAIL, validatingEmail, false, (jsonObject1, success) -> {
                                        Logger.logd(this,"onAuthenticatedSendValidationComplete():validatingEmail(%s),sentResult(%s)",
                                                validatingEmail, CommonUtils.getJSONStringValue(jsonObject1, "sent"));
                                        // The flag is set whatever success reports, so this method
                                        // never retries a failed send.
                                        applicationConfig.setEmailValidationChecked(true);
                                    });
                                }
                            }
                        }
                    });
        } catch (Throwable e) {
            Logger.loge(this,"checkForEmailValidation():%s", StackTraceUtil.printStackTrace(e));
        }
    }

    @Override
    protected void onRootViewLayoutComplete() throws Throwable {
        super.onRootViewLayoutComplete();
        adjustLayout();
    }

    /**
     * Also cancels this activity's pending profile refresh, ignoring any failure. Called from
     * onUserUpdated and onDestroy.
     */
    @Override
    protected void cleanPendingTask() {
        super.cleanPendingTask();
        try {
            ProfileHandler.getInstance().refreshUserCancel(this);
        } catch (Throwable e) {
        }
    }

    @Override
    public View getRootView() {
        return findViewById(R.id.v_root);
    }

    @Override
    protected void onStart() {
        // An authenticated web view forces a refresh. A plain web view, help or test mode skip it.
        // Any other case asks for a non-forced refresh, which refreshUser may drop within the 30 s
        // gap. The request is made before super.onStart().
        if (isShowingAuthenticatedWebView()) {
            refreshUser("onStart|isShowingAuthenticatedWebView",true);
        } else if (isShowingWebView()) {
        } else if (isShowingHelp()) {
        } else if (isTestMode()) {
        } else {
            refreshUser("onStart",false);
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // The visible fragment gets the first chance to consume back. Otherwise, or after an
        // error, finishAffinity closes the task instead of popping the fragment back stack that
        // tab switches build up.
        try {
            FragmentBase fragmentBase=getVisibleFragment();
            if (fragmentBase!=null) {
                if (fragmentBase.onBackPressed()) {
                    return ;
                }
            }
        } catch (Throwable e) {
            Logger.loge(this,"onBackPressed():%s", StackTraceUtil.printStackTrace(e));
        }
        finishAffinity();
    }

    /**
     * Set in setLayout and read by setUnreadEventsBadge.
     */
    private BottomNavigationView mBottomNavigationView;

    private void setLayout(Bundle savedInstanceState) {
        // A restored activity already has its fragments in the fragment manager, so they are only
        // added on a fresh start.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager=getSupportFragmentManager();
            FragmentTransaction transaction=fragmentManager.beginTransaction();
            transaction.setReorderingAllowed(true);
            for (DashboardFragment dashboardFragment : DashboardFragment.values()) {
                transaction.add(R.id.v_fragment_container, dashboardFragment.buildFragment(), dashboardFragment.getTag());
            }
            transaction.commit();
            // Runs the transaction immediately, so findFragmentByTag in onNavigationItemSelected
            // finds the fragments during the first selection below.
            fragmentManager.executePendingTransactions();
        }

        mBottomNavigationView = (BottomNavigationView) findViewById(R.id.v_bottom_navigation);
        // The listener is set before setSelectedItemId, so the initial selection also goes through
        // onNavigationItemSelected and shows the fragment.
        mBottomNavigationView.setOnNavigationItemSelectedListener(this);
        DashboardFragment dashboardFragment = CommonUtils.equals(getIntent().getData(),URI_CALL_LOG)
                ? DashboardFragment.CallLog
                : ApplicationConfig.getInstance().getHomeTab();
        mBottomNavigationView.setSelectedItemId(dashboardFragment.getItemId());
    }

    /**
     * Only the fragment currently in the container is asked to redraw; the others get no notice.
     */
    private void onUserProfileUpdated() {
        try {
            FragmentBase fragmentBase=getVisibleFragment();
            if (fragmentBase!=null) {
                fragmentBase.updateUI(false);
            }

        } catch (Throwable e) {
            Logger.loge(this,"onUserProfileUpdated():%s", StackTraceUtil.printStackTrace(e));
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        try {
            FragmentBase fragmentBase=getVisibleFragment();
            if (fragmentBase!=null) {
                if (fragmentBase.onDispatchTouchEvent(event)) {
                    return true;
                }
            }

        } catch (Throwable e) {
            Logger.loge(this,"onUserProfileUpdated():%s", StackTraceUtil.printStackTrace(e));
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Returns the provisioning screen to open, or null when none is needed. If PermissionsManager
     * asks for nothing, but battery optimisation is still active and the config still asks about
     * it, the permissions request screen is chosen. For example, all permissions granted,
     * optimisation active and the ask flag on gives ActivityProvisioningPermissionsRequest.
     */
    private Class<? extends ActivityBase> checkForPermissions() {
        Class<? extends ActivityBase> result = PermissionsManager.getInstance().checkForNeedfulPermissionsAndAuthorizations();
        if ((result == null) && (!PowerHandler.getInstance().isIgnoringBatteryOptimizations())
                && ApplicationConfig.getInstance().getAskForIgnoringBatteryOptimizations()) {
            result = ActivityProvisioningPermissionsRequest.class;
        }
        // the missing-permissions screen is replaced by the permissions request screen
        if (CommonUtils.equals(result, ActivityProvisioningMissingPermissions.class)) {
            result = ActivityProvisioningPermissionsRequest.class;
        }
        return result;
    }

    /**
     * Returns true when it started something that takes the place of the profile refresh in
     * checkLaunchingIntent. It also returns false while finishing or after any error. The
     * notification check runs before the battery check, and the first one that returns true stops
     * the sequence.
     */
    private boolean checkForPostProvisionedPendingTasks() {
        try {
            if (isFinishing()) {
                return false;
            }
            ApplicationConfig applicationConfig=ApplicationConfig.getInstance();
            if (applicationConfig.getMigratedByLegacyVersion()) {
                // The migration flag is cleared before acting, so the legacy path runs once.
                applicationConfig.setMigratedByLegacyVersion(false);
                if (PermissionsManager.isPermissionGranted(Manifest.permission.READ_CONTACTS)
                        && (!PermissionsManager.isPermissionGranted(Manifest.permission.WRITE_CONTACTS))) {
                    // Asked only when read is already granted but write is not. The answer arrives
                    // in onRequestPermissionsResult, which then shows the upgrade message.
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
                            ActivityRequestCode.PermissionContacts.ordinal());
                } else {
                    showJustUpgradedByLegacy();
                }
                return true;
            }
            if (MtalkUtils.checkForNotificationsEnabled(this)) {
                return true;
            }
            if (MtalkUtils.checkForBatteryOptimizations(this,null)) {
                return true;
            }

        } catch (Throwable t) {
        }
        return false;
    }

    private void showJustUpgradedByLegacy() {
        // OK goes on to showWhatsNew(); cancel only closes the dialog.
        showMessageDialog(CommonUtils.getHtmlFormattedText(R.string.migrated_by_legacy_version),
                CommonUtils.getBoldText(R.string.ok),
                (dialog, which) -> {
                    showWhatsNew();
                },
                getString(R.string.cancel),
                (dialog, which) -> {
                },
                null, null,false);

    }


    /**
     * Any step that opens a screen, dials or starts a pending task returns early. Reaching the
     * end, including after an exception, forces a profile refresh.
     */
    private void checkLaunchingIntent() {
        try {
            Intent intent=getIntent();
            String action=(intent!=null) ? intent.getAction() : null;
            Uri data=(intent!=null) ? intent.getData() : null;
            boolean launchedByHistory=isLaunchedByHistory();
            final Class<? extends ActivityBase> activityPermission = checkForPermissions();
            if (activityPermission != null) {
                // Any screen other than the permissions request opens unconditionally. The request
                // screen opens only when needful permissions are missing. For example, if only
                // battery optimisation caused the choice, nothing opens and the flow continues.
                if ((!CommonUtils.equals(activityPermission, ActivityProvisioningPermissionsRequest.class) || !PermissionsManager.getInstance().hasAllNeedfulPermissions())) {
                    Logger.logd(this, "checkLaunchingIntent():show permissions request(%s)", activityPermission.getSimpleName());
                    // Set before opening, so refreshUser and onNewIntent skip their work until
                    // onActivityResult clears it.
                    setShowingPermissions(true);
                    // The disclaimer gets its own request code; every other screen uses
                    // Permissions. This code selects the branch taken in onActivityResult.
                    openActivityForResult(activityPermission, true,
                            CommonUtils.equals(activityPermission,ActivityProvisioningPersonalDataDisclaimer.class)
                                    ? ActivityRequestCode.PersonalDataDisclaimer.ordinal()
                                    : ActivityRequestCode.Permissions.ordinal(),
                            0, "LAUNCHED_FOR_RESULT", Boolean.TRUE.toString());
                    return;
                }
            }

            if (isTestMode()) {
                return;
            }
            if (launchedByHistory) {
                refreshUser("checkLaunchingIntent|launchedByHistory", true);
                return;
            }
            // A call link needs this action, the url_type_scheme string as scheme, and call,
            // chiama or c as authority. The number is read from the query parameter number, then
            // numero, then n.
            if (CommonUtils.equals(action, INTENT_ACTION_OPEN)) {
                String scheme = (data != null) ? data.getScheme() : null;
                if (CommonUtils.equals(scheme, getString(R.string.url_type_scheme))) {
                    String host = data.getAuthority();
                    if (CommonUtils.equals(host, "call")
                            || CommonUtils.equals(host, "chiama")
                            || CommonUtils.equals(host, "c")) {
                        String number=MtalkUtils.getE164QueryParamOrNull(data,"number");
                        if (CommonUtils.isEmpty(number)) number=MtalkUtils.getE164QueryParamOrNull(data,"numero");
                        if (CommonUtils.isEmpty(number)) number=MtalkUtils.getE164QueryParamOrNull(data,"n");
                        if (CommonUtils.isNotEmpty(number)) {
                            // Only numbers valid for region IT are dialled. They are converted to
                            // E.164 and the dial is posted to the main thread handler; dial errors
                            // are swallowed.
                            if (PhoneNumbersUtils.isValidPhoneNumber(number, "IT")) {
                                final String e164Number=number;
                                Application.getInstance().getMainThreadHandler().post(()->{
                                    try {
                                        CallManager.getInstance().dial(this, new TypedNumber(PhoneNumbersUtils.getE164PhoneNumber(e164Number, "IT"), CLIPref.CLI_AUTO));
                                    } catch (Throwable t) {
                                    }
                                });
                            }
                        }

                        // Returns even when nothing was dialled, so a call link never leads to a
                        // profile refresh.
                        return;
                    }
                }
            }

            if (checkForPostProvisionedPendingTasks()) {
                return;
            }

        } catch (Throwable e) {
            Logger.loge(this, "checkLaunchingIntent():%s", StackTraceUtil.printStackTrace(e));
        }
        refreshUser("checkLaunchingIntent",true);

    }

    /**
     * Does nothing while permission screens are showing. A forced call always goes ahead. A
     * non-forced call is skipped if ProfileHandler has a pending task for this activity, or if the
     * last refresh is within 30 s; -1 means it never ran. For example, last at 100000 ms and now
     * 125000 ms gives 25000, which is not over 30000, so it is skipped. The result arrives in
     * onUserUpdated, which dismisses the dialog.
     */
    private void refreshUser(String source, boolean force) {
        try {
            if (isShowingPermissions()) {
            } else {
                ProfileHandler profileHandler=ProfileHandler.getInstance();
                boolean goAhead;
                if (force) {
                    goAhead=true;
                } else {
                    if (profileHandler.hasPendingTask(this)) {
                        Logger.logw(this, "refreshUser(%s):skip due to pendingTask", source);
                        goAhead = false;
                    } else {
                        ApplicationConfig applicationConfig = ApplicationConfig.getInstance();
                        long lastRefreshTimestamp = applicationConfig.getLastUserRefreshTimestamp();
                        if (lastRefreshTimestamp == -1L) {
                            goAhead=true;
                        } else if (((System.currentTimeMillis() - lastRefreshTimestamp) > REFRESH_USER_HYSTERESYS_MS)) {
                            goAhead= true;
                        }else {
                            Logger.logw(this,"refreshUser(%s):skip due to lastRefreshTimestamp", source);
                            goAhead= false;
                        }
                    }
                }
                if (goAhead) {
                    Logger.logd(this,"refreshUser(%s)=>goAhead", source);
                    dismissInputDialog();
                    // Cancelling the progress dialog cancels the refresh and ends the whole task.
                    showProgressDialog(R.string.loading, (dialog) -> {
                        try {
                            profileHandler.refreshUserCancel(this);
                            finishAffinity();
                        } catch (Throwable t) {
                        }
                    },null);
                    profileHandler.refreshUser(this);
                }

            }

        } catch (Throwable t) {
            Logger.loge(this, "onDrawerOpened():%s", StackTraceUtil.printStackTrace(t));
        }
    }

    /**
     * Null before onCreate and after onDestroy, so getInstance callers may get null.
     */
    private static ActivityDashboard mInstance=null;
    public static ActivityDashboard getInstance() {
        return mInstance;
    }

    @Override
    protected void onDestroy() {
        // Clears the static instance, cancels any pending refresh and stops CDR notices to this
        // destroyed activity.
        super.onDestroy();
        mInstance=null;
        try {
            cleanPendingTask();
            CDRHandler.getInstance().unregisterListener(this);
        } catch (Throwable e) {
            Logger.loge(this, "onDestroy():%s", StackTraceUtil.printStackTrace(e));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents arriving while permission screens are showing are ignored.
        if (isShowingPermissions()) {
        } else {
            checkLaunchingIntent();
        }
    }

    @Override
    public void onUserUpdated(int errorCode) {
        cleanPendingTask();
        dismissProgressDialog();
        boolean success=(errorCode==0);
        Logger.logd(this, "onUserUpdated():success(%b)", success);
        try {
            ProfileHandler profileHandler=ProfileHandler.getInstance();
            // If reading the user throws, the exception is ignored and the success or failure
            // handling below still runs.
            if (!profileHandler.getUser().hasLandlines()) {
                profileHandler.invalidateUser(LoginHandlerBase.LogoutReason.InactiveUser);
                finishAffinity();
                return;
            }
        } catch (Throwable t) {
        }

        if (success) {
            onUserProfileUpdated();
        } else {
            if (errorCode != -1) {
                showHtmlFormattedToast(errorCode, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, true);
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Request codes are ActivityRequestCode ordinals; values outside that range are
            // ignored.
            ActivityRequestCode[] values = ActivityRequestCode.values();
            if ((requestCode < 0) || (requestCode >= values.length)) {
                return;
            }
            ActivityRequestCode activityRequestCode = values[requestCode];
            Logger.logd(this, "onActivityResult():request(%s),resultCode(%d),isVisible(%b)", activityRequestCode, resultCode, isVisible());
            switch (activityRequestCode) {
                case Divert:
                    onUserProfileUpdated();
                    break;
                case PersonalDataDisclaimer: {
                    // If accepted, the same permission and battery conditions as
                    // checkForPermissions decide whether the request screen opens next or the
                    // showing flag is cleared. If not accepted, RESULT_OK closes the task; any
                    // other result leaves the flag set.
                    if (ApplicationConfig.getInstance().getPersonalDataDisclaimerAccepted()) {
                        boolean showPermissionsRequest = (!PermissionsManager.getInstance().hasAllNeedfulPermissions())
                                || ((!PowerHandler.getInstance().isIgnoringBatteryOptimizations())
                                && ApplicationConfig.getInstance().getAskForIgnoringBatteryOptimizations());
                        if (showPermissionsRequest) {
                            Logger.logd(this, "onActivityResult():show permissions request()");
                            setShowingPermissions(true);
                            openActivityForResult(ActivityProvisioningPermissionsRequest.class, true,
                                    ActivityRequestCode.Permissions.ordinal(), 0, "LAUNCHED_FOR_RESULT", Boolean.TRUE.toString());
                        } else {
                            setShowingPermissions(false);
                        }
                    } else {
                        if (resultCode == RESULT_OK) {
                            finishAffinity();
                        }
                    }
                    break;
                }
                case Permissions: {
                    // If all needful permissions are held, the flag is cleared. Otherwise
                    // RESULT_OK closes the task. Battery optimisation is not re-checked here.
                    if (PermissionsManager.getInstance().hasAllNeedfulPermissions()) {
                        onNeedfulPermissionGot();
                    } else {
                        if (resultCode == RESULT_OK) {
                            finishAffinity();
                        }
                    }
                    break;
                }
                case PermissionsBlockingCall:
                    try {
                        // Forwarded only when the settings fragment is the visible one.
                        FragmentBase fragmentBase=getVisibleFragment();
                        if (fragmentBase instanceof FragmentSettings) {
                            ((FragmentSettings)fragmentBase).onPermissionRequestComplete();
                        }
                        break;
                    } catch (Throwable t) {
                        Logger.loge(this, "onActivityResult():%s", StackTraceUtil.printStackTrace(t));
                    }
                    break;
                case PermissionIgnoreBatteryOptimizations: {
                    try {
                        FragmentBase fragmentBase=getVisibleFragment();
                        if (fragmentBase instanceof FragmentSettings) {
                            ((FragmentSettings)fragmentBase).onBatteryOptimizationsRequestComplete();
                        }
                        break;
                    } catch (Throwable t) {
                        Logger.loge(this, "onActivityResult():%s", StackTraceUtil.printStackTrace(t));
                    }
                    break;
                }
                case AddContact: {
                    // Tells ContactsManager the phonebook may have changed after the add-contact
                    // screen returns.
                    ContactsManager.getInstance().onPhonebookChanged();
                    break;
                }

            }
        } catch (Throwable t) {
            Logger.loge(this, "onActivityResult():%s", StackTraceUtil.printStackTrace(t));
        }
    }

    /**
     * Clearing the flag lets refreshUser and onNewIntent act again; no refresh is started here.
     */
    private void onNeedfulPermissionGot() {
        try {
            setShowingPermissions(false);
        }catch (Throwable t) {
        }
    }

    @Override
    protected Integer getNavigationBarColor() {
        return null;
    }

    @Override
    protected boolean isActionBarVisible() {
        return true;
    }

    /**
     * Returns the fragment that findFragmentById finds in the container, or null when there is
     * none or it is not a FragmentBase.
     */
    FragmentBase getVisibleFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.v_fragment_container);
        if (fragment instanceof FragmentBase) {
            return (FragmentBase) fragment;
        } else {
            return null;
        }

    }
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        try {
            DashboardFragment dashboardFragment = DashboardFragment.fromItem(item.getItemId());
            FragmentBase nextFragment = (FragmentBase) getSupportFragmentManager().findFragmentByTag(dashboardFragment.getTag());
            if (nextFragment == null) {
                return false;
            }
            FragmentBase visibleFragment = getVisibleFragment();
            // The skip needs exactly one fragment in the manager. After setLayout all fragments
            // are added, so the first selection always replaces.
            if ((visibleFragment!= null) && (getSupportFragmentManager().getFragments().size() == 1) && (CommonUtils.equals(nextFragment.getTag(), visibleFragment.getTag()))) {
                Logger.logd(this,"onNavigationItemSelected():nextFragment(%s) is already the visible one! => skip",nextFragment.getTag());
                return true;
            }
            // Each tab switch replaces the container content and adds a back stack entry. Running
            // it immediately makes the new fragment visible to getVisibleFragment() right away.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.v_fragment_container, nextFragment)
                    .addToBackStack(null)
                    .commit();
            getSupportFragmentManager().executePendingTransactions();
            try {
                // visibleFragment was captured before the replace. Leaving the call log while its
                // missed page is selected clears the unread events.
                if ( (visibleFragment instanceof FragmentCallLog) && (((FragmentCallLog)visibleFragment).isMissedPageSelected())) {
                    clearUnreadEvents();
                }
            } catch (Throwable e) {
            }
            return true;
        } catch (Throwable t) {
            Logger.loge(this, "onNavigationItemSelected():%s", StackTraceUtil.printStackTrace(t));
        }
        return true;
    }

        /**
         * Shows a red badge with the count on the call-log tab and hides it at zero. Any error,
         * such as the view not being set yet, leaves the badge unchanged.
         */
        private void setUnreadEventsBadge() {
        try {
            int unreadEvents = CDRHandler.getInstance().getUnreadEvents();
            BadgeDrawable badge = mBottomNavigationView.getOrCreateBadge(R.id.tab_call_log);
            badge.setBackgroundColor(CommonUtils.getColor(R.color.mtalk_red));
            badge.setNumber(unreadEvents);
            badge.setVisible(unreadEvents > 0);

        } catch (Throwable e) {
        }
    }

    @Override
    public void onCdrChanged() {
        setUnreadEventsBadge();
    }


    public void clearUnreadEvents() {
        try {
            // Only clears the count in CDRHandler; the badge here is not touched directly.
            CDRHandler.getInstance().clearUnreadEvents();
        } catch (Throwable e) {
        }

    }

    public void makeTestCall() {
        // Dials a fixed number with automatic CLI. The first successful dial records that a test
        // call was placed and hides the test-call shortcut. If dial throws, neither flag changes.
        try {
            CallManager.getInstance().dial(this, new TypedNumber("5000001", CLIPref.CLI_AUTO));
            ApplicationConfig applicationConfig=ApplicationConfig.getInstance();
            if (! applicationConfig.getTestCallPlaced()) {
                applicationConfig.setTestCallPlaced(true);
                applicationConfig.setShowTestCallShortcut(false);
            }
        } catch (Throwable e) {

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every request code takes the default branch. With write contacts granted, native
        // contacts integration is checked, and the upgrade message is shown either way.
        switch (requestCode) {
            default: {
                if (PermissionsManager.isPermissionGranted(Manifest.permission.WRITE_CONTACTS)) {
                    try {
                        NativeContactsIntegrationHandler.getInstance().checkForIntegration();
                    } catch(Throwable t) {}
                }
                showJustUpgradedByLegacy();
                break;
            }
        }
    }

    private void adjustLayout() {
    }
}
