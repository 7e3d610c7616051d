/*
 * Adds an access token to the base sign-in info, stored under "_access_token" next to the base
 * fields. fromJSON builds an empty instance and fills it through readFromJSON, which reads the
 * base fields first.
 */
package it.rentaria.commons.bean;

import it.rentaria.commons.bean.base.SignInInfoBase;
import it.rentaria.commons.bean.base.SignInMethod;
import it.rentaria.commons.utils.CommonUtils;

import org.json.JSONObject;

public class SocialSignInInfo extends SignInInfoBase {

    private static final String KEY_ACCESS_TOKEN = "_access_token";

    private String mAccessToken = null;

    /**
     * Used only by fromJSON, which fills the fields afterwards.
     */
    private SocialSignInInfo() {
        //NOP
    }

    public SocialSignInInfo(SignInMethod method, String authToken, String accessToken) {
        super(method, authToken);
        mAccessToken = accessToken;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    @Override
    public JSONObject toJSON() throws Throwable {
        JSONObject json = super.toJSON();
        // Added to the object the base class built, so one JSON object carries both the base
        // fields and the token.
        json.put(KEY_ACCESS_TOKEN, mAccessToken);
        return json;
    }

    @Override
    protected void readFromJSON(JSONObject jsonObject) throws Throwable {
        super.readFromJSON(jsonObject);
        mAccessToken = CommonUtils.getJSONStringValue(jsonObject, KEY_ACCESS_TOKEN);
    }

    public static SocialSignInInfo fromJSON(JSONObject jsonObject) throws Throwable {
        SocialSignInInfo signInInfo = new SocialSignInInfo();
        signInInfo.readFromJSON(jsonObject);
        return signInInfo;
    }

    @Override
    public String  toString() {
        return String.format("%s,mAccessToken(%s)", super.toString(), mAccessToken);
    }

}
