/*
 * Owns the single VoIP call the app tracks (mCurrentCall) and drives it from creation to teardown,
 * with most public entry points rejecting calls off the main thread so the shared state needs no
 * locking. Incoming calls start as push events: they are checked for busy or blocked status, then
 * retrieved from the engine under a 5-second timeout, and engine callbacks (onIncomingCall,
 * onCallStatusChanged) move them through ringing, hold and disconnect. Outgoing calls flow dial →
 * doDial → makeCallSafe → doMakeCallSafe, which installs the call and refreshes the access token;
 * the actual engine dial happens in onLoginComplete, possibly after waiting for engine readiness.
 * setCurrentCallSafe switches the service mode, wake lock and contacts integration whenever the
 * call is installed or cleared, and clearing also hangs up the engine and drops pending timers and
 * listeners.
 */
package it.rentaria.mtalk.protocol;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Pair;

import it.rentaria.commons.Application;
import it.rentaria.commons.api.oauth.LoginHandlerBase;
import it.rentaria.commons.api.oauth.LoginStatus;
import it.rentaria.commons.utils.ApiLevel;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.ActivityCall;
import it.rentaria.mtalk.activity.base.ActivityProvisionedBase;
import it.rentaria.mtalk.adapter.TargetURIAdapter;
import it.rentaria.mtalk.analytics.FirebaseAnalyticsManager;
import it.rentaria.mtalk.bean.BlockType;
import it.rentaria.mtalk.bean.CDR;
import it.rentaria.mtalk.bean.CallInfo;
import it.rentaria.mtalk.bean.Cause;
import it.rentaria.mtalk.bean.ContactDetail;
import it.rentaria.mtalk.bean.Landline;
import it.rentaria.mtalk.bean.MtalkInfo;
import it.rentaria.mtalk.bean.PushEvent;
import it.rentaria.mtalk.bean.TypedNumber;
import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.contacts.ContactsManager;
import it.rentaria.mtalk.contacts.NativeContactsIntegrationHandler;
import it.rentaria.mtalk.dialog.InputDialogListener;
import it.rentaria.mtalk.iptelephony.AudioRoutingStatus;
import it.rentaria.mtalk.iptelephony.CLIPref;
import it.rentaria.mtalk.iptelephony.CallEndReason;
import it.rentaria.mtalk.iptelephony.CallStatus;
import it.rentaria.mtalk.iptelephony.CallStatusClbkData;
import it.rentaria.mtalk.iptelephony.DeviceAdaptation;
import it.rentaria.mtalk.iptelephony.InCallHandler;
import it.rentaria.mtalk.iptelephony.IncomingCallClbkData;
import it.rentaria.mtalk.iptelephony.RingtoneHandler;
import it.rentaria.mtalk.iptelephony.Service;
import it.rentaria.mtalk.iptelephony.TelephonyHandler;
import it.rentaria.mtalk.protocol.api.PushReceived;
import it.rentaria.mtalk.protocol.api.oauth.GetCallStatus;
import it.rentaria.mtalk.pushservice.PushHandler;
import it.rentaria.mtalk.receiver.BluetoothHeadsetMonitor;

import java.nio.ByteBuffer;
import java.util.List;

import org.json.JSONObject;

public class CallManager implements LoginHandlerBase.LoginCompleteListener, PushReceived.PushReceivedListener {

    /**
     * Shared by two timers: waiting for a pushed incoming call to reach local ringing, and waiting
     * for the call-status query after a missed call; 5 * 1000 gives 5000 ms.
     */
    private static final int INCOMING_CALL_RETRIEVING_TIMEOUT_MSEC = 5 * 1000;

    /**
     * Lazy holder idiom: the instance is built on the first getInstance call, and class
     * initialisation makes that construction happen once even across threads; construction may
     * already start the service through initIPTelephonySafe.
     */
    private static class SingletonHolder {
        public static final CallManager INSTANCE = new CallManager();
    }

    public static CallManager getInstance() {
        return CallManager.SingletonHolder.INSTANCE;
    }

    /**
     * Null means idle. Asynchronous steps keep the hashCode or reference of the call they started
     * with and compare it on completion, so a call that was replaced or cleared meanwhile is left
     * alone.
     */
    private CallInfo mCurrentCall;
    /**
     * Kept only so that clearing the call can unregister a still-pending engine-readiness listener
     * created for a pushed incoming call.
     */
    private Service.EngineStatusListener mPushedCallEngineListener;

    private CallManager() {

        initIPTelephonySafe();
    }

    /**
     * Init needs both conditions, and it is invoked from the constructor, onAppProvisioned and
     * onNeedfulPermissionsGot, so whichever of provisioning or permissions arrives last is the
     * call that actually starts ACTION_INIT.
     */
    private void initIPTelephonySafe() {

        if (ProfileHandler.getInstance().isProvisioned() &&
                PermissionsManager.getInstance().hasAllNeedfulPermissions()) {

            Logger.logd(this, "initIPTelephonySafe() => goAhead");

            MtalkServiceHandler.getInstance().start(
                    "CallManager.initIPTelephonySafe",
                    "ACTION_INIT",
                    null);
        } else {

            Logger.logw(this, "initIPTelephonySafe()=> skip as either not still provisioned or has not all needful permissions");
        }
    }

    /**
     * The push handler is told about provisioning before the telephony init attempt.
     */
    public void onAppProvisioned() throws Throwable {

        CommonUtils.enforceMainThread(getClass(), "onAppProvisioned");

        PushHandler.getInstance().onAppProvisioned();

        initIPTelephonySafe();
    }

    public void onNeedfulPermissionsGot() throws Throwable {

        CommonUtils.enforceMainThread(getClass(), "onNeedfulPermissionGot");

        initIPTelephonySafe();
    }

    public void onShutdown() throws Throwable {

        CommonUtils.enforceMainThread(getClass(), "onShutdown");

        MtalkServiceHandler.getInstance().onShutdown();
    }

    /**
     * True only while a call exists and reports itself as pending incoming; false when idle.
     */
    public boolean hasPendingIncomingCall() throws Throwable {

        CommonUtils.enforceMainThread(getClass(), "hasPendingIncomingCall");

        return mCurrentCall != null && mCurrentCall.isPendingIncoming();
    }

    public boolean hasCall() throws Throwable {

        CommonUtils.enforceMainThread(getClass(), "hasCall");

        return mCurrentCall != null;
    }

    public CallInfo getCurrentCall() throws Throwable {

        CommonUtils.enforceMainThread(getClass(), "getCurrentCall");

        return mCurrentCall;
    }

    /**
     * Unlike most methods here it has no main-thread check. With a call it returns the call's own
     * rate, otherwise the device rate for the configured player stream type.
     */
    public int getCallSampleRate() {

        int sampleRate;

        if (mCurrentCall != null) {
            sampleRate = mCurrentCall.getSampleRate();
        } else {

            sampleRate = DeviceAdaptation.getDeviceSampleRate(ApplicationConfig.getInstance().getPlayerStreamType());
        }

        return sampleRate;
    }

    /**
     * A local hang-up is fed through the same path as an engine-reported disconnect with kSuccess,
     * so ringtone stop, activity dismissal, CDR recording and call reset are identical.
     */
    public void hangUp() throws Throwable {

        CommonUtils.enforceMainThread(getClass(), "hangUp");

        onCallStatusChanged(new CallStatusClbkData(
                CallStatus.kStatusDisconnected,
                false,
                CallEndReason.kSuccess));
    }

    /**
     * Handles the two push kinds: IN_CALL may start a new incoming call or produce a
     * missed/blocked record, OFF_CALL may end the matching current call or record a missed call
     * that never arrived as IN_CALL.
     */
    public void onPushedCallEvent(PushEvent pushEvent) throws Throwable {

        CommonUtils.enforceMainThread(getClass(), "onPushedCallEvent");

        if (pushEvent.isInCall()) {

            // Passing no activity means busy state is only logged; no dialog is shown for pushed
            // calls.
            boolean systemBusy = isSystemBusy("onPushedCallEvent(IN_CALL)", null);

            CallInfo callInfo = CallInfo.createIncoming(pushEvent, true);

            boolean isBlocked = callInfo.isBlocked();

            boolean isAvailable = !systemBusy && !isBlocked;

            Logger.logd(this, "onPushedCallEvent():isSystemBusy(%b),isBlocked(%b)=>isAvailable(%b)", systemBusy, isBlocked, isAvailable);

            // Created with the availability flag and this as listener; its result comes back
            // through onPushReceivedComplete, which only logs.
            new PushReceived(pushEvent, isAvailable, this);

            if (isAvailable) {

                // The call is installed before the timeout is posted; if it is still retrieving
                // after 5000 ms the timeout handler disconnects it with
                // kUnableToReceiveIncomingCall, while reaching kStatusLocalRinging cancels that
                // timer.
                setCurrentCallSafe(callInfo);

                Application.getInstance().getMainThreadHandler().postDelayed(mPushedCallRetrivingTimeoutHandler, INCOMING_CALL_RETRIEVING_TIMEOUT_MSEC);

                try {

                    MtalkService mtalkService = MtalkService.getInstance();

                    // A false result is treated as the engine not being ready yet, so retrieval is
                    // retried once from a one-shot engine status listener.
                    if (!mtalkService.engineRetrieveIncomingCall(pushEvent)) {

                        Logger.logd(this, "onPushedCallEvent(IN_CALL):waiting for engine readiness");

                        // The listener clears its own field first, then acts only if the current
                        // call is still an incoming call in retrieving state, so a call that ended
                        // or was replaced while waiting is not touched; if the engine failed or
                        // the retry fails, the expected call is disconnected with
                        // kUnableToReceiveIncomingCall.
                        mPushedCallEngineListener = (success) -> {

                            try {

                                mPushedCallEngineListener = null;

                                boolean hasTheExpectedCall = false;

                                CallInfo current = mCurrentCall;

                                if (current != null && current.isIncoming() && current.isRetrieving()) {
                                    hasTheExpectedCall = true;
                                }

                                Logger.logd(this, "onPushedCallEvent:hasTheExpectedCall(%b)", hasTheExpectedCall);

                                // Success needs nothing further here: the engine will report the
                                // call through onIncomingCall.
                                if (success && hasTheExpectedCall && mtalkService.engineRetrieveIncomingCall(pushEvent)) {

                                } else {

                                    if (hasTheExpectedCall) {

                                        onCallStatusChanged(new CallStatusClbkData(
                                                CallStatus.kStatusDisconnected,
                                                false,
                                                CallEndReason.kUnableToReceiveIncomingCall));
                                    }
                                }

                            } catch (Throwable t) {

                            }
                        };

                        mtalkService.registerListenerForNextEngineStatusChange(mPushedCallEngineListener);
                    }
                } catch (Throwable t) {

                    Logger.loge(this, "onPushedCallEvent(IN_CALL):%s", StackTraceUtil.printStackTrace(t));
                }
            } else {

                // When the call cannot be taken, first check whether the push targets the number
                // of the ongoing call, directly or through one of the landlines bound to the
                // recipient URI; such a push creates no missed or blocked record. Any exception
                // leaves isSelfCall at the value reached so far.
                boolean isSelfCall = false;

                try {
                    if (mCurrentCall != null) {

                        isSelfCall = CommonUtils.equals(mCurrentCall.getNumber(), pushEvent.getRecipientUri());

                        if (!isSelfCall) {
                            // the current call number may match one of the landlines bound to the recipient uri
                            List<Landline> landlines = ProfileHandler.getInstance().getUser().getLandlineByUri(pushEvent.getRecipientUri()).getLandlines();
                            for (Landline landline : landlines) {
                                if (CommonUtils.equals(landline.getNumberE164(), mCurrentCall.getNumber())) {
                                    isSelfCall = true;
                                    break;
                                }
                            }
                        }
                    }
                } catch (Throwable t) {

                }

                if (isSelfCall) {

                    Logger.logw(this, "onPushedCallEvent(IN_CALL): skip as self call detected!");
                } else {

                    // Blocked calls go through the block-notification rules; other unavailable
                    // calls become missed-call records. Analytics always receive a zero duration
                    // here.
                    if (isBlocked) {

                        onBlockedCallSafe(callInfo);
                    } else {

                        CDRHandler.getInstance().onMissedCall(callInfo);
                    }

                    FirebaseAnalyticsManager.getInstance().onCallEvent(true, 0, pushEvent.getRecipientUri());

                }
            }
        } else if(pushEvent.isOffCall()) {

            // An OFF_CALL for the same incoming call id ends it locally with the push's end cause.
            // Duration is reported in whole seconds, e.g. 65400 ms becomes 65.
            if(mCurrentCall != null && mCurrentCall.isIncoming() && CommonUtils.equals(mCurrentCall.getCallId(), pushEvent.getCallId())) {

                Logger.logd(this, "onPushedCallEvent(OFF_CALL):the same call is ongoing! => hangup");

                FirebaseAnalyticsManager.getInstance().onCallEvent(true, mCurrentCall.getDurationMs() / 1000, pushEvent.getRecipientUri());

                onCallStatusChanged(new CallStatusClbkData(
                        CallStatus.kStatusDisconnected,
                        false,
                        pushEvent.getEndCallCause()));
            } else {

                // For any other call id only kMissed is acted on; other end causes are ignored.
                CallEndReason endCallCause = pushEvent.getEndCallCause();

                if (CommonUtils.equals(endCallCause, CallEndReason.kMissed)) {

                    FirebaseAnalyticsManager.getInstance().onCallEvent(true, 0, pushEvent.getRecipientUri());

                    // If an IN_CALL for this call id was already received, that branch has already
                    // dealt with the call, so it is skipped to avoid a second record.
                    if (MessageHandler.getInstance().hasInCallBeenReceived(pushEvent.getCallId())) {

                        Logger.logd(this, "onPushedCallEvent(OFF_CALL,endReason(%s)) => ignore as IN_CALL has been received", endCallCause);
                    } else {

                        // Here the call is built with false, unlike the IN_CALL branch, and is
                        // only used for the block check and the record.
                        CallInfo callInfo = CallInfo.createIncoming(pushEvent, false);

                        if (callInfo.isBlocked()) {

                            onBlockedCallSafe(callInfo);
                        } else {

                            CDRHandler.getInstance().onMissedCall(callInfo);
                        }
                    }

                } else {

                    Logger.logd(this, "onPushedCallEvent(OFF_CALL,endReason(%s)) => ignore", endCallCause);
                }
            }
        }
    }

    /**
     * Network-filter blocks are always notified and recorded as missed; blacklist blocks only when
     * the notify-blocked-calls setting is on; otherwise nothing is recorded at all.
     */
    private void onBlockedCallSafe(CallInfo callInfo) throws Throwable {

        if (callInfo.getBlockType() == BlockType.NETWORK_FILTER ||
                (callInfo.getBlockType() == BlockType.BLACKLIST && ApplicationConfig.getInstance().getNotifyBlockedCalls())) {

            NotificationHandler.getInstance().setBlockedCallNotification(callInfo);

            CDRHandler.getInstance().onMissedCall(callInfo);
        }
    }

    /**
     * The ringtone stops on every call, but answering proceeds only from local ringing. The status
     * moves to kStatusAnswering first so the UI updates, and the service goes to foreground before
     * the engine answers.
     */
    public void answer() throws Throwable {

        CommonUtils.enforceMainThread(getClass(), "answer");

        // stop ring...

        RingtoneHandler.getInstance().stop();

        if (mCurrentCall != null && mCurrentCall.isLocalRinging()) {

            // notify state refresh on call activity...

            onCallStatusChangedSafe(new CallStatusClbkData(CallStatus.kStatusAnswering, false, CallEndReason.kSuccess));

            // go foreground...

            MtalkServiceHandler.getInstance().start(
                    "CallManager.answer",
                    "ACTION_FOREGROUND_ONGOING_CALL",
                    null);

            // go ahead...

            Application.getInstance().getMainThreadHandler().postDelayed(() -> {

                // The call may have been disconnected or replaced within the 200 ms delay, so the
                // answering status is checked again before engineAnswer.
                if (mCurrentCall != null && mCurrentCall.isAnswering()) {

                    try {
                        MtalkService.getInstance().engineAnswer();
                    } catch (Throwable t) {

                    }
                }
            }, 200);
        }
    }

    /**
     * Only a real change does anything: e.g. on hold with onOff false publishes kStatusResuming
     * then asks the engine to resume; requesting the state already in place is a no-op. The
     * transitional status is set before the engine call.
     */
    public void setHoldOn(boolean onOff) throws Throwable {

        CommonUtils.enforceMainThread(getClass(), "setHoldOn");

        if (mCurrentCall != null) {

            if (mCurrentCall.isOnHold() && !onOff) {

                onCallStatusChangedSafe(new CallStatusClbkData(CallStatus.kStatusResuming, mCurrentCall.hasMedia(), mCurrentCall.getEndReason()));

                MtalkService.getInstance().engineSetHold(false);
            } else if (!mCurrentCall.isOnHold() && onOff) {

                onCallStatusChangedSafe(new CallStatusClbkData(CallStatus.kStatusHolding, mCurrentCall.hasMedia(), mCurrentCall.getEndReason()));

                MtalkService.getInstance().engineSetHold(true);
            }
        }
    }

    /**
     * The mute flag is kept on the CallInfo and updated before the engine call; no status change
     * is published, and requesting the current state does nothing.
     */
    public void setMuteOn(boolean onOff) throws Throwable {

        CommonUtils.enforceMainThread(getClass(), "setMuteOn");

        if (mCurrentCall != null) {

            if (mCurrentCall.isMuted() && !onOff) {

                mCurrentCall.setMuted(false);

                MtalkService.getInstance().engineSetMute(false);
            } else if (!mCurrentCall.isMuted() && onOff) {

                mCurrentCall.setMuted(true);

                MtalkService.getInstance().engineSetMute(true);
            }
        }
    }

    /**
     * DTMF digits are dropped when there is no call.
     */
    public void sendDtmf(char dtmf) throws Throwable {

        CommonUtils.enforceMainThread(getClass(), "sendDtmf");

        if (mCurrentCall != null) {

            MtalkService.getInstance().engineSendDtmf(dtmf);
        }
    }

    /**
     * Forwarded only while a call exists.
     */
    public void setCallActivityForegroundStatus(boolean foreground) throws Throwable {

        CommonUtils.enforceMainThread(getClass(), "setCallActivityForegroundStatus");

        if (mCurrentCall != null) {

            InCallHandler.getInstance().setCallActivityForegroundStatus(foreground);
        }
    }

    /**
     * Errors from InCallHandler are logged and not rethrown; the main-thread check sits outside
     * the try, so that failure still propagates.
     */
    public void setCurrentAudioRoutingStatus(AudioRoutingStatus audioRoutingStatus) throws Throwable {

        CommonUtils.enforceMainThread(getClass(), "setCurrentAudioRoutingStatus");

        try {

            if (mCurrentCall != null) {

                InCallHandler.getInstance().setAudioRoutingStatus(audioRoutingStatus);
            }
        } catch (Throwable t) {

            Logger.loge(this, "setCurrentAudioRoutingStatus():%s", StackTraceUtil.printStackTrace(t));
        }
    }

    /**
     * Not tied to a call: it only requires the call activity to exist.
     */
    public void setVirtualProximitySensorEnabled(boolean enabled) throws Throwable {

        CommonUtils.enforceMainThread(getClass(), "setVirtualProximitySensorEnabled");

        ActivityCall activityCall = ActivityCall.getInstance();

        if (activityCall != null) {

            activityCall.setVirtualProximitySensorEnabled(enabled);
        }
    }

    public void onAudioRoutingChanged() throws Throwable {

        CommonUtils.enforceMainThread(getClass(), "onAudioRoutingChanged");

        // update ui on call activity...

        ActivityCall activityCall = ActivityCall.getInstance();

        if (activityCall != null) {

            activityCall.update(ActivityCall.UpdateReason.Other);
        }
    }

    /**
     * Accepted only when the current call is retrieving and the engine's session id matches it.
     * With the native phone busy the call ends as kMissed, which triggers the call-status query;
     * otherwise the engine is acknowledged with 180 and the call moves to local ringing.
     */
    public void onIncomingCall(IncomingCallClbkData incomingCallClbkData) throws Throwable {

        CommonUtils.enforceMainThread(getClass(), "onIncomingCall()");

        CallStatus newStatus;
        CallEndReason endCallReason;

        if (mCurrentCall != null && mCurrentCall.isRetrieving() && CommonUtils.equals(incomingCallClbkData.getSessionId(), mCurrentCall.getSessionId())) {

            if (TelephonyHandler.getInstance().isTelephonyBusy()) {

                Logger.logw(this, "onIncomingCall:ignore as the device telephony is busy");

                newStatus = CallStatus.kStatusDisconnected;
                endCallReason = CallEndReason.kMissed;
            } else {

                Logger.logd(this, "onIncomingCall:confirmed => go ahead");

                newStatus = CallStatus.kStatusLocalRinging;
                endCallReason = CallEndReason.kSuccess;

                try {

                    // A failed acknowledgement is ignored; the call still moves to local ringing.
                    MtalkService.getInstance().engineAckIncomingCall(180);
                } catch (Throwable t) {

                }
            }

            onCallStatusChanged(new CallStatusClbkData(newStatus, false, endCallReason));
        } else {

            Logger.logw(this, "onIncomingCall:ignore as the incoming call does not match with the expected one:mCurrentCall(%s),incomingCallClbkData(%s)", mCurrentCall, incomingCallClbkData);
        }
    }

    /**
     * Each registration reported by the engine is answered with engineUnregister.
     */
    public void onRegistered() throws Throwable {

        CommonUtils.enforceMainThread(getClass(), "onRegistered()");

        MtalkService.getInstance().engineUnregister();
    }

    /**
     * The hashCode comparison keeps a picture that arrives late for an older call from refreshing
     * the current call's notification.
     */
    public void onOngoingCallContactPictureAvailable(CallInfo callInfo) throws Throwable {

        CommonUtils.enforceMainThread(getClass(), "onOngoingCallContactPictureAvailable()");

        if (mCurrentCall != null && mCurrentCall.hashCode() == callInfo.hashCode()) {

            // update notification...

            MtalkServiceHandler.getInstance().start(
                    "CallManager.onOngoingCallContactPictureAvailable",
                    "ACTION_FOREGROUND_UPDATE_NOTIFICATION",
                    null);
        }
    }

    /**
     * Public entry with the main-thread check; internal callers already on the main thread use the
     * Safe variant directly.
     */
    public void onCallStatusChanged(CallStatusClbkData callStatusClbkData) throws Throwable {

        CommonUtils.enforceMainThread(getClass(), "onCallStatusChanged()");

        onCallStatusChangedSafe(callStatusClbkData);
    }

    /**
     * Applies a status to the current call and runs its side effects. A null call is logged and
     * ignored, and a status equal to the last one is rejected by onStatusChanged so side effects
     * never repeat. Local ringing and disconnect return early; every other status ends with a
     * call-activity UI refresh.
     */
    private void onCallStatusChangedSafe(CallStatusClbkData callStatusClbkData) throws Throwable {

        if (mCurrentCall == null) {

            Logger.logw(this, "onCallStatusChangedSafe():unexpected null mCurrentCall");

            return;
        }

        if (!mCurrentCall.onStatusChanged(callStatusClbkData.getStatus(), callStatusClbkData.hasMedia(), callStatusClbkData.getEndReason())) {

            Logger.loge(this, "onCallStatusChangedSafe():skip as newStatus(%s) matches the last one", callStatusClbkData.getStatus());

            return;
        }

        switch (callStatusClbkData.getStatus()) {

            case kStatusLocalRinging: {

                // Reaching ringing means retrieval succeeded, so the pushed-call timeout must not
                // fire.
                Application.getInstance().getMainThreadHandler().removeCallbacks(mPushedCallRetrivingTimeoutHandler);

                // Presentation table: API 29+ in foreground gives HEADUP or ACTIVITY; API 29+ in
                // background gives HEADUP or FULLSCREEN; older APIs give HEADUP or ACTIVITY. E.g.
                // API 30, app in background, fullscreen setting on: shouldShowNotificationAsHeadUp
                // is false, so FULLSCREEN is chosen.
                NotificationHandler.NotificationPresentation notificationPresentation = NotificationHandler.NotificationPresentation.ACTIVITY;

                boolean isReadyForHeadUp = NotificationHandler.isReadyForHeadUpNotification();

                boolean shouldShowNotificationAsHeadUp = isReadyForHeadUp &&
                        !ApplicationConfig.getInstance().getIncomingCallShowFullscreenNotification();

                boolean appInForeground = CommonUtils.isAppInForeground(Application.getInstance());

                if (ApiLevel.supports(29)) {
                    if(appInForeground) {
                        if(shouldShowNotificationAsHeadUp) {

                            notificationPresentation = NotificationHandler.NotificationPresentation.HEADUP;
                        }
                    } else {

                        if(shouldShowNotificationAsHeadUp) {

                            notificationPresentation = NotificationHandler.NotificationPresentation.HEADUP;
                        } else {

                            notificationPresentation = NotificationHandler.NotificationPresentation.FULLSCREEN;
                        }
                    }
                } else {

                    if(shouldShowNotificationAsHeadUp) {

                        notificationPresentation = NotificationHandler.NotificationPresentation.HEADUP;
                    }
                }

                Logger.logd(
                        this,
                        "onCallStatusChangedSafe(kStatusLocalRinging):shouldShowNotificationAsHeadUp(%b),appInForeground(%b),notificationPresentation(%s)",
                        shouldShowNotificationAsHeadUp,
                        appInForeground,
                        notificationPresentation);

                RingtoneHandler.getInstance().start();

                // Only the ACTIVITY presentation opens the call screen directly; the chosen
                // presentation is also handed to the service for the incoming-call notification.
                if (notificationPresentation == NotificationHandler.NotificationPresentation.ACTIVITY) {

                    showCallActivity(null);
                }

                MtalkServiceHandler.getInstance().start(
                        "CallManager.onCallStatusChangedSafe",
                        "ACTION_FOREGROUND_INCOMING_CALL",
                        notificationPresentation);

                return;
            }

            // Hold is where a pending Bluetooth sample-rate switch is completed.
            case kStatusOnHold: {

                checkForBluetoothSampleRateSwitchingSafe();
            }
            break;

            // Teardown order: stop ringing, dismiss UI, close out the call record, then clear the
            // current call. The close-out uses the CallInfo reference, so it still works after
            // setCurrentCallSafe(null) runs.
            case kStatusDisconnected: {

                RingtoneHandler.getInstance().stop();

                dismissCallActivity();

                // The end reason read here is the one just stored by onStatusChanged; a missed
                // call is finished only after asking the server how it really ended.
                if (mCurrentCall.getEndReason() == CallEndReason.kMissed) {

                    retrieveIncomingCallStatus(mCurrentCall);
                } else {

                    onCallDisconnected(mCurrentCall);
                }

                Logger.logd(this, "onCallStatusChanged():current call reset");

                setCurrentCallSafe(null);

                return;
            }
            default: {

            }
            break;
        }

        updateCallActivity(ActivityCall.UpdateReason.CallStatusUpdate);
    }

    /**
     * Races the GetCallStatus request against a 5000 ms timeout. The two-slot array lets each
     * anonymous class reach the other: slot 0 holds the request, slot 1 the timeout runnable.
     * Whichever side runs clears both slots and calls onCallDisconnected.
     */
    private void retrieveIncomingCallStatus(CallInfo callInfo) {

        Object obj[] = new Object[]{null, null};

        obj[0] = new GetCallStatus(callInfo, new GetCallStatus.GetCallStatusListener() {

            @Override
            public void onGetCallStatusComplete(JSONObject jsonObject) {

                try {

                    Logger.logd(this, "retrieveIncomingCallStatus:onGetCallStatusComplete():hasResult(%b)", jsonObject != null);

                    Runnable timeoutHandler = (Runnable) obj[1];

                    // The slot can still be null when the response arrives before the timeout has
                    // been stored.
                    if (timeoutHandler != null) {

                        Application.getInstance().getMainThreadHandler().removeCallbacks(timeoutHandler);
                    }

                    if (CommonUtils.equals(CommonUtils.getJSONStringValue(jsonObject, "result"), "OK")) {

                        JSONObject data = CommonUtils.getJSONObjectValue(jsonObject, "data");

                        if (data != null) {

                            // The integer "cause" is used as an ordinal into Cause, e.g. n selects
                            // Cause.values()[n]; an out-of-range value throws, is logged, and the
                            // call is still closed out below.
                            Cause cause = Cause.values()[CommonUtils.getJSONIntegerValue(data, "cause")];

                            Logger.logd(this, "retrieveIncomingCallStatus:onGetCallStatusComplete(%s)", cause);

                            // Only the end reason is rewritten, keeping the current status, so the
                            // record closes as answered elsewhere instead of missed.
                            if (CommonUtils.equals(cause, Cause.ANSWERED_ELSEWHERE)) {

                                callInfo.onStatusChanged(callInfo.getStatus(), callInfo.hasMedia(), CallEndReason.kAnsweredElsewhere);
                            }
                        }
                    }
                } catch (Throwable t) {

                    Logger.loge(this, "retrieveIncomingCallStatus:onGetCallStatusComplete():%s", StackTraceUtil.printStackTrace(t));
                }

                // Slots are cleared before closing out so a late timeout finds no request to
                // cancel.
                obj[0] = null;
                obj[1] = null;

                onCallDisconnected(callInfo);
            }
        });

        obj[1] = new Runnable() {

            @Override
            public void run() {

                try {

                    Logger.loge(this, "retrieveIncomingCallStatus:timeout!");

                    // If the request is still pending it is cancelled, and the call is closed out
                    // without a server answer.
                    GetCallStatus getCallStatus = (GetCallStatus) obj[0];

                    if (getCallStatus != null) {

                        getCallStatus.cancel(true);
                    }

                    onCallDisconnected(callInfo);
                } catch (Throwable t) {

                    Logger.loge(this, "retrieveIncomingCallStatus:run():%s", StackTraceUtil.printStackTrace(t));
                }

                obj[0] = null;
                obj[1] = null;
            }
        };

        // The timeout is posted after both slots are filled.
        Application.getInstance().getMainThreadHandler().postDelayed(
                (Runnable) obj[1],
                INCOMING_CALL_RETRIEVING_TIMEOUT_MSEC);
    }

    /**
     * The CDR is written before the CallInfo's own end hook; failures in either are swallowed so
     * teardown continues.
     */
    private void onCallDisconnected(CallInfo callInfo) {

        try {
            CDRHandler.getInstance().onCallEnd(callInfo);
            callInfo.onCallEnd();
        } catch (Throwable t) {

        }
    }

    /**
     * When the routing is waiting for a Bluetooth sample-rate switch, the hold serves as a pause:
     * once the hold is reported, the new rate is applied, in-call mode is turned off and the call
     * is resumed. In any other routing state nothing happens.
     */
    private void checkForBluetoothSampleRateSwitchingSafe() {

        try {

            if (CommonUtils.equals(mCurrentCall.getCurrentAudioRoutingStatus(), AudioRoutingStatus.BLUETOOTH_WAITING_FOR_SAMPLE_RATE_SWITCH)) {

                mCurrentCall.setSampleRate();

                InCallHandler.getInstance().setInCallMode(false);

                setHoldOn(false);
            }
        } catch (Throwable t) {

            Logger.loge(this, "checkForBluetoothSampleRateSwitching():%s", StackTraceUtil.printStackTrace(t));
        }
    }


    /**
     * A single stored instance lets removeCallbacks cancel it by reference when ringing is reached
     * or the call is cleared. It disconnects only a call still in retrieving state.
     */
    private final Runnable mPushedCallRetrivingTimeoutHandler = new Runnable() {
        @Override
        public void run() {
            try {

                if (mCurrentCall != null && mCurrentCall.isRetrieving()) {

                    Logger.loge(this, "incoming call retrieving timeout => cleanup");

                    onCallStatusChanged(new CallStatusClbkData(CallStatus.kStatusDisconnected, false, CallEndReason.kUnableToReceiveIncomingCall));
                }
            } catch (Throwable t) {

            }
        }
    };

    /**
     * Installs or clears the current call and switches everything that depends on it. Clearing
     * hangs up the engine, cancels the retrieval timeout and any pending engine listener, moves
     * the service to background and releases the wake lock. Installing selects an incoming or
     * outgoing foreground action and acquires the wake lock. Contacts integration is told in both
     * cases.
     */
    private void setCurrentCallSafe(CallInfo callInfo) {

        // Must be read before mCurrentCall is overwritten, because afterwards the old call is
        // unreachable.
        boolean nativeContactProjectionTaskWasPending = mCurrentCall != null && mCurrentCall.hasNativeContactsIntegrationTaskPendingOnCreate();

        // Analytics fire only on the call-to-idle transition, with duration in whole seconds.
        if(mCurrentCall != null && callInfo == null) {

            try {
                FirebaseAnalyticsManager.getInstance().onCallEvent(mCurrentCall.isIncoming(), mCurrentCall.getDurationMs() / 1000, mCurrentCall.getTargetUri());
            } catch (Throwable t) {

            }
        }

        mCurrentCall = callInfo;

        String action;

        if (callInfo == null) {

            try {
                MtalkService.getInstance().engineHangUp();
            } catch (Throwable t) {

            }

            Application.getInstance().getMainThreadHandler().removeCallbacks(mPushedCallRetrivingTimeoutHandler);

            if (mPushedCallEngineListener != null) {

                try {
                    MtalkService.getInstance().unregisterListenerForNextEngineStatusChange(mPushedCallEngineListener);
                    mPushedCallEngineListener = null;
                } catch (Throwable t) {

                }
            }

            action = "ACTION_BACKGROUND";
            PowerHandler.setDeviceAwakeStatus(PowerHandler.AwakeStatus.RELEASE);
        } else {
            action = callInfo.isIncoming() ?
                    "ACTION_FOREGROUND_UPCOMING_CALL" :
                    "ACTION_FOREGROUND_ONGOING_CALL";
            PowerHandler.setDeviceAwakeStatus(PowerHandler.AwakeStatus.ACQUIRE);
        }

        MtalkServiceHandler.getInstance().start("CallManager.setCurrentCallSafe", action, null);

        try
        {
            ContactsManager.getInstance().onCallStatusChanged();

            final NativeContactsIntegrationHandler.InCallStatus inCallStatus;

            if(callInfo != null) {

                inCallStatus = NativeContactsIntegrationHandler.InCallStatus.InCall;
            } else {

                // A native-contacts task deferred during the call is reported as IdleSyncPending
                // so it can run now that the call is over.
                inCallStatus = nativeContactProjectionTaskWasPending ? NativeContactsIntegrationHandler.InCallStatus.IdleSyncPending : NativeContactsIntegrationHandler.InCallStatus.Idle;
            }

            NativeContactsIntegrationHandler.getInstance().onCallStatusChanged(inCallStatus);
        }
        catch (Throwable t)
        {

        }
    }

    /**
     * A null current call is logged and ignored; otherwise the call's quality data is updated
     * before the UI refresh.
     */
    public void onCallQualityUpdated(ByteBuffer callQualityBuffer) throws Throwable {

        CommonUtils.enforceMainThread(getClass(), "onCallQualityUpdated()");

        if (mCurrentCall == null) {

            Logger.logw(this, "onCallQualityUpdated():unexpected null mCurrentCall");

            return;
        }

        mCurrentCall.updateCallQuality(callQualityBuffer);

        // update ui on call activity...

        updateCallActivity(ActivityCall.UpdateReason.CallQualityUpdate);
    }

    /**
     * Does nothing when no call activity instance exists.
     */
    private void updateCallActivity(ActivityCall.UpdateReason reason) {

        // update ui on call activity...

        ActivityCall activityCall = ActivityCall.getInstance();

        if (activityCall != null) {

            activityCall.update(reason);
        }
    }

    /**
     * An ongoing VoIP call is checked before the native phone, so each case logs and shows its own
     * message; dialogs appear only when an activity is given.
     */
    private boolean isSystemBusy(String callingMethod, ActivityProvisionedBase activityProvisionedBase) throws Throwable {

        boolean ret = false;

        if (mCurrentCall != null) {

            Logger.logw(this, "isSystemBusy():skip %s as another voip call is ongoing", callingMethod);

            if (activityProvisionedBase != null) {

                activityProvisionedBase.showMessageDialog(R.string.call_unable_to_dial_voip_busy, true);
            }

            ret = true;
        } else if (TelephonyHandler.getInstance().isTelephonyBusy()) {

            Logger.logw(this, "isSystemBusy():skip %s as cellular call is ongoing", callingMethod);

            if (activityProvisionedBase != null) {

                activityProvisionedBase.showMessageDialog(R.string.call_unable_to_dial_cellular_busy, true);
            }

            ret = true;
        }

        return ret;
    }

    /**
     * The three dial overloads differ only in the calling data and the label used for the
     * main-thread check and logs.
     */
    public void dial(ActivityProvisionedBase activityProvisionedBase, ContactDetail contactDetail) throws Throwable {

        doDial(activityProvisionedBase, contactDetail, "dial_contactDetail");
    }

    public void dial(ActivityProvisionedBase activityProvisionedBase, TypedNumber typedNumber) throws Throwable {

        doDial(activityProvisionedBase, typedNumber, "dial_typedNumber");
    }

    public void dial(ActivityProvisionedBase activityProvisionedBase, CDR cdr) throws Throwable {

        doDial(activityProvisionedBase, cdr, "dial_cdr");
    }

    private void doDial(ActivityProvisionedBase activityProvisionedBase, Object callingData, String callingMethod) throws Throwable {

        CommonUtils.enforceMainThread(getClass(), callingMethod);

        if (isSystemBusy(callingMethod, activityProvisionedBase)) {

            return;
        }

        makeCallSafe(activityProvisionedBase, callingData);
    }

    /**
     * With a configured outgoing URI the call is placed at once; otherwise the user picks a
     * landline from a dialog and its URI is used. Cancel or dismiss of that dialog need no cleanup
     * because no call has been installed yet, while any failure clears the call.
     */
    private void makeCallSafe(ActivityProvisionedBase activityProvisionedBase, Object callingData) {

        try {
            String outgoingCallURI = ApplicationConfig.getInstance().getOutgoingCallURI();

            if (CommonUtils.isNotEmpty(outgoingCallURI)) {

                doMakeCallSafe(outgoingCallURI, activityProvisionedBase, callingData);
            } else {

                List<MtalkInfo> mtalkInfoList = ProfileHandler.getInstance().getUser().getLandlines();

                activityProvisionedBase.showInputDialog(
                        activityProvisionedBase.getString(R.string.call_as_title),
                        activityProvisionedBase.getString(R.string.call_as_details),
                        new TargetURIAdapter(activityProvisionedBase, mtalkInfoList),
                        new InputDialogListener() {

                            @Override
                            public void onDismiss() {

                            }

                            @Override
                            public void onCancel() {

                            }

                            @Override
                            public void onInput(Object input) {

                                try {
                                    MtalkInfo mtalkInfo = (MtalkInfo) input;

                                    doMakeCallSafe(mtalkInfo.getUri(), activityProvisionedBase, callingData);
                                } catch (Throwable t) {

                                    Logger.loge(this, "onInput():%s", StackTraceUtil.printStackTrace(t));

                                    setCurrentCallSafe(null);
                                }
                            }
                        }
                );
            }
        } catch (Throwable t) {

            Logger.loge(this, "makeCallSafe():%s", StackTraceUtil.printStackTrace(t));

            setCurrentCallSafe(null);
        }
    }

    /**
     * A second dial while a call exists is silently ignored. Calling data that is neither
     * ContactDetail nor TypedNumber is cast to CDR. The new call's hashCode is paired with the
     * activity so onLoginComplete can tell whether this call is still current. A true refresh
     * result means the completion arrives later, so a cancellable progress dialog is shown;
     * otherwise onLoginComplete runs immediately with GRANT.
     */
    private void doMakeCallSafe(String sourceUri, ActivityProvisionedBase activityProvisionedBase, Object callingData) throws Throwable {

        if (mCurrentCall != null) {

            //already ongoing!
            return;
        }

        if (callingData instanceof ContactDetail) {

            setCurrentCallSafe(CallInfo.createOutgoing(sourceUri, (ContactDetail) callingData, CLIPref.CLI_AUTO));
        } else if (callingData instanceof TypedNumber) {

            setCurrentCallSafe(CallInfo.createOutgoing(sourceUri, (TypedNumber) callingData));
        } else {

            setCurrentCallSafe(CallInfo.createOutgoing(sourceUri, (CDR) callingData, CLIPref.CLI_AUTO));
        }

        int hashCode = mCurrentCall.hashCode();

        Pair<ActivityProvisionedBase, Integer> pair = new Pair<>(activityProvisionedBase, hashCode);

        boolean asynchronousRefresh = LoginHandler.getInstance().refreshAccessTokenSafe(this, getClass().getSimpleName(), this, pair, true);

        if (asynchronousRefresh) {

            activityProvisionedBase.showProgressDialog(
                    activityProvisionedBase.getString(R.string.loading),
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {

                            // Cancelling stops the token refresh and discards the half-created
                            // call.
                            try {
                                LoginHandler.getInstance().refreshAccessTokenCancelSafe(this, getClass().getSimpleName(), CallManager.this);

                                setCurrentCallSafe(null);
                            } catch (Throwable t) {

                            }
                        }
                    },
                    null,
                    true
            );
        } else {

            onLoginComplete(LoginStatus.GRANT, pair);
        }
    }

    /**
     * Without an activity the application context is used and no transition animation is applied.
     * Does nothing when idle; errors are logged, not thrown.
     */
    public void showCallActivity(Activity activity) throws Throwable {

        CommonUtils.enforceMainThread(getClass(), "showCallActivity");

        try {
            CallInfo callInfo = mCurrentCall;

            if (callInfo == null) {

                return;
            }

            Context context;

            if (activity != null) {

                context = activity;
            } else {

                context = Application.getInstance().getApplicationContext();
            }

            CommonUtils.startActivity(
                    context,
                    new Intent(
                            context,
                            ActivityCall.class));

            if (activity != null) {

                activity.overridePendingTransition(R.anim.set_slide_in_left_alpha, R.anim.fade_out_500);
            }

            Logger.logd(this, "showCallActivity():showing...");
        } catch (Throwable t) {

            Logger.loge(this, "showCallActivity():%s", StackTraceUtil.printStackTrace(t));
        }
    }

    private void dismissCallActivity() {

        ActivityCall activityCall = ActivityCall.getInstance();

        if (activityCall != null) {

            activityCall.dismiss();
        }
    }

    /**
     * Clears the call directly instead of via a disconnect status, so no CDR or CallInfo end hook
     * runs here.
     */
    public void onEngineLocked() throws Throwable {

        CommonUtils.enforceMainThread(getClass(), "onEngineLocked");

        setCurrentCallSafe(null);

        ActivityCall activityCall = ActivityCall.getInstance();

        if (activityCall != null) {

            activityCall.dismiss();
        }
    }

    /**
     * Reacts to native phone activity. A held or holding call is left as is. A connected call
     * rejects a ringing native call, or is put on hold with a notification otherwise. A call not
     * yet connected is dropped: incoming as kMissed, which triggers the status query, outgoing as
     * kSuccess with a notification.
     */
    public void onNativeTelephonyCall(boolean ringing) throws Throwable {

        CommonUtils.enforceMainThread(getClass(), "onNativeTelephonyCall");

        Logger.logd(this, "onNativeTelephonyCall():incomingCall(%b)", ringing);

        if (mCurrentCall != null) {

            if (mCurrentCall.isOnHold() || mCurrentCall.isHoldInProgress()) {

                Logger.logd(this, "onNativeTelephonyCall():nop as current call is either on hold or holding");
            } else if (mCurrentCall.isConnected()) {

                if (ringing) {

                    // Bluetooth handling and the missed-call notification happen only if the
                    // native call was actually hung up.
                    if (TelephonyHandler.getInstance().hangupNativeTelephony()) {

                        if (mCurrentCall.getCurrentAudioRoutingStatus().isBluetoothRoutingStatus()) {

                            BluetoothHeadsetMonitor.getInstance().handleTelephonyInterruption();
                        }

                        NotificationHandler.getInstance().setNativeTelephonyMissedCallNotification();
                    }
                } else {

                    NotificationHandler.getInstance().setNativeTelephonyOverrideNotification(mCurrentCall.getDisplayName(), true);

                    getInstance().setHoldOn(true);
                }
            } else {

                if (mCurrentCall.isIncoming()) {

                    onCallStatusChanged(new CallStatusClbkData(CallStatus.kStatusDisconnected, false, CallEndReason.kMissed));
                } else {

                    NotificationHandler.getInstance().setNativeTelephonyOverrideNotification(mCurrentCall.getDisplayName(), false);

                    onCallStatusChanged(new CallStatusClbkData(CallStatus.kStatusDisconnected, false, CallEndReason.kSuccess));
                }
            }
        }
    }

    /**
     * Bypasses setCurrentCallSafe, so no service action, wake lock or contacts update happens; the
     * call is put straight on hold with media.
     */
    public void createDebugCall() throws Throwable {

        CommonUtils.enforceMainThread(getClass(), "createDebugCall");

        mCurrentCall = CallInfo.createOutgoing("", new TypedNumber("+391234567890", CLIPref.CLI_AUTO));

        mCurrentCall.onStatusChanged(CallStatus.kStatusOnHold, true, CallEndReason.kSuccess);
    }

    /**
     * Completion of the token refresh, or a direct call with GRANT. The pair carries the dialing
     * activity and the hashCode of the call it was started for. A call cleared or replaced
     * meanwhile stops here, and a non-GRANT status shows an error and clears the call. After that
     * the engine is asked to dial, and if it is not ready, dialing is retried once from an engine
     * status listener.
     */
    @Override
    public void onLoginComplete(LoginStatus status, Object callbackData) {

        ActivityProvisionedBase activityProvisionedBase;

        try {
            Pair<ActivityProvisionedBase, Integer> pair = (Pair<ActivityProvisionedBase, Integer>) callbackData;

            activityProvisionedBase = pair.first;
            int initialHashCode = pair.second;

            activityProvisionedBase.dismissProgressDialog();

            CallInfo callInfo = mCurrentCall;

            // A call replaced meanwhile, e.g. after a cancel and a new dial, has a different
            // hashCode and is not dialed.
            if (callInfo == null || callInfo.hashCode() != initialHashCode) {

                Logger.logw(this, "onLoginComplete():call is cleared meanwhile");

                return;
            }

            if (status != LoginStatus.GRANT) {

                Logger.loge(this, "onLoginComplete(): error(%s)", status);

                activityProvisionedBase.showMessageDialog(R.string.call_error_authentication_failure, true);

                setCurrentCallSafe(null);

                return;
            }

            Logger.logd(this, "onLoginComplete(): => goAhead calling %s", mCurrentCall);
        } catch (Throwable t) {

            Logger.loge(this, "onLoginComplete(): %s", StackTraceUtil.printStackTrace(t));

            return;
        }

        try {
            MtalkService mtalkService = MtalkService.getInstance();

            if (mtalkService.engineDial(mCurrentCall)) {

                showCallActivity(activityProvisionedBase);
            } else {

                Logger.logd(this, "onLoginComplete:waiting for engine readiness");

                Service.EngineStatusListener engineListener = (success) -> {

                    activityProvisionedBase.dismissProgressDialog();

                    try {
                        boolean hasTheExpectedCall = false;

                        CallInfo current = mCurrentCall;

                        // Still the expected call only if it is outgoing and has not progressed
                        // past kStatusUnknown.
                        if (current != null && !current.isIncoming() && CommonUtils.equals(current.getStatus(), CallStatus.kStatusUnknown)) {

                            hasTheExpectedCall = true;
                        }

                        Logger.logd(this, "onLoginComplete:hasTheExpectedCall(%b)", hasTheExpectedCall);

                        if (success && hasTheExpectedCall && mtalkService.engineDial(mCurrentCall)) {

                            showCallActivity(activityProvisionedBase);
                        } else {

                            if (hasTheExpectedCall) {

                                onCallStatusChanged(new CallStatusClbkData(
                                        CallStatus.kStatusDisconnected,
                                        false,
                                        CallEndReason.kUnableToDial));
                            }
                        }
                    } catch (Throwable t) {

                    }
                };


                // Cancelling the wait disconnects the call; dismissing the dialog unregisters the
                // listener. Posting defers that unregister until after the current callback,
                // including when the listener itself dismisses the dialog at its start.
                activityProvisionedBase.showProgressDialog(R.string.loading, (dialog) -> {

                    try {
                        onCallStatusChanged(new CallStatusClbkData(CallStatus.kStatusDisconnected, false, CallEndReason.kSuccess));
                    } catch (Throwable t) {

                    }
                }, (dialog) -> {

                    Application.getInstance().getMainThreadHandler().post(() -> {

                        try {
                            mtalkService.unregisterListenerForNextEngineStatusChange(engineListener);
                        } catch (Throwable t) {

                        }
                    });
                });

                // Registered after the dialog is shown so the listener's dismissProgressDialog
                // always has a dialog to close.
                mtalkService.registerListenerForNextEngineStatusChange(engineListener);
            }
        } catch (Throwable t) {

            // Any dialing failure removes the progress dialog and discards the call.
            Logger.loge(this, "onLoginComplete(): %s", StackTraceUtil.printStackTrace(t));

            activityProvisionedBase.dismissProgressDialog();

            setCurrentCallSafe(null);
        }
    }


    /**
     * A null result counts as failure; both outcomes are only logged and do not affect the call.
     */
    @Override
    public void onPushReceivedComplete(JSONObject jsonObject, PushEvent pushEvent) {

        boolean success = jsonObject != null;

        if (success) {

            Logger.logd(this, "onPushReceivedComplete():result(%s)", jsonObject);
        } else {

            Logger.loge(this, "onPushReceivedComplete():KO");
        }
    }


}
