/*
 * Runs one OAuth2 token POST. buildRequestParams builds a URL-encoded form from the subclass's
 * client credentials and redirect URI, plus either an authorization code or a refresh token, as
 * chosen by the constructor flag. apiOutputToExpectedObject turns the response text into a
 * JSONObject. onTransactionCompleted hands that object to the AccessTokenListener;
 * LoginHandlerBase is such a listener and reads a null result as a network error. After cleanup
 * drops the token and listener, completion notifies nobody.
 */
package it.rentaria.commons.api.oauth;

import it.rentaria.commons.api.APIPostTransactionBase;
import org.apache.http.NameValuePair;
import it.rentaria.commons.utils.CommonUtils;

import java.util.List;

import org.json.JSONObject;

public abstract class AccessTokenCommon extends APIPostTransactionBase {
	// parametro per generare access token da refresh token
	private static final String OAUTH_PARAM_REFRESH_TOKEN = "refresh_token";
	private static final String OAUTH_GRAN_TYPE_REFRESH_TOKEN = "refresh_token";

	// parametro per generare access token dal codice OAuth2.0 ottenuto dopo il
	// login
	private static final String OAUTH_PARAM_CODE = "code";
	private static final String OAUTH_GRAN_TYPE_AUTHORIZATION_CODE = "authorization_code";

	// parametro per descrivere il tipo di OAuth2.0 token richiesto
	// can be "authorization_code" or "refresh_token"
	private static final String OAUTH_PARAM_GRANT_TYPE = "grant_type";

	// parametri comuni
	private static final String OAUTH_PARAM_CLIENT_ID = "client_id";
	private static final String OAUTH_PARAM_CLIENT_SECRET = "client_secret";
	private static final String OAUTH_PARAM_REDIRECT_URI = "redirect_uri";
	

	private String mToken;
	private AccessTokenListener mListener;
	/**
	 * Fixed at construction: true sends grant_type=refresh_token with the token as refresh_token,
	 * false sends grant_type=authorization_code with the token as code.
	 */
	private final boolean mRefreshToken;

	public AccessTokenCommon(final String token, final boolean refreshToken,
			final AccessTokenListener listener) {
		super(true, 0);
		mToken = token;
		mRefreshToken = refreshToken;
		mListener = listener;
	}

	@Override
	protected void cleanup() {
		mToken = null;
		mListener = null;
	}

	public interface AccessTokenListener {
		public void onAccessTokenComplete(JSONObject result);
	}

	@Override
	protected void onTransactionCompleted(Object result) {
		// A null result is passed on as null; a non-null result that is not a JSONObject would
		// throw ClassCastException here.
		if (mListener != null)
			mListener.onAccessTokenComplete((JSONObject) result);
	}

	@Override
	protected Object buildRequestParams() throws Throwable {
		// The three client fields go first. The abstract getters may throw, and that Throwable
		// propagates out of buildRequestParams.
		final List<NameValuePair> postParams = CommonUtils
				.httpCreateNameValueParamsList(OAUTH_PARAM_CLIENT_ID,
						getOAuthClientId(), OAUTH_PARAM_CLIENT_SECRET,
						getOAuthClientSecret(), OAUTH_PARAM_REDIRECT_URI,
						getOAuthRedirectUri());

		if (mRefreshToken) {
			postParams.addAll(
					CommonUtils.httpCreateNameValueParamsList(
							OAUTH_PARAM_GRANT_TYPE,
							OAUTH_GRAN_TYPE_REFRESH_TOKEN,
							OAUTH_PARAM_REFRESH_TOKEN, mToken));
		} else {
			postParams.addAll(CommonUtils.httpCreateNameValueParamsList(
					OAUTH_PARAM_GRANT_TYPE,
					OAUTH_GRAN_TYPE_AUTHORIZATION_CODE, OAUTH_PARAM_CODE,
					mToken));
		}
		return CommonUtils.httpCreateUrlEncodedFormEntity(postParams);

	}

	@Override
	protected Object apiOutputToExpectedObject(String apiOutput) {
		return outputToJSONObject(apiOutput);
	}

	protected abstract String getOAuthRedirectUri();

	protected abstract String getOAuthClientSecret() throws Throwable;

	protected abstract String getOAuthClientId() throws Throwable;
}
