/*
 * Sends a profile update as an OAuth POST transaction whose body is the caller's JSONObject
 * encoded as JSON. The reply is reported to the listener together with the object that was sent
 * and this transaction. The same JSONObject instance is held, reused by resubmitted copies and
 * passed back to the listener, so changes made while building the request are visible to the
 * caller.
 */
package it.rentaria.mtalk.protocol.api.oauth;

import it.rentaria.commons.Application;
import it.rentaria.commons.api.APITransactionBase;
import it.rentaria.commons.api.oauth.OAuthAPITransactionCommon;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.mtalk.protocol.api.API;
import it.rentaria.mtalk.protocol.api.base.OAuthAPIPostTransactionBase;

import org.json.JSONObject;

public class MnetProfile extends OAuthAPIPostTransactionBase {
	/**
	 * Held by reference from the caller; cleared on cleanup.
	 */
	private JSONObject mUpdatingInfo;
	private MnetProfileListener mListener;

	private MnetProfile(JSONObject updatingInfo, MnetProfileListener listener, OAuthAPITransactionCommon.InternalStatus status, int taskId) {
		super(status, taskId);

		mUpdatingInfo = updatingInfo;
		mListener = listener;
	}

	public MnetProfile(JSONObject updatingInfo, MnetProfileListener listener) {
		this(updatingInfo, listener, OAuthAPITransactionCommon.InternalStatus.DEFAULT, 0);
	}

	@Override
	protected APITransactionBase createResubmitTask(OAuthAPITransactionCommon.InternalStatus status) {
		return new MnetProfile(mUpdatingInfo, mListener, status, getTaskId());
	}

	@Override
	protected void doCleanup() {
		mUpdatingInfo = null;
		mListener = null;
	}

	@Override
	protected void onTransactionCompleted(Object result) throws Throwable {
		if (mListener != null)
			mListener.onMnetProfileComplete(mUpdatingInfo, (JSONObject) result, this);
	}

	/**
	 * Builds the request parameters.
	 * 
	 * @return request parameters
	 * @throws Throwable if an error occurred
	 */
	@Override
	protected Object buildRequestParams() throws Throwable {
		// With no update object there is no body, and null is returned as the payload.
		if (mUpdatingInfo == null)
			return null;

		// Writes into the caller's object, so the listener later receives it with dryrun set to 0;
		// a resubmit puts the same key again and still leaves one entry.
		mUpdatingInfo.put("dryrun", 0);

		return CommonUtils.httpCreateJSONEntity(mUpdatingInfo);
	}

	@Override
	protected String getRequestURL() throws Throwable {
		return API.OAUTH_MNET_PROFILE.getBaseURL();
	}

	@Override
	public boolean isDebugEnabled() {
		return Application.getInstance().isDeveloperMode();
	}

	public static interface MnetProfileListener {
		public void onMnetProfileComplete(JSONObject updatingInfo, JSONObject info, APITransactionBase transaction);
	}
}
