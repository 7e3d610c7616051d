/*
 * Sends one form-encoded POST that sets which caller number is shown, or hides it, and passes the
 * server's JSON reply to a listener. The constructor stores the URI suffix, the CLI and the
 * listener. buildRequestParams and getRequestURL turn these into the request, and
 * onTransactionCompleted hands the reply and the same CLI to the listener. A resubmit copy keeps
 * all three plus the task id, while doCleanup clears them, so no callback is made after cleanup.
 */
package it.rentaria.mtalk.protocol.api.oauth;

import it.rentaria.commons.Application;
import it.rentaria.commons.api.APITransactionBase;
import it.rentaria.commons.api.oauth.OAuthAPITransactionCommon;
import org.apache.http.NameValuePair;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.mtalk.bean.CLI;
import it.rentaria.mtalk.protocol.api.API;
import it.rentaria.mtalk.protocol.api.base.OAuthAPIPostTransactionBase;

import java.util.List;

import org.json.JSONObject;

public class SetCLI extends OAuthAPIPostTransactionBase
{
	public static interface SetCLIListener
	{
		abstract void onSetCLIComplete(JSONObject response, CLI cli, APITransactionBase task);
	}

	//

	private CLI mCLI;
	private SetCLIListener mListener;
	private String mUri;

	private SetCLI(String uri, CLI cli, SetCLIListener listener, OAuthAPITransactionCommon.InternalStatus status, int taskId)
	{
		super(status, taskId);
		mUri = uri;
		mCLI = cli;
		mListener = listener;
	}

	public SetCLI(String uri, CLI cli, SetCLIListener listener)
	{
		this(uri, cli, listener, OAuthAPITransactionCommon.InternalStatus.DEFAULT, 0);
	}

	@Override
	protected APITransactionBase createResubmitTask(OAuthAPITransactionCommon.InternalStatus status)
	{
		return new SetCLI(mUri, mCLI, mListener, status, getTaskId());
	}

	@Override
	protected void doCleanup()
	{
		mUri = null;
		mCLI = null;
		mListener = null;
	}

	@Override
	protected void onTransactionCompleted(Object result) throws Throwable
	{
		// Read into a local once, so the null check and the call use the same reference.
		SetCLIListener listener = mListener;
		if(listener != null)
			listener.onSetCLIComplete((JSONObject) result, mCLI, this);
	}

	@Override
	protected Object buildRequestParams() throws Throwable
	{
		List<NameValuePair> nameValuePairsList = CommonUtils.httpCreateNameValueParamsList("application", "mtalk");

		// An anonymous CLI gives application=mtalk&show_cli=0; for number N it gives
		// application=mtalk&cli=N&show_cli=1. A null mCLI throws here.
		if(mCLI.isAnonymous())
			nameValuePairsList.add(CommonUtils.httpCreateNameValueParam("show_cli", "0"));
		else
			nameValuePairsList.addAll(CommonUtils.httpCreateNameValueParamsList("cli", mCLI.getNumber(), "show_cli", "1"));

		return CommonUtils.httpCreateUrlEncodedFormEntity(nameValuePairsList);
	}

	@Override
	protected String getRequestURL() throws Throwable
	{
		// The base URL and mUri are joined by a slash, for example base B and uri u give B/u; a
		// null mUri becomes the text null.
		return String.format("%s/%s", API.OAUTH_CLI.getBaseURL(), mUri);
	}

	@Override
	public boolean isDebugEnabled()
	{
		return Application.getInstance().isDeveloperMode();
	}
}
