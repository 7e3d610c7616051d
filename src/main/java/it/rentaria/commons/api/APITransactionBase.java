package it.rentaria.commons.api;

import it.rentaria.commons.compatibility.os.AsyncTaskWrapper;
import org.apache.http.Header;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;

import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This abstract class implements the basic behaviour of API transactions.<br>
 * Each concrete API transaction should extends this class or one of its subclasses to implement
 * all its generic methods.
 * 
 */
public abstract class APITransactionBase extends AsyncTaskWrapper<Void, Void, Object> {

	/** Constant for all errors. */
	static final String ERROR_STRING = "error";
	
	/** The task identifier for the transaction. */
	private int mTaskId;

	/*
	 * Making none params constructor private to ensure no one can use it
	 */
	@SuppressWarnings("unused")
	private APITransactionBase() {
	}

	/**
	 * Initializes the transaction.
	 * 
	 * @param autoRun
	 *            boolean to run automatically transaction.
	 * @param taskId
	 *            the taskId to use as identifier for the transaction
	 */
	protected APITransactionBase(boolean autoRun, int taskId) {
		// 0 means no id was given, so the identity hash is used and two transactions built with 0
		// usually compare unequal in equals().
		this.mTaskId = (taskId == 0) ? System.identityHashCode(this) : taskId;
		
		// This runs inside the base constructor, before a subclass constructor has assigned its
		// own fields; asyncAutoRun only hands the start to the main thread.
		if (autoRun){
			this.asyncAutoRun();
		}
	}

	/**
	 * Get the identifier of the transaction.
	 * 
	 * @return transaction identifier.
	 */
	protected int getTaskId() {
		return this.mTaskId;
	}

	/**
	 * Starts the transaction in parallel from the main thread, unless it has been cancelled.
	 * 
	 * @see AsyncTaskWrapper#parallelRun(Void...)
	 */
	protected void asyncAutoRun() {
		// Any failure while starting is discarded, and no callback fires for it.
		CommonUtils.runMethodOnMainThread(new CommonUtils.Callable(this, "asyncAutoRun()") {
			@Override
			public Object run() {
				try {
					// A task cancelled before this posted call runs is never started.
					if (!APITransactionBase.this.isCancelled()) {
						APITransactionBase.this.parallelRun();
					}
				} catch (Throwable e) {
				}
				return null;
			}
		});
	}

	@Override
	protected void onCancelled(Object result) {		
		// A cancelled transaction skips onTransactionCompleted, so listeners get no callback and
		// only the fields are released.
		this.cleanup();
	}

	@Override
	protected void onPostExecute(Object result) {

		// A throwing onTransactionCompleted is only logged, so cleanup below still runs.
		try {
			this.onTransactionCompleted(result);
		}
		catch (Throwable ex) {
			Logger.loge(this, "onPostExecute():%s",
					StackTraceUtil.printStackTrace(ex));
		}

		// Cleanup comes after the callback because subclasses clear the listener and the data
		// passed to it.
		this.cleanup();
	}
	
	@Override 
	protected Object doInBackground(Void... params) {

		// Read once so the branch taken and every log line agree, even if an override does not
		// return a constant.
		final boolean LOCAL_USE_URL_CONNECTION = this.useUrlConnection();
		Object result = null;
		
		try {
			
			// Cancellation is checked before and after the request, and either way the result is
			// null.
			if(isCancelled()){
				return null;
			}
			
			String tag = String.format("doInBackground():useUrlConnection(%b)", LOCAL_USE_URL_CONNECTION);
			CommonUtils.HttpResponseInfo responseInfo = null;
			
			final boolean debug = this.isDebugEnabled();
			
			if(LOCAL_USE_URL_CONNECTION){
				responseInfo = CommonUtils.httpGetResponseUsingUrlConnection(this, tag, getRequestURL(), this.buildRequestParams(), this.getAdditionalHeaders(), this.getMethod(), debug);
			}else{
				responseInfo = CommonUtils.httpGetResponse(this, tag, getRequestURL(), this.buildRequestParams(), this.getAdditionalHeaders(), this.getMethod(), debug);
			}
	
			if(isCancelled()){
				return null;
			}
			
			final int statusCode = responseInfo.getStatusCode();
			Logger.logd(this, "doInBackground():useUrlConnection(%b):HTTP %s - %d - %s", LOCAL_USE_URL_CONNECTION, responseInfo.getProtocolVersion(), statusCode, responseInfo.getReasonPhrase());
			// Only 200 passes by default. When skipContentResultOnHttpResponseErrorStatusCode
			// returns false, the body of an error response is still parsed and delivered.
			if(!this.checkHttpStatusCode(statusCode)){
		    	Logger.loge(this, "doInBackground():useUrlConnection(%b):got wrong HTTP statusCode(%d),content(%s)", LOCAL_USE_URL_CONNECTION, statusCode, responseInfo.getContent());
				if(this.skipContentResultOnHttpResponseErrorStatusCode()){
					return null;
				}
			}
			
			final String outputString = responseInfo.getContent();
			
			// A failed parse leaves result null, so the body falls through to
			// apiOutputToExpectedObject.
			if (this.tryToConvertOutputToJSONObject() == true) {
				 result = APITransactionBase.outputToJSONObject(outputString);
			}
			
			if (result == null) {
				result = this.apiOutputToExpectedObject(outputString);
			}
			
			// The body is logged when debugging, when it contains "error", or when nothing could
			// be made of it.
			if(debug || (CommonUtils.isNotEmpty(outputString) && outputString.contains(APITransactionBase.ERROR_STRING)) || (result == null)) {
				Logger.logd(this, "doInBackground():useUrlConnection(%b):outputString(%s)", LOCAL_USE_URL_CONNECTION, outputString);
			}
			
		} catch (InterruptedIOException ex) {
			// InterruptedIOException also covers socket timeouts; these give null without an error
			// log.
			result = null;
		} catch (Throwable ex) {
			Logger.loge(this, "doInBackground():useUrlConnection(%b):%s", LOCAL_USE_URL_CONNECTION, StackTraceUtil.printStackTrace(ex));
			result = null;
		} finally {			
			// This runs on every exit, including the early returns for cancellation and status
			// code.
			this.onDoInBackgroundCompleted();
		}
		
		return result;
	}
	
	/**
	 * This method is called at the end of background operations (regardless success or error).
	 */
	protected void onDoInBackgroundCompleted(){
		// Covered by subclasses
	}

	/**
	 * Converts an output string to a JSONObject (literally it transform a string in JSON if possible).
	 * 
	 * @param outputString
	 *            string to be parsed as JSONObject.
	 * @return outputString converted as JSONObject if possible.
	 */
	protected static JSONObject outputToJSONObject(String outputString) {

		// Any parse failure, including a null or empty string, gives null instead of an exception.
		JSONObject json = null;
		try {
			json = new JSONObject(outputString);
		} catch (Throwable ignore) {

		}
		return json;
	}
	
	/**
	 * Converts an output string to a JSONArray (literally it transform a string in JSON if possible).
	 * 
	 * @param outputString
	 *            string to be parsed as JSONArray.
	 * @return outputString converted as JSONArray if possible.
	 */
	protected static JSONArray outputToJSONArray(String outputString) {
		
		// Same rule as outputToJSONObject: a parse failure gives null.
		JSONArray json = null;
		try {
			json = new JSONArray(outputString);
		} catch (Throwable ignore) {
			
		}
		return json;
	}

	/**
	 * Override to conclude the transaction defining its outcome.
	 * 
	 * @param result - the object produced by doInBackground(), or <code>null</code> if the transaction failed.
	 * @throws Throwable - the method could throws any kind of exceptions 
	 */
	protected abstract void onTransactionCompleted(Object result) throws Throwable;
		
	
	/**
	 * Prepare (also creating it when necessary) the data submitted to the server.
	 * 
	 * @return the request parameters together with all related values.
	 * @throws Throwable
	 *             - the method could throws any kind of exceptions
	 */
	protected abstract Object buildRequestParams() throws Throwable;
	
	/**
	 * Requires the specific request URL to be overridden from sub-classes.
	 * 
	 * @return the request URL.
	 * @throws Throwable
	 * 				- the method could throws any kind of exceptions
	 */
	protected abstract String getRequestURL() throws Throwable;
	
	
	/**
	 * Gets headers required by a specific service.
	 * 
	 * @return the additional headers required, if any.
	 */
	protected List<Header> getAdditionalHeaders(){
		// null means no headers beyond the defaults.
		return null;
	}
	
	/**
	 * Indicates if transaction is to be performed through {@link java.net.URLConnection} or not.
	 * 
	 * @return <b>true</b> if {@link java.net.URLConnection} is to be used, <b>false</b> otherwise.
	 */
	protected boolean useUrlConnection(){
		return false;
	}
	
	/**
	 * Override this method through sub-classes to set the transaction HTTP request.
	 * 
	 * @return the transaction HTTP request.
	 */
	protected abstract CommonUtils.HttpMethod getMethod();
	
	/**
	 * Properly cleanup attributes and objects involved in the transaction.
	 */
	protected abstract void cleanup();
	
	
	/**
	 * Override this method through sub-classes to correctly manage the log messages during the transaction.
	 * 
	 * @return <b>true</b> if log messages are to be properly managed, <b>false</b> otherwise.
	 */
	public abstract boolean isDebugEnabled();
	
	
	/**
	 * Try to cast the returning value to a JSONObject, do nothing if the default value is kept.
	 */
	protected boolean tryToConvertOutputToJSONObject(){
		// When overridden to true, a body that parses as a JSONObject bypasses
		// apiOutputToExpectedObject.
		return false;
	}
	
	/**
	 * Implement this method to get a valid object from the server response.<br>
	 * This should try to call methods like {@link #outputToJSONObject(String)} or {@link #outputToJSONArray(String)}<br>
	 * to obtain the correct objects.
	 */
	protected abstract Object apiOutputToExpectedObject(String outputString);

	/**
	 * Check if the server response code (HTTP Code) is a valid response to consider transaction successfully completed.
	 * 
	 * @param httpCode the server response code (HTTP Code).
	 * 
	 * @return <code>true</code> if HTTP code is OK
	 */
	protected boolean checkHttpStatusCode(int httpCode){
		// Only exactly 200 counts as success, so 201 or 204, for example, are treated as errors.
		return httpCode == HttpURLConnection.HTTP_OK;
	}
	
	/**
	 * Specify if the transaction has to be aborted in case of error codes returned from the server.
	 * 
	 * @return <code>true</code> if the transaction has to be aborted,<br><code>false</code> if the transaction has to proceed even in case of error code.
	 */
	protected boolean skipContentResultOnHttpResponseErrorStatusCode(){
		// true means a rejected status always ends with a null result, whatever the body.
		return true;
	}
	
	@Override
	public final boolean equals(Object obj) {
		
		// null and objects of other types are never equal.
		if (!(obj instanceof APITransactionBase)) {
			return false;
		}
		
		// Identity is the taskId alone, so two transactions with the same explicit id are equal
		// even with different URLs or listeners.
		return (this.mTaskId == ((APITransactionBase) obj).mTaskId);
		
	}
	
	@Override
	public int hashCode() {
		return this.mTaskId;
	}
	
}
