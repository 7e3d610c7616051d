/*
 * A sign-in record for the MNET method keyed by phone number; fromJSON fills a blank instance
 * through the inherited readFromJSON.
 */
package it.rentaria.commons.bean;

import it.rentaria.commons.bean.base.SignInInfoBase;
import it.rentaria.commons.bean.base.SignInMethod;

import org.json.JSONObject;

public class MnetSignInInfo extends SignInInfoBase {

    /**
     * Used by fromJSON, which populates the fields afterwards.
     */
    private MnetSignInInfo() { }

    public MnetSignInInfo(String aPhoneNumber) {
        super(SignInMethod.MNET, aPhoneNumber);
    }

    public static MnetSignInInfo fromJSON (JSONObject aJSON) throws Throwable {
        MnetSignInInfo aPhoneNumberSingInInfo = new MnetSignInInfo();
        aPhoneNumberSingInInfo.readFromJSON(aJSON);
        return aPhoneNumberSingInInfo;
    }
}
