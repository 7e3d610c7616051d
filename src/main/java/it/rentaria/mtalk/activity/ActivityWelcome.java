/*
 * Runs the splash screen as a small state machine driven by goToNextStatus. After a 300 ms delay
 * the logo shrinks, then grows while fading, then is hidden. The next step is posted with no delay
 * and leads to goAhead. There, if the provisioning status is WELCOME and a legacy app is
 * provisioned, a migration chain runs: SendLightValidation, then CheckValidation, then the base
 * class login. Otherwise the status becomes ENTRY_POINT and the next activity is launched. Each
 * failed migration step ends in onLoginComplete, which clears the legacy credentials.
 */
package it.rentaria.mtalk.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import it.rentaria.commons.Application;
import it.rentaria.commons.api.APITransactionBase;
import it.rentaria.commons.api.oauth.LoginStatus;
import it.rentaria.commons.api.oauth.OAuthUtils;
import it.rentaria.commons.bean.ProxyType;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.base.ActivityProvisioningLoginBase;
import it.rentaria.mtalk.bean.ProvisioningStatus;
import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.protocol.ProfileHandler;
import it.rentaria.mtalk.protocol.api.CheckValidation;
import it.rentaria.mtalk.protocol.api.SendLightValidation;

import org.json.JSONObject;

public class ActivityWelcome extends ActivityProvisioningLoginBase implements SendLightValidation.SendLightValidationListener, CheckValidation.CheckValidationListener {
	private enum AnimationId {
		LOGO_DOWNSCALING,
		LOGO_FADING_AND_UPSCALING
	}

	private enum InternalStatus {
		UNKNOWN,
		WAITING_FOR_STARTING_ANIMATION,
		WAITING_FOR_GOING_AHEAD,
		GOING_AHEAD
	}

	private static final int ANIMATION_DELAY_BEFORE_MS = 300;
	private static final int ANIMATION_DELAY_AFTER_MS = 0;
	private static final int ANIMATION_SPEED_RATE = 1;
	private static final int ANIMATION_DURATION_LOGO_DOWNSCALING_MS = 500;
	private static final int ANIMATION_DURATION_LOGO_UPSCALING_MS = 800;
	private static final int ANIMATION_DURATION_LOGO_FADING_MS = 200;

	private APITransactionBase mAPI;
	/**
	 * Current splash step; each goToNextStatus call acts on it and moves it forward one step.
	 */
	private InternalStatus mInternalStatus = InternalStatus.UNKNOWN;
	private ImageView mLogo;
	/**
	 * The same runnable is reposted for every delayed step. It is nulled by clearAnimations so
	 * that removeCallbacks can drop any pending post first.
	 */
	private Runnable mTask = this::goToNextStatus;
	/**
	 * Indexed by AnimationId ordinal. A null array means teardown has happened, and isExiting
	 * relies on that.
	 */
	private Animation[] mAnimations;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_welcome;
	}

	@Override
	protected boolean isActionBarVisible() {
		return false;
	}

	@Override
	protected boolean isHeaderHelpVisible() {
		return false;
	}

	@Override
	protected boolean isHeaderBackVisible() {
		return false;
	}

	@Override
	protected Integer getNavigationBarColor() {
		return null;
	}

	@Override
	public View getRootView() {
		return findViewById(R.id.v_root);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mAnimations = new Animation[AnimationId.values().length];
		mLogo = findViewById(R.id.iv_logo);
	}

	@Override
	protected void onRootViewLayoutComplete() throws Throwable {
		super.onRootViewLayoutComplete();

		// The animations must exist before goToNextStatus runs, because the
		// WAITING_FOR_STARTING_ANIMATION step reads them from the array.
		setupAnimations();
		goToNextStatus();
	}

	/**
	 * Every timer and animation callback checks this first, so work posted before clearAnimations
	 * or finish() becomes a no-op.
	 */
	private boolean isExiting() {
		return isFinishing() || mAnimations == null;
	}

	private void goToNextStatus() {
		if (isExiting()) {
			return;
		}

		switch (mInternalStatus) {
		case UNKNOWN:
			mInternalStatus = InternalStatus.WAITING_FOR_STARTING_ANIMATION;
			// The first step only waits; when mTask fires, the state is
			// WAITING_FOR_STARTING_ANIMATION and the downscaling starts.
			Application.getInstance().getMainThreadHandler().postDelayed(mTask, ANIMATION_DELAY_BEFORE_MS);
			break;

		case WAITING_FOR_STARTING_ANIMATION:
			mLogo.startAnimation(mAnimations[AnimationId.LOGO_DOWNSCALING.ordinal()]);
			// The state is advanced now, but the next goToNextStatus call only comes from the end
			// of the fading animation.
			mInternalStatus = InternalStatus.WAITING_FOR_GOING_AHEAD;
			break;

		case WAITING_FOR_GOING_AHEAD:
			mInternalStatus = InternalStatus.GOING_AHEAD;
			Application.getInstance().getMainThreadHandler().postDelayed(mTask, ANIMATION_DELAY_AFTER_MS);
			break;

		case GOING_AHEAD:
			goAhead();
			break;
		}//switch (mInternalStatus)
	}

	private void setupAnimations() {
		if (isExiting()) {
			return;
		}

		Animation.AnimationListener listener;
		Animation animation;
		final int durationRate = 1;
		// Both multipliers are 1, so durations stay as declared: 500 ms shrink, 800 ms grow and
		// 200 ms fade.
		final int factor = ANIMATION_SPEED_RATE * durationRate;

		listener = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				if (isExiting()) {
					return;
				}

				// Chains the second animation to the end of the first.
				mLogo.startAnimation(mAnimations[AnimationId.LOGO_FADING_AND_UPSCALING.ordinal()]);
			}
		};
		// Shrinks the logo to 70% on both axes around its own centre.
		animation = new ScaleAnimation(1f, 0.7f, 1f, 0.7f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(ANIMATION_DURATION_LOGO_DOWNSCALING_MS * factor);
		// A start time of -1 (START_ON_FIRST_FRAME) makes the animation start on the first frame
		// it is drawn.
		animation.setStartTime(-1);
		animation.setRepeatCount(0);
		// Keeps the logo at 70% after the end, so the next animation, which starts from 0.7, does
		// not jump.
		animation.setFillAfter(true);
		animation.setAnimationListener(listener);
		mAnimations[AnimationId.LOGO_DOWNSCALING.ordinal()] = animation;

		AnimationSet animationSet;

		listener = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				if (isExiting()) {
					return;
				}

				// The view is hidden before advancing, so the fill-after state of the last frame
				// no longer shows.
				mLogo.setVisibility(View.GONE);
				goToNextStatus();
			}
		};
		// false lets each child keep its own interpolator and duration.
		animationSet = new AnimationSet(false);
		animationSet.setStartTime(-1);
		animationSet.setFillAfter(true);
		animationSet.setRepeatCount(0);

		// Grows the logo from 0.7 to 70 times. The 200 ms fade ends long before the 800 ms growth,
		// so the logo is invisible for most of the zoom.
		animation = new ScaleAnimation(0.7f, 70f, 0.7f, 70f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(ANIMATION_DURATION_LOGO_UPSCALING_MS * factor);
		animationSet.addAnimation(animation);
		animation = new AlphaAnimation(1.0f, 0.0f);
		animation.setDuration(ANIMATION_DURATION_LOGO_FADING_MS * factor);
		animationSet.addAnimation(animation);

		animationSet.setAnimationListener(listener);

		mAnimations[AnimationId.LOGO_FADING_AND_UPSCALING.ordinal()] = animationSet;
	}

	private void goAhead() {
		// Clearing here also makes isExiting true, so any late animation callback does nothing
		// while navigation proceeds.
		clearAnimations();

		ApplicationConfig config = ApplicationConfig.getInstance();
		// Only the WELCOME status triggers the legacy check and the move to ENTRY_POINT; any other
		// status goes straight to launching the next activity.
		if (CommonUtils.equals(config.getProvisioningStatus(), ProvisioningStatus.WELCOME)) {
			if (config.isLegacyAppProvisioned()) {
				//CASE: LEGACY APP
				Logger.logd(this, "goAhead():legacy app detected => migrate");
				migrateFromLegacy();

				return;
			}

			ProfileHandler.getInstance().setProvisioningStatus(ProvisioningStatus.ENTRY_POINT);
		}

		launchNextActivity("ACTION_SKIP_CONSISTENCY_CHECK");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		clearAnimations();

		if (mAPI != null) {
			// Cancels an in-flight migration call, so its completion callback does not run against
			// a destroyed activity.
			mAPI.cancel(true);
			mAPI = null;
		}
	}

	private void clearAnimations() {
		if (mTask != null) {
			Application.getInstance().getMainThreadHandler().removeCallbacks(mTask);
			mTask = null;
		}

		if (mAnimations != null) {
			Animation a;

			for (int i = 0; i < AnimationId.values().length; ++i) {
				a = mAnimations[i];
				if (a != null) {
					a.cancel();
					mAnimations[i] = null;
				}
			}

			mAnimations = null;
		}
	}

	private void migrateFromLegacy() {
		// The progress dialog stays up across both API calls until onLoginComplete dismisses it.
		showProgressDialog(getString(R.string.loading), null, null, false);

		// Sends only the first element of the legacy credentials; the reply arrives in
		// onSendLightValidationComplete.
		mAPI = new SendLightValidation(
			ProxyType.PASSWORD,
			(String)ApplicationConfig.getInstance().getLegacyAppCredentials().first,
			false,
			this
		);

		// The flag is set as soon as migration starts, whatever its outcome.
		ApplicationConfig.getInstance().setMigratedByLegacyVersion(true);
	}

	@Override
	public void onSendLightValidationComplete(JSONObject result, boolean throttled) {
		mAPI = null;

		int error;

		Logger.logd(this, "onSendLightValidationComplete():hasResult(%b)", result != null, throttled);
		mTask = null;

		// 0 means no error
		error = OAuthUtils.preProcessAPIResult(result);
		if (error == 0) {
			// Assumes failure until a non-empty guid is found, so a missing field or a parse
			// exception both end as generic_error.
			error = R.string.generic_error;
			try {
				if (Application.getInstance().isDeveloperMode()) {
					Logger.logd(this, "onSendLightValidationComplete():result(%s)", result);
				}

				String guid = CommonUtils.getJSONStringValue(result, "guid");

				if (CommonUtils.isNotEmpty(guid)) {
					ApplicationConfig.getInstance().setLastSessionGuid(guid);

					error = 0;
				}
			} catch (Throwable t) {
				Logger.loge(this, "onSendLightValidationComplete():%s", StackTraceUtil.printStackTrace(t));
			}
		}

		if (error == 0) {
			Pair legacyCredentials = ApplicationConfig.getInstance().getLegacyAppCredentials();

			// The second step sends both credential elements; the reply arrives in
			// onCheckValidationComplete.
			mAPI = new CheckValidation(
				ProxyType.PASSWORD,
				(String)legacyCredentials.first,
				(String)legacyCredentials.second,
				this
			);
		} else {
			// Any failure of the first step ends the migration through the same path as a failed
			// login.
			onLoginComplete(LoginStatus.ERROR_GENERIC, null);
		}
	}

	@Override
	public void onCheckValidationComplete(JSONObject result) {
		mAPI = null;

		int error;
		String AUTH_CODE = null;

		Logger.logd(this, "onCheckValidationComplete():hasResult(%b)", result != null);
		mTask = null;

		// 0 means no error
		error = OAuthUtils.preProcessAPIResult(result);
		if (error == 0) {
			// Same pattern as the first step: failure is assumed until every check passes.
			error = R.string.generic_error;
			try {
				String VALIDATED = CommonUtils.getJSONStringValue(result, "validated");
				String STATUS = CommonUtils.getJSONStringValue(result, "status");
				AUTH_CODE = CommonUtils.getJSONStringValue(result, "auth_code");

				Logger.logd(
					this,
					"onCheckValidationComplete():validated(%s),status(%s)",
					VALIDATED,
					STATUS
				);

				// All three conditions must hold: validated is not "KO", status is exactly "LOGIN
				// GRANTED", and an auth code is present.
				if (CommonUtils.doesNotEqual(VALIDATED, "KO") && CommonUtils.equals(STATUS, "LOGIN GRANTED") && CommonUtils.isNotEmpty(AUTH_CODE)) {
					error = 0;
				}
			} catch (Throwable t) {
				Logger.loge(this, "onCheckValidationComplete():%s", StackTraceUtil.printStackTrace(t));
			}
		}

		if (error == 0) {
			// Hands the auth code to the base class login; that login is not finished here.
			login(
				"onCheckValidationComplete",
				AUTH_CODE
			);
		} else {
			onLoginComplete(LoginStatus.ERROR_GENERIC, null);
		}
	}

	@Override
	protected void onLoginStart() {
		//DO NOTHING
	}

	@Override
	protected void onLoginComplete(LoginStatus loginStatus, DialogInterface.OnClickListener listener) {
		dismissProgressDialog();

		// Legacy credentials are cleared on every outcome of this callback.
		ApplicationConfig.getInstance().clearLegacyAppCredentials();
		// Only non-GRANT outcomes fall back to ENTRY_POINT and the next activity here.
		if (loginStatus != LoginStatus.GRANT) {
			ProfileHandler.getInstance().setProvisioningStatus(ProvisioningStatus.ENTRY_POINT);

			launchNextActivity("ACTION_SKIP_CONSISTENCY_CHECK");
		}
	}
}
