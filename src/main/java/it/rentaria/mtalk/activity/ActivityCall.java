/*
 * Runs the full-screen screen for the one current call held by CallManager. It shows the caller,
 * lets the user answer or reject a ringing call by dragging or tapping, and offers mute, keypad,
 * speaker, Bluetooth and hold controls once the call is ongoing. onCreate builds the views for
 * both modes once, onRootViewLayoutComplete sizes them after the first layout pass, and setMode
 * swaps the window setup and visible container when the call stops ringing. Outside code pushes
 * changes through update with an UpdateReason and reaches the live screen through the static
 * instance. Hardware keys, headset buttons and an optional proximity sensor feed the same answer,
 * hang-up and control-gating paths that touches use.
 */
package it.rentaria.mtalk.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GestureDetectorCompat;

import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.FontsCache;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.PlatformUtils;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.MtalkApplication;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.base.ActivityBase;
import it.rentaria.mtalk.bean.CallInfo;
import it.rentaria.mtalk.bean.KeyboardHandler;
import it.rentaria.mtalk.bean.UriPreferences;
import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.iptelephony.AudioRoutingStatus;
import it.rentaria.mtalk.iptelephony.DeviceAdaptation;
import it.rentaria.mtalk.iptelephony.TelephonyHandler;
import it.rentaria.mtalk.protocol.CallManager;
import it.rentaria.mtalk.protocol.MtalkServiceHandler;
import it.rentaria.mtalk.protocol.ProfileHandler;
import it.rentaria.mtalk.protocol.ThumbnailsHandler;
import it.rentaria.mtalk.receiver.BluetoothHeadsetMonitor;
import it.rentaria.mtalk.receiver.WiredHeadsetMonitor;
import it.rentaria.mtalk.utils.MtalkUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Receives its own clicks, long clicks and sensor events, so every button listener and the
 * proximity sensor registration point back to this one object, and onClick switches on the view id
 * to tell them apart.
 */
public class ActivityCall extends ActivityBase implements View.OnClickListener, View.OnLongClickListener, SensorEventListener {

    /**
     * Unknown is only the starting value; setMode replaces it with Incoming while the call rings
     * locally and with Ongoing otherwise, and nothing sets it back to Unknown.
     */
    private enum Mode {
        Unknown, Incoming, Ongoing
    }

    ;

    /**
     * Phase of a hardware key as passed to processKeyEvent; for the keys it handles only UP starts
     * an action, while DOWN and LONG_PRESS are consumed so the system does not act on them.
     */
    private enum KeyEventType {
        DOWN, UP, LONG_PRESS
    }

    /**
     * Tells update how much to refresh: OnInit sets the status text without animation,
     * CallStatusUpdate animates a changed status and rechecks the mode, CallQualityUpdate
     * refreshes only the status text and quality display, and Other refreshes just the buttons.
     */
    public enum UpdateReason {
        Other, CallQualityUpdate, CallStatusUpdate, OnInit
    }

    ;

    /**
     * Actions that come from keys rather than the screen; handleNoTouchAction maps them to answer
     * or hang up, and HEADSET_BUTTON picks between the two by whether the call is still ringing.
     */
    public enum NoTouchAction {
        HEADSET_BUTTON, ANSWER_BUTTON, HANGUP_BUTTON
    }

    ;

    /**
     * Drag limits as ratios of a button's height: a drag may lift it at most 1.5 heights (also
     * capped by the room above it), must reach 0.7 heights to count, and the idle hint lifts the
     * answer button by 0.35 heights. For a 100 px button that is a 150 px cap, a 70 px trigger and
     * a 35 px hint.
     */
    private static final float MAX_TRANSLATION_HEIGHT_RATIO = 1.5f;
    private static final float TRIGGER_HEIGHT_RATIO = 0.7f;
    private static final float ANIMATION_ANSWER_OFFSET_RATIO = 0.35f;
    /**
     * The answer hint is a 300 ms lift followed by a 1500 ms bouncing fall, and
     * startAnswerAnimation repeats the pair.
     */
    private static final int ANIMATION_ANSWER_1_DURATION_MS = 300;
    private static final int ANIMATION_ANSWER_2_DURATION_MS = 1500;

    /**
     * Set in onCreate and cleared by checkConsistency, dismiss and onDestroy; runnables, the
     * sensor callback and dismiss test it for null so they stop acting on a screen that is going
     * away.
     */
    private static ActivityCall instance = null;

    /**
     * The ordinals index both IN_CALL_ACTIONS_INFO and mInCallButtons, so the order here must
     * match the rows of that table.
     */
    private enum InCallAction {
        Mute, Keypad, Speaker, Bluetooth, Hold
    }

    ;

    /**
     * Wraps one in-call control found by view id. The enabled flag picks the icon, label color and
     * clickability; the checked flag paints a dimmed background behind the content.
     */
    private class ActionButton {
        private final View mRoot;
        private final ImageView mIcon;
        private final TextView mLabel;
        private final View mContent;
        private final int mIconResIdEnabled;
        private final int mIconResIdDisabled;
        private boolean mIsEnabled;
        private boolean mIsChecked;

        /**
         * actionInfo is one row of IN_CALL_ACTIONS_INFO: view id, enabled icon, disabled icon,
         * label string. Each button starts enabled and unchecked, and its clicks go to
         * ActivityCall.onClick.
         */
        private ActionButton(int[] actionInfo) {
            mRoot = findViewById(actionInfo[0]);
            mRoot.setOnClickListener(ActivityCall.this);
            CommonUtils.selectableViewBackground(mRoot, false);
            mIcon = (ImageView) mRoot.findViewById(R.id.iv_icon);
            mLabel = (TextView) mRoot.findViewById(R.id.tv_label);
            mLabel.setTypeface(FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_REGULAR, ActivityCall.this));
            mLabel.setText(actionInfo[3]);
            mContent = mRoot.findViewById(R.id.v_content);
            mIconResIdEnabled = actionInfo[1];
            mIconResIdDisabled = actionInfo[2];
            mIsEnabled = true;
            mIsChecked = false;
            update();
        }

        private View getRoot() {
            return mRoot;
        }

        private void setEnabled(boolean isEnabled) {
            mIsEnabled = isEnabled;
            update();
        }

        private void setChecked(boolean isChecked) {
            mIsChecked = isChecked;
            update();
        }

        private boolean isChecked() {
            return mIsChecked;
        }

        /**
         * Rebuilds the whole look from both flags on every change, so setEnabled and setChecked
         * may be called in any order and repeated calls are harmless.
         */
        private void update() {
            if (mIsEnabled) {
                mRoot.setEnabled(true);
                mIcon.setImageResource(mIconResIdEnabled);
                mLabel.setTextColor(CommonUtils.getColor(R.color.white));
            } else {
                mRoot.setEnabled(false);
                mIcon.setImageResource(mIconResIdDisabled);
                mLabel.setTextColor(CommonUtils.getColor(R.color.verylightgray));
            }
            mContent.setBackgroundColor(CommonUtils.getColor(mIsChecked ? R.color.dimmed_light : R.color.transparent));
        }
    }

    /**
     * The ordinals index mInCallQualityInfos and follow the rows of CONNECTION_QUALITY_INFO;
     * values from the call's quality info array are copied in this same order.
     */
    private enum ConnectionQualityInfo {
        Codec, Rtt, Connection, Obfuscation, Packets, Plc
    }

    private Mode mMode = Mode.Unknown;

    /**
     * Largest natural size among the action buttons; setOngoingCallLayout fills these and
     * adjustOngoingCallLayout may scale them down so the grid fits.
     */
    private int mMaxActionWidth = 0;
    private int mMaxActionHeight = 0;
    /**
     * Set once adjustLayout has run; onResume only restarts the hint or refreshes buttons when the
     * views already have their final sizes.
     */
    private boolean mIsLayoutAdjusted = false;

    /**
     * True when the call reports the app was not in the foreground as this screen was created;
     * closeActivity then uses finishAffinity instead of finish.
     */
    private boolean mFinishAffinityOnClose = false;

    /**
     * Read from the keep-screen-on-during-call setting. When true, the ongoing call keeps the
     * window on and this class listens to the proximity sensor itself to disable controls and dim
     * the screen.
     */
    private final boolean mProximityWakeLockUnusable = ApplicationConfig.getInstance().getKeepScreenOnWhileInCall();
    /**
     * Chooses how a sensor reading means nothing is near: with this flag only a reading equal to
     * the sensor's maximum range counts, otherwise any value above zero does.
     */
    private final boolean mProximitySensorHasPositiveMinRange = DeviceAdaptation.getDeviceProximitySensorHasPositiveMinRange();

    /**
     * Time of the last accepted key action, used for the one-second quiet period in
     * handleNoTouchAction; -1 means none yet.
     */
    private long mLastNoTouchActionTimestamp = -1;
    /**
     * State of the play/pause double-press detection: the pending key code (-1 when idle), the
     * time it arrived, and the delayed runnable that resolves a lone press.
     */
    private int mLastMediaKeyCode = -1;
    private long mLastMediaKeyTimestamp = -1;
    private Runnable mDoubleKeyClickDetector = null;

    private View mIncomingCallContainer;
    /**
     * Shared by both drag listeners, so a drag on one button blocks a new drag on the other, and
     * the hint animation stays off until the drag or its bounce back finishes.
     */
    private boolean mIncomingCallIsSliding = false;
    private View mIncomingCallAnswer;
    /**
     * Answer and reject drag limits in pixels, filled in by adjustIncomingCallLayout once real
     * sizes are known.
     */
    private int mIncomingCallAnswerYMinTranslationTrigger;
    private int mIncomingCallAnswerYMaxTranslation;
    private int mIncomingCallAnswerYOffsetAnimation;
    private ImageView mIncomingCallAnswerArrows;
    private Animation mIncomingCallAnswerAnimation;
    private TextView mIncomingCallAnswerLabel;
    private View mIncomingCallReject;
    private ImageView mIncomingCallRejectArrows;
    private TextView mIncomingCallRejectLabel;
    /**
     * Decided once by isSlidingEnabled in setIncomingCallLayout; when false the answer and reject
     * buttons are plain click targets and the hint animation never starts.
     */
    private boolean mIncomingCallSlidingEnabled;
    private int mIncomingCallRejectYMaxTranslation;
    private int mIncomingCallRejectYMinTranslationTrigger;
    /**
     * Last status text shown; null until the first CallStatusUpdate, which then sets the text
     * without the switch animation.
     */
    private String mLastCallStatusDesciption;

    /**
     * One ActionButton per InCallAction, created in setOngoingCallLayout and looked up by ordinal
     * through getActionButton.
     */
    private final ActionButton[] mInCallButtons = new ActionButton[InCallAction.values().length];
    private TextView mInCallKeypadDisplay;
    private View mInCallKeypad;
    private GestureDetectorCompat mInCallKeypadGestureDetector;
    private final TextView[] mInCallQualityInfos = new TextView[ConnectionQualityInfo.values().length];
    /**
     * Created lazily on first showCallQualityInfoPopup and reused afterwards; mInCallPopupView is
     * inflated once in setLayout.
     */
    private PopupWindow mInCallPopup;
    private View mInCallPopupView;
    private View mInCallBtnHangUp;
    private SensorManager mInCallSensorManager;
    private Sensor mInCallProximitySensor;
    private float mInCallProximitySensorMaxRange;
    /**
     * Cleared by onSensorChanged while something is near; it only matters when sensor mode is
     * configured and the virtual sensor is enabled, as isCallControlsEnabled shows.
     */
    private boolean mInCallControlsEnabled = true;
    private boolean mInCallProximitySensorEnabled = false;
    /**
     * Non-null while the Bluetooth blink loop exists; setBluetoothActivatingBlinkerEnabled uses it
     * to avoid posting a second loop and to cancel the pending post.
     */
    private Runnable mInCallBluetoothActivatingBlinker = null;

    private View mConnectionQualityContainer;
    private TextView mConnectionQuality;
    /**
     * Index 0 is the unknown level and indices 1 to 6 the quality levels; setCallQuality uses the
     * call's quality level directly as the index.
     */
    private final int[] QUALITY_INDICATOR_STRING_IDS = new int[]{
            R.string.call_connection_quality_unknown,
            R.string.call_connection_quality_critical,
            R.string.call_connection_quality_1,
            R.string.call_connection_quality_2,
            R.string.call_connection_quality_3,
            R.string.call_connection_quality_4,
            R.string.call_connection_quality_5,
    };

    private View mOngoingCallContainer;
    /**
     * Starts at 0, so the first different level reported while connected with media rewrites the
     * label and shows the container.
     */
    private int mCurrenQualityIndicatorLevel = 0;

    /**
     * Rows are {view id, enabled icon, disabled icon, label}, in InCallAction order.
     */
    static final int[][] IN_CALL_ACTIONS_INFO = new int[][]{
            {R.id.v_mute, R.mipmap.mute_enabled, R.mipmap.mute_disabled, R.string.call_mute},
            {R.id.v_keypad, R.mipmap.keypad_enabled, R.mipmap.keypad_disabled, R.string.call_keypad},
            {R.id.v_speaker, R.mipmap.speaker_enabled, R.mipmap.speaker_disabled, R.string.call_speaker},
            {R.id.v_bluetooth, R.mipmap.bluetooth_enabled, R.mipmap.bluetooth_disabled, R.string.call_bluetooth},
            {R.id.v_hold, R.mipmap.hold_enabled, R.mipmap.hold_disabled, R.string.call_hold}
    };

    /**
     * Rows are {row view id, label}, in ConnectionQualityInfo order.
     */
    static final int[][] CONNECTION_QUALITY_INFO = new int[][]{
            {R.id.v_codec, R.string.call_codec},
            {R.id.v_rtt, R.string.call_rtt},
            {R.id.v_connection, R.string.call_connection},
            {R.id.v_obfuscation, R.string.call_obfuscation},
            {R.id.v_packets, R.string.call_packets},
            {R.id.v_plc, R.string.call_plc}
    };

    @Override
    protected boolean skipProfileRefresh() {
        return true;
    }

    @Override
    protected Integer getNavigationBarColor() {
        return null;
    }

    private TextSwitcher mStatus;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_call;
    }

    @Override
    protected boolean isActionBarVisible() {
        return false;
    }

    @Override
    public View getRootView() {
        return findViewById(R.id.v_root);
    }

    /**
     * Any failure reading the current call becomes null; callers treat null as no call, and
     * checkConsistency closes the screen on it.
     */
    private CallInfo getCurrentCallSafe() {
        try {
            return CallManager.getInstance().getCurrentCall();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Returns early while already finishing, since dismiss, checkConsistency's posted task and the
     * failure paths can all reach here for the same screen.
     */
    private void closeActivity() {
        if (isFinishing()) {
            return;
        }
        Logger.logd(this, "closeActivity():mFinishAffinityOnClose(%b)", mFinishAffinityOnClose);
        if (mFinishAffinityOnClose) {
            finishAffinity();
        } else {
            finish();
        }
    }

    /**
     * Sets instance before the consistency check so the check can clear it again; without a
     * current call the screen closes before any view is built. setLayout must run before setMode,
     * which shows containers and may register the sensor.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logd(this, "onCreate()");

        instance = this;

        if (!checkConsistency()) {
            closeActivity();
            return;
        }

        mFinishAffinityOnClose = !getCurrentCallSafe().appInForegroundOnCreate();

        setLayout();

        mLastNoTouchActionTimestamp = -1;
        // Runs 300 ms after a lone play/pause press and replays the stored key as an UP.
        // processKeyEvent then finds the stored key with a gap of at least 240 ms and turns it
        // into a single headset press.
        mDoubleKeyClickDetector = new Runnable() {
            public void run() {
                try {
                    // given call is still valid and key pressed
                    if (instance != null && mLastMediaKeyCode != -1 && getCurrentCallSafe() != null) {
                        processKeyEvent(mLastMediaKeyCode, KeyEventType.UP);
                    }
                } catch (Throwable t) {
                }
            }
        };

        setMode();
    }

    private boolean isKeypadVisible() {
        return (mInCallKeypad != null && mInCallKeypad.getVisibility() == View.VISIBLE);
    }

    /**
     * While the keypad shows, touches at or below its top also go to the fling detector so a
     * downward swipe can hide it, and a press above it hides the keypad and is consumed. Touches
     * inside still reach the keys through super; any failure falls through to normal dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        try {
            if (isKeypadVisible()) {
                int[] location = new int[2];
                mInCallKeypad.getLocationOnScreen(location);
                int iViewTop = location[1];
                int touchY = (int) event.getY();
                if (touchY >= iViewTop) {
                    mInCallKeypadGestureDetector.onTouchEvent(event);
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    setKeypadVisibility(false);
                    return true;
                }
            }
        } catch (Throwable t) {
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Fills in the caller details and builds the views for both modes once; adjustLayout later
     * makes the right container visible after sizes are known.
     */
    private void setLayout() {
        CallInfo call = getCurrentCallSafe();
        Typeface robotoRegularTypeFace = FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_REGULAR, this);
        Typeface robotoMediumTypeFace = FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_MEDIUM, this);
        Typeface robotoBoldTypeFace = FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_BOLD, this);
        View vHeaderContainer = findViewById(R.id.v_header_container);
        // Measuring with unspecified size yields the header's natural height, which the quality
        // container copies below so it spans the header.
        vHeaderContainer.measure(0, 0);
        TextView tvTargetUri = (TextView) vHeaderContainer.findViewById(R.id.tv_target_uri);
        // Any failure reading the user or the target URI leaves the label in its layout default.
        try {
            // set target URI label if the user has multiple landlines
            if (ProfileHandler.getInstance().getUser().hasMultipleLandlines()) {
                tvTargetUri.setTypeface(robotoRegularTypeFace);
                tvTargetUri.setText(new UriPreferences(call.getTargetUri()).getLabel());
                tvTargetUri.setVisibility(View.VISIBLE);
            }
        } catch (Throwable t) {
        }
        // connection quality
        mConnectionQualityContainer = vHeaderContainer.findViewById(R.id.v_connection_quality_container);
        CommonUtils.selectableViewBackground(mConnectionQualityContainer, false);
        mConnectionQualityContainer.setOnClickListener(this);
        mConnectionQualityContainer.getLayoutParams().height = vHeaderContainer.getMeasuredHeight();
        mConnectionQuality = (TextView) mConnectionQualityContainer.findViewById(R.id.tv_connection_quality);
        mConnectionQuality.setTypeface(robotoRegularTypeFace);
        // In test mode the quality label shows at once with the level 1 text; otherwise it stays
        // invisible, keeping its space, until setCallQuality has a level.
        if (isTestMode()) {
            mConnectionQualityContainer.setVisibility(View.VISIBLE);
            mConnectionQuality.setText(CommonUtils.getHtmlFormattedText(String.format(getString(R.string.call_connection_quality_info_format), getString(QUALITY_INDICATOR_STRING_IDS[1]))));
        } else {
            mConnectionQualityContainer.setVisibility(View.INVISIBLE);
        }
        // avatar
        ImageView imgvAvatar = (ImageView) findViewById(R.id.iv_avatar);
        try {
            // Failures loading the contact picture are ignored, leaving the image view as laid
            // out.
            ThumbnailsHandler.getInstance().setContactThumbnail(call.getContactId(), this, imgvAvatar, null);
        } catch (Throwable t) {
        }
        // caller/callee name
        TextView tvCaller = (TextView) findViewById(R.id.tv_displayname);
        tvCaller.setTypeface(robotoMediumTypeFace);
        tvCaller.setText(call.getDisplayName());
        // caller/callee label
        TextView labelLabel = (TextView) findViewById(R.id.tv_label);
        String labelText = call.getLabel();
        // An empty label hides the view entirely, so it takes no space.
        if (CommonUtils.isEmpty(labelText)) {
            labelLabel.setVisibility(View.GONE);
        } else {
            labelLabel.setTypeface(robotoRegularTypeFace);
            labelLabel.setText(labelText);
        }
        // call status string
        mStatus = (TextSwitcher) findViewById(R.id.ts_status);
        // The switcher animates between two text views made by this factory, so both share the
        // bold, single-line, centered, ellipsized style.
        mStatus.setFactory(() -> {
            TextView textView = new TextView(this);
            textView.setTypeface(robotoBoldTypeFace);
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            textView.setSingleLine(true);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setTextSize(CommonUtils.getDimensionInSp(this, R.dimen.call_status_text_size));
            textView.setBackgroundColor(CommonUtils.getColor(R.color.transparent));
            textView.setTextColor(CommonUtils.getColor(R.color.white));
            return textView;
        });
        mStatus.setInAnimation(this, R.anim.fade_in_200);
        mStatus.setOutAnimation(this, R.anim.fade_out_fast);
        // containers
        mIncomingCallContainer = findViewById(R.id.v_incoming_call_container);
        mOngoingCallContainer = findViewById(R.id.v_in_call_container);
        // quality info popup
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated once with no parent and reused by the popup; the loop sets each row's label and
        // stores its value view at the matching ConnectionQualityInfo index.
        mInCallPopupView = inflater.inflate(R.layout.call_quality_info_popup, null, false);
        for (int i = 0; i < CONNECTION_QUALITY_INFO.length; ++i) {
            int[] cqInfo = CONNECTION_QUALITY_INFO[i];
            View viewInfo = mInCallPopupView.findViewById(cqInfo[0]);
            TextView labelInfo = (TextView) viewInfo.findViewById(R.id.tv_label);
            labelInfo.setTypeface(robotoMediumTypeFace);
            labelInfo.setText(cqInfo[1]);
            mInCallQualityInfos[i] = (TextView) viewInfo.findViewById(R.id.tv_value);
            mInCallQualityInfos[i].setTypeface(robotoRegularTypeFace);
        }
        // incoming/ongoing calls actions
        setIncomingCallLayout();
        setOngoingCallLayout();
    }

    /**
     * Called after the root view's first layout pass, when real sizes are available for the adjust
     * methods.
     */
    @Override
    protected void onRootViewLayoutComplete() throws Throwable {
        super.onRootViewLayoutComplete();
        adjustLayout();
    }

    /**
     * Fits a 3 by 2 grid of action buttons into the actions area minus the hang-up row. Example:
     * area 900 x 700 px, buttons 400 x 300: factor = min(900/1200, 700/600) = 0.75, so buttons
     * become 300 x 225, and the bottom padding is (700 - 450) / 3 = 83 px. A factor of 1 or more
     * keeps sizes.
     */
    private void adjustOngoingCallLayout() {
        View vHangupContainer = findViewById(R.id.v_hangup_container);
        float fContainerHeightSubtract = vHangupContainer.getHeight();
        View vActionsContainer = findViewById(R.id.v_call_actions_container);
        float fActionsContainerWidth = vActionsContainer.getWidth();
        float fActionsContainerHeight = vActionsContainer.getHeight() - fContainerHeightSubtract;
        float fResizeFactor = Math.min(fActionsContainerWidth / (mMaxActionWidth * 3), fActionsContainerHeight / (mMaxActionHeight * 2));
        if (fResizeFactor < 1) {
            mMaxActionWidth *= fResizeFactor;
            mMaxActionHeight *= fResizeFactor;
            for (int i = 0; i < IN_CALL_ACTIONS_INFO.length; i++) {
                ViewGroup.LayoutParams layoutParams = mInCallButtons[i].getRoot().getLayoutParams();
                layoutParams.width = mMaxActionWidth;
                layoutParams.height = mMaxActionHeight;
                mInCallButtons[i].getRoot().setLayoutParams(layoutParams);
            }
        }
        // Uses a third of the leftover height as bottom padding, clamped at 0 when the buttons
        // fill the area.
        int iActionsMargin = (int) Math.max(0, (fActionsContainerHeight - (mMaxActionHeight * 2)) / 3);
        CommonUtils.setViewPaddingBottom(vActionsContainer.findViewById(R.id.v_actions), iActionsMargin);
        adjustKeypadLayout();
        // OnInit sets the status text without animation and then refreshes every button, now that
        // sizes are final.
        update(UpdateReason.OnInit);
    }

    private void adjustIncomingCallLayout() {
        // add proper margins to arrows
        mIncomingCallAnswerYOffsetAnimation = (int) (mIncomingCallAnswer.getHeight() * ANIMATION_ANSWER_OFFSET_RATIO);
        ViewGroup.MarginLayoutParams arrowLayoutParams = (ViewGroup.MarginLayoutParams) mIncomingCallAnswerArrows.getLayoutParams();
        ViewGroup.MarginLayoutParams answerIconLayoutParams = (ViewGroup.MarginLayoutParams) mIncomingCallAnswer.findViewById(R.id.iv_answer).getLayoutParams();
        int arrowMarginOffset = Math.max(0, mIncomingCallAnswerYOffsetAnimation - answerIconLayoutParams.topMargin);
        arrowLayoutParams.bottomMargin += arrowMarginOffset;
        mIncomingCallAnswerArrows.setLayoutParams(arrowLayoutParams);

        arrowLayoutParams = (ViewGroup.MarginLayoutParams) mIncomingCallRejectArrows.getLayoutParams();
        arrowLayoutParams.bottomMargin += arrowMarginOffset;
        mIncomingCallRejectArrows.setLayoutParams(arrowLayoutParams);

        // set translation parameters
        View vRejectPadding = findViewById(R.id.v_reject_padding);
        ViewGroup.MarginLayoutParams rejectIconLayoutParams = (ViewGroup.MarginLayoutParams) findViewById(R.id.iv_reject).getLayoutParams();
        // The furthest a button may travel is the padding view above it plus its icon's top
        // margin, further capped at 1.5 button heights below.
        int rejectMaxTranslationWithTopPadding = vRejectPadding.getHeight() + rejectIconLayoutParams.topMargin;
        View vAnswerPadding = findViewById(R.id.v_answer_padding);
        answerIconLayoutParams = (ViewGroup.MarginLayoutParams) findViewById(R.id.iv_answer).getLayoutParams();
        int answerMaxTranslationWithTopPadding = vAnswerPadding.getHeight() + answerIconLayoutParams.topMargin;

        int[] rejectIconPos = new int[2];
        mIncomingCallReject.getLocationOnScreen(rejectIconPos);
        // Example for a 200 px reject button with 260 px of room: trigger 140 px, max translation
        // min(260, 300) = 260 px. The answer button gets its limits the same way.
        mIncomingCallRejectYMinTranslationTrigger = (int) (mIncomingCallReject.getHeight() * TRIGGER_HEIGHT_RATIO);
        mIncomingCallRejectYMaxTranslation = (int) Math.min(rejectMaxTranslationWithTopPadding, mIncomingCallReject.getHeight() * MAX_TRANSLATION_HEIGHT_RATIO);
        mIncomingCallAnswerYOffsetAnimation = (int) (mIncomingCallAnswer.getHeight() * ANIMATION_ANSWER_OFFSET_RATIO);
        int[] answerIconPos = new int[2];
        mIncomingCallAnswer.getLocationOnScreen(answerIconPos);
        mIncomingCallAnswerYMinTranslationTrigger = (int) (mIncomingCallAnswer.getHeight() * TRIGGER_HEIGHT_RATIO);
        mIncomingCallAnswerYMaxTranslation = (int) Math.min(answerMaxTranslationWithTopPadding, mIncomingCallAnswer.getHeight() * MAX_TRANSLATION_HEIGHT_RATIO);

        // With dragging, the answer label shows and the reject label hides; the hint is posted so
        // it starts after the current layout pass.
        if (mIncomingCallSlidingEnabled) {
            mIncomingCallRejectLabel.setVisibility(View.INVISIBLE);
            mIncomingCallAnswerLabel.setVisibility(View.VISIBLE);
            mIncomingCallContainer.post(this::startAnswerAnimation);
        }
    }

    /**
     * The ongoing layout is always adjusted, even while ringing, so a later switch to ongoing
     * needs no extra layout work.
     */
    private void adjustLayout() {
        mIsLayoutAdjusted = true;
        adjustOngoingCallLayout();
        if (isIncomingCallMode()) {
            adjustIncomingCallLayout();
            mIncomingCallContainer.setVisibility(View.VISIBLE);
        } else {
            mOngoingCallContainer.setVisibility(View.VISIBLE);
        }
    }

    private boolean isIncomingCallMode() {
        return CommonUtils.equals(mMode, Mode.Incoming);
    }

    /**
     * Re-checks the call because the screen may resume after the call is gone. Before the first
     * layout nothing is sized yet; afterwards a ringing screen restarts its hint and an ongoing
     * one refreshes its buttons.
     */
    protected void onResume() {
        super.onResume();
        if (!checkConsistency()) {
            closeActivity();
            return;
        }
        try {
            if (mIsLayoutAdjusted) {
                if (isIncomingCallMode()) {
                    mIncomingCallContainer.post(this::startAnswerAnimation);
                } else {
                    update(UpdateReason.Other);
                }
            }
        } catch (Throwable t) {
            Logger.loge(this, "onResume():%s", StackTraceUtil.printStackTrace(t));
        }
    }

    /**
     * mWentToBg is raised when the screen stops without window focus; isInForeground reports its
     * inverse to CallManager.
     */
    private boolean mWentToBg = false;
    private boolean mWindowFocused = false;

    /**
     * Clears the background flag and reports the foreground status on every start.
     */
    protected void onStart() {
        if (mWentToBg) {
            mWentToBg = false;
        }
        super.onStart();
        updateForegroundStatus();
    }

    /**
     * Stops the answer hint so it does not keep running while stopped; the background flag is only
     * raised when the window had no focus at stop time, then the status is reported.
     */
    protected void onStop() {
        super.onStop();
        try {
            if (isIncomingCallMode()) {
                stopAnswerAnimation();
            }
        } catch (Throwable t) {
        }
        if (!mWindowFocused) {
            mWentToBg = true;
        }
        updateForegroundStatus();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Kept for onStop, which reads it to decide whether the screen went to the background.
        mWindowFocused = hasFocus;
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Releases what this screen set up: the popup, the sensor listener, the pending double-press
     * runnable and the Bluetooth blink loop, and clears instance so outside callers stop reaching
     * this object.
     */
    protected void onDestroy() {
        Logger.logi(this, "onDestroy()");

        dismissCallQualityInfoPopup();
        super.onDestroy();

        instance = null;

        if (mInCallProximitySensor != null) {
            mInCallSensorManager.unregisterListener(this);
        }
        mInCallProximitySensor = null;
        mInCallSensorManager = null;

        mInCallPopup = null;
        mInCallPopupView = null;

        MtalkApplication.getInstance().getMainThreadHandler().removeCallbacks(mDoubleKeyClickDetector);
        mDoubleKeyClickDetector = null;

        setBluetoothActivatingBlinkerEnabled(false);

        mWentToBg = false;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Empty, so the back key does not leave the call screen.
     */
    @Override
    public void onBackPressed() {
    }

    public boolean isInForeground() {
        return !mWentToBg;
    }

    /**
     * Stores the newest intent so later getIntent calls see it; the views are not rebuilt.
     */
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * Keys processKeyEvent handles are consumed in every phase; others go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (processKeyEvent(keyCode, KeyEventType.DOWN)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (processKeyEvent(keyCode, KeyEventType.LONG_PRESS)) {
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (processKeyEvent(keyCode, KeyEventType.UP)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Returns true only when a current call exists. Otherwise it clears instance and posts a task
     * that sends the service to background, opens the app and closes this screen; it still returns
     * false at once so the caller closes too.
     */
    private boolean checkConsistency() {
        boolean bRet = false;
        try {
            if (getCurrentCallSafe() == null) {
                Logger.logi(this, "checkConsistency():re-launched by OS after kill due to memory reasons; dismissing");
                instance = null;
                MtalkApplication.getInstance().getMainThreadHandler().post(new Runnable() {
                    public void run() {
                        try {
                            Logger.logd(this, "run():ask for finish");
                            MtalkServiceHandler.getInstance().start("ActivityCall.checkConsistency", "ACTION_BACKGROUND", null);
                            MtalkUtils.launchApp(ActivityCall.this, null);
                            closeActivity();
                        } catch (Exception e) {
                            Logger.loge(this, "run:ask for finish:%s", StackTraceUtil.printStackTrace(e));
                        }
                    }
                });
            } else {
                bRet = true;
            }
        } catch (Exception e) {
            Logger.loge(this, "checkConsistency():%s", StackTraceUtil.printStackTrace(e));
        }
        return bRet;
    }

    /**
     * Dragging is off when the config disables it or touch exploration is on; if the accessibility
     * manager cannot be read, dragging stays on.
     */
    private boolean isSlidingEnabled() {
        if (!ApplicationConfig.getInstance().getIncomingCallDisableDragging()) {
            try {
                AccessibilityManager am = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
                if (am.isTouchExplorationEnabled()) {
                    return false;
                }
            } catch (Throwable t) {
            }
            return true;
        }
        return false;
    }

    /**
     * On non-phone devices extra side padding narrows the incoming layout.
     */
    private void setIncomingCallLayout() {
        Typeface robotoCondensedTypeFace = FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_CONDENSED, this);
        if (!PlatformUtils.isPhone()) {
            int horizontalPadding = (int) getResources().getDimension(R.dimen.header_double_padding);
            CommonUtils.setViewPaddingLeftRight(mIncomingCallContainer, horizontalPadding, horizontalPadding);
        }
        mIncomingCallSlidingEnabled = isSlidingEnabled();
        Logger.logd(this, "onCreateIncomingCall():mIncomingCallSlidingEnabled(%b)", mIncomingCallSlidingEnabled);
        // reject call callbacks and UI
        mIncomingCallReject = findViewById(R.id.v_reject);
        mIncomingCallReject.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mIncomingCallRejectArrows = (ImageView) findViewById(R.id.iv_reject_arrows);
        mIncomingCallRejectLabel = (TextView) findViewById(R.id.tv_reject_hit);
        mIncomingCallRejectLabel.setTypeface(robotoCondensedTypeFace);
        mIncomingCallRejectLabel.setText(CommonUtils.getHtmlFormattedText(R.string.call_reject_hit));
        // answer call callbacks and UI
        mIncomingCallAnswer = findViewById(R.id.v_answer);
        mIncomingCallAnswer.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mIncomingCallAnswerArrows = (ImageView) findViewById(R.id.iv_answer_arrows);
        mIncomingCallAnswerLabel = (TextView) findViewById(R.id.tv_answer_hit);
        mIncomingCallAnswerLabel.setTypeface(robotoCondensedTypeFace);
        mIncomingCallAnswerLabel.setText(CommonUtils.getHtmlFormattedText(R.string.call_answer_hit));

        // With dragging the buttons are not clickable and react only to the touch listeners;
        // without it they get ripple backgrounds, send clicks to onClick, and both drag labels are
        // hidden.
        if (mIncomingCallSlidingEnabled) {
            mIncomingCallReject.setClickable(false);
            mIncomingCallAnswer.setClickable(false);
            mIncomingCallReject.setOnTouchListener(mOnTouchListenerReject);
            mIncomingCallAnswer.setOnTouchListener(mOnTouchListenerAnswer);
        } else {
            mIncomingCallReject.setBackgroundResource(R.drawable.ripple_circle_mtalkred);
            mIncomingCallReject.setOnClickListener(this);
            mIncomingCallAnswer.setBackgroundResource(R.drawable.ripple_circle_mtalkred);
            mIncomingCallAnswer.setOnClickListener(this);
            mIncomingCallRejectLabel.setVisibility(View.INVISIBLE);
            mIncomingCallAnswerLabel.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Measures each action button at its natural size to find the largest width and height, then
     * gives every button that same size so the grid is uniform; adjustOngoingCallLayout may scale
     * it down later.
     */
    private void setOngoingCallLayout() {
        // actions callbacks and UI
        for (int i = 0; i < IN_CALL_ACTIONS_INFO.length; i++) {
            mInCallButtons[i] = new ActionButton(IN_CALL_ACTIONS_INFO[i]);

            View vRoot = mInCallButtons[i].getRoot();
            vRoot.measure(0, 0);
            mMaxActionWidth = Math.max(mMaxActionWidth, vRoot.getMeasuredWidth());
            mMaxActionHeight = Math.max(mMaxActionHeight, vRoot.getMeasuredHeight());
        }
        mInCallBtnHangUp = findViewById(R.id.v_hangup);
        mInCallBtnHangUp.setBackgroundResource(R.drawable.ripple_circle_mtalkred);
        mInCallBtnHangUp.setOnClickListener(this);
        // keypad
        initKeypad();
        for (int i = 0; i < IN_CALL_ACTIONS_INFO.length; i++) {
            ViewGroup.LayoutParams layoutParams = mInCallButtons[i].getRoot().getLayoutParams();
            layoutParams.width = mMaxActionWidth;
            layoutParams.height = mMaxActionHeight;
        }
    }

    /**
     * Derives the mode from whether the call rings locally and returns when it is unchanged, so it
     * is cheap to call on every status update. Leaving the ringing mode swaps containers, with a
     * 300 ms cross-fade when dragging is used. Any failure, including no current call, hangs up.
     */
    private void setMode() {
        try {
            Mode mode;
            if (getCurrentCallSafe().isLocalRinging()) {
                mode = Mode.Incoming;
            } else {
                mode = Mode.Ongoing;
            }
            if (CommonUtils.equals(mode, mMode)) {
                return;
            }
            // Read before mMode changes, because afterwards isIncomingCallMode reflects the new
            // mode.
            boolean bSwitchFromIncomingCall = isIncomingCallMode();
            Logger.logd(this, "setMode():%s => %s", mMode, mode);
            mMode = mode;
            if (isIncomingCallMode()) {
                applyIncomingCallWindowFeatures();
            } else {
                applyOngoingCallWindowFeatures(bSwitchFromIncomingCall);
                if (bSwitchFromIncomingCall) {
                    if (mIncomingCallSlidingEnabled) {
                        CommonUtils.crossFadeViews(mOngoingCallContainer, mIncomingCallContainer, 300);
                    } else {
                        mOngoingCallContainer.setVisibility(View.VISIBLE);
                        mIncomingCallContainer.setVisibility(View.GONE);
                    }
                }
            }
        } catch (Throwable t) {
            Logger.loge(this, "setMode():%s", StackTraceUtil.printStackTrace(t));
            hangUp();
        }
    }

    /**
     * Lets the ringing screen show over the lock screen, wake the display and stay on, and points
     * the volume keys at the ring stream.
     */
    private void applyIncomingCallWindowFeatures() {
        CommonUtils.setWindowFeatures(this, Arrays.asList(
                CommonUtils.WindowFeature.DISMISS_KEYGUARD,
                CommonUtils.WindowFeature.SHOW_WHEN_LOCKED,
                CommonUtils.WindowFeature.TURN_SCREEN_ON,
                CommonUtils.WindowFeature.KEEP_SCREEN_ON));
        setVolumeControlStream(AudioManager.STREAM_RING);
        Logger.logd(this, "applyIncomingCallWindowFeatures()");
    }

    /**
     * Stops the hint and points volume keys at the configured player stream. The keep-screen-on
     * flag from ringing is cleared, then added back only in sensor mode. The keyguard is dismissed
     * only when the screen opened straight into an ongoing call, not when it came from ringing.
     */
    private void applyOngoingCallWindowFeatures(boolean bSwitchFromIncomingCall) {
        stopAnswerAnimation();
        setVolumeControlStream(ApplicationConfig.getInstance().getPlayerStreamType());
        if (bSwitchFromIncomingCall) {
            CommonUtils.clearWindowFeature(this, CommonUtils.WindowFeature.KEEP_SCREEN_ON);
        }
        if (mProximityWakeLockUnusable) {
            CommonUtils.setWindowFeatures(this, Arrays.asList(
                    CommonUtils.WindowFeature.SHOW_WHEN_LOCKED,
                    CommonUtils.WindowFeature.TURN_SCREEN_ON,
                    CommonUtils.WindowFeature.KEEP_SCREEN_ON));
            if (!bSwitchFromIncomingCall) {
                CommonUtils.setWindowFeatures(this, Arrays.asList(
                        CommonUtils.WindowFeature.DISMISS_KEYGUARD));
            }
            // initialize event based "software" proximity sensor
            mInCallSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            if (mInCallSensorManager != null) {
                List<Sensor> sensors = mInCallSensorManager.getSensorList(Sensor.TYPE_PROXIMITY);
                if (sensors != null && sensors.size() > 0) {
                    mInCallProximitySensor = sensors.get(0);
                    mInCallProximitySensorMaxRange = mInCallProximitySensor.getMaximumRange();
                    mInCallSensorManager.registerListener(this, mInCallProximitySensor, SensorManager.SENSOR_DELAY_GAME);
                    Logger.logd(this, "applyOngoingCallWindowFeatures():created proximity sensor:mInCallProximitySensorMaxRange(%s),mProximitySensorHasPositiveMinRange(%b)", mInCallProximitySensorMaxRange, mProximitySensorHasPositiveMinRange);
                } else {
                    Logger.loge(this, "switch2InCallMode():Unable to get proximity sensor");
                }
                AudioRoutingStatus currentAudioRoutingStatus = getCurrentCallSafe().getCurrentAudioRoutingStatus();
                setVirtualProximitySensorEnabled(
                        !WiredHeadsetMonitor.getInstance().isHeadsetConnected() &&
                                currentAudioRoutingStatus != AudioRoutingStatus.BLUETOOTH &&
                                currentAudioRoutingStatus != AudioRoutingStatus.LOUDSPEAKER);
            }
        } else {
            CommonUtils.setWindowFeatures(this, Arrays.asList(
                    CommonUtils.WindowFeature.SHOW_WHEN_LOCKED,
                    CommonUtils.WindowFeature.TURN_SCREEN_ON));
            if (!bSwitchFromIncomingCall) {
                CommonUtils.setWindowFeatures(this, Arrays.asList(
                        CommonUtils.WindowFeature.DISMISS_KEYGUARD));
            }
        }
        Logger.logd(this, "switch2InCallMode()");
    }

    /**
     * Only the first call does the cleanup and sends the service to background, because it clears
     * instance; every call closes the screen with a fade and slide-out transition.
     */
    public void dismiss() {
        Logger.logd(this, "dismiss():instance is null(%b)", instance == null);
        try {
            if (instance != null) {
                instance = null;
                dismissCallQualityInfoPopup();
                if (mInCallProximitySensor != null) {
                    mInCallSensorManager.unregisterListener(this);
                }
                mInCallProximitySensor = null;
                MtalkServiceHandler.getInstance().start("ActivityCall.dismiss", "ACTION_BACKGROUND", null);
            }
        } catch (Throwable t) {
            Logger.loge(this, "dismiss():%s", StackTraceUtil.printStackTrace(t));
        }
        closeActivity();
        overridePendingTransition(R.anim.fade_in_fast, R.anim.set_slide_out_right_alpha);
    }

    /**
     * Null whenever no call screen is live, so callers must check before use.
     */
    public static ActivityCall getInstance() {
        return instance;
    }

    /**
     * Drops any action within 1000 ms of the last accepted one. Example: actions at 0 ms and 600
     * ms: the second is skipped; one at 1200 ms runs. The time is stored before the call check, so
     * an action with no call still starts the quiet period.
     */
    public void handleNoTouchAction(NoTouchAction action) {
        if (action == null) {
            return;
        }
        try {
            Logger.logd(this, "handleNoTouchAction():action(%s)", action);
            long currentTimestamp = SystemClock.elapsedRealtime();
            if (mLastNoTouchActionTimestamp != -1 && (currentTimestamp - mLastNoTouchActionTimestamp) < 1000) {
                Logger.logw(this, "handleNoTouchAction():skip events due to hysteresis");
            } else {
                mLastNoTouchActionTimestamp = SystemClock.elapsedRealtime();
                CallInfo call = getCurrentCallSafe();
                if (call == null) {
                    return;
                }
                switch (action) {
                    case ANSWER_BUTTON:
                        answer();
                        break;
                    case HANGUP_BUTTON:
                        hangUp();
                        break;
                    case HEADSET_BUTTON:
                        // headset button pressed
                        if (call.isLocalRinging()) {
                            answer();
                        } else {
                            hangUp();
                        }
                        break;
                }
            }
        } catch (Exception e) {
            Logger.loge(this, "handleNoTouchAction():%s", StackTraceUtil.printStackTrace(e));
        }
    }

    /**
     * Returns true for every key it knows, so the camera, call and media keys never reach other
     * handlers while this screen is shown. Call and media keys act only on UP, and only when a
     * wired headset is in, audio is on Bluetooth or the call is ringing.
     */
    private boolean processKeyEvent(int iKeyCode, KeyEventType eventType) {
        Logger.logd(this, "processKeyEvent():keyCode(%d),type(%s)", iKeyCode, eventType);
        switch (iKeyCode) {
            case KeyEvent.KEYCODE_CAMERA:
                // always prevent other components to respond
                return true;
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_ENDCALL:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_CLOSE:
                boolean bIsHeadsetActive;
                try {
                    CallInfo call = getCurrentCallSafe();
                    // A failure here, such as no current call, counts as no headset, so the key is
                    // consumed without any action.
                    bIsHeadsetActive = WiredHeadsetMonitor.getInstance().isHeadsetConnected() ||
                            call.getCurrentAudioRoutingStatus() == AudioRoutingStatus.BLUETOOTH ||
                            call.isLocalRinging();
                } catch (Throwable t) {
                    bIsHeadsetActive = false;
                }
                if (eventType == KeyEventType.UP && bIsHeadsetActive) {
                    NoTouchAction action = null;
                    switch (iKeyCode) {
                        case KeyEvent.KEYCODE_CALL:
                            action = NoTouchAction.ANSWER_BUTTON;
                            break;
                        case KeyEvent.KEYCODE_ENDCALL:
                            action = NoTouchAction.HANGUP_BUTTON;
                            break;
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                            action = NoTouchAction.HEADSET_BUTTON;
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            // a quick second press within 240 ms means hang up, a single press is resolved after 300 ms
                            try {
                                // Example: a first press at t=0 stores the key and schedules the
                                // detector for 300 ms. A second press at t=180 is under 240 ms, so
                                // it hangs up and cancels the detector. Without a second press the
                                // detector replays the key near t=300, the gap is at least 240 ms,
                                // and it becomes a headset press. Play and pause are both stored
                                // as play/pause, so they pair with each other.
                                long currentTimestamp = SystemClock.elapsedRealtime();
                                if (mLastMediaKeyCode == -1) {
                                    MtalkApplication.getInstance().getMainThreadHandler().removeCallbacks(mDoubleKeyClickDetector);
                                    mLastMediaKeyCode = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
                                    mLastMediaKeyTimestamp = currentTimestamp;
                                    MtalkApplication.getInstance().getMainThreadHandler().postDelayed(mDoubleKeyClickDetector, 300);
                                } else if (mLastMediaKeyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                                    if ((currentTimestamp - mLastMediaKeyTimestamp) < 240) {
                                        action = NoTouchAction.HANGUP_BUTTON;
                                    } else {
                                        action = NoTouchAction.HEADSET_BUTTON;
                                    }
                                    MtalkApplication.getInstance().getMainThreadHandler().removeCallbacks(mDoubleKeyClickDetector);
                                    mLastMediaKeyCode = -1;
                                    mLastMediaKeyTimestamp = -1;
                                } else {
                                    action = NoTouchAction.HEADSET_BUTTON;
                                    mLastMediaKeyCode = -1;
                                    mLastMediaKeyTimestamp = -1;
                                }
                            } catch (Throwable t) {
                                Logger.loge(this, "processKeyEvent():%s", StackTraceUtil.printStackTrace(t));
                            }
                            break;
                        // Stop and close hang up at once and also cancel any pending double-press
                        // detection.
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                        case KeyEvent.KEYCODE_MEDIA_CLOSE:
                            action = NoTouchAction.HANGUP_BUTTON;
                            mLastMediaKeyCode = -1;
                            mLastMediaKeyTimestamp = -1;
                            MtalkApplication.getInstance().getMainThreadHandler().removeCallbacks(mDoubleKeyClickDetector);
                            break;
                    }
                    // A null action, as after the first press of a possible double, is ignored by
                    // handleNoTouchAction.
                    handleNoTouchAction(action);
                }
                return true;
        }
        return false;
    }

    /**
     * Shows only when hidden and hides only when shown, so repeated calls do not replay the slide.
     * Opening the keypad closes the quality popup; hiding uses INVISIBLE, which keeps its space.
     */
    private void setKeypadVisibility(boolean visible) {
        if (visible && !isKeypadVisible()) {
            dismissCallQualityInfoPopup();
            mInCallKeypad.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_up));
            mInCallKeypad.setVisibility(View.VISIBLE);
        } else if (!visible && isKeypadVisible()) {
            mInCallKeypad.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_down));
            mInCallKeypad.setVisibility(View.INVISIBLE);
        }
    }

    private ActionButton getActionButton(InCallAction action) {
        return mInCallButtons[action.ordinal()];
    }

    /**
     * One handler for every clickable view of the screen, chosen by view id; any failure is logged
     * and the click dropped.
     */
    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.iv_backspace:
                    setKeypadVisibility(false);
                    break;
                case R.id.v_answer:
                    answer();
                    break;
                case R.id.v_hangup:
                // The keypad's dial button hangs up here, like the hang-up and reject buttons.
                case R.id.v_dial_container:
                case R.id.v_reject:
                    hangUp();
                    break;
                case R.id.v_mute:
                    // Toggles from the button's checked state, which update keeps in line with the
                    // call, then refreshes the buttons.
                    CallManager.getInstance().setMuteOn(!getActionButton(InCallAction.Mute).isChecked());
                    update(UpdateReason.Other);
                    break;
                case R.id.v_speaker:
                    // The speaker button toggles between loudspeaker and earpiece only, never
                    // straight to Bluetooth.
                    CallManager.getInstance().setCurrentAudioRoutingStatus(getActionButton(InCallAction.Speaker).isChecked() ? AudioRoutingStatus.EARPIECE : AudioRoutingStatus.LOUDSPEAKER);
                    update(UpdateReason.Other);
                    break;
                case R.id.v_keypad:
                    setKeypadVisibility(true);
                    break;
                case R.id.v_bluetooth:
                    // With Bluetooth audio disabled in config only a toast is shown and routing is
                    // left alone.
                    if (!ApplicationConfig.getInstance().getUseBluetoothAudioDevice()) {
                        CommonUtils.showToast(R.string.call_bluetooth_headset_disabled, Gravity.BOTTOM, true);
                        return;
                    }
                    AudioRoutingStatus currentAudioRoutingStatus = getCurrentCallSafe().getCurrentAudioRoutingStatus();
                    Logger.logd(this, "onClick():bluetooth:currentAudioRoutingStatus(%s)", currentAudioRoutingStatus);
                    handleBluetoothRoutingRequest(currentAudioRoutingStatus != AudioRoutingStatus.BLUETOOTH);
                    break;
                case R.id.v_hold:
                    setKeypadVisibility(false);
                    // If the call is held or a hold or resume is pending, this click asks to
                    // resume; while the phone's own telephony is busy that is refused with a
                    // message and the button stays checked. Otherwise hold is flipped from the
                    // button's checked state.
                    CallInfo call = getCurrentCallSafe();
                    boolean bActionRequestedByUser = (call.isOnHold() || call.isHoldOrResumeInProgress());
                    ActionButton btnHold = getActionButton(InCallAction.Hold);
                    if (TelephonyHandler.getInstance().isTelephonyBusy() && bActionRequestedByUser) {
                        btnHold.setChecked(true);
                        showMessageDialog(R.string.call_unable_to_resume_busy, true);
                    } else {
                        CallManager.getInstance().setHoldOn(!btnHold.isChecked());
                    }
                    break;
                case R.id.v_connection_quality_container:
                    // The quality label toggles the popup, but does not open it while the keypad
                    // is showing.
                    if (isCallPopupVisible()) {
                        dismissCallQualityInfoPopup();
                    } else {
                        if (!isKeypadVisible()) {
                            showCallQualityInfoPopup();
                        }
                    }
                    break;
                case R.id.v_key_eight:
                case R.id.v_key_five:
                case R.id.v_key_four:
                case R.id.v_key_hash:
                case R.id.v_key_nine:
                case R.id.v_key_one:
                case R.id.v_key_seven:
                case R.id.v_key_six:
                case R.id.v_key_star:
                case R.id.v_key_three:
                case R.id.v_key_two:
                case R.id.v_key_zero:
                    // Each key's tag is its index set in initKeypad; its label is appended to the
                    // display and its first character is sent as DTMF.
                    String sDisplayString = KeyboardHandler.getInstance().getKeyLabel((Integer) v.getTag());
                    mInCallKeypadDisplay.setText(String.format("%s%s", mInCallKeypadDisplay.getText().toString(), sDisplayString));
                    CallManager.getInstance().sendDtmf(sDisplayString.charAt(0));
                    break;
            }
        } catch (Throwable t) {
            Logger.loge(this, "onClick():%s", StackTraceUtil.printStackTrace(t));
        }
    }

    /**
     * Only the keypad's close button registers this long click, which clears the typed digits.
     */
    @Override
    public boolean onLongClick(View v) {
        mInCallKeypadDisplay.setText("");
        return true;
    }

    /**
     * Turning Bluetooth on depends on the headset: unsupported shows a toast, not connected opens
     * system Bluetooth settings, and a matching sample rate requests routing at once. When the
     * rates differ and the call is connected, the current route is saved as default, the route
     * marked as waiting for the rate switch and the call put on hold; before connection a toast is
     * shown. Turning it off routes to the earpiece.
     */
    private void handleBluetoothRoutingRequest(boolean start) throws Throwable {
        BluetoothHeadsetMonitor bhm = BluetoothHeadsetMonitor.getInstance();
        CallInfo call = getCurrentCallSafe();
        if (start) {
            if (bhm.isHeadsetSupported()) {
                if (bhm.isHeadsetConnected()) {
                    if (call.getSampleRate() != BluetoothHeadsetMonitor.BT_SAMPLE_RATE_HZ) {
                        if (call.isConnected()) {
                            Logger.logd(this, "handleBluetoothRoutingRequest(): current call sample rate is different by %d and call is connected => switch sample rate", BluetoothHeadsetMonitor.BT_SAMPLE_RATE_HZ);
                            call.setDefaultAudioRoutingStatus(call.getCurrentAudioRoutingStatus());
                            call.setCurrentAudioRoutingStatus(AudioRoutingStatus.BLUETOOTH_WAITING_FOR_SAMPLE_RATE_SWITCH);
                            setKeypadVisibility(false);
                            CallManager.getInstance().setHoldOn(true);
                        } else {
                            getActionButton(InCallAction.Bluetooth).setChecked(false);
                            Logger.logw(this, "handleBluetoothRoutingRequest(): current call sample rate is different by %d and call is not still connected => show msg", BluetoothHeadsetMonitor.BT_SAMPLE_RATE_HZ);
                            final Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.call_bluetooth_headset_too_early), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    } else {
                        CallManager.getInstance().setCurrentAudioRoutingStatus(AudioRoutingStatus.BLUETOOTH_REQUEST);
                        update(ActivityCall.UpdateReason.Other);
                    }
                } else {
                    getActionButton(InCallAction.Bluetooth).setChecked(false);
                    CommonUtils.startActivity(this, new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS));
                }
            } else {
                getActionButton(InCallAction.Bluetooth).setChecked(false);
                final Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.call_bluetooth_headset_unsupported), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        } else {
            CallManager.getInstance().setCurrentAudioRoutingStatus(AudioRoutingStatus.EARPIECE);
            update(ActivityCall.UpdateReason.Other);
        }
    }

    /**
     * Does nothing in test mode; a failing hang-up is ignored and the screen is dismissed anyway.
     */
    private void hangUp() {
        if (isTestMode()) {
            return;
        }
        try {
            CallManager.getInstance().hangUp();
        } catch (Throwable t) {
        }
        dismiss();
    }

    /**
     * Unlike hangUp, a successful answer leaves the screen open; the switch to the ongoing layout
     * happens when a CallStatusUpdate reaches setMode. Only a failure dismisses the screen.
     */
    private void answer() {
        if (isTestMode()) {
            return;
        }
        try {
            CallManager.getInstance().answer();
        } catch (Throwable t) {
            Logger.loge(this, "answer():%s", StackTraceUtil.printStackTrace(t));
            dismiss();
        }
    }

    /**
     * Enabling checks the Bluetooth button and then flips it every
     * UI_BLUETOOTH_ACTIVATOR_BLINKER_INTERVAL_MS while the call's route is activating; the loop
     * stops posting once activation ends. Enabling while a loop exists does nothing, and disabling
     * removes the pending post and forgets the loop.
     */
    private void setBluetoothActivatingBlinkerEnabled(boolean enabled) {
        Handler mainThreadHandler = MtalkApplication.getInstance().getMainThreadHandler();
        if (enabled) {
            if (mInCallBluetoothActivatingBlinker == null) {
                ActionButton bluetooth = getActionButton(InCallAction.Bluetooth);
                mInCallBluetoothActivatingBlinker = new Runnable() {
                    public void run() {
                        try {
                            CallInfo call = getCurrentCallSafe();
                            if (call != null && call.getCurrentAudioRoutingStatus().isBluetoothRoutingActivating()) {
                                bluetooth.setChecked(!bluetooth.isChecked());
                                mainThreadHandler.postDelayed(mInCallBluetoothActivatingBlinker, BluetoothHeadsetMonitor.UI_BLUETOOTH_ACTIVATOR_BLINKER_INTERVAL_MS);
                            }
                        } catch (Throwable t) {
                            Logger.loge(this, "run():%s", StackTraceUtil.printStackTrace(t));
                        }
                    }
                };
                bluetooth.setChecked(true);
                mainThreadHandler.postDelayed(mInCallBluetoothActivatingBlinker, BluetoothHeadsetMonitor.UI_BLUETOOTH_ACTIVATOR_BLINKER_INTERVAL_MS);
            }
        } else {
            if (mInCallBluetoothActivatingBlinker != null) {
                mainThreadHandler.removeCallbacks(mInCallBluetoothActivatingBlinker);
                mInCallBluetoothActivatingBlinker = null;
            }
        }
    }

    /**
     * Any of the three pending Bluetooth states starts the blink; BLUETOOTH stops it and checks
     * the button, and every other state stops it and unchecks the button.
     */
    private void setBluetoothButtonStatus(AudioRoutingStatus currentAudioRoutingStatus) {
        Logger.logd(this, "setBluetoothButtonStatus():currentAudioRoutingStatus(%s)", currentAudioRoutingStatus);
        switch (currentAudioRoutingStatus) {
            case BLUETOOTH_REQUEST:
            case BLUETOOTH_WAITING_FOR_SAMPLE_RATE_SWITCH:
            case BLUETOOTH_WAITING_FOR_SCO_CONNECTION:
                setBluetoothActivatingBlinkerEnabled(true);
                break;
            case BLUETOOTH:
                setBluetoothActivatingBlinkerEnabled(false);
                getActionButton(InCallAction.Bluetooth).setChecked(true);
                break;
            default:
                setBluetoothActivatingBlinkerEnabled(false);
                getActionButton(InCallAction.Bluetooth).setChecked(false);
                break;
        }
    }

    /**
     * Returns at once without a call. The reason decides the status text handling; except for
     * CallQualityUpdate it then refreshes every button from the call. Controls are gated by
     * isCallControlsEnabled, so a near proximity reading disables them and makes the hang-up
     * button stop taking clicks.
     */
    public void update(UpdateReason reason) {
        try {
            CallInfo call = getCurrentCallSafe();
            if (call == null) {
                return;
            }

            switch (reason) {
                case OnInit:
                    mStatus.setCurrentText(getCurrentCallSafe().getCallStatusDescription());
                    break;
                case CallStatusUpdate:
                    // status updates
                    String statusString = getCurrentCallSafe().getCallStatusDescription();
                    // The first status is set without animation; later changes animate through the
                    // switcher, and an equal text is skipped.
                    if (CommonUtils.doesNotEqual(statusString, mLastCallStatusDesciption)) {
                        if (mLastCallStatusDesciption == null) {
                            mStatus.setCurrentText(statusString);
                        } else {
                            mStatus.setText(statusString);
                        }
                        mLastCallStatusDesciption = statusString;
                    }
                    // A status change may mean the call stopped ringing, so the mode is rechecked
                    // here.
                    setMode();
                    break;
                case CallQualityUpdate:
                    mStatus.setCurrentText(getCurrentCallSafe().getCallStatusDescription());
                    setCallQuality();
                    // Quality updates return here and skip the button refresh below.
                    return;
            }

            boolean callIsConnected = call.isConnected();
            boolean callIsPendingHoldOrResume = call.isHoldOrResumeInProgress();
            boolean callIsOnHold = call.isOnHold();
            boolean bluetoothIsConnected = BluetoothHeadsetMonitor.getInstance().isHeadsetConnected();
            AudioRoutingStatus arStatus = call.getCurrentAudioRoutingStatus();
            boolean isBluetoothRoutingInProgress = arStatus.isBluetoothRoutingSwitching();
            boolean isMuted = call.isMuted();
            boolean isSessionProgress = call.isSessionProgress();
            boolean bluetoothReInitStreamsOnSCOChanges = ApplicationConfig.getInstance().getBluetoothReInitStreamsOnSCOChanges();

            setCallQuality();

            // action buttons
            ActionButton bActionMute = getActionButton(InCallAction.Mute);
            ActionButton bActionKeypad = getActionButton(InCallAction.Keypad);
            ActionButton bActionSpeaker = getActionButton(InCallAction.Speaker);
            ActionButton bActionBluetooth = getActionButton(InCallAction.Bluetooth);
            ActionButton bActionHold = getActionButton(InCallAction.Hold);
            // Hold needs a connected or held call, no pending hold or resume, no Bluetooth switch
            // in progress and enabled controls.
            boolean bHoldIsEnabled = isCallControlsEnabled() && !isBluetoothRoutingInProgress && !callIsPendingHoldOrResume && (callIsConnected || callIsOnHold);

            bActionHold.setChecked(callIsOnHold);
            bActionHold.setEnabled(bHoldIsEnabled);
            // If bluetooth is connected then you must at first disable it.
            // Then you can enable speaker.
            // If besides bluetooth is not available or switch audio path off in settings then speaker can also be enabled while on hold.
            boolean bSpeakerIsEnabled = ((bluetoothReInitStreamsOnSCOChanges && (!bluetoothIsConnected || bHoldIsEnabled)) ||
                    (!bluetoothReInitStreamsOnSCOChanges && isCallControlsEnabled() && !isBluetoothRoutingInProgress && !callIsOnHold && !callIsPendingHoldOrResume));
            // Example: with stream re-init on and a Bluetooth headset connected, speaker is
            // enabled only when hold is; without a headset it is always enabled. With re-init off,
            // speaker needs enabled controls, no hold, no pending hold or resume and no Bluetooth
            // switch.
            bActionSpeaker.setChecked(arStatus == AudioRoutingStatus.LOUDSPEAKER);
            bActionSpeaker.setEnabled(bSpeakerIsEnabled);
            boolean bMuteIsEnabled = isCallControlsEnabled() && !isBluetoothRoutingInProgress && callIsConnected;

            bActionMute.setChecked(isMuted);
            bActionMute.setEnabled(bMuteIsEnabled);
            // Bluetooth follows the same re-init-off rule as speaker, while with re-init on it
            // simply follows whether hold is enabled.
            boolean bBluetoothIsEnabled = ((bluetoothReInitStreamsOnSCOChanges && bHoldIsEnabled) ||
                    (!bluetoothReInitStreamsOnSCOChanges && isCallControlsEnabled() && !isBluetoothRoutingInProgress && !callIsOnHold && !callIsPendingHoldOrResume));
            setBluetoothButtonStatus(arStatus);
            bActionBluetooth.setEnabled(bBluetoothIsEnabled);
            // keypad is allowed only on session progress or when connected
            boolean bKeypadIsEnabled = isCallControlsEnabled() && (isSessionProgress || callIsConnected);

            bActionKeypad.setEnabled(bKeypadIsEnabled);
            if (mInCallKeypad != null) {
                mInCallKeypad.setEnabled(bKeypadIsEnabled);
            }
            // An open keypad slides away when keypad use becomes disabled, for example when
            // controls are disabled by the sensor.
            if (!bKeypadIsEnabled && isKeypadVisible()) {
                setKeypadVisibility(false);
            }

            boolean callControlsEnabled = isCallControlsEnabled();
            mInCallBtnHangUp.setClickable(callControlsEnabled);
        } catch (Exception e) {
            Logger.loge(this, "update():%s", StackTraceUtil.printStackTrace(e));
        }
    }

    /**
     * Binds every key view from KeyboardHandler, storing the key index as its tag for onClick. A
     * downward fling, seen by the detector that dispatchTouchEvent feeds, hides the keypad. The
     * close button hides it on tap and clears digits on long press, and the display gets a left
     * margin equal to that button's width.
     */
    private void initKeypad() {
        Typeface robotoRegularTypeFace = FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_REGULAR, this);
        Typeface robotoMediumTypeFace = FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_MEDIUM, this);
        Typeface robotoCondensedTypeFace = FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_CONDENSED, this);
        KeyboardHandler keypadHandler = KeyboardHandler.getInstance();
        mInCallKeypad = findViewById(R.id.v_keypad_container);
        mInCallKeypadGestureDetector = new GestureDetectorCompat(this, new GestureDetector.SimpleOnGestureListener() {
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                try {
                    float ys = e1.getY();
                    float ye = e2.getY();
                    if (ys < ye && isKeypadVisible()) {
                        setKeypadVisibility(false);
                        return true;
                    }
                } catch (Throwable t) {
                }
                return false;
            }
        });
        int keysCount = keypadHandler.getKeysCount();
        final int PADDING = (int) getResources().getDimension(R.dimen.header_small_padding);
        for (int i = 0; i < keysCount; i++) {
            View vRoot = mInCallKeypad.findViewById(keypadHandler.getKeyViewResId(i));
            CommonUtils.selectableViewBackground(vRoot, true);
            CommonUtils.setViewPaddingTopBottom(vRoot, PADDING, PADDING);
            vRoot.setOnClickListener(this);
            vRoot.setTag(i);
            TextView tvKeyLabel = (TextView) vRoot.findViewById(R.id.tv_label);
            tvKeyLabel.setText(keypadHandler.getKeyLabel(i));
            tvKeyLabel.setTypeface(robotoMediumTypeFace);
            TextView tvKeySubLabel = (TextView) vRoot.findViewById(R.id.tv_sublabel);
            tvKeySubLabel.setText(keypadHandler.getKeySubLabel(i));
            tvKeySubLabel.setTypeface(robotoCondensedTypeFace);
        }
        // backspace button
        ImageView ivBackspace = (ImageView) mInCallKeypad.findViewById(R.id.iv_backspace);
        ivBackspace.setBackgroundResource(R.drawable.ripple_circle_white);
        ivBackspace.setImageResource(R.mipmap.close);
        ivBackspace.setOnClickListener(this);
        ivBackspace.setOnLongClickListener(this);
        ivBackspace.measure(0, 0);
        int iPadding = ivBackspace.getMeasuredWidth();
        // keypad typed number
        mInCallKeypad.findViewById(R.id.tv_keyboard_hint).setVisibility(View.GONE);
        mInCallKeypadDisplay = (TextView) mInCallKeypad.findViewById(R.id.tv_typed_number);
        ((View) mInCallKeypadDisplay.getParent()).setVisibility(View.VISIBLE);
        mInCallKeypadDisplay.setTypeface(robotoRegularTypeFace);
        mInCallKeypadDisplay.setText("");
        ((ViewGroup.MarginLayoutParams) mInCallKeypadDisplay.getLayoutParams()).leftMargin = iPadding;
        // dial button, used here to hang up
        View dialContainer = mInCallKeypad.findViewById(R.id.v_dial_container);
        dialContainer.setOnClickListener(this);
        CommonUtils.setViewPaddingBottom(dialContainer, (int) getResources().getDimension(R.dimen.header_padding));
        ImageView btnDial = (ImageView) dialContainer.findViewById(R.id.iv_dial);
        btnDial.setImageResource(R.mipmap.hangup);
        dialContainer.setBackgroundResource(R.drawable.ripple_circle_white);
    }

    /**
     * Gives every key the largest key's height and its width plus side spacing. Spacing is a sixth
     * of the width left after three keys, capped at 1.2 key widths. Example: keypad 1080 px, key
     * 200 px: min(240, (1080 - 600) / 6 = 80) = 80, so each key is 360 px wide and three fill the
     * row.
     */
    private void adjustKeypadLayout() {
        try {
            KeyboardHandler keys = KeyboardHandler.getInstance();
            int keysCount = keys.getKeysCount();
            int iMaxActionWidth = 0;
            int iMaxActionHeight = 0;
            for (int i = 0; i < keysCount; i++) {
                View vKey = mInCallKeypad.findViewById(keys.getKeyViewResId(i));
                iMaxActionWidth = Math.max(iMaxActionWidth, vKey.getMeasuredWidth());
                iMaxActionHeight = Math.max(iMaxActionHeight, vKey.getMeasuredHeight());
            }
            int horizontalSpacing = Math.min((int) (1.2 * iMaxActionWidth), (mInCallKeypad.getMeasuredWidth() - 3 * iMaxActionWidth) / 6);
            int keyWidth = iMaxActionWidth + 2 * horizontalSpacing;
            for (int i = 0; i < keysCount; i++) {
                View vKey = mInCallKeypad.findViewById(keys.getKeyViewResId(i));
                ViewGroup.LayoutParams layoutParams = vKey.getLayoutParams();
                layoutParams.width = keyWidth;
                layoutParams.height = iMaxActionHeight;
                vKey.setLayoutParams(layoutParams);
            }
        } catch (Throwable t) {
            Logger.loge(this, "adjustKeyboardLayout():%s", StackTraceUtil.printStackTrace(t));
        }
    }

    /**
     * Only a connected call with media updates anything; the label text changes only when the
     * level changes, while an open popup is refreshed on every call. The level indexes
     * QUALITY_INDICATOR_STRING_IDS directly.
     */
    private void setCallQuality() {
        CallInfo call = getCurrentCallSafe();
        int level = call.getQualityLevel();
        if (call.isConnected() && call.hasMedia()) {
            if (mCurrenQualityIndicatorLevel != level) {
                mCurrenQualityIndicatorLevel = level;
                mConnectionQuality.setText(CommonUtils.getHtmlFormattedText(String.format(getString(R.string.call_connection_quality_info_format), getString(QUALITY_INDICATOR_STRING_IDS[level]))));
                if (mConnectionQualityContainer.getVisibility() != View.VISIBLE) {
                    mConnectionQualityContainer.setVisibility(View.VISIBLE);
                }
            }
            if (isCallPopupVisible()) {
                updateCallQualityData(call.getQualityInfoArray());
            }
        }
    }

    /* call quality info popup */
    private boolean isCallPopupVisible() {
        return (mInCallPopup != null && mInCallPopup.isShowing());
    }

    /**
     * Builds the popup on first use and measures its content; its touch interceptor closes it on
     * any touch. Data is refreshed each time before it drops down under the quality label, and a
     * popup already showing is left alone.
     */
    private void showCallQualityInfoPopup() {
        CallInfo call = getCurrentCallSafe();
        if (call == null) {
            return;
        }
        if (mInCallPopup == null) {
            mInCallPopup = new PopupWindow(this);
            mInCallPopup.setTouchable(true);
            mInCallPopup.setOutsideTouchable(true);
            mInCallPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            mInCallPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            mInCallPopup.setContentView(mInCallPopupView);
            mInCallPopup.setTouchInterceptor((v, event) -> {
                dismissCallQualityInfoPopup();
                return true;
            });
            mInCallPopup.setBackgroundDrawable(null);
            updateCallQualityData(call.getQualityInfoArray());
            int iMeasureSpec = View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            mInCallPopupView.measure(iMeasureSpec, iMeasureSpec);
        } else {
            if (isCallPopupVisible()) {
                return;
            }
        }
        updateCallQualityData(call.getQualityInfoArray());
        mInCallPopup.showAsDropDown(mConnectionQualityContainer, 0, 0);
    }

    /**
     * Failures while closing are ignored, since this also runs from onDestroy and
     * setKeypadVisibility.
     */
    private void dismissCallQualityInfoPopup() {
        try {
            if (isCallPopupVisible()) {
                mInCallPopup.dismiss();
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Copies as many values as both arrays hold, so a shorter or longer array from the call leaves
     * extra rows or values untouched, then asks the popup content to lay out again.
     */
    private void updateCallQualityData(String[] qualityInfos) {
        if (mInCallQualityInfos == null) {
            return;
        }
        for (int i = 0; i < Math.min(qualityInfos.length, mInCallQualityInfos.length); i++) {
            mInCallQualityInfos[i].setText(qualityInfos[i]);
        }
        mInCallPopupView.requestLayout();
    }

    /**
     * Registered only in sensor mode. A far reading enables controls and restores brightness; a
     * near one disables them and dims the screen to 0.01. Example with a 5 cm sensor: with
     * positive min range only 5.0 counts as far; otherwise any value above 0 does, so 0 means
     * near.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            if (event.sensor.getType() == mInCallProximitySensor.getType()) {
                if (instance == null) {
                    return;
                }
                if (event.values.length > 0) {
                    boolean bControlsEnabled = (mProximitySensorHasPositiveMinRange ? event.values[0] == mInCallProximitySensorMaxRange : event.values[0] > 0);
                    mInCallControlsEnabled = bControlsEnabled;
                    update(ActivityCall.UpdateReason.Other);
                    if (mProximityWakeLockUnusable) {
                        WindowManager.LayoutParams params = getWindow().getAttributes();
                        params.screenBrightness = bControlsEnabled ? -1 : 0.01f; // -1 restores the default brightness
                        getWindow().setAttributes(params);
                    }
                }
            }
        } catch (Exception e) {
            Logger.logd(this, "onSensorChanged():%s", StackTraceUtil.printStackTrace(e));
        }
    }

    /**
     * Unchecks the hold button first, so the click path asks for hold on, unless the resume guard
     * in onClick applies because the call is already held or a hold or resume is pending.
     */
    public void forceOnHoldExternally() {
        try {
            ActionButton ab = getActionButton(InCallAction.Hold);
            ab.setChecked(false);
            onClick(ab.getRoot());
        } catch (Throwable t) {
            Logger.loge(this, "forceOnHoldExternally():%s", StackTraceUtil.printStackTrace(t));
        }
    }

    /**
     * Goes through the same click path as the hang-up button, so hangUp and dismiss run, including
     * their test-mode check.
     */
    public void forceHangUpExternally() {
        try {
            if (mInCallBtnHangUp != null) {
                onClick(mInCallBtnHangUp);
            }
        } catch (Throwable t) {
            Logger.loge(this, "forceHangUpExternally():%s", StackTraceUtil.printStackTrace(t));
        }
    }

    /**
     * Controls are enabled unless sensor mode is configured, the virtual sensor is enabled and the
     * last reading was near.
     */
    private boolean isCallControlsEnabled() {
        return (!mProximityWakeLockUnusable || !mInCallProximitySensorEnabled || mInCallControlsEnabled);
    }

    private void updateForegroundStatus() {
        try {
            CallManager.getInstance().setCallActivityForegroundStatus(isInForeground());
        } catch (Throwable t) {
            Logger.loge(this, "setCallActivityForegroundStatus():%s", StackTraceUtil.printStackTrace(t));
        }
    }

    /**
     * Ignored outside sensor mode; the refresh is posted to the UI thread, so this may be called
     * from any thread.
     */
    public void setVirtualProximitySensorEnabled(boolean enabled) {
        if (mProximityWakeLockUnusable) {
            mInCallProximitySensorEnabled = enabled;
            runOnUiThread(() -> {
                update(ActivityCall.UpdateReason.Other);
            });
        }
    }

    /**
     * Drag-up-to-reject. Down stops the answer hint, shows the reject arrows and label and records
     * the start y; moves lift the button between 0 and the max; up past the trigger shrinks both
     * buttons and hangs up when the reject shrink ends, otherwise the button bounces back and the
     * answer side returns.
     */
    private final View.OnTouchListener mOnTouchListenerReject = new View.OnTouchListener() {
        private int mInitialTouchY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (!mIncomingCallIsSliding) {
                        stopAnswerAnimation();
                        mIncomingCallRejectArrows.setVisibility(View.VISIBLE);
                        mIncomingCallAnswerArrows.setVisibility(View.INVISIBLE);
                        CommonUtils.crossFadeViews(mIncomingCallRejectLabel, mIncomingCallAnswerLabel, 300, View.INVISIBLE);
                        ((AnimationDrawable) mIncomingCallRejectArrows.getDrawable()).start();
                        mInitialTouchY = (int) event.getRawY();
                        mIncomingCallIsSliding = true;
                    }
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (mIncomingCallIsSliding) {
                        // Only upward movement counts: with start y 1500, a finger at 1380 lifts
                        // the button 120 px (a negative translation), a finger at 1600 gives 0,
                        // and a lift past the max is clamped to it.
                        int fixedY = -Math.min(Math.max(0, (int) (mInitialTouchY - event.getRawY())), mIncomingCallRejectYMaxTranslation);
                        v.setTranslationY(fixedY);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    if (!mIncomingCallIsSliding) {
                        return true;
                    }
                    mIncomingCallRejectArrows.setVisibility(View.INVISIBLE);
                    ((AnimationDrawable) mIncomingCallRejectArrows.getDrawable()).stop();
                    int fixedY = Math.min(Math.max(0, (int) (mInitialTouchY - event.getRawY())), mIncomingCallRejectYMaxTranslation);
                    if (fixedY >= mIncomingCallRejectYMinTranslationTrigger) {
                        mIncomingCallRejectLabel.setVisibility(View.INVISIBLE);
                        ScaleAnimation scaleAnimation = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        scaleAnimation.setFillAfter(true);
                        scaleAnimation.setDuration(150);
                        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                hangUp();
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationStart(Animation animation) {
                            }
                        });
                        ScaleAnimation scaleAnimationAnswer = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        scaleAnimationAnswer.setFillAfter(true);
                        scaleAnimationAnswer.setDuration(150);
                        mIncomingCallAnswer.startAnimation(scaleAnimationAnswer);
                        mIncomingCallReject.startAnimation(scaleAnimation);
                    } else {
                        v.clearAnimation();
                        // Adding the positive lift to the negative translation brings the button
                        // back to 0; the sliding flag clears only when the bounce ends.
                        v.animate().translationYBy(fixedY).setDuration(300).setInterpolator(new BounceInterpolator()).setListener(new AnimatorListenerAdapter() {
                            public void onAnimationEnd(Animator animator) {
                                mIncomingCallIsSliding = false;
                                if (isIncomingCallMode()) {
                                    CommonUtils.crossFadeViews(mIncomingCallAnswerLabel, mIncomingCallRejectLabel, 300, View.INVISIBLE);
                                    startAnswerAnimation();
                                }
                            }
                        }).start();
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled drag puts the button back without rejecting.
                    if (mIncomingCallIsSliding) {
                        mIncomingCallRejectArrows.setVisibility(View.INVISIBLE);
                        ((AnimationDrawable) mIncomingCallRejectArrows.getDrawable()).stop();
                        v.setTranslationY(0);
                        mIncomingCallIsSliding = false;
                        if (isIncomingCallMode()) {
                            CommonUtils.crossFadeViews(mIncomingCallAnswerLabel, mIncomingCallRejectLabel, 300, View.INVISIBLE);
                            startAnswerAnimation();
                        }
                    }
                    return true;
            }
            return false;
        }
    };

    /**
     * Same gesture as reject but answers; on down it only stops the hint and records the start y,
     * leaving arrows and labels as they are, and the bounce back uses the default interpolator.
     */
    private final View.OnTouchListener mOnTouchListenerAnswer = new View.OnTouchListener() {
        private int mInitialTouchY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (!mIncomingCallIsSliding) {
                        stopAnswerAnimation();
                        mInitialTouchY = (int) event.getRawY();
                        mIncomingCallIsSliding = true;
                    }
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (mIncomingCallIsSliding) {
                        int fixedY = -Math.min(Math.max(0, (int) (mInitialTouchY - event.getRawY())), mIncomingCallAnswerYMaxTranslation);
                        v.setTranslationY(fixedY);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    if (!mIncomingCallIsSliding) {
                        return true;
                    }
                    int fixedY = Math.min(Math.max(0, (int) (mInitialTouchY - event.getRawY())), mIncomingCallAnswerYMaxTranslation);
                    // On trigger the reject button shrinks too, but only the answer shrink's end
                    // calls answer.
                    if (fixedY >= mIncomingCallAnswerYMinTranslationTrigger) {
                        mIncomingCallAnswerArrows.setVisibility(View.INVISIBLE);
                        mIncomingCallAnswerLabel.setVisibility(View.INVISIBLE);
                        ScaleAnimation scaleAnimationAnswer = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        scaleAnimationAnswer.setFillAfter(true);
                        scaleAnimationAnswer.setDuration(150);
                        scaleAnimationAnswer.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                answer();
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationStart(Animation animation) {
                            }
                        });
                        ScaleAnimation scaleAnimation = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        scaleAnimation.setFillAfter(true);
                        scaleAnimation.setDuration(150);
                        mIncomingCallReject.startAnimation(scaleAnimation);
                        mIncomingCallAnswer.startAnimation(scaleAnimationAnswer);
                    } else {
                        v.animate().translationYBy(fixedY).setDuration(300).setListener(new AnimatorListenerAdapter() {
                            public void onAnimationEnd(Animator animator) {
                                mIncomingCallIsSliding = false;
                                if (isIncomingCallMode()) {
                                    startAnswerAnimation();
                                }
                            }
                        }).start();
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled drag puts the button back without answering.
                    if (mIncomingCallIsSliding) {
                        v.setTranslationY(0);
                        mIncomingCallIsSliding = false;
                        if (isIncomingCallMode()) {
                            startAnswerAnimation();
                        }
                    }
                    return true;
            }
            return false;
        }
    };

    /**
     * Nulling the field tells the hint's listeners to stop chaining; the arrow animation stops
     * too. Does nothing when no hint is running.
     */
    private void stopAnswerAnimation() {
        if (mIncomingCallAnswerAnimation != null) {
            mIncomingCallAnswerAnimation.cancel();
            mIncomingCallAnswerAnimation = null;
            mIncomingCallAnswer.clearAnimation();
            ((AnimationDrawable) mIncomingCallAnswerArrows.getDrawable()).stop();
        }
    }

    /**
     * Runs only when dragging is used and no drag is active. Two steps: a 300 ms decelerating lift
     * by the offset that holds its end, then a 1500 ms bouncing fall back whose end starts the
     * cycle again. Each listener checks the field for null and the end checks for a drag, so
     * stopAnswerAnimation or a touch ends the loop.
     */
    private void startAnswerAnimation() {
        if (!mIncomingCallSlidingEnabled) {
            return;
        }
        stopAnswerAnimation();
        if (mIncomingCallIsSliding) {
            return;
        }
        mIncomingCallAnswerArrows.setVisibility(View.VISIBLE);
        mIncomingCallRejectArrows.setVisibility(View.INVISIBLE);
        ((AnimationDrawable) mIncomingCallAnswerArrows.getDrawable()).start();

        mIncomingCallAnswerAnimation = new TranslateAnimation(0, 0, 0, -mIncomingCallAnswerYOffsetAnimation);
        mIncomingCallAnswerAnimation.setDuration(ANIMATION_ANSWER_1_DURATION_MS);
        mIncomingCallAnswerAnimation.setFillAfter(true);
        mIncomingCallAnswerAnimation.setInterpolator(new DecelerateInterpolator());
        mIncomingCallAnswerAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (mIncomingCallAnswerAnimation == null) {
                    animation.cancel();
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (mIncomingCallAnswerAnimation == null) {
                    animation.cancel();
                    return;
                }
                mIncomingCallAnswerAnimation = new TranslateAnimation(0, 0, -mIncomingCallAnswerYOffsetAnimation, 0);
                mIncomingCallAnswerAnimation.setInterpolator(new BounceInterpolator());
                mIncomingCallAnswerAnimation.setDuration(ANIMATION_ANSWER_2_DURATION_MS);
                mIncomingCallAnswerAnimation.setFillAfter(false);
                mIncomingCallAnswerAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        if (mIncomingCallAnswerAnimation == null) {
                            animation.cancel();
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (mIncomingCallAnswerAnimation == null) {
                            animation.cancel();
                            return;
                        }
                        if (mIncomingCallIsSliding) {
                            return;
                        }
                        startAnswerAnimation();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                mIncomingCallAnswer.startAnimation(mIncomingCallAnswerAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mIncomingCallAnswer.startAnimation(mIncomingCallAnswerAnimation);
    }
}
