package it.rentaria.commons.api;

import org.json.JSONObject;

/**
 * This class implements the persistent data retrieval transaction.<br>
 * 
 * The result is returned through a {@link ReadPersistentDataListener}
 * 
 * 
 */
public abstract class ReadPersistentDataBase extends APIGetTransactionBase {
	
	/**
	 * The ReadPersistentDataListener is the implementation of the response handling to be provided to the transaction caller.
	 * 
	 */
	public interface ReadPersistentDataListener {
		/**
		 * The server response to the transaction is delivered to this method. It is called from onPostExecute().<br>
		 * 
		 * @param response the transaction response.
		 */
		public void onReadPersistentDataComplete(JSONObject response);
	}

	private ReadPersistentDataListener mListener;
	
	/**
	 * Instantiates a new ReadPersistentData transaction.
	 * 
	 * @param listener the ReadPersistentData data to use for response handling.
	 */
	protected ReadPersistentDataBase(ReadPersistentDataListener listener) {
    	// Starts automatically with a generated taskId, and the URL comes from the subclass.
    	super(true, 0);
    	
    	this.mListener = listener;
    }
    
    @Override
    protected void cleanup() {
    	this.mListener = null;
    }
    
	/**
	 * This comes from {@link APITransactionBase#onPostExecute(Object)}.
	 * 
	 * @see APITransactionBase#onTransactionCompleted(Object)
	 */
    @Override
	protected void onTransactionCompleted(Object response) throws Throwable {
		if (this.mListener != null) {
			// response is null on any failure, including a status other than 200.
			this.mListener.onReadPersistentDataComplete((JSONObject) response);
		}
	}
    
	/*
	 * (non-Javadoc)
	 * 
	 * @see it.rentaria.commons.api.APITransactionBase#apiOutputToExpectedObject(java.lang.String)
	 */
	@Override
	protected Object apiOutputToExpectedObject(String outputString) {
		return APITransactionBase.outputToJSONObject(outputString);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see it.rentaria.commons.api.APITransactionBase#buildRequestParams()
	 */
	@Override
	protected Object buildRequestParams() throws Throwable {
		// Reading sends no parameters.
		return null;
	}
}
