/*
 * Reads this device's persistent data from the server. ReadPersistentDataBase runs the request and
 * calls getRequestURL, which fills the device id into the read endpoint's format string. Debug
 * output is on only in developer mode.
 */
package it.rentaria.mtalk.protocol.api;

import it.rentaria.commons.Application;
import it.rentaria.commons.api.ReadPersistentDataBase;
import it.rentaria.mtalk.utils.DeviceId;

public class ReadPersistentData extends ReadPersistentDataBase
{
	public ReadPersistentData(ReadPersistentDataListener listener)
	{
		super(listener);
	}
	
	@Override
	protected String getRequestURL() throws Throwable
	{
		final String deviceId = DeviceId.getInstance().get();
		return String.format(API.READ_PERSISTENT_DATA_FORMAT.getBaseURL(), deviceId);
	}
	
	@Override
	public boolean isDebugEnabled()
	{
		return Application.getInstance().isDeveloperMode();
	}
}
