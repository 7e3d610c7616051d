/*
 * Sends a social login authorization code to the Facebook social endpoint. SocialBase drives the
 * request and asks this subclass for the endpoint URL, the app's Android OAuth client id, this
 * device's id and the fixed "login" scope. The sync object goes straight to SocialBase, and debug
 * output follows developer mode.
 */
package it.rentaria.mtalk.protocol.api;

import it.rentaria.commons.Application;
import it.rentaria.commons.api.APIEnvironmentBase;
import it.rentaria.commons.api.SocialBase;
import it.rentaria.mtalk.utils.DeviceId;

public class SocialFacebook extends SocialBase
{	
	public SocialFacebook(String authCode, SocialListener listener, Object syncObject)
	{
		super(authCode, listener, syncObject);
	}
	
	@Override
	protected String getOAuthClientId() throws Throwable
	{
		return APIEnvironment.getInstance().getStringParam(APIEnvironmentBase.Key.OAUTH_CLIENT_ID_MTALK_ANDROID);
	}
	
	@Override
	protected String getRequestURL() throws Throwable
	{
		return API.SOCIAL_FACEBOOK.getBaseURL();
	}
	
	@Override
	public boolean isDebugEnabled()
	{
		return Application.getInstance().isDeveloperMode();
	}

	@Override
	protected String getDeviceId()
	{
		return DeviceId.getInstance().get();
	}

	@Override
	protected String getOAuthScope()
	{
		return "login";
	}
}
