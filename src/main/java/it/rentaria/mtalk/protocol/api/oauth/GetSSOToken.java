/*
 * Requests an SSO token through an OAuth POST transaction whose form body carries the Android
 * client id and client secret read from APIEnvironment. The caller's opaque data is never sent; it
 * is only held and handed back unchanged to the listener with the JSONObject reply, so the caller
 * can match the response to its own context. Resubmitted copies keep the listener, the opaque data
 * and the task id.
 */
package it.rentaria.mtalk.protocol.api.oauth;

import it.rentaria.commons.Application;
import it.rentaria.commons.api.APIEnvironmentBase;
import it.rentaria.commons.api.APITransactionBase;
import it.rentaria.commons.api.oauth.OAuthAPITransactionCommon;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.mtalk.protocol.api.API;
import it.rentaria.mtalk.protocol.api.APIEnvironment;
import it.rentaria.mtalk.protocol.api.base.OAuthAPIPostTransactionBase;

import org.json.JSONObject;

public class GetSSOToken extends OAuthAPIPostTransactionBase {
	private GetSSOTokenListener mListener;
	/**
	 * Caller-owned value carried through untouched, including into resubmitted copies, and cleared
	 * on cleanup.
	 */
	private Object mOpaqueData;

	private GetSSOToken(GetSSOTokenListener listener, Object opaqueData, OAuthAPITransactionCommon.InternalStatus status, int taskId) {
		super(status, taskId);

		mListener = listener;
		mOpaqueData = opaqueData;
	}

	public GetSSOToken(GetSSOTokenListener listener, Object opaqueData) {
		this(listener, opaqueData, OAuthAPITransactionCommon.InternalStatus.DEFAULT, 0);
	}

	@Override
	protected APITransactionBase createResubmitTask(OAuthAPITransactionCommon.InternalStatus status) {
		return new GetSSOToken(mListener, mOpaqueData, status, getTaskId());
	}

	@Override
	protected void doCleanup() {
		mListener = null;
		mOpaqueData = null;
	}

	@Override
	protected void onTransactionCompleted(Object result) throws Throwable {
		if (mListener != null)
			mListener.onGetSSOTokenComplete((JSONObject) result, mOpaqueData);
	}

	/**
	 * The credentials are looked up each time the body is built rather than stored, so a
	 * resubmitted copy reads the environment again.
	 */
	@Override
	protected Object buildRequestParams() throws Throwable {
		APIEnvironment env = APIEnvironment.getInstance();

		return CommonUtils.httpCreateUrlEncodedFormEntity(
				CommonUtils.httpCreateNameValueParamsList(
						"client_id", env.getStringParam(APIEnvironmentBase.Key.OAUTH_CLIENT_ID_MTALK_ANDROID),
						"client_secret", env.getStringParam(APIEnvironmentBase.Key.OAUTH_CLIENT_SECRET_MTALK_ANDROID)));
	}

	@Override
	protected String getRequestURL() throws Throwable {
		return API.OAUTH_GET_SSO_TOKEN.getBaseURL();
	}

	@Override
	public boolean isDebugEnabled() {
		return Application.getInstance().isDeveloperMode();
	}

	public static interface GetSSOTokenListener {
		public void onGetSSOTokenComplete(JSONObject from, Object opaqueData);
	}
}
