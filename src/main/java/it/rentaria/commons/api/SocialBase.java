package it.rentaria.commons.api;

import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.DeviceFingerprint;

import org.json.JSONObject;

/**
 * This class implements the Social transaction.
 * 
 */
public abstract class SocialBase extends APIPostTransactionBase {

	/**
	 * The SocialListener is the implementation of the response handling to be provided to the transaction caller.
	 * 
	 */
	public interface SocialListener {
		/**
		 * The server response to the transaction is delivered to this method. It is called from onPostExecute().<br>
		 * 
		 * @param response
		 *            transaction response.
		 * @param opaqueData
		 *            user data used as identifier of the Social to do.
		 */
		public void onSocialComplete(JSONObject response, Object opaqueData);
	}

	private SocialListener mListener;
	private Object mOpaqueData;
	private String mAccessToken;

	/**
	 * Instantiates a new Social transaction.
	 * 
	 * @param accessToken the social access token.
	 * @param listener the SocialListener to use for response handling.
	 * @param opaqueData the user data used as identifier for all Social classes.
	 */
    protected SocialBase(String accessToken, SocialListener listener, Object opaqueData) {
    	// Starts automatically with a generated taskId.
    	super(true, 0);
    	
    	this.mAccessToken = accessToken;
    	this.mListener = listener;
    	this.mOpaqueData = opaqueData;
    }

    @Override
    protected void cleanup() {
    	// Drops the access token reference after completion or cancellation.
    	this.mAccessToken = null;
    	this.mListener = null;
    	this.mOpaqueData = null;
    }
    
    @Override
    protected void onTransactionCompleted(Object response) throws Throwable {
    	if (this.mListener != null) {
    		// response is null when the request, the status check or the parse failed.
    		this.mListener.onSocialComplete((JSONObject) response, this.mOpaqueData);
    	}
    }

    /*
     * (non-Javadoc)
     * 
     * @see it.rentaria.commons.api.APITransactionBase#buildRequestParams()
     */
    @Override
    protected Object buildRequestParams() throws Throwable {
    	// The body holds client_id, scope, token and a fingerprint built from getDeviceId(). An
    	// exception from getOAuthClientId is caught in doInBackground and gives a null result.
    	JSONObject userJSON = new JSONObject();
    	userJSON.put("client_id", this.getOAuthClientId());
    	userJSON.put("scope", this.getOAuthScope());
    	userJSON.put("token", this.mAccessToken);
    	userJSON.put("fingerprint", DeviceFingerprint.getJSON(this.getDeviceId()));
    	
    	return CommonUtils.httpCreateJSONEntity(userJSON);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see it.rentaria.commons.api.APITransactionBase#apiOutputToExpectedObject(java.lang.String)
     */
    @Override
    protected Object apiOutputToExpectedObject(String outputString){
    	return APITransactionBase.outputToJSONObject(outputString);
    }
    
    /**
     * Get device ID to register.
     * 
     * @return deviceId.
     */
    protected abstract String getDeviceId();
    
    /**
     * Get OAuth client ID.
     * 
     * @return OAuth client ID.
     * @throws Throwable - the method could throws any kind of exceptions
     */
    protected abstract String getOAuthClientId() throws Throwable;
    
    /**
     * Get OAuth scope.
     * 
     * @return OAuth scope.
     */
    protected abstract String getOAuthScope();

}
