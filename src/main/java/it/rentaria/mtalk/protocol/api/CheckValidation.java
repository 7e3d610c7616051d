/*
 * Posts a validation code for a proxy, given as type and value, to the CHECK_VALIDATION endpoint
 * and hands the JSON reply to a listener. apiOutputToExpectedObject turns the response text into a
 * JSONObject, which onTransactionCompleted casts and forwards. The request is form-encoded, and
 * device fingerprint fields are appended to the validation fields.
 */
package it.rentaria.mtalk.protocol.api;

import it.rentaria.commons.Application;
import it.rentaria.commons.api.APIEnvironmentBase;
import it.rentaria.commons.api.APIPostTransactionBase;
import it.rentaria.commons.bean.ProxyType;
import org.apache.http.NameValuePair;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.DeviceFingerprint;
import it.rentaria.commons.utils.LocaleUtils;
import it.rentaria.commons.utils.Logger;
import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.utils.DeviceId;

import java.util.List;

import org.json.JSONObject;

public class CheckValidation extends APIPostTransactionBase {

	public interface CheckValidationListener {
		void onCheckValidationComplete(JSONObject jsonResp);
	}

	private ProxyType mProxyType;
	private String mProxyValue;
	private String mCode;
	private String mGuid;
	private CheckValidationListener mListener;

	public CheckValidation(ProxyType proxyType, String proxyValue, String code, CheckValidationListener listener) {
		super(true, 0);
		mProxyType = proxyType;
		mProxyValue = proxyValue;
		mCode = code;
		// Captured at construction, so the request carries the session GUID current when the
		// object was created, not when it is sent.
		mGuid = ApplicationConfig.getInstance().getLastSessionGuid();
		mListener = listener;
		Logger.logd(this, String.format("init():checing validation code for proxy %s", mProxyValue));
	}

	@Override
	protected void cleanup() {
		// After cleanup the listener is null, so a late completion skips the callback;
		// buildRequestParams must run before this, since it calls mProxyType.toString().
		mProxyType = null;
		mProxyValue = null;
		mCode = null;
		mGuid = null;
		mListener = null;
	}

	@Override
	protected void onTransactionCompleted(Object output)
			throws Throwable {
		if (mListener != null) {
			mListener.onCheckValidationComplete((JSONObject) output);
		}
	}

	@Override
	protected Object buildRequestParams() throws Throwable {
		// The proxy type name is lowercased with the root locale, so a name such as ABC is sent as
		// abc whatever the device language.
		List<NameValuePair> params = CommonUtils.httpCreateNameValueParamsList(
				"type",  LocaleUtils.toLowerCaseUsingRootLocale(mProxyType.toString()),
				"value", mProxyValue,
				"code",  mCode,
				"guid",  mGuid,
				"client_id", APIEnvironment.getInstance().getStringParam(APIEnvironmentBase.Key.OAUTH_CLIENT_ID_MTALK_ANDROID),
				"scope", "login");

		params.addAll(DeviceFingerprint.getNameValueParamsList(DeviceId.getInstance().get()));

		return CommonUtils.httpCreateUrlEncodedFormEntity(params);
	}

	@Override
	protected String getRequestURL() throws Throwable {
		return API.CHECK_VALIDATION.getBaseURL();
	}

	@Override
	public boolean isDebugEnabled() {
		return Application.getInstance().isDeveloperMode();
	}

    @Override
    protected Object apiOutputToExpectedObject(String apiOutput)
    {
        return outputToJSONObject(apiOutput);
    }

}
