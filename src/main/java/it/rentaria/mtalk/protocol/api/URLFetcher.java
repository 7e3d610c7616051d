/*
 * Fetches a given URL with optional parameters through URLFetcherBase; this subclass only turns on
 * debug output in developer mode.
 */
package it.rentaria.mtalk.protocol.api;

import it.rentaria.commons.Application;
import it.rentaria.commons.api.URLFetcherBase;

public class URLFetcher extends URLFetcherBase
{
	public URLFetcher(String url, URLFetcherListener listener, String... params)
	{
		super(url, listener, params);
	}
	
	@Override
	public boolean isDebugEnabled()
	{
		return Application.getInstance().isDeveloperMode();
	}
}
