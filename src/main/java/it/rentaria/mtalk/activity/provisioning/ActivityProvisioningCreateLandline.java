/*
 * Runs the provisioning screen that waits for a landline number to be created for the user. While
 * it waits, a bouncing logo and a shrinking shadow play; when it is idle, a go-ahead button is
 * shown. Once layout settles, the screen either runs goAhead at once (when launched with the
 * skip-consistency-check action) or, in test mode, plays the animation for ten seconds. Results
 * arrive in steps: onCartsComplete checks the cart response and asks for a user refresh, whose
 * outcome onUserUpdated handles, and a single-landline push update then ends in
 * onPushReachabilityChanged. The static mTask marks a pending request and is checked in onCreate
 * and goAhead.
 */
package it.rentaria.mtalk.activity.provisioning;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import it.rentaria.commons.Application;
import it.rentaria.commons.api.APITransactionBase;
import it.rentaria.commons.api.oauth.LoginHandlerBase;
import it.rentaria.commons.api.oauth.OAuthUtils;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.ErrorReportSenderBase;
import it.rentaria.commons.utils.FontsCache;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.base.ActivityProvisioningBase;
import it.rentaria.mtalk.analytics.FirebaseAnalyticsManager;
import it.rentaria.mtalk.bean.ErrorReportSender;
import it.rentaria.mtalk.bean.HelpUtils;
import it.rentaria.mtalk.bean.MtalkInfo;
import it.rentaria.mtalk.bean.MtalkProductType;
import it.rentaria.mtalk.bean.ProvisioningStatus;
import it.rentaria.mtalk.bean.UserInfo;
import it.rentaria.mtalk.protocol.ProfileHandler;
import it.rentaria.mtalk.protocol.api.oauth.Carts;
import it.rentaria.mtalk.pushservice.PushHandler;
import it.rentaria.mtalk.utils.MtalkUtils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Implements the click, carts, user-update and push-reachability listener interfaces so the
 * activity itself can be passed as the callback target to ProfileHandler and PushHandler.
 */
public class ActivityProvisioningCreateLandline extends ActivityProvisioningBase implements View.OnClickListener, Carts.CartsListener, ProfileHandler.UserUpdatedListener, PushHandler.PushReachabilityChangedListener {
    /**
     * Vertical offset, as a ratio of the logo height, when translating logo image view.
     */
    private static final float ANIMATION_VERTICAL_OFFSET_RATIO = 0.25f;

    /**
     * Async task, if any, for which the UI is waiting.
     */
    private static APITransactionBase mTask = null;

    /**
     * Waiting text, visible only while the animation runs; it is hidden again by stopAnimation or
     * onConsistencyCheckComplete.
     */
    private TextView mWaiting;
    private TextView mGoAhead;

    /**
     * Holds whichever logo animation stage is currently running. Setting it to null is how
     * stopAnimation tells the pending listeners to cancel instead of chaining the next stage.
     */
    private Animation mCurrentLogoAnimation;
    private Animation mCurrentShadowAnimation;
    private View mLogo;
    private ImageView mShadow;

    /**
     * Derived from the intent action in onCreate; when true, onLayoutAdjusted calls goAhead
     * without waiting for a tap.
     */
    private boolean mLaunchedByProvisioningStep;

    @Override
    protected View getRootView() {
        return findViewById(R.id.v_root);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mTask is static, so it outlives any single instance; a non-null value at creation makes
        // the activity log the condition and close every activity in its task instead of building
        // a second screen.
        if (mTask != null) {
            // This is unexpected...
            Logger.loge(this, "onCreate():unexpected mTask not null");
            finishAffinity();
            return;
        }

        setLayout();

        final String action = getIntent().getAction();
        // The prefix test means any action starting with that text counts, for example
        // "ACTION_SKIP_CONSISTENCY_CHECK_2"; a null or empty action always leaves the flag false.
        if (CommonUtils.isNotEmpty(action) && action.startsWith("ACTION_SKIP_CONSISTENCY_CHECK")) {
            mLaunchedByProvisioningStep = true;
        } else {
            mLaunchedByProvisioningStep = false;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_provisioning_create_landline;
    }

    @Override
    protected Integer getNavigationBarColor() {
        return null;
    }

    /**
     * Cancels and forgets the pending request so later onCreate or goAhead calls are not blocked.
     * It also cancels any user refresh registered for this listener, and logs rather than rethrows
     * failures, so onDestroy cannot be interrupted by it.
     */
    private void clearTask() {
        if (mTask!= null) {
            mTask.cancel(true);
            mTask = null;
        }

        try {
            ProfileHandler.getInstance().refreshUserCancel(this);
        } catch (Throwable throwable) {
            Logger.loge(this, "clearTask():%s", StackTraceUtil.printStackTrace(throwable));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.v_create_landline) {
            goAhead();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        clearTask();
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed while the button is hidden (INVISIBLE or GONE) or has been made
        // non-clickable, which keeps the user on this screen during the waiting state.
        final int visibility = mGoAhead.getVisibility();

        // Process back key only when the go ahead button is visible and clickable, as otherwise
        // user could leave the flow in an "unstable" state!
        if (visibility == View.VISIBLE && mGoAhead.isClickable()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onRootViewLayoutComplete() throws Throwable {
        super.onRootViewLayoutComplete();

        adjustLayout();
    }

    /**
     * Called from onRootViewLayoutComplete, when real view heights are known; it measures the
     * views, pads them, then posts onLayoutAdjusted so the next step runs after the padding change
     * has been laid out.
     */
    private void adjustLayout() {
        // Set autosize parameters programmatically for waiting text view
        final int minTextSize = CommonUtils.getDimensionInSp(this, R.dimen.min_text_size);
        // Auto-size lets the waiting text shrink, 1 sp at a time, from its current size down to
        // min_text_size so that it fits its box.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(mWaiting,
                minTextSize,
                CommonUtils.getTextViewTextSizeSp(mWaiting),
                1, TypedValue.COMPLEX_UNIT_SP);

        // Logo container has a bit of padding added programmatically so that logo is slightly lower
        final ImageView ivLogo = mLogo.findViewById(R.id.iv_logo);
        // Example: a logo view 200 px tall showing a drawable 120 px tall gets 0.7 * 80 = 56 px of
        // top padding; a drawable taller than the view is clamped to 0. The overlay gets the same
        // value so that it stays aligned with the logo.
        final int paddingLogoTop = (int) Math.max(0,
                0.7f * (ivLogo.getHeight() - ivLogo.getDrawable().getBounds().height()));
        CommonUtils.setViewPaddingTop(ivLogo, paddingLogoTop);
        CommonUtils.setViewPaddingTop(mLogo.findViewById(R.id.iv_logo_overlay), paddingLogoTop);

        // Example: a shadow view 60 px tall with a 40 px drawable gets (60 - 40) / 2 = 10 px of
        // bottom padding.
        final int paddingShadowBottom = Math.max(0,
            (mShadow.getHeight() - mShadow.getDrawable().getBounds().height()) / 2);
        CommonUtils.setViewPaddingBottom(mShadow, paddingShadowBottom);

        // Need to post after layout to have a stable UI
        getRootView().post(this::onLayoutAdjusted);
    }

    /**
     * The skip-consistency-check launch takes priority over test mode. In any other case nothing
     * happens here and the button stays invisible until onConsistencyCheckComplete. Exceptions are
     * swallowed so that a posted runnable cannot crash the activity.
     */
    private void onLayoutAdjusted() {
        try {
            if (mLaunchedByProvisioningStep) {
                mGoAhead.setVisibility(View.VISIBLE);

                goAhead();
            } else if (isTestMode()) {
                startAnimation();

                // Stop animation after 10 seconds in test mode
                final Handler handler = Application.getInstance().getMainThreadHandler();
                // The delay is 10000 ms, that is 10 seconds, after which stopAnimation swaps the
                // waiting text for the button unless provisioning has finished.
                handler.postDelayed(this::stopAnimation, 10000L);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Both the waiting text and the button start INVISIBLE, keeping their layout space so that
     * adjustLayout measures a stable screen.
     */
    private void setLayout() {
        final Typeface ralewayTypeface = FontsCache.getInstance().getFont(FontsCache.FontId.RALEWAY_MEDIUM, this);
        final Typeface robotoTypeFace = FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_MEDIUM, this);

        mLogo = findViewById(R.id.v_logo);
        mShadow = findViewById(R.id.v_shadow);

        // Set waiting UI
        mWaiting = findViewById(R.id.tv_waiting);
        mWaiting.setTypeface(ralewayTypeface);
        mWaiting.setText(CommonUtils.getHtmlFormattedText(R.string.provisioning_create_landline_waiting));
        mWaiting.setVisibility(View.INVISIBLE);

        // Set go ahead UI
        mGoAhead = findViewById(R.id.v_create_landline);
        mGoAhead.setOnClickListener(this);
        mGoAhead.setEnabled(true);
        setupRoundedButton(mGoAhead,
                R.drawable.ripple_bigroundedrect_mtalk_red,
                R.color.white,
                R.string.provisioning_create_landline_goahead,
                robotoTypeFace);
        // Initially invisible until all is done
        mGoAhead.setVisibility(View.INVISIBLE);
    }

    /**
     * Cancels and clears each running stage, nulling the field so that any listener callback still
     * pending sees null and cancels instead of starting the next stage. The button only replaces
     * the waiting text while the user is not yet provisioned.
     */
    private void stopAnimation() {
        if (mCurrentLogoAnimation != null) {
            mCurrentLogoAnimation.cancel();
            mLogo.clearAnimation();
            mCurrentLogoAnimation = null;
        }

        if (mCurrentShadowAnimation != null) {
            mCurrentShadowAnimation.cancel();
            mShadow.clearAnimation();
            mCurrentShadowAnimation = null;
        }

        if (!ProfileHandler.getInstance().isProvisioned()) {
            // Hide waiting text view and show go ahead unless provisioning is done so to prevent
            // UI glitch in case that happens in background
            mWaiting.setVisibility(View.GONE);
            mGoAhead.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs a repeating two-stage loop. The logo rises over 500 ms and is held there by fillAfter,
     * then bounces back over 2000 ms, and the end of that bounce calls startAnimation again. The
     * shadow shrinks and bounces back in step and is restarted by the logo's loop.
     */
    private void startAnimation() {
        // Stopping first nulls any previous stages so that their listeners cancel; the visibility
        // that stopAnimation may set is overridden by the next two lines.
        stopAnimation();

        // Show waiting text and hide go ahead button anyway
        mWaiting.setVisibility(View.VISIBLE);
        mGoAhead.setVisibility(View.GONE);

        // Setup and start logo animation
        final int yOffset = (int) (ANIMATION_VERTICAL_OFFSET_RATIO * mLogo.getHeight());
        mCurrentLogoAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, -yOffset);
        mCurrentLogoAnimation.setDuration(500);
        mCurrentLogoAnimation.setFillAfter(true);
        mCurrentLogoAnimation.setInterpolator(new DecelerateInterpolator());
        mCurrentLogoAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Guard for a stop that happened between scheduling and start: a null field means
                // stopAnimation already ran.
                if (mCurrentLogoAnimation == null) {
                    animation.cancel();
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (mCurrentLogoAnimation == null) {
                    animation.cancel();
                } else {
                    // The second stage starts from -yOffset, exactly where the first stage's
                    // fillAfter left the logo, so the view does not jump.
                    mCurrentLogoAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f,
                            Animation.ABSOLUTE, -yOffset, Animation.ABSOLUTE, 0f);
                    mCurrentLogoAnimation.setInterpolator(new BounceInterpolator());
                    mCurrentLogoAnimation.setDuration(2000);
                    mCurrentLogoAnimation.setFillAfter(false);
                    mCurrentLogoAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            if (mCurrentLogoAnimation == null) {
                                animation.cancel();
                            }
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if (mCurrentLogoAnimation == null) {
                                animation.cancel();
                            } else {
                                // Restarting the whole method, rather than just this view,
                                // re-syncs the shadow with the logo on each cycle.
                                startAnimation();
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });


                    mLogo.startAnimation(mCurrentLogoAnimation);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        final int width = mShadow.getWidth();
        final int height = mShadow.getHeight();
        // Scales the shadow from full size to 75% around its own centre, since both pivots are 0.5
        // relative to the view itself.
        mCurrentShadowAnimation = new ScaleAnimation(1f, 0.75f, 1f, 0.75f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mCurrentShadowAnimation.setDuration(500);
        mCurrentShadowAnimation.setFillAfter(true);
        mCurrentShadowAnimation.setInterpolator(new DecelerateInterpolator());
        mCurrentShadowAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (mCurrentShadowAnimation == null) {
                    animation.cancel();
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (mCurrentShadowAnimation == null) {
                    animation.cancel();
                } else {
                    mCurrentShadowAnimation = new ScaleAnimation(0.75f, 1f, 0.75f, 1f,
                            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    mCurrentShadowAnimation.setInterpolator(new BounceInterpolator());
                    mCurrentShadowAnimation.setDuration(2000);
                    mCurrentShadowAnimation.setFillAfter(false);
                    mCurrentShadowAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            if (mCurrentShadowAnimation == null) {
                                animation.cancel();
                            }
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The shadow's bounce stage never chains onward; its next cycle comes
                            // from the logo loop calling startAnimation.
                            if (mCurrentShadowAnimation == null) {
                                animation.cancel();
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });


                    mShadow.startAnimation(mCurrentShadowAnimation);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });


        // Both views start together with matching 500 ms and 2000 ms stages, which keeps the
        // rising logo and the shrinking shadow in step.
        mLogo.startAnimation(mCurrentLogoAnimation);
        mShadow.startAnimation(mCurrentShadowAnimation);
    }

    @Override
    protected void onConsistencyCheckComplete() {
        // Hide waiting
        mWaiting.setVisibility(View.GONE);

        // Animate making visible the "go ahead" call to action
        final Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_in_800);
        // setAnimation attaches the fade so that it plays when the view is next drawn, which
        // happens as it turns visible.
        mGoAhead.setAnimation(animation);
        mGoAhead.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a one-off support report. The topic is account info; the comment is a fixed message
     * filled with the user id, the validated mobile numbers and the Italian-user flag; the email
     * is the user's. A failed user lookup yields null for that field, and errors in sending are
     * ignored.
     */
    private void createSupportTicket() {
        try {
            final ErrorReportSender sender = new ErrorReportSender() {
                @Override
                protected String getTopic() {
                    return ActivityProvisioningCreateLandline.this.getString(R.string.help_topic_account_info);
                }

                @Override
                protected String getUserComment() {
                    try {
                        final UserInfo userInfo = ProfileHandler.getInstance().getUser();
                        return String.format("Ho riscontrato un errore nella creazione del mio account mTalk con UserID %s\nNumeri mobili validati: %s\nUtenza IT: %s",
                                userInfo.getId(),
                                userInfo.getValidatedMobilesE164(),
                                userInfo.getMnetInfo().isItalian());
                    } catch (Throwable throwable) {
                        return null;
                    }
                }

                @Override
                protected String getUserEmail() {
                    try {
                        return ProfileHandler.getInstance().getUser().getEmail();
                    } catch (Throwable ex) {
                        return null;
                    }
                }

                @Override
                protected void onReportSending() throws Throwable {

                }

                @Override
                protected void onReportSent(ErrorReportSenderBase.SendingResult sendingResult) throws Throwable {

                }
            };
            sender.sendReport();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Refuses to run while a request is pending. Otherwise it invalidates the user with the
     * FreeNumberSuspended logout reason, ignoring failures, and closes every activity in the task.
     */
    private void goAhead() {
        if (mTask != null) {
            Logger.loge(this, "goAhead():unexpected condition as mTalk is not null!");
            return;
        }

        final ProfileHandler profileHandler = ProfileHandler.getInstance();
        try {
            profileHandler.invalidateUser(LoginHandlerBase.LogoutReason.FreeNumberSuspended);
        } catch (Throwable ignored) {
        }

        finishAffinity();
    }

    /**
     * Handles the result of a carts request.
     *
     * @param productType The product type which identifies the original request
     */
    @Override
    public void onCartsComplete(JSONObject jsonResult, MtalkProductType productType, Object extra, APITransactionBase task) {
        Logger.logd(this, "onCartsComplete(%s):hasResult(%b)", productType, jsonResult != null);

        // In this method a zero resource id means no error; any non-zero value becomes the message
        // shown in the error dialog.
        int errorResId = OAuthUtils.preProcessAPIResult(jsonResult);

        // The analytics event is logged for every response, before any error check.
        FirebaseAnalyticsManager.getInstance().onProvisioningEvent("creating_landline");

        if (errorResId == 0) {
            try {
                if (Application.getInstance().isDeveloperMode()) {
                    Logger.logd(this, "onCartsComplete(%s):result(%s)", productType, jsonResult);
                }

                final Boolean success = CommonUtils.getJSONBooleanValue(jsonResult, "success");
                final String number = CommonUtils.getJSONStringValue(jsonResult, "number");
                Logger.logd(this, "onCartsComplete(%s):success(%b),number(%s)", productType, success, number);

                // A missing or false success flag counts as a failure. An exhausted-pool error
                // gets its own message and analytics event; every other failure gets
                // generic_error.
                if (success == null || !success) {
                    if (MtalkUtils.hasExhaustedPoolError(jsonResult)) {
                        FirebaseAnalyticsManager.getInstance().onProvisioningEvent("creating_landline_error_exhausted_area_code");

                        errorResId = R.string.provisioning_create_landline_error_exhausted_pool_format;
                    } else {
                        errorResId = R.string.generic_error;
                    }
                }

                if (errorResId == 0) {
                    // Only on success is a user refresh requested; the new landline is then picked
                    // up in onUserUpdated, so this method shows no UI in that case.
                    ProfileHandler.getInstance().refreshUser(this);
                }
            } catch (Throwable throwable) {
                Logger.loge(this, "onCartsComplete(%s):%s", productType, StackTraceUtil.printStackTrace(throwable));
                // Any exception while reading the response is reported as a server error rather
                // than a generic one.
                errorResId = R.string.server_error;
            }
        }

        if (errorResId != 0) {
            // The error path clears the pending marker, stops the animation and re-enables the
            // button so that the user can retry or go back.
            mTask = null;
            stopAnimation();
            mGoAhead.setClickable(true);
            if (errorResId == R.string.provisioning_create_landline_error_exhausted_pool_format) {
                try {
                    // The area code comes from the validated home information and is formatted
                    // into both the dialog text and the prefilled help message. If looking it up
                    // throws, no dialog is shown at all.
                    final String areaCode = ProfileHandler.getInstance().getUser().getMnetInfo().getValidatedHomeInformation().getAreaCode();
                    showMessageDialog(CommonUtils.getHtmlFormattedText(String.format(getString(errorResId), areaCode)),
                            getString(R.string.support),
                            (dialog, which) -> {
                                try {
                                    showHelp("TOPIC", HelpUtils.Topic.ACCOUNT_INFO.toString(),
                                            "EMAIL", ProfileHandler.getInstance().getContactEmail(),
                                            "MSG", String.format("Numeri esauriti per il prefisso %s", areaCode));
                                } catch (Throwable ignored) {
                                }
                            },
                            null,
                            null,
                            getString(R.string.cancel),
                            ((dialog, which) -> {
                            }),
                            true);
                } catch (Throwable ignored) {
                }
            } else {
                FirebaseAnalyticsManager.getInstance().onProvisioningEvent("creating_landline_error_other");
                showMessageDialog(CommonUtils.getHtmlFormattedText(errorResId), true);
            }
        } else {
            // Nothing to do here: waiting to refresh user data to be updated with new landline
            // that has just been created
        }
    }

    /**
     * Invoked at the end of a user info refresh task
     */
    @Override
    public void onUserUpdated(final int errorResId) {
        // Cleared first, so the pending marker is gone whatever the outcome below.
        mTask = null;

        // Starts as generic_error so that an exception thrown anywhere in the try block still
        // leads to the error dialog.
        int error = R.string.generic_error;
        try {
            Logger.logd(this, "onUserUpdated()");

            final ProfileHandler profileHandler = ProfileHandler.getInstance();
            if (errorResId == 0) {
                final UserInfo user = profileHandler.getUser();
                if (user.hasLandlines()) {
                    Logger.logd(this, "onUserUpdated():user has landlines now!");
                    FirebaseAnalyticsManager.getInstance().onProvisioningEvent("complete_registration");
                    FirebaseAnalyticsManager.getInstance().onSignUp();

                    profileHandler.setProvisioningStatus(ProvisioningStatus.PROVISIONED);
                    // With several landlines the user picks one on the selection screen;
                    // provisioning is already marked PROVISIONED, so stopAnimation leaves the
                    // waiting UI alone.
                    if (user.hasMultipleLandlines()) {
                        // User must choose the landline to be used
                        stopAnimation();
                        launchNextActivity(ActivityProvisioningLandlinesSelection.class, "ACTION_SKIP_CONSISTENCY_CHECK");
                    } else {
                        // Single landline: update push reachability
                        final Set<String> pushReachableLandlineUris = new HashSet<>();
                        // With exactly one landline, its URI is the only one requested as
                        // push-reachable, and the flow continues in onPushReachabilityChanged.
                        pushReachableLandlineUris.add(((MtalkInfo) user.getLandlines().get(0)).getUri());
                        PushHandler.getInstance().changePushReachability(pushReachableLandlineUris, "onLandlineCreated", this);
                    }
                    error = 0;
                } else {
                    // Invariant:
                    error = R.string.generic_error;
                }
            } else {
                // A failed refresh passes its own error resource straight to the dialog below.
                error = errorResId;
            }
        } catch (Throwable throwable) {
            Logger.loge(this, "onUserUpdated():%s", StackTraceUtil.printStackTrace(throwable));
        }

        if (error != 0) {
            // Stop waiting animation
            stopAnimation();
            // Display error dialog
            showMessageDialog(CommonUtils.getHtmlFormattedText(error), true);
        } else {
            // Nothing to do here:
            // handling of push reachability update callback will take care of the rest
            // of the work, see onPushReachabilityChanged(Set<String> expectedEnabledUris, Set<String> enabledUris)
        }
    }

    /**
     * Launches the next activity whether or not the enabled URIs match the expected ones; a
     * mismatch is only logged as a warning.
     */
    @Override
    public void onPushReachabilityChanged(Set<String> expectedEnabledUris, Set<String> enabledUris) {
        // In any case, a single landline is there and provisioning process is terminated
        // so stop waiting animation
        stopAnimation();

        /**
         * In any case, the single landline is fine for the User who can continue
         */
        if (CommonUtils.equals(expectedEnabledUris, enabledUris)) {
            Logger.logd(this, "onPushReachabilityChanged():OK => enabledUris(%s)", enabledUris);
        } else {
            Logger.logw(this, "onPushReachabilityChanged():KO => enabledUris(%s)", enabledUris);
        }

        launchNextActivity("ACTION_SKIP_CONSISTENCY_CHECK");
    }
}
