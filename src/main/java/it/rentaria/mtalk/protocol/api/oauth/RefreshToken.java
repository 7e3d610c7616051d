/*
 * Requests an access token through AccessTokenBase with the given client type and listener,
 * passing true as its flag.
 */
package it.rentaria.mtalk.protocol.api.oauth;

import it.rentaria.commons.api.oauth.AccessTokenCommon;
import it.rentaria.mtalk.protocol.api.base.AccessTokenBase;

public class RefreshToken extends AccessTokenBase {
	public RefreshToken(String clientType, AccessTokenCommon.AccessTokenListener listener) {
		super(clientType, true, listener);
	}
}
