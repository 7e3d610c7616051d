package it.rentaria.mtalk.bean;

import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;

import it.rentaria.commons.Application;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.protocol.ProfileHandler;
import it.rentaria.mtalk.utils.MtalkUtils;

import org.json.JSONObject;

/**
 * Define - as JSON - the preference for the given URI
 * 
 * Keys: label, ringtone, diversion_number, network_filter
 * 
 *
 */
@SuppressWarnings("unused")
public class UriPreferences {

	private static final String KEY_LABEL = "label";
	private static final String KEY_RINGTONE = "ringtone";
	private static final String KEY_DIVERSION_NUMBER_E164 = "diversion_number";
	private static final String KEY_NETWORK_FILTER = "network_filter";
	
	private String mUri;
	private JSONObject mJSON;

	private UriPreferences() {
		// Prevent using default c-tor  
	}

	/**
	 * Any failure below leaves an empty JSON, so every getter falls back to its default.
	 */
	public UriPreferences(String uri) {
		mUri = uri;
		try {
			// Get instance
			ApplicationConfig instance = ApplicationConfig.getInstance();
			// If we have old prefs, we need to convert them to the new key and remove the old one
			if (instance.hasUriPrefsOld(uri)) {
				// Migration: the old prefs gain a default ringtone if they have none, are saved
				// under the new key, and the old key is removed. The result is then re-read from
				// storage.
				JSONObject json = new JSONObject(ApplicationConfig.getInstance().getUriPrefsOld(uri));
				// Need to specify a default ringtone ?
				if (!json.has(KEY_RINGTONE) && MtalkUtils.getDefaultRingtoneUri() != null) {
					json.put(KEY_RINGTONE, MtalkUtils.getDefaultRingtoneUri().toString());
				}
				// Save as new
				instance.setUriPrefsNew(uri, json.toString());
				// Remove old
				instance.removeUriPrefsOld(uri);
				// Save as JSONObject
				mJSON = new JSONObject(ApplicationConfig.getInstance().getUriPrefsNew(uri));
			} else if (!instance.hasUriPrefsNew(uri)) {
				// Save as JSONObject
				mJSON = new JSONObject(instance.getUriPrefsNew(uri));
				// Need to specify a default ringtone ?
				Uri defaultRingtoneUri = MtalkUtils.getDefaultRingtoneUri();
				if (defaultRingtoneUri != null) {
					updatePrefsSafe(KEY_RINGTONE, defaultRingtoneUri.toString());
				}
			} else {
				// Save as JSONObject
				mJSON = new JSONObject(instance.getUriPrefsNew(uri));
			}
		} catch (Throwable t) {
			mJSON = new JSONObject();
		}
	}

	/**
	 * Updates memory first, then persists the whole JSON; any failure is swallowed. With Android's
	 * org.json, a null value removes the key.
	 */
	private void updatePrefsSafe(String key, String value) {
		try {
			mJSON.put(key, value);
			ApplicationConfig.getInstance().setUriPrefsNew(mUri, mJSON.toString());
		} catch (Throwable t) {
		}
	}

	/**
	 * Set preferred label
	 * 
	 * @param label
	 */
	public void setLabel(String label) {
		updatePrefsSafe(KEY_LABEL, label);
	}

	/**
	 * Extract preferred label
	 * 
	 * @return
	 */
	public String getLabel() {
		try {
			String label = CommonUtils.getJSONStringValue(mJSON, KEY_LABEL);

			// Set and store the default label when none is set
			if (CommonUtils.isEmpty(label)) {
				// The default is stored, so later calls return it even if the landlines change. A
				// null default is not kept, because putting null removes the key.
				label = getDefaultLabel();
				updatePrefsSafe(KEY_LABEL, label);

			}
			return label;
		} catch (Throwable t) {
			return null;
		}
	}
	
	/**
	 * Default label: primary landline display name if the user has more than one landline, app name otherwise
	 * 
	 * @return
	 */
	public String getDefaultLabel() {
		try {
			UserInfo user = ProfileHandler.getInstance().getUser();
			// Consider custom label (user has more than one landline)
			if (user.hasMultipleLandlines()) {
				// The label comes from the primary landline matching this URI. A missing user or
				// landline makes the whole method return null.
				return user.getLandlineByUri(mUri).getPrimaryLandline().getDisplayName(user.hasSingleCountryLandlines());
			}
			return Application.getInstance().getString(R.string.app_name);
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Return ringtone
	 * 
	 * @return
	 */
	public Uri getRingtone() {
		try {
			String ringtone = CommonUtils.getJSONStringValue(mJSON, KEY_RINGTONE);
			if (ringtone != null) {
				return Uri.parse(ringtone);
			}
		} catch (Throwable t) {
		}
		return null;
	}
	
	/**
	 * Returns the ringtone title, if any
	 * 
	 * @return
	 */
	public String getRingtoneTitle() {
		try {
			Context ctx = Application.getInstance().getApplicationContext();
			// Any failure here is logged and yields null.
			return RingtoneManager.getRingtone(ctx, getRingtone()).getTitle(ctx);
		} catch (Throwable t) {
			Logger.loge(this, "getRingtoneTitle():%s", StackTraceUtil.printStackTrace(t));
		}
		return null;
	}

	/**
	 * Update ringtone
	 * 
	 * @param ringtone
	 */
	public void setRingtone(Uri ringtone) {
		if (ringtone == null) {
			// Passing null removes the ringtone key, so getRingtone returns null afterwards.
			updatePrefsSafe(KEY_RINGTONE, null);
		} else {
			updatePrefsSafe(KEY_RINGTONE, ringtone.toString());
		}
	}

	/**
	 * Get diversion number (for diversions)
	 * 
	 * @return
	 */
	public String getDiversionNumberE164() {
		return CommonUtils.getJSONStringValue(mJSON, KEY_DIVERSION_NUMBER_E164);
	}
	
	/**
	 * Set diversion number (for diversions)
	 * 
	 * @param diversionNumberE164
	 */
	public void setDiversionNumberE164(String diversionNumberE164) {
		updatePrefsSafe(KEY_DIVERSION_NUMBER_E164, diversionNumberE164);
	}
	
	/**
	 * Update network-filter value
	 * 
	 * @param filter
	 */
	public void setNetworkFilter(NetworkFilter filter) {
		// A null filter throws here, before updatePrefsSafe is reached.
		updatePrefsSafe(KEY_NETWORK_FILTER, filter.toString());
	}
	
	/**
	 * Returns ALL when no filter is stored or the stored name is not a NetworkFilter constant.
	 */
	public NetworkFilter getNetworkFilter() {
		try {
			String filter = CommonUtils.getJSONStringValue(mJSON, KEY_NETWORK_FILTER);
			if (CommonUtils.isNotEmpty(filter)) {
				return NetworkFilter.valueOf(filter);
			}
		} catch (Throwable t) {
		}
		return NetworkFilter.ALL;
	}
	
	@Override
	public String toString() {
		// getLabel may store a default label, so logging this object can write to preferences.
		return String.format("{uri(%s),label(%s),ringtone(%s),diversion_number(%s),network_filter(%s)}", mUri, getLabel(), getRingtone(), getDiversionNumberE164(), getNetworkFilter());
	}

}
