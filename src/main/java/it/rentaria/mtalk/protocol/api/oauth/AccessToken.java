/*
 * Wraps an access token string in the base token type, always passing false and forwarding the
 * listener.
 */
package it.rentaria.mtalk.protocol.api.oauth;

import it.rentaria.commons.api.oauth.AccessTokenCommon;
import it.rentaria.mtalk.protocol.api.base.AccessTokenBase;

public class AccessToken extends AccessTokenBase
{
    public AccessToken(String accessToken, AccessTokenCommon.AccessTokenListener listener)
    {
        super(accessToken, false,listener);
    }
}
