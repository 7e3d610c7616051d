/*
 * Tells the talk server that a push event arrived, posting the event's call id, the ordinal of its
 * type, OK or KO for availability, the push environment and the push token. The parsed JSON reply
 * is passed to the listener together with the original event.
 */
package it.rentaria.mtalk.protocol.api;

import it.rentaria.commons.Application;
import it.rentaria.commons.api.APIEnvironmentBase;
import it.rentaria.commons.api.APIPostTransactionBase;
import org.apache.http.NameValuePair;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.mtalk.bean.PushEvent;
import it.rentaria.mtalk.pushservice.PushHandler;

import java.util.List;

import org.json.JSONObject;

public class PushReceived extends APIPostTransactionBase
{

	public interface PushReceivedListener
	{
		void onPushReceivedComplete(JSONObject jsonResp, PushEvent pushEvent);
	}

	private PushEvent mPushEvent;
	private final boolean mIsAvailable;
	private String mToken;
	private PushReceivedListener mListener;

	public PushReceived(PushEvent pushEvent, boolean isAvailable, PushReceivedListener listener)
	{
		super(true, 0);
		mPushEvent = pushEvent;
		mIsAvailable = isAvailable;
		mListener = listener;
		try
		{
			// Read once at construction; any failure is swallowed, leaving mToken null, and the
			// request is still built and sent with it.
			mToken = PushHandler.getInstance().getToken();
		}
		catch (Throwable th) {}
	}

	@Override
	protected void cleanup()
	{
		// Only the event and the listener are released; the token and the availability flag stay
		// set.
		mPushEvent = null;
		mListener = null;
	}

	@Override
	protected void onTransactionCompleted(Object output)
			throws Throwable
	{
		if (mListener != null)
		{
			mListener.onPushReceivedComplete((JSONObject) output, mPushEvent);
		}
	}

	@Override
	protected Object buildRequestParams() throws Throwable
	{
		// event_id is the enum ordinal, so reordering the PushEvent type constants changes the
		// number the server receives.
		List<NameValuePair> params = CommonUtils.httpCreateNameValueParamsList(
				"call_id",  mPushEvent.getCallId(),
				"event_id", Integer.toString(mPushEvent.getType().ordinal()),
				"result",   mIsAvailable ? "OK" : "KO",
				"env",      APIEnvironment.getInstance().getStringParam(APIEnvironmentBase.Key.PUSH_TOKEN_ENV_MTALK),
				"token",    mToken);

		return CommonUtils.httpCreateUrlEncodedFormEntity(params);
	}

	@Override
	protected String getRequestURL() throws Throwable
	{
		return API.PUSH_RECEIVED.getBaseURL();
	}

	@Override
	public boolean isDebugEnabled()
	{
		return Application.getInstance().isDeveloperMode();
	}

	@Override
	protected Object apiOutputToExpectedObject(String apiOutput)
	{
		return outputToJSONObject(apiOutput);
	}

}
