/*
 * Common sign-in data, a method and an email, with JSON round-tripping that subclasses extend.
 * toJSON writes both fields, readFromJSON restores them, and parseMethod reads just the method
 * from the same JSON.
 */
package it.rentaria.commons.bean.base;

import it.rentaria.commons.utils.CommonUtils;

import org.json.JSONObject;

/**
 * Informazioni sull' accesso utilizzato.
 */
public abstract class SignInInfoBase {

    private static final String KEY_METHOD = "_method";
    private static final String KEY_EMAIL = "_email";

    protected SignInMethod mMethod;

    protected String mEmail;

    // NOTA: il costruttore vuoto e' dovuto alla json deserialization
    protected SignInInfoBase() {
        super();
    }

    protected SignInInfoBase(SignInMethod method, String email) {
        mMethod = method;
        mEmail = email;
    }

    public SignInMethod getMethod() {
        return mMethod;
    }

    public String getEmail() {
        return mEmail;
    }

    public JSONObject toJSON() throws Throwable {
        JSONObject json = new JSONObject();

        // The method is stored by ordinal, so reordering SignInMethod changes what saved data
        // decodes to.
        json.put(KEY_METHOD, (int) mMethod.ordinal());
        json.put(KEY_EMAIL, mEmail);

        return json;
    }

    protected void readFromJSON(JSONObject json) throws Throwable {
        // A stored value outside the ordinal range throws ArrayIndexOutOfBoundsException here.
        mMethod = SignInMethod.values()[CommonUtils.getJSONIntegerValue(json, KEY_METHOD)];
        mEmail = CommonUtils.getJSONStringValue(json, KEY_EMAIL);
    }

    /**
     * Reads only the method, with the same ordinal lookup as readFromJSON, without building an
     * instance.
     */
    public static SignInMethod parseMethod(JSONObject json) {
        return SignInMethod.values()[CommonUtils.getJSONIntegerValue(json, KEY_METHOD)];
    }

    @Override
    public String toString() {
        return String.format("method(%s),email(%s)", mMethod, mEmail);
    }

    /**
     * Defaults to false; subclasses may override it.
     */
    public boolean needsEmailValidation() {
        return false;
    }
}
