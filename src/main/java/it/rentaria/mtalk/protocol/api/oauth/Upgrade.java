/*
 * Posts a fixed form that asks for an upgrade with the contract accepted, and hands the JSON reply
 * to a listener together with an opaque caller object. The request carries no per-call data, so
 * the listener and the opaque object are the only state. A resubmit copies them with the task id
 * and the new status, and doCleanup drops them.
 */
package it.rentaria.mtalk.protocol.api.oauth;

import it.rentaria.commons.Application;
import it.rentaria.commons.api.APITransactionBase;
import it.rentaria.commons.api.oauth.OAuthAPITransactionCommon;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.protocol.api.API;
import it.rentaria.mtalk.protocol.api.base.OAuthAPIPostTransactionBase;

import org.json.JSONObject;

public class Upgrade extends OAuthAPIPostTransactionBase
{
	public static interface UpgradeListener
	{
		abstract void onUpgradeComplete(JSONObject result, Object opaqueData, APITransactionBase task);
	}

	//

	private UpgradeListener mListener;
	private Object mOpaqueData;

	private Upgrade(UpgradeListener listener, Object opaqueData, OAuthAPITransactionCommon.InternalStatus status, int taskId)
	{
		super(status, taskId);

		try
		{
			mOpaqueData = opaqueData;
			mListener = listener;
		}
		catch(Throwable e)
		{
			Logger.loge(this, "init():%s", StackTraceUtil.printStackTrace(e));
		}
	}

	public Upgrade(UpgradeListener listener, Object opaqueData)
	{
		this(listener, opaqueData, OAuthAPITransactionCommon.InternalStatus.DEFAULT, 0);
	}

	@Override
	protected APITransactionBase createResubmitTask(OAuthAPITransactionCommon.InternalStatus status)
	{
		// A resubmitted call reports to the same listener with the same opaque object and keeps
		// the task id.
		return new Upgrade(mListener, mOpaqueData, status, getTaskId());
	}

	@Override
	protected void doCleanup()
	{
		mOpaqueData = null;
		mListener = null;
	}

	@Override
	protected void onTransactionCompleted(Object result) throws Throwable
	{
		// Copied to a local so the null check and the call use one reference; once doCleanup has
		// run, no callback is made.
		UpgradeListener listener = mListener;
		if(listener != null)
			listener.onUpgradeComplete((JSONObject) result, mOpaqueData, this);
	}

	@Override
	protected Object buildRequestParams() throws Throwable
	{
		// Every call sends product_type=mtalk, type=upgrade and contratto=accettato, whatever the
		// caller supplied.
		return CommonUtils.httpCreateUrlEncodedFormEntity(CommonUtils.httpCreateNameValueParamsList("product_type", "mtalk",
				"type", "upgrade", "contratto", "accettato"));
	}

	@Override
	protected String getRequestURL() throws Throwable
	{
		return API.OAUTH_CARTS.getBaseURL();
	}

	@Override
	public boolean isDebugEnabled()
	{
		return Application.getInstance().isDeveloperMode();
	}

	/**
	 * These two hooks give fixed answers to the base transaction, which decides what each of them
	 * controls.
	 */
	@Override
	protected boolean skipContentResultOnHttpResponseErrorStatusCode()
	{
		return false;
	}

	@Override
	protected boolean useUrlConnection()
	{
		return true;
	}
}
