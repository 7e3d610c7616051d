/*
 * Holds the event names, event parameter keys, and user property name and values used for Firebase
 * analytics logging.
 */
package it.rentaria.mtalk.analytics;

public class FirebaseAnalyticsDefs {
	// ======= Events.
	static final String EVENT_SIGN_UP = "sign_up";
	static final String EVENT_LOGIN = "login";
	static final String EVENT_PURCHASE = "purchase";
	static final String EVENT_IN_CALL = "in_call";
	static final String EVENT_OUT_CALL = "out_call";

	public static final String EVENT_COMPLETE_REGISTRATION = "complete_registration";

	public static final String EVENT_CREATING_LANDLINE = "creating_landline";
	public static final String EVENT_PROVISIONED = "provisioned";
	/**
	 * The constant name differs from its string; the string is what gets logged.
	 */
	public static final String EVENT_MNET_USER = "create_mnet";
	public static final String EVENT_DATA_REQUESTED = "data_requested";
	public static final String EVENT_VALIDATE_MOBILE = "validate_mobile";
	public static final String EVENT_MOBILE_PIN_ERROR = "mobile_pin_error";
	public static final String EVENT_MOBILE_PIN_EXPIRED = "mobile_pin_expired";
	public static final String EVENT_MOBILE_ABUSED = "mobile_abused";

	public static final String EVENT_CREATING_LANDLINE_ERROR_EXHAUSTED_AREA_CODE = "creating_landline_error_exhausted_area_code";
	public static final String EVENT_CREATING_LANDLINE_ERROR_OTHER = "creating_landline_error_other";

	public static final String EVENT_ENTRY_POINT = "entry_point";
	public static final String EVENT_PERMISSIONS_GOT = "permissions_got";
	public static final String EVENT_PERMISSIONS_DETAILS = "permissions_details";

	// ======= Event properties.
	static final String EVENT_PARAM_ACCOUNT_TYPE = "AccountType";
	static final String EVENT_PARAM_DURATION = "duration_sec";

	// ======= Other properties.
	static final String PROPERTY_ACCOUNT_TYPE = "AccountType";
	/**
	 * The analytics manager picks Paid when the user, or the landline of a call, has smart
	 * numbers, and Free otherwise.
	 */
	static final String VALUE_FREE = "Free";
	static final String VALUE_PAID = "Paid";
}
