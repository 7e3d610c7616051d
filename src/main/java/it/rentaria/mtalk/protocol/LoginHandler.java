/*
 * Fits the shared OAuth login logic to this app. Token values and the expiry time are read from
 * and written to the application config. Token requests are created as RefreshToken or AccessToken
 * transactions, and user invalidation is handed to ProfileHandler. Each logout reason is mapped to
 * a string resource for display. One lazily created instance is shared through getInstance.
 */
package it.rentaria.mtalk.protocol;

import it.rentaria.commons.Application;
import it.rentaria.commons.api.APITransactionBase;
import it.rentaria.commons.api.oauth.LoginHandlerBase;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.protocol.api.oauth.AccessToken;
import it.rentaria.mtalk.protocol.api.oauth.RefreshToken;

public class LoginHandler extends LoginHandlerBase
{
    //region Singleton
    private static class SingletonHolder
    {
        static final LoginHandler INSTANCE = new LoginHandler();
    }

    public static LoginHandler getInstance()
    {
        return SingletonHolder.INSTANCE;
    }
    //endregion

    @Override
    protected boolean isDebugEnabled()
    {
        // Read on each call rather than cached.
        return Application.getInstance().isDeveloperMode();
    }

    @Override
    protected String getLastAccessToken()
    {
        return ApplicationConfig.getInstance().getLastAccessToken();
    }

    @Override
    protected String getLastRefreshToken()
    {
        return ApplicationConfig.getInstance().getLastRefreshToken();
    }

    @Override
    protected long getLastAccessTokenExpireTimeMs()
    {
        return ApplicationConfig.getInstance().getLastAccessTokenExpireTimeMs();
    }

    @Override
    protected void setLastAccessToken(String lastAccessToken)
    {
        ApplicationConfig.getInstance().setLastAccessToken(lastAccessToken);
    }

    @Override
    protected void setLastRefreshToken(String lastRefreshToken)
    {
        ApplicationConfig.getInstance().setLastRefreshToken(lastRefreshToken);
    }

    @Override
    protected void setLastAccessTokenExpireTimeMs(long lastAccessTokenExpireTimeMs)
    {
        ApplicationConfig.getInstance().setLastAccessTokenExpireTimeMs(lastAccessTokenExpireTimeMs);
    }

    /**
     * Main thread only; returns the stored token as it is, without checking its expiry or starting
     * a request.
     */
    public String getAccessToken()throws Throwable
    {
        if(!CommonUtils.isCurrentThreadMain())
        {
            throw new IllegalAccessException("getAccessToken()");
        }

        return getLastAccessToken();
    }

    //region support
    @Override
    protected APITransactionBase startTokenRequest(String refreshToken, boolean isRefreshTokenRequest)
    {
        // The same token string goes to either transaction, with this handler as the second
        // argument; the flag alone picks the type.
        return isRefreshTokenRequest?new RefreshToken(refreshToken,this):new AccessToken(refreshToken,this);
    }

    @Override
    protected boolean hasPendingRefreshTokenRequest()
    {
        // Pending state is judged by the runtime type of the base class's current task.
        return mTask!=null&&mTask instanceof RefreshToken;
    }

    @Override
    protected boolean hasPendingAccessTokenRequest()
    {
        return mTask!=null&&mTask instanceof AccessToken;
    }

    @Override
    protected void invalidateUser(LogoutReason reason) throws Throwable
    {
        // Delegates to ProfileHandler, and any exception it throws goes back to the caller.
        ProfileHandler.getInstance().invalidateUser(reason);
    }

    @Override
    public int getLogoutReasonDescriptionResId(LogoutReason reason)
    {
        // Any reason not listed falls to the default and returns -1 instead of a resource id.
        switch (reason)
        {
            case InactiveUser:
                return R.string.oauth_inactive_user;
            case SuspendedUser:
                return R.string.oauth_suspended_user;
            case UnauthorizedUser:
                return R.string.oauth_unauthorized_user;
            case SessionExpired:
                return R.string.oauth_validation_session_expired;
            case FreeNumberSuspended:
                return R.string.free_number_suspended;
            case UnexpectedCondition:
                return R.string.oauth_unexpected_condition;
            default:
                break;
        }
        return -1;
    }
    //endregion
}
