/*
 * Persists the app's settings and runtime state as typed key/value entries, using the getter and
 * setter helpers inherited from ApplicationConfigBase in the preference file named by
 * getPrefsName. One lazily created instance is shared through getInstance; its constructor records
 * the first launch time and the first installed version code once, then compares that code with
 * the running version. Most members are get/set pairs bound to one fixed key, and the getter's
 * fallback is what callers see until something is stored. Enums are kept as ordinals and
 * structured data as JSON text. The reset methods remove groups of keys so the getters return
 * their defaults again, and onUserInvalidated resets the store while either keeping or clearing
 * the persistent data blob.
 */
package it.rentaria.mtalk.config;

import android.util.Pair;

import it.rentaria.commons.api.APIEnvironmentBase;
import it.rentaria.commons.api.oauth.LoginHandlerBase;
import it.rentaria.commons.bean.Consent;
import it.rentaria.commons.bean.ProvisioningType;
import it.rentaria.commons.utils.ApiLevel;
import it.rentaria.commons.utils.ApplicationConfigBase;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.Logger;
import it.rentaria.mtalk.bean.AECSettings;
import it.rentaria.mtalk.bean.DashboardFragment;
import it.rentaria.mtalk.bean.MtalkInfo;
import it.rentaria.mtalk.bean.NoiseSuppressionSettings;
import it.rentaria.mtalk.bean.ObfuscationPolicy;
import it.rentaria.mtalk.bean.Provider;
import it.rentaria.mtalk.bean.ProvisioningStatus;
import it.rentaria.mtalk.bean.VolumeSettings;
import it.rentaria.mtalk.iptelephony.DeviceAdaptation;
import it.rentaria.mtalk.iptelephony.DeviceFeatures;
import it.rentaria.mtalk.protocol.PersistentDataHandler;
import it.rentaria.mtalk.protocol.ProfileHandler;

import java.util.Set;

import org.json.JSONObject;

public class ApplicationConfig extends ApplicationConfigBase {

   /**
    * Holder idiom: INSTANCE is built when SingletonHolder is first loaded, which happens on the
    * first getInstance call, and JVM class initialization runs that exactly once even when callers
    * arrive concurrently.
    */
   private static class SingletonHolder {
      public static final ApplicationConfig INSTANCE = new ApplicationConfig();
   }

   public static ApplicationConfig getInstance() {
      return SingletonHolder.INSTANCE;
   }

   /**
    * True when the version code recorded at first install differs from the running one. It is set
    * only in the constructor and stays false if the version lookup fails.
    */
   private boolean mWasUpdated = false;

   /**
    * Private, so the only instance is the one created by SingletonHolder.
    */
   private ApplicationConfig() {

      // -1 is the getter's fallback when nothing is stored, so the first launch time is written
      // once and never overwritten here.
      if (getFirstLaunchTimestamp() == -1L) {

         setFirstLaunchTimestamp(System.currentTimeMillis());
      }

      // Any failure while reading the package version is ignored. The first-install code then
      // stays as it was and mWasUpdated stays false.
      try {

         int currentVersion = CommonUtils.getCurrentPackageVersionNameAndCode().getVersionCode();

         int firstInstallVersion = getFirstInstallVersionCode();

         // First run with no recorded version: store the current one, so mWasUpdated stays false
         // on this launch.
         if (firstInstallVersion == -1) {

            setFirstInstallVersionCode(currentVersion);
         }
         else {

            // Compares with the first installed version, not the previous launch. Installed at 10
            // and now running 12 gives true on this launch and on every later one, because the
            // stored code is never replaced.
            mWasUpdated = (firstInstallVersion != currentVersion);
         }
      }
      catch (Throwable th) {

      }

      // getProvisioningStatus and isLegacyAppProvisioned both read the store while this line is
      // logged.
      Logger.logd(this, "provisioningStatus(%s),isLegacyAppProvisioned(%b),mWasUpdated(%b)", getProvisioningStatus(), isLegacyAppProvisioned(), mWasUpdated);
   }

   @Override
   protected String getPrefsName() {
      // Every key in this class lives in this preference file. Changing the name would make all
      // previously stored values read as absent.
      return "MNET_TALK_PREFS";
   }

   /**
    * Removing these keys brings back the getters' defaults: askForBatteryOptmizations,
    * askForNotificationsEnabled, ask_for_audio_troubleshooting and show_import_blacklist_details
    * read true again, and ask_for_rate reads 0.
    */
   public void resetAskForPreferences() {

      remove("ask_for_rate");
      remove("ask_for_audio_troubleshooting");
      remove("show_import_blacklist_details");
      remove("askForBatteryOptmizations");
      remove("askForNotificationsEnabled");
   }

   /**
    * Drops the user-editable call, audio and logging settings so each getter returns its default
    * again, including device-derived defaults such as keep_screen_on_in_call and the sampler
    * settings. Keys not listed here, such as blacklist_json, block_anonymous_caller_backup and
    * bluetooth_audio_device_support, keep their values.
    */
   public void resetDefaultSettings() {

      remove("keypad_tones_policy");
      remove("keep_screen_on_in_call");
      remove("phonebook_integration");
      remove("show_test_call_shortcut");
      remove("default_tab");
      remove("outgoing_call_uri");
      remove("incoming_call_disable_dragging");
      remove("incoming_call_show_fullscreen_notification");
      remove("powe_key_detection");
      remove("face_down_detection");
      remove("vibration_on_incoming_call");
      remove("system_name_servers");
      remove("use_rfc2833");

      // After these removals, getSamplerApAgc, getSamplerApNs, getSamplerApAec and getSamplerClock
      // fall back to DeviceAdaptation defaults, and mic_gain reads 1.0.
      remove("sampler_ap_hp");
      remove("sampler_ap_agc");
      remove("sampler_ap_ns");
      remove("sampler_ap_aec2");
      remove("sampler_clock");
      remove("mic_gain");

      // After these removals, getPlayerApAgc and getPlayerApNs read -1 and speaker_gain reads 1.0.
      remove("player_ap_hp");
      remove("player_ap_agc");
      remove("player_ap_ns");
      remove("speaker_gain");

      remove("obfuscation_policy");

      remove("bluetooth_re_init_streams_on_sco_changes");

      remove("detailed_log");

      // Per-line entries are cleared only when ProfileHandler reports a provisioned user. Any
      // failure here is ignored, so the blocking keys below are still removed.
      try {

         ProfileHandler profileHandler = ProfileHandler.getInstance();

         if (profileHandler.isProvisioned()) {

            for (MtalkInfo mtalkInfo : profileHandler.getUser().getLandlines()) {

               // Same key format as setUriPrefsNew; for a landline with URI sip:1 this removes
               // uri_prefs_new_sip:1.
               remove(String.format("uri_prefs_new_%s", mtalkInfo.getUri()));
            }
         }
      }
      catch (Throwable th) {

      }

      // Removing these restores block_anonymous_caller and block_unknown_caller to false and
      // notify_blocked_calls to true.
      remove("block_anonymous_caller");
      remove("block_unknown_caller");
      remove("notify_blocked_calls");
   }

   /**
    * Returns -1 only until the constructor has stored the first launch time.
    */
   public long getFirstLaunchTimestamp() {

      return getLong("first_launch_timestamp", -1L);
   }

   private void setFirstLaunchTimestamp(long firstLaunchTimestamp) {

      putLong("first_launch_timestamp", firstLaunchTimestamp);
   }

   /**
    * Private: only the constructor reads and writes the first-install code, and -1 means none has
    * been recorded.
    */
   private int getFirstInstallVersionCode() {

      return getInt("first_install_version_code", -1);
   }

   private void setFirstInstallVersionCode(int firstInstallVersionCode) {

      putInt("first_install_version_code", firstInstallVersionCode);
   }

   /**
    * True only when the stored legacy record yields a non-empty user id and password. A record
    * that is present but malformed counts as not provisioned.
    */
   public boolean isLegacyAppProvisioned() {

      return (getLegacyAppCredentials() != null);
   }

   /**
    * Clears the legacy record by writing null under PROVISIONED_USER, the key that
    * getLegacyAppCredentials parses.
    */
   public void clearLegacyAppCredentials() {

      putString("PROVISIONED_USER", null);
   }

   /**
    * Expects PROVISIONED_USER to hold JSON of the form
    * {"user":{"userid":...,"user_password":...}}. Returns the pair only when both strings are
    * non-empty, and null in every other case, including an absent key or any step that throws.
    */
   public Pair<String, String> getLegacyAppCredentials() {

      Pair<String, String> credentials = null;

      try {

         if (contains("PROVISIONED_USER")) {

            // contains is checked first, so an absent key returns null without any parsing.
            JSONObject wrapper = new JSONObject(getString("PROVISIONED_USER", null));

            JSONObject userObject = CommonUtils.getJSONObjectValue(wrapper, "user");

            String userid = CommonUtils.getJSONStringValue(userObject, "userid");
            String password = CommonUtils.getJSONStringValue(userObject, "user_password");

            // Both values must be non-empty: a record with a user id but an empty password gives
            // null.
            if ((CommonUtils.isNotEmpty(userid)) && (CommonUtils.isNotEmpty(password))) {

               credentials = new Pair<>(userid, password);
            }
         }
      }
      catch (Throwable th) {

      }

      return credentials;
   }

   /**
    * Stored as the enum ordinal, with WELCOME as the fallback. Reordering or removing
    * ProvisioningStatus constants changes what stored values mean, and a stored number outside
    * values() throws ArrayIndexOutOfBoundsException.
    */
   public ProvisioningStatus getProvisioningStatus() {

      return ProvisioningStatus.values()[getInt("provisioning_status", ProvisioningStatus.WELCOME.ordinal())];
   }

   public void setProvisioningStatus(ProvisioningStatus value) {

      putInt("provisioning_status", value.ordinal());
   }

   /**
    * Lower and higher bounds of native contact last-modified times. Each reads -1 until it is
    * first stored.
    */
   public long getNativeContactsLowerLastModifiedTimestamp() {

      return getLong("native_contacts_lower_last_modified_timestamp2", -1L);
   }

   public void setNativeContactsLowerLastModifiedTimestamp(long lastModifiedTimestamp) {

      putLong("native_contacts_lower_last_modified_timestamp2", lastModifiedTimestamp);
   }

   public long getNativeContactsHigherLastModifiedTimestamp() {

      return getLong("native_contacts_higher_last_modified_timestamp2", -1L);
   }

   public void setNativeContactsHigherLastModifiedTimestamp(long lastModifiedTimestamp) {

      putLong("native_contacts_higher_last_modified_timestamp2", lastModifiedTimestamp);
   }

   /**
    * -1 until first stored, which tells "no sync yet" apart from a count of zero.
    */
   public int getNativeContactsLastCount() {

      return getInt("native_contacts_last_count", -1);
   }

   public void setNativeContactsLastCount(int lastCount) {

      putInt("native_contacts_last_count", lastCount);
   }

   public boolean getNativeContactsLongSyncCompleted() {

      return getBoolean("native_contacts_long_sync_completed", false);
   }

   public void setNativeContactsLongSyncCompleted(boolean nativeContactsLongSyncCompleted) {

      putBoolean("native_contacts_long_sync_completed", nativeContactsLongSyncCompleted);
   }

   public boolean getPersonalDataDisclaimerAccepted() {

      return getBoolean("personalDataAccepted", false);
   }

   public void setPersonalDataDisclaimerAccepted(boolean accepted) {

      putBoolean("personalDataAccepted", accepted);
   }

   /**
    * Defaults to true, so the prompt is offered until something stores false.
    * resetAskForPreferences brings the true default back.
    */
   public boolean getAskForIgnoringBatteryOptimizations() {

      return getBoolean("askForBatteryOptmizations", true);
   }

   public void setAskForIgnoringBatteryOptimizations(boolean ask) {

      putBoolean("askForBatteryOptmizations", ask);
   }

   /**
    * Same pattern as above: true until stored, and reset by resetAskForPreferences.
    */
   public boolean getAskForNotificationsEnabled() {

      return getBoolean("askForNotificationsEnabled", true);
   }

   public void setAskForNotificationsEnabled(boolean ask) {

      putBoolean("askForNotificationsEnabled", ask);
   }

   /**
    * Both provisioning contact getters return null, not an empty string, when nothing has been
    * stored.
    */
   public String getProvisioningMobile() {

      return getString("provisioning_mobile", null);
   }

   public void setProvisioningMobile(String provisioningMobile) {

      putString("provisioning_mobile", provisioningMobile);
   }

   public String getProvisioningEmail() {

      return getString("provisioning_email", null);
   }

   public void setProvisioningEmail(String provisioningEmail) {

      putString("provisioning_email", provisioningEmail);
   }

   /**
    * Provider ordinal with UNKNOWN as the fallback; the same ordering rule applies as for
    * getProvisioningStatus.
    */
   public Provider getProvisioningEmailSource() {

      return Provider.values()[getInt("provisioning_email_source", Provider.UNKNOWN.ordinal())];
   }

   public void setProvisioningEmailSource(Provider provisioningEmailSource) {

      putInt("provisioning_email_source", provisioningEmailSource.ordinal());
   }

   /**
    * The token getters default to an empty string rather than null, while the expiry getter uses
    * -1 when nothing is stored.
    */
   public String getLastAccessToken() {

      return getString("last_access_token", "");
   }

   public void setLastAccessToken(String token) {

      putString("last_access_token", token);
   }

   public long getLastAccessTokenExpireTimeMs() {

      return getLong("last_access_token_expire_timer", -1L);
   }

   public void setLastAccessTokenExpireTimeMs(long expireTimeMs) {

      putLong("last_access_token_expire_timer", expireTimeMs);
   }

   public String getLastRefreshToken() {

      return getString("last_refresh_token", "");
   }

   public void setLastRefreshToken(String token) {

      putString("last_refresh_token", token);
   }

   public boolean getPowerSaveModeActivated() {

      return getBoolean("power_save_mode_activated", false);
   }

   public void setPowerSaveModeActivated(boolean powerSaveModeActivated) {

      putBoolean("power_save_mode_activated", powerSaveModeActivated);
   }

   /**
    * -1 means no offline moment has been recorded.
    */
   public long getLastOfflineTimestamp() {

      return getLong("last_offline_timestamp", -1L);
   }

   public void setLastOfflineTimestamp(long lastOfflineTimestamp) {

      putLong("last_offline_timestamp", lastOfflineTimestamp);
   }

   public long getLastTokenUploadTimestampMs() {

      return getLong("last_token_upload_timestamp", -1L);
   }

   public void setLastTokenUploadTimestampMs(long lastTokenUploadTimestampMs) {

      putLong("last_token_upload_timestamp", lastTokenUploadTimestampMs);
   }

   /**
    * The caller supplies the whole key, which shares this preference file with every fixed key
    * here. A key equal to one of them would overwrite that setting.
    */
   public long getHashLastModified(String key) {

      return getLong(key, -1L);
   }

   public void setHashLastModified(String key, long value) {

      putLong(key, value);
   }

   /**
    * Stored under unique_v2; returns an empty string when no id has been saved.
    */
   public String getDeviceId() {

      return getString("unique_v2", "");
   }

   public void setDeviceId(String deviceId) {

      putString("unique_v2", deviceId);
   }

   /**
    * ProvisioningType ordinal, UNKNOWN when absent; the same ordering rule applies.
    */
   public ProvisioningType getProvisioningType() {

      return ProvisioningType.values()[getInt("provisioning_type", ProvisioningType.UNKNOWN.ordinal())];
   }

   public void setProvisioningType(ProvisioningType provisioningType) {

      putInt("provisioning_type", provisioningType.ordinal());
   }

   public String getUser() {

      return getString("user", "");
   }

   public void setUser(String user) {

      putString("user", user);
   }

   /**
    * Stores a raw int. onUserInvalidated passes a LogoutReason ordinal, and the getter falls back
    * to the ordinal of None.
    */
   public void setUserInvalidatedReason(int reason) {

      putInt("user_invalidated_reason", reason);
   }

   public int getUserInvalidatedReason() {

      return getInt("user_invalidated_reason", LoginHandlerBase.LogoutReason.None.ordinal());
   }

   public long getLastUserRefreshTimestamp() {

      return getLong("last_user_refresh_timestamp", -1L);
   }

   public void setLastUserRefreshTimestamp(long lastUserRefreshTimestamp) {

      putLong("last_user_refresh_timestamp", lastUserRefreshTimestamp);
   }

   /**
    * Order matters: the persistent data is read before reset() and the logout reason is written
    * after it, so that neither is lost to the reset.
    */
   public void onUserInvalidated(LoginHandlerBase.LogoutReason logoutReason) {

      String persistentData = getPersistentData();

      reset();

      setUserInvalidatedReason(logoutReason.ordinal());

      // With remote storage disabled, the saved blob is handed to PersistentDataHandler.clear and
      // not written back. A failure there is ignored, after the reset has already happened.
      if (Constants.PERSISTENT_DATA_DISABLE_REMOTE_STORAGE) {

         try {

            PersistentDataHandler.getInstance().clear(persistentData);
         }
         catch (Throwable th) {

         }
      }
      else {

         // Keep the persistent data across the reset.

         setPersistentData(persistentData);
      }
   }

   /**
    * Returns null when nothing is stored; onUserInvalidated may then pass that null on to clear or
    * setPersistentData.
    */
   public String getPersistentData() {

      return getString("persistent_data_pref", null);
   }

   public void setPersistentData(String persistentData) {

      putString("persistent_data_pref", persistentData);
   }

   /**
    * Each consent getter holds a Consent.ShowingStatus ordinal as a raw int and falls back to the
    * ordinal of NOT_SHOWN; callers convert the int themselves.
    */
   public int getServiceConditionOverallConsentViewShown() {

      return getInt("service_condition_overall_consent_view_shown", Consent.ShowingStatus.NOT_SHOWN.ordinal());
   }

   public void setServiceConditionOverallConsentViewShown(int statusOrdinal) {

      putInt("service_condition_overall_consent_view_shown", statusOrdinal);
   }

   public int getServiceConditionSpecificConsentViewShown() {

      return getInt("service_condition_specific_consent_view_shown", Consent.ShowingStatus.NOT_SHOWN.ordinal());
   }

   public void setServiceConditionSpecificConsentViewShown(int statusOrdinal) {

      putInt("service_condition_specific_consent_view_shown", statusOrdinal);
   }

   public int getInternalMarketingConsentViewShown() {

      return getInt("internal_marketing_consent_view_shown", Consent.ShowingStatus.NOT_SHOWN.ordinal());
   }

   public void setInternalMarketingConsentViewShown(int statusOrdinal) {

      putInt("internal_marketing_consent_view_shown", statusOrdinal);
   }

   public int getExternalMarketingConsentViewShown() {

      return getInt("external_marketing_consent_view_shown", Consent.ShowingStatus.NOT_SHOWN.ordinal());
   }

   public void setExternalMarketingConsentViewShown(int statusOrdinal) {

      putInt("external_marketing_consent_view_shown", statusOrdinal);
   }

   /**
    * -1 until the dashboard viewing time is first recorded.
    */
   public long getLastDashboardViewingTimestamp() {

      return getLong("last_dashboard_opening_timestamp", -1L);
   }

   public void setLastDashboardViewingTimestamp(long lastDashboardViewingTimestamp) {

      putLong("last_dashboard_opening_timestamp", lastDashboardViewingTimestamp);
   }

   /**
    * The string-set getters in this class return null when the key is absent, so callers must
    * check before iterating.
    */
   public Set<String> getEnablingUris() {

      return getStringSet("enabling_uris", null);
   }

   public void setEnablingUris(Set<String> enablingUris) {

      putStringSet("enabling_uris", enablingUris);
   }

   /**
    * Returns null, not an empty string, when no push token is stored. The matching version code
    * reads -1 until it is set.
    */
   public String getPushToken() {

      return getString("push_token_live", null);
   }

   public void setPushToken(String pushToken) {

      putString("push_token_live", pushToken);
   }

   public int getPushTokenVersionCode() {

      return getInt("push_token_version_code", -1);
   }

   public void setPushTokenVersionCode(int pushTokenVersionCode) {

      putInt("push_token_version_code", pushTokenVersionCode);
   }

   public String getLastSessionGuid() {

      return getString("last_session_guid", "");
   }

   public void setLastSessionGuid(String sessionGuid) {

      putString("last_session_guid", sessionGuid);
   }

   public Set<String> getLastFreeNumbersUris() {

      return getStringSet("last_free_numbers_uris", null);
   }

   public void setLastFreeNumbersUris(Set<String> lastFreeNumbersUris) {

      putStringSet("last_free_numbers_uris", lastFreeNumbersUris);
   }

   public Set<String> getLastSmartNumbersUris() {

      return getStringSet("last_smart_numbers_uris", null);
   }

   public void setLastSmartNumbersUris(Set<String> lastSmartNumbersUris) {

      putStringSet("last_smart_numbers_uris", lastSmartNumbersUris);
   }

   /**
    * Sign-up form fields. is_private_user defaults to true and every text field defaults to an
    * empty string, under generic keys such as email, name and password.
    */
   public boolean getCreatingMnetUserIsPrivate() {

      return getBoolean("is_private_user", true);
   }

   public void setCreatingMnetUserIsPrivate(boolean isPrivate) {

      putBoolean("is_private_user", isPrivate);
   }

   public String getCreatingMnetUserEmail() {

      return getString("email", "");
   }

   public void setCreatingMnetUserEmail(String email) {

      putString("email", email);
   }

   public String getCreatingMnetUserName() {

      return getString("name", "");
   }

   public void setCreatingMnetUserName(String name) {

      putString("name", name);
   }

   public String getCreatingMnetUserSurname() {

      return getString("surname", "");
   }

   public void setCreatingMnetUserSurname(String surname) {

      putString("surname", surname);
   }

   public String getCreatingMnetUserBusinessName() {

      return getString("business_name", "");
   }

   public void setCreatingMnetUserBusinessName(String businessName) {

      putString("business_name", businessName);
   }

   public String getCreatingMnetUserMunicipality() {

      return getString("municipality", "");
   }

   public void setCreatingMnetUserMunicipality(String municipality) {

      putString("municipality", municipality);
   }

   public String getCreatingMnetUserAddress() {

      return getString("address", "");
   }

   public void setCreatingMnetUserAddress(String address) {

      putString("address", address);
   }

   public String getCreatingMnetUserPostcode() {

      return getString("postcode", "");
   }

   public void setCreatingMnetUserPostcode(String postcode) {

      putString("postcode", postcode);
   }

   public String getCreatingMnetUserIstatCode() {

      return getString("istat_code", "");
   }

   public void setCreatingMnetUserIstatCode(String istatCode) {

      putString("istat_code", istatCode);
   }

   public String getCreatingMnetUserProvince() {

      return getString("provincia", "");
   }

   public void setCreatingMnetUserProvince(String province) {

      putString("provincia", province);
   }

   public String getCreatingMnetUserTaxCode() {

      return getString("tax_code", "");
   }

   public void setCreatingMnetUserTaxCode(String taxCode) {

      putString("tax_code", taxCode);
   }

   public String getCreatingMnetUserVatNumber() {

      return getString("vat_number", "");
   }

   public void setCreatingMnetUserVatNumber(String vatNumber) {

      putString("vat_number", vatNumber);
   }

   public String getCreatingMnetUserPassword() {

      return getString("password", "");
   }

   public void setCreatingMnetUserPassword(String password) {

      putString("password", password);
   }

   /**
    * The uri itself is the key, in the same file as every fixed key. An unknown uri yields the
    * empty JSON object text {}.
    */
   public String getHomeInformationCache(String uri) {

      return getString(uri, "{}");
   }

   public void setHomeInformationCache(String uri, String homeInformation) {

      putString(uri, homeInformation);
   }

   public boolean getEmailValidationChecked() {

      return getBoolean("email_validation_checked", false);
   }

   public void setEmailValidationChecked(boolean checked) {

      putBoolean("email_validation_checked", checked);
   }

   /**
    * This and the other JSON-text getters fall back to {} or [], so a caller can parse the result
    * without a null check.
    */
   public String getBalanceInfo() {

      return getString("balance_info", "{}");
   }

   public void setBalanceInfo(String balanceInfo) {

      putString("balance_info", balanceInfo);
   }

   public long getLastBalanceUpdateTimestamp() {

      return getLong("last_balance_update_timestamp", -1L);
   }

   public void setLastBalanceUpdateTimestamp(long lastBalanceUpdateTimestamp) {

      putLong("last_balance_update_timestamp", lastBalanceUpdateTimestamp);
   }

   public String getUserConfig() {

      return getString("user_config", "{}");
   }

   public void setUserConfig(String userConfig) {

      putString("user_config", userConfig);
   }

   /**
    * The old per-URI entry has has, get and remove methods but no setter here, so this class can
    * read and drop it but not write it.
    */
   public boolean hasUriPrefsOld(String uri) {

      return contains(String.format("uri_prefs_%s", uri));
   }

   public String getUriPrefsOld(String uri) {

      return getString(String.format("uri_prefs_%s", uri), "{}");
   }

   public void removeUriPrefsOld(String uri) {

      remove(String.format("uri_prefs_%s", uri));
   }

   /**
    * New per-URI entries use the uri_prefs_new_ prefix. resetDefaultSettings removes them for each
    * landline of a provisioned user.
    */
   public boolean hasUriPrefsNew(String uri) {

      return contains(String.format("uri_prefs_new_%s", uri));
   }

   public String getUriPrefsNew(String uri) {

      return getString(String.format("uri_prefs_new_%s", uri), "{}");
   }

   public void setUriPrefsNew(String uri, String value) {

      putString(String.format("uri_prefs_new_%s", uri), value);
   }

   public String getFavouritesList() {

      return getString("favourites", "{}");
   }

   public void setFavouritesList(String favouritesList) {

      putString("favourites", favouritesList);
   }

   /**
    * -1 until counted, which tells "not counted yet" apart from zero phonable contacts.
    */
   public int getPhonableContactsCounter() {

      return getInt("phonable_contacts_counter", -1);
   }

   public void setPhonableContactsCounter(int phonableContactsCounter) {

      putInt("phonable_contacts_counter", phonableContactsCounter);
   }

   public String getMnetLandlines() {

      return getString("mnet_landlines", "{}");
   }

   public void setMnetLandlines(String mnetLandlines) {

      putString("mnet_landlines", mnetLandlines);
   }

   /**
    * Returns null when unset. resetDefaultSettings removes this key, so it reads null again
    * afterwards.
    */
   public String getOutgoingCallURI() {

      return getString("outgoing_call_uri", null);
   }

   public void setOutgoingCallURI(String outgoingCallURI) {

      putString("outgoing_call_uri", outgoingCallURI);
   }

   /**
    * There is no setter in this class; returns true unless a value is stored under
    * use_playout_buffer.
    */
   public boolean getUsePlayoutBuffer() {

      return getBoolean("use_playout_buffer", true);
   }

   /**
    * There is no setter in this class; returns 0 unless a value is stored.
    */
   public int getPlayerStreamType() {

      return getInt("player_stream_type", 0);
   }

   /**
    * An int counter rather than a flag; resetAskForPreferences puts it back to 0.
    */
   public int getAskForRateApp() {

      return getInt("ask_for_rate", 0);
   }

   public void setAskForRateApp(int askForRateApp) {

      putInt("ask_for_rate", askForRateApp);
   }

   public boolean getAskForAudioTroubleshooting() {

      return getBoolean("ask_for_audio_troubleshooting", true);
   }

   public void setAskForAudioTroubleshooting(boolean askForAudioTroubleshooting) {

      putBoolean("ask_for_audio_troubleshooting", askForAudioTroubleshooting);
   }

   /**
    * -1 means no volume has been remembered.
    */
   public int getLastStreamVolume() {

      return getInt("last_stream_volume", -1);
   }

   public void setLastStreamVolume(int lastStreamVolume) {

      putInt("last_stream_volume", lastStreamVolume);
   }

   public String getLastDialedNumber() {

      return getString("last_dialed_number", "");
   }

   public void setLastDialedNumber(String lastDialedNumber) {

      putString("last_dialed_number", lastDialedNumber);
   }

   public String getReceivedPushes() {

      return getString("received_pushes", "{}");
   }

   public void setReceivedPushes(String receivedPushes) {

      putString("received_pushes", receivedPushes);
   }

   /**
    * The call log is kept as JSON array text, and reads [] when nothing is stored.
    */
   public String getCallLogArray() {

      return getString("call_log", "[]");
   }

   public void setCallLogArray(String array) {

      putString("call_log", array);
   }

   public boolean getCDRTutorialShown() {

      return getBoolean("cdr_tutorial_shown", false);
   }

   public void setCDRTutorialShown(boolean cdrTutorialShown) {

      putBoolean("cdr_tutorial_shown", cdrTutorialShown);
   }

   public boolean getShowImportBlacklistDetails() {

      return getBoolean("show_import_blacklist_details", true);
   }

   public void setShowImportBlacklistDetails(boolean showImportBlacklistDetails) {

      putBoolean("show_import_blacklist_details", showImportBlacklistDetails);
   }

   public boolean getTestCallPlaced() {

      return getBoolean("test_call_placed", false);
   }

   public void setTestCallPlaced(boolean testCallPlaced) {

      putBoolean("test_call_placed", testCallPlaced);
   }

   public boolean getMigratedByLegacyVersion() {

      return getBoolean("migrated_by_legacy_version", false);
   }

   public void setMigratedByLegacyVersion(boolean migrated) {

      putBoolean("migrated_by_legacy_version", migrated);
   }

   /**
    * Environment ordinal, defaulting to Constants.DEFAULT_API_ENVIRONMENT; the same ordinal
    * ordering rule applies.
    */
   public APIEnvironmentBase.Environment getAPIEnvironment() {

      return APIEnvironmentBase.Environment.values()[getInt("api_environment", Constants.DEFAULT_API_ENVIRONMENT.ordinal())];
   }

   public void setAPIEnvironment(APIEnvironmentBase.Environment apiEnvironment) {

      putInt("api_environment", apiEnvironment.ordinal());
   }

   // ADVANCED CONFIG.

   public String dumpAdvancedConfig() {

      // Builds one name(value) line per setting, each ended by CRLF, from the getters, so it shows
      // effective values including defaults. On a fresh install it gives lines such as
      // micGain(1.0) and speakerGain(1.0).
      String data = "";

      // Integer policies are rendered through UserPreference.prefDesc. Two lines reach the
      // instance through getInstance rather than this, which is the same singleton.
      data += String.format("keypadTonesPolicy(%s)\r\n", UserPreference.prefDesc(ApplicationConfig.getInstance().getKeypadTonesPolicy()));
      data += String.format("keepScreenOnWhileInCall(%b)\r\n", getKeepScreenOnWhileInCall());
      data += String.format("phonebookIntegration(%b)\r\n", getPhonebookIntegration());
      data += String.format("showTestCallShortcut(%b)\r\n", getShowTestCallShortcut());
      data += String.format("blockAnonymousCaller(%b)\r\n", getBlockAnonymousCaller());
      data += String.format("blockUnknownCaller(%b)\r\n", getBlockUnknownCaller());
      data += String.format("notifyBlockedCalls(%b)\r\n", getNotifyBlockedCalls());
      data += String.format("incomingCallDisableDragging(%b)\r\n", getIncomingCallDisableDragging());
      data += String.format("incomingCallShowFullscreenNotification(%b)\r\n", getIncomingCallShowFullscreenNotification());
      data += String.format("soundsPowerKeyDetection(%b)\r\n", getSoundsPowerKeyDetection());
      data += String.format("soundsFaceDownDetection(%b)\r\n", getSoundsFaceDownDetection());
      data += String.format("vibrationOnIncomingCall(%s)\r\n", UserPreference.prefDesc(ApplicationConfig.getInstance().getVibrationOnIncomingCall()));
      data += String.format("useSystemNameServers(%b)\r\n", getUseSystemNameServers());
      data += String.format("useRFC2833(%b)\r\n", getUseRFC2833());

      // Calling the dump can also write: the sampler AGC, NS and AEC getters used here store a
      // corrected value when they replace an unsupported -2.
      data += String.format("samplerApAgc(%s)\r\n", VolumeSettings.prefDesc(getSamplerApAgc(), true));
      data += String.format("micGain(%s)\r\n", getMicGain());
      data += String.format("samplerApNs(%s)\r\n", NoiseSuppressionSettings.prefDesc(getSamplerApNs()));
      data += String.format("samplerApAec(%s)\r\n", AECSettings.prefDesc(getSamplerApAec()));
      data += String.format("samplerClock(%b)\r\n", getSamplerClock());

      data += String.format("playerApAgc(%s)\r\n", VolumeSettings.prefDesc(getPlayerApAgc(), false));
      data += String.format("speakerGain(%s)\r\n", getSpeakerGain());

      data += String.format("obfuscationPolicy(%s)\r\n", ObfuscationPolicy.prefDesc(getObfuscationPolicy()));
      data += String.format("useBluetoothAudioDevice(%b)\r\n", getUseBluetoothAudioDevice());
      data += String.format("bluetoothReInitStreamsOnSCOChanges(%b)\r\n", getBluetoothReInitStreamsOnSCOChanges());

      data += String.format("useDetailedLog(%b)\r\n", getUseDetailedLog());

      return data;
   }

   /**
    * Int code for keypad tones, 0 by default; the dump turns it into text with
    * UserPreference.prefDesc.
    */
   public int getKeypadTonesPolicy() {

      return getInt("keypad_tones_policy", 0);
   }

   public void setKeypadTonesPolicy(int keypadTonesPolicy) {

      putInt("keypad_tones_policy", keypadTonesPolicy);
   }

   /**
    * The default depends on the device: true when DeviceFeatures says a proximity wake lock may
    * not be used, false otherwise.
    */
   public boolean getKeepScreenOnWhileInCall() {

      return getBoolean("keep_screen_on_in_call", (!DeviceFeatures.deviceMayUseProximityWakeLock));
   }

   public void setKeepScreenOnWhileInCall(boolean keepScreenOnWhileInCall) {

      putBoolean("keep_screen_on_in_call", keepScreenOnWhileInCall);
   }

   public boolean getPhonebookIntegration() {

      return getBoolean("phonebook_integration", true);
   }

   public void setPhonebookIntegration(boolean phonebookIntegration) {

      putBoolean("phonebook_integration", phonebookIntegration);
   }

   public boolean getShowTestCallShortcut() {

      return getBoolean("show_test_call_shortcut", true);
   }

   public void setShowTestCallShortcut(boolean showTestCallShortcut) {

      putBoolean("show_test_call_shortcut", showTestCallShortcut);
   }

   /**
    * DashboardFragment ordinal under default_tab, with Call when absent. Reordering
    * DashboardFragment changes which tab a stored value opens.
    */
   public DashboardFragment getHomeTab() {

      return DashboardFragment.values()[getInt("default_tab", DashboardFragment.Call.ordinal())];
   }

   public void setHomeTab(DashboardFragment dashboardFragment) {

      putInt("default_tab", dashboardFragment.ordinal());
   }

   public boolean getBlockAnonymousCaller() {

      return getBoolean("block_anonymous_caller", false);
   }

   public void setBlockAnonymousCaller(boolean blockAnonymousCaller) {

      putBoolean("block_anonymous_caller", blockAnonymousCaller);
   }

   /**
    * A separate backup key that resetDefaultSettings does not touch, so it keeps its value when
    * block_anonymous_caller is reset.
    */
   public boolean getBlockAnonymousCallerBackup() {

      return getBoolean("block_anonymous_caller_backup", false);
   }

   public void setBlockAnonymousCallerBackup(boolean blockAnonymousCaller) {

      putBoolean("block_anonymous_caller_backup", blockAnonymousCaller);
   }

   public boolean getBlockUnknownCaller() {

      return getBoolean("block_unknown_caller", false);
   }

   public void setBlockUnknownCaller(boolean blockUnknownCaller) {

      putBoolean("block_unknown_caller", blockUnknownCaller);
   }

   /**
    * Blocked numbers as JSON array text, [] when none. resetDefaultSettings does not clear it.
    */
   public String getBlacklistJSONArray() {

      return getString("blacklist_json", "[]");
   }

   public void setBlacklistJSONArray(String blacklistJSONArray) {

      putString("blacklist_json", blacklistJSONArray);
   }

   public boolean getNotifyBlockedCalls() {

      return getBoolean("notify_blocked_calls", true);
   }

   public void setNotifyBlockedCalls(boolean notifyBlockedCalls) {

      putBoolean("notify_blocked_calls", notifyBlockedCalls);
   }

   public boolean getIncomingCallDisableDragging() {

      return getBoolean("incoming_call_disable_dragging", false);
   }

   public void setIncomingCallDisableDragging(boolean incomingCallDisableDragging) {

      putBoolean("incoming_call_disable_dragging", incomingCallDisableDragging);
   }

   /**
    * The default is true below API 21, or on devices that DeviceAdaptation flags for a head-up
    * notification issue. For example, an API 19 device gets true, and an API 26 device without the
    * flag gets false.
    */
   public boolean getIncomingCallShowFullscreenNotification() {

      return getBoolean("incoming_call_show_fullscreen_notification",
         ((!ApiLevel.supports(21)) || (DeviceAdaptation.hasHeadUpNotificationIssue())));
   }

   public void setIncomingCallShowFullscreenNotification(boolean incomingCallShowFullscreenNotification) {

      putBoolean("incoming_call_show_fullscreen_notification", incomingCallShowFullscreenNotification);
   }

   /**
    * Stored under powe_key_detection, the same string resetDefaultSettings removes, so the two
    * must change together.
    */
   public boolean getSoundsPowerKeyDetection() {

      return getBoolean("powe_key_detection", true);
   }

   public void setSoundsPowerKeyDetection(boolean powerKeyDetection) {

      putBoolean("powe_key_detection", powerKeyDetection);
   }

   public boolean getSoundsFaceDownDetection() {

      return getBoolean("face_down_detection", false);
   }

   public void setSoundsFaceDownDetection(boolean faceDownDetection) {

      putBoolean("face_down_detection", faceDownDetection);
   }

   /**
    * Int code, 0 by default, rendered through UserPreference.prefDesc in the dump.
    */
   public int getVibrationOnIncomingCall() {

      return getInt("vibration_on_incoming_call", 0);
   }

   public void setVibrationOnIncomingCall(int vibrationOnIncomingCall) {

      putInt("vibration_on_incoming_call", vibrationOnIncomingCall);
   }

   public boolean getUseSystemNameServers() {

      return getBoolean("system_name_servers", false);
   }

   public void setUseSystemNameServers(boolean useSystemNameServers) {

      putBoolean("system_name_servers", useSystemNameServers);
   }

   public boolean getUseRFC2833() {

      return getBoolean("use_rfc2833", true);
   }

   public void setUseRFC2833(boolean useRFC2833) {

      putBoolean("use_rfc2833", useRFC2833);
   }

   /**
    * There is no setter in this class; returns false unless stored, and resetDefaultSettings
    * removes the key.
    */
   public boolean getSamplerApHp() {

      return getBoolean("sampler_ap_hp", false);
   }

   /**
    * When the key is absent, the DeviceAdaptation default is returned without being stored.
    */
   public int getSamplerApAgc() {

      int agc = getInt("sampler_ap_agc", DeviceAdaptation.getDefaultAGCSetting());

      // A stored -2 the device can't honour (no AGC) is replaced by the device default.
      if ((agc == -2) && (!DeviceFeatures.hasAGC)) {

         agc = DeviceAdaptation.getDefaultAGCSetting();

         // Writing the corrected value back means the next read returns it directly; NS and AEC
         // below follow the same pattern.
         putInt("sampler_ap_agc", agc);
      }

      return agc;
   }

   public void setSamplerApAgc(int samplerApAgc) {

      putInt("sampler_ap_agc", samplerApAgc);
   }

   /**
    * Float gain, 1.0 when unset or after resetDefaultSettings.
    */
   public float getMicGain() {

      return getFloat("mic_gain", 1.0f);
   }

   public void setMicGain(float micGain) {

      putFloat("mic_gain", micGain);
   }

   public int getSamplerApNs() {

      int ns = getInt("sampler_ap_ns", DeviceAdaptation.getDefaultNSSetting());

      // A stored -2 the device can't honour (no NS) is replaced by the device default.
      if ((ns == -2) && (!DeviceFeatures.hasNS)) {

         ns = DeviceAdaptation.getDefaultNSSetting();

         putInt("sampler_ap_ns", ns);
      }

      return ns;
   }

   public void setSamplerApNs(int samplerApNs) {

      putInt("sampler_ap_ns", samplerApNs);
   }

   public int getSamplerApAec() {

      // The AEC value lives under sampler_ap_aec2, the same key that resetDefaultSettings removes
      // and the setter writes.
      int aec = getInt("sampler_ap_aec2", DeviceAdaptation.getDefaultAECSetting());

      // A stored -2 the device can't honour (no AEC) is replaced by the device default.
      if ((aec == -2) && (!DeviceFeatures.hasAEC)) {

         aec = DeviceAdaptation.getDefaultAECSetting();

         putInt("sampler_ap_aec2", aec);
      }

      return aec;
   }

   public void setSamplerApAec(int samplerApAec) {

      putInt("sampler_ap_aec2", samplerApAec);
   }

   public boolean getSamplerClock() {

      // The fallback comes from DeviceAdaptation on each read while the key is absent; it is not
      // stored.
      return getBoolean("sampler_clock", DeviceAdaptation.getDefaultSamplerClockSetting());
   }

   public void setSamplerClock(boolean samplerClock) {

      putBoolean("sampler_clock", samplerClock);
   }

   public boolean getPlayerApHp() {

      return getBoolean("player_ap_hp", false);
   }

   public int getPlayerApAgc() {

      // -1 when unset. The dump renders it with VolumeSettings.prefDesc, passing false where the
      // sampler line passes true.
      return getInt("player_ap_agc", -1);
   }

   public void setPlayerApAgc(int playerApAgc) {

      putInt("player_ap_agc", playerApAgc);
   }

   public float getSpeakerGain() {

      return getFloat("speaker_gain", 1.0f);
   }

   public void setSpeakerGain(float speakerGain) {

      putFloat("speaker_gain", speakerGain);
   }

   /**
    * There is no setter in this class; returns -1 unless stored, and it is not part of
    * dumpAdvancedConfig.
    */
   public int getPlayerApNs() {

      return getInt("player_ap_ns", -1);
   }

   public int getObfuscationPolicy() {

      return getInt("obfuscation_policy", 0);
   }

   public void setObfuscationPolicy(int obfuscationPolicy) {

      putInt("obfuscation_policy", obfuscationPolicy);
   }

   public boolean getUseBluetoothAudioDevice() {

      // Defaults to true. Its key is not in resetDefaultSettings, so a stored value survives that
      // reset.
      return getBoolean("bluetooth_audio_device_support", true);
   }

   public void setUseBluetoothAudioDevice(boolean useBluetoothAudioDevice) {

      putBoolean("bluetooth_audio_device_support", useBluetoothAudioDevice);
   }

   public boolean getBluetoothReInitStreamsOnSCOChanges() {

      // The default comes from DeviceAdaptation whenever the key is absent.
      return getBoolean("bluetooth_re_init_streams_on_sco_changes", DeviceAdaptation.getDefaulBluetoothReInitStreamsOnSCOChanges());
   }

   public void setBluetoothReInitStreamsOnSCOChanges(boolean bluetoothReInitStreamsOnSCOChanges) {

      putBoolean("bluetooth_re_init_streams_on_sco_changes", bluetoothReInitStreamsOnSCOChanges);
   }

   public boolean getUseDetailedLog() {

      // Constants.FORCE_DETAILED_LOG_ENABLED overrides the stored flag: while it is true, this
      // returns true whatever setUseDetailedLog stored.
      return (Constants.FORCE_DETAILED_LOG_ENABLED || getBoolean("detailed_log", false));
   }

   public void setUseDetailedLog(boolean useDetailedLog) {

      // Changes only the stored flag, which has an effect only while the forcing constant is
      // false.
      putBoolean("detailed_log", useDetailedLog);
   }
}
