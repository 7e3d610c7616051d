/*
 * Posts a validation code for a contact proxy (its type and value) to the check-validation
 * endpoint. The request also carries the last session guid, the client id from the API environment
 * and a fixed "login" scope. The public constructor starts a task with DEFAULT status and task id
 * 0. createResubmitTask rebuilds the same request with a new status but keeps the current task id.
 * The JSON result is passed to the listener unless doCleanup has already cleared it.
 */
package it.rentaria.mtalk.protocol.api.oauth;

import it.rentaria.commons.Application;
import it.rentaria.commons.api.APIEnvironmentBase;
import it.rentaria.commons.api.APITransactionBase;
import it.rentaria.commons.api.oauth.OAuthAPITransactionCommon;
import it.rentaria.commons.bean.ProxyType;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.LocaleUtils;
import it.rentaria.commons.utils.Logger;
import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.protocol.api.API;
import it.rentaria.mtalk.protocol.api.APIEnvironment;
import it.rentaria.mtalk.protocol.api.base.OAuthAPIPostTransactionBase;

import org.json.JSONObject;

public class AuthenticatedCheckValidation extends OAuthAPIPostTransactionBase
{
    private ProxyType mProxyType;
    private String mProxyValue;
    private String mCode;
    private String mGuid;
    private AuthenticatedCheckValidationListener mListener;

    private AuthenticatedCheckValidation(ProxyType proxyType, String proxyValue, String code, AuthenticatedCheckValidationListener listener,
                                        OAuthAPITransactionCommon.InternalStatus internalStatus, int taskId)
    {
        super(internalStatus,taskId);

        this.mProxyType = proxyType;
        this.mProxyValue = proxyValue;
        this.mCode = code;
        // The guid is read when the object is built. A resubmitted task goes through this
        // constructor again, so it reads the guid afresh rather than copying the old one.
        this.mGuid = ApplicationConfig.getInstance().getLastSessionGuid(); //TODO: controllare se in tutte le chiamate c'è il guid vecchio o quello tirato su con il login
        this.mListener = listener;
    }

    public AuthenticatedCheckValidation(ProxyType proxyType, String proxyValue, String code, AuthenticatedCheckValidationListener listener)
    {
        this(proxyType,proxyValue,code,listener,OAuthAPITransactionCommon.InternalStatus.DEFAULT,0);
    }

    @Override
    protected APITransactionBase createResubmitTask(OAuthAPITransactionCommon.InternalStatus internalStatus)
    {
        // mGuid is not passed here. The new instance takes whatever guid the configuration holds
        // when the resubmit happens.
        return new AuthenticatedCheckValidation(mProxyType,mProxyValue,mCode,mListener,internalStatus,getTaskId());
    }

    @Override
    protected void doCleanup()
    {
        // Clearing every field, including the listener, means a completion arriving after cleanup
        // reaches no one, because onTransactionCompleted checks the listener for null.
        this.mProxyType = null;
        this.mProxyValue = null;
        this.mCode = null;
        this.mGuid = null;
        this.mListener = null;
    }

    @Override
    protected void onPreExecute()
    {
        Logger.logd(this,String.format("onPreExecute():validating proxy %s", this.mProxyValue));
    }

    @Override
    protected void onTransactionCompleted(Object transactionOutput) throws Throwable
    {
        // The listener may be null if none was given or doCleanup ran first. In that case the
        // result is dropped silently.
        if(this.mListener!=null)
            this.mListener.onAuthenticatedCheckValidationComplete((JSONObject)transactionOutput);
    }

    @Override
    protected Object buildRequestParams() throws Throwable
    {
        // The proxy type is lowercased with the root locale, so an upper-case constant name is
        // sent in lower case no matter what the device language is. mProxyType must not be null
        // here, or toString throws before the request is built.
        return CommonUtils.httpCreateUrlEncodedFormEntity(
                CommonUtils.httpCreateNameValueParamsList("type",LocaleUtils.toLowerCaseUsingRootLocale(this.mProxyType.toString()),
                                                        "value",this.mProxyValue,
                                                        "code",this.mCode,
                                                        "guid",this.mGuid,
                                                        "client_id",APIEnvironment.getInstance().getStringParam(APIEnvironmentBase.Key.OAUTH_CLIENT_ID_MTALK_ANDROID),
                                                        "scope","login"));
    }

    @Override
    protected String getRequestURL() throws Throwable
    {
        return API.CHECK_VALIDATION.getBaseURL();
    }

    /**
     * Debug output follows developer mode, the same switch every transaction in this package uses.
     */
    @Override
    public boolean isDebugEnabled()
    {
        return Application.getInstance().isDeveloperMode();
    }

    public interface AuthenticatedCheckValidationListener
    {
        void onAuthenticatedCheckValidationComplete(JSONObject jsonObject);
    }
}
