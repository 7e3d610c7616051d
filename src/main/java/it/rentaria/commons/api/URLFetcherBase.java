package it.rentaria.commons.api;

import org.apache.http.NameValuePair;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;

import java.util.List;

/**
 * This class implements a transaction that fetches the content of a URL.
 * 
 * 
 */
public abstract class URLFetcherBase extends APIGetTransactionBase {
	
	/**
	 * The URLFetcherListener is the implementation of the response handling to be provided to the transaction caller.
	 * 
	 */
	public interface URLFetcherListener {
		
		/**
		 * The server response to the transaction is delivered to this method. It is called from onPostExecute().<br>
		 * 
		 * @param response the transaction response.
		 * @param transaction the fetcher used to retrieve the resource.
		 */
		public void onURLFetchComplete(Object response, APITransactionBase transaction);
		
	}

	private URLFetcherListener mListener;
	private List<NameValuePair> mRequestParams;
	private final String mUrl;
	
	/**
	 * Initialize the parameters used as identifier by the caller.
	 * 
	 * @param url
	 *            the URL to fetch.
	 * @param listener
	 *            the URLFetcherListener to use for response handling.
	 * @param params
	 *            additional parameters for the request.
	 */
	protected URLFetcherBase(String url, URLFetcherListener listener, String...params) {
		// Starts automatically with a generated taskId.
		super(true, 0);
		
		this.mUrl = url;
		this.mListener = listener;
		try {
			// If the list cannot be built it stays null, and the URL is still fetched without
			// parameters.
			this.mRequestParams = CommonUtils.httpCreateNameValueParamsList(params);
		}
		catch (Throwable ex) {
			mRequestParams = null;
			Logger.loge(this, "init():%s", StackTraceUtil
					.printStackTrace(ex));
		}
	}
	
	@Override
	protected void cleanup() {
		this.mListener = null;
		// mUrl is final and kept; only the listener and the parameter list are released.
		if (mRequestParams != null) {
			this.mRequestParams.clear();
			this.mRequestParams = null;
		}
	}
	
	/**
	 * This comes from {@link APITransactionBase#onPostExecute(Object)}.
	 * 
	 * @see APITransactionBase#onTransactionCompleted(Object)
	 */
	@Override
	protected void onTransactionCompleted(Object response) throws Throwable {
		if (this.mListener != null) {
			// The fetcher passes itself so a listener shared by several fetchers can tell them
			// apart.
			this.mListener.onURLFetchComplete(response, this);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see it.rentaria.commons.api.APITransactionBase#buildRequestParams()
	 */
	@Override
	protected Object buildRequestParams() throws Throwable {
		return this.mRequestParams;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see it.rentaria.commons.api.APITransactionBase#getRequestURL()
	 */
	@Override
	protected String getRequestURL() {
		return mUrl;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see it.rentaria.commons.api.APITransactionBase#apiOutputToExpectedObject(java.lang.String)
	 */
	@Override
	protected Object apiOutputToExpectedObject(String outputString) {
		// The raw body is returned unparsed, so the listener receives a String, or null on
		// failure.
		return outputString;
	}
	
	@Override
	protected boolean useUrlConnection() {
		return true;
	}
	
}
