package it.rentaria.host;

import android.content.ContentResolver;
import android.provider.Settings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;

/**
 * Stand-in for the phone's secure settings (registered in robolectric.properties): a phone always
 * has an ANDROID_ID, Robolectric's settings have none until one is put.
 */
@Implements(Settings.Secure.class)
public class DeviceSecureSettings extends ShadowSettings.ShadowSecure {
	private static final String DEVICE_ANDROID_ID = "3f9a61c2d84e7b05";

	@Implementation
	protected static String getString(ContentResolver resolver, String name) {
		String value = ShadowSettings.ShadowSecure.getString(resolver, name);
		return (value == null && Settings.Secure.ANDROID_ID.equals(name)) ? DEVICE_ANDROID_ID : value;
	}
}
