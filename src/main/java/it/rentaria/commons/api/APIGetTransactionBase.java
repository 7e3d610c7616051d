package it.rentaria.commons.api;

import it.rentaria.commons.utils.CommonUtils;

/**
 * This abstract class implements the basic behaviour of GET transactions.<br>
 * Each concrete GET transaction should extends this class to implement all its specific methods.
 * 
 */
public abstract class APIGetTransactionBase extends APITransactionBase {
	
	/**
	 * Instantiates a new GET transaction.
	 * 
	 * @param autoRun
	 *            boolean to run automatically transaction.
	 * @param taskId
	 *            the taskId to use as identifier for the transaction
	 */
    protected APIGetTransactionBase(boolean autoRun, int taskId) {
    	// A taskId of 0 is replaced by an identity hash, and autoRun true starts the request from
    	// the base constructor.
    	super(autoRun, taskId);

    }

    /*
     * (non-Javadoc)
     * 
     * @see it.rentaria.commons.api.APITransactionBase#getMethod()
     */
    @Override
    protected CommonUtils.HttpMethod getMethod() {
	// Every subclass of this base is sent as GET.
	return CommonUtils.HttpMethod.GET;
    }

}
