/*
 * Posts a validation request for a proxy value and hands the parsed JSON reply to a listener. The
 * constructor captures the inputs and, for phone proxies, converts the number to API format.
 * buildRequestParams turns the fields into a URL-encoded form, apiOutputToExpectedObject parses
 * the reply, and onTransactionCompleted forwards it with the SMS retriever flag. cleanup nulls the
 * mutable fields, while mUseSmsRetriever is final and keeps its value.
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
import it.rentaria.mtalk.config.Constants;
import it.rentaria.phonenumbers.PhoneNumbersUtils;

import java.util.List;

import org.json.JSONObject;

public class SendLightValidation extends APIPostTransactionBase
{
	public interface SendLightValidationListener
	{
		void onSendLightValidationComplete(JSONObject result, boolean useSmsRetriever);
	}
	private ProxyType mProxyType;
	private String mProxyValue;
	private final boolean mUseSmsRetriever;
	private SendLightValidationListener mListener;
	private String mProxyValueInAPIFormat;
	
	public SendLightValidation(ProxyType type, String proxyValue, boolean useSmsRetriever, SendLightValidationListener listener)
	{
		super(true, 0);
		
		mProxyType = type;
		mProxyValue = proxyValue;
		mUseSmsRetriever = useSmsRetriever;
		mListener = listener;
		
		// Only PHONE values are reformatted, with "IT" as the region. Every other type is sent
		// exactly as given.
		if(mProxyType == ProxyType.PHONE)
			mProxyValueInAPIFormat = PhoneNumbersUtils.getNumberInAPIFormat(mProxyValue, "IT");
		else
			mProxyValueInAPIFormat = mProxyValue;
		Logger.logd(this, String.format("init():validating proxy %s", mProxyValueInAPIFormat));
	}

	@Override
	protected void cleanup()
	{
		mProxyType = null;
		mProxyValue = null;
		mListener = null;
		mProxyValueInAPIFormat = null;
	}

	@Override
	protected void onTransactionCompleted(Object output) throws Throwable
	{
		// The listener is read once into a local, so the null check and the call use the same
		// reference even though cleanup may null the field.
		final SendLightValidationListener listener = mListener;
		if(listener != null)
			listener.onSendLightValidationComplete((JSONObject)output, mUseSmsRetriever);
	}

	@Override
	protected Object buildRequestParams() throws Throwable
	{
		// type is the enum name lowercased with the root locale, so PHONE is sent as phone. resend
		// is fixed at 1 and freesms at 0. noabuse is 1 only in developer mode, and androidotp
		// mirrors the retriever flag. context is the clean-password value for PASSWORD and the
		// login value for any other type. protocol_version comes from the API environment.
		List<NameValuePair> params = CommonUtils.httpCreateNameValueParamsList("type", LocaleUtils.toLowerCaseUsingRootLocale(mProxyType.toString()),
																			   "value", mProxyValueInAPIFormat,
																			   "resend", "1",
																			   "freesms", "0",
																			   "noabuse", Application.getInstance().isDeveloperMode() ? "1" : "0",
																			   "androidotp", mUseSmsRetriever ? "1" : "0",
																			   "context", CommonUtils.equals(ProxyType.PASSWORD, mProxyType) ? "mtalk.clean-password.app" :
																				   															   "mtalk.login.app",
																			   "protocol_version", APIEnvironment.getInstance().getStringParam(APIEnvironmentBase.Key.VALIDATION_PIN_PROTOCOL_VERSION));
		// When FAKE_PROVISIONING_MODE is set, a silenced=1 field is appended after all the others.
		if(Constants.FAKE_PROVISIONING_MODE)
			params.addAll(CommonUtils.httpCreateNameValueParamsList("silenced", "1"));
		return CommonUtils.httpCreateUrlEncodedFormEntity(params);
	}

	@Override
	protected String getRequestURL() throws Throwable
	{
		return API.SEND_LIGHT_VALIDATION.getBaseURL();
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
