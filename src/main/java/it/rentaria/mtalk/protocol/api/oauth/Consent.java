/*
 * Sends the user's promo and social consent choices as a JSON body to the consent endpoint over an
 * authenticated POST. Each choice is included only when it is not UNKNOWN: GRANTED becomes 1 and
 * any other known value becomes 0. The JSON result goes to the listener. Resubmitted copies carry
 * the same two values and keep the task id.
 */
package it.rentaria.mtalk.protocol.api.oauth;

import it.rentaria.commons.Application;
import it.rentaria.commons.api.APITransactionBase;
import it.rentaria.commons.api.oauth.OAuthAPITransactionCommon;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.mtalk.protocol.api.API;
import it.rentaria.mtalk.protocol.api.base.OAuthAPIPostTransactionBase;

import org.json.JSONObject;

public class Consent extends OAuthAPIPostTransactionBase
{
    /**
     * The full package name is needed because this transaction class is also called Consent.
     */
    private it.rentaria.commons.bean.Consent.Value mConsentPromo;
    private it.rentaria.commons.bean.Consent.Value mConsentSocial;
    private ConsentListener mListener;

    private Consent(it.rentaria.commons.bean.Consent.Value consentPromo, it.rentaria.commons.bean.Consent.Value consentSocial, ConsentListener listener,
                    OAuthAPITransactionCommon.InternalStatus internalStatus, int taskId)
    {
        super(internalStatus,taskId);

        this.mListener = listener;
        this.mConsentPromo = consentPromo;
        this.mConsentSocial = consentSocial;
    }

    public Consent(it.rentaria.commons.bean.Consent.Value consentPromo, it.rentaria.commons.bean.Consent.Value consentSocial, ConsentListener listener)
    {
        this(consentPromo,consentSocial,listener,OAuthAPITransactionCommon.InternalStatus.DEFAULT,0);
    }

    @Override
    protected APITransactionBase createResubmitTask(OAuthAPITransactionCommon.InternalStatus internalStatus)
    {
        return new Consent(this.mConsentPromo,this.mConsentSocial,this.mListener,internalStatus,getTaskId());
    }

    @Override
    protected void doCleanup()
    {
        this.mListener = null;
        this.mConsentPromo = null;
        this.mConsentSocial = null;
    }

    @Override
    protected void onTransactionCompleted(Object transactionOutput) throws Throwable
    {
        if(this.mListener!=null)
            this.mListener.onConsentComplete((JSONObject)transactionOutput);
    }

    @Override
    protected Object buildRequestParams() throws Throwable
    {
        // Example: promo GRANTED and social UNKNOWN produce {"mtalk-promo":1}. If both are
        // UNKNOWN, an empty object {} is still sent.
        JSONObject consentObj = new JSONObject();
        // The comparison uses identity on the enum constant, so only UNKNOWN itself is left out of
        // the body.
        if(this.mConsentPromo != it.rentaria.commons.bean.Consent.Value.UNKNOWN)
            consentObj.put("mtalk-promo",CommonUtils.equals(this.mConsentPromo,it.rentaria.commons.bean.Consent.Value.GRANTED) ? 1 : 0);
        if(this.mConsentSocial != it.rentaria.commons.bean.Consent.Value.UNKNOWN)
            consentObj.put("mtalk-social",CommonUtils.equals(this.mConsentSocial,it.rentaria.commons.bean.Consent.Value.GRANTED) ? 1 : 0);

        return CommonUtils.httpCreateJSONEntity(consentObj);
    }

    @Override
    protected String getRequestURL() throws Throwable
    {
        return API.OAUTH_CONSENT.getBaseURL();
    }

    @Override
    public boolean isDebugEnabled()
    {
        return Application.getInstance().isDeveloperMode();
    }

    public interface ConsentListener
    {
        void onConsentComplete(JSONObject jsonResult);
    }
}
