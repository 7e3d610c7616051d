/*
 * Describes the device by OS version, a "MANUFACTURER|MODEL" hardware string and the default
 * locale, together with a caller-supplied id. getJSON and getNameValueParamsList emit the same
 * five keys and values, one as JSON and one as HTTP name-value pairs, so a change to one should be
 * mirrored in the other.
 */
package it.rentaria.commons.utils;

import android.os.Build;

import org.apache.http.NameValuePair;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class DeviceFingerprint
{
	public static String getOSVersion()
	{
		return Build.VERSION.RELEASE;
	}
	
	public static String getHwModel()
	{
		return String.format("%s|%s", PlatformUtils.getDeviceManifacturerUpperCase(), PlatformUtils.getDeviceModelUpperCase());		 
	}
	
	public static String getIsoCcLocale()
	{
		// Locale.toString gives forms such as "it_IT", or just "en" when no country is set.
		return Locale.getDefault().toString(); 
	}

    public static JSONObject getJSON(String id) throws Throwable
    {
    	JSONObject jobj = new JSONObject();
		jobj.put("phone_device_id",	id);
		jobj.put("phone_os", "Android"); 
		jobj.put("phone_os_version", DeviceFingerprint.getOSVersion());
		jobj.put("phone_hw_model", DeviceFingerprint.getHwModel());
		jobj.put("phone_locale", DeviceFingerprint.getIsoCcLocale());
		return jobj;
	}

    public static List<NameValuePair> getNameValueParamsList(String id) throws Throwable
    {
    	return CommonUtils.httpCreateNameValueParamsList(
    			"phone_device_id", id, 
    			"phone_os", "Android",
    			"phone_os_version", DeviceFingerprint.getOSVersion(), 
    			"phone_hw_model", DeviceFingerprint.getHwModel(),
    			"phone_locale", DeviceFingerprint.getIsoCcLocale());
	}
}
