/*
 * Builds incoming-call parameters from a push event, with the recipient URI as the caller URI, the
 * proxy FQDN as SIP domain and no expiry set. It adds the proxy address, port, session id and
 * register expiry. Engine.run treats any params that are not outgoing as this type.
 */
package it.rentaria.mtalk.iptelephony;

import it.rentaria.commons.api.APIEnvironmentBase;
import it.rentaria.mtalk.bean.PushEvent;
import it.rentaria.mtalk.protocol.api.APIEnvironment;

class EngineIncomingCallParams extends EngineCallParamsBase
{
    /*
     * Required fields for Incoming Call.
     */
    private final String mProxyIPv4;
    private final int mProxyPort;
    private final String mSessionId;
    private final int mRegisterExpireSec;

    /*
     * Constructors.
     */
    EngineIncomingCallParams( PushEvent pushEvent )
        throws Throwable
    {
        // The superclass constructor enforces the main-thread rule, so this constructor throws off
        // the main thread.
        super( pushEvent.getRecipientUri(), pushEvent.getProxyFqdn(), pushEvent.getProxyTransport().ordinal(), false );
        mProxyIPv4 = pushEvent.getProxyIPv4();
        mProxyPort = pushEvent.getProxyPort();
        mSessionId = pushEvent.getSessionId();
        mRegisterExpireSec = APIEnvironment.getInstance().getIntParam( APIEnvironmentBase.Key.SIP_REGISTER_EXPIRE );
    }

}
