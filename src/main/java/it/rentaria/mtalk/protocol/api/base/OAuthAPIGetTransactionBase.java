/*
 * Narrows OAuthAPITransactionBase to GET requests. Subclasses supply an internal status and a
 * retry count, and authorization and token refresh are inherited unchanged.
 */
package it.rentaria.mtalk.protocol.api.base;

import it.rentaria.commons.api.oauth.OAuthAPITransactionCommon;
import it.rentaria.commons.utils.CommonUtils;

public abstract class OAuthAPIGetTransactionBase extends OAuthAPITransactionBase
{
	@Override
	protected CommonUtils.HttpMethod getMethod()
	{
		return CommonUtils.HttpMethod.GET;
	}
	
	protected OAuthAPIGetTransactionBase(OAuthAPITransactionCommon.InternalStatus status, int retryCount)
	{
		super(status, retryCount);
	}
}
