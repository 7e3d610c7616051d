/*
 * Runs a Facebook login for the sign-in flow of ActivitySocialSignInBase, then reads the user's
 * email with a Graph "me" request. signIn creates a CallbackManager, registers a login callback on
 * it and starts the login. The activity result comes back through onResultCodeOk or
 * onResultCodeKo, which pass it to that manager so the callback can set mAccessToken.
 * onResultCodeOk then uses the token to fetch the email and reports through onSignInComplete: an
 * intent with email and token on success, or null with the error flag otherwise.
 */
package it.rentaria.facebooksdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import it.rentaria.commons.Application;
import it.rentaria.commons.utils.ActivitySocialSignInBase;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;

import java.util.Arrays;

import org.json.JSONObject;

public class ActivityFacebookSignIn extends ActivitySocialSignInBase
{
	/**
	 * Created in signIn and cleared in cleanup; both result handlers dereference it, so they only
	 * work between those two calls.
	 */
	private CallbackManager mCallbackManager;
	/**
	 * The login callback sets this to the SDK's current token on success and to null on cancel or
	 * error; onResultCodeOk reads it right after forwarding the result.
	 */
	private AccessToken		mAccessToken;
	
	public ActivityFacebookSignIn()
	{
	}

	@Override
	protected void signIn() throws Throwable
	{
		mCallbackManager = CallbackManager.Factory.create();

		LoginManager manager = LoginManager.getInstance();
		manager.setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);			
		manager.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>()
		{

			@Override
			public void onSuccess(LoginResult loginResult)
			{
				// Reads the SDK-wide current token rather than the one carried by loginResult.
				mAccessToken = AccessToken.getCurrentAccessToken();
				Logger.logd(this, "onSuccess()");
			}

			@Override
			public void onCancel()
			{
				mAccessToken = null;
				Logger.logw(this, "onCancel()");
			}

			@Override
			public void onError(FacebookException exception)
			{
				mAccessToken = null;
				Logger.loge(this, "onError():%s", StackTraceUtil.printStackTrace(exception));
			}
		});
		// The email permission is needed for the "email" field read in onResultCodeOk.
		manager.logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
	}

	@Override
	protected void logOut() throws Throwable
	{
		LoginManager.getInstance().logOut();
	}

	@Override
	protected void cleanup()
	{
		mAccessToken 	= null;
		mCallbackManager = null;
	}
	
	@Override
	public void onResultCodeOk(int requestCode, Intent data)
	{
		try
		{
			mCallbackManager.onActivityResult(requestCode, Activity.RESULT_OK, data);
			// Null here means the login was cancelled, failed or produced no callback, which ends
			// in the failure report below.
			if (mAccessToken != null)
			{

				GraphRequest request = GraphRequest.newMeRequest(mAccessToken, new GraphRequest.GraphJSONObjectCallback()
				{	
					@Override
					public void onCompleted(JSONObject userJson, GraphResponse response)
					{
						try
						{
                            if (Application.getInstance().isDeveloperMode())
                            {
                                Logger.logd(this, "onResultCodeOk():got json:%s", userJson);
                            }
								
							// getString throws when the key is absent, for example when email was
							// not granted; a null userJson throws too, and both reach the failure
							// call after the catch.
							String email = userJson.getString("email");
							if (CommonUtils.isNotEmpty(email))
							{
								final Intent resultIntent = new Intent();
								resultIntent.putExtra("email", email);
								resultIntent.putExtra("accessToken", mAccessToken.getToken());
								// Success is posted to the main thread handler, while the failure
								// call below runs directly on the thread that invoked onCompleted.
								Application.getInstance().getMainThreadHandler().post(() ->
								{
									onSignInComplete(resultIntent, false);									
								});
								// Returning here keeps the failure call below from also running
								// after a success.
								return; 
							}
						}
						catch (Throwable th)
						{
						}
						
						//In case of error or null email:
						onSignInComplete(null, true);
					}
				});

				Bundle parameters = new Bundle();
				// Limits the response to these fields; only email is used.
				parameters.putString("fields", "id,name,email");
				request.setParameters(parameters);
				request.executeAsync();
				// The result is reported later from onCompleted, so this return skips the
				// immediate failure report.
				return;
			}
		}
		catch (Throwable th)
		{
			Logger.loge(this, "onResultCodeOk():%s", StackTraceUtil.printStackTrace(th));
		}
		// Reached when the token is null or an exception was caught above.
		onSignInComplete(null, true);
	}

	@Override
	public void onResultCodeKo(int requestCode, int resultCode, Intent data)
	{
		try
		{
			// Lets the login callback see the cancel or error; this method itself never calls
			// onSignInComplete.
			mCallbackManager.onActivityResult(requestCode, resultCode, data);
		}
		catch (Throwable th)
		{
			Logger.loge(this, "onResultCodeKO():%s", StackTraceUtil.printStackTrace(th));
		}
	}

}
