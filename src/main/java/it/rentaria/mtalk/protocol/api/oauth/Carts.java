/*
 * Creates a cart for an mtalk product through an authenticated POST sent over a URL connection.
 * Fixed fields (product type "mtalk", the lowercased type, accepted contract, country and language
 * IT) come first, followed by any extra name/value pairs the caller supplied. The opaque object is
 * never sent. It is handed back to the listener with the result, the product type and the
 * transaction itself. Resubmission rebuilds the request from the same inputs and keeps the task
 * id.
 */
package it.rentaria.mtalk.protocol.api.oauth;

import it.rentaria.commons.Application;
import it.rentaria.commons.api.APITransactionBase;
import it.rentaria.commons.api.oauth.OAuthAPITransactionCommon;
import org.apache.http.NameValuePair;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.bean.MtalkProductType;
import it.rentaria.mtalk.protocol.api.API;
import it.rentaria.mtalk.protocol.api.base.OAuthAPIPostTransactionBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Carts extends OAuthAPIPostTransactionBase
{
    private MtalkProductType mType;
    private List<NameValuePair> mAdditionalParams;
    private CartsListener mListener;
    /**
     * Opaque caller context, returned unchanged to the listener and never sent to the server.
     */
    private Object mOpaqueData;

    private Carts(MtalkProductType type, List<NameValuePair> additionalParams, CartsListener listener, Object opaqueData,
                    OAuthAPITransactionCommon.InternalStatus internalStatus, int taskId)
    {
        super(internalStatus,taskId);

        try
        {
            this.mType = type;

            // The caller's list is copied into a new one, so clearing it in doCleanup leaves the
            // caller's list untouched. A null argument becomes an empty list, so
            // buildRequestParams can always call addAll on it.
            this.mAdditionalParams = new ArrayList<>();
            if(additionalParams!=null)
                this.mAdditionalParams.addAll(additionalParams);

            this.mListener = listener;
            this.mOpaqueData = opaqueData;
        }
        catch(Throwable th)
        {
            // Only the copy inside the try block can fail. Any error is logged and leaves the
            // remaining fields null.
            Logger.loge(this,"init():%s",StackTraceUtil.printStackTrace(th));
        }
    }

    public Carts(MtalkProductType type, List<NameValuePair> additionalParams, CartsListener listener, Object opaqueData)
    {
        this(type,additionalParams,listener,opaqueData,OAuthAPITransactionCommon.InternalStatus.DEFAULT,0);
    }

    @Override
    protected APITransactionBase createResubmitTask(OAuthAPITransactionCommon.InternalStatus internalStatus)
    {
        // The current list is passed to the new task, whose constructor copies it again, so the
        // two tasks never share one list.
        return new Carts(mType,mAdditionalParams,mListener,mOpaqueData,internalStatus,getTaskId());
    }

    @Override
    protected void doCleanup()
    {
        this.mType = null;
        if(this.mAdditionalParams!=null) {
            this.mAdditionalParams.clear();
            this.mAdditionalParams = null;
        }
        this.mListener = null;
        this.mOpaqueData = null;
    }

    @Override
    protected void onTransactionCompleted(Object transactionOutput) throws Throwable
    {
        if(this.mListener!=null)
            this.mListener.onCartsComplete((JSONObject)transactionOutput,this.mType,this.mOpaqueData,this);
    }

    /**
     * Returning false asks the base class to keep the response content even when the HTTP status
     * is an error.
     */
    @Override
    protected boolean skipContentResultOnHttpResponseErrorStatusCode()
    {
        return false;
    }

    @Override
    protected Object buildRequestParams() throws Throwable
    {
        // The extra parameters are appended after the fixed ones. If a caller repeats a fixed name
        // such as "type", both values are sent.
        List<NameValuePair> reqParams = CommonUtils.httpCreateNameValueParamsList("product_type", "mtalk", "type",this.mType.toString().toLowerCase(),
                                                                                    "contratto","accettato","country","IT","lang","IT");
        reqParams.addAll(this.mAdditionalParams);

        return CommonUtils.httpCreateUrlEncodedFormEntity(reqParams);
    }

    @Override
    protected String getRequestURL() throws Throwable
    {
        return API.OAUTH_CARTS.getBaseURL();
    }

    @Override
    public boolean isDebugEnabled()
    {
        return Application.getInstance().isDeveloperMode();
    }

    /**
     * Returning true makes this transaction use a URL connection as its HTTP transport.
     */
    @Override
    protected boolean useUrlConnection()
    {
        return true;
    }

    public interface CartsListener
    {
        void onCartsComplete(JSONObject jsonObjResult, MtalkProductType type, Object opaqueData, APITransactionBase cartsApiTr);
    }
}
