/*
 * Base for contact background tasks that take no input and return an untyped Object result.
 */
package it.rentaria.mtalk.contacts;

import it.rentaria.commons.compatibility.os.AsyncTaskWrapper;

public abstract class ContactsAsyncTask extends AsyncTaskWrapper<Void,Void,Object>
{
	
	public ContactsAsyncTask() {
		super();
	}

}
