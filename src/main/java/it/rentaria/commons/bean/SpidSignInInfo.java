/*
 * Holds SPID sign-in data on top of the base method and email. The public constructor fixes the
 * method to SPID with no email, and an email can be added later. The SpidInfo is stored as a
 * nested JSON object under its own key, so fromJSON can rebuild both the base fields and it.
 */
package it.rentaria.commons.bean;

import it.rentaria.commons.bean.base.SignInInfoBase;
import it.rentaria.commons.bean.base.SignInMethod;
import it.rentaria.commons.utils.CommonUtils;

import org.json.JSONObject;

public class SpidSignInInfo extends SignInInfoBase {

    private static final String KEY_SPID_INFO = "_spidInfo";

    private static final String KEY_ATTRIBUTE_EMAIL = "email";

    private SpidInfo mSpidInfo;

    private SpidSignInInfo() {
        // only for json deserialization
    }

    public SpidSignInInfo(SpidInfo spidInfo) {
        // The email starts null; setUserProvidedEmail fills the inherited field later.
        super(SignInMethod.SPID, null);

        mSpidInfo = spidInfo;
    }

    public void setUserProvidedEmail(String email) {
        mEmail = email;
    }

    public SpidInfo getSpidInfo() {
        return mSpidInfo;
    }

    @Override
    public JSONObject toJSON() throws Throwable {
        JSONObject json = super.toJSON();
        json.put(KEY_SPID_INFO, mSpidInfo.toJSON());

        return json;
    }

    @Override
    protected void readFromJSON(JSONObject json) throws Throwable {
        super.readFromJSON(json);

        mSpidInfo = new SpidInfo(CommonUtils.getJSONObjectValue(json, KEY_SPID_INFO));
    }

    /**
     * Builds the object through the private no-arg constructor, then readFromJSON fills every
     * field.
     */
    public static SpidSignInInfo fromJSON(JSONObject json) throws Throwable {
        SpidSignInInfo signInInfo = new SpidSignInInfo();
        signInInfo.readFromJSON(json);

        return signInInfo;
    }

    @Override
    public String toString() {
        return String.format("\n%s\n%s", super.toString(), mSpidInfo);
    }

}
