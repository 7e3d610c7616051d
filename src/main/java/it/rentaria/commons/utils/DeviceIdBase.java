/*
 * Resolves one device id per instance and caches it, with storage left to the subclass through
 * getStoredId and storeId. get reads the stored id under a lock and, when it is empty or the
 * rejected placeholder, builds a new one and stores it. buildDeviceID prefers the Wi-Fi MAC
 * address, taken from the connection info or from the WLAN network interface, and mixes its
 * nibbles into 12 hex digits. Without a usable MAC it falls back to a reordered ANDROID_ID. The
 * constructor starts the first resolution on a new thread.
 */
package it.rentaria.commons.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import it.rentaria.commons.Application;

import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.Enumeration;

public abstract class DeviceIdBase
{
	private final static String ANDROID_M_FAKE_MAC_ADDRESS_API_OUTPUT = "02:00:00:00:00:00"; // static & hard-coded by google
	/**
	 * This is what the nibble mix in buildDeviceID makes of 02:00:00:00:00:00: byte 0 (0x02)
	 * becomes 0x20 in the fifth position and every other byte stays 00, giving "000000002000".
	 * validate therefore treats a stored id built from the fake address as absent.
	 */
	private final static String ANDROID_M_FAKE_MAC_ADDRESS_PREFERENCE_STORED = "000000002000";
	
	private final Object mSyncObject = new Object();
	private String mDeviceId = null;
	
	protected DeviceIdBase()
	{
		super();
		
		// Resolve the id off the calling thread, then notify the application on the main thread
		new Thread(() ->
		{
			// Calling get here both caches the id and passes it to CrashMonitor.
			// onDeviceIdAvailable is posted only after get returns, which can include the Wi-Fi
			// wait in buildDeviceID.
			CrashMonitor.setDeviceId(get());
			Application.getInstance().getMainThreadHandler().post(() -> Application.getInstance().onDeviceIdAvailable());
		}).start();
	}
	
	protected abstract String getStoredId();
	protected abstract void storeId(String deviceId);
	
	private boolean validate(String deviceId)
	{
		return CommonUtils.isNotEmpty(deviceId) && !deviceId.equals(ANDROID_M_FAKE_MAC_ADDRESS_PREFERENCE_STORED);
	}
	
	/**
	 * The whole lookup holds mSyncObject, so concurrent callers wait for the first build. storeId
	 * is called only when the stored value fails validate, and once mDeviceId is non-null later
	 * calls skip storage entirely.
	 */
	public String get()
	{
		synchronized (mSyncObject)
		{
			if (mDeviceId != null)
				return mDeviceId;

			if (validate(mDeviceId = getStoredId()) == false)
				storeId(mDeviceId = buildDeviceID());
			
			return mDeviceId;
		}
    }
	
	private String buildDeviceID()
	{
		String deviceId = null;

		Context context = Application.getInstance().getApplicationContext();
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		String wlanMacAddress = null;
		
		// Tempt to read via wifiManager related info
		if (wifiManager != null)
		{
			wlanMacAddress = getMacAddresFromWiFiConnection(wifiManager);
			if (wlanMacAddress == null)
			{
				int state = wifiManager.getWifiState();
				// forceWiFi records that this method changed the Wi-Fi state, so the block near
				// the end switches it back off only in that case; a Wi-Fi that was already on is
				// left as found.
				boolean forceWiFi = state != WifiManager.WIFI_STATE_ENABLED;
				
				if (forceWiFi)
				{
					Logger.logd(this, "%s():try to force wifi ON as its state is(%s)", "buildDeviceID", state);
					try {wifiManager.setWifiEnabled(true);} catch (Throwable t) {Logger.loge(this, "%s():setWifiEnabled():%s", "buildDeviceID",	StackTraceUtil.printStackTrace(t));}

					// Wait up to 5 sec
					int maxSteps = 20;
					// The wait is made of 20 polls 250 ms apart. An error or interrupt in one poll
					// is swallowed and the next poll still runs.
					for (int step=0; step < maxSteps; step++)
					{
						try
						{
							state = wifiManager.getWifiState();
							if (state == WifiManager.WIFI_STATE_ENABLED)
							{
								Logger.logd(this, "%s():enabling wifi COMPLETE after %s ms", "buildDeviceID", step *250);
								break;
							}
							else
							{
								Logger.logd(this, "%s():enabling wifi UNCOMPLETE as wifiState(%d)," + "=>waiting step %d", "buildDeviceID", state, step);
								Thread.sleep(250);
							}
						}
						catch (Throwable t)
						{
						}
					}
					
					if ((wlanMacAddress = getMacAddresFromWiFiConnection(wifiManager))  != null)
						Logger.logd(this, "%s():got wlanMacAddress(%s) from wifiConnectionInfo after re-trying", "buildDeviceID", wlanMacAddress);
				}
				
				if (wlanMacAddress == null && ApiLevel.supports(9))
				{
					try
					{
						// Matching is by substring, so the default "wlan" also matches names such
						// as "wlan0".
						String pattern = getWLANInterfaceName(context);
						Logger.logd(this, "%s():checking for wlan net interface using pattern(%s)", "buildDeviceID",	pattern);
						Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
						NetworkInterface networkInterface;
						while (networkInterfaces.hasMoreElements())
						{
							networkInterface = networkInterfaces.nextElement();
							if (networkInterface.getName().contains(pattern))
							{
								// Only the first matching interface is considered
								byte[] hardwareAddress = networkInterface.getHardwareAddress();
								if (hardwareAddress != null && hardwareAddress.length >= 6) /* Make sure it's a valid MAC */
								{
									StringBuilder sb = new StringBuilder();
									for (int i = 0; i < 6; i++) 
									{
										// Formatting a byte with %02x prints a negative value in
										// its unsigned two-digit form, for example -86 becomes
										// "aa".
										sb.append(String.format("%02x", hardwareAddress[i]));
										if (i < 5)
											sb.append(":");
									}
									wlanMacAddress = sb.toString();
									Logger.logd(this, "%s():got wlanMacAddress(%s) from NetworkInterface(%s)", "buildDeviceID", wlanMacAddress, networkInterface.getName());
								}
								break;
							}
						}
					}
					catch (Exception ex)
					{
						Logger.loge(this, "%s():%s", "buildDeviceID", StackTraceUtil.printStackTrace(ex));
					}
				}
				
				if (forceWiFi)
				{
					try {wifiManager.setWifiEnabled(false);} catch (Throwable t) {}
				}
			}
			else
				Logger.logd(this, "%s():got wlanMacAddress(%s) from wifiConnectionInfo", "buildDeviceID",  wlanMacAddress);
		}
		
		if (wlanMacAddress != null)
		{
			try
			{
				// Strips separators and 0x prefixes, so "01:23:45:67:89:ab" becomes
				// "0123456789ab". Only the first 12 characters are read, and a non-hex pair throws
				// NumberFormatException; the catch below then leaves deviceId null for the
				// ANDROID_ID fallback.
				String checkedMacAddress = checkMacAddress(wlanMacAddress);
				if (checkedMacAddress.length() >= 12)
				{
					short[] baddr = new short[6];
					// Each output byte takes the low nibble of one input byte as its high half and
					// the high nibble of another as its low half, pairing bytes 4-5, 1-2, 5-1,
					// 2-3, 0-0 and 3-4. For 01:23:45:67:89:ab this gives "9a34b2561078".
					for (int j = 0; j < 6; j++)
						baddr[j] = Short.decode("0x" + (checkedMacAddress.substring(j * 2, (j + 1) * 2)));
						
					// Scramble the nibbles of the MAC address bytes
	    			deviceId = String.format( "%02x%02x%02x%02x%02x%02x",
	    				( ( baddr[4]<<4 ) & 0x00F0 ) | ( ( baddr[5]>>4 ) & 0x000F ),
	    				( ( baddr[1]<<4 ) & 0x00F0 ) | ( ( baddr[2]>>4 ) & 0x000F ),
	    				( ( baddr[5]<<4 ) & 0x00F0 ) | ( ( baddr[1]>>4 ) & 0x000F ),
	    				( ( baddr[2]<<4 ) & 0x00F0 ) | ( ( baddr[3]>>4 ) & 0x000F ),
	    				( ( baddr[0]<<4 ) & 0x00F0) | ( ( baddr[0]>>4 ) & 0x000F ),
	    				( ( baddr[3]<<4 ) & 0x00F0 ) | ( ( baddr[4]>>4 ) & 0x000F ) );
	    			Logger.logd(this, "%s():got result(%s) from wlanMacAddress(%s)", "buildDeviceID",  deviceId, wlanMacAddress);
				}
				else
					Logger.loge(this, "%s():wlanMacAddress unexpected len(%d)", "buildDeviceID", checkedMacAddress.length());
			}
			catch (Exception e)
			{
				Logger.loge(this, "%s():%s", "buildDeviceID", StackTraceUtil.printStackTrace(e));
	    	}
		}

		// Tempt to read via android system related info
		if (deviceId == null)
		{
			Logger.logd(this, "%s():unable to got wlanMacAddress from wifi", "buildDeviceID");
	   		deviceId = getScrambledString(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
			Logger.logd(this, "%s():got result(%s) from ANDROID_ID", "buildDeviceID", deviceId);
		}
		
		return deviceId;
	}
	
	private String checkMacAddress(String mac)
	{
		return mac.replace("0x", "").replace("0X", "").replace(":", "").replace("-", "").replace(".", "").replace(" ", "");
	}
	
	private String getMacAddresFromWiFiConnection(WifiManager wifiManager)
	{
		String mac = null;
		WifiInfo wifiInfo=null;
		if ((wifiManager != null) && ((wifiInfo = wifiManager.getConnectionInfo()) != null))
			mac = wifiInfo.getMacAddress();
		
		if (ANDROID_M_FAKE_MAC_ADDRESS_API_OUTPUT.equals(mac))
		{
			Logger.loge(this, "%s(): set result as null as fake API output detected", "getMacAddresFromWiFiConnection");
			mac = null;
		}
		
		return mac;
	}
	
	private String getWLANInterfaceName(Context context)
	{
		String interfaceName = "wlan"; //default
		try
		{
			@SuppressWarnings("rawtypes")
			Class cSystemProperties = context.getClassLoader().loadClass("android.os.SystemProperties");					
			@SuppressWarnings("unchecked")
			Method m = cSystemProperties.getMethod("get", String.class, String.class);										
			// The static method is invoked reflectively with "wlan" as the property default. Any
			// failure is logged and also keeps "wlan".
			interfaceName = (String)m.invoke(cSystemProperties, "wifi.interface", "wlan");
		}
		catch (Throwable t)
		{
			Logger.loge(this, "%s():%s", "getWLANInterfaceName", StackTraceUtil.printStackTrace(t));
		}
		
		return interfaceName;
	}
	
	/**
	 * Reverses the order of two-character pairs while keeping each pair intact, and moves an odd
	 * trailing character to the front. For example "abcdef" gives "efcdab" and "abcde" gives
	 * "ecdab", while a string of length 0 or 1 comes back unchanged.
	 */
	private String getScrambledString(String inputString)
	{
		int i, index, length = inputString.length();
		if (length <= 1)
			return inputString;
		
		StringBuilder newString = new StringBuilder();
		final boolean _isEven = (length) % 2 == 0;
		
		if (_isEven)
			index = length;
		else
		{
			index = length-1;
			i = length -1;
			newString.append(inputString.charAt(i));
		}
		   
		// Append character pairs from the end, keeping each pair's order
		for(i = index -1; i >= 0; i-=2)
		{
			newString.append(inputString.charAt(i-1));
			newString.append(inputString.charAt(i));
		}
		   
		return(newString.toString());
	}
}
