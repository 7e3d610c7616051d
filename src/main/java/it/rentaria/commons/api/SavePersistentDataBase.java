package it.rentaria.commons.api;

import it.rentaria.commons.utils.CommonUtils;

import org.json.JSONObject;

/**
 * This class implements the persistent data saving transaction.<br>
 * 
 * The result is returned through a {@link SavePersistentDataListener}
 * 
 * 
 */
public abstract class SavePersistentDataBase extends APIPostTransactionBase {

	/**
	 * The SavePersistentDataListener is the implementation of the response handling to be provided to the transaction caller.
	 * 
	 */
	public interface SavePersistentDataListener {
		/**
		 * The server response to the transaction is delivered to this method. It is called from onPostExecute().<br>
		 * 
		 * @param response the transaction response.
		 */
		public void onSavePersistentDataComplete(JSONObject response);
	}

	private SavePersistentDataListener mListener;
	private JSONObject mData;

	/**
	 * Instantiates a new SavePersistentData transaction.
	 * 
	 * @param data data to use as parameter for the transaction.
	 * @param listener the SavePersistentDataListener to use for response handling.
	 */
	protected SavePersistentDataBase(JSONObject data, SavePersistentDataListener listener) {
		// Starts automatically with a generated taskId, and mData becomes the POST body.
		super(true, 0);
		
		this.mData = data;
		this.mListener = listener;
	}

    @Override
    protected void cleanup() {
    	// Releases the JSON once the callback has run or the task was cancelled.
    	this.mData = null;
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
			this.mListener.onSavePersistentDataComplete((JSONObject) response);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see it.rentaria.commons.api.APITransactionBase#buildRequestParams()
	 */
	@Override
	protected Object buildRequestParams() throws Throwable {
		// mData is stored by reference and read here on the background thread, so changes made to
		// it after construction are sent too.
		return CommonUtils.httpCreateJSONEntity(this.mData);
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
}
