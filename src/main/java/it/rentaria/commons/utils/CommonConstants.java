/*
 * Holds the shared string and number constants for the program: request parameter names, JSON
 * object keys, JSON values and a few integer codes. Every field is public static final with a
 * literal initialiser, so each is a compile-time constant that the Java compiler copies into any
 * class that reads it. Changing a value here takes effect elsewhere only after those classes are
 * recompiled too. There are no methods, no instance state and no order of calls. Many strings
 * repeat across groups, so a string seen at runtime cannot show which constant produced it.
 */
package it.rentaria.commons.utils;

@SuppressWarnings("unused")
public class CommonConstants {

    /**
     * Request parameter names. Each is matched by exact, case-sensitive text, and several differ
     * from their constant names, such as TAX_CODE, VAT_NUMBER and APP_VERSION. Callers should
     * therefore reference the constant rather than spell the wire name from the field name.
     */
    public static final String API_PARAM_GUID = "guid";
    public static final String API_PARAM_NAME = "name";
    public static final String API_PARAM_PASSWORD = "password";
    public static final String API_PARAM_LATEST_CONTRACT = "latest_contract";
    public static final String API_PARAM_FACEBOOK_TOKEN = "facebook_token";
    public static final String API_PARAM_GOOGLE_TOKEN = "google_token";
    public static final String API_PARAM_APPLICATION = "application";
    public static final String API_PARAM_LYBER_ID = "lyber_id";
    public static final String API_PARAM_FIRST_NAME = "first_name";
    public static final String API_PARAM_LAST_NAME = "last_name";
    public static final String API_PARAM_EMAIL = "email";
    public static final String API_PARAM_MOBILE = "mobile";
    public static final String API_PARAM_LYBER_USER = "lyber_user";
    public static final String API_PARAM_DEVICE_ID = "device_id";
    /**
     * Same text as JSON_OBJECT_DIVERT_RINGING_TIME. The two are separate fields, so editing one
     * leaves the other unchanged.
     */
    public static final String API_PARAM_RINGING_TIME = "ringing_time";
    public static final String API_PARAM_ACTIVE = "active";
    public static final String API_PARAM_FORCE_LOGIN = "force_login";

    /**
     * Written with no underscore, unlike most names in this group. The literal must stay exactly
     * as is to be matched.
     */
    public static final String API_PARAM_NOABUSE = "noabuse";
    public static final String API_PARAM_OPERATOR = "operator";
    public static final String API_PARAM_TAKEBACK_DTMF = "takeback_dtmf";
    public static final String API_PARAM_CALL_ID = "call_id";
    public static final String API_PARAM_CLI = "cli";
    public static final String API_PARAM_SHOW_CLI = "show_cli";
    public static final String API_PARAM_DRYRUN = "dryrun";
    public static final String API_PARAM_ADDRESS = "address";
    public static final String API_PARAM_COUNTRY = "country";
    public static final String API_PARAM_ENV = "env";
    public static final String API_PARAM_FROM_DATE = "from_date";
    public static final String API_PARAM_EVENT_ID = "event_id";
    public static final String API_PARAM_DEST = "dest";
    public static final String API_PARAM_INSTALL_DATE = "install_date";
    public static final String API_PARAM_LANG = "lang";
    public static final String API_PARAM_HW_MODEL = "hw_model";
    public static final String API_PARAM_CONTEXT = "context";
    public static final String API_PARAM_ISO_CC_LOCALE = "iso_cc_locale";
    /**
     * Also joined with no separator, so "android_otp" would not match this name.
     */
    public static final String API_PARAM_ANDROID_OTP = "androidotp";
    /**
     * The wire name is the bare word "version". The operating system version uses its own name,
     * "os_version", two constants below, so the two never collide.
     */
    public static final String API_PARAM_APP_VERSION = "version";
    public static final String API_PARAM_OS_VERSION = "os_version";
    public static final String API_PARAM_VOICE = "voice";
    public static final String API_PARAM_TO = "to";
    public static final String API_PARAM_TEXT = "text";
    /**
     * The text and action names are indexed 0 to 2 and each is written out by hand. An index of 3
     * would need new constants, since nothing here builds these names from a number.
     */
    public static final String API_PARAM_TEXT_0 = "text0";
    public static final String API_PARAM_TEXT_1 = "text1";
    public static final String API_PARAM_TEXT_2 = "text2";
    public static final String API_PARAM_ACTION_0 = "action0";
    public static final String API_PARAM_ACTION_1 = "action1";
    public static final String API_PARAM_ACTION_2 = "action2";
    public static final String API_PARAM_SENDER = "sender";
    public static final String API_PARAM_FREESMS = "freesms";
    public static final String API_PARAM_RESEND = "resend";
    /**
     * These divert names share their exact text with JSON_OBJECT_DIVERT_UNCONDITIONED, BUSY,
     * NO_ANSWER, NUMBER and VOICEMAIL in the JSON group, and API_PARAM_NON_REGISTRATO matches
     * JSON_OBJECT_DIVERT_UNREGISTERED.
     */
    public static final String API_PARAM_INCONDIZIONATO = "incondizionato";
    public static final String API_PARAM_OCCUPATO = "occupato";
    public static final String API_PARAM_NON_RISPOSTO = "non_risposto";
    public static final String API_PARAM_NUMERO = "numero";
    public static final String API_PARAM_SEGRETERIA = "segreteria";
    public static final String API_PARAM_CLIENT_ID = "client_id";
    public static final String API_PARAM_CLIENT_SECRET = "client_secret";
    public static final String API_PARAM_SCOPE = "scope";
    public static final String API_PARAM_REDIRECT_URI = "redirect_uri";
    public static final String API_PARAM_CODE = "code";
    /**
     * The wire name is "cf", the same as JSON_OBJECT_TAX_CODE. JSON_OBJECT_FISCAL_CODE and
     * API_PARAM_OWNER_FISCAL_CODE use different spellings and are distinct names.
     */
    public static final String API_PARAM_TAX_CODE = "cf";
    public static final String API_PARAM_FINGERPRINT = "fingerprint";
    /**
     * "prefix" and API_PARAM_PREFISSO ("prefisso") are two distinct names. JSON_OBJECT_PREFIX uses
     * the second spelling, not this one.
     */
    public static final String API_PARAM_PREFIX = "prefix";
    public static final String API_PARAM_SELFIE = "selfie";
    public static final String API_PARAM_PROTOCOL_VERSION = "protocol_version";
    public static final String API_PARAM_OS = "os";
    public static final String API_PARAM_CONTACT = "contact";
    public static final String API_PARAM_URI = "uri";
    public static final String API_PARAM_TYPE = "type";
    public static final String API_PARAM_MEDIAFILE = "mediafile";
    public static final String API_PARAM_TITLE = "title";
    public static final String API_PARAM_MAXNUM = "maxnum";
    public static final String API_PARAM_PROMO = "promo";
    public static final String API_PARAM_CALL = "call";
    public static final String API_PARAM_SILENCED = "silenced";
    public static final String API_PARAM_FB_PUSH_CARD = "fb_push_card";
    public static final String API_PARAM_SOURCE = "source";
    /**
     * The four consent names use hyphens rather than underscores. They must be matched with the
     * hyphens included.
     */
    public static final String API_PARAM_CONSENT_LYBER_EARLY_SOCIAL = "lyber-early-social";
    public static final String API_PARAM_CONSENT_LYBER_EARLY_PROMO = "lyber-early-promo";
    public static final String API_PARAM_CONSENT_MTALK_SOCIAL = "mtalk-social";
    public static final String API_PARAM_CONSENT_MTALK_PROMO = "mtalk-promo";
    public static final String API_PARAM_ACCOUNT_TYPE = "account_type";
    public static final String API_PARAM_OWNER_FIRST_NAME = "owner_first_name";
    public static final String API_PARAM_OWNER_LAST_NAME = "owner_last_name";
    public static final String API_PARAM_OWNER_FISCAL_CODE = "owner_fiscal_code";
    /**
     * The wire name is "pi", the same text as JSON_OBJECT_VAT_NUMBER.
     */
    public static final String API_PARAM_VAT_NUMBER = "pi";
    public static final String API_PARAM_OWNER_COUNTRY = "owner_country";
    public static final String API_PARAM_URI_CUSTOMIZATION = "uri_customization";
    public static final String API_PARAM_OLD_TOKEN = "old_token";
    public static final String API_PARAM_PRODUCT_TYPE = "product_type";
    public static final String API_PARAM_DOC_FRONT = "doc_front";
    public static final String API_PARAM_DOC_BACK = "doc_back";
    /**
     * The request name is "business_name", but JSON_OBJECT_BUSINESS_NAME is "azienda". A value
     * sent under this name is not found under the JSON key of the same constant suffix.
     */
    public static final String API_PARAM_BUSINESS_NAME = "business_name";
    /**
     * "codice_istat" and API_PARAM_ISTAT_CODE ("istat_code") are different strings. The JSON group
     * also defines both forms.
     */
    public static final String API_PARAM_CODICE_ISTAT = "codice_istat";
    /**
     * "postcode" and API_PARAM_CAP ("cap") are both defined, here and in the JSON group, as two
     * separate names.
     */
    public static final String API_PARAM_POSTCODE = "postcode";
    public static final String API_PARAM_VALUE = "value";
    /**
     * The wire name is shortened to "adv".
     */
    public static final String API_PARAM_ADVERTISING = "adv";
    public static final String API_PARAM_CAP = "cap";
    public static final String API_PARAM_COMUNE = "comune";
    public static final String API_PARAM_CONTRATTO = "contratto";
    public static final String API_PARAM_ISTAT_CODE = "istat_code";
    public static final String API_PARAM_METADATA = "metadata";
    public static final String API_PARAM_NON_REGISTRATO = "non_registrato";
    public static final String API_PARAM_PHONE = "phone";
    public static final String API_PARAM_PREFISSO = "prefisso";
    public static final String API_PARAM_PROVIDER = "provider";
    public static final String API_PARAM_PROVINCIA = "provincia";
    public static final String API_PARAM_RECEIVED = "received";
    /**
     * Same text as JSON_OBJECT_RESULT.
     */
    public static final String API_PARAM_RESULT = "result";
    public static final String API_PARAM_TOKEN = "token";
    public static final String API_PARAM_UNFAIR_TERMS = "unfair_terms";


    /* -------------------------------- JSON ---------------------------------------------------- */
    public static final String COUNTRIES_JSON = "countries.json";

    /**
     * JSON object keys. COUNTRIES_JSON just above names a file, "countries.json", not a key. The
     * country list key is JSON_OBJECT_COUNTRIES.
     */
    public static final String JSON_OBJECT_USERID = "userid";
    public static final String JSON_OBJECT_USERNAME = "username";
    public static final String JSON_OBJECT_TIMESTAMP = "timestamp";
    /**
     * JSON_VALUE_OK and JSON_VALUE_KO in the value group are the two uppercase strings defined for
     * a result.
     */
    public static final String JSON_OBJECT_RESULT = "result";
    public static final String JSON_OBJECT_MESSAGE = "message";
    public static final String JSON_OBJECT_ERROR = "error";
    public static final String JSON_OBJECT_ERRORS = "errors";
    public static final String JSON_OBJECT_CODICE_ISTAT = "codice_istat";
    public static final String JSON_OBJECT_COUNTRIES = "countries";
    public static final String JSON_OBJECT_CODE = "code";
    /**
     * Several keys have English constant names but Italian text, such as PROVINCE here, PLACE
     * below, PREFIX ("prefisso") and LANGUAGE ("lingua"). The text decides what is matched.
     */
    public static final String JSON_OBJECT_PROVINCE = "provincia";
    public static final String JSON_OBJECT_PLACE = "localita";
    public static final String JSON_OBJECT_TIME_RULES = "time_rules";
    public static final String JSON_OBJECT_USER_STATUS = "user_status";
    public static final String JSON_OBJECT_USER_CONFIG = "user_config";
    public static final String JSON_OBJECT_VOICE = "voice";
    public static final String JSON_OBJECT_DOCUMENTS = "documents";
    public static final String JSON_OBJECT_TYPE = "type";
    public static final String JSON_OBJECT_IS_FREE = "is_free";
    public static final String JSON_OBJECT_NUMBERS = "numbers";
    public static final String JSON_OBJECT_PREFIX = "prefisso";
    public static final String JSON_OBJECT_STATUS = "status";
    /**
     * The key is "pi", matching API_PARAM_VAT_NUMBER.
     */
    public static final String JSON_OBJECT_VAT_NUMBER = "pi";
    /**
     * The key is "azienda". JSON_OBJECT_COMPANY has the identical value, so either constant reads
     * the same field.
     */
    public static final String JSON_OBJECT_BUSINESS_NAME = "azienda";
    public static final String JSON_OBJECT_CAP = "cap";
    public static final String JSON_OBJECT_COMUNE = "comune";
    public static final String JSON_OBJECT_ISTAT_CODE = "istat_code";
    public static final String JSON_OBJECT_POSTCODE = "postcode";
    public static final String JSON_OBJECT_LYBER_ID = "lyber_id";
    public static final String JSON_OBJECT_CONTENT_TYPE = "content_type";
    public static final String JSON_OBJECT_URL = "url";
    public static final String JSON_OBJECT_CALLFLOW = "callflow";
    public static final String JSON_OBJECT_START = "start";
    public static final String JSON_OBJECT_END = "end";
    public static final String JSON_OBJECT_IVR_KEY = "ivr_key";
    public static final String JSON_OBJECT_ENV = "env";
    public static final String JSON_OBJECT_CALL_TIMESTAMP = "call_timestamp";
    public static final String JSON_OBJECT_INTERNAL = "internal";
    public static final String JSON_OBJECT_NUMBER = "number";
    public static final String JSON_OBJECT_SOURCE = "source";
    public static final String JSON_OBJECT_SENT = "sent";
    public static final String JSON_OBJECT_DELIVERY_EMAIL = "delivery_email";
    public static final String JSON_OBJECT_LATEST_CONTRACT = "latest_contract";
    public static final String JSON_OBJECT_ACCOUNT_TYPE = "account_type";
    public static final String JSON_OBJECT_ROLES = "roles";
    /**
     * Hyphenated "lyber-roles" is a different key from "roles" on the line above.
     */
    public static final String JSON_OBJECT_LYBER_ROLES = "lyber-roles";
    public static final String JSON_OBJECT_ROLE = "role";
    public static final String JSON_OBJECT_STRATEGY = "strategy";
    public static final String JSON_OBJECT_DELAY = "delay";
    public static final String JSON_OBJECT_TIMEOUT = "timeout";
    public static final String JSON_OBJECT_DETAILS = "details";
    public static final String JSON_OBJECT_NEW_DEVICE = "new_device";
    public static final String JSON_OBJECT_NEW_FAMILY_NAME = "new_family_name";
    public static final String JSON_OBJECT_NEW_GIVEN_NAME = "new_given_name";
    public static final String JSON_OBJECT_NEW_RINGTONE = "new_ringtone";
    public static final String JSON_OBJECT_OLD_DEVICE = "old_device";
    public static final String JSON_OBJECT_OLD_FAMILY_NAME = "old_family_name";
    public static final String JSON_OBJECT_OLD_GIVEN_NAME = "old_given_name";
    public static final String JSON_OBJECT_OLD_RINGTONE = "old_ringtone";
    public static final String JSON_OBJECT_OLD_PREFIX = "old_prefix";
    public static final String JSON_OBJECT_NEW_PREFIX = "new_prefix";
    public static final String JSON_OBJECT_CONTACT_MANIPULATIONS = "contact_manipulations";
    public static final String JSON_OBJECT_PHONE_DEVICE_ID = "phone_device_id";
    public static final String JSON_OBJECT_PHONE_HW_MODEL = "phone_hw_model";
    public static final String JSON_OBJECT_PHONE_LOCALE = "phone_locale";
    public static final String JSON_OBJECT_PHONE_OS = "phone_os";
    public static final String JSON_OBJECT_PHONE_OS_VERSION = "phone_os_version";
    public static final String JSON_OBJECT_INCOMING_CALL_NUMBER = "incomig_number";
    public static final String JSON_OBJECT_TEST_CALL_TYPE = "test_call_type";
    public static final String JSON_OBJECT_LAST_RECALLING_NUMBER = "last_recalling_number";
    public static final String JSON_OBJECT_LAST_RECALLING_DATE = "last_recalling_date";
    public static final String JSON_OBJECT_CONNECTIVITY_TYPE_ON_CREATE = "connectivity_type_on_create";
    public static final String JSON_OBJECT_EMAILS = "emails";
    public static final String JSON_OBJECT_CONSENTS = "consents";
    public static final String JSON_OBJECT_LYBER_USER = "lyber_user";
    public static final String JSON_OBJECT_VOICEMAILS = "voicemails";
    /**
     * The key is "lingua", while the request parameter API_PARAM_LANG is "lang".
     */
    public static final String JSON_OBJECT_LANGUAGE = "lingua";
    /**
     * These three keys start with a capital letter. Java string comparison is case-sensitive, so
     * "testo" would not equal JSON_OBJECT_TESTO.
     */
    public static final String JSON_OBJECT_TESTO = "Testo";
    public static final String JSON_OBJECT_TONO = "Tono";
    public static final String JSON_OBJECT_CONTESTO = "Contesto";
    public static final String JSON_OBJECT_KEY_BINDINGS = "key_bindings";
    public static final String JSON_OBJECT_ENDPOINTS = "endpoints";
    /**
     * The key is "name", identical to JSON_OBJECT_NAME and API_PARAM_NAME.
     */
    public static final String JSON_OBJECT_ENDPOINT_LYBER_ID = "name";
    public static final String JSON_OBJECT_NO_ENDPOINTS = "no_endpoints";
    public static final String JSON_OBJECT_NAZIONALITA = "nazionalita";
    /**
     * "first_name" and "last_name" sit beside the separate keys "lastname", "nome" and "cognome"
     * defined further down. Each is a distinct key.
     */
    public static final String JSON_OBJECT_FIRST_NAME = "first_name";
    public static final String JSON_OBJECT_FISCAL_CODE = "fiscal_code";
    public static final String JSON_OBJECT_DATE = "date";
    public static final String JSON_OBJECT_TOKEN = "token";
    public static final String JSON_OBJECT_PROVIDERS = "providers";
    public static final String JSON_OBJECT_UNFAIR_TERMS = "unfair_terms";
    public static final String JSON_OBJECT_UPDATE_DATE = "update_date";
    public static final String JSON_OBJECT_LAST_NAME = "last_name";
    public static final String JSON_OBJECT_PHONES = "phones";
    public static final String JSON_OBJECT_NAME = "name";
    public static final String JSON_OBJECT_ACCOUNT = "account";
    public static final String JSON_OBJECT_ACCOUNT_STATUS = "account_status";
    public static final String JSON_OBJECT_CREATION_DATE = "creation_date";
    public static final String JSON_OBJECT_ACCOUNT_START_DATE = "account_start_date";
    public static final String JSON_OBJECT_ACCOUNT_END_DATE = "account_end_date";
    public static final String JSON_OBJECT_BALANCE = "balance";
    public static final String JSON_OBJECT_OWNER = "owner";
    public static final String JSON_OBJECT_NAZIONE_IVA = "nazione_iva";
    public static final String JSON_OBJECT_COGNOME = "cognome";
    public static final String JSON_OBJECT_AUTH_CODE = "auth_code";
    /**
     * A format template rather than a key. For example,
     * String.format(JSON_OBJECT_AUTH_CODE_FORMAT, "sms") gives "auth_code_sms".
     */
    public static final String JSON_OBJECT_AUTH_CODE_FORMAT = "auth_code_%s";
    public static final String JSON_OBJECT_CLI = "cli";
    public static final String JSON_OBJECT_SHOW_CLI = "show_cli";
    public static final String JSON_OBJECT_IVR = "ivr";
    public static final String JSON_OBJECT_MISSED_CALL_TIMESTAMP = "missed_call_timestamp";
    public static final String JSON_OBJECT_IN_CALL_TIMESTAMP = "in_call_timestamp";
    /**
     * The only camelCase key in the group. It must keep the capital C to match.
     */
    public static final String JSON_OBJECT_SPID_CODE = "spidCode";
    public static final String JSON_OBJECT_ANNOUNCE = "announce";
    public static final String JSON_OBJECT_DURATION = "duration";
    /**
     * "duration2" is its own key, separate from "duration" above and "duration_seconds" below.
     */
    public static final String JSON_OBJECT_DURATION2 = "duration2";
    public static final String JSON_OBJECT_DATA = "data";
    public static final String JSON_OBJECT_GUI_DATA = "gui_data";
    public static final String JSON_OBJECT_MNET = "mnet";
    /**
     * A template like AUTH_CODE_FORMAT. For example, String.format(JSON_OBJECT_MNET_DATA_FORMAT,
     * "call") gives "mnet_call", the same text as JSON_OBJECT_MNET_CALL.
     */
    public static final String JSON_OBJECT_MNET_DATA_FORMAT = "mnet_%s";
    public static final String JSON_OBJECT_TITLE = "title";
    public static final String JSON_OBJECT_VALIDATION = "validation";
    public static final String JSON_OBJECT_SCOPE = "scope";
    public static final String JSON_OBJECT_USERS = "users";
    public static final String JSON_OBJECT_ACTIVITY = "activity";
    public static final String JSON_OBJECT_START_DATE = "start_date";
    public static final String JSON_OBJECT_END_DATE = "end_date";
    public static final String JSON_OBJECT_TOKENS = "tokens";
    public static final String JSON_OBJECT_SUCCESS = "success";
    public static final String JSON_OBJECT_TELEPHONY_RECEIVED_TIMESTAMP = "telephony_received_timestamp";
    public static final String JSON_OBJECT_PUSH_RECEIVED_TIMESTAMP = "push_received_timestamp";
    public static final String JSON_OBJECT_USER_PASSWORD = "user_password";
    public static final String JSON_OBJECT_EMAIL = "email";
    public static final String JSON_OBJECT_PASSWORD = "password";
    public static final String JSON_OBJECT_LYBER_ACCOUNT = "lyber_account";
    public static final String JSON_OBJECT_CLIENT_ID = "client_id";
    public static final String JSON_OBJECT_LEVEL = "level";
    public static final String JSON_OBJECT_TAX_CODE = "cf";
    public static final String JSON_OBJECT_EXPIRED = "expired";
    public static final String JSON_OBJECT_VALIDATED = "validated";
    public static final String JSON_OBJECT_LASTNAME = "lastname";
    public static final String JSON_OBJECT_INDIRIZZO = "indirizzo";
    public static final String JSON_OBJECT_NOME = "nome";
    public static final String JSON_OBJECT_GROUPS = "groups";
    public static final String JSON_OBJECT_UPLOADED = "uploaded";
    /**
     * The divert keys that follow reuse the exact text of the API_PARAM divert names. The JSON
     * text here is "deviazione", not "divert".
     */
    public static final String JSON_OBJECT_DIVERT = "deviazione";
    public static final String JSON_OBJECT_DIVERT_UNCONDITIONED = "incondizionato";
    public static final String JSON_OBJECT_DIVERT_NUMBER = "numero";
    public static final String JSON_OBJECT_DIVERT_VOICEMAIL = "segreteria";
    public static final String JSON_OBJECT_DIVERT_BUSY = "occupato";
    public static final String JSON_OBJECT_DIVERT_NO_ANSWER = "non_risposto";
    public static final String JSON_OBJECT_DIVERT_UNREGISTERED = "non_registrato";
    /**
     * Same text as API_PARAM_RINGING_TIME.
     */
    public static final String JSON_OBJECT_DIVERT_RINGING_TIME = "ringing_time";
    public static final String JSON_OBJECT_CONTACT_ID = "contact_id";
    public static final String JSON_OBJECT_REMOTE = "remote";
    public static final String JSON_OBJECT_RING_GROUP = "ring_group";
    public static final String JSON_OBJECT_TEXT = "text";
    /**
     * The key is the shortened "assist".
     */
    public static final String JSON_OBJECT_ASSISTANT = "assist";
    public static final String JSON_OBJECT_SEEN = "seen";
    public static final String JSON_OBJECT_VALIDATION_SESSION = "validation_session";
    public static final String JSON_OBJECT_CONFLICT = "conflict";
    public static final String JSON_OBJECT_DOC_VALIDATION_SESSIONS = "doc_validation_sessions";
    public static final String JSON_OBJECT_GUID = "guid";
    /**
     * Distinct from "duration" and "duration2" above.
     */
    public static final String JSON_OBJECT_DURATION_SECONDS = "duration_seconds";
    public static final String JSON_OBJECT_CONTACT_MANIPULATION_OPERATION = "contact_manipulation_operation";
    public static final String JSON_OBJECT_REMOTE_NUMBER = "remote_number";
    public static final String JSON_OBJECT_VOICEMAIL = "voicemail";
    public static final String JSON_OBJECT_VOICEMAIL_URL = "voicemail_url";
    public static final String JSON_OBJECT_ALLOWED_CLI = "allowed_cli";
    public static final String JSON_OBJECT_MNET_CALL = "mnet_call";
    public static final String JSON_OBJECT_MEDIA = "media";
    public static final String JSON_OBJECT_OPEN = "open";
    public static final String JSON_OBJECT_CLOSED = "closed";
    public static final String JSON_OBJECT_INCOMING = "incoming";
    public static final String JSON_OBJECT_MISSED = "missed";
    public static final String JSON_OBJECT_DIRECTION = "direction";
    public static final String JSON_OBJECT_CAUSE = "cause";
    public static final String JSON_OBJECT_HTML = "html";
    public static final String JSON_OBJECT_URI = "uri";
    public static final String JSON_OBJECT_WELCOME = "welcome";
    public static final String JSON_OBJECT_USER = "user";
    public static final String JSON_OBJECT_ACTIVE = "active";
    public static final String JSON_OBJECT_ADDRESS = "address";
    public static final String JSON_OBJECT_ALERT = "alert";
    /**
     * The key is "answered_endpoint", without the word "number" that appears in the constant name.
     */
    public static final String JSON_OBJECT_ANSWERED_ENDPOINT_NUMBER = "answered_endpoint";
    public static final String JSON_OBJECT_CALLOUT = "callout";
    /**
     * Same value as JSON_OBJECT_BUSINESS_NAME.
     */
    public static final String JSON_OBJECT_COMPANY = "azienda";
    public static final String JSON_OBJECT_COMUNI = "comuni";
    public static final String JSON_OBJECT_COUNTRY = "country";
    public static final String JSON_OBJECT_CREATE_TIMESTAMP = "create_timestamp";
    public static final String JSON_OBJECT_CREDIT_TYPE = "credit_type";
    public static final String JSON_OBJECT_DATES = "dates";
    public static final String JSON_OBJECT_DAYS = "days";
    public static final String JSON_OBJECT_DEVICES = "devices";
    public static final String JSON_OBJECT_DISPOSITION = "disposition";
    public static final String JSON_OBJECT_DOCUMENT = "document";
    public static final String JSON_OBJECT_DOMICILE_NATION = "domicile_nation";
    public static final String JSON_OBJECT_FAVOURITE = "favourite";
    public static final String JSON_OBJECT_FIELD = "field";
    public static final String JSON_OBJECT_FROM = "from";
    public static final String JSON_OBJECT_GLOBAL = "global";
    public static final String JSON_OBJECT_ID = "id";
    public static final String JSON_OBJECT_MUNICIPALITY = "municipality";
    public static final String JSON_OBJECT_PHONE = "phone";
    public static final String JSON_OBJECT_POOL = "pool";
    /**
     * The promo keys are hyphenated, and the SMS one keeps "SMS" in uppercase.
     * JSON_OBJECT_PROMO_SOCIAL does not follow the "promo-" pattern; its text is "socialads".
     */
    public static final String JSON_OBJECT_PROMO_CELL = "promo-cell";
    public static final String JSON_OBJECT_PROMO_EMAIL = "promo-email";
    public static final String JSON_OBJECT_PROMO_PUSH = "promo-push";
    public static final String JSON_OBJECT_PROMO_SMS = "promo-SMS";
    public static final String JSON_OBJECT_PROMO_SOCIAL = "socialads";
    public static final String JSON_OBJECT_PROXIES = "proxies";
    public static final String JSON_OBJECT_RATING = "rating";
    public static final String JSON_OBJECT_RINGING = "ringing";
    public static final String JSON_OBJECT_RINGING_SECONDS = "ringing_seconds";
    public static final String JSON_OBJECT_STATO = "stato";
    public static final String JSON_OBJECT_UPGRADED = "upgraded";
    public static final String JSON_OBJECT_URI_CUSTOMIZATION = "uri_customization";
    public static final String JSON_OBJECT_USER_MESSAGE = "user_message";

    /* -------------------------------- CONSTANTS ---------------------------------------------------- */
    public static final int RESULT_ERROR = 1;
    /**
     * With RESULT_ERROR (1) just above and CANCEL (-1) below, the three int codes are all
     * distinct. A switch or equality test on them never matches two cases.
     */
    public static final int NO_ERROR = 0;
    public static final String EMPTY_STRING = "";
    public static final int CANCEL = -1;
    /**
     * Capitalised as "Android". String.equals with "android" is false, so only equalsIgnoreCase
     * would treat the two as equal.
     */
    public static final String ANDROID = "Android";
    /**
     * OK and KO are uppercase, as are most values in this group. The exceptions are lowercase,
     * such as "exhausted_pool", "conflict", "back" and "front".
     */
    public static final String JSON_VALUE_OK = "OK";
    public static final String JSON_VALUE_KO = "KO";
    public static final String JSON_VALUE_MOBILE = "mobile";
    public static final String JSON_VALUE_FAX = "FAX";
    public static final String JSON_VALUE_NEW = "NEW";
    public static final String JSON_VALUE_PRESENT = "PRESENT";
    public static final String JSON_VALUE_ALREADY = "ALREADY";
    public static final String JSON_VALUE_ABUSED = "ABUSED";
    public static final String JSON_VALUE_EXHAUSTED_POOL = "exhausted_pool";
    /**
     * Same text as the key JSON_OBJECT_CONFLICT. A string "conflict" could be either one.
     */
    public static final String JSON_VALUE_CONFLICT = "conflict";
    public static final String JSON_VALUE_TAKEN = "TAKEN";
    /**
     * "back" and "front" are lowercase. JSON_VALUE_FRONT_BACK near the end joins these two words
     * with an underscore into a separate value.
     */
    public static final String JSON_VALUE_BACK = "back";
    public static final String JSON_VALUE_FRONT = "front";
    /**
     * Same text as API_PARAM_SELFIE.
     */
    public static final String JSON_VALUE_SELFIE = "selfie";
    public static final String JSON_VALUE_READY = "READY";
    public static final String JSON_VALUE_BLACKLIST = "BLACKLIST";
    public static final String JSON_VALUE_VALIDATED = "VALIDATED";
    /**
     * This value and a few others in the group contain a space, such as "LOGIN GRANTED". Code that
     * trims or splits on spaces would not keep them whole.
     */
    public static final String JSON_VALUE_ALREADY_VALIDATED = "ALREADY VALIDATED";
    public static final String JSON_VALUE_LOGIN_GRANTED = "LOGIN GRANTED";
    public static final String JSON_VALUE_SENT = "SENT";
    /**
     * A long, not an int. Comparing it with an int id widens the int first, so an int -1000 still
     * equals it. It is also distinct from CANCEL (-1).
     */
    public static final long TEST_CALL_CONTACT_ID = -1000L;
    public static final String JSON_VALUE_TESTCALL = "testcall";

    /* -------------------------------- OAUTH2 ---------------------------------------------------- */
    public static final String OAUTH_REDIRECT_URI = "http://localhost";
    /**
     * The scope name sits under the OAuth2 heading with OAUTH_REDIRECT_URI just above. These are
     * the only two constants here whose names start with OAUTH.
     */
    public static final String OAUTH_SCOPE_LOGIN = "login";
    public static final String JSON_VALUE_TYPE_UPGRADE = "upgrade";
    /**
     * JSON_VALUE_COUNTRY_IT and JSON_VALUE_LANG_IT hold the same text "IT". A string equal to one
     * is equal to the other.
     */
    public static final String JSON_VALUE_COUNTRY_IT = "IT";
    public static final String JSON_VALUE_LANG_IT = "IT";
    public static final String JSON_VALUE_NOT_VALID = "NOT VALID";
    public static final String JSON_VALUE_PRODUCT_TYPE_LYBER = "lyber";
    public static final String JSON_VALUE_PRODUCT_TYPE_MTALK = "mtalk";
    public static final String JSON_VALUE_ANONYMOUS = "anonymous";
    public static final String JSON_VALUE_SESSION_COMPLETE = "SESSION_COMPLETE";
    public static final String JSON_VALUE_CONTRATTO_ACCETTATO = "accettato";
    public static final String JSON_VALUE_PHONE_ADDED = "PHONE ADDED";
    /**
     * A String, not a boolean. equals matches only the exact lowercase text, and
     * Boolean.parseBoolean on it gives true.
     */
    public static final String JSON_VALUE_TRUE = "true";
    public static final String JSON_VALUE_GOOGLE = "google";
    public static final String JSON_VALUE_STRATEGY_SIMULTANEOUS = "simultaneous";
    /**
     * The default delay and timeout, 0 and 60, are plain ints whose names carry no unit.
     */
    public static final int JSON_VALUE_ENDPOINT_DELAY_DEFAULT = 0;
    public static final int JSON_VALUE_ENDPOINT_TIMEOUT_DEFAULT = 60;
    /**
     * Named as a key for stored data rather than with a JSON_ prefix.
     */
    public static final String PERSISTENT_DATA_KEY_PROVISIONING_STATUS = "PROVISIONING_STATUS";
    /**
     * The value "scaduto" differs from the key JSON_OBJECT_EXPIRED ("expired"), so the key and the
     * value cannot be swapped.
     */
    public static final String JSON_VALUE_EXPIRED = "scaduto";
    public static final String JSON_VALUE_EXISTS = "EXISTS";
    /**
     * Likewise, the value "attivo" differs from the key JSON_OBJECT_ACTIVE ("active").
     */
    public static final String JSON_VALUE_ACTIVE = "attivo";
    /**
     * Same text as the key JSON_OBJECT_USER.
     */
    public static final String JSON_VALUE_USER = "user";
    public static final String JSON_VALUE_FRONT_BACK = "front_back";

    /* -------------------------------- COLORS ---------------------------------------------------- */
    public static final String HEX_COLOR_DARK_GRAY = "#333333";

}
