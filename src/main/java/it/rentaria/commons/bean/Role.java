/*
 * Reads a role from a JSON object holding "id" and "type". The type text is mapped to a Type
 * constant by turning hyphens into underscores and uppercasing it, and text that names no constant
 * becomes UNKNOWN instead of failing. The is-methods test the parsed type. toJSON reverses the
 * mapping, so "lyber-admin" is read as LYBER_ADMIN and written back as "lyber-admin".
 */
package it.rentaria.commons.bean;

import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.Logger;

import org.json.JSONObject;

/**
 * Role bean
 */

public class Role {
    public enum Type {
        MNET, LYBER_ADMIN, LYBER, LYBER_OLD_ADMIN, ADMIN, LYBER_OLD,
        UNKNOWN,
        MTALK, MTALK_TRIAL, MTALK_TRIAL_SOSPESO, MTALK_SCADUTO, MTALK_TRIAL_SCADUTO,
        SMSBULK,
        VOIP,
        OLO2OLO_SOAP,
        CAC_WIZARD,
        ANTIFRODE,
        VOIP_SOSPESO,
        ALLOWEDFN,
        CLOSINGFN2021,
    };

    private String mId;
    private Type mType;

    /**
     * Holds "mtalk" and "mtalk_trial" with underscores, not the hyphenated form toJSON writes.
     */
    public static final String MTALK_OBJECT_KEYS[] = {Type.MTALK.toString().toLowerCase(), Type.MTALK_TRIAL.toString().toLowerCase()};

    /**
     * mType is set first so it is UNKNOWN rather than null; a null object or a missing "id" or
     * "type" key throws IllegalArgumentException before parsing.
     */
    public Role(JSONObject jsonObject) throws Throwable {
        mType = Type.UNKNOWN;

        if(!checkData(jsonObject))
            throw new IllegalArgumentException("Invalid role JSONObject!");

        parse(jsonObject);
    }

    private boolean checkData(JSONObject jsonObject) {
        if(jsonObject == null)
            return false;

        return jsonObject.has("id") && jsonObject.has("type");
    }


    private void parse(JSONObject jsonObject) throws Throwable {
        mId = CommonUtils.getJSONStringValue(jsonObject,"id");
        String typeValue = CommonUtils.getJSONStringValue(jsonObject,"type");
        
        try {
        	// "mtalk-trial" becomes MTALK_TRIAL; any failure, such as text naming no constant, is
        	// logged and leaves mType UNKNOWN.
        	mType = Type.valueOf(typeValue.replace('-', '_').toUpperCase());
        }
        catch (Throwable tr) {
            mType = Type.UNKNOWN;
            Logger.loge(this,"parse():unknown role(%s) => set to UNKNOWN", typeValue);
        }
    }

    public String getId() {
        return mId;
    }

    public Type getType() {
        return mType;
    }

    public boolean isLyberExtension() {
        return mType == Type.LYBER;
    }

    public boolean isLyberAdmin() {
        return mType == Type.LYBER_ADMIN;
    }

    public boolean isMnet() {
        return mType == Type.MNET;
    }

    /**
     * True only for LYBER and LYBER_ADMIN; the LYBER_OLD types are not included.
     */
    public boolean isLyber() {
        return isLyberAdmin() || isLyberExtension();
    }

    public boolean isOldLyberAdmin() {
        return mType == Type.LYBER_OLD_ADMIN;
    }

    /**
     * MTALK_TRIAL_SOSPESO and the SCADUTO types return false.
     */
    public boolean isMtalk() {
        return (mType == Type.MTALK) || (mType == Type.MTALK_TRIAL);
    }

	public boolean isVoIP() {
		return mType == Type.VOIP;
    }

    @Override
    public String toString() {
        return String.format("[type(%s),id(%s)]", getType(), getId());
    }

    public JSONObject toJSON() throws Throwable {
        JSONObject jsonData = new JSONObject();

        jsonData.put("id", mId);
        // Writes lowercase with hyphens, e.g. LYBER_OLD_ADMIN as "lyber-old-admin". A null mId is
        // dropped by put, and the Role constructor would then reject the result.
        jsonData.put("type", mType.toString().toLowerCase().replace('_', '-'));

        return jsonData;
    }

}
