/*
 * Keeps the server's push registration in step with the landline URIs the user wants reachable by
 * push. A main-thread caller asks changePushReachability to enable a set of URIs. The set is
 * filtered and stored in ApplicationConfig, and then either a token is requested first or
 * chekForTokenUploadingSafe decides whether a SaveToken upload must start. Callers waiting for the
 * outcome sit in mListeners until onSaveTokenComplete or onAskingTokenError answers them all and
 * clears the list. Incoming push messages are passed to MessageHandler as PushEvent objects.
 */
package it.rentaria.mtalk.pushservice;

import com.google.firebase.messaging.RemoteMessage;

import it.rentaria.commons.Application;
import it.rentaria.commons.api.APIEnvironmentBase;
import it.rentaria.commons.bean.Role;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.bean.PushEvent;
import it.rentaria.mtalk.bean.PushToken;
import it.rentaria.mtalk.bean.UserInfo;
import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.config.Constants;
import it.rentaria.mtalk.protocol.MessageHandler;
import it.rentaria.mtalk.protocol.PowerHandler;
import it.rentaria.mtalk.protocol.ProfileHandler;
import it.rentaria.mtalk.protocol.api.APIEnvironment;
import it.rentaria.mtalk.protocol.api.oauth.SaveToken;
import it.rentaria.pushservice.PushHandlerBase;
import it.rentaria.pushservice.PushMessagingHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Implements SaveTokenListener so that each SaveToken it creates reports back through
 * onSaveTokenComplete.
 */
public class PushHandler extends PushHandlerBase implements SaveToken.SaveTokenListener {


    /**
     * Callback for a reachability request: enablingUris is what was asked for and enabledUris is
     * what the server confirmed for the current token, which is null when the token request or
     * upload failed.
     */
    public interface PushReachabilityChangedListener {

        void onPushReachabilityChanged(Set<String> enablingUris, Set<String> enabledUris);
    }

    /**
     * Callers waiting for a token or upload result; the contains checks keep each listener in the
     * list at most once, and the list is emptied after every release.
     */
    private final List<PushReachabilityChangedListener> mListeners = new ArrayList<>();
    /**
     * The upload in flight, or null when none; chekForTokenUploadingSafe sets or replaces it and
     * onSaveTokenComplete resets it.
     */
    private SaveToken mTask = null;

    /**
     * Private so that the holder's instance is the only one.
     */
    private PushHandler() {}

    /**
     * The instance is created when SingletonHolder is first initialized, which the JVM does once
     * and thread-safely on the first call here.
     */
    public static PushHandler getInstance() {

        return SingletonHolder.INSTANCE;
    }

    /**
     * Must run on the main thread, and it edits enablingUris in place, so the caller's set is
     * filtered too. The listener is either kept until an upload or token request finishes, or
     * answered by a post to the main thread, so it is never called before this method returns.
     */
    public void changePushReachability(final Set<String> enablingUris, final String tag, final PushReachabilityChangedListener l) throws Throwable {

        if(!CommonUtils.isCurrentThreadMain()) {

            throw new IllegalAccessException("Unable to call changePushReachability() out of main thread");
        }

        final ApplicationConfig appConfig = ApplicationConfig.getInstance();

        // Remove uris that are not among the user's landline uris
        try {

            // For example, with enablingUris {a, b} and landline URIs {a}, the set becomes {a};
            // any error, such as a missing user, is swallowed and leaves the set unfiltered or
            // only partly filtered.
            if(!enablingUris.isEmpty()) {

                final Set<String> landlineUris = ProfileHandler.getInstance().getUser().getLandlineUris();
                for(Iterator<String> iterator = enablingUris.iterator(); iterator.hasNext();) {

                    if(!landlineUris.contains(iterator.next())) {
                        iterator.remove();
                    }
                }
            }
        }
        catch(Throwable t) {}

        // Stored before the token check so that chekForTokenUploadingSafe compares this request,
        // not an older one, with the server's enabled URIs.
        appConfig.setEnablingUris(enablingUris);

        // Clears the record of the last successful upload; only a successful onSaveTokenComplete
        // sets it again.
        appConfig.setLastTokenUploadTimestampMs(-1);

        // In FAKE_PROVISIONING_MODE the token is not checked, so control always reaches the else
        // branch.
        if(!Constants.FAKE_PROVISIONING_MODE && CommonUtils.isEmpty(getToken())) {

            Logger.logw(this, "changePushReachability(): got EMPTY push token => asking for before to proceed");

            // register listener FIRST...
            if(l != null && !mListeners.contains(l))
                mListeners.add(l);

            // ... then bring on the request
            PushMessagingHandler.getInstance().askForToken();
        }
        else {

            Logger.logd(this, "changePushReachability(): got NOT EMPTY push token => go ahead");

            // True means an upload was started or an identical one is pending, so the listener
            // waits for onSaveTokenComplete.
            if(chekForTokenUploadingSafe(tag)) {

                if(l != null && !mListeners.contains(l))
                    mListeners.add(l);
            }
            else {

                // With no upload, nothing is confirmed: outside fake mode the listener gets an
                // empty enabled set, while fake mode echoes the filtered request back as enabled.
                final Set<String> enabledUris = Constants.FAKE_PROVISIONING_MODE ? enablingUris : new HashSet<>();

                Application.getInstance().getMainThreadHandler().post(() -> {

                    if(l != null)
                        l.onPushReachabilityChanged(enablingUris, enabledUris);
                });
            }
        }
    }

    /**
     * Only stops the listener from being called; a pending SaveToken keeps running.
     */
    public void changePushReachabilityCancel(final PushReachabilityChangedListener l) throws Throwable {

        if(!CommonUtils.isCurrentThreadMain()) {

            throw new IllegalAccessException("Unable to call changePushReachabilityCancel() out of main thread");
        }

        if(l != null)
            mListeners.remove(l);
    }

    /**
     * Failures while building or handling the PushEvent are logged and not rethrown.
     */
    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {

        Logger.logd(this, "onMessageReceived():%s", remoteMessage.getData());

        try {

            MessageHandler.getInstance().onPushReceived(new PushEvent(remoteMessage.getData()));
        }
        catch(Throwable t) {

            Logger.loge(this, "onMessageReceived():%s", StackTraceUtil.printStackTrace(t));
        }
    }

    /**
     * Each waiting listener gets an empty request set and a null enabled set, so it can tell this
     * failure from a real result.
     */
    @Override
    public void onAskingTokenError() {

        // In case of error release waiting listeners by returning empty result
        for(PushReachabilityChangedListener l : mListeners) {

            try { l.onPushReachabilityChanged(new HashSet<>(), null); }
            catch(Throwable t) { Logger.loge(this, "onAskingTokenError():%s", StackTraceUtil.printStackTrace(t)); }
        }

        mListeners.clear();
    }

    /**
     * Success needs a non-null response whose "result" is exactly "OK". Listeners are told in
     * every case, with enabledUris left null when the upload failed.
     */
    @Override
    public void onSaveTokenComplete(final JSONObject object, final String token, Set<String> enablingUris) {

        boolean ok = (object != null);

        Logger.logd(this, "onSaveTokenComplete():hasResult(%b)", ok);

        // Cleared first so that the next check can start a new upload even if handling below
        // throws.
        mTask = null;

        Set<String> enabledUris = null;

        if(ok) {

            try {

                if(Application.getInstance().isDeveloperMode()) {
                    Logger.logd(this, "onSaveTokenComplete():result(%s)", object);
                }

                String result = CommonUtils.getJSONStringValue(object, "result");

                if(CommonUtils.isNotEmpty(result) && result.equals("OK")) {

                    final ApplicationConfig appConfig = ApplicationConfig.getInstance();

                    int currentVersionCode = CommonUtils.getCurrentPackageVersionNameAndCode().getVersionCode();
                    long currentTimestamp = System.currentTimeMillis();

                    appConfig.setPushTokenVersionCode(currentVersionCode);
                    appConfig.setPushToken(token);
                    // Power-save and offline marks are upload triggers in
                    // chekForTokenUploadingSafe, so clearing them after a success stops them from
                    // forcing another upload.
                    appConfig.setPowerSaveModeActivated(false);
                    appConfig.setLastOfflineTimestamp(-1);
                    appConfig.setLastTokenUploadTimestampMs(currentTimestamp);

                    // Confirmed URIs come from the server's response rather than from the request.
                    enabledUris = parseEnabledUris(object, token);

                    // A mismatch is only logged; the user profile below still takes the server's
                    // set.
                    if(CommonUtils.equals(enablingUris, enabledUris)) {

                        Logger.logd(this, "onSaveTokenComplete():SUCCESS:timestamp(%s),versionCode(%d)", CommonUtils.getLocalizedFormattedTime(currentTimestamp, false), currentVersionCode);
                    }
                    else {

                        Logger.logw(this, "onSaveTokenComplete():OK but enablingUris(%s) does not match enabledUris(%s)", enablingUris, enabledUris);
                    }

                    ProfileHandler.getInstance().getUser().onPushReachabilityChanged(enabledUris, token);
                }
                else {

                    Logger.loge(this, "onSaveTokenComplete():FAILED");
                }
            }
            catch(Throwable t) {

                Logger.loge(this, "onSaveTokenComplete():%s", StackTraceUtil.printStackTrace(t));
            }
        }

        // Reached even after a failed upload, so no waiting listener is left without a result.
        for(PushReachabilityChangedListener l : mListeners) {

            // One listener's failure does not keep the others from being told.
            try { l.onPushReachabilityChanged(enablingUris, enabledUris); }
            catch(Throwable t) { Logger.loge(this, "onSaveTokenComplete():%s", StackTraceUtil.printStackTrace(t)); }
        }

        mListeners.clear();
    }

    /**
     * Walks data, then each section named in Role.MTALK_OBJECT_KEYS, then each URI key, and keeps
     * a URI when its FCM tokens include token. If an error stops the walk, the URIs collected so
     * far are still returned.
     */
    private Set<String> parseEnabledUris(final JSONObject object, final String token) {

        Set<String> enabledUris = new HashSet<>();

        try {

            JSONObject dataObject = CommonUtils.getJSONObjectValue(object, "data");
            if(dataObject != null) {

                for(String key : Role.MTALK_OBJECT_KEYS) {

                    JSONObject mtalkSection = CommonUtils.getJSONObjectValue(dataObject, key);
                    if(mtalkSection != null) {

                        for(Iterator<String> i = mtalkSection.keys(); i.hasNext();) {

                            String uri = i.next();

                            // For example, a URI entry whose tokens object holds token T under the
                            // environment key yields {T}, so that URI counts as enabled when T is
                            // the current token.
                            Set<String> pushTokens = parsePushTokensByUriJSONObject(CommonUtils.getJSONObjectValue(mtalkSection, uri));

                            if(pushTokens.contains(token)) {

                                enabledUris.add(uri);
                            }
                        }
                    }
                }
            }
        }
        catch(Throwable t) {

            Logger.loge(this, "parseEnabledUris():%s", StackTraceUtil.printStackTrace(t));
        }

        return enabledUris;
    }

    /**
     * Reads tokens, then the object named by the PUSH_TOKEN_ENV_MTALK parameter, whose keys are
     * token strings. A PushToken built from each key and its value decides the type, and only FCM
     * tokens are kept. A token that fails to parse is logged and skipped, while a failure reading
     * the outer objects is thrown to the caller.
     */
    public Set<String> parsePushTokensByUriJSONObject(final JSONObject uriObject) throws Throwable {

        final Set<String> pushTokens = new HashSet<>();

        // parse FCM tokens only
        JSONObject tokensObject = CommonUtils.getJSONObjectValue(uriObject, "tokens");
        if(tokensObject != null) {

            JSONObject mtalkTokensObject = CommonUtils.getJSONObjectValue(tokensObject, APIEnvironment.getInstance().getStringParam(APIEnvironmentBase.Key.PUSH_TOKEN_ENV_MTALK));
            if(mtalkTokensObject != null) {

                for (Iterator<String> t = mtalkTokensObject.keys(); t.hasNext(); ) {

                    try {

                        String pushToken = t.next();
                        if (CommonUtils.equals(new PushToken(pushToken, CommonUtils.getJSONObjectValue(mtalkTokensObject, pushToken)).getType(), PushToken.Type.FCM)) {

                            pushTokens.add(pushToken);
                        }
                    } catch (Throwable t2) {

                        Logger.loge(this, "parseEnabledUrisByUriJSONObject():%s", StackTraceUtil.printStackTrace(t2));
                    }
                }
            }
        }

        return pushTokens;
    }

    /**
     * Returns true only when an upload was started or an identical one is already pending;
     * changePushReachability uses this to decide whether its listener must wait.
     */
    @Override
    protected boolean chekForTokenUploadingSafe(final String tag) {

        boolean tokenUploaded = false;

        try {

            PushMessagingHandler messagingHandler = PushMessagingHandler.getInstance();

            final String currentToken = messagingHandler.getToken();

            final boolean isProvisioned = ProfileHandler.getInstance().isProvisioned();
            final boolean isTokenValid = messagingHandler.isTokenValid(currentToken);

            Logger.logd(this, "chekForTokenUploadingSafe(%s):isProvisioned(%b),token(%s),isTokenValid(%b)", tag, isProvisioned, PushToken.dumpToken(currentToken), isTokenValid);

            // No token upload happens in FAKE_PROVISIONING_MODE or with an invalid token
            if(Constants.FAKE_PROVISIONING_MODE || !isTokenValid) {

                Logger.logd(this, "chekForTokenUploadingSafe(%s):skip due to either invalid token or FAKE_PROVISIONING_MODE!", tag);
            }
            else {

                if (!isProvisioned) {

                    Logger.logd(this, "chekForTokenUploadingSafe(%s):skis due to not still provisioned!", tag);
                }
                else {

                    UserInfo info = ProfileHandler.getInstance().getUser();

                    ApplicationConfig appConfig = ApplicationConfig.getInstance();

                    String lastToken = appConfig.getPushToken();

                    boolean gotDifferentToken = CommonUtils.doesNotEqual(lastToken, currentToken);
                    int oldVersionCode = appConfig.getPushTokenVersionCode();
                    int currentVersionCode = CommonUtils.getCurrentPackageVersionNameAndCode().getVersionCode();

                    Set<String> enablingUris = appConfig.getEnablingUris();
                    Set<String> enabledUris = info.getEnabledUris(currentToken);

                    // For example, stored enabling {a, b} against enabled {a} for the current
                    // token gives true and asks for an upload.
                    boolean missingEnablingUris = CommonUtils.doesNotEqual(enablingUris, enabledUris);

                    boolean powerSaveModeActivated = appConfig.getPowerSaveModeActivated();
                    boolean offlineConditionDetected = checkForOfflineCondition();
                    // Always false here, so the periodic condition never causes an upload.
                    boolean periodicTokenUploadConditionDetected = false;

                    // A null stored request stops any upload; otherwise any one trigger is enough.
                    boolean replacePushToken = enablingUris != null && (gotDifferentToken || missingEnablingUris || (oldVersionCode != currentVersionCode) || powerSaveModeActivated || offlineConditionDetected || periodicTokenUploadConditionDetected);

                    Logger.logd(this, "chekForTokenUploadingSafe(%s):\n" +
                                    "\tgotDifferentToken(%b)\n" +
                                    "\tmissingEnablingUris(%b)\n" +
                                            "\tenablingUris(%s)\n" +
                                            "\tenabledUris(%s))\n" +
                                    "\toldVersionCode(%d)\n" +
                                    "\tcurrentVersionCode(%d)\n" +
                                    "\tpowerSaveModeActivated(%b)\n" +
                                    "\tofflineConditionDetected(%b)\n" +
                                    "\tperiodicTokenUploadConditionDetected(%b)\n" +
                                    "\t\t=>uploadToken(%b)",
                                    tag,
                                    gotDifferentToken,
                                    missingEnablingUris,
                                    enablingUris,
                                    enabledUris,
                                    oldVersionCode,
                                    currentVersionCode,
                                    powerSaveModeActivated,
                                    offlineConditionDetected,
                                    periodicTokenUploadConditionDetected,
                                    replacePushToken);

                    if (replacePushToken) {

                        // reset stored token info until the upload completes
                        appConfig.setPushToken(null);
                        appConfig.setPushTokenVersionCode(-1);

                        // A pending task is cancelled only when its token or requested URIs
                        // differ; an identical pending task is kept and not duplicated.
                        if(mTask != null) {

                            if(CommonUtils.doesNotEqual(mTask.getToken(), currentToken) || CommonUtils.doesNotEqual(mTask.getEnablingUris(), enablingUris)) {

                                Logger.logw(this, "chekForTokenUploadingSafe(%s):token updated and cancelling another (different) pending request", tag);

                                mTask.cancel(true);
                                mTask = null;
                            }
                        }

                        if(mTask == null) {

                            Logger.logd(this, "chekForTokenUploadingSafe(%s):token info updated!=> call SaveToken", tag);

                            // lastToken was read before it was cleared above, so the previous
                            // token is passed only when the current one differs from it.
                            mTask = new SaveToken(currentToken, gotDifferentToken ? lastToken : null, tag, this);
                        }
                        else {

                            Logger.logw(this, "chekForTokenUploadingSafe(%s):token updated but upload skipped as another (identical) request is pending", tag);
                        }

                        // Set for both a new and a reused pending upload, since either one will
                        // report through onSaveTokenComplete.
                        tokenUploaded = true;
                    } else {

                        Logger.logd(this, "chekForTokenUploadingSafe(%s):token upload skipped", tag);
                    }
                }
            }
        }
        catch(Throwable t) {

            Logger.loge(this, "chekForTokenUploadingSafe(%s):%s", tag, StackTraceUtil.printStackTrace(t));
        }

        return tokenUploaded;
    }

    /**
     * Persisted in ApplicationConfig; -1 after changePushReachability until an upload succeeds.
     */
    @Override
    protected long getLastTokenUploadTimestampMs() {
        return ApplicationConfig.getInstance().getLastTokenUploadTimestampMs();
    }

    @Override
    protected boolean checkForPowerSaveMode() {

        return PowerHandler.getInstance().isPowerSaveMode();
    }

    /**
     * Marks power-save mode; the mark forces an upload on the next check and is cleared after a
     * successful one.
     */
    @Override
    protected void setPowerSaveModeActivated() {

        ApplicationConfig.getInstance().setPowerSaveModeActivated(true);
    }

    @Override
    protected long getLastOfflineTimestamp() {

        return ApplicationConfig.getInstance().getLastOfflineTimestamp();
    }

    /**
     * Persisted so that checkForOfflineCondition can use it; a successful upload resets it to -1.
     */
    @Override
    protected void setLastOfflineTimestamp(long timestamp) {

        ApplicationConfig.getInstance().setLastOfflineTimestamp(timestamp);
    }

    @Override
    protected int getPushTokenOfflineEventHysteresisMs() {
        // 300000 ms is 5 minutes.
        return 300000;
    }

    @Override
    protected int getPushTokenUploadLifetimeMs() {
        // 3600000 ms is 1 hour.
        return 3600000;
    }

    /**
     * Holder class whose static field is set only during class initialization.
     */
    private static class SingletonHolder {
        public static final PushHandler INSTANCE = new PushHandler();
    }
}
