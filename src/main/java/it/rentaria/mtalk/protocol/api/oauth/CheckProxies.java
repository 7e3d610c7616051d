/*
 * Asks the check-proxies endpoint about a phone number and/or an email address within a given
 * context. The context is always sent; phone and email are added only when they are non-empty. The
 * JSON result goes to the listener unless cleanup has cleared it. Resubmitted copies keep the same
 * inputs and task id.
 */
package it.rentaria.mtalk.protocol.api.oauth;

import it.rentaria.commons.Application;
import it.rentaria.commons.api.APITransactionBase;
import it.rentaria.commons.api.oauth.OAuthAPITransactionCommon;
import org.apache.http.NameValuePair;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.mtalk.protocol.api.API;
import it.rentaria.mtalk.protocol.api.base.OAuthAPIPostTransactionBase;

import java.util.List;

import org.json.JSONObject;

public class CheckProxies extends OAuthAPIPostTransactionBase
{
    private String mPhone;
    private String mEmail;
    private String mContext;
    private CheckProxiesListener mListener;

    private CheckProxies(String phone, String email, String context, CheckProxiesListener listener,
                        OAuthAPITransactionCommon.InternalStatus internalStatus, int taskId)
    {
        super(internalStatus,taskId);

        this.mPhone = phone;
        this.mEmail = email;
        this.mContext = context;
        this.mListener = listener;
    }

    public CheckProxies(String phone, String email, String context, CheckProxiesListener listener)
    {
        this(phone,email,context,listener,OAuthAPITransactionCommon.InternalStatus.DEFAULT,0);
    }

    @Override
    protected APITransactionBase createResubmitTask(OAuthAPITransactionCommon.InternalStatus internalStatus)
    {
        return new CheckProxies(mPhone,mEmail,mContext,mListener,internalStatus,getTaskId());
    }

    @Override
    protected void doCleanup()
    {
        this.mPhone = null;
        this.mEmail = null;
        this.mContext = null;
        this.mListener = null;
    }

    @Override
    protected void onTransactionCompleted(Object transactionOutput) throws Throwable
    {
        if(this.mListener!=null)
            this.mListener.onCheckProxiesComplete((JSONObject)transactionOutput);
    }

    @Override
    protected Object buildRequestParams() throws Throwable
    {
        // Example: phone "" and email "a@b" send only the context and email pairs, because empty
        // values are skipped. With both empty, only the context is sent.
        List<NameValuePair> reqParams = CommonUtils.httpCreateNameValueParamsList("context",this.mContext);
        if(CommonUtils.isNotEmpty(this.mPhone))
            reqParams.addAll(CommonUtils.httpCreateNameValueParamsList("phone",mPhone));
        if(CommonUtils.isNotEmpty(this.mEmail))
            reqParams.addAll(CommonUtils.httpCreateNameValueParamsList("email",mEmail));

        return CommonUtils.httpCreateUrlEncodedFormEntity(reqParams);
    }

    @Override
    protected String getRequestURL() throws Throwable
    {
        return API.OAUTH_CHECK_PROXIES.getBaseURL();
    }

    @Override
    public boolean isDebugEnabled()
    {
        return Application.getInstance().isDeveloperMode();
    }

    public interface CheckProxiesListener
    {
        void onCheckProxiesComplete(JSONObject jsonObjResult);
    }
}
