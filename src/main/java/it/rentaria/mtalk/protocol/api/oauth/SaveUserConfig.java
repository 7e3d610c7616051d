/*
 * Saves a user's configuration through an OAuth POST transaction. The user id is appended to the
 * base URL as a path segment, and the form body is an application entry followed by the caller's
 * name-value pairs. The pairs are copied into a private list at construction, so a resubmitted
 * copy gets its own list and cleanup of one instance does not empty another's. The JSONObject
 * reply goes to the listener with this transaction.
 */
package it.rentaria.mtalk.protocol.api.oauth;

import it.rentaria.commons.Application;
import it.rentaria.commons.api.APITransactionBase;
import it.rentaria.commons.api.oauth.OAuthAPITransactionCommon;
import org.apache.http.NameValuePair;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.mtalk.protocol.api.API;
import it.rentaria.mtalk.protocol.api.base.OAuthAPIPostTransactionBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SaveUserConfig extends OAuthAPIPostTransactionBase {
	private String mUserId;
	/**
	 * Own copy of the caller's pairs; passing a null list makes addAll throw NullPointerException.
	 */
	private List<NameValuePair> mParams = new ArrayList<NameValuePair>();
	private SaveUserConfigListener mListener;

	private SaveUserConfig(String userId, List<NameValuePair> params, SaveUserConfigListener listener, OAuthAPITransactionCommon.InternalStatus status, int taskId) {
		super(status, taskId);

		mUserId = userId;
		mParams.addAll(params);
		mListener = listener;
	}

	public SaveUserConfig(String userId, List<NameValuePair> params, SaveUserConfigListener listener) {
		this(userId, params, listener, OAuthAPITransactionCommon.InternalStatus.DEFAULT, 0);
	}

	@Override
	protected APITransactionBase createResubmitTask(OAuthAPITransactionCommon.InternalStatus status) {
		return new SaveUserConfig(mUserId, mParams, mListener, status, getTaskId());
	}

	/**
	 * Sets the list to null, so buildRequestParams can only run before cleanup.
	 */
	@Override
	protected void doCleanup() {
		mUserId = null;
		mParams.clear();
		mParams = null;
		mListener = null;
	}

	@Override
	protected void onTransactionCompleted(Object result) throws Throwable {
		if (mListener != null)
			mListener.onSaveUserConfigComplete((JSONObject) result, this);
	}

	@Override
	protected Object buildRequestParams() throws Throwable {
		List<NameValuePair> params = CommonUtils.httpCreateNameValueParamsList(
				"application", "mtalk");

		// The caller's pairs follow the application entry in their given order; duplicates,
		// including a second application entry, are kept.
		params.addAll(mParams);

		return CommonUtils.httpCreateUrlEncodedFormEntity(params);
	}

	@Override
	protected String getRequestURL() throws Throwable {
		return String.format("%s/%s", API.OAUTH_SAVE_USER_CONFIG.getBaseURL(), mUserId);
	}

	@Override
	public boolean isDebugEnabled() {
		return Application.getInstance().isDeveloperMode();
	}

	public static interface SaveUserConfigListener {
		public void onSaveUserConfigComplete(JSONObject user, APITransactionBase transaction);
	}
}
