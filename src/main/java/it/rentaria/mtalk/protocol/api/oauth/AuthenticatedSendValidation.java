/*
 * Asks the send-validation endpoint to deliver a validation code to a contact proxy, identified by
 * its type and value, together with the last session guid. The request always sends resend=1 and
 * freesms=0. noabuse depends on developer mode, and protocol_version comes from the API
 * environment. Resubmission keeps the task id and the SMS-retriever flag. The raw response is
 * parsed to a JSONObject, which the listener receives together with that flag.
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

public class AuthenticatedSendValidation extends OAuthAPIPostTransactionBase
{
    private ProxyType mProxyType;
    private String mProxyValue;
    /**
     * The flag is final and is never sent to the server; doCleanup leaves it in place. It only
     * travels back to the listener, so the caller knows which receive path it asked for.
     */
    private final boolean mUseSmsRetriever;
    private String mGuid;
    private AuthenticatedSendValidationListener mListener;

    private AuthenticatedSendValidation(ProxyType proxyType, String proxyValue, boolean useSmsRetriever, AuthenticatedSendValidationListener listener,
                              OAuthAPITransactionCommon.InternalStatus internalStatus, int taskId)
    {
        super(internalStatus,taskId);

        this.mProxyType = proxyType;
        this.mProxyValue = proxyValue;
        this.mUseSmsRetriever = useSmsRetriever;
        this.mListener = listener;
        // The guid is read at construction, and again whenever a resubmitted copy is created.
        this.mGuid = ApplicationConfig.getInstance().getLastSessionGuid();
    }

    public AuthenticatedSendValidation(ProxyType proxyType, String proxyValue, boolean useSmsRetriever, AuthenticatedSendValidationListener listener)
    {
        this(proxyType,proxyValue,useSmsRetriever,listener,OAuthAPITransactionCommon.InternalStatus.DEFAULT,0);
    }

    @Override
    protected APITransactionBase createResubmitTask(OAuthAPITransactionCommon.InternalStatus internalStatus)
    {
        return new AuthenticatedSendValidation(mProxyType,mProxyValue,mUseSmsRetriever,mListener,internalStatus,getTaskId());
    }

    @Override
    protected void doCleanup()
    {
        this.mProxyType = null;
        this.mProxyValue = null;
        this.mGuid = null;
        this.mListener = null;
    }

    @Override
    protected void onPreExecute()
    {
        // All three identifying values are logged before the request runs, including the guid.
        Logger.logd(this,String.format("onPreExecute():mProxyType(%s),mProxyValue(%s),mGuid(%s)",this.mProxyType,this.mProxyValue,this.mGuid));
    }

    @Override
    protected void onTransactionCompleted(Object transactionOutput) throws Throwable
    {
        // The JSON is passed together with mUseSmsRetriever, which survives cleanup because it is
        // final.
        if(this.mListener!=null)
            this.mListener.onAuthenticatedSendValidationComplete((JSONObject)transactionOutput,mUseSmsRetriever);
    }

    @Override
    protected Object buildRequestParams() throws Throwable
    {
        // noabuse is "1" only in developer mode and "0" otherwise. The proxy type is lowercased
        // with the root locale, so the device language cannot change the value sent.
        return CommonUtils.httpCreateUrlEncodedFormEntity(
                CommonUtils.httpCreateNameValueParamsList("type",LocaleUtils.toLowerCaseUsingRootLocale(this.mProxyType.toString()),
                                                          "value",this.mProxyValue,
                                                          "guid",this.mGuid,
                                                          "resend","1",
                                                          "freesms","0",
                                                          "noabuse",Application.getInstance().isDeveloperMode() ? "1" : "0",
                                                          "protocol_version",APIEnvironment.getInstance().getStringParam(APIEnvironmentBase.Key.VALIDATION_PIN_PROTOCOL_VERSION)));
    }

    @Override
    protected String getRequestURL() throws Throwable
    {
        return API.SEND_VALIDATION.getBaseURL();
    }

    @Override
    public boolean isDebugEnabled()
    {
        return Application.getInstance().isDeveloperMode();
    }

    /**
     * The response text becomes a JSONObject here. onTransactionCompleted depends on this, because
     * it casts the output to JSONObject.
     */
    @Override
    protected Object apiOutputToExpectedObject(String output)
    {
        return outputToJSONObject(output);
    }

    public interface AuthenticatedSendValidationListener
    {
        void onAuthenticatedSendValidationComplete(JSONObject output, boolean useSmsRetriever);
    }
}
