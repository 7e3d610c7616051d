/*
 * Posts a request with no parameters to API.OAUTH_MNET through the OAuth POST base and passes the
 * JSONObject reply, along with this transaction, to the listener. The only state is the listener,
 * which resubmitted copies share and cleanup clears.
 */
package it.rentaria.mtalk.protocol.api.oauth;

import it.rentaria.commons.Application;
import it.rentaria.commons.api.APITransactionBase;
import it.rentaria.commons.api.oauth.OAuthAPITransactionCommon;
import it.rentaria.mtalk.protocol.api.API;
import it.rentaria.mtalk.protocol.api.base.OAuthAPIPostTransactionBase;

import org.json.JSONObject;

public class Mnet extends OAuthAPIPostTransactionBase {
	private MnetListener mListener;

	private Mnet(MnetListener listener, OAuthAPITransactionCommon.InternalStatus status, int taskId) {
		super(status, taskId);

		mListener = listener;
	}

	public Mnet(MnetListener listener) {
		this(listener, OAuthAPITransactionCommon.InternalStatus.DEFAULT, 0);
	}

	@Override
	protected APITransactionBase createResubmitTask(OAuthAPITransactionCommon.InternalStatus status) {
		return new Mnet(mListener, status, getTaskId());
	}

	@Override
	protected void doCleanup() {
		mListener = null;
	}

	/**
	 * The transaction itself is passed so that a listener serving several requests can identify
	 * the one that finished; a cleared listener gets nothing.
	 */
	@Override
	protected void onTransactionCompleted(Object result) throws Throwable {
		if (mListener != null)
			mListener.onMnetComplete((JSONObject) result, this);
	}

	@Override
	protected String getRequestURL() throws Throwable {
		return API.OAUTH_MNET.getBaseURL();
	}

	@Override
	public boolean isDebugEnabled() {
		return Application.getInstance().isDeveloperMode();
	}

	/**
	 * No body parameters are built; null is returned as the request payload.
	 */
	@Override
	protected Object buildRequestParams() throws Throwable {
		return null;
	}

	public static interface MnetListener {
		public void onMnetComplete(JSONObject info, APITransactionBase transaction);
	}
}
