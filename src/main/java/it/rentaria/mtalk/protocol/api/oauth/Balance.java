/*
 * Fetches the account balance with an authenticated GET that carries no request parameters. The
 * listener receives the JSON result and the transaction instance, so it can tell which call
 * finished. Resubmitted copies keep the original task id.
 */
package it.rentaria.mtalk.protocol.api.oauth;

import it.rentaria.commons.Application;
import it.rentaria.commons.api.APITransactionBase;
import it.rentaria.commons.api.oauth.OAuthAPITransactionCommon;
import it.rentaria.mtalk.protocol.api.API;
import it.rentaria.mtalk.protocol.api.base.OAuthAPIGetTransactionBase;

import org.json.JSONObject;

public class Balance extends OAuthAPIGetTransactionBase
{
    private BalanceListener mListener;

    private Balance(BalanceListener listener, OAuthAPITransactionCommon.InternalStatus internalStatus, int taskId)
    {
        super(internalStatus,taskId);

        this.mListener = listener;
    }

    public Balance(BalanceListener listener)
    {
        this(listener,OAuthAPITransactionCommon.InternalStatus.DEFAULT,0);
    }

    @Override
    protected APITransactionBase createResubmitTask(OAuthAPITransactionCommon.InternalStatus internalStatus)
    {
        // Only the listener carries over, because the request has no other inputs.
        return new Balance(mListener,internalStatus,getTaskId());
    }

    @Override
    protected void doCleanup()
    {
        this.mListener = null;
    }

    @Override
    protected void onTransactionCompleted(Object transactionOutput) throws Throwable
    {
        // Passing this lets one listener serve several Balance calls and tell them apart.
        if(this.mListener!=null)
            this.mListener.onBalanceComplete((JSONObject)transactionOutput,this);
    }

    @Override
    protected String getRequestURL() throws Throwable
    {
        return API.OAUTH_BALANCE.getBaseURL();
    }

    @Override
    public boolean isDebugEnabled()
    {
        return Application.getInstance().isDeveloperMode();
    }

    @Override
    protected Object buildRequestParams() throws Throwable
    {
        // Returning null means the GET is sent with no extra parameters.
        return null;
    }

    public interface BalanceListener
    {
        void onBalanceComplete(JSONObject jsonObject,APITransactionBase balance);
    }
}
