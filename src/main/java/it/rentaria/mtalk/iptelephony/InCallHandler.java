/*
 * Manages the device side of a VoIP call. Entering call mode saves the audio mode, ringer mode and
 * stream volume, takes the awake, Wi-Fi and keyguard locks, and applies the call's audio routing;
 * leaving call mode restores the saved values and releases the locks. Most routing changes,
 * whether from the user, the Bluetooth and wired headset monitors or delayed tasks, go through
 * doSetAudioRoutingStatusSafe. That method drives the AudioManager speakerphone and SCO calls,
 * records the result in the current CallInfo and notifies MtalkService, then re-evaluates the
 * proximity sensor. Every public method except getInstance re-posts itself to the main thread
 * handler when called from another thread, so the mutable fields are only read and written on the
 * main thread.
 */
package it.rentaria.mtalk.iptelephony;

import android.app.KeyguardManager;
import android.content.Context;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.view.Gravity;
import android.widget.Toast;

import java.lang.reflect.Field;

import it.rentaria.commons.Application;
import it.rentaria.commons.utils.ApiLevel;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.PlatformUtils;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.bean.CallInfo;
import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.protocol.CallManager;
import it.rentaria.mtalk.protocol.MtalkService;
import it.rentaria.mtalk.protocol.PowerHandler;
import it.rentaria.mtalk.receiver.BluetoothHeadsetMonitor;
import it.rentaria.mtalk.receiver.WiredHeadsetMonitor;

/**
 * Single shared instance reached through getInstance; its fields hold the state kept between
 * setInCallMode(true) and setInCallMode(false).
 */
public class InCallHandler {

    // no public API manages the proximity sensor, so the hidden PowerManager wake lock
    // level is looked up by reflection
    private final String PROXIMITY_SCREEN_OFF_WAKE_LOCK_FIELD_NAME = "PROXIMITY_SCREEN_OFF_WAKE_LOCK";

    // known elements fields
    private boolean mCallActivityForegroundStatus = false;
    /**
     * True between a completed setInCallMode(true) and the next completed setInCallMode(false).
     * setInCallMode uses it to ignore a repeated request, and routing requests, headset handlers
     * and the proximity logic do nothing while it is false.
     */
    private boolean mInCallModeSet = false;
    /**
     * Set whenever doSetAudioRoutingStatusSafe finishes its Bluetooth branch, and cleared only by
     * cleanupBluetoothSCOSafe. It decides whether leaving Bluetooth turns SCO off, whether a
     * loudspeaker switch is deferred, and which re-init hold path applies.
     */
    private boolean mBluetoothSCOUsed = false;
    /**
     * Stream whose volume is saved, set and made solo during a call; it is read once from
     * configuration in the constructor.
     */
    private final int mStreamType;
    /**
     * AudioManager mode applied while a call is routed; DeviceAdaptation derives it from the
     * stream type.
     */
    private final int mInCallAudioMode;
    private final WifiManager mWifiManager;
    /**
     * Not reference counted, so one release undoes any number of acquires; setInCallMode still
     * checks isHeld before acquiring or releasing.
     */
    private final WifiManager.WifiLock mWifiLock;
    private final AudioManager mAudioManager;
    /**
     * The same listener object must be passed to both requestAudioFocus and abandonAudioFocus,
     * because AudioManager matches the abandon request to the listener.
     */
    private final AudioManager.OnAudioFocusChangeListener mFocusChangedListener;
    /**
     * True below API level 11. It moves the switch to mInCallAudioMode until after
     * setBluetoothScoOn, and resets the mode to the saved value while SCO is still starting.
     */
    private final boolean mBluetoothSCOActivatingWorkaround;

    // values stored during in call mode
    private int mSavedAudioMode = AudioManager.MODE_NORMAL;
    /**
     * Volume of mStreamType before the call; it is put back when the call ends.
     */
    private int mSavedStreamVolume = 0;
    /**
     * Ringer mode before the call; it is restored only when notification policy access is granted
     * at that time.
     */
    private int mSavedRingerMode = 0;

    // for proximity sensor management
    private PowerManager.WakeLock mProximityWakeLock;

    // for keyguard unlocking disabling
    private KeyguardManager.KeyguardLock mKeyguardLock;

    /**
     * Second half of a switch from Bluetooth to loudspeaker. doSetAudioRoutingStatusSafe posts it
     * with a delay. It reapplies LOUDSPEAKER only if the current call still records that routing.
     * Any later routing change removes it from the handler first, so the newer request wins.
     */
    private final Runnable mAsyncLoudspeakerActivatorTask = () -> {
        try {
            final CallInfo callInfo = CallManager.getInstance().getCurrentCall();
            if (callInfo != null && callInfo.getCurrentAudioRoutingStatus() == AudioRoutingStatus.LOUDSPEAKER) {
                // With cleanup requested, SCO has been stopped by now, so this pass takes the
                // plain route and turns the speakerphone on.
                doSetAudioRoutingStatusSafe(AudioRoutingStatus.LOUDSPEAKER, false, true);
            }
        } catch (final Throwable ignore) {
            // do not care
        }
    };


    /**
     * The JVM creates the instance when SingletonHolder is first initialized, which happens on the
     * first call here, so the constructor runs on whichever thread calls first.
     */
    public static InCallHandler getInstance() {
        return SingletonHolder.INSTANCE;
    }


    /**
     * Applies a routing chosen while in call, with cleanupSCOIfNeeded true so that leaving
     * Bluetooth stops SCO. Outside call mode the request is only logged. Failures are logged, not
     * thrown. Off the main thread the call returns at once and the change happens later.
     */
    public void setAudioRoutingStatus(final AudioRoutingStatus newAudioRoutingStatus) {
        if (CommonUtils.isCurrentThreadMain()) {
            try {
                if (mInCallModeSet) {
                    doSetAudioRoutingStatusSafe(newAudioRoutingStatus, false, true);
                } else {
                    Logger.loge(this, "setAudioRoutingStatus(%s):skipped as mInCallModeSet is NOT SET", newAudioRoutingStatus);
                }
            } catch (final Throwable ex) {
                Logger.loge(this, "setAudioRouting():%s", StackTraceUtil.printStackTrace(ex));
            }
        } else {
            // The posted lambda calls this method again on the main thread, where the first branch
            // runs.
            Application.getInstance().getMainThreadHandler().post(() -> setAudioRoutingStatus(newAudioRoutingStatus));
        }
    }


    /**
     * Enters call mode when asked for true while not in call, and leaves it when asked for false
     * while in call. Any other combination is only logged, so repeated calls are harmless. Each
     * branch sets mInCallModeSet at its end, so an exception part way through leaves the flag
     * unchanged.
     */
    public void setInCallMode(final boolean inCall) {
        if (CommonUtils.isCurrentThreadMain()) {
            try {
                Logger.logd(this, "setInCallMode(%b):thread(%d),mInCallModeSet(%b),mBluetoothSCOUsed(%b)",
                        inCall, android.os.Process.myTid(), mInCallModeSet, mBluetoothSCOUsed);
                // Returns early if the constructor obtained no AudioManager, since every step
                // below uses it.
                if (mAudioManager == null) {
                    Logger.loge(this, "setInCallMode(%b) skipped as object was deInit", inCall);
                    return;
                }
                if (inCall && !mInCallModeSet) {
                    // Keeps the device awake for the whole call; the else branch releases it again
                    // through the same PowerHandler call.
                    PowerHandler.setDeviceAwakeStatus(PowerHandler.AwakeStatus.ACQUIRE);
                    try {
                        // A keyguard failure is swallowed so that it cannot stop the rest of the
                        // call setup.
                        if (mKeyguardLock != null) {
                            mKeyguardLock.disableKeyguard();
                        }
                    } catch (final Throwable ignore) {
                        // ignore
                    }
                    // Acquires the high-performance or full Wi-Fi lock built in the constructor,
                    // so Wi-Fi stays up during the call.
                    if (mWifiLock != null && !mWifiLock.isHeld()) {
                        mWifiLock.acquire();
                    }
                    // The previous values are saved before any routing runs, because
                    // doSetAudioRoutingStatusSafe changes the mode and, on the workaround path,
                    // reads mSavedAudioMode.
                    mSavedAudioMode = mAudioManager.getMode();
                    mSavedRingerMode = mAudioManager.getRingerMode();
                    mSavedStreamVolume = mAudioManager.getStreamVolume(mStreamType);
                    final CallInfo callInfo = CallManager.getInstance().getCurrentCall();
                    // Uses the routing the call already holds, or DEFAULT when there is no call.
                    // DEFAULT routes to Bluetooth when a headset is connected and Bluetooth use is
                    // enabled; otherwise it turns the speakerphone off.
                    final AudioRoutingStatus audioRoutingStatus = callInfo != null ?
                            CallManager.getInstance().getCurrentCall().getCurrentAudioRoutingStatus() : AudioRoutingStatus.DEFAULT;
                    // setInCallMode true makes the routing step apply mInCallAudioMode; no SCO
                    // cleanup is needed at call start.
                    doSetAudioRoutingStatusSafe(audioRoutingStatus, true, false);
                    // set last stream volume
                    int streamVolume = ApplicationConfig.getInstance().getLastStreamVolume();
                    if (streamVolume == -1) {
                        streamVolume = DeviceAdaptation.getDefaultStreamVolume(mAudioManager, mStreamType);
                    }
                    // A flags value of 0 changes the volume without showing any volume UI.
                    mAudioManager.setStreamVolume(mStreamType, streamVolume, 0);
                    Logger.logd(this, "setInCallMode(true):thread(%d),audioManager mode(%d),volume set to %d for mStreamType(%d)",
                            android.os.Process.myTid(), mAudioManager.getMode(), streamVolume, mStreamType);
                    // ensure microphone is not mute
                    mAudioManager.setMicrophoneMute(false);
                    // set other stream solo mode just in case
                    mAudioManager.setStreamSolo(mStreamType, true);
                    // request transient audio focus
                    mAudioManager.requestAudioFocus(mFocusChangedListener, mStreamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                    // Without notification policy access the ringer is left as it is; the restore
                    // on exit uses the same check.
                    if (CommonUtils.isNotificationPolicyAccessGranted()) {
                        mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    }
                    // The call screen is assumed to be in front when the call starts;
                    // setCallActivityForegroundStatus can change this later.
                    mCallActivityForegroundStatus = true;
                    // The flag is set before the proximity update because
                    // updateProximitySensorStatusSafe turns the sensor off while mInCallModeSet is
                    // false.
                    mInCallModeSet = true;
                    updateProximitySensorStatusSafe();
                } else if (!inCall && mInCallModeSet) {
                    // The volume the user ended the call with is kept in configuration for the
                    // next call before the pre-call volume is restored.
                    final int currentStreamVolume = mAudioManager.getStreamVolume(mStreamType);
                    ApplicationConfig.getInstance().setLastStreamVolume(currentStreamVolume);
                    mAudioManager.setMode(mSavedAudioMode);
                    mAudioManager.setStreamVolume(mStreamType, mSavedStreamVolume, 0);
                    if (CommonUtils.isNotificationPolicyAccessGranted()) {
                        mAudioManager.setRingerMode(mSavedRingerMode);
                    }
                    Logger.logd(this, "setInCallMode(false):thread(%d),currentVolume(%d),audioManager restored mode(%d),volume reset to %d for mStreamType(%d)",
                            android.os.Process.myTid(), currentStreamVolume, mSavedAudioMode, mSavedStreamVolume, mStreamType);
                    final CallInfo callInfo = CallManager.getInstance().getCurrentCall();
                    // After the call, routing goes back to the earpiece on a phone and to the
                    // loudspeaker on other devices.
                    final AudioRoutingStatus currentAudioRoutingStatus = PlatformUtils.isPhone() ? AudioRoutingStatus.EARPIECE : AudioRoutingStatus.LOUDSPEAKER;
                    // Captured first because the routing call below, with cleanup true, can clear
                    // mBluetoothSCOUsed.
                    final boolean wasBluetoothSCOUsed = mBluetoothSCOUsed;
                    doSetAudioRoutingStatusSafe(currentAudioRoutingStatus, false, true);
                    final boolean reInitStreamsOnSCOChanges = ApplicationConfig.getInstance().getBluetoothReInitStreamsOnSCOChanges();
                    // When SCO was in use, streams are re-initialized on SCO changes, and the call
                    // is on hold, the call's saved default routing becomes its current routing. In
                    // every other case the call is reset to DEFAULT.
                    if (wasBluetoothSCOUsed && reInitStreamsOnSCOChanges && callInfo != null && callInfo.isOnHold()) {
                        updateCallInfoAudioRoutingStatusSafe(callInfo.getDefaultAudioRoutingStatus());
                    } else {
                        updateCallInfoAudioRoutingStatusSafe(AudioRoutingStatus.DEFAULT);
                    }
                    // These steps undo the microphone, solo and focus changes made on entry.
                    mAudioManager.setMicrophoneMute(false);
                    mAudioManager.setStreamSolo(mStreamType, false);
                    mAudioManager.abandonAudioFocus(mFocusChangedListener);
                    // This releases the awake state taken at call start, and then re-enables the
                    // keyguard and frees the Wi-Fi lock.
                    PowerHandler.setDeviceAwakeStatus(PowerHandler.AwakeStatus.RELEASE);
                    try {
                        if (mKeyguardLock != null) {
                            mKeyguardLock.reenableKeyguard();
                        }
                    } catch (final Throwable ignore) {
                        // ignore
                    }
                    if (mWifiLock != null && mWifiLock.isHeld()) {
                        mWifiLock.release();
                    }
                    // Both flags are cleared before the update, so the proximity wake lock is
                    // released or the virtual sensor is turned off, and the screen is turned on.
                    mCallActivityForegroundStatus = false;
                    mInCallModeSet = false;
                    updateProximitySensorStatusSafe();
                } else {
                    // Reached on setInCallMode(true) while already in call, or on
                    // setInCallMode(false) while not in call.
                    Logger.logd(this, "setInCallMode(%b) skipped", inCall);
                }
            } catch (final Throwable ex) {
                Logger.loge(this, "setInCallMode():%s", StackTraceUtil.printStackTrace(ex));
            }
        } else {
            Application.getInstance().getMainThreadHandler().post(() -> setInCallMode(inCall));
        }
    }


    /**
     * Only records whether the call screen is in front and re-evaluates the proximity sensor.
     * There is no in-call check here, because the update itself disables the sensor when not in
     * call.
     */
    public void setCallActivityForegroundStatus(final boolean callActivityForegroundStatus) {
        if (CommonUtils.isCurrentThreadMain()) {
            mCallActivityForegroundStatus = callActivityForegroundStatus;
            updateProximitySensorStatusSafe();
        } else {
            Application.getInstance().getMainThreadHandler().post(() -> setCallActivityForegroundStatus(callActivityForegroundStatus));
        }
    }


    /**
     * Reacts to a Bluetooth headset connecting or disconnecting during a call. With a headset
     * connected and Bluetooth use enabled, a connected, active call is routed to Bluetooth or put
     * on hold to wait for a sample-rate switch. Otherwise a call on Bluetooth routing falls back
     * to its default routing.
     */
    public void onBluetoothHeadsetConnectionStatusChange() {
        if (CommonUtils.isCurrentThreadMain()) {
            try {
                final boolean btHeadsetConnected = BluetoothHeadsetMonitor.getInstance().isHeadsetConnected();
                // Bluetooth routing is considered only when this configuration flag is on and a
                // headset is connected.
                final boolean btHeadsetLimitToEarpiece = ApplicationConfig.getInstance().getUseBluetoothAudioDevice();
                final CallInfo callInfo = CallManager.getInstance().getCurrentCall();
                Logger.logd(this, "onBluetoothHeadsetConnectionStatusChange():btHeadsetConnected(%b), useBluetooth(%b),mInCallModeSet(%b),callInfo is null(%b)",
                        btHeadsetConnected, btHeadsetLimitToEarpiece, mInCallModeSet, callInfo == null);
                if (mInCallModeSet) {
                    if (callInfo == null) {
                        Logger.logd(this, "onBluetoothHeadsetConnectionStatusChange():nothing to do as callInfo==null");
                    } else if (btHeadsetLimitToEarpiece && btHeadsetConnected) {
                        // route to SCO only when the call is connected and not on hold
                        if (callInfo.isConnected() && !callInfo.isOnHold() && !callInfo.isHoldOrResumeInProgress()) {
                            // The call already uses the headset's sample rate, so routing can be
                            // requested directly.
                            if (callInfo.getSampleRate() == BluetoothHeadsetMonitor.BT_SAMPLE_RATE_HZ) {
                                Logger.logd(this, "onBluetoothHeadsetConnectionStatusChange():btHeadsetConnected is now TRUE, call is connected AND using suitable sample rate => BT ROUTING");
                                final AudioRoutingStatus bluetoothRoutingStatus = AudioRoutingStatus.BLUETOOTH_REQUEST;
                                setAudioRoutingStatus(bluetoothRoutingStatus);
                                // This status is recorded after the routing call, so the call
                                // shows BLUETOOTH_REQUEST even if doSetAudioRoutingStatusSafe
                                // stored another status. onBluetoothHeadsetSCOAudioChanged
                                // completes the routing from this status once SCO is ready.
                                updateCallInfoAudioRoutingStatusSafe(bluetoothRoutingStatus);
                            } else {
                                // Any other sample rate needs the streams rebuilt. The current
                                // routing is kept as the call's default, the call is marked as
                                // waiting, the engine puts it on hold, and listeners see the
                                // holding status.
                                Logger.logd(this, "onBluetoothHeadsetConnectionStatusChange():btHeadsetConnected is now TRUE, call is connected BUT using unsuitable sample rate => BLUETOOTH_WAITING_FOR_SAMPLE_RATE_SWITCH");
                                final AudioRoutingStatus bluetoothWaitingForSampleRateSwitchRoutingStatus = AudioRoutingStatus.BLUETOOTH_WAITING_FOR_SAMPLE_RATE_SWITCH;
                                callInfo.setDefaultAudioRoutingStatus(callInfo.getCurrentAudioRoutingStatus());
                                callInfo.setCurrentAudioRoutingStatus(bluetoothWaitingForSampleRateSwitchRoutingStatus);
                                MtalkService.getInstance().engineSetHold(true);
                                callInfo.onStatusChanged(CallStatus.kStatusHolding, callInfo.hasMedia(), callInfo.getEndReason());
                                updateCallInfoAudioRoutingStatusSafe(bluetoothWaitingForSampleRateSwitchRoutingStatus);
                            }
                        } else {
                            Logger.logd(this, "onBluetoothHeadsetConnectionStatusChange():btHeadsetConnected is now TRUE but call is not still connected with samplerate %d => ignore it", BluetoothHeadsetMonitor.BT_SAMPLE_RATE_HZ);
                        }
                    } else {
                        // Reached when the headset is gone or Bluetooth use is disabled.
                        final AudioRoutingStatus currentAudioRoutingStatus = callInfo.getCurrentAudioRoutingStatus();
                        if (currentAudioRoutingStatus.isBluetoothRoutingStatus()) {
                            final AudioRoutingStatus defaultAudioRoutingStatus = callInfo.getDefaultAudioRoutingStatus();
                            // SCO cleanup is requested, so the Bluetooth audio link is stopped
                            // when falling back.
                            doSetAudioRoutingStatusSafe(defaultAudioRoutingStatus, false, true);
                            Logger.logd(this, "onBluetoothHeadsetConnectionStatusChange():btHeadsetConnected is FALSE and currentAudioRoutingStatus is %s and we are in call => switch back to %s", currentAudioRoutingStatus, defaultAudioRoutingStatus);
                        } else {
                            Logger.logd(this, "onBluetoothHeadsetConnectionStatusChange():btHeadsetConnected is FALSE and currentAudioRoutingStatus is %s and we are in call => nothing to do", currentAudioRoutingStatus);
                        }
                    }
                } else {
                    Logger.logd(this, "onBluetoothHeadsetConnectionStatusChange():nothing to do as mInCallModeSet==false");
                }
            } catch (final Throwable ex) {
                Logger.loge(this, "onBluetoothHeadsetConnectionStatusChange():%s", StackTraceUtil.printStackTrace(ex));
            }
        } else {
            Application.getInstance().getMainThreadHandler().post(this::onBluetoothHeadsetConnectionStatusChange);
        }
    }


    /**
     * Handles Bluetooth headset SCO events. When the connection status changed during a call, it
     * completes Bluetooth routing if SCO is ready, or falls back to the default routing and can
     * schedule a retry. A pure SCO state change only raises a toast when a pending SCO connection
     * has failed.
     */
    public void onBluetoothHeadsetSCOAudioChanged(
            final boolean isBTHeadsetConnectionStatusChanged,
            final int newScoAudioState,
            final boolean resumeBletoothRoutingAfterTelephonyInterruption) {
        if (CommonUtils.isCurrentThreadMain()) {
            try {
                final boolean btRoutingReady = BluetoothHeadsetMonitor.getInstance().isHeadsetReady();
                final CallInfo callInfo = CallManager.getInstance().getCurrentCall();
                Logger.logd(this, "onBluetoothHeadsetSCOAudioChanged():connectionStatusChanged(%b),newScoAudioState(%s),resumeBletoothRoutingAfterTelephonyInterruption(%b),btRoutingReady(%b), mInCallModeSet(%b),callInfo is null(%b)",
                        isBTHeadsetConnectionStatusChanged, BluetoothHeadsetMonitor.getSCOAudioStateDescription(newScoAudioState), resumeBletoothRoutingAfterTelephonyInterruption, btRoutingReady, mInCallModeSet, callInfo == null);
                if (isBTHeadsetConnectionStatusChanged) {
                    if (mInCallModeSet) {
                        if (callInfo == null) {
                            Logger.logd(this, "onBluetoothHeadsetSCOAudioChanged():nothing to do as callInfo==null");
                        } else {
                            final AudioRoutingStatus currentAudioRoutingStatus = callInfo.getCurrentAudioRoutingStatus();
                            // Completes routing only from the two statuses that mean Bluetooth was
                            // asked for. setInCallMode true applies mInCallAudioMode, and no
                            // cleanup is requested.
                            if (btRoutingReady) {
                                if (currentAudioRoutingStatus == AudioRoutingStatus.BLUETOOTH_WAITING_FOR_SCO_CONNECTION ||
                                        currentAudioRoutingStatus == AudioRoutingStatus.BLUETOOTH_REQUEST) {
                                    Logger.logd(this, "onBluetoothHeadsetSCOAudioChanged():btRoutingReady is TRUE and call routing status IS the expected one => complete BT routing");
                                    doSetAudioRoutingStatusSafe(AudioRoutingStatus.BLUETOOTH, true, false);
                                } else {
                                    Logger.logd(this, "onBluetoothHeadsetSCOAudioChanged():btRoutingReady is TRUE BUT call routing status(%s) IS NOT the expected one => nothing to do", currentAudioRoutingStatus);
                                }
                            } else {
                                // SCO is not usable, so a call on any Bluetooth status drops back
                                // to its saved default routing.
                                if (currentAudioRoutingStatus.isBluetoothRoutingStatus()) {
                                    final AudioRoutingStatus defaultAudioRoutingStatus = callInfo.getDefaultAudioRoutingStatus();
                                    doSetAudioRoutingStatusSafe(defaultAudioRoutingStatus, false, true);
                                    if (resumeBletoothRoutingAfterTelephonyInterruption) {
                                        // build runnable to restore BT routing
                                        final Runnable task = new Runnable() {

                                            @Override
                                            public void run() {
                                                // The retry checks the state again when it runs. It
                                                // gives up if the call is gone, the headset is
                                                // disconnected, Bluetooth is already activating, or
                                                // the call is not connected, is on hold, or is
                                                // holding or resuming.
                                                try {
                                                    final CallInfo callInfo = CallManager.getInstance().getCurrentCall();
                                                    final boolean headsetConnected = BluetoothHeadsetMonitor.getInstance().isHeadsetConnected();
                                                    if (callInfo == null || !headsetConnected ||
                                                            callInfo.getCurrentAudioRoutingStatus().isBluetoothRoutingActivating() ||
                                                            !callInfo.isConnected() || callInfo.isOnHold() || callInfo.isHoldOrResumeInProgress()) {
                                                        return;
                                                    }
                                                    Logger.logd(this, "onBluetoothHeadsetSCOAudioChanged.run():execute scheduled BT re-routing");
                                                    // Requests Bluetooth again without changing the
                                                    // audio mode or cleaning up SCO.
                                                    doSetAudioRoutingStatusSafe(AudioRoutingStatus.BLUETOOTH_REQUEST, false, false);
                                                } catch (final Throwable ignore) {
                                                    // do nothing
                                                }
                                            }

                                        };
                                        // wait twice as long before BT re-routing when streams are re-initialized on SCO changes
                                        final boolean reInitStreamsOnSCOChanges = ApplicationConfig.getInstance().getBluetoothReInitStreamsOnSCOChanges();
                                        // With re-init enabled the delay is twice
                                        // BT_REROUTING_ATTEMPT_AFTER_TELEPHONY_INTERRUPTION_MS;
                                        // otherwise it is that constant itself.
                                        final int waitingTimeMs = reInitStreamsOnSCOChanges ? BluetoothHeadsetMonitor.BT_REROUTING_ATTEMPT_AFTER_TELEPHONY_INTERRUPTION_MS * 2 : BluetoothHeadsetMonitor.BT_REROUTING_ATTEMPT_AFTER_TELEPHONY_INTERRUPTION_MS;
                                        Logger.logd(this, "onBluetoothHeadsetSCOAudioChanged():schedule BT re-routing");
                                        Application.getInstance().getMainThreadHandler().postDelayed(task, waitingTimeMs);
                                    }
                                    Logger.logd(this, "onBluetoothHeadsetSCOAudioChanged():btRoutingReady is FALSE and call routing status(%s) isBluetoothRouting => switch back to %s and resumeBletoothRoutingAfterTelephonyInterruption(%s)", currentAudioRoutingStatus, defaultAudioRoutingStatus, resumeBletoothRoutingAfterTelephonyInterruption);
                                } else {
                                    Logger.logd(this, "onBluetoothHeadsetSCOAudioChanged():btRoutingReady is FALSE and call routing status(%s) is NOT BluetoothRouting => nothing to do", currentAudioRoutingStatus);
                                }
                            }
                        }
                    } else {
                        Logger.logd(this, "onBluetoothHeadsetSCOAudioChanged():nothing to do as mInCallModeSet==false");
                    }
                } else if (callInfo != null && callInfo.getCurrentAudioRoutingStatus() == AudioRoutingStatus.BLUETOOTH_WAITING_FOR_SCO_CONNECTION &&
                        (newScoAudioState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED || newScoAudioState == -1)) {
                    // SCO connection error: notify the user
                    final Context context = Application.getInstance().getApplicationContext();
                    // The toast is raised when, while waiting for an SCO connection, the new SCO
                    // state is disconnected or -1.
                    final Toast toast = Toast.makeText(context, context.getString(R.string.call_bluetooth_headset_sco_connection_error), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            } catch (final Throwable ex) {
                Logger.loge(this, "onBluetoothHeadsetSCOAudioChanged():%s", StackTraceUtil.printStackTrace(ex));
            }
        } else {
            Application.getInstance().getMainThreadHandler().post(() -> onBluetoothHeadsetSCOAudioChanged(isBTHeadsetConnectionStatusChanged, newScoAudioState, resumeBletoothRoutingAfterTelephonyInterruption));
        }
    }


    /**
     * A wired headset only affects the proximity decision, so during a call the sensor state is
     * simply recomputed.
     */
    public void onWiredHeadsetConnectionStatusChange() {
        if (CommonUtils.isCurrentThreadMain()) {
            try {
                final boolean isWiredHeadsetConnected = WiredHeadsetMonitor.getInstance().isHeadsetConnected();
                Logger.logd(this, "onWiredHeadsetConnectionStatusChange():isWiredHeadsetConnected(%b)", isWiredHeadsetConnected);
                if (mInCallModeSet) {
                    updateProximitySensorStatusSafe();
                } else {
                    Logger.logd(this, "onWiredHeadsetConnectionStatusChange():nothing to do as mInCallModeSet==false");
                }
            } catch (final Throwable ex) {
                Logger.loge(this, "onWiredHeadsetConnectionStatusChange():%s", StackTraceUtil.printStackTrace(ex));
            }
        } else {
            Application.getInstance().getMainThreadHandler().post(this::onWiredHeadsetConnectionStatusChange);
        }
    }


    /**
     * Decides whether the proximity sensor should be on. All of the following must hold: in call,
     * a current call exists, no wired headset, routing neither BLUETOOTH nor LOUDSPEAKER, and the
     * call screen in front. For example, an EARPIECE call in the foreground enables it, and
     * switching that call to LOUDSPEAKER disables it.
     */
    private void updateProximitySensorStatusSafe() {
        boolean hide = false;
        try {
            // enabled proximity sensor only if:
            // - mCallActivityForegroundStatus is true AND
            // - bluetooth is not activated AND
            // - earphone wired is not connected AND
            // - user did not use loudspeaker audio routing
            if (mInCallModeSet) {
                final CallInfo callInfo = CallManager.getInstance().getCurrentCall();
                if (callInfo != null) {
                    final AudioRoutingStatus audioRoutingStatus = callInfo.getCurrentAudioRoutingStatus();
                    if (!(WiredHeadsetMonitor.getInstance().isHeadsetConnected()) &&
                            !(audioRoutingStatus == AudioRoutingStatus.BLUETOOTH) &&
                            !(audioRoutingStatus == AudioRoutingStatus.LOUDSPEAKER) &&
                            mCallActivityForegroundStatus) {
                        // Despite its name, this variable carries the enable value passed to
                        // setProximitySensorEnabledSafe.
                        hide = true;
                    }
                }
            }
        } catch (final Throwable ex) {
            // After an exception the value computed so far, false unless the condition already
            // passed, is still applied below.
            Logger.loge(this, "updateProximitySensorStatus():%s", StackTraceUtil.printStackTrace(ex));
        }
        // Runs on every path, so the sensor state is refreshed even when the checks above failed.
        setProximitySensorEnabledSafe(hide);
    }

    @SuppressWarnings("deprecation")
    private void setProximitySensorEnabledSafe(final boolean enabled) {
        Logger.logd(this, "setProximitySensorEnabled():enabled(%b)", enabled);
        try {
            if (mProximityWakeLock != null && !ApplicationConfig.getInstance().getKeepScreenOnWhileInCall()) {
                if (enabled) {
                    // The wake lock is not reference counted, so a repeated acquire or release
                    // does not pile up.
                    PowerHandler.acquireWakeLock(mProximityWakeLock);
                } else {
                    PowerHandler.releaseWakeLock(mProximityWakeLock);
                }
            } else {
                // use the virtual proximity sensor
                MtalkService.getInstance().postCallback(MessageId.HANDLER_SET_VIRTUAL_PROXIMITY_SENSOR, enabled);
                // if proximity sensor is not going to be enabled turn on screen
                if (!enabled) {
                    PowerHandler.turnOnScreen(true);
                }
            }
        } catch (final Throwable ex) {
            Logger.loge(this, ".setProximitySensorEnabled():%s", ex.getMessage());
        }
    }


    /**
     * The listener only logs focus changes; focus loss does not alter the routing.
     */
    private AudioManager.OnAudioFocusChangeListener createFocusChangedListener() {
        return focusChange -> Logger.logd(this, "onAudioFocusChange(%d)", focusChange);
    }


    /**
     * Stores the new status on the current call, notifies the engine, and posts a UI callback.
     * Without a current call nothing is stored or sent. Errors are logged, not thrown.
     */
    private void updateCallInfoAudioRoutingStatusSafe(final AudioRoutingStatus newAudioRoutingStatus) {
        try {
            final CallInfo callInfo = CallManager.getInstance().getCurrentCall();
            if (callInfo != null) {
                // update call info
                final AudioRoutingStatus oldAudioRoutingStatus = callInfo.getCurrentAudioRoutingStatus();
                callInfo.setCurrentAudioRoutingStatus(newAudioRoutingStatus);
                Logger.logd(this, "updateCallInfoAudioRoutingStatus(): %s => %s", oldAudioRoutingStatus, newAudioRoutingStatus);
                // notify on status change
                MtalkService.getInstance().engineNotifyCallAudioRoutingChanged(newAudioRoutingStatus);
                MtalkService.getInstance().postCallback(MessageId.HANDLER_NOTIFY_CALL_AUDIO_ROUTING_CHANGED, null);
            }
        } catch (final Throwable ex) {
            Logger.loge(this, "updatedCallInfoRoutingStatus():%s", StackTraceUtil.printStackTrace(ex));
        }
    }


    /**
     * Stops the SCO audio link and clears the flag. After this, leaving Bluetooth no longer turns
     * SCO off and a loudspeaker switch is no longer deferred.
     */
    private void cleanupBluetoothSCOSafe() {
        Logger.logd(this, "cleanupBluetoothSCO()");
        mAudioManager.stopBluetoothSco();
        mBluetoothSCOUsed = false;
    }


    /**
     * Perform an effective audio routing status change.
     *
     * @param newAudioRoutingStatus
     *            new routing status
     */
    private void doSetAudioRoutingStatusSafe(final AudioRoutingStatus newAudioRoutingStatus, final boolean setInCallMode, final boolean cleanupSCOIfNeeded) {
        // setInCallMode decides whether mInCallAudioMode is applied. cleanupSCOIfNeeded decides
        // whether SCO is stopped when leaving Bluetooth. The two early returns for re-init holds
        // skip the proximity update at the end.
        try {
            final CallInfo callInfo = CallManager.getInstance().getCurrentCall();
            final BluetoothHeadsetMonitor btHeadsetMonitor = BluetoothHeadsetMonitor.getInstance();
            final boolean defaultRouting = newAudioRoutingStatus == AudioRoutingStatus.DEFAULT;
            final boolean btHeadsetConnected = btHeadsetMonitor.isHeadsetConnected();
            final boolean btHeadsetReady = btHeadsetMonitor.isHeadsetReady();
            final boolean btHeadsetLimitToEarpiece = ApplicationConfig.getInstance().getUseBluetoothAudioDevice();
            // For example, with a headset connected and Bluetooth use on, DEFAULT, BLUETOOTH and
            // BLUETOOTH_REQUEST take the Bluetooth branch, while EARPIECE or LOUDSPEAKER take the
            // common branch.
            final boolean btHeadsetRouting = btHeadsetConnected && btHeadsetLimitToEarpiece &&
                (defaultRouting || newAudioRoutingStatus == AudioRoutingStatus.BLUETOOTH || newAudioRoutingStatus == AudioRoutingStatus.BLUETOOTH_REQUEST);
            final boolean reInitStreamsOnSCOChanges = ApplicationConfig.getInstance().getBluetoothReInitStreamsOnSCOChanges();
            // Any deferred loudspeaker activation is cancelled first, so it cannot override the
            // routing chosen now.
            Application.getInstance().getMainThreadHandler().removeCallbacks(mAsyncLoudspeakerActivatorTask);
            Logger.logd(this, "doSetAudioRoutingStatus(%s):defaultRouting(%b),btHeadsetConnected(%b),useBluetooth(%b),btHeadsetRouting(%b),btHeadsetReady(%b),cleanupSCOIfNeeded(%b),reInitStreamsOnSCOChanges(%b)",
                    newAudioRoutingStatus, defaultRouting, btHeadsetConnected, btHeadsetLimitToEarpiece, btHeadsetRouting, btHeadsetReady, cleanupSCOIfNeeded, reInitStreamsOnSCOChanges);
            if (btHeadsetRouting) { // bluetooth earpiece routing:
                // When streams must be rebuilt on SCO changes, a connected, active call entering
                // Bluetooth is held instead of rerouted. BLUETOOTH_REQUEST is stored as its
                // default routing while it waits for the sample-rate switch.
                if (!mBluetoothSCOUsed && reInitStreamsOnSCOChanges && callInfo != null && callInfo.isConnected() && !callInfo.isOnHold() && !callInfo.isHoldOrResumeInProgress()) {
                    // if re-init stream on BT SCO state changed => put call on hold before changing audio routing
                    Logger.logd(this, "doSetAudioRoutingStatus():btHeadsetRouting ON => re-init streams as mReInitStreamsOnSCOChanges");
                    final AudioRoutingStatus bluetoothWaitingForSampleRateSwitchRoutingStatus = AudioRoutingStatus.BLUETOOTH_WAITING_FOR_SAMPLE_RATE_SWITCH;
                    callInfo.setDefaultAudioRoutingStatus(AudioRoutingStatus.BLUETOOTH_REQUEST);
                    callInfo.setCurrentAudioRoutingStatus(bluetoothWaitingForSampleRateSwitchRoutingStatus);
                    MtalkService.getInstance().engineSetHold(true);
                    callInfo.onStatusChanged(CallStatus.kStatusHolding, callInfo.hasMedia(), callInfo.getEndReason());
                    updateCallInfoAudioRoutingStatusSafe(bluetoothWaitingForSampleRateSwitchRoutingStatus);
                    return;
                }
                // put in a call status
                if (setInCallMode && !mBluetoothSCOActivatingWorkaround) {
                    // On API level 11 and above the in-call mode is applied before SCO is touched.
                    mAudioManager.setMode(mInCallAudioMode);
                }
                // If SCO is already up, routing completes now. If not, SCO is started and the call
                // waits in BLUETOOTH_WAITING_FOR_SCO_CONNECTION until
                // onBluetoothHeadsetSCOAudioChanged reports it ready.
                if (btHeadsetReady) {
                    Logger.logd(this, "doSetAudioRoutingStatus():setBluetoothScoOn as SCO is ready");
                    mAudioManager.setBluetoothScoOn(true);
                    if (setInCallMode && mBluetoothSCOActivatingWorkaround) {
                        mAudioManager.setMode(mInCallAudioMode);
                    }
                    updateCallInfoAudioRoutingStatusSafe(AudioRoutingStatus.BLUETOOTH);
                } else {
                    Logger.logd(this, "doSetAudioRoutingStatus():startBluetoothSco as SCO is not still ready");
                    // On the workaround path the mode stays at the saved value until SCO is ready.
                    if (mBluetoothSCOActivatingWorkaround) {
                        // reset mode back to saved value
                        mAudioManager.setMode(mSavedAudioMode);
                    }
                    mAudioManager.startBluetoothSco();
                    updateCallInfoAudioRoutingStatusSafe(AudioRoutingStatus.BLUETOOTH_WAITING_FOR_SCO_CONNECTION);
                }
                // Marked in both cases, so a later non-Bluetooth routing turns SCO off again.
                mBluetoothSCOUsed = true;
            } else { // common routing:
                final boolean routeOnLoudspeaker = newAudioRoutingStatus == AudioRoutingStatus.LOUDSPEAKER;
                // This mirrors the re-init hold for leaving Bluetooth. The call's default becomes
                // LOUDSPEAKER when it was requested and EARPIECE for every other status.
                if (mBluetoothSCOUsed && reInitStreamsOnSCOChanges && callInfo != null && callInfo.isConnected() && !callInfo.isOnHold() && !callInfo.isHoldOrResumeInProgress()) {
                    // if re-init stream on BT SCO state changed => put call on hold before changing audio routing
                    Logger.logd(this, "doSetAudioRoutingStatus():btHeadsetRouting OFF => re-init streams as mReInitStreamsOnSCOChanges");
                    final AudioRoutingStatus bluetoothWaitingForSampleRateSwitchRoutingStatus = AudioRoutingStatus.BLUETOOTH_WAITING_FOR_SAMPLE_RATE_SWITCH;
                    callInfo.setDefaultAudioRoutingStatus(routeOnLoudspeaker ? AudioRoutingStatus.LOUDSPEAKER : AudioRoutingStatus.EARPIECE);
                    callInfo.setCurrentAudioRoutingStatus(bluetoothWaitingForSampleRateSwitchRoutingStatus);
                    MtalkService.getInstance().engineSetHold(true);
                    callInfo.onStatusChanged(CallStatus.kStatusHolding, callInfo.hasMedia(), callInfo.getEndReason());
                    updateCallInfoAudioRoutingStatusSafe(bluetoothWaitingForSampleRateSwitchRoutingStatus);
                    return;
                }
                // put in a call status
                if (setInCallMode) {
                    mAudioManager.setMode(mInCallAudioMode);
                }
                // Coming from Bluetooth, the speakerphone is first turned off and the delayed task
                // turns it on later. With cleanup requested, SCO is stopped below, so the task's
                // own pass then calls setSpeakerphoneOn(true).
                if (routeOnLoudspeaker && mBluetoothSCOUsed) {
                    // switching from BT routing to loudspeaker is done asynchronously after a delay
                    Logger.logd(this, "doSetAudioRoutingStatus():enabling loudspeaker direclty from BT routing: use ASYNC MODE");
                    Application.getInstance().getMainThreadHandler().postDelayed(mAsyncLoudspeakerActivatorTask, BluetoothHeadsetMonitor.ASYNC_LOUDSPEAKER_ACTIVATION_DELAY_MS);
                    // for now simple set speakerphone on false
                    mAudioManager.setSpeakerphoneOn(false);
                } else {
                    mAudioManager.setSpeakerphoneOn(routeOnLoudspeaker);
                }
                // The requested status is recorded even while the loudspeaker switch is still
                // pending.
                updateCallInfoAudioRoutingStatusSafe(newAudioRoutingStatus);
                if (mBluetoothSCOUsed) {
                    Logger.logd(this, "doSetAudioRoutingStatus(%s):setBluetoothScoOn off", newAudioRoutingStatus);
                    // SCO routing is switched off whenever it was used. Stopping the SCO link
                    // itself waits for an explicit cleanup request.
                    mAudioManager.setBluetoothScoOn(false);
                    // to be called ONLY if requested
                    if (cleanupSCOIfNeeded) {
                        cleanupBluetoothSCOSafe();
                    }
                }
            }
        } catch (final Throwable ex) {
            Logger.loge(this, "doSetAudioRoutingStatus():%s", StackTraceUtil.printStackTrace(ex));
        }
        // update proximity sensor status
        updateProximitySensorStatusSafe();
    }


    /**
     * Reads configuration and system services once. The proximity wake lock and the keyguard lock
     * are optional and stay null on failure. The Wi-Fi lock and the workaround flag are always
     * set.
     */
    private InCallHandler() {
        mSavedAudioMode = AudioManager.MODE_NORMAL;
        mSavedStreamVolume = 0;
        mSavedRingerMode = 0;
        mStreamType = ApplicationConfig.getInstance().getPlayerStreamType();
        mInCallAudioMode = DeviceAdaptation.getAudioManagerVoIPMode(mStreamType);
        final Context context = Application.getInstance().getApplicationContext();
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mFocusChangedListener = createFocusChangedListener();
        try {
            // The wake-lock level is read from the hidden static field. If the field is missing or
            // inaccessible, the lock stays null and setProximitySensorEnabledSafe uses the virtual
            // sensor instead.
            final Field field = PowerManager.class.getDeclaredField(PROXIMITY_SCREEN_OFF_WAKE_LOCK_FIELD_NAME);
            final int proximityScreenOffWakeLock = (Integer) field.get(null);
            final String wakeLockTag = String.format("%s_mProximityWakeLock", getClass().getName());
            mProximityWakeLock = PowerHandler.createWakeLock(proximityScreenOffWakeLock, wakeLockTag);
            // Not reference counted, so one release clears any number of acquires made during the
            // call.
            mProximityWakeLock.setReferenceCounted(false);
        } catch (final Throwable ex) {
            Logger.loge(this, "init():PROXIMITY_SCREEN_OFF_WAKE_LOCK NOT SUPPORTED: using only others wake lock");
            mProximityWakeLock = null;
        }
        if (mProximityWakeLock != null) {
            Logger.logd(this, "init():PROXIMITY_SCREEN_OFF_WAKE_LOCK created");
        }
        try {
            final KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            // A keyguard lock is created under this class name; setInCallMode disables and
            // re-enables it around the call.
            mKeyguardLock = keyguardManager.newKeyguardLock(getClass().getName());
        } catch (final Exception ex) {
            Logger.loge(this, "init():mKeyguardLock creation failed:%s", StackTraceUtil.printStackTrace(ex));
            mKeyguardLock = null;
        }
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // ensure Wifi is connected during a call
        if (ApiLevel.supports(12)) {
            mWifiLock = mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, getClass().getName());
        } else {
            // WIFI_MODE_FULL_HIGH_PERF is not available before API Level 12
            mWifiLock = mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, getClass().getName());
        }
        // A single release at call end frees the Wi-Fi lock however many times it was acquired.
        mWifiLock.setReferenceCounted(false);
        // The workaround flag is fixed at construction from the platform level and never changes
        // afterwards.
        mBluetoothSCOActivatingWorkaround = ApiLevel.doesNotSupport(11);
        Logger.logd(this, "init():mBluetoothSCOActivatingWorkaround(%b)", mBluetoothSCOActivatingWorkaround);
    }


    /**
     * A holder class, so the instance is built lazily on first access, with thread safety from JVM
     * class initialization.
     */
    private static class SingletonHolder {

        public static final InCallHandler INSTANCE = new InCallHandler();

    }


}
