/*
 * Holds an identity document read from JSON with type, start_date, end_date and number, all kept
 * as strings; the constructor rejects objects missing any of the four keys, and toJSON writes the
 * same keys back so the two round-trip.
 */
package it.rentaria.commons.bean;

import it.rentaria.commons.utils.CommonUtils;

import org.json.JSONObject;

public class IDCard {
    private String mType;
    private String mEndDate;
    private String mStartDate;
    private String mNumber;

    public IDCard(JSONObject aJSONObject) throws Throwable {
        // Key presence is checked before parsing, so a null object or one missing any key throws
        // IllegalArgumentException before any field is set.
        if (!checkData(aJSONObject)) throw new IllegalArgumentException("Invalid idCard JSONObject!");
        parse(aJSONObject);
    }

    private boolean checkData(JSONObject aObject) {
        if (aObject == null) return false;
        if (aObject.has("type") && aObject.has("end_date") && aObject.has("start_date") && aObject.has("number")) return true;
        return false;
    }

    private void parse(JSONObject aJSONObject) throws Throwable {
        mType = CommonUtils.getJSONStringValue(aJSONObject, "type");
        // Dates stay in the server's string format; nothing here parses them or checks start
        // against end.
        mEndDate = CommonUtils.getJSONStringValue(aJSONObject, "end_date");
        mStartDate = CommonUtils.getJSONStringValue(aJSONObject, "start_date");
        mNumber = CommonUtils.getJSONStringValue(aJSONObject, "number");
    }

    public String getType() {
        return mType;
    }

    public String getEndDate() {
        return mEndDate;
    }

    public String getStartDate() {
        return mStartDate;
    }

    public String getNumber() {
        return mNumber;
    }

    public String toString() {
        return String.format("[type(%s),startDate(%s),endDate(%s),number(%s)]",mType,mStartDate,mEndDate,mNumber);
    }

    public JSONObject toJSON() throws Throwable {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type",mType);
        jsonObject.put("start_date",mStartDate);
        jsonObject.put("end_date",mEndDate);
        jsonObject.put("number",mNumber);
        return jsonObject;
    }
}
