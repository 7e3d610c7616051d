package it.rentaria.mtalk.analytics;

import android.os.Bundle;

import it.rentaria.analytics.FirebaseAnalyticsManagerBase;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.mtalk.bean.UserInfo;
import it.rentaria.mtalk.protocol.ProfileHandler;

public class FirebaseAnalyticsManager extends FirebaseAnalyticsManagerBase {
	// ==================== external static methods.
	public static FirebaseAnalyticsManager getInstance() {
		return SingletonHolder.INSTANCE;
	}

	// ==================== private methods.
	private FirebaseAnalyticsManager() {
		// NOP
	}

	// ===================== PUBLIC METHODS
	/**
	 * Called on provisioning events
	 *
	 * @param action The event name
	 */
	public void onProvisioningEvent(String action) {
		// The action string is logged as given, with no parameters. Callers pass the public event
		// constants.
		logEvent(action, null);
	}

	/**
	 * On user upgrade
	 */
	public void onUpgrade() {
		logEvent(FirebaseAnalyticsDefs.EVENT_PURCHASE, null);
		onPurchase();
	}

	/**
	 * On user purchase
	 */
	public void onPurchase() {
		logEvent(FirebaseAnalyticsDefs.EVENT_PURCHASE, null);
	}

	public void onSignUp() {
		logEvent(FirebaseAnalyticsDefs.EVENT_SIGN_UP, null);
	}

	public void onLogin() {
		logEvent(FirebaseAnalyticsDefs.EVENT_LOGIN, null);
	}

	/**
	 * Updates user id and account type property from the current profile
	 *
	 * @throws Throwable If not called on the main thread
	 */
	public void onUserProfileChanged() throws Throwable {
		// main thread only
		if (!CommonUtils.isCurrentThreadMain()) {
			// Profile-based user properties may be changed only from the main thread.
			throw new IllegalAccessException("Unable to call onUserProfileChanged out of main thread");
		}

		// Any failure reading the profile is swallowed. The user id and property then keep their
		// previous values.
		try {
			ProfileHandler profileHandler = ProfileHandler.getInstance();

			if (profileHandler.isProvisioned()) {
				UserInfo userInfo = profileHandler.getUser();
				setUserId(userInfo.getId());
				// Paid when the user has any smart numbers, otherwise Free.
				setUserProperty(FirebaseAnalyticsDefs.PROPERTY_ACCOUNT_TYPE, userInfo.hasSmartNumbers() ? FirebaseAnalyticsDefs.VALUE_PAID : FirebaseAnalyticsDefs.VALUE_FREE);
			} else {
				// Only the user id is cleared here; the account type property keeps its last
				// value.
				setUserId(null);
			}
		} catch (Throwable t) {
			// ignored
		}
	}	

	/**
	 * Logs a call event
	 *
	 * @param isIncoming   True if incoming false otherwise
	 * @param callDuration Duration in seconds
	 * @param from         Caller id
	 * @throws Throwable
	 */
	public void onCallEvent(boolean isIncoming, int callDuration, String from) throws Throwable {
		Bundle params = new Bundle();
		params.putInt(FirebaseAnalyticsDefs.EVENT_PARAM_DURATION, callDuration);

		// If the landline for from cannot be resolved, the exception propagates and no call event
		// is logged.
		params.putString(FirebaseAnalyticsDefs.EVENT_PARAM_ACCOUNT_TYPE, ProfileHandler.getInstance().getUser().getLandlineByUri(from).isSmartNumber() ? FirebaseAnalyticsDefs.VALUE_PAID : FirebaseAnalyticsDefs.VALUE_FREE);
		logEvent(isIncoming ? FirebaseAnalyticsDefs.EVENT_IN_CALL : FirebaseAnalyticsDefs.EVENT_OUT_CALL, params);
	}


	private static class SingletonHolder {
		public static final FirebaseAnalyticsManager INSTANCE = new FirebaseAnalyticsManager();
	}
}
