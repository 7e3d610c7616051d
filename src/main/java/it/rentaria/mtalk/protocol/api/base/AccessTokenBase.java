/*
 * Supplies the app-specific settings that AccessTokenCommon needs to request OAuth access tokens.
 * The client id and secret are read from the API environment, the request goes to the OAuth access
 * token endpoint, and the redirect URI is fixed. Subclasses pass a token name and a force flag
 * through to the common base.
 */
package it.rentaria.mtalk.protocol.api.base;

import it.rentaria.commons.Application;
import it.rentaria.commons.api.APIEnvironmentBase;
import it.rentaria.commons.api.oauth.AccessTokenCommon;
import it.rentaria.commons.utils.Logger;
import it.rentaria.mtalk.protocol.api.API;
import it.rentaria.mtalk.protocol.api.APIEnvironment;

public abstract class AccessTokenBase extends AccessTokenCommon
{
	protected AccessTokenBase(String tokenName, boolean force, AccessTokenListener listener)
	{
		super(tokenName, force, listener);
	}
	
	@Override
	protected void onPreExecute()
	{
		Logger.logd(this, "onPreExecute()");
	}

	@Override
	protected String getOAuthClientId() throws Throwable
	{
		return APIEnvironment.getInstance().getStringParam(APIEnvironmentBase.Key.OAUTH_CLIENT_ID_MTALK_ANDROID);
	}

	@Override
	protected String getOAuthClientSecret() throws Throwable
	{
		return APIEnvironment.getInstance().getStringParam(APIEnvironmentBase.Key.OAUTH_CLIENT_SECRET_MTALK_ANDROID);
	}
	
	@Override
	protected String getRequestURL() throws Throwable
	{
		return API.OAUTH_ACCESS_TOKEN.getBaseURL();
	}
	
	@Override
	public boolean isDebugEnabled()
	{
		return Application.getInstance().isDeveloperMode();
	}

	@Override
	protected String getOAuthRedirectUri()
	{
		// The redirect URI is a constant and is never read from the API environment, unlike the
		// client id and secret.
		return "http://localhost";
	}
}
