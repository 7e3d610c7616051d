package it.rentaria.commons.api;

import it.rentaria.commons.bean.MunicipalitiesFilter;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.Logger;

import org.json.JSONObject;

/**
 * This class implements the municipality content retrieval transaction.<br>
 * 
 * The result is returned through a {@link ComuniListener}
 * 
 * 
 */
public abstract class ComuniBase extends APIGetTransactionBase {

	/**
	 * The ComuniListener is the implementation of the response handling to be provided to the transaction caller.
	 * 
	 */
	public interface ComuniListener {
		/**
		 *The server response to the transaction is delivered to this method. It is called from onPostExecute().<br>
		 * 
		 * @param response
		 *            transaction response.
		 * @param filter
		 *            applied municipality filter.
		 * @param opaqueData
		 *            user data used as identifier.
		 */
		public void onComuniComplete(JSONObject response, MunicipalitiesFilter filter, Object opaqueData);
	}

	private ComuniListener mListener;
	private MunicipalitiesFilter mFilter;
	private Object mOpaqueData;

	/**
	 * Instantiates a new ComuniBase transaction.
	 * 
	 * @param filter the applied municipality filter.
	 * @param listener the ComuniListener to user for response handling.
	 * @param opaqueData the useri data used as identifier.
	 */
	public ComuniBase(MunicipalitiesFilter filter, ComuniListener listener, Object opaqueData) {
    	// autoRun true posts the request from the base constructor, and the filter, listener and
    	// opaque data are set right after it returns.
    	super(true, 0);
    	
    	this.mFilter = filter;
    	this.mListener = listener;
    	this.mOpaqueData = opaqueData;
    	
    }

    @Override
    protected void cleanup() {
    	// Called after the listener has been notified, or on cancel without any notification.
    	this.mFilter = null;
    	this.mListener = null;
    	this.mOpaqueData = null;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see android.os.AsyncTask#onPreExecute()
     */
    @Override
    protected void onPreExecute() {
    	// Runs before doInBackground, so the fields are still set here.
    	Logger.logd(this, String.format("onPreExecute():checking mFilter(%s)", this.mFilter));	
    }

    /**
     * This comes from {@link APITransactionBase#onPostExecute(Object)}.
     * 
     * @see APITransactionBase#onTransactionCompleted(Object)
     */
    @Override
    protected void onTransactionCompleted(Object response) throws Throwable {
    	if (this.mListener != null) {
    		// response is null when the request, the status check or the JSON parse failed.
    		this.mListener.onComuniComplete((JSONObject) response, this.mFilter, this.mOpaqueData);
    	}
    }
        
    /*
     * (non-Javadoc)
     * 
     * @see it.rentaria.commons.api.APITransactionBase#buildRequestParams()
     */
    @Override
    protected Object buildRequestParams() throws Throwable {
    	// Every key is always sent, with a missing value sent as "". prefisso carries the area
    	// code only when the filter type is not NAME. A null filter throws here, and the listener
    	// then receives null.
    	return CommonUtils.httpCreateNameValueParamsList("prefisso", ((this.mFilter.getType() != MunicipalitiesFilter.Type.NAME) && !CommonUtils.isEmpty(this.mFilter.getAreaCode())) ? this.mFilter.getAreaCode() : 
    		"", 
    			"name", CommonUtils.isEmpty(this.mFilter.getName()) ? "" : this.mFilter.getName(),
    				"cap", CommonUtils.isEmpty(this.mFilter.getPostcode()) ? "" : this.mFilter.getPostcode(),
    					"codice_istat", (!CommonUtils.isEmpty(this.mFilter.getIstatCode())) ? this.mFilter.getIstatCode() : "");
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
    
    @Override
    protected boolean useUrlConnection() {
    	// Uses the URLConnection path instead of the default one.
    	return true;
    }
}
