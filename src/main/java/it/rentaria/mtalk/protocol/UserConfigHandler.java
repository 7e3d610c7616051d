/*
 * Keeps the user's configuration as a JSON object. It starts from the copy stored in
 * ApplicationConfig and asks the server for a fresh one once the profile is provisioned. Whenever
 * a read or save reply reports success, it replaces both the in-memory object and the stored
 * string. ReadUserConfig is given this handler as its listener, so its reply comes back through
 * onReadUserConfigComplete, while save replies arrive through onSaveUserConfigComplete. Both
 * replies are handled by the same parser. hasUriCustomizations answers from whichever config is
 * current at the time.
 */
package it.rentaria.mtalk.protocol;

import it.rentaria.commons.api.APITransactionBase;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.protocol.api.oauth.ReadUserConfig;
import it.rentaria.mtalk.protocol.api.oauth.SaveUserConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class UserConfigHandler implements ReadUserConfig.ReadUserConfigListener, SaveUserConfig.SaveUserConfigListener {
    private JSONObject mUserConfig;

    public static UserConfigHandler getInstance() { return UserConfigHandler.SingletonHolder.INSTANCE; }
    private static class SingletonHolder { public static final UserConfigHandler INSTANCE = new UserConfigHandler(); }
    private UserConfigHandler() {

        try {
            // A stored string that is not valid JSON leaves an empty object instead, so lookups on
            // the config start from nothing rather than from stale data.
            mUserConfig = new JSONObject(ApplicationConfig.getInstance().getUserConfig());
        } catch (JSONException e) {
            mUserConfig = new JSONObject();
        }

        Logger.logd(this, "init():hasUriCustomizations(%b),userConfig(%s)", hasUriCustomizations(), mUserConfig);

        // When the profile is not provisioned yet, no request is sent here; onAppProvisioned has
        // to be called later to trigger the read.
        if (ProfileHandler.getInstance().isProvisioned()) {
            onAppProvisioned();
        }
    }

    // == EVENT HANDLERS =========================================================================================================================
    // region APP NOTIFIER SWITCHBOARD
    public void onAppProvisioned() {
        try {
            Logger.logd(this, "onAppProvisioned():reading user config");
            // This handler is passed as the listener, so the reply lands in
            // onReadUserConfigComplete; any failure here is swallowed and the stored config stays
            // in use.
            new ReadUserConfig(ProfileHandler.getInstance().getUser().getId(), this);
        } catch (Throwable t) {
            // nothing to do
        }
    }

    // endregion

    // == API RESULT HANDLERS ====================================================================================================================
    // region API SWITCHBOARD
    @Override
    public void onReadUserConfigComplete(JSONObject response, APITransactionBase transaction) {
        processResult("onReadUserConfigComplete", response);
    }

    @Override
    public void onSaveUserConfigComplete(JSONObject response, APITransactionBase transaction) {
        processResult("onSaveUserConfigComplete", response);
    }
    // endregion

    // == API RESULT HANDLERS ====================================================================================================================
    // region API PROCESS RESULT
    private void processResult(String methodName, JSONObject response) {
        try {
            // Only a result of "OK" is accepted, and the config is found under data, then mnet,
            // then the current user's id, then user_config; e.g. for user id 42 the reply
            // {"result":"OK","data":{"mnet":{"42":{"user_config":{…}}}}} replaces the config.
            String result = CommonUtils.getJSONStringValue(response, "result");
            boolean isSuccess = CommonUtils.equals("OK", result);
            if (isSuccess) {
                String userId = ProfileHandler.getInstance().getUser().getId();
                JSONObject data = CommonUtils.getJSONObjectValue(response, "data");
                JSONObject mnet = CommonUtils.getJSONObjectValue(data, "mnet");
                JSONObject user = CommonUtils.getJSONObjectValue(mnet, userId);

                JSONObject userConfig = CommonUtils.getJSONObjectValue(user, "user_config");

                // A successful reply without user_config keeps the previous config both in memory
                // and in storage.
                if (null == userConfig) {
                    Logger.loge(this, "processResult(%s)=>OK but empty user_config key", methodName);
                } else {
                    Logger.logd(this, "processResult(%s)=>OK:user_config(%s)", methodName, userConfig);
                    mUserConfig = userConfig;
                    // Persisting the string is what lets the next construction start from this
                    // config instead of an empty one.
                    ApplicationConfig.getInstance().setUserConfig(mUserConfig.toString());
                }
            } else {
                Logger.loge(this, "processResult(%s)=>KO", methodName);
            }
        } catch (Throwable throwable) {
            Logger.loge(this, "processResult(%s):%s", methodName, StackTraceUtil.printStackTrace(throwable));
        }
    }

    public boolean hasUriCustomizations() {
        // True only when global.uri_customization comes back as true; a null Boolean counts as
        // false.
        JSONObject global = CommonUtils.getJSONObjectValue(mUserConfig, "global");
        Boolean hasGlobalUriCustomizations = CommonUtils.getJSONBooleanValue(global, "uri_customization");
        return hasGlobalUriCustomizations != null && hasGlobalUriCustomizations;
    }

    // endregion
}
