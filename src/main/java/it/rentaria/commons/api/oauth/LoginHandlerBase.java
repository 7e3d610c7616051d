/*
 * Keeps the OAuth login state: an AuthorizationData with the current tokens, the token request in
 * mTask and the listeners waiting on it. Subclasses supply persistence through the getLast/setLast
 * hooks, the request itself and the pending-request checks. A request started by
 * getAccessTokenSafe or refreshAccessTokenSafe ends in onAccessTokenComplete, which parses the
 * JSON, stores and persists new tokens, logs the user out on unauthorized or inactive errors, then
 * calls each waiting listener once.
 */
package it.rentaria.commons.api.oauth;

import it.rentaria.commons.api.APITransactionBase;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class LoginHandlerBase implements AccessTokenCommon.AccessTokenListener {
	private static final String JSON_OBJECT_ACCESS_TOKEN = "access_token";
	private static final String JSON_OBJECT_EXPIRES_IN = "expires_in";
	private static final String JSON_OBJECT_REFRESH_TOKEN = "refresh_token";
	private AuthorizationData mAuthorizationData;
	/**
	 * Maps each waiting listener to its opaque user data, returned in onLoginComplete. A listener
	 * added twice is called once and keeps its first user data.
	 */
	private Map<LoginCompleteListener, Object> mLoginCompleteListeners = new HashMap<LoginHandlerBase.LoginCompleteListener, Object>();
	/**
	 * The token request in flight, or null; cleared on completion, cancellation or shutdown.
	 */
	protected APITransactionBase mTask;

	protected LoginHandlerBase() {
		// Loads the persisted tokens without writing them back, then refreshes at once if the
		// stored access token is non-empty but expired. A Throwable from either step is only
		// logged.
		try {
			this.setAuthorizationDataSafe(this, "init()",
					getLastAccessToken(), getLastRefreshToken(),
					getLastAccessTokenExpireTimeMs(), false);
			this.refreshAccessTokenSafe(this, "init()", null, null, true);
		} catch (Throwable tr) {
			Logger.loge(this, "init():%s", StackTraceUtil.printStackTrace(tr));
		}
	}

	private void checkAccess(final Object caller, final String callerLocation, final String methodName)
			throws Throwable {
		// Builds a label such as "hasLoginSafe() from init()" for CommonUtils.enforceMainThread;
		// whatever it throws propagates out of the calling ...Safe method.
		CommonUtils.enforceMainThread(caller.getClass(),
				String.format("%s from %s", methodName, callerLocation));
	}
	
	private void setAuthorizationDataSafe(final Object caller,
			final String callerLocation, final String accessToken,
			final String refreshToken, final long accessTokenExpireTimeMs, final boolean async)
			throws Throwable {
		checkAccess(caller, callerLocation, "setAuthorizationDataSafe()");
		if (mAuthorizationData == null) {
			mAuthorizationData = new AuthorizationData(accessToken,
					refreshToken, accessTokenExpireTimeMs);
		} else {
			mAuthorizationData.update(accessToken,
					refreshToken, accessTokenExpireTimeMs);
		}
		// Despite its name, this flag decides persistence: true writes the values through the
		// setLast hooks, and false is used by the constructor, whose values were just read from
		// them.
		if (async) {
			setLastAccessToken(accessToken);
			setLastRefreshToken(refreshToken);
			setLastAccessTokenExpireTimeMs(accessTokenExpireTimeMs);
		}
	}
	
	
	public AuthorizationData getAuthorizationDataSafe(final Object caller,
			final String callerLocation) throws Throwable {
		checkAccess(caller, callerLocation, "getAuthorizationDataSafe()");
		return mAuthorizationData;
	}
	
	public void invalidateAuthorizationDataSafe(final Object caller,
			final String callerLocation) throws Throwable {
		checkAccess(caller, callerLocation, "invalidateAuthorizationDataSafe()");
		// Empty tokens and an expiry of -1 are stored and persisted. Afterwards hasLoginSafe
		// returns false, and an expiry-checked refresh is skipped because the token is empty.
		setAuthorizationDataSafe(
				this,
				String.format("%s:%s:invalidateAuthorizationData()",
						caller.getClass().getSimpleName(), callerLocation), "",
				"", -1, true);
	}
	
	public boolean hasLoginSafe(final Object caller,
			final String callerLocation) throws Throwable {
		checkAccess(caller, callerLocation, "hasLoginSafe()");
		return CommonUtils.isNotEmpty(mAuthorizationData.getAccessToken());
	}
	
	public void getAccessTokenSafe(final Object caller,
			final String callerLocation, final String oAuthCode,
			final LoginCompleteListener listener, final Object listenerUserData) throws Throwable {
		checkAccess(caller, callerLocation, "getAccessTokenSafe()");
		// Any earlier request is dropped first. Its listeners get CANCELLED and are removed before
		// the new listener is added, so they never learn this request's outcome.
		if (mTask != null) {
			Logger.logw(
					this,
					"getAccessTokenSafe(%s):unexptected not null mTask(%s)=>cancelling it",
					caller.getClass().getSimpleName(), mTask.getClass()
							.getSimpleName());
			mTask.cancel(true);
			notifyListenersSafe(LoginStatus.CANCELLED);
			mLoginCompleteListeners.clear();
			mTask = null;
		}

		if (listener != null
				&& !mLoginCompleteListeners.containsKey(listener))
			mLoginCompleteListeners.put(listener, listenerUserData);

		if (mTask == null) {
			Logger.logd(this, "getAccessTokenSafe(%s):start AccessToken",
					caller.getClass().getSimpleName());
			// isRefreshToken=false marks oAuthCode as a login code rather than a refresh token.
			mTask = startTokenRequest(oAuthCode, false);
		}
	}

	public void getAccessTokenCancelSafe(final Object caller,
			final String callerLocation,
			final LoginCompleteListener listener)
			throws Throwable {
		checkAccess(caller, callerLocation, "getAccessTokenCancelSafe()");
		// Only unregisters the listener; the request keeps running and still updates the stored
		// tokens.
		if (listener != null)
			mLoginCompleteListeners.remove(listener);
	}

	public boolean refreshAccessTokenSafe(final Object caller,
			final String callerLocation,
			final LoginCompleteListener listener, final Object listenerUserData, final boolean checkForExpiration)
			throws Throwable {
		checkAccess(caller, callerLocation, "refreshAccessTokenSafe()");
		// A refresh already in flight is joined rather than restarted: the listener is queued for
		// its result and true is returned.
		if (this.hasPendingRefreshTokenRequest()) {
			//qualcuno ha già inoltrato una richiesta di refresh
			if (listener != null
					&& !mLoginCompleteListeners.containsKey(listener))
				mLoginCompleteListeners.put(listener, listenerUserData);
			Logger.logd(
					this,
					"refreshAccessTokenSafe(%s):refreshToken already in progress => waiting for it",
					caller.getClass().getSimpleName());
			return true;
		}
		// Without the expiry check a refresh always starts. With it, only a non-empty token whose
		// expiry is strictly before now qualifies: expiry 1,000 with now 1,500 refreshes, expiry
		// equal to now does not, and an empty token never does.
		boolean needRefresh = !checkForExpiration;
		if (checkForExpiration) {
			final boolean accessTokenNotEmpty = CommonUtils
					.isNotEmpty(mAuthorizationData.getAccessToken());
			final long accessTokenExpiringTimeMs = mAuthorizationData
					.getAccessTokenExpireTimeMs();
			final long currentTimeMs = System.currentTimeMillis();
			if (this.isDebugEnabled()) {
				// Stampa l'access token e il refresh token attuali inviando al
				// destinatario di log un messaggio di debug (facoltativo)
				Logger.logd(this, "refreshAccessTokenSafe(%s):currentAccessToken(%s),currentRefreshToken(%s)", caller
						.getClass().getSimpleName(), mAuthorizationData.getAccessToken(), 
						mAuthorizationData.getRefreshToken());
			}

			Logger.logd(
					this,
					"refreshAccessTokenSafe(%s):accessTokenNotEmpty(%b),accessTokenExpiringTimeMs(%s),now(%s)",
					caller.getClass().getSimpleName(),
					accessTokenNotEmpty,
					CommonUtils.getLocalizedFormattedTime(
							accessTokenExpiringTimeMs, false),
					CommonUtils.getLocalizedFormattedTime(currentTimeMs, false));

			if (accessTokenNotEmpty) {
				if (accessTokenExpiringTimeMs < currentTimeMs) {
					// La data di scadenza del token attuale è già stata superata
					// => va ottenuto un nuovo access token attraverso il
					// refresh token
					Logger.logd(
							this,
							"refreshAccessTokenSafe(%s):refreshToken needed as accessToken expired",
							caller.getClass().getSimpleName());
					needRefresh = true;
				} else {
					// Esiste un access token e non e' passata la data di
					// scadenza
					Logger.logd(
							this,
							"refreshAccessTokenSafe(%s):refreshToken not needed as accessToken is still valid",
							caller.getClass().getSimpleName());
				}
			} else {
				// Non esiste un access token => non si invia il refresh token
				Logger.logd(
						this,
						"refreshAccessTokenSafe(%s):refreshToken not needed as accessToken is empty",
						caller.getClass().getSimpleName());
			}
		}

		// When false is returned the listener was not registered and will not be called, so
		// callers must act on the return value.
		if (needRefresh) {
			try {
				if (this.hasPendingAccessTokenRequest()) {
					Logger.logw(
							this,
							"refreshAccessTokenSafe(%s):unexpected not null AccessToken mTask => cancelling it",
							caller.getClass().getSimpleName());
					mTask.cancel(true);
					notifyListenersSafe(LoginStatus.CANCELLED);
					mLoginCompleteListeners.clear();
					mTask = null;
				}
				if (listener != null
						&& !mLoginCompleteListeners.containsKey(listener))
					mLoginCompleteListeners.put(listener, listenerUserData);
				Logger.logd(this, "refreshAccessTokenSafe(%s):start refreshToken",
						caller.getClass().getSimpleName());
				// Uses the stored refresh token. Any Throwable from this block is discarded, and
				// true is still returned.
				mTask = startTokenRequest(mAuthorizationData.getRefreshToken(), true);
			} catch (Throwable tr) {
			}
		}
		return needRefresh;
	}
	public void refreshAccessTokenCancelSafe(final Object caller,
			final String callerLocation,
			final LoginCompleteListener listener)
			throws Throwable {
		checkAccess(caller, callerLocation, "refreshAccessTokenCancelSafe()");
		if (listener != null)
			mLoginCompleteListeners.remove(listener);
	}
	
	public void cancelAllSafe(final Object caller,
			final String callerLocation) throws Throwable {
		checkAccess(caller, callerLocation, "cancelAllSafe()");
		if (mTask != null) {
			mTask.cancel(true);
			notifyListenersSafe(LoginStatus.CANCELLED);
			mLoginCompleteListeners.clear();
			mTask = null;
		}
	}
	@Override
	public void onAccessTokenComplete(final JSONObject result) {
		// Cleared first so that a listener calling getAccessTokenSafe from its callback starts a
		// fresh request instead of cancelling this finished one.
		mTask = null;
		final LoginStatus loginStatus = processAccessTokenResultSafe("onAccessTokenComplete()", result);
		Logger.logd(this, "onAccessTokenComplete():hasResult(%b),loginStatus(%s)", result != null, loginStatus);
		// Both errors make the subclass log the user out with the matching reason before listeners
		// hear the status. A failure there is logged, and the listeners are still notified.
		if (loginStatus == LoginStatus.ERROR_UNAUTHORIZED
				|| loginStatus == LoginStatus.ERROR_INACTIVE_USER) {
			try {
				invalidateUser(loginStatus == LoginStatus.ERROR_UNAUTHORIZED ? LogoutReason.UnauthorizedUser : LogoutReason.InactiveUser);
			} catch (Throwable e) {
				Logger.loge(this, "onAccessTokenComplete():%s", StackTraceUtil.printStackTrace(e));
			} 
		} 
			notifyListenersSafe(loginStatus);
	}

	private void notifyListenersSafe(final LoginStatus loginStatus) {
		try {
			// Iterates over a copy, and the map is cleared before the callbacks, so a listener that
			// registers for a new request from its callback stays registered for it.
			final Map<LoginCompleteListener, Object> cpy = new HashMap<LoginCompleteListener, Object>(
					mLoginCompleteListeners);
			mLoginCompleteListeners.clear();
			// A Throwable from one listener ends the loop. The listeners not yet called have
			// already left the map and get no callback.
			for (final LoginCompleteListener listener : cpy.keySet()) {
				listener.onLoginComplete(loginStatus, cpy.get(listener));
			}
		} catch (Throwable tr) {
			Logger.loge(this, "notifyListeners():%s", StackTraceUtil.printStackTrace(tr));
		}
	}
	
	private LoginStatus processAccessTokenResultSafe(final String callerLocation, 
			final JSONObject result) {
		// A null result, which AccessTokenCommon passes on unchanged, is read as a network
		// failure.
		LoginStatus loginStatus = result != null ? LoginStatus.GRANT
				: LoginStatus.ERROR_NETWORK;
		try {
			if (loginStatus == LoginStatus.GRANT) {
				final boolean hasError = OAuthUtils.hasError(result);
				final String accessToken = CommonUtils
						.getJSONStringValue(result, JSON_OBJECT_ACCESS_TOKEN);
				final String refreshToken = CommonUtils
						.getJSONStringValue(result, JSON_OBJECT_REFRESH_TOKEN);
				final Integer expiresIn = CommonUtils
						.getJSONIntegerValue(result, JSON_OBJECT_EXPIRES_IN);

				// Success needs no error flag, both tokens non-empty and expires_in present.
				// Otherwise the status stays ERROR_GENERIC unless the error is classified below,
				// checked in this order: unknown or expired token, unknown user, maintenance.
				if (hasError || !CommonUtils.isNotEmpty(accessToken)
						|| !CommonUtils.isNotEmpty(refreshToken)
						|| expiresIn == null) {
					loginStatus = LoginStatus.ERROR_GENERIC; // default
					if (hasError) {
						if (OAuthUtils.isAccessTokenUnknown(result)
								|| OAuthUtils.isAccessTokenExpired(result)) {
							loginStatus = LoginStatus.ERROR_UNAUTHORIZED;
						} else if (OAuthUtils.isUserUnknown(result)) {
							loginStatus = LoginStatus.ERROR_INACTIVE_USER;
						} else if (OAuthUtils.isMaintenanceMode(result)) {
							loginStatus = LoginStatus.ERROR_MAINTENANCE;
						}
					}
				} else {
					// expires_in is relative and in seconds. 1000L makes the product a long, so
					// 3,600 at time T gives T + 3,600,000, and large values do not overflow int.
					final long accessTokenExpiringTimeMs = System
							.currentTimeMillis() + expiresIn * 1000L;
					setAuthorizationDataSafe(this, callerLocation, accessToken,
							refreshToken, accessTokenExpiringTimeMs, true);
				}
			}
		} catch (Throwable tr) {
			Logger.loge(this, "processAccessTokenResult():%s", StackTraceUtil.printStackTrace(tr));
			// A Throwable while storing the new tokens also lands here, so the caller sees
			// ERROR_GENERIC even for a valid response.
			loginStatus = LoginStatus.ERROR_GENERIC;
		}
		return loginStatus;
	}
	public void onShutdown () {
		try {
			// The listener map is nulled, so no method that uses it may run afterwards. Unlike
			// cancelAllSafe, the cancelled task's listeners get no CANCELLED callback.
			mLoginCompleteListeners.clear();
			mLoginCompleteListeners = null;
			if (mTask != null) {
				mTask.cancel(true);
				mTask = null;
			}
		} catch (Throwable tr) {
			Logger.loge(this, "onShutdown():%s", StackTraceUtil.printStackTrace(tr));
		}
	}
	protected abstract boolean isDebugEnabled();

	public abstract int getLogoutReasonDescriptionResId (final LogoutReason logoutReason);
	
	public enum LogoutReason {
		None,
		InactiveUser,
		SuspendedUser,
		UnauthorizedUser,
		OldAdmin,
		SessionExpired,
		AccountDeleted,
		FreeNumberSuspended,
		UnexpectedCondition,
		Generic
	}
	
	protected abstract void setLastRefreshToken(String token);
	protected abstract void setLastAccessToken(String token);

	protected abstract void setLastAccessTokenExpireTimeMs(long expireTimeMs);

	protected abstract String getLastRefreshToken();

	protected abstract String getLastAccessToken();

	protected abstract long getLastAccessTokenExpireTimeMs();

	protected abstract void invalidateUser(LogoutReason logoutReason) throws Throwable;

	protected abstract boolean hasPendingRefreshTokenRequest();
	protected abstract boolean hasPendingAccessTokenRequest();

	/**
	 * Receives the login code or the stored refresh token, told apart by isRefreshToken. Its
	 * return value becomes mTask, which the cancel paths use.
	 */
	protected abstract APITransactionBase startTokenRequest(
			final String tokenValue, final boolean isRefreshToken);

	public interface LoginCompleteListener {
		public void onLoginComplete(final LoginStatus loginStatus, final Object listenerUserData);
	}

}
