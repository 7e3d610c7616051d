/*
 * Builds outgoing call parameters from a CallInfo: the callee number, the SIP domain, the current
 * access token and the CLI preference ordinal.
 */
package it.rentaria.mtalk.iptelephony;

import it.rentaria.commons.api.APIEnvironmentBase;
import it.rentaria.mtalk.bean.CallInfo;
import it.rentaria.mtalk.bean.Transport;
import it.rentaria.mtalk.protocol.LoginHandler;
import it.rentaria.mtalk.protocol.api.APIEnvironment;

class EngineOutgoingCallParams extends EngineCallParamsBase {

    private final String mCalleeDomain;
    private final String mAuthToken;
    private final String mCallee;
    private final int mCLIPref;

    EngineOutgoingCallParams(CallInfo pCi) throws Throwable {
        // The configured transport is upper-cased before Transport.valueOf, so a value that
        // matches no constant throws IllegalArgumentException out of this constructor.
        super(pCi.getTargetUri(), APIEnvironment.getInstance().getStringParam(APIEnvironmentBase.Key.SIP_DOMAIN), Transport.valueOf(APIEnvironment.getInstance().getStringParam(APIEnvironmentBase.Key.SIP_DEFAULT_TRANSPORT).toUpperCase()).ordinal(), true);
        mCallee = pCi.getNumber();
        mCalleeDomain = mSIPDomain;
        mAuthToken = LoginHandler.getInstance().getAccessToken();
        mCLIPref = pCi.getCLIPref().ordinal();
    }

}
