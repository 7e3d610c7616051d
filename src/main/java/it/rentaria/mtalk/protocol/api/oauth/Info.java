/*
 * Fetches account information through an OAuth GET transaction at API.OAUTH_INFO, with no request
 * parameters. It reports the JSONObject reply to the listener together with this transaction, so
 * the caller can tell which request finished. A resubmitted copy keeps the listener and task id.
 */
package it.rentaria.mtalk.protocol.api.oauth;

import it.rentaria.commons.Application;
import it.rentaria.commons.api.APITransactionBase;
import it.rentaria.commons.api.oauth.OAuthAPITransactionCommon;
import it.rentaria.mtalk.protocol.api.API;
import it.rentaria.mtalk.protocol.api.base.OAuthAPIGetTransactionBase;

import org.json.JSONObject;

public class Info extends OAuthAPIGetTransactionBase {
	private InfoListener mListener;

	private Info(InfoListener listener, OAuthAPITransactionCommon.InternalStatus status, int taskId) {
		super(status, taskId);

		mListener = listener;
	}

	public Info(InfoListener listener) {
		this(listener, OAuthAPITransactionCommon.InternalStatus.DEFAULT, 0);
	}

	@Override
	protected APITransactionBase createResubmitTask(OAuthAPITransactionCommon.InternalStatus status) {
		return new Info(mListener, status, getTaskId());
	}

	@Override
	protected void doCleanup() {
		mListener = null;
	}

	/**
	 * Nothing is reported once doCleanup has cleared the listener; the reply is cast to
	 * JSONObject.
	 */
	@Override
	protected void onTransactionCompleted(Object result) throws Throwable {
		if (mListener != null)
			mListener.onInfoComplete((JSONObject) result, this);
	}

	@Override
	protected String getRequestURL() throws Throwable {
		return API.OAUTH_INFO.getBaseURL();
	}

	@Override
	public boolean isDebugEnabled() {
		return Application.getInstance().isDeveloperMode();
	}

	/**
	 * Null means no parameters are supplied for this request.
	 */
	@Override
	protected Object buildRequestParams() throws Throwable {
		return null;
	}

	public static interface InfoListener {
		public void onInfoComplete(JSONObject info, APITransactionBase transaction);
	}
}
