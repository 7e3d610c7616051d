/*
 * Gathers the app's fixed settings in one class with no logic: feature flags, thresholds for the
 * rate-app and audio-troubleshooting prompts, preference key strings, push message field names,
 * remote API context names, deep-link authorities and parameters, and numeric codes for call
 * quality, codecs and audio processing. Callers read the fields directly. Final fields with
 * constant initializers are compile-time constants that javac copies into each reading class, so
 * changing one means rebuilding those classes. The non-final public statics are single shared
 * values that any code can reassign while the app runs.
 */
package it.rentaria.mtalk.config;

import it.rentaria.commons.api.APIEnvironmentBase;

/**
 * Application wide constants
 */
public class Constants {
	// Change it to false when code in production
	public static final boolean BETA_TESTING = false;
	/**
	 * Being a final boolean constant, code guarded by this flag is fixed when the app is compiled;
	 * flipping it has no effect until readers are recompiled.
	 */
	public static final boolean USE_SMS_RETRIEVING_ON_TEST_BED = true;

	// Force developer mode even in release version
	public static boolean FORCE_DEVELOPER_MODE = false;
	/**
	 * Unlike the final flags around them, both FORCE_* fields here are not final, so they can be
	 * switched on at run time and every reader sees the change.
	 */
	public static boolean FORCE_DETAILED_LOG_ENABLED = false;

	// Force always review rate dialog
	public final static boolean RATE_APP_FORCE_ALWAYS = false;

	/**
	 * A final false constant lets javac drop the branches it guards entirely, so enabling it needs
	 * a rebuild of the classes that test it.
	 */
	public final static boolean FAKE_PROVISIONING_MODE = false;

	// Force mobile-only login (for developing tests)
	public final static boolean FORCE_MOBILE_LOGIN = false;

	// Enable smart features for all users (to be sure that users without
	// activated services (as smart number) can see related in-app info views
	public static boolean FORCE_SMART_FEATURES_ENABLED = false;

	// Enable PersistentData recording inspection tests
	public final static boolean PERSISTENT_DATA_DISABLE_REMOTE_STORAGE = false;

	// Set it to true to show visually all user lifecycle event
	public final static boolean DEBUG_ACTIVITY_LIFECYCLE = false;

	/**
	 * Audio effect settings
	 */
	public static int AUDIO_EFFECT_PRIORITY = 100;

	/**
	 * Rate application thresholds
	 */
	public static int RATE_APP_MIN_DURATION_SEC = 10;
	/**
	 * CALL_QUALITY_GOOD is declared further down but is a compile-time constant reached through a
	 * qualified name, so this reads 5 rather than a default 0, giving 5 - 1 = 4, the same value as
	 * CALL_QUALITY_MEDIUM.
	 */
	public static int RATE_APP_MIN_AVG_QUALITY_LEVEL = Constants.CALL_QUALITY_GOOD - 1;
	public static int RATE_APP_STATISTICAL_RATIO = 3;// Show the rate app dialog once every X
														// times
	public static int RATE_APP_DIALOG_DELAY_MS = 1000;

	/**
	 * Audio troubleshooting thresholds
	 */
	public final static boolean AUDIO_TROUBLESHOOTING_FORCE_ALWAYS = false;

	/**
	 * Paired with the quality ceiling below, this is a minimum call length in seconds, half the
	 * rate-app minimum of 10.
	 */
	public static int AUDIO_TROUBLESHOOTING_MIN_DURATION_SEC = 5;
	/**
	 * Resolves to 2 on the 0 to 6 quality scale defined below, so only the two lowest non-unknown
	 * levels (CRITICAL 1 and VERY_LOW 2) are at or under it.
	 */
	public static int AUDIO_TROUBLESHOOTING_MAX_AVG_QUALITY_LEVEL = Constants.CALL_QUALITY_VERY_LOW;

	/**
	 * SIP log levels
	 */

	public final static int DEFAULT_SIP_LOG_LEVEL = 3;
	/**
	 * Only two SIP log levels are defined, and the extended one is numerically higher than the
	 * default, 5 against 3.
	 */
	public final static int EXTENDED_SIP_LOG_LEVEL = 5;

    /**
     * Module-wide default API Environment
     */
    public static APIEnvironmentBase.Environment DEFAULT_API_ENVIRONMENT = APIEnvironmentBase.Environment.PROD;

	/**
	 * Preference constants
	 */
	// Local preferences
	final static String USER_PREF = "user";
    /**
     * These keys have no access modifier, so only classes in this config package can read them;
     * each string is the lookup key itself, so editing one means a value saved under the old text
     * is no longer found.
     */
    final static String PASSWORD_PREF = "password";
    final static String FAVOURITES_PREF = "favourites";
	final static String USER_CONFIG_PREF = "user_config";
	/**
	 * Both formats hold one %s placeholder; with the argument abc the new form gives
	 * uri_prefs_new_abc and the old form gives uri_prefs_abc, so the two never share a key.
	 */
	final static String URI_PREFS_PREF_FORMAT_NEW = "uri_prefs_new_%s";
	final static String URI_PREFS_PREF_FORMAT_OLD = "uri_prefs_%s";
	final static String OUTGOING_CALL_URI_PREF = "outgoing_call_uri";
    final static String RECEIVED_PUSHES_PREF = "received_pushes";
    final static String PUSH_TOKEN_PREF = "push_token_live";
    final static String PUSH_TOKEN_VERSION_CODE_PREF = "push_token_version_code";
	/**
	 * Key strings need not match their field names (here unique_v2); lookups depend only on the
	 * exact string.
	 */
	final static String DEVICE_ID_PREF = "unique_v2";
	/**
	 * Public, unlike the keys around it, and built the same way as the URI formats: the argument x
	 * yields mtalk_x.
	 */
	public static final String JSON_OBJECT_MTALK_DATA_FORMAT = "mtalk_%s";

	final static String PREFS_NAME = "MNET_TALK_PREFS";

	final static String API_ENVIRONMENT_PREF = "api_environment";
	final static String LAST_SESSION_GUID_PREF = "last_session_guid";
	final static String LAST_TOKEN_UPLOAD_TIMESTAMP_PREF = "last_token_upload_timestamp";
	final static String LAST_OFFLINE_TIMESTAMP_PREF = "last_offline_timestamp";

    final static String NATIVE_CONTACTS_HIGHER_LAST_MODIFIED_TIMESTAMP_PREF = "native_contacts_higher_last_modified_timestamp2";
    final static String NATIVE_CONTACTS_LOWER_LAST_MODIFIED_TIMESTAMP_PREF = "native_contacts_lower_last_modified_timestamp2";
    final static String NATIVE_CONTACTS_LAST_COUNT_PREF = "native_contacts_last_count";
    final static String NATIVE_CONTACTS_LONG_SYNC_COMPLETED_PREF = "native_contacts_long_sync_completed";
    final static String PHONEBOOK_INTEGRATION_PREF = "phonebook_integration";
	final static String MIC_GAIN_PREF = "mic_gain";
    final static String SPEAKER_GAIN_PREF = "speaker_gain";
	final static String KEYPAD_TONES_POLICY_PREF = "keypad_tones_policy";
	final static String FACE_DOWN_DETECTION_PREF = "face_down_detection";
    final static String POWER_KEY_DETECTION_PREF = "powe_key_detection";
    final static String SYSTEM_NAME_SERVERS_PREF = "system_name_servers";
    final static String LAST_DASHBOARD_OPENING_TIMESTAMP_PREF = "last_dashboard_opening_timestamp";
	final static String HOME_TAB_PREF = "default_tab";
    final static String LAST_DIALED_NUMBER_PREF = "last_dialed_number";
	final static String NOTIFY_BLOCKED_CALLS_PREF = "notify_blocked_calls";

	final static String PLAYER_STREAM_TYPE_PREF = "player_stream_type";
	final static String USE_PLAYOUT_BUFFER_PREF = "use_playout_buffer";
	final static String SAMPLER_AP_AEC_PREF = "sampler_ap_aec2";
	final static String SAMPLER_AP_AGC_PREF = "sampler_ap_agc";
	final static String SAMPLER_AP_HP_PREF = "sampler_ap_hp";
	final static String SAMPLER_AP_NS_PREF = "sampler_ap_ns";
	final static String SAMPLER_CLOCK_PREF = "sampler_clock";
	final static String PLAYER_AP_AGC_PREF = "player_ap_agc";
	final static String PLAYER_AP_HP_PREF = "player_ap_hp";
	final static String PLAYER_AP_NS_PREF = "player_ap_ns";
	final static String ASK_FOR_RATE_APP_PREF = "ask_for_rate";
	final static String ASK_FOR_AUDIO_TROUBLESHOOTING_PREF = "ask_for_audio_troubleshooting";
	static final String LAST_ACCESS_TOKEN_PREF = "last_access_token";
	static final String LAST_REFRESH_TOKEN_PREF = "last_refresh_token";
	final static String LAST_ACCESS_TOKEN_EXPIRE_TIME_PREF = "last_access_token_expire_timer";
	final static String LAST_BALANCE_UPDATE_TIMESTAMP_PREF = "last_balance_update_timestamp";
	final static String LAST_USER_REFRESH_TIMESTAMP_PREF = "last_user_refresh_timestamp";
	final static String BALANCE_INFO_PREF = "balance_info";
	final static String PHONABLE_CONTACTS_COUNTER_PREF = "phonable_contacts_counter";
	final static String CALL_LOG_PREFS = "call_log";
	final static String FIRST_LAUNCH_TIMESTAMP_PREF = "first_launch_timestamp";
	final static String FIRST_INSTALL_VERSION_CODE_PREF = "first_install_version_code";
	public final static String NATIVE_LIB_IP_TELEPHONY = "iptelephony";
	public final static String NATIVE_LIB_DEVICE_FEATURES = "devicefeatures";
	final static String ASK_FOR_IGNORING_BATTERY_OPTS_PREF = "askForBatteryOptmizations";
	final static String ASK_FOR_NOTIFICATIONS_ENABLED_PREF = "askForNotificationsEnabled";
	public final static String NAME_SERVER_1_IPv4 = "203.0.113.1";
	public final static String NAME_SERVER_2_IPv4 = "203.0.113.2";
	final static String INCOMING_CALL_SHOW_FULLSCREEN_NOTIFICATION_PREF = "incoming_call_show_fullscreen_notification";
	final static String INCOMING_CALL_DISABLE_DRAGGING_PREF = "incoming_call_disable_dragging";
	final static String SIP_USE_RFC2833_PREF = "use_rfc2833";
	final static String LEGACY_PROVISIONED_USER_PREF = "PROVISIONED_USER";
	final static String MIGRATED_BY_LEGACY_VERSION_PREF = "migrated_by_legacy_version";
	final static String MNET_LANDLINES_PREF = "mnet_landlines";
	final static String LAST_FREE_NUMBERS_URIS_PREF = "last_free_numbers_uris";
	final static String LAST_SMART_NUMBERS_URIS_PREF = "last_smart_numbers_uris";
	final static String IS_PRIVATE_USER_PREF = "is_private_user";
	final static String SHOW_IMPORT_BLACKLIST_DETAILS_PREF = "show_import_blacklist_details";
	final static String BLACKLIST_JSON_PREF = "blacklist_json";
	public final static String AUDIO_EFFECT_AEC = "EFFECT_TYPE_AEC";
	public final static String AUDIO_EFFECT_NS = "EFFECT_TYPE_NS";
	public final static String AUDIO_EFFECT_AGC = "EFFECT_TYPE_AGC";
	public final static String AUDIO_EFFECT_NULL = "EFFECT_TYPE_NULL";
	final static String LAST_STREAM_VOLUME_PREF = "last_stream_volume";
	final static String ENABLING_URI_PREF = "enabling_uris";
	final static String BLUETOOTH_AUDIO_DEVICE_SUPPORT_PREF = "bluetooth_audio_device_support";
	final static String BLUETOOTH_RE_INIT_STREAMS_ON_SCO_CHANGES_PREF = "bluetooth_re_init_streams_on_sco_changes";
	final static String INTERNAL_MARKETING_CONSENT_VIEW_SHOWN_PREF = "internal_marketing_consent_view_shown";
	final static String EXTERNAL_MARKETING_CONSENT_VIEW_SHOWN_PREF = "external_marketing_consent_view_shown";
	final static String SERVICE_CONDITION_OVERALL_CONSENT_VIEW_SHOWN_PREF = "service_condition_overall_consent_view_shown";
	final static String SERVICE_CONDITION_SPECIFIC_CONSENT_VIEW_SHOWN_PREF = "service_condition_specific_consent_view_shown";
	final static String POWER_SAVE_MODE_ACTIVATED_PREF = "power_save_mode_activated";
	public final static String PREFIX_ANONYMOUS_ON = "#31#";
	public final static String PREFIX_ANONYMOUS_OFF = "*31#";
	public final static String TONE_PREF_DEFAULT = "DEFAULT";
	public final static String TONE_PREF_SILENCE = "SILENCE";
	final static String CDR_TUTORIAL_SHOWN_PREF = "cdr_tutorial_shown";
	final static String PROVISIONING_STATUS_PREF = "provisioning_status";
	final static String PROVISIONING_EMAIL_SOURCE_PREF = "provisioning_email_source";
	final static String BLOCK_ANONYMOUS_CALLER_PREF = "block_anonymous_caller";
	final static String BLOCK_ANONYMOUS_CALLER_BACKUP_PREF = "block_anonymous_caller_backup";
    final static String BLOCK_UNKNOWN_CALLER_PREF = "block_unknown_caller";
	final static String USER_INVALIDATED_REASON_PREF = "user_invalidated_reason";
	final static String KEEP_SCREEN_ON_IN_CALL_PREF = "keep_screen_on_in_call";
	final static String VIBRATION_ON_INCOMING_CALL_PREF = "vibration_on_incoming_call";
	final static String MUNICIPALITY_PREF = "municipality";
    final static String PROVINCE_PREF = "provincia";
    final static String ADDRESS_PREF = "address";
    final static String POSTCODE_PREF = "postcode";
    final static String NAME_PREF = "name";
    final static String SURNAME_PREF = "surname";
    final static String EMAIL_PREF = "email";
    final static String BUSINESS_NAME_PREF = "business_name";
    final static String VAT_NUMBER_PREF = "vat_number";
    final static String TAX_CODE_PREF = "tax_code";
	final static String PROVISIONING_TYPE_PREF = "provisioning_type";
	final static String PROVISIONING_EMAIL_PREF = "provisioning_email";
	final static String PROVISIONING_MOBILE_PREF = "provisioning_mobile";
	final static String ISTAT_CODE_PREF = "istat_code";
	final static String SHOW_TEST_CALL_SHORTCUT_PREF = "show_test_call_shortcut";
	final static String TEST_CALL_PLACED_PREF = "test_call_placed";
	final static String EMAIL_VALIDATION_CHECKED_PREF = "email_validation_checked";
	final static String PERSISTENT_DATA_PREF = "persistent_data_pref";
	final static String DETAILED_LOG_PREF = "detailed_log";
	final static String OBFUSCATION_POLICY_PREF = "obfuscation_policy";
	public static final String PERSONAL_DATA_ACCEPTED_PREF = "personalDataAccepted";

    /* Push message keys */
    public final static String PUSH_MESSAGE_KEY_CALLER = "caller";
    /**
     * All push keys are public so code outside this package can read fields of an incoming message
     * by the same names.
     */
    public final static String PUSH_MESSAGE_KEY_EVENT_ID = "event_id";
    public final static String PUSH_MESSAGE_KEY_CALL_ID = "call_id";
    public final static String PUSH_MESSAGE_KEY_PROXY_FQDN = "proxy_fqdn";
    public final static String PUSH_MESSAGE_KEY_PROXY_IPV4 = "proxy_ipv4";
    public final static String PUSH_MESSAGE_KEY_PROXY_IPV6 = "proxy_ipv6";
    public final static String PUSH_MESSAGE_KEY_PROXY_PORT = "proxy_port";
    public final static String PUSH_MESSAGE_KEY_CAUSE = "cause";
    public final static String PUSH_MESSAGE_SESSION_ID = "session_id";
    public final static String PUSH_MESSAGE_KEY_TIMESTAMP = "timestamp";
    public final static String PUSH_MESSAGE_KEY_PROXY_TRANSPORT = "proxy_transport";
	public final static String PUSH_MESSAGE_ACTION0 = "action0";

	/*
	 * Example: proxy_port : "5060", "call_id" : "C57026C3A...", "timestamp" : "1529504820",
	 * "proxy_transport" : "udp"
	 */

	/*
	 * Remote constants
	 */
	public static final String API_CONTEXT_VALIDATE_EMAIL = "mtalk.validate-email.app";
	/**
	 * Every context name shares the mtalk. prefix and the .app suffix, and API_VALUE_APPLICATION
	 * is that same prefix without the dot.
	 */
	public static final String API_CONTEXT_ADD_PHONE = "mtalk.add-phone.app";
	public static final String API_CONTEXT_CLEAN_PASSWORD = "mtalk.clean-password.app";
	public static final String API_VALUE_APPLICATION = "mtalk";
	public static final String API_CONTEXT_CREATE_USER = "mtalk.create-user.app";
	public static final String API_CONTEXT_LOGIN = "mtalk.login.app";

	/**
	 * Another final false constant, so any forwarding it guards is left out at compile time.
	 */
	public final static boolean ENABLE_LOG_CRASHLYTICS_FORWARDING = false;

	/**
	 * Three authority names (short, English, Italian) stand for the same call action, matching the
	 * three number parameter names declared below.
	 */
	public static final String URL_SCHEME_MTALK_AUTHORITY_CALL_SHORT = "c";
	public static final String URL_SCHEME_MTALK_AUTHORITY_CALL_EN = "call";
	public static final String URL_SCHEME_MTALK_AUTHORITY_CALL_IT = "chiama";
	public static final String URL_SCHEME_MTALK_AUTHORITY_PING_DEVICE = "pingdevice";
	public static final String URL_SCHEME_MTALK_PARAM_URL = "url";

	/**
	 * NOTE For call authority, we provide three parameter names: short (n) for
	 * brevity, EN (number) for english, IT (numero) for Italian
	 */
	public static final String URL_SCHEME_MTALK_PARAM_NUMBER_SHORT = "n";
	public static final String URL_SCHEME_MTALK_PARAM_NUMBER_EN = "number";
	public static final String URL_SCHEME_MTALK_PARAM_NUMBER_IT = "numero";
	public static final String URL_SCHEME_MTALK_PARAM_SHOW_NOTIFICATION = "showNotification";

	public static final String HEX_COLOR_MTALK_RED_DARK = "#B72B00";
	public static final String PUSH_MESSAGE_RECIPIENT_URI = "recipient_uri";

	public final static String ANONYMOUS_NUMBER = "anonymous";
	public final static String TEST_CALL_NUMBER = "5000001";
	public final static String COUNTRY_ITALY = "Italy";

	// Push token timings
	public static final int PUSH_TOKEN_UPLOAD_LIFETIME_MS = 60 * 60000;
	/**
	 * 5 * 60000 = 300000 ms, five minutes, against 60 * 60000 = 3600000 ms, one hour, for the
	 * upload lifetime above; both products stay well within int range.
	 */
	public static final int PUSH_TOKEN_OFFLINE_EVENT_HYSTERESIS_MS = 5 * 60000;

	public final static float BTN_SLIDE_PAD = 0.66f;

	/**
	 * SMART is a leading substring of every other SMART* pool name here, so a prefix test against
	 * it also matches SMARTPN and SMARTPRO1 to 3; only an exact comparison tells them apart.
	 */
	public final static String LANDLINE_POOL_SMART = "SMART";
	public final static String LANDLINE_POOL_SMART_BUSINESS_PREFIX = "SMARTPN";
	public final static String LANDLINE_POOL_SMART_PRO_1 = "SMARTPRO1";
	public final static String LANDLINE_POOL_SMART_PRO_2 = "SMARTPRO2";
	public final static String LANDLINE_POOL_SMART_PRO_3 = "SMARTPRO3";
	public final static String LANDLINE_POOL_FREE = "FREE";
	public final static boolean SHOW_SMART_NUMBER_X_DETAILS = false;

	/**
	 * Held as text, so comparing it with another build number must parse it first; as strings, 372
	 * sorts before 40.
	 */
	public static final String BUILD_NUMBER = "372";

	// Possible values of call quality
	public static final int CALL_QUALITY_UNKNOWN = 0;
	/**
	 * Levels rise with quality from 0 to 6, and the rate-app and troubleshooting thresholds above
	 * compare against this order, so renumbering them shifts those thresholds too.
	 */
	public static final int CALL_QUALITY_CRITICAL = 1;
	public static final int CALL_QUALITY_VERY_LOW = 2;
	public static final int CALL_QUALITY_LOW = 3;
	public static final int CALL_QUALITY_MEDIUM = 4;
	public static final int CALL_QUALITY_GOOD = 5;
	public static final int CALL_QUALITY_HIGH = 6;

	// Codec payload types
	public static final int CODEC_PT_ULAW = 0;
	public static final int CODEC_PT_ALAW = 8;
	public static final int CODEC_PT_GSM = 13;
	public static final int CODEC_PT_G729 = 18;

	/**
	 * Negative values select a mode (native processing or off), while 0 to 3 are rising
	 * suppression strengths, and the default is the weakest of them.
	 */
	public final static int NS_NATIVE = -2;
	public final static int NS_DISABLED = -1;
	public final static int NS_LOW = 0;
	public final static int NS_MODERATE = 1;
	public final static int NS_HIGH = 2;
	public final static int NS_VERY_HIGH = 3;
	public final static int NS_DEFAULT_LEVEL = NS_LOW;

	/**
	 * Same scheme as noise suppression: -2 and -1 are the native and off modes, and the two
	 * non-negative values choose the app's own echo handling.
	 */
	public final static int AEC_NATIVE = -2;
	public final static int AEC_DISABLED = -1;
	public final static int AEC_MTALK_ECHO_CANCEL = 0;
	public final static int AEC_MTALK_ECHO_CONTROL_CNG = 1;

	/**
	 * Three negative mode codes sit apart from the 0 to 31 level range, so any value from 0 upward
	 * is read as a level.
	 */
	public final static int AGC_NATIVE = -2;
	public final static int AGC_ABSOLUTE_GAIN = -3;
	public final static int AGC_DISABLED = -1;
	public final static int AGC_MAX = 31;
	public final static int AGC_MIN = 0;
	/**
	 * Integer division gives 0 + (31 - 0) / 5 = 31 / 5 = 6, about a fifth of the range.
	 */
	public final static int AGC_DEFAULT_LEVEL = AGC_MIN + (AGC_MAX - AGC_MIN) / 5;

	/**
	 * Gain is a factor where 1.0 leaves the level as it is, with the allowed range running from
	 * 0.1 up to 5.0.
	 */
	public final static float GAIN_LEVEL_UNCHANGED = 1.0f;
	public final static float GAIN_LEVEL_MAX = 5.0f;
	public final static float GAIN_LEVEL_MIN = 0.1f;

	/**
	 * One tick per second, 1000 ms.
	 */
	public final static long CALL_TIME_TICK_INTERVAL_MS = 1000;

	/**
	 * Three distinct states for the rate-app prompt: still ask, already voted, or stop asking.
	 */
	public final static int ASK_FOR_RATE_APP_VALUE_ASK = 0;
	public final static int ASK_FOR_RATE_APP_VALUE_VOTED = 1;
	public final static int ASK_FOR_RATE_APP_VALUE_DONT_ASK = 2;
}
