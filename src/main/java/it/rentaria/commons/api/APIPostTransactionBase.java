package it.rentaria.commons.api;

import it.rentaria.commons.utils.CommonUtils;

/**
 * This abstract class implements the basic behaviour of POST transactions.<br>
 * Each concrete POST transaction should extends this class to implement all its specific methods.
 * 
 */

public abstract class APIPostTransactionBase extends APITransactionBase {

	/**
	 * Instantiates a new POST transaction.
	 * 
	 * @param autoRun
	 *            boolean to run automatically transaction.
	 * @param taskId
	 *            the taskId to use as identifier for the transaction
	 */
    protected APIPostTransactionBase(boolean autoRun, int taskId) {
    	// Same contract as the GET base: 0 means a generated taskId, and autoRun starts the
    	// request at once.
    	super(autoRun, taskId);
    }

    /*
     * (non-Javadoc)
     * 
     * @see it.rentaria.commons.api.APITransactionBase#getMethod()
     */
    @Override
    protected CommonUtils.HttpMethod getMethod() {
	// Subclasses supply the body through buildRequestParams, and it is sent with POST.
	return CommonUtils.HttpMethod.POST;
    }

}
