/*
 * Connects OAuth-authorized API calls to the app's login and profile state. The authorization
 * header comes from LoginHandler, and token refresh and its cancellation are handed to
 * LoginHandler with this transaction as caller. A rejected user is reported to ProfileHandler with
 * a logout reason. The constructor is package-private, so subclasses must sit in this package, as
 * the GET and POST bases do.
 */
package it.rentaria.mtalk.protocol.api.base;

import it.rentaria.commons.api.oauth.LoginHandlerBase;
import it.rentaria.commons.api.oauth.OAuthAPITransactionCommon;
import org.apache.http.Header;
import it.rentaria.mtalk.protocol.LoginHandler;
import it.rentaria.mtalk.protocol.ProfileHandler;
import it.rentaria.mtalk.protocol.api.oauth.User;

import java.util.List;

public abstract class OAuthAPITransactionBase extends OAuthAPITransactionCommon
{
	OAuthAPITransactionBase(InternalStatus status, int retryCount)
	{
		super(status, retryCount);
	}
	
	@Override
	protected List<Header> getAuthorizationHeader() throws Throwable
	{
		return LoginHandler.getInstance().getAuthorizationDataSafe(this, "init()").getAuthorizationHeader();
	}

	@Override
	protected boolean refreshAccessTokenSafe(String tokenName, Object syncObject, boolean force) throws Throwable
	{
		return LoginHandler.getInstance().refreshAccessTokenSafe(this, tokenName, this, syncObject, force);
	}

	@Override
	protected void refreshAccessTokenCancelSafe(String tokenName) throws Throwable
	{
		LoginHandler.getInstance().refreshAccessTokenCancelSafe(this, tokenName, this);
	}

	@Override
	protected void invalidateUser(boolean suspendable) throws Throwable
	{
		// In every case other than the one the inline notes describe, the reason is
		// UnauthorizedUser. For example, suspendable set to true from a non-User request still
		// gives UnauthorizedUser, and so does a User request once the profile is provisioned.
		final LoginHandlerBase.LogoutReason logoutReason = ((suspendable && this instanceof User) &&  // solo la richiesta User può sospendere un utente
										   ProfileHandler.getInstance().isProvisioned() == false) ?  // e solo se il profilo non risulta provisioned
												   LoginHandlerBase.LogoutReason.SuspendedUser :
												   LoginHandlerBase.LogoutReason.UnauthorizedUser;
		ProfileHandler.getInstance().invalidateUser(logoutReason);
	}
}
