/*
 * Holds the state of one incoming or outgoing call, from creation through status updates to its
 * end. Static factories build it from a contact detail, a call record, typed digits or a push
 * event, resolving the display name, contact id and free-call flag, and for incoming calls
 * deciding once whether the call is blocked. While the call runs, onStatusChanged records status,
 * media and end reason, and each updateCallQuality call parses a native buffer of ints, scores it
 * into a level from 1 to 6 and adds it to a running sum. onCallEnd comes last: it cancels the
 * thumbnail load, runs deInit (average quality, rating or troubleshooting prompt, balance refresh,
 * release of quality data) and may show an error dialog for the end reason.
 */
package it.rentaria.mtalk.bean;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.Pair;

import it.rentaria.commons.Application;
import java.util.concurrent.TimeUnit;
import it.rentaria.commons.contacts.ContactPictureLoader;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.LocaleUtils;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.ActivityDashboard;
import it.rentaria.mtalk.activity.AsyncDialogActivity;
import it.rentaria.mtalk.adapter.base.ContactsAdapterBase;
import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.config.Constants;
import it.rentaria.mtalk.contacts.NativeContactsIntegrationHandler;
import it.rentaria.mtalk.dialog.AsyncDialog;
import it.rentaria.mtalk.iptelephony.AudioRoutingStatus;
import it.rentaria.mtalk.iptelephony.CLIPref;
import it.rentaria.mtalk.iptelephony.CallEndReason;
import it.rentaria.mtalk.iptelephony.CallQualityInfo;
import it.rentaria.mtalk.iptelephony.CallStatus;
import it.rentaria.mtalk.iptelephony.DeviceAdaptation;
import it.rentaria.mtalk.protocol.BalanceHandler;
import it.rentaria.mtalk.protocol.BlacklistHandler;
import it.rentaria.mtalk.protocol.CallManager;
import it.rentaria.mtalk.protocol.ConnectivityHandler;
import it.rentaria.mtalk.protocol.MnetLandlinesChecker;
import it.rentaria.mtalk.protocol.ProfileHandler;
import it.rentaria.mtalk.receiver.BluetoothHeadsetMonitor;
import it.rentaria.mtalk.utils.MtalkUtils;
import it.rentaria.phonenumbers.PhoneNumbersUtils;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Implements the picture-loader listener so the constructor can hand itself to the loader and
 * receive the remote party's thumbnail in onContactPictureLoadComplete.
 */
public class CallInfo implements ContactPictureLoader.ContactPictureLoaderListener {
    /**
     * If true, this object refers to an incoming call.
     */
    private final boolean mIsIncoming;

    /**
     * Display name of the remote party.
     */
    private final String mDisplayName;

    /**
     * This field represents:
     * - for outgoing calls, the number that has been dialled.
     * - for incoming calls, the number of the remote party.
     */
    private final String mNumber;

    /**
     * The uri to refer to the current account.
     */
    private final String mTargetUri;

    /**
     * Phone-type / SIP label of the remote party.
     * Null or empty if the corresponding value is not available.
     */
    private final String mLabel;

    /**
     * The id of the contact of the remote party.
     * Null if the corresponding contact is not available.
     */
    private final Long mContactId;

    /**
     * Snapshots taken once in the constructor: whether the application was in the foreground and
     * whether a native contacts sync was running when this object was built; later changes are not
     * reflected.
     */
    private final boolean mAppInForegroundOnCreate;
    private final boolean mHasNativeContactsIntegrationTaskPendingOnCreate;
    /**
     * Result of checkForBlock, fixed at construction and NONE for every outgoing call; isBlocked
     * compares against NONE and the constructor uses it to skip the thumbnail load.
     */
    private final BlockType mBlockType;

    /**
     * Call status.
     */
    private CallStatus mStatus;

    /**
     * Duration of the connected call, in milliseconds.
     */
    private int mDurationMs;

    /**
     * Call end reason.
     */
    private CallEndReason mEndReason;

    /**
     * Flag indicating the availability of the connection media.
     */
    private boolean mHasMedia;

    /**
     * True for outgoing calls to a full uri or to a landline reported as free.
     */
    private boolean mIsFreeCall;
    /**
     * CLI preference given by the caller for outgoing calls; createIncoming always passes
     * CLI_AUTO.
     */
    private final CLIPref mCLIPref;
    /**
     * A random UUID for outgoing calls, the push event's call id for incoming ones.
     */
    private final String mCallId;
    /**
     * Taken from the push event; every outgoing factory passes null.
     */
    private final String mSessionId;
    /**
     * Creation time in epoch milliseconds for outgoing calls, the push event timestamp for
     * incoming ones; getElapsedMs measures from it.
     */
    private final long mTimestamp;
    private boolean mIsMuted;
    /**
     * Set by setSampleRate, once in the constructor and again whenever a caller invokes it.
     */
    private int mSampleRate;

    /**
     * Filled asynchronously by onContactPictureLoadComplete; stays null when no load was started
     * or the loader returned no picture.
     */
    private Bitmap mContactThumbnail;
    /**
     * Non-null only while a thumbnail load is in flight; cleared on completion and cancelled in
     * onCallEnd.
     */
    private ContactPictureLoader mContactPictureLoader;

    /**
     * Routing starts with DEFAULT as current and EARPIECE as default; both change only through
     * their setters.
     */
    private AudioRoutingStatus mCurrentAudioRoutingStatus;
    private AudioRoutingStatus mDefaultAudioRoutingStatus;

    /**
     * Running sum and count of non-zero levels from updateCallQuality; onConnectedCallEnd divides
     * them into mAvgCallQualityLevel, which stays 0 until then.
     */
    private int mCallQualityLevelAccumulator = 0;
    private int mCallQualityLevelSamples = 0;
    private int mAvgCallQualityLevel = 0;
    /**
     * Starts as INCOMING or OUTGOING and can only move to MISSED through setMissed.
     */
    private CallType mType;
    /**
     * Created lazily by the first updateCallQuality call and set to null by deInit; the info
     * getters return the unavailable text while it is null.
     */
    private CallQualityInfo mQualityInfo;
    private String mCodecInfo;
    private String mObfuscationInfo;
    /**
     * Six-slot arrays for getQualityInfoArray; the available one is refilled on every call, so an
     * array returned earlier is overwritten by the next call.
     */
    private String[] mAvailableQualityInfoArray;
    private String[] mUnavailableQualityInfoArray;

    /**
     * Assignment order matters: mNumber, mContactId and mTargetUri must be set before
     * checkForBlock reads them, and mBlockType before isBlocked decides on the thumbnail load. Any
     * Throwable from the singletons or setSampleRate propagates to the factory.
     */
    private CallInfo(boolean isIncoming, String targetUri, String number, CLIPref clipPref, String displayName,
             String label, Long contactId, String callId, String sessionId, long timestamp,
             boolean loadRemotePartyThumbnail) throws Throwable {
        mIsIncoming = isIncoming;
        mTargetUri = targetUri;
        mNumber = number;
        mCLIPref = clipPref;
        mDisplayName = displayName;
        mLabel = label;
        mContactId = contactId;
        mTimestamp = timestamp;
        mType = isIncoming ? CallType.INCOMING : CallType.OUTGOING;
        mDefaultAudioRoutingStatus = AudioRoutingStatus.EARPIECE;
        mCurrentAudioRoutingStatus = AudioRoutingStatus.DEFAULT;

        mIsFreeCall = false;
        mDurationMs = 0;
        mIsMuted = false;
        // Incoming calls start in kStatusRetrieving, which isPendingIncoming counts as pending;
        // outgoing calls stay unknown until the first onStatusChanged.
        mStatus = isIncoming ? CallStatus.kStatusRetrieving : CallStatus.kStatusUnknown;
        mEndReason = CallEndReason.kUnknownReason;
        mHasMedia = false;
        // Free-call detection is for outgoing calls only: a full URI is always free, a landline
        // valid for region "IT" asks MnetLandlinesChecker, and any other number stays not free,
        // which later lets onConnectedCallEnd refresh the balance.
        if (!isIncoming) {
            if (PhoneNumbersUtils.isFullUri(number)) {
                mIsFreeCall = true;
            } else if (PhoneNumbersUtils.isValidLandline(number, "IT")) {
                mIsFreeCall = MnetLandlinesChecker.getInstance().isLandlineFree(number);
            }
        }
        // One entry per row of getQualityInfoArray, each holding the same localized unavailable
        // text.
        mUnavailableQualityInfoArray = new String[6];
        final String info_unavailable = Application.getInstance().getString(R.string.info_unavailable);
        for (int i = 0; i < mUnavailableQualityInfoArray.length; ++i) {
            mUnavailableQualityInfoArray[i] = info_unavailable;
        }
        // Same length so indices 0 to 5 line up between the two arrays.
        mAvailableQualityInfoArray = new String[mUnavailableQualityInfoArray.length];

        mCallId = callId;
        mSessionId = sessionId;

        setSampleRate();

        mAppInForegroundOnCreate = Application.getInstance().isInForeground();
        mHasNativeContactsIntegrationTaskPendingOnCreate =
                NativeContactsIntegrationHandler.getInstance().hasSyncInProgress();
        mBlockType = checkForBlock(isIncoming, number, contactId, targetUri);

        // The thumbnail load runs in parallel and reports back to this object; skipped when the
        // factory asked not to load, when there is no contact id, or when the call is blocked.
        if (loadRemotePartyThumbnail && contactId != null && !isBlocked()) {
            mContactPictureLoader = new ContactPictureLoader(contactId, false, true, null, this);
            mContactPictureLoader.parallelRun();
        }

        Logger.logd(this, "init():%s", this);
    }

    /**
     * Blocks only incoming calls of a smart user, checking the blacklist first and then the
     * account uri's network filter: WIFI_ONLY blocks on mobile data, DATA_CONNECTION_ONLY blocks
     * when not on mobile data, and ALL or any other filter leads to NONE.
     */
    private BlockType checkForBlock(boolean isIncoming, String number, Long contactId, String targetUri) {
        try {
            if (!isIncoming() || !ProfileHandler.getInstance().getUser().isSmartUser()) {
                return BlockType.NONE;
            }

            if (BlacklistHandler.getInstance().isBlocked(mNumber, mContactId)) {
                return BlockType.BLACKLIST;
            }

            // The filter comes from the preferences stored for the account uri the call is
            // addressed to.
            final UriPreferences uriPreferences = new UriPreferences(mTargetUri);
            final NetworkFilter networkFilter = uriPreferences.getNetworkFilter();
            if (networkFilter != NetworkFilter.ALL) {
                final boolean isCurrentNetworkMobile = ConnectivityHandler.getInstance().isCurrentNetworkMobile();
                if (networkFilter == NetworkFilter.WIFI_ONLY) {
                    return isCurrentNetworkMobile ? BlockType.NETWORK_FILTER : BlockType.NONE;
                }
                if (networkFilter == NetworkFilter.DATA_CONNECTION_ONLY) {
                    return isCurrentNetworkMobile ? BlockType.NONE : BlockType.NETWORK_FILTER;
                }
            }
        } catch (Throwable e) {
            // Any failure in these checks is logged and the call is treated as not blocked.
            Logger.loge(this, "checkForBlock():%s", StackTraceUtil.printStackTrace(e));
        }
        return BlockType.NONE;
    }

    public boolean appInForegroundOnCreate() { return mAppInForegroundOnCreate; }
    public boolean hasNativeContactsIntegrationTaskPendingOnCreate() { return mHasNativeContactsIntegrationTaskPendingOnCreate; }
    public boolean isBlocked() { return (mBlockType != BlockType.NONE); }

    /**
     * A connected Bluetooth headset forces its fixed rate; otherwise the device rate for the
     * configured player stream type is used.
     */
    public void setSampleRate() throws Throwable {
        if (BluetoothHeadsetMonitor.getInstance().isHeadsetConnected()) {
            mSampleRate = BluetoothHeadsetMonitor.BT_SAMPLE_RATE_HZ;
        } else {
            mSampleRate = DeviceAdaptation.getDeviceSampleRate(ApplicationConfig.getInstance().getPlayerStreamType());
        }
    }

    /**
     * Builds an outgoing call from an already resolved contact detail and must run on the main
     * thread. Any pending async dialog is dismissed first, a fresh UUID becomes the call id and
     * the thumbnail load is requested.
     */
    public static CallInfo createOutgoing(String callerUri, ContactDetail contactDetail, CLIPref pref) throws Throwable {
        CommonUtils.enforceMainThread(CallInfo.class, "createOutgoing_contactDetail");

        AsyncDialogActivity.dismiss();
        final CallInfo callInfo = new CallInfo(false,
            callerUri,
            contactDetail.getCallableNumber(),
            pref,
            contactDetail.getDisplayName(),
            contactDetail.getNumberLabel(),
            contactDetail.getContactId(),
            UUID.randomUUID().toString(),
            null,
            System.currentTimeMillis(),
            true);
        return callInfo;
    }

    /**
     * The task of this function is to select, among the available contact details,
     * the one which refers to the given [cdr]. If no such data are available,
     * information from [cdr] itself is used.
     */
    public static CallInfo createOutgoing(String callerUri, CDR cdr, CLIPref pref) throws Throwable {
        CommonUtils.enforceMainThread(CallInfo.class, "createOutgoing_cdr");

        AsyncDialogActivity.dismiss();
        // The contact id comes from the record's formatting data; without one the contact lookup
        // is skipped.
        ContactsAdapterBase.FormattingData formattingData = cdr.getFormattingData();
        Long contactId = formattingData.getContactId();
        ContactDetail contactDetail = contactId == null ? null : ContactDetail.fromContactId(contactId);
        if (contactDetail != null) {
            final List<ContactDetail> contactDetails = contactDetail.getDetails();
            // The first detail whose callable number equals the record's remote number exactly
            // wins and goes to the contact-detail overload.
            for (ContactDetail details : contactDetails) {
                final String contactNumber = details.getCallableNumber();
                if (CommonUtils.equals(contactNumber, cdr.getRemote())) {
                    return createOutgoing(callerUri, details, pref);
                }
            }
        }

        // Fallback when there is no contact or no matching number: the record's remote number and
        // display name are used, with a null label but the contact id if one was found.
        final CallInfo callInfo = new CallInfo(false,
            callerUri,
            cdr.getRemote(),
            pref,
            formattingData.getDisplayName().toString(),
            null,
            contactId,
            UUID.randomUUID().toString(),
            null,
            System.currentTimeMillis(),
            true);
        return callInfo;
    }

    /**
     * Builds an outgoing call from digits typed by the user, reusing the CLI preference carried
     * with them; must run on the main thread.
     */
    public static CallInfo createOutgoing(String callerUri, TypedNumber typedNumber) throws Throwable {
        CommonUtils.enforceMainThread(CallInfo.class, "createOutgoing_typedNumber");

        AsyncDialogActivity.dismiss();
        String number = typedNumber.getNumber();
        CLIPref pref = typedNumber.getCLIPref();

        // Only an exact match of this literal marks a test call. Full URIs and special numbers
        // skip the contact lookup; any other number matching a contact goes straight to the
        // contact-detail overload.
        boolean isTestCall = CommonUtils.equals("5000001", number);
        boolean isSpecialNumber = (PhoneNumbersUtils.isFullUri(number) || PhoneNumbersUtils.isSpecialNumber(number));
        if (!isSpecialNumber) {
            ContactDetail contactDetail = ContactDetail.fromNumber(number);
            if (contactDetail != null) {
                return createOutgoing(callerUri, contactDetail, pref);
            }
        }

        // Display name: the localized test-call name for the test number, the raw text for full
        // URIs and special numbers, otherwise the number formatted for region "IT"; the label is
        // empty and there is no contact id.
        final CallInfo callInfo = new CallInfo(false,
            callerUri,
            number,
            pref,
            isTestCall ? Application.getInstance().getString(R.string.call_test)
              : isSpecialNumber ? number : PhoneNumbersUtils.getFormattedPhoneNumber(number, "IT"),
            "",
            null,
            UUID.randomUUID().toString(),
            null,
            System.currentTimeMillis(),
            true);
        return callInfo;
    }

    /**
     * Builds an incoming call from a push event on the main thread; call id, session id and
     * timestamp all come from the event, and CLI is always CLI_AUTO.
     */
    public static CallInfo createIncoming(PushEvent pushEvent, boolean loadRemotePartyThumbnail) throws Throwable {
        CommonUtils.enforceMainThread(CallInfo.class, "createIncoming");

        AsyncDialogActivity.dismiss();
        String caller = pushEvent.getCaller();
        // The literal caller "anonymous" skips the contact lookup and is later shown with the
        // localized anonymous name.
        boolean isAnonymous = CommonUtils.equals("anonymous", caller);
        ContactDetail contactDetail = isAnonymous ? null : ContactDetail.fromNumber(caller);
        if (contactDetail != null) {
            // A matching contact supplies the callable number, name, label and id instead of the
            // raw caller.
            return new CallInfo(true,
                    pushEvent.getRecipientUri(),
                    contactDetail.getCallableNumber(),
                    CLIPref.CLI_AUTO,
                    contactDetail.getDisplayName(),
                    contactDetail.getNumberLabel(),
                    contactDetail.getContactId(),
                    pushEvent.getCallId(),
                    pushEvent.getSessionId(),
                    pushEvent.getTimestamp(),
                    loadRemotePartyThumbnail);
        }

        final boolean isFullUri = PhoneNumbersUtils.isFullUri(caller);
        // Without a contact, a full URI is shown as is and any other non-anonymous caller is
        // formatted for region "IT"; the raw caller is kept as the number.
        final CallInfo callInfo = new CallInfo(true,
                pushEvent.getRecipientUri(),
                pushEvent.getCaller(),
                CLIPref.CLI_AUTO,
                isFullUri ? caller : (isAnonymous ? (Application.getInstance().getString(R.string.anonymous)) : (PhoneNumbersUtils.getFormattedPhoneNumber(caller, "IT"))),
                "",
                null,
                pushEvent.getCallId(),
                pushEvent.getSessionId(),
                pushEvent.getTimestamp(),
                loadRemotePartyThumbnail);
        return callInfo;
    }

    @Override
    public String toString() {
        boolean isDeveloperMode = Application.getInstance().isDeveloperMode();
        return String.format("{\n\tmIsIncoming(%b)\n\tmStatus(%s)\n\tmEndReason(%s)\n\tmHasMedia(%b)\n\tmType(%s)" +
                "\n\tmDisplayName(%s)\n\tmTargetUri(%s)\n\tmNumber(%s)\n\tmLabel(%s)\n\tmSampleRate(%d)" +
                "\n\tmCurrentAudioRoutingStatus(%s)\n\tmDefaultAudioRoutingStatus(%s)\n\tmIsMuted(%b)\n\tmCLIPref(%s)" +
                "\n\tmCallId(%s)\n\tmSessionId(%s)\n\tmAppInForegroundOnCreate(%b)\n\tmBlockType(%s)\n}",
                mIsIncoming, mStatus, mEndReason, mHasMedia, mType,
                isDeveloperMode ? mDisplayName : "<hidden>", mTargetUri, mNumber, mLabel, mSampleRate,
                mCurrentAudioRoutingStatus, mDefaultAudioRoutingStatus, mIsMuted, mCLIPref,
                mCallId, mSessionId, mAppInForegroundOnCreate, mBlockType);
    }

    public boolean isConnected() {
        return (mStatus == CallStatus.kStatusConnected);
    }

    /**
     * Pending means still retrieving or ringing locally; every other status, answering included,
     * returns false.
     */
    public boolean isPendingIncoming() {
        boolean result;
        switch (mStatus) {
            case kStatusRetrieving:
            case kStatusLocalRinging:
                result = true;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Called only from onCallEnd. A positive duration means at least one quality sample arrived
     * while connected, so the end-of-call statistics run first; a failure there is logged and the
     * quality data is still released. Afterwards getQualityInfoArray returns null because both
     * arrays are gone.
     */
    private void deInit() {
        try {
            if (mDurationMs > 0) {
                onConnectedCallEnd();
            }
        } catch (Throwable t) {
            Logger.loge(this, "setDisplayedInfo():%s", StackTraceUtil.printStackTrace(t));
        }

        mQualityInfo = null;
        mCodecInfo = null;
        mObfuscationInfo = null;
        mUnavailableQualityInfoArray = null;
        mAvailableQualityInfoArray = null;
    }

    /**
     * Measured from mTimestamp, so for incoming calls it includes the time before this object was
     * built.
     */
    public long getElapsedMs() {
        return System.currentTimeMillis() - mTimestamp;
    }

    /**
     * Matches only the literal "anonymous" that createIncoming keeps as the number for anonymous
     * callers.
     */
    public boolean isAnonymous() {
        return CommonUtils.equals(mNumber, "anonymous");
    }

    public boolean isIncoming() {
        return mIsIncoming;
    }

    public boolean isRetrieving() {
        return CommonUtils.equals(mStatus, CallStatus.kStatusRetrieving);
    }

    public boolean isAnswering() {
        return CommonUtils.equals(mStatus, CallStatus.kStatusAnswering);
    }

    public boolean isLocalRinging() {
        return CommonUtils.equals(mStatus, CallStatus.kStatusLocalRinging);
    }

    public boolean isHoldInProgress() {
        return CommonUtils.equals(mStatus, CallStatus.kStatusHolding);
    }

    /**
     * True in both transitional states, holding and resuming, but false once the call is actually
     * on hold.
     */
    public boolean isHoldOrResumeInProgress() {
        return (CommonUtils.equals(mStatus, CallStatus.kStatusHolding) ||
                CommonUtils.equals(mStatus, CallStatus.kStatusResuming));
    }

    public boolean isOnHold() {
        return CommonUtils.equals(mStatus, CallStatus.kStatusOnHold);
    }

    public CallStatus getStatus() {
        return mStatus;
    }

    public CallEndReason getEndReason() {
        return mEndReason;
    }

    public boolean hasMedia() {
        return mHasMedia;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getNumber() {
        return mNumber;
    }

    public String getTargetUri() {
        return mTargetUri;
    }

    public boolean isFreeCall() {
        return mIsFreeCall;
    }

    public Long getContactId() {
        return mContactId;
    }

    public String getLabel() {
        return mLabel;
    }

    public CLIPref getCLIPref() {
        return mCLIPref;
    }

    public String getSessionId() {
        return mSessionId;
    }

    public BlockType getBlockType() {
        return mBlockType;
    }

    public AudioRoutingStatus getDefaultAudioRoutingStatus() {
        return mDefaultAudioRoutingStatus;
    }

    public void setDefaultAudioRoutingStatus(AudioRoutingStatus status) {
        mDefaultAudioRoutingStatus = status;
    }

    public AudioRoutingStatus getCurrentAudioRoutingStatus() {
        return mCurrentAudioRoutingStatus;
    }

    public void setCurrentAudioRoutingStatus(AudioRoutingStatus status) {
        mCurrentAudioRoutingStatus = status;
    }

    public boolean isMuted() {
        return mIsMuted;
    }

    public void setMuted(boolean isMuted) {
        mIsMuted = isMuted;
    }

    /**
     * Ringing with media already available counts as session progress; ringing without media does
     * not.
     */
    public boolean isSessionProgress() {
        return (mStatus == CallStatus.kStatusRinging && mHasMedia);
    }

    public int getDurationMs() {
        return mDurationMs;
    }

    public CallType getCallType() {
        return mType;
    }

    /**
     * Only the call type changes; status and end reason keep their values.
     */
    public void setMissed() {
        mType = CallType.MISSED;
    }

    public boolean isMissed() {
        return (mType == CallType.MISSED);
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    public int getAvgCallQualitLevel() {
        return mAvgCallQualityLevel;
    }

    public Long getTimestamp() {
        return mTimestamp;
    }

    public Bitmap getContactThumbnail() {
        return mContactThumbnail;
    }

    public String getCallId() {
        return mCallId;
    }

    /**
     * Returns true only when at least one of status, media flag or end reason differs, so callers
     * can skip redundant refreshes. Entering kStatusOnHold always clears the mute flag.
     */
    public boolean onStatusChanged(CallStatus status, boolean hasMedia, CallEndReason endReason) throws Throwable {
        boolean result = true;
        if (status == mStatus && hasMedia == mHasMedia && endReason == mEndReason) {
            result = false;
        } else {
            Logger.logd(this, "onStatusChanged:status(%s => %s),media(%b => %b),reason(%s => %s)",
                mStatus, status, mHasMedia, hasMedia, mEndReason, endReason);

            mStatus = status;
            mHasMedia = hasMedia;
            mEndReason = endReason;

            if (isOnHold()) {
                setMuted(false);
            }
        }
        return result;
    }

    /**
     * Parses one native quality sample. The buffer is rewound and 23 ints are read in this fixed
     * order, so the native layout must match field for field and at least 92 bytes are needed from
     * position 0, or getInt throws BufferUnderflowException.
     */
    public void updateCallQuality(ByteBuffer nativeCallQualityInfo) {
        if (mQualityInfo == null) {
            mQualityInfo = new CallQualityInfo();
        }

        // Each call while connected adds one second, so mDurationMs is the number of connected
        // samples times 1000 rather than measured wall time.
        if (isConnected()) {
            mDurationMs += 1000;
        }

        nativeCallQualityInfo.rewind();

        mQualityInfo._qualityLevel = nativeCallQualityInfo.getInt();
        mQualityInfo._codecPayloadType = nativeCallQualityInfo.getInt();
        mQualityInfo._connectionAlive = nativeCallQualityInfo.getInt();
        mQualityInfo._rttMin = nativeCallQualityInfo.getInt();
        mQualityInfo._rttMax = nativeCallQualityInfo.getInt();
        mQualityInfo._rttAverage = nativeCallQualityInfo.getInt();
        mQualityInfo._numOfDeadDetections = nativeCallQualityInfo.getInt();
        mQualityInfo._numOfAliveDetections = nativeCallQualityInfo.getInt();
        mQualityInfo._sessionObfuscated = nativeCallQualityInfo.getInt();
        mQualityInfo._sessionPacketsSent = nativeCallQualityInfo.getInt();
        mQualityInfo._sessionPacketsReceived = nativeCallQualityInfo.getInt();
        mQualityInfo._netEqPacketLossRate = nativeCallQualityInfo.getInt();
        mQualityInfo._netEqDiscardRate = nativeCallQualityInfo.getInt();
        mQualityInfo._netEqExpandRate = nativeCallQualityInfo.getInt();
        mQualityInfo._netEqPreemptiveRate = nativeCallQualityInfo.getInt();
        mQualityInfo._netEqAccelerateRate = nativeCallQualityInfo.getInt();
        mQualityInfo._jbTotalDeliveredFrames = nativeCallQualityInfo.getInt();
        mQualityInfo._jbPlcDeliveredFrames = nativeCallQualityInfo.getInt();
        mQualityInfo._jbSilenceDeliveredFrames = nativeCallQualityInfo.getInt();
        mQualityInfo._jbNormalFrames = nativeCallQualityInfo.getInt();
        mQualityInfo._jbMissingFrames = nativeCallQualityInfo.getInt();
        mQualityInfo._jbPrefetchingFrames = nativeCallQualityInfo.getInt();
        mQualityInfo._jbEmptyFrames = nativeCallQualityInfo.getInt();

        // The native _qualityLevel read above is overwritten by the locally computed level; only
        // non-zero levels enter the running average.
        int qualityLevel = calculateCallQualityLevel();
        mQualityInfo._qualityLevel = qualityLevel;
        if (qualityLevel != 0) {
            mCallQualityLevelAccumulator += qualityLevel;
            ++mCallQualityLevelSamples;
        }
    }

    /**
     * Scores the sample on a 0 to 100 scale and maps it to a level. The do-while(false) lets early
     * breaks skip scoring: a dead connection gives 1 and fewer than 80 percent alive detections
     * gives 2.
     */
    private int calculateCallQualityLevel() {
        int qualityLevel = 0;

        do {
            final int qualityLevelBadcon = 1;
            final int qualityLevelBad = 2;

            if (mQualityInfo._connectionAlive == 0) {
                qualityLevel = qualityLevelBadcon;
                break;
            }

            // RTT counts only when all three values differ from -1, and half the average is used;
            // an _rttAverage of 120 gives rtt 60.
            final boolean isRttValid = (mQualityInfo._rttMin != -1 && mQualityInfo._rttMax != -1 && mQualityInfo._rttAverage != -1);
            final int rtt = isRttValid ? mQualityInfo._rttAverage / 2 : -1;
            final int totalDetections = mQualityInfo._numOfDeadDetections + mQualityInfo._numOfAliveDetections;
            // With no detections at all the connection counts as 100 percent; 3 dead and 27 alive
            // give 27*100/30 = 90.
            final int connectionPercentage = (totalDetections > 0) ? (mQualityInfo._numOfAliveDetections * 100 / totalDetections) : 100;
            // Raw count of received minus sent packets, not a percentage; the thresholds below
            // compare it directly.
            final int percentageDelta = mQualityInfo._sessionPacketsReceived - mQualityInfo._sessionPacketsSent;

            // good quality is flagged only if connection is ok
            if (connectionPercentage < 80) {
                qualityLevel = qualityLevelBad;
                break;
            }

            int value = 0;

            // rtt
            if (isRttValid) {
                // RTT adds 10, 8, 5, 2 or 0 points for limits of 40, 100, 200 and 300 ms; rtt 60
                // adds 8.
                value += (rtt <= 40 ? 10 : (rtt <= 100 ? 8 : (rtt <= 200 ? 5 : (rtt <= 300) ? 2 : 0)));
            }

            // connection percentage
            final int rttMultiplier = isRttValid ? 1 : 15;
            final int rttDivider = isRttValid ? 1 : 10;
            value += (connectionPercentage >= 95 ? (20 * rttMultiplier / rttDivider) :
                        (connectionPercentage >= 90 ? (10 * rttMultiplier / rttDivider) : (5 * rttMultiplier / rttDivider)));

            // packets delta
            value += (percentageDelta >= -20) ? 20 : (percentageDelta >= -30 ? 10 : (percentageDelta >= -40 ? 5 : 0));

            // The last 50 points come either from playout buffer frame statistics or from the
            // NetEq rates, depending on configuration.
            if (ApplicationConfig.getInstance().getUsePlayoutBuffer()) {
                // percentage of frames delivered without concealment or silence
                final int framesDelivery = Math.max(0, mQualityInfo._jbTotalDeliveredFrames - mQualityInfo._jbPlcDeliveredFrames - mQualityInfo._jbSilenceDeliveredFrames);
                // 1000 delivered frames with 15 concealed and 10 silent leave 975 clean, 97
                // percent, worth 30 points; exactly 100 percent, or no frames at all, is worth 50.
                final int framesDeliveryPercentage = (mQualityInfo._jbTotalDeliveredFrames > 0) ? (100 * framesDelivery / mQualityInfo._jbTotalDeliveredFrames) : 100;

                if (framesDeliveryPercentage != 100) {
                    final int framesPercentageMultiplier = 10;
                    value += (framesDeliveryPercentage >= 98 ? 4 * framesPercentageMultiplier : (framesDeliveryPercentage >= 96 ? 3 * framesPercentageMultiplier : (framesDeliveryPercentage >= 94 ? 2 * framesPercentageMultiplier : (framesDeliveryPercentage >= 92 ? 1 * framesPercentageMultiplier : 0))));
                } else {
                    value += 50;
                }
            } else {
                // expand/preemptive rates
                if (mQualityInfo._netEqPacketLossRate > 0 || mQualityInfo._netEqDiscardRate > 0) {
                    // bad and multiple-of-loss-rates state will just be skipped
                } else {
                    // Expand plus preemptive rate up to 5 is worth 50; 6 to 10 gives 40, up to 15
                    // gives 30, up to 20 gives 20, 21 to 30 gives 5 and above 30 gives 0.
                    final int plcRate = mQualityInfo._netEqExpandRate + mQualityInfo._netEqPreemptiveRate;
                    if (plcRate > 5) {
                        value += (plcRate <= 10 ? 40 : (plcRate <= 15 ? 30 : (plcRate <= 20 ? 20 : (plcRate <= 20) ? 10 : (plcRate <= 30 ? 5 : 0))));
                    } else {
                        value += 50;
                    }
                }
            }

            // 0-100 range mapping:
            //  [95..100]   -> excellent (qual level = 6)
            //  [80..95]    -> good (qual level = 5)
            //  [70..80]    -> acceptable (qual level = 4)
            //  [60..70]    -> poor (qual level = 3)
            //  [40..60]    -> bad (qual level = 2)
            //  [0..40]     -> bad connection (qual level = 1)
            final int qualityLevelExcellent = 6;
            final int qualityLevelGood = 5;
            final int qualityLevelAcceptable = 4;
            final int qualityLevelPoor = 3;
            // A value exactly on a boundary takes the higher level, so 80 is good. Example: rtt 60
            // (8) plus 97 percent connection (20) plus delta -10 (20) plus clean NetEq rates (50)
            // gives 98, level 6.
            qualityLevel =
                value >= 95 ? qualityLevelExcellent :
                    value >= 80 ? qualityLevelGood :
                        value >= 70 ? qualityLevelAcceptable :
                            value >= 60 ? qualityLevelPoor :
                                value >= 40 ? qualityLevelBad :
                                    qualityLevelBadcon;
        } while (false);

        return qualityLevel;
    }

    /**
     * 0 before the first sample and after deInit; otherwise the level computed for the latest
     * sample.
     */
    public int getQualityLevel() {
        return mQualityInfo != null ? mQualityInfo._qualityLevel : 0;
    }

    public String[] getQualityInfoArray() {
        String[] result;
        if (!mHasMedia || mQualityInfo == null) {
            result = mUnavailableQualityInfoArray;
        } else {
            mAvailableQualityInfoArray[0] = getCodecInfo();
            mAvailableQualityInfoArray[1] = getRTTInfo();
            mAvailableQualityInfoArray[2] = getConnectionInfo();
            mAvailableQualityInfoArray[3] = getObfuscationInfo();
            mAvailableQualityInfoArray[4] = getPacketsDeltaInfo();
            mAvailableQualityInfoArray[5] = getPLCFramesInfo();
            result = mAvailableQualityInfoArray;
        }
        return result;
    }

    /**
     * Caches the first resolved name, including the unavailable text for an unknown payload type,
     * so later payload changes are not picked up; the early returns for missing media or data do
     * not cache. The cases are the static RTP payload types for these codecs.
     */
    private String getCodecInfo() {
        if (mCodecInfo == null) {
            final Application application = Application.getInstance();
            if (!mHasMedia) {
                return application.getString(R.string.info_unavailable);
            }
            if (mQualityInfo == null) {
                return application.getString(R.string.info_unavailable);
            }

            switch (mQualityInfo._codecPayloadType) {
                case 0:
                    mCodecInfo = "G.711 \u03bc-law";
                    break;
                case 8:
                    mCodecInfo = "G.711 a-law";
                    break;
                case 13:
                    mCodecInfo = "GSM 6.10";
                    break;
                case 18:
                    mCodecInfo = "G.729";
                    break;
                default:
                    mCodecInfo = application.getString(R.string.info_unavailable);
                    break;
            }
        }
        return mCodecInfo;
    }

    private String getRTTInfo() {
        if (!mHasMedia || mQualityInfo == null || mQualityInfo._rttMin == -1) {
            return Application.getInstance().getString(R.string.info_unavailable);
        }
        // Shown as min/max/average, for example "20/80/45 ms"; the ASCII locale keeps the digits
        // plain.
        return String.format(LocaleUtils.getASCIILocale(), "%d/%d/%d ms", mQualityInfo._rttMin, mQualityInfo._rttMax, mQualityInfo._rttAverage);
    }

    private String getConnectionInfo() {
        if (!mHasMedia || mQualityInfo == null) {
            return Application.getInstance().getString(R.string.info_unavailable);
        }
        // Dead and alive detection counts, for example "3/27".
        return String.format(LocaleUtils.getASCIILocale(), "%d/%d", mQualityInfo._numOfDeadDetections, mQualityInfo._numOfAliveDetections);
    }

    /**
     * Only reached from getQualityInfoArray once mQualityInfo is set; the first call fixes the
     * text to "true" or "false".
     */
    private String getObfuscationInfo() {
        if (mObfuscationInfo == null) {
            mObfuscationInfo = mQualityInfo._sessionObfuscated == 0 ? "false" : "true";
        }
        return mObfuscationInfo;
    }

    private String getPacketsDeltaInfo() {
        // A positive sent count is required so the division below never divides by zero.
        if (!mHasMedia || mQualityInfo == null || mQualityInfo._sessionPacketsSent <= 0) {
            return Application.getInstance().getString(R.string.info_unavailable);
        }
        // Relative delta in percent: 200 sent and 190 received give -5.00 %; the replace forces a
        // dot as decimal separator.
        final float delta = 100.0f * (mQualityInfo._sessionPacketsReceived - mQualityInfo._sessionPacketsSent) / mQualityInfo._sessionPacketsSent;
        return String.format(LocaleUtils.getASCIILocale(), "%.2f %%", delta).replace(',', '.');
    }

    private String getPLCFramesInfo() {
        if (!mHasMedia || mQualityInfo == null) {
            return Application.getInstance().getString(R.string.info_unavailable);
        }
        // With the playout buffer, concealed plus silent frames over delivered frames (25 of 1000
        // gives 2.50 %); otherwise the sum of expand and preemptive rates as reported.
        final float percentage = ApplicationConfig.getInstance().getUsePlayoutBuffer() ?
            (mQualityInfo._jbTotalDeliveredFrames > 0 ? (100.0f * (mQualityInfo._jbPlcDeliveredFrames + mQualityInfo._jbSilenceDeliveredFrames) / mQualityInfo._jbTotalDeliveredFrames) : 0.0f) :
            (mQualityInfo._netEqExpandRate + mQualityInfo._netEqPreemptiveRate);
        return String.format(LocaleUtils.getASCIILocale(), "%.2f %%", percentage).replace(',', '.');
    }

    /**
     * End-of-call statistics. The average is an integer mean, so levels 6, 5 and 5 give 16/3 = 5.
     * A long enough, good enough call asks for an app rating; a test call that is long enough but
     * poor opens audio troubleshooting instead. When no rating prompt is shown, outgoing non-free
     * calls lasting at least one second refresh the balance.
     */
    private void onConnectedCallEnd() throws Throwable {
        if (mCallQualityLevelSamples > 0) {
            mAvgCallQualityLevel = mCallQualityLevelAccumulator / mCallQualityLevelSamples;
            int durationSec = mDurationMs / 1000;
            Logger.logd(this, "onConnectedCallEnd():mAvgCallQualityLevel(%d),durationSec(%d),threadId(%d)", mAvgCallQualityLevel, durationSec, android.os.Process.myTid());
            if (durationSec >= Constants.RATE_APP_MIN_DURATION_SEC && mAvgCallQualityLevel >= Constants.RATE_APP_MIN_AVG_QUALITY_LEVEL) {
                MtalkUtils.rateApp(Application.getInstance());
                return;
            } else if (isTestCall() && durationSec >= Constants.AUDIO_TROUBLESHOOTING_MIN_DURATION_SEC && mAvgCallQualityLevel <= Constants.AUDIO_TROUBLESHOOTING_MAX_AVG_QUALITY_LEVEL) {
                MtalkUtils.audioTroubleshooting(Application.getInstance());
            }
            if (!mIsIncoming && durationSec > 0 && !mIsFreeCall) {
                BalanceHandler.getInstance().update(true);
            }
        } else {
            // Without samples there is nothing to average, so the level stays 0.
            mAvgCallQualityLevel = 0;
        }
    }

    /**
     * Only an outgoing call to the same literal that createOutgoing labels as the test call.
     */
    public boolean isTestCall() {
        return !mIsIncoming && "5000001".equals(mNumber);
    }

    /**
     * Called once when the call is over: it cancels any thumbnail load, picks dialog content from
     * the end reason, releases the quality data and then shows the dialog. Reasons that leave the
     * content null, such as success, missed or answered elsewhere, end without a dialog.
     */
    public void onCallEnd() {
        if (mContactPictureLoader != null) {
            mContactPictureLoader.cancel(true);
            mContactPictureLoader = null;
        }

        String content = null;
        Pair<String, DialogInterface.OnClickListener> positiveButton = null;
        Pair<String, DialogInterface.OnClickListener> negativeButton = null;

        final Context context = Application.getInstance().getApplicationContext();
        switch (mEndReason) {
            // Successful call termination.
            case kSuccess:
                break;

            // The remote party has declined the call.
            case kDeclined:
                content = context.getString(R.string.call_error_declined);
                break;

            // The remote party is busy.
            case kUserBusy:
                content = context.getString(R.string.call_error_user_busy);
                break;

            // No error dialog for the following reasons.
            case kMissed:
                break;

            case kAnsweredElsewhere:
                break;

            case kUnableToAnswer:
                break;

            // The remote party was not found.
            case kNotFound:
                content = context.getString(R.string.call_error_not_found);
                break;

            // The recipient is not available for communication.
            case kTemporarilyUnavailable:
                content = context.getString(R.string.call_error_temporarily_unavailable);
                break;

            case kUnableToReceiveIncomingCall:
                break;

            // We're out of credit.
            case kNotEnoughCredit:
                content = context.getString(R.string.call_error_not_enough_credit);
                // Buying credit needs the dashboard activity; if none exists the button does
                // nothing.
                positiveButton = new Pair<>(context.getString(R.string.call_buy_credit), (dialog, which) -> {
                    final ActivityDashboard activityDashboard = ActivityDashboard.getInstance();
                    if (activityDashboard != null) {
                        activityDashboard.buyCredit();
                    }
                });
                negativeButton = new Pair<>(context.getString(R.string.cancel), null);
                break;

            default:
                // Unlisted reasons show a generic message built from the reason's string form
                // minus its first character.
                content = String.format(context.getString(R.string.call_error_generic_format), mEndReason.toString().substring(1));
                break;
        }

        // Runs before the dialog is shown; the dialog only uses the local content and buttons, not
        // the released data.
        deInit();

        if (content != null) {
            final AsyncDialog.DialogInfo dialogInfo = new AsyncDialog.DialogInfo(
                context.getString(R.string.app_name),
                content,
                AsyncDialog.DialogType.INFO_DIALOG,
                negativeButton,
                null,
                positiveButton);
            AsyncDialog.show(Application.getInstance(), dialogInfo, 0);
        }
    }

    /**
     * Returns null for statuses without a description, such as unknown, retrieving or holding. A
     * connected call shows its counted duration: 3725000 ms gives 1 h, 62 - 60 = 2 min and 3725 -
     * 3600 - 120 = 5 s, so "01:02:05"; under an hour the hours are omitted, as in "02:05".
     */
    public String getCallStatusDescription() {
        String result = null;
        switch (mStatus) {
            case kStatusOnHold:
                result = Application.getInstance().getString(R.string.call_on_hold);
                break;
            case kStatusAnswering:
                result = Application.getInstance().getString(R.string.call_answering);
                break;
            case kStatusHeldByRemote:
                result = Application.getInstance().getString(R.string.call_held_by_remote);
                break;
            case kStatusLocalRinging:
                result = Application.getInstance().getString(R.string.call_local_ringing);
                break;
            case kStatusDialling:
                result = Application.getInstance().getString(R.string.call_dialling);
                break;
            case kStatusRinging:
            case kStatusCalling:
                result = Application.getInstance().getString(R.string.call_calling);
                break;
            case kStatusConnected: {
                long hours = TimeUnit.MILLISECONDS.toHours(mDurationMs);
                long minutes = TimeUnit.MILLISECONDS.toMinutes(mDurationMs) - 60L * hours;
                long seconds = TimeUnit.MILLISECONDS.toSeconds(mDurationMs) - 60L * hours * 60L - 60L * minutes;
                if (hours == 0) {
                    result = String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
                } else {
                    result = String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
                }
                break;
            }
        }
        return result;
    }

    @Override
    public void onContactPictureLoadComplete(Bitmap contactPicture, Long contactId, Object userData) {
        mContactPictureLoader = null;
        mContactThumbnail = contactPicture;
        if (mContactThumbnail != null) {
            try {
                CallManager.getInstance().onOngoingCallContactPictureAvailable(this);
            } catch (Throwable t) {
            }
        }
    }
}
