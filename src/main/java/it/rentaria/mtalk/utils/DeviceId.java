/*
 * Gives DeviceIdBase its storage: the stored device id is read from and written to
 * ApplicationConfig. A single instance is created lazily through the holder class on the first
 * getInstance call.
 */
package it.rentaria.mtalk.utils;

import it.rentaria.commons.utils.DeviceIdBase;
import it.rentaria.mtalk.config.ApplicationConfig;

public class DeviceId extends DeviceIdBase {

	//  initialization on demand holder idiom: thread-safe without (performance) penalties
	private static class SingletonHolder {
		static final DeviceId INSTANCE = new DeviceId();
	}

	public static DeviceId getInstance() {
		return SingletonHolder.INSTANCE;
	}

	public DeviceId() {
		super();
	}

	@Override
	protected String getStoredId() {
		return ApplicationConfig.getInstance().getDeviceId();
	}

	@Override
	protected void storeId(String deviceId) {
		ApplicationConfig.getInstance().setDeviceId(deviceId);
	}

}
