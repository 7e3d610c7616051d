/*
 * Reads a user's configuration through an OAuth POST transaction. The user id is appended to the
 * base URL as a path segment, the form body names the application, and the JSONObject reply goes
 * to the listener with this transaction. The user id and listener are kept so that a resubmitted
 * copy can rebuild the same request.
 */
package it.rentaria.mtalk.protocol.api.oauth;

import it.rentaria.commons.Application;
import it.rentaria.commons.api.APITransactionBase;
import it.rentaria.commons.api.oauth.OAuthAPITransactionCommon;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.mtalk.protocol.api.API;
import it.rentaria.mtalk.protocol.api.base.OAuthAPIPostTransactionBase;

import org.json.JSONObject;

public class ReadUserConfig extends OAuthAPIPostTransactionBase {
	private String mUserId;
	private ReadUserConfigListener mListener;

	private ReadUserConfig(String userId, ReadUserConfigListener listener, OAuthAPITransactionCommon.InternalStatus status, int taskId) {
		super(status, taskId);
		
		mUserId = userId;
		mListener = listener;
	}

	public ReadUserConfig(String userId, ReadUserConfigListener listener) {
		this(userId, listener, OAuthAPITransactionCommon.InternalStatus.DEFAULT, 0);
	}

	@Override
	protected APITransactionBase createResubmitTask(OAuthAPITransactionCommon.InternalStatus status) {
		return new ReadUserConfig(mUserId, mListener, status, getTaskId());
	}

	@Override
	protected void doCleanup() {
		mUserId = null;
		mListener = null;
	}

	@Override
	protected void onTransactionCompleted(Object result) throws Throwable {
		if (mListener != null)
			mListener.onReadUserConfigComplete((JSONObject) result, this);
	}

	/**
	 * The body is fixed and does not depend on the user; the user is selected only through the
	 * URL.
	 */
	@Override
	protected Object buildRequestParams() throws Throwable {
		return CommonUtils.httpCreateUrlEncodedFormEntity(
				CommonUtils.httpCreateNameValueParamsList(
						"application", "mtalk"));
	}

	/**
	 * Joins base and id with one slash, so base B and id 42 give B/42; a null id is formatted as
	 * the text null.
	 */
	@Override
	protected String getRequestURL() throws Throwable {
		return String.format("%s/%s", API.OAUTH_READ_USER_CONFIG.getBaseURL(), mUserId);
	}

	@Override
	public boolean isDebugEnabled() {
		return Application.getInstance().isDeveloperMode();
	}

	public static interface ReadUserConfigListener {
		public void onReadUserConfigComplete(JSONObject user, APITransactionBase transaction);
	}
}
