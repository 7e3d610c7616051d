/*
 * Holds the owner of an identity as read from JSON: first and last name, fiscal code, country and
 * a validated flag. The constructor requires all five keys, and toJSON writes them back with
 * validated as 1 or 0, matching what parse reads.
 */
package it.rentaria.commons.bean;

import it.rentaria.commons.utils.CommonUtils;

import org.json.JSONObject;

public class IdentityOwner {
    private String mFirstName;
    private String mLastName;
    private String mTaxCode;
    private String mCountryCode;
    private boolean mValidated;

    public IdentityOwner(JSONObject aJSONObject) throws Throwable {
        if (!checkData(aJSONObject)) throw new IllegalArgumentException("Invalid ownerObject JSONObject!");
        parse(aJSONObject);
    }

    private boolean checkData(JSONObject aObject) {
        if (aObject == null) return false;
        // All five keys must be present, including "validated", even though parse tolerates a bad
        // value for it.
        if (aObject.has("first_name") && aObject.has("last_name") && aObject.has("fiscal_code") && aObject.has("country") && aObject.has("validated")) return true;
        return false;
    }

    private void parse(JSONObject aJSONObject) throws Throwable {
        mFirstName = CommonUtils.getJSONStringValue(aJSONObject,"first_name");
        mLastName = CommonUtils.getJSONStringValue(aJSONObject,"last_name");
        // The JSON key is "fiscal_code", exposed here as the tax code.
        mTaxCode = CommonUtils.getJSONStringValue(aJSONObject,"fiscal_code");
        mCountryCode = CommonUtils.getJSONStringValue(aJSONObject,"country");
        try {
            // Any integer above zero means validated, e.g. 1 or 2; 0 or negatives do not. A null
            // value makes the unboxing throw and, like any other read failure, leaves the flag
            // false.
            mValidated = CommonUtils.getJSONIntegerValue(aJSONObject,"validated") > 0;
        } catch (Throwable th) {
            mValidated = false;
        }
    }

    public String getFirstName() {
        return mFirstName;
    }
    public String getLastName() { return mLastName; }
    public String getTaxCode() {
        return mTaxCode;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public boolean isValidated() {
        return mValidated;
    }

    public String toString() {
        return String.format("firstName(%s),lastName(%s),fiscalCode(%s),countryCode(%s),validated(%b)",mFirstName,mLastName,mTaxCode,mCountryCode,mValidated);
    }

    public JSONObject toJSON() throws Throwable {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("first_name",mFirstName);
        jsonObject.put("last_name", mLastName);
        jsonObject.put("fiscal_code",mTaxCode);
        jsonObject.put("country",mCountryCode);
        jsonObject.put("validated",mValidated ? 1 : 0);

        return jsonObject;
    }
}
