/*
 * Posts scope=login to the user endpoint and passes the JSON reply, with an opaque caller object,
 * to a listener. Before the task runs, onPreExecute checks the login state. Without a login it
 * cancels the task and calls the listener at once with a null result, so listeners must accept
 * null. A resubmit copies the listener and the opaque object with the task id, and doCleanup
 * clears them.
 */
package it.rentaria.mtalk.protocol.api.oauth;

import it.rentaria.commons.Application;
import it.rentaria.commons.api.APITransactionBase;
import it.rentaria.commons.api.oauth.OAuthAPITransactionCommon;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.protocol.LoginHandler;
import it.rentaria.mtalk.protocol.api.API;
import it.rentaria.mtalk.protocol.api.base.OAuthAPIPostTransactionBase;

import org.json.JSONObject;

public class User extends OAuthAPIPostTransactionBase
{
	public static interface UserListener
	{
		abstract void onUserComplete(JSONObject result, Object opaqueData, APITransactionBase task);
	}

	//

	private UserListener mListener;
	private Object mOpaqueData;

	private User(UserListener listener, Object opaqueData, OAuthAPITransactionCommon.InternalStatus status, int taskId)
	{
		super(status, taskId);

		mListener = listener;
		mOpaqueData = opaqueData;
	}

	public User(UserListener listener, Object opaqueData)
	{
		this(listener, opaqueData, OAuthAPITransactionCommon.InternalStatus.DEFAULT, 0);
	}

	@Override
	protected APITransactionBase createResubmitTask(OAuthAPITransactionCommon.InternalStatus status)
	{
		return new User(mListener, mOpaqueData, status, getTaskId());
	}

	@Override
	protected void doCleanup()
	{
		mListener = null;
		mOpaqueData = null;
	}

	@Override
	protected void onPreExecute()
	{
		try
		{
			// An exception from this check or from the callback is only logged. If it comes before
			// cancel, the task still runs.
			if(LoginHandler.getInstance().hasLoginSafe(this, "onPreExecute()"))
			{
				Logger.logd(this, "onPreExecute():go ahead as hasLoginSafe is true");
			}
			else
			{
				Logger.logw(this, "onPreExecute():skipped as hasLoginSafe is false");
				cancel(true);

				// The null result marks the skipped request, and the opaque object is still passed
				// back.
				UserListener listener = mListener;
				if(listener != null)
					listener.onUserComplete(null, mOpaqueData, this);
			}
		}
		catch(Throwable e)
		{
			Logger.loge(this, "onPreExecute():%s", StackTraceUtil.printStackTrace(e));
		}
	}

	@Override
	protected void onTransactionCompleted(Object result) throws Throwable
	{
		// A local copy keeps the null check and the call on one reference; once doCleanup has run,
		// no callback is made.
		UserListener listener = mListener;
		if(listener != null)
			listener.onUserComplete((JSONObject) result, mOpaqueData, this);
	}

	@Override
	protected Object buildRequestParams() throws Throwable
	{
		// The body is the single pair scope=login.
		return CommonUtils.httpCreateUrlEncodedFormEntity(CommonUtils.httpCreateNameValueParamsList("scope", "login"));
	}

	@Override
	protected String getRequestURL() throws Throwable
	{
		return API.OAUTH_USER.getBaseURL();
	}

	@Override
	public boolean isDebugEnabled()
	{
		return Application.getInstance().isDeveloperMode();
	}
}
