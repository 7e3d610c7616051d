/*
 * Maps named server endpoints and web pages to URLs built on demand from the current
 * APIEnvironment. Each constant overrides getBaseURL, fetches the APIEnvironment singleton on
 * every call and fills a String.format template with a base URL key and, for versioned APIs, an
 * integer version key, so switching environment changes every URL built afterwards. Constants with
 * FORMAT in their names return a template that still holds %s placeholders, which the caller must
 * fill with a second String.format. Failures from the environment lookups propagate through the
 * throws Throwable signature.
 */
package it.rentaria.mtalk.protocol.api;

import it.rentaria.commons.Application;
import it.rentaria.commons.api.APIEnvironmentBase.Key;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.DeviceFingerprint;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.utils.DeviceId;

public enum API {
	/**
	 * Builds the full authorization request for the login flow: the OAuth base plus a query with
	 * response_type=code, the mTalk client id, device id, the fixed os value Android, OS version,
	 * hardware model, ISO locale and the app's current language, ending in a fixed redirect_uri on
	 * localhost.
	 */
	OAUTH_LOGIN_URL {
		@Override
		public String getBaseURL() throws Throwable {
			// Looked up fresh on each call and never stored in the constant, so the URL always
			// reflects the environment selected at that moment.
			APIEnvironment environment = APIEnvironment.getInstance();

			return String.format(
					// %1$s=AOUTH URL
					// %2$s=clientID
					// %3$s=deviceID
					// %4$s=os
					// %5$s=os_version
					// %6$s=hw_model
					// %7$s=locale
					// %8$s=lang (application current language)
					"%1$s/oauth/authorize?response_type=code&client_id=%2$s&scope=login&product_name=mtalk-app&device_id=%3$s&os=%4$s&os_version=%5$s&hw_model=%6$s&locale=%7$s&lang=%8$s&redirect_uri=http://localhost/",
					environment.getStringParam(Key.BASE_URL_API_OAUTH),
					environment.getStringParam(Key.OAUTH_CLIENT_ID_MTALK_ANDROID),
					DeviceId.getInstance().get(),
					"Android",
					DeviceFingerprint.getOSVersion(),
					DeviceFingerprint.getHwModel(),
					DeviceFingerprint.getIsoCcLocale(),
					CommonUtils.getCurrentLanguage());
		}
	},

	/**
	 * Token endpoint sits directly on the OAuth base with no /api/vN segment, so API_VERSION_OAUTH
	 * has no effect on it.
	 */
	OAUTH_ACCESS_TOKEN {
		@Override
		public String getBaseURL() throws Throwable {
			APIEnvironment environment = APIEnvironment.getInstance();

			return String.format(
					// %1$s=AOUTH URL
					"%1$s/oauth/access_token",
					environment.getStringParam(Key.BASE_URL_API_OAUTH));
		}
	},

	/**
	 * With BASE_URL_API_OAUTH = B and API_VERSION_OAUTH = 2, %2$d renders the integer and the
	 * result is B/api/v2/info/user; the other versioned OAuth-base entries follow the same
	 * pattern.
	 */
	OAUTH_USER {
		@Override
		public String getBaseURL() throws Throwable {
			APIEnvironment environment = APIEnvironment.getInstance();

			return String.format(
					// %1$s=AOUTH URL
					// %2$d=API_VERSION_OAUTH
					"%1$s/api/v%2$d/info/user",
					environment.getStringParam(Key.BASE_URL_API_OAUTH),
					environment.getIntParam(Key.API_VERSION_OAUTH));
		}
	},

	/**
	 * Built on the talk base and API_VERSION_TALK rather than the OAuth keys, like the other
	 * /voip/ entries except UPLOAD_LOG, so it follows the talk settings of the environment.
	 */
	OAUTH_INFO {
		@Override
		public String getBaseURL() throws Throwable {
			APIEnvironment environment = APIEnvironment.getInstance();

			return String.format(
					// %1$s=TALK URL
					// %2$d=API_VERSION_TALK
					"%1$s/api/v%2$d/voip/info",
					environment.getStringParam(Key.BASE_URL_API_TALK),
					environment.getIntParam(Key.API_VERSION_TALK));
		}
	},

	OAUTH_MNET {
		@Override
		public String getBaseURL() throws Throwable {
			APIEnvironment environment = APIEnvironment.getInstance();

			return String.format(
					// %1$s=AOUTH URL
					// %2$d=API_VERSION_OAUTH
					"%1$s/api/v%2$d/info/mnet",
					environment.getStringParam(Key.BASE_URL_API_OAUTH),
					environment.getIntParam(Key.API_VERSION_OAUTH));
		}
	},

	/**
	 * Profile and the consent entry below share the /mnet/ path under the OAuth base; only the
	 * last segment differs.
	 */
	OAUTH_MNET_PROFILE {
		@Override
		public String getBaseURL() throws Throwable {
			APIEnvironment environment = APIEnvironment.getInstance();

			return String.format(
					// %1$s=AOUTH URL
					// %2$d=API_VERSION_OAUTH
					"%1$s/api/v%2$d/mnet/profile",
					environment.getStringParam(Key.BASE_URL_API_OAUTH),
					environment.getIntParam(Key.API_VERSION_OAUTH));
		}
	},

	OAUTH_CONSENT {
		@Override
		public String getBaseURL() throws Throwable {
			APIEnvironment environment = APIEnvironment.getInstance();

			return String.format(
					// %1$s=AOUTH URL
					// %2$d=API_VERSION_OAUTH
					"%1$s/api/v%2$d/mnet/consent",
					environment.getStringParam(Key.BASE_URL_API_OAUTH),
					environment.getIntParam(Key.API_VERSION_OAUTH));
		}
	},

	OAUTH_SAVE_TOKEN {
		@Override
		public String getBaseURL() throws Throwable {
			APIEnvironment environment = APIEnvironment.getInstance();

			return String.format(
					// %1$s=TALK URL
					// %2$d=API_VERSION_TALK
					"%1$s/api/v%2$d/voip/save_token",
					environment.getStringParam(Key.BASE_URL_API_TALK),
					environment.getIntParam(Key.API_VERSION_TALK));
		}
	},

	OAUTH_BALANCE {
		@Override
		public String getBaseURL() throws Throwable {
			APIEnvironment environment = APIEnvironment.getInstance();

			return String.format(
					// %1$s=TALK URL
					// %2$d=API_VERSION_TALK
					"%1$s/api/v%2$d/voip/balance",
					environment.getStringParam(Key.BASE_URL_API_TALK),
					environment.getIntParam(Key.API_VERSION_TALK));
		}
	},

	/**
	 * Website base with API_VERSION_WEBSITE; the trailing slash is part of the template, so base B
	 * with version 1 gives B/api/v1/carts/.
	 */
	OAUTH_CARTS {
		@Override
		public String getBaseURL() throws Throwable {
			APIEnvironment environment = APIEnvironment.getInstance();

			return String.format(
					// %1$s=WEBSITE URL
					// %2$d=API_VERSION_WEBSITE
					"%1$s/api/v%2$d/carts/",
					environment.getStringParam(Key.BASE_URL_API_WEBSITE),
					environment.getIntParam(Key.API_VERSION_WEBSITE));
		}
	},

	/**
	 * This and the validation-action, send-light-validation, send-validation and check-validation
	 * entries all live under /api/vN/users/ on the OAuth base.
	 */
	OAUTH_CHECK_PROXIES {
		@Override
		public String getBaseURL() throws Throwable {
			APIEnvironment environment = APIEnvironment.getInstance();

			return String.format(
					// %1$s=OAUTH URL
					// %2$d=API_VERSION_OAUTH
					"%1$s/api/v%2$d/users/check-proxies",
					environment.getStringParam(Key.BASE_URL_API_OAUTH),
					environment.getIntParam(Key.API_VERSION_OAUTH));
		}
	},

	OAUTH_VALIDATION_ACTION {
		@Override
		public String getBaseURL() throws Throwable {
			APIEnvironment environment = APIEnvironment.getInstance();

			return String.format(
					// %1$s=OAUTH URL
					// %2$d=API_VERSION_OAUTH
					"%1$s/api/v%2$d/users/validation-action",
					environment.getStringParam(Key.BASE_URL_API_OAUTH),
					environment.getIntParam(Key.API_VERSION_OAUTH));
		}
	},

	OAUTH_GET_SSO_TOKEN {
		@Override
		public String getBaseURL() throws Throwable {
			APIEnvironment environment = APIEnvironment.getInstance();

			return String.format(
					// %1$s=OAUTH URL
					// %2$d=API_VERSION_OAUTH
					"%1$s/api/v%2$d/sso/get-token",
					environment.getStringParam(Key.BASE_URL_API_OAUTH),
					environment.getIntParam(Key.API_VERSION_OAUTH));
		}
	},
	
	/**
	 * A bare path on the OAuth base with no version segment, unlike the get-token entry above,
	 * which sits under /api/vN/sso/.
	 */
	OAUTH_SSO_LOGIN {
        @Override
        public String getBaseURL() throws Throwable {
            APIEnvironment environment = APIEnvironment.getInstance();
            
            return String.format(
                    // %1$s=OAUTH URL
                    "%1$s/sso-login",
                    environment.getStringParam(Key.BASE_URL_API_OAUTH));
        }
    },
	
	OAUTH_CLI {
		@Override
		public String getBaseURL() throws Throwable {
			APIEnvironment environment = APIEnvironment.getInstance();

			return String.format(
					// %1$s=TALK URL
					// %2$d=API_VERSION_TALK
					"%1$s/api/v%2$d/voip/cli",
					environment.getStringParam(Key.BASE_URL_API_TALK),
					environment.getIntParam(Key.API_VERSION_TALK));
		}
	},

	OAUTH_DEVIATIONS {
		@Override
		public String getBaseURL() throws Throwable {
			APIEnvironment environment = APIEnvironment.getInstance();

			return String.format(
					// %1$s=TALK URL
					// %2$d=API_VERSION_TALK
					"%1$s/api/v%2$d/voip/deviations",
					environment.getStringParam(Key.BASE_URL_API_TALK),
					environment.getIntParam(Key.API_VERSION_TALK));
		}
	},

	OAUTH_READ_USER_CONFIG {
		@Override
		public String getBaseURL() throws Throwable {
			APIEnvironment environment = APIEnvironment.getInstance();

			return String.format(
					// %1$s=TALK URL
					// %2$d=API_VERSION_TALK
					"%1$s/api/v%2$d/voip/read_user_config",
					environment.getStringParam(Key.BASE_URL_API_TALK),
					environment.getIntParam(Key.API_VERSION_TALK));
		}
	},

	OAUTH_SAVE_USER_CONFIG {
		@Override
		public String getBaseURL() throws Throwable {
			APIEnvironment environment = APIEnvironment.getInstance();

			return String.format(
					// %1$s=TALK URL
					// %2$d=API_VERSION_TALK
					"%1$s/api/v%2$d/voip/save_user_config",
					environment.getStringParam(Key.BASE_URL_API_TALK),
					environment.getIntParam(Key.API_VERSION_TALK));
		}
	},

	OAUTH_CHECK_CONTACT {
		@Override
		public String getBaseURL() throws Throwable {
			APIEnvironment environment = APIEnvironment.getInstance();

			return String.format(
					// %1$s=TALK URL
					// %2$d=API_VERSION_TALK
					"%1$s/api/v%2$d/voip/check_contact",
					environment.getStringParam(Key.BASE_URL_API_TALK),
					environment.getIntParam(Key.API_VERSION_TALK));
		}
	},

	OAUTH_GET_CALL_STATUS {
		@Override
		public String getBaseURL() throws Throwable {
			APIEnvironment environment = APIEnvironment.getInstance();

			return String.format(
					// %1$s=TALK URL
					// %2$d=API_VERSION_TALK
					"%1$s/api/v%2$d/voip/get_call_status",
					environment.getStringParam(Key.BASE_URL_API_TALK),
					environment.getIntParam(Key.API_VERSION_TALK));
		}
	},

	/**
	 * Only entry on BASE_URL_API_TALK2, yet it takes its version from API_VERSION_TALK, so both
	 * keys are needed: with TALK2 = T and version 3 the URL is T/api/v3/voip/upload_log.
	 */
	UPLOAD_LOG {
		@Override
		public String getBaseURL() throws Throwable {
			APIEnvironment environment = APIEnvironment.getInstance();

			return String.format(
					// %1$s=TALK2 URL
					// %2$d=API_VERSION_TALK
					"%1$s/api/v%2$d/voip/upload_log",
					environment.getStringParam(Key.BASE_URL_API_TALK2),
					environment.getIntParam(Key.API_VERSION_TALK));
		}
	},

	PUSH_RECEIVED {
		@Override
		public String getBaseURL() throws Throwable {
			APIEnvironment environment = APIEnvironment.getInstance();

			return String.format(
					// %1$s=TALK URL
					// %2$d=API_VERSION_TALK
					"%1$s/api/v%2$d/voip/push_received",
					environment.getStringParam(Key.BASE_URL_API_TALK),
					environment.getIntParam(Key.API_VERSION_TALK));
		}
	},

	SEND_LIGHT_VALIDATION {
		@Override
		public String getBaseURL() throws Throwable {
			APIEnvironment environment = APIEnvironment.getInstance();

			return String.format(
					// %1$s=OAUTH URL
					// %2$d=API_VERSION_OAUTH
					"%1$s/api/v%2$d/users/send-light-validation",
					environment.getStringParam(Key.BASE_URL_API_OAUTH),
					environment.getIntParam(Key.API_VERSION_OAUTH));
		}
	},

	SEND_VALIDATION {
		@Override
		public String getBaseURL() throws Throwable {
			APIEnvironment environment = APIEnvironment.getInstance();

			return String.format(
					// %1$s=OAUTH URL
					// %2$d=API_VERSION_OAUTH
					"%1$s/api/v%2$d/users/send-validation",
					environment.getStringParam(Key.BASE_URL_API_OAUTH),
					environment.getIntParam(Key.API_VERSION_OAUTH));
		}
	},

	/**
	 * Google sign-in here and Facebook below both sit under /api/vN/social/ on the OAuth base.
	 */
	SOCIAL_GOOGLE {
		@Override
		public String getBaseURL() throws Throwable {
			APIEnvironment environment = APIEnvironment.getInstance();

			return String.format(
					// %1$s=OAUTH URL
					// %2$d=API_VERSION_OAUTH
					"%1$s/api/v%2$d/social/google",
					environment.getStringParam(Key.BASE_URL_API_OAUTH),
					environment.getIntParam(Key.API_VERSION_OAUTH));
		}
	},

	SOCIAL_FACEBOOK {
		@Override
		public String getBaseURL() throws Throwable {
			APIEnvironment environment = APIEnvironment.getInstance();

			return String.format(
					// %1$s=OAUTH URL
					// %2$d=API_VERSION_OAUTH
					"%1$s/api/v%2$d/social/facebook",
					environment.getStringParam(Key.BASE_URL_API_OAUTH),
					environment.getIntParam(Key.API_VERSION_OAUTH));
		}
	},

	CHECK_VALIDATION {
		@Override
		public String getBaseURL() throws Throwable {
			APIEnvironment environment = APIEnvironment.getInstance();

			return String.format(
					// %1$s=OAUTH URL
					// %2$d=API_VERSION_OAUTH
					"%1$s/api/v%2$d/users/check-validation",
					environment.getStringParam(Key.BASE_URL_API_OAUTH),
					environment.getIntParam(Key.API_VERSION_OAUTH));
		}
	},

	/**
	 * Uses /openapi/ instead of /api/ on the website base; with base B and version 1 the result is
	 * B/openapi/v1/comuni/, the URL Comuni requests.
	 */
	COMUNI {
		@Override
		public String getBaseURL() throws Throwable {
			APIEnvironment environment = APIEnvironment.getInstance();

			return String.format(
					// %1$s=WEBSITE URL
					// %2$d=API_VERSION_WEBSITE
					"%1$s/openapi/v%2$d/comuni/",
					environment.getStringParam(Key.BASE_URL_API_WEBSITE),
					environment.getIntParam(Key.API_VERSION_WEBSITE));
		}
	},

	// single parameter to set is the key name
	READ_PERSISTENT_DATA_FORMAT
	{
		// Returns a template, not a final URL: the path is passed as the argument for %3$s and
		// arguments are not rescanned, so its %s survives. With talk base B and version 3 this
		// yields B/api/v3/voip/read_persistent_data/%s, and a second String.format with key k
		// gives B/api/v3/voip/read_persistent_data/k.
		@Override
		public String getBaseURL() throws Throwable
		{
			APIEnvironment environment = APIEnvironment.getInstance();

			return String.format(
					// %1$s=TALK URL
					// %2$d=API_VERSION_TALK
					"%1$s/api/v%2$d%3$s",
					environment.getStringParam(Key.BASE_URL_API_TALK),
					environment.getIntParam(Key.API_VERSION_TALK),
					"/voip/read_persistent_data/%s");
		}
	},

	/**
	 * Same two-step scheme as the read entry, ending in /voip/save_persistent_data/%s.
	 */
	SAVE_PERSISTENT_DATA_FORMAT
	{
		@Override
		public String getBaseURL() throws Throwable
		{
			APIEnvironment environment = APIEnvironment.getInstance();

			return String.format(
					// %1$s=TALK URL
					// %2$d=API_VERSION_TALK
					"%1$s/api/v%2$d%3$s",
					environment.getStringParam(Key.BASE_URL_API_TALK),
					environment.getIntParam(Key.API_VERSION_TALK),
					"/voip/save_persistent_data/%s");
		}
	},

	/* Web pages */

	WEB_PRIVACY_POLICY {
		@Override
		public String getBaseURL() throws Throwable 
		{
			APIEnvironment environment = APIEnvironment.getInstance();
			Application application = Application.getInstance();

			// Chooses the test or production relative-path string resource from
			// Application.isTestEnvironment and appends it straight to the website base with no
			// separator added, so the resource text must supply any slash.
			return String.format(
					// %1$s=WEBSITE URL
					// %2$s=Path to Privacy Policy file
					"%1$s%2$s",
					environment.getStringParam(Key.BASE_URL_API_WEBSITE),
					application.getString(application.isTestEnvironment()
							? R.string.provisioning_privacy_policy_relative_path_test
							: R.string.provisioning_privacy_policy_relative_path_prod)
					);
		}
	},

	/**
	 * Fixed legal page on the website base; the app=1 query is part of the literal and never
	 * varies.
	 */
	WEB_SERVICE_CONDITIONS {
		@Override
		public String getBaseURL() throws Throwable {
			APIEnvironment environment = APIEnvironment.getInstance();

			return String.format(
					// %1$s=WEBSITE URL
					"%1$s/legal/contratto_embed.html?app=1",
					environment.getStringParam(Key.BASE_URL_API_WEBSITE));
		}
	},

	/**
	 * Reads BASE_URL_WEB_MY_MNET, a key no other entry uses, and adds no version segment.
	 */
	WEB_COMMUNICATION_PREFERENCES {
		@Override
		public String getBaseURL() throws Throwable {
			APIEnvironment environment = APIEnvironment.getInstance();

			return String.format(
					// %1$s=WEB MY MNET URL
					"%1$s/consensi?product_name=mtalk-app",
					environment.getStringParam(Key.BASE_URL_WEB_MY_MNET));
		}
	},

	/**
	 * The path containing %s is an argument, so it is copied verbatim and left for the caller:
	 * base B, then formatting with it, gives B/it/mobile/recharge.
	 */
	WEB_BUY_CREDIT_FORMAT {
		@Override
		public String getBaseURL() throws Throwable {
			APIEnvironment environment = APIEnvironment.getInstance();

			return String.format(
					// %1$s=WEBSITE URL
					// %2$s=ISO CC (es: it)
					"%1$s%2$s",
					environment.getStringParam(Key.BASE_URL_API_WEBSITE),
					"/%s/mobile/recharge");
		}
	},

	/**
	 * Two placeholders remain and are filled in order by the caller, country code first and
	 * national number second: it and 123 give B/it/mobile/upgrade/?numero=123.
	 */
	WEB_UPGRADE_FREENUMBER_FORMAT {
		@Override
		public String getBaseURL() throws Throwable {
			APIEnvironment environment = APIEnvironment.getInstance();

			return String.format(
					// %1$s=WEBSITE URL
					// %2$s=ISO CC (es: it)
					//%3$s=National phone number
					"%1$s%2$s",
					environment.getStringParam(Key.BASE_URL_API_WEBSITE),
					"/%s/mobile/upgrade/?numero=%s");
		}
	},

	/**
	 * Although FORMAT is not at the end of its name, this entry and the next one also return a
	 * template with one %s for the country code.
	 */
	WEB_GET_NUMBER_FORMAT_FREE_SMART {
		@Override
		public String getBaseURL() throws Throwable {
			APIEnvironment environment = APIEnvironment.getInstance();

			return String.format(
					// %1$s=WEBSITE URL
					// %2$s=ISO CC (es: it)
					"%1$s%2$s",
					environment.getStringParam(Key.BASE_URL_API_WEBSITE),
					"/%s/mobile/free_smart");
		}
	},

	WEB_GET_NUMBER_FORMAT_SMART {
		@Override
		public String getBaseURL() throws Throwable {
			APIEnvironment environment = APIEnvironment.getInstance();

			return String.format(
					// %1$s=WEBSITE URL
					// %2$s=ISO CC (es: it)
					"%1$s%2$s",
					environment.getStringParam(Key.BASE_URL_API_WEBSITE),
					"/%s/mobile/smart");
		}
	},

	/**
	 * Same placeholder order as the upgrade page, country code then national number, but under
	 * /voip/numeri/.
	 */
	WEB_NUMBER_SETTINGS_FORMAT {
		@Override
		public String getBaseURL() throws Throwable {
			APIEnvironment environment = APIEnvironment.getInstance();

			return String.format(
					// %1$s=WEBSITE URL
					// %2$s=ISO CC (es: it)
					// %3$s=National phone number
					"%1$s%2$s",
					environment.getStringParam(Key.BASE_URL_API_WEBSITE),
					"/%s/voip/numeri/?numero=%s");
		}
	},

	/**
	 * Only entry on BASE_URL_WEB_MTALK; no placeholders remain in the result.
	 */
	WEB_RATES {
		@Override
		public String getBaseURL() throws Throwable {
			APIEnvironment environment = APIEnvironment.getInstance();

			return String.format(
					// %1$s=WEB MTALK URL
					"%1$s/mtalk-rates/?app=1",
					environment.getStringParam(Key.BASE_URL_WEB_MTALK));
		}
	};

	/**
	 * Fallback for constants that do not override; throwing AssertionError means a new constant
	 * added without its own getBaseURL fails on first use instead of yielding a URL.
	 */
	public String getBaseURL() throws Throwable {
		throw new AssertionError();
	}
	
}
