/*
 * Holds the current access token, refresh token and absolute expiry time in milliseconds, plus a
 * one-element list carrying the matching Bearer Authorization header. The constructor and update
 * both replace all three values and rebuild the header, so the header never lags behind the token.
 */
package it.rentaria.commons.api.oauth;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

import java.util.ArrayList;
import java.util.List;

public class AuthorizationData {
	private static final String HTTP_HEADER_AUTHORIZATION_NAME = "Authorization";
	private static final String HTTP_HEADER_AUTHORIZATION_VALUE_FORMAT = "Bearer %s";
	private List<Header> mAuthorizationHeader;

	private String mAccessToken;
	private String mRefreshToken;

	private long mAccessTokenExpireTimeMs;

	public AuthorizationData(final String accessToken,
			final String refreshToken, final long accessTokenExpireTimeMs) {
		mAccessToken = accessToken;
		mRefreshToken = refreshToken;
		mAccessTokenExpireTimeMs = accessTokenExpireTimeMs;
		setAuthorizationHeader();
	}

	public void update(final String accessToken, final String refreshToken,
			final long accessTokenExpireTimeMs) {
		mAccessToken = accessToken;
		mRefreshToken = refreshToken;
		mAccessTokenExpireTimeMs = accessTokenExpireTimeMs;
		setAuthorizationHeader();
	}

	/**
	 * Reuses the same list, so a list taken earlier from getAuthorizationHeader shows the new
	 * header. An empty token yields "Bearer " and a null one "Bearer null".
	 */
	private void setAuthorizationHeader() {
		if (mAuthorizationHeader == null)
			mAuthorizationHeader = new ArrayList<Header>();

		mAuthorizationHeader.clear();
		mAuthorizationHeader.add(new BasicHeader(
				HTTP_HEADER_AUTHORIZATION_NAME, String.format(
						HTTP_HEADER_AUTHORIZATION_VALUE_FORMAT, mAccessToken)));
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public String getRefreshToken() {
		return mRefreshToken;
	}

	public long getAccessTokenExpireTimeMs() {
		return mAccessTokenExpireTimeMs;
	}

	public List<Header> getAuthorizationHeader() {
		return mAuthorizationHeader;
	}
}
