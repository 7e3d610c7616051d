/*
 * Saves a JSON payload as this device's persistent data. The constructor hands the JSON object and
 * listener to SavePersistentDataBase, and getRequestURL fills the device id into the save
 * endpoint's format string. Debug output follows developer mode.
 */
package it.rentaria.mtalk.protocol.api;

import it.rentaria.commons.Application;
import it.rentaria.commons.api.SavePersistentDataBase;
import it.rentaria.mtalk.utils.DeviceId;

import org.json.JSONObject;

public class SavePersistentData extends SavePersistentDataBase
{
	public SavePersistentData(JSONObject jsonData, SavePersistentDataListener listener)
	{
		super(jsonData, listener);
	}
	
	@Override
	protected String getRequestURL() throws Throwable
	{
		final String deviceId = DeviceId.getInstance().get();
		return String.format(API.SAVE_PERSISTENT_DATA_FORMAT.getBaseURL(), deviceId);
	}
	
	@Override
	public boolean isDebugEnabled()
	{
		return Application.getInstance().isDeveloperMode();
	}
}
