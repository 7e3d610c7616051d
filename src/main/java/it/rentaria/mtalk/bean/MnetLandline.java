/*
 * Holds one landline number with its free flag and timestamp. The number is not part of the JSON,
 * so fromJSON receives it separately and toJSON writes only the other two values.
 */
package it.rentaria.mtalk.bean;

import it.rentaria.commons.utils.CommonUtils;

import org.json.JSONObject;

public class MnetLandline {

	private String mE164 = null;
	private boolean mIsFree = false;
	/**
	 * -1 marks an unknown time; toString then prints null instead of a formatted time.
	 */
	private long mTimestamp = -1;

	private MnetLandline() {
		// Only statics allowed!
	}

	/**
	 * Builds a landline from the number alone; isFree stays false and the timestamp stays -1.
	 */
	public static MnetLandline fromE164(String numberE164) {
		MnetLandline landline = new MnetLandline();
		landline.mE164 = numberE164;
		return landline;
	}

	public static MnetLandline fromJSON(String numberE164, JSONObject jsonObject) throws Throwable {
		MnetLandline landline = new MnetLandline();
		landline.mE164 = numberE164;
		landline.mIsFree = CommonUtils.getJSONBooleanValue(jsonObject, "is_free");
		Long timestamp = CommonUtils.getJSONLongValue(jsonObject, "timestamp");
		// A null timestamp is replaced by the current time in milliseconds.
		landline.mTimestamp = timestamp == null ? System.currentTimeMillis() : timestamp;
		return landline;
	}

	public JSONObject toJSON() throws Throwable {
		JSONObject jDisplay = new JSONObject();
		jDisplay.put("is_free", mIsFree);
		jDisplay.put("timestamp", mTimestamp);
		return jDisplay;
	}

	public String getE164() {
		return mE164;
	}

	public long getTimestamp() {
		return mTimestamp;
	}

	public boolean isFree() {
		return mIsFree;
	}

	@Override
	public String toString() {
		return String.format("{number(%s),isFree(%b),timestamp(%s)}", mE164, mIsFree, //
				mTimestamp == -1 ? null : CommonUtils.getLocalizedFormattedTime(mTimestamp, false));
	}
}
