/*
 * Posts a validation request for a proxy value, tied to the last session GUID, and hands the
 * parsed JSON reply to a listener. The constructor captures the inputs and reads the GUID once
 * from ApplicationConfig. buildRequestParams sends them as a URL-encoded form,
 * apiOutputToExpectedObject parses the reply into a JSONObject, and onTransactionCompleted passes
 * it on with the SMS retriever flag.
 */
package it.rentaria.mtalk.protocol.api;

import it.rentaria.commons.Application;
import it.rentaria.commons.api.APIEnvironmentBase;
import it.rentaria.commons.api.APIPostTransactionBase;
import it.rentaria.commons.bean.ProxyType;
import org.apache.http.NameValuePair;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.LocaleUtils;
import it.rentaria.commons.utils.Logger;
import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.config.Constants;

import java.util.List;

import org.json.JSONObject;

public class SendValidation extends APIPostTransactionBase
{
	public interface SendValidationListener
	{
		void onSendValidationComplete(JSONObject result, boolean useSmsRetriever);
	}
	private ProxyType mProxyType;
	private String mProxyValue;
	private final boolean mUseSmsRetriever;
	private SendValidationListener mListener;
	private String mGuid;
	
	public SendValidation(ProxyType type, String proxyValue, boolean useSmsRetriever, SendValidationListener listener)
	{
		super(true, 0);
		
		mProxyType = type;
		mProxyValue = proxyValue;
		mUseSmsRetriever = useSmsRetriever;
		mListener = listener;
		// The GUID is taken at construction, so a session change after this object is built does
		// not reach the request.
		mGuid = ApplicationConfig.getInstance().getLastSessionGuid();
	}

	@Override
	protected void cleanup()
	{
		mProxyType = null;
		mProxyValue = null;
		mGuid = null;
		mListener = null;
	}

	@Override
	protected void onPreExecute()
	{
		final String message = String.format("onPreExecute():mProxyType(%s),mProxyValue(%s),mGuid(%s)", mProxyType, mProxyValue, mGuid);
		Logger.logd(this, message);
	}

	@Override
	protected void onTransactionCompleted(Object output) throws Throwable
	{
		// The local copy keeps the null check and the call on one reference. The retriever flag is
		// final, so cleanup never resets it.
		final SendValidationListener listener = mListener;
		if(listener != null)
			listener.onSendValidationComplete((JSONObject)output, mUseSmsRetriever);
	}

	@Override
	protected Object buildRequestParams() throws Throwable
	{
		// value is sent as given, with no phone normalization, plus a guid field and no context
		// field. noabuse is 1 only in developer mode, and androidotp mirrors the retriever flag.
		List<NameValuePair> params = CommonUtils.httpCreateNameValueParamsList("type", LocaleUtils.toLowerCaseUsingRootLocale(mProxyType.toString()),
																			   "value", mProxyValue,
																			   "guid", mGuid,
																			   "resend", "1",
																			   "freesms", "0",
																			   "noabuse", Application.getInstance().isDeveloperMode() ? "1" : "0",
																			   "androidotp", mUseSmsRetriever ? "1" : "0",
																			   "protocol_version", APIEnvironment.getInstance().getStringParam(APIEnvironmentBase.Key.VALIDATION_PIN_PROTOCOL_VERSION));
		// silenced=1 is appended only when FAKE_PROVISIONING_MODE is set.
		if(Constants.FAKE_PROVISIONING_MODE)
			params.addAll(CommonUtils.httpCreateNameValueParamsList("silenced", "1"));
		return CommonUtils.httpCreateUrlEncodedFormEntity(params);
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

	@Override
	protected Object apiOutputToExpectedObject(String httpOutput)
	{
		return outputToJSONObject(httpOutput);
	}
}
