/*
 * Asks the server for the status of one call as an OAuth POST transaction. The request body is a
 * URL-encoded form holding only the call id, the URL comes from API.OAUTH_GET_CALL_STATUS, and the
 * reply is handed to the listener as a JSONObject. The call info and listener are kept in fields
 * so that a resubmitted copy can rebuild the same request, and both are dropped on cleanup.
 */
package it.rentaria.mtalk.protocol.api.oauth;

import it.rentaria.commons.Application;
import it.rentaria.commons.api.APITransactionBase;
import it.rentaria.commons.api.oauth.OAuthAPITransactionCommon;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.mtalk.bean.CallInfo;
import it.rentaria.mtalk.protocol.api.API;
import it.rentaria.mtalk.protocol.api.base.OAuthAPIPostTransactionBase;

import org.json.JSONObject;

public class GetCallStatus extends OAuthAPIPostTransactionBase {
	private CallInfo mCallInfo;
	private GetCallStatusListener mListener;

	private GetCallStatus(CallInfo callInfo, GetCallStatusListener listener, OAuthAPITransactionCommon.InternalStatus status, int taskId) {
		super(status, taskId);
		
		mCallInfo = callInfo;
		mListener = listener;
	}

	public GetCallStatus(CallInfo callInfo, GetCallStatusListener listener) {
		this(callInfo, listener, OAuthAPITransactionCommon.InternalStatus.DEFAULT, 0);
	}

	/**
	 * Builds a fresh transaction with the same call info, listener and task id, differing only in
	 * the given status.
	 */
	@Override
	protected APITransactionBase createResubmitTask(OAuthAPITransactionCommon.InternalStatus status) {
		return new GetCallStatus(mCallInfo, mListener, status, getTaskId());
	}

	@Override
	protected void doCleanup() {
		mCallInfo = null;
		mListener = null;
	}

	/**
	 * The listener may be null or already cleared by doCleanup, in which case nothing is reported;
	 * the result is cast to JSONObject, so any other result type throws here.
	 */
	@Override
	protected void onTransactionCompleted(Object result) throws Throwable {
		if (mListener != null)
			mListener.onGetCallStatusComplete((JSONObject) result);
	}

	@Override
	protected Object buildRequestParams() throws Throwable {
		return CommonUtils.httpCreateUrlEncodedFormEntity(
				CommonUtils.httpCreateNameValueParamsList(
						"call_id", mCallInfo.getCallId()));
	}

	@Override
	protected String getRequestURL() throws Throwable {
		return API.OAUTH_GET_CALL_STATUS.getBaseURL();
	}

	@Override
	public boolean isDebugEnabled() {
		return Application.getInstance().isDeveloperMode();
	}

	public static interface GetCallStatusListener {
		public void onGetCallStatusComplete(JSONObject response);
	}
}
