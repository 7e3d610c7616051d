package it.rentaria.commons.api;

import it.rentaria.commons.Application;

import java.io.File;

import org.json.JSONObject;

/**
 * This class implements the countries codes and descriptions retrieval transaction.<br>
 * 
 * The result is returned through a {@link CountriesListener}
 * 
 * 
 */
public abstract class CountriesBase extends APIGetTransactionBase {

	/**
	 * The CountriesListener is the implementation of the response handling to be provided to the transaction caller.
	 * 
	 */
	public interface CountriesListener {
		/**
		 * The server response to the transaction is delivered to this method. It is called from onPostExecute().<br>
		 * 
		 * @param response transaction response.
		 * @param opaqueData user data used as identifier.
		 */
		public void onCountriesComplete(JSONObject response, Object opaqueData);
	}

	private CountriesListener mListener;
	private Object mOpaqueData;

	/**
	 * Instantiates a new Countries transaction.
	 * 
	 * @param listener the CountriesListener to user for response handling.
	 * @param opaqueData
	 *            the user data used as identifier.
	 */
	public CountriesBase(CountriesListener listener, Object opaqueData) {
		// Starts automatically with a generated taskId.
		super(true, 0);
		
		this.mListener = listener;
		this.mOpaqueData = opaqueData;		
	}

    @Override
	protected void cleanup() {
		this.mListener = null;
		this.mOpaqueData = null;
	}
	
	/**
	 * This comes from {@link APITransactionBase#onPostExecute(Object)}.
	 * 
	 * @see APITransactionBase#onTransactionCompleted(Object)
	 */
	@Override
	protected void onTransactionCompleted(Object response) throws Throwable {
		if (this.mListener != null) {
			// A null response means the request, the status check or the parse failed.
			this.mListener.onCountriesComplete((JSONObject)response, this.mOpaqueData);
		}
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
		return true;
	}
	
	/**
	 * GET updated countries data file
	 * 
	 * @return filesDir/countries.json file
	 */
	public static File getUpdatedCountriesFile(){
		// The path is in the application's files directory, and the file may not exist yet.
		return new File(Application.getInstance().getFilesDir(), "countries.json");
	}
	
	@Override
	protected Object buildRequestParams() throws Throwable {		
		// There are no request parameters, so the URL alone defines the request.
		return null;
	}
	
}
