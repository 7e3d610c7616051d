/*
 * Points the shared municipality lookup in ComuniBase at the website's COMUNI endpoint and ties
 * its debug output to developer mode; filter, listener and request tag go straight to the base
 * class.
 */
package it.rentaria.mtalk.protocol.api;

import it.rentaria.commons.Application;
import it.rentaria.commons.api.ComuniBase;
import it.rentaria.commons.bean.MunicipalitiesFilter;

public class Comuni extends ComuniBase
{

    public Comuni(MunicipalitiesFilter filter, ComuniListener listener, Object requestTag)
    {
        super(filter, listener, requestTag);
    }

    @Override
    protected String getRequestURL() throws Throwable
    {
        return API.COMUNI.getBaseURL();
    }

    @Override
    public boolean isDebugEnabled()
    {
        return Application.getInstance().isDeveloperMode();
    }

}
