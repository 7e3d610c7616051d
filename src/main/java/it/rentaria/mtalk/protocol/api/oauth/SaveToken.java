/*
 * Registers an FCM push token for this device as an OAuth POST transaction with a URL-encoded form
 * body. The body combines the caller's token, optional previous token and context with device and
 * app details gathered when the request is built. It also carries the enabling URIs and
 * first-launch time that were read from ApplicationConfig at construction. On completion the
 * listener gets the JSONObject reply, the token and the URI set. Resubmitted copies keep the
 * caller's values but read the configuration again.
 */
package it.rentaria.mtalk.protocol.api.oauth;

import it.rentaria.commons.Application;
import it.rentaria.commons.api.APIEnvironmentBase;
import it.rentaria.commons.api.APITransactionBase;
import it.rentaria.commons.api.oauth.OAuthAPITransactionCommon;
import org.apache.http.NameValuePair;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.DeviceFingerprint;
import it.rentaria.commons.utils.PlatformUtils;
import it.rentaria.mtalk.bean.PushToken;
import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.protocol.api.API;
import it.rentaria.mtalk.protocol.api.APIEnvironment;
import it.rentaria.mtalk.protocol.api.base.OAuthAPIPostTransactionBase;
import it.rentaria.mtalk.utils.DeviceId;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

public class SaveToken extends OAuthAPIPostTransactionBase {
	private String mToken;
	private String mOldToken;
	private String mContext;
	/**
	 * Filled from ApplicationConfig in the constructor; being a HashSet, duplicate URIs collapse
	 * and their order in the body is not fixed.
	 */
	private final Set<String> mEnablingUris = new HashSet<String>();
	private SaveTokenListener mListener;
	/**
	 * First-launch timestamp from ApplicationConfig, formatted into install_date when the body is
	 * built.
	 */
	private final long mInstallDate;

	private SaveToken(String token, String oldToken, String context, SaveTokenListener listener, OAuthAPITransactionCommon.InternalStatus status, int taskId) {
		super(status, taskId);

		ApplicationConfig config = ApplicationConfig.getInstance();

		// Each construction, including a resubmit, takes the current configuration rather than the
		// previous instance's set.
		mEnablingUris.addAll(ApplicationConfig.getInstance().getEnablingUris());

		mToken = token;
		mOldToken = oldToken;
		mContext = context;
		mListener = listener;

		mInstallDate = config.getFirstLaunchTimestamp();
	}

	public SaveToken(String token, String oldToken, String context, SaveTokenListener listener) {
		this(token, oldToken, context, listener, OAuthAPITransactionCommon.InternalStatus.DEFAULT, 0);
	}

	@Override
	protected APITransactionBase createResubmitTask(OAuthAPITransactionCommon.InternalStatus status) {
		return new SaveToken(mToken, mOldToken, mContext, mListener, status, getTaskId());
	}

	@Override
	protected void doCleanup() {
		mToken = null;
		mContext = null;
		mListener = null;
		mOldToken = null;
		mEnablingUris.clear();
	}

	public String getToken() {
		return mToken;
	}

	/**
	 * Returns the live set, not a copy; doCleanup empties it.
	 */
	public Set<String> getEnablingUris() {
		return mEnablingUris;
	}

	@Override
	protected void onTransactionCompleted(Object result) throws Throwable {
		if (mListener != null)
			mListener.onSaveTokenComplete((JSONObject) result, mToken, mEnablingUris);
	}

	@Override
	protected Object buildRequestParams() throws Throwable {
		String osVersion = DeviceFingerprint.getOSVersion();

		CommonUtils.PackageInformation pi = CommonUtils.getCurrentPackageVersionNameAndCode();
		// Joins name and code with a hyphen, so name 2.1 and code 45 give 2.1-45.
		String version = String.format("%s-%s", pi.getVersionName(), pi.getVersionCode());

		// Manufacturer and model, both in upper case, separated by a vertical bar.
		String hwModel = String.format("%s|%s", PlatformUtils.getDeviceManifacturerUpperCase(), PlatformUtils.getDeviceModelUpperCase());

		// Locale.toString form, such as it_IT for Italian in Italy.
		String isoCcLocale = Locale.getDefault().toString();

		List<NameValuePair> params = CommonUtils.httpCreateNameValueParamsList(
				"application", "mtalk",
				"token", mToken,
				"type", PushToken.Type.FCM.toString(),
				"env", APIEnvironment.getInstance().getStringParam(APIEnvironmentBase.Key.PUSH_TOKEN_ENV_MTALK),
				"device_id", DeviceId.getInstance().get(),
				"install_date", CommonUtils.getPlatformFormattedTime(mInstallDate),
				"os", "Android",
				"os_version", osVersion,
				"version", version,
				"hw_model", hwModel,
				"iso_cc_locale", isoCcLocale);

		// Each URI becomes its own repeated uri parameter; an empty set adds none.
		for (String uri : mEnablingUris)
			params.add(CommonUtils.httpCreateNameValueParam("uri", uri));

		// Sent only when a previous token was supplied.
		if (mOldToken != null)
			params.add(CommonUtils.httpCreateNameValueParam("old_token", mOldToken));

		// Added only when CommonUtils.isNotEmpty accepts the context, unlike old_token, which is
		// checked only for null.
		if (CommonUtils.isNotEmpty(mContext))
			params.add(CommonUtils.httpCreateNameValueParam("context", mContext));

		return CommonUtils.httpCreateUrlEncodedFormEntity(params);
	}

	@Override
	protected String getRequestURL() throws Throwable {
		return API.OAUTH_SAVE_TOKEN.getBaseURL();
	}

	@Override
	public boolean isDebugEnabled() {
		return Application.getInstance().isDeveloperMode();
	}

	public static interface SaveTokenListener {
		public void onSaveTokenComplete(JSONObject response, String token, Set<String> enablingUris);
	}
}
