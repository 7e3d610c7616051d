/*
 * Sets call forwarding (divert) for the mtalk application with an authenticated POST. The caller's
 * URI segment is appended to the base URL. The form always carries application=mtalk. For a
 * voicemail or number divert it adds the target plus the conditions taken from the Divert bean.
 * The listener receives the JSON result, the Divert that was sent and the transaction itself.
 */
package it.rentaria.mtalk.protocol.api.oauth;

import it.rentaria.commons.Application;
import it.rentaria.commons.api.APITransactionBase;
import it.rentaria.commons.api.oauth.OAuthAPITransactionCommon;
import org.apache.http.NameValuePair;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.mtalk.bean.Divert;
import it.rentaria.mtalk.protocol.api.API;
import it.rentaria.mtalk.protocol.api.base.OAuthAPIPostTransactionBase;

import java.util.List;

import org.json.JSONObject;

public class Deviations extends OAuthAPIPostTransactionBase
{
    /**
     * A path segment joined to the base URL with a slash in getRequestURL.
     */
    private String mUri;
    private Divert mDivert;
    private DeviationsListener mListener;

    private Deviations(String uri, Divert divert, DeviationsListener listener, OAuthAPITransactionCommon.InternalStatus internalStatus, int taskId)
    {
        super(internalStatus,taskId);

        this.mUri = uri;
        this.mDivert = divert;
        this.mListener = listener;
    }

    public Deviations(String uri, Divert divert, DeviationsListener listener)
    {
        this(uri,divert,listener,OAuthAPITransactionCommon.InternalStatus.DEFAULT,0);
    }

    @Override
    protected APITransactionBase createResubmitTask(OAuthAPITransactionCommon.InternalStatus internalStatus)
    {
        return new Deviations(mUri,mDivert,mListener,internalStatus,getTaskId());
    }

    @Override
    protected void doCleanup()
    {
        this.mUri = null;
        this.mDivert = null;
        this.mListener = null;
    }

    @Override
    protected void onTransactionCompleted(Object transactionOutput) throws Throwable
    {
        if(this.mListener!=null)
            this.mListener.onDeviationsComplete((JSONObject)transactionOutput,this.mDivert,this);
    }

    /**
     * An unconditioned divert sends only incondizionato=1, and every other condition is left out.
     * Otherwise the busy and unregistered flags are sent as 1 or 0. The ringing time is sent only
     * when the no-answer condition is on. Example: busy true, unregistered false, no-answer true
     * and ringing time 20 give incondizionato=0, occupato=1, non_registrato=0, non_risposto=1,
     * ringing_time=20.
     */
    private List<NameValuePair> getAdvancedDivertParams() throws Throwable
    {
        List<NameValuePair> params;

        if(this.mDivert.getUnconditioned())
        {
            params = CommonUtils.httpCreateNameValueParamsList("incondizionato","1");
        }
        else
        {
            params = CommonUtils.httpCreateNameValueParamsList("incondizionato","0",
                                                    "occupato",this.mDivert.getOnBusy() ? "1" : "0",
                                                    "non_registrato",this.mDivert.getOnUnregistered() ? "1" : "0");
            if(this.mDivert.getOnNoAnswer())
                params.addAll(CommonUtils.httpCreateNameValueParamsList("non_risposto","1",
                                                            "ringing_time",Integer.toString(this.mDivert.getRingingTime())));
            else
                params.add(CommonUtils.httpCreateNameValueParam("non_risposto","0"));
        }

        return params;
    }

    @Override
    protected Object buildRequestParams() throws Throwable
    {
        List<NameValuePair> reqParams = CommonUtils.httpCreateNameValueParamsList("application","mtalk");
        // Only the voicemail and number types add divert fields. Any other type sends just
        // application=mtalk. mDivert must not be null, or getType throws.
        switch(this.mDivert.getType())
        {
            case TO_VOICEMAIL:
                // The voicemail flag is added before the condition fields, which mirrors how the
                // number case adds its target first.
                reqParams.add(CommonUtils.httpCreateNameValueParam("segreteria","1"));
                reqParams.addAll(getAdvancedDivertParams());
                break;
            case TO_NUMBER:
                reqParams.add(CommonUtils.httpCreateNameValueParam("numero",this.mDivert.getFormattedToNumber()));
                reqParams.addAll(getAdvancedDivertParams());
                break;
            default:
                break;
        }

        return CommonUtils.httpCreateUrlEncodedFormEntity(reqParams);
    }

    @Override
    protected String getRequestURL() throws Throwable
    {
        // Example: a base URL ending in ".../deviations" and uri "abc" give ".../deviations/abc".
        // A null uri would produce the text "null" in the path.
        return String.format("%s/%s",API.OAUTH_DEVIATIONS.getBaseURL(),this.mUri);
    }

    @Override
    public boolean isDebugEnabled()
    {
        return Application.getInstance().isDeveloperMode();
    }

    public interface DeviationsListener
    {
        void onDeviationsComplete(JSONObject jsonResult, Divert divert, APITransactionBase transactionBase);
    }
}
