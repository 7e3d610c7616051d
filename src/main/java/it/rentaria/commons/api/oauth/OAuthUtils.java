/*
 * Classifies parsed JSON API responses by their error payload, which comes in two shapes: a nested
 * object {"error":{"code":..,"message":..}} and a flat "error" string with an integer
 * "error_code". Most specific checks go through checkForError for the nested shape, and the OAuth
 * transaction's onPostExecute uses them to decide between refreshing the token, invalidating the
 * user or completing. preProcessAPIResult turns a response into a string resource id for display.
 */
package it.rentaria.commons.api.oauth;

import it.rentaria.commons.R;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.Logger;

import org.json.JSONObject;

public class OAuthUtils {

    private static final String JSON_OBJECT_ERROR = "error";
    private static final String JSON_OBJECT_ERROR_CODE = "error_code";
    private static final String JSON_OBJECT_CODE = "code";
    private static final String JSON_OBJECT_MESSAGE = "message";

    public static boolean hasError(JSONObject apiOutput) {
        // Because && binds tighter than ||, this is true for a null response, for any nested
        // "error" object, or for a string "error" together with an integer "error_code"; a string
        // "error" alone is not enough.
        return apiOutput == null
                || CommonUtils.getJSONObjectValue(apiOutput, JSON_OBJECT_ERROR) != null /* Case: {"error": {"code" : "XXX","message": "YYY"}}*/
                || CommonUtils.getJSONStringValue(apiOutput, JSON_OBJECT_ERROR) != null
                && CommonUtils.getJSONIntegerValue(apiOutput, JSON_OBJECT_ERROR_CODE) != null /* Case: {"error_code" : 1, "error" : "XXX"}*/;
    }

    static boolean isAccessTokenExpired(JSONObject apiOutput) {
        // Matches nested code 401 whose message contains "Expired", e.g.
        // {"error":{"code":401,"message":"Token Expired"}}; the "Bad token" and "Inactive user"
        // checks share code 401 and differ only by message text.
        return checkForError(apiOutput,401/*ERROR_CODE_FOR_ACCESS_TOKEN_EXPIRED*/,"Expired");
    }

    public static boolean isAccessTokenUnknown(JSONObject apiOutput) {
        /*
            "error": {
                "code": 401,
                "message": "Bad token"
            }
         */
        return checkForError(apiOutput,401/*ERROR_CODE_FOR_ACCESS_TOKEN_EXPIRED*/,"Bad token");
    }

    public static boolean isUserUnknown(JSONObject apiOutput) {
        /*
            "error": {
                "code": 401,
                "message": "Inactive user"
            }
         */
        return checkForError(apiOutput,401/*ERROR_CODE_FOR_ACCESS_TOKEN_EXPIRED*/,"Inactive user");
    }

    public static boolean isTooManyChanges(JSONObject apiOutput) {
        /*
            "error": {
                "code": 400,
                "message": "Too many changes."
             }
         */
        return checkForError(apiOutput,400/*ERROR_CODE_FOR_MANY_CHANGES_ Error*/,"Too many changes");
    }

    public static boolean isSessionNotFound(JSONObject apiOutput) {
        return checkForError(apiOutput,404/*ERROR_CODE_FOR_SESSION_NOT_FOUND*/,"Session not found");
    }

    public static boolean isMaintenanceMode(JSONObject apiOutput) {
        // First accepts the nested form with code -61 and any message, since a null substring
        // skips the text test, then the flat form that getMaintenanceResponse builds, where
        // "error_code" is -61.
        if (checkForError(apiOutput,-61/*ERROR_CODE_FOR_MAINTENANCE_MODE*/, null)) return true;
        if (apiOutput != null && apiOutput.has(JSON_OBJECT_ERROR) && apiOutput.has(JSON_OBJECT_ERROR_CODE)) {
            final Integer errorCodeValue = CommonUtils.getJSONIntegerValue(apiOutput, JSON_OBJECT_ERROR_CODE);
            return errorCodeValue != null && errorCodeValue == -61/*ERROR_CODE_FOR_MAINTENANCE_MODE*/;
        }
        return false;
    }

    private static boolean checkForError(JSONObject apiOutput, int aCode, String aMessageSubString) {
        try {
            if (apiOutput != null && apiOutput.has(JSON_OBJECT_ERROR)) {
                JSONObject errObj = CommonUtils.getJSONObjectValue(apiOutput,JSON_OBJECT_ERROR);
                if (errObj != null && errObj.has(JSON_OBJECT_CODE) && errObj.has(JSON_OBJECT_MESSAGE)) {
                    Integer code = CommonUtils.getJSONIntegerValue(errObj,JSON_OBJECT_CODE);
                    String message = CommonUtils.getJSONStringValue(errObj,JSON_OBJECT_MESSAGE);
                    // A null code gives false; otherwise the code must match and, unless no
                    // substring is given, the message must contain it case-sensitively. Lookup
                    // failures are logged and also give false.
                    return code == null ? false : code == aCode && (aMessageSubString == null || CommonUtils.isNotEmpty(message) && message != null && message.contains(aMessageSubString));
                }
            }
        } catch (Throwable th) {
            Logger.loge(null, "checkForError(%s):%s", aMessageSubString, th.getMessage());
        }
        return false;
    }

    static JSONObject getMaintenanceResponse() throws Throwable {
        return new JSONObject("{\"error\":\"Service is under maintenance.\",\"error_code\":-61,\"status\":\"KO\"}");
    }

    /**
     * Returns 0 when hasError finds nothing, so callers test for 0; maintenance is checked before
     * session-not-found, and every other error, including a null response, maps to the generic
     * server error string.
     */
    public static int preProcessAPIResult(JSONObject apiResult) {
        // if there is an error, adapt it to an appropriate error string (PRE-PROCESSING)
        if (hasError(apiResult)) {
            // must translate the result to a proper message!
            if (isMaintenanceMode(apiResult)) {
                return R.string.maintenance_mode_error;
            } else if (isSessionNotFound(apiResult)) {
                return R.string.oauth_validation_session_expired;
            } else {
                return R.string.server_error;
            }
        }
        return 0;
    }

}
