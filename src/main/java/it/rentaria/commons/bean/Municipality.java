/*
 * Holds one municipality's province, ISTAT code, name, area code and postcode. fromJSON and toJSON
 * use the same five keys, so toJSON output can be read back. buildKey and getDisplayName derive
 * strings from these values.
 */
package it.rentaria.commons.bean;

import it.rentaria.commons.utils.CommonUtils;

import org.json.JSONObject;

/**
 * Municipality information.
 *
 */
public class Municipality {

	private String mProvince;
	private String mIstatCode;
	private String mName;
	private String mAreaCode;
	private String mPostCode;

	/**
	 * Private, so fromJSON is the only way to build an instance.
	 */
	private Municipality() {
	}

	/**
	 * A null object throws IllegalArgumentException before any field is read.
	 */
	public static Municipality fromJSON(JSONObject jsonObject) throws Throwable {
		if(jsonObject == null) {
			throw new IllegalArgumentException("Unable to create Municipality from null jsonObject");
		}

		Municipality muni = new Municipality();

		muni.mProvince = CommonUtils.getNotNullStringFromJSON(jsonObject, "provincia", "mProvince");
		muni.mIstatCode = CommonUtils.getNotNullStringFromJSON(jsonObject, "codice_istat", "mIstatCode");
		muni.mName = CommonUtils.getNotNullStringFromJSON(jsonObject, "name", "mName");
		muni.mAreaCode = CommonUtils.getNotNullStringFromJSON(jsonObject, "prefisso", "mPrefix");
		muni.mPostCode = CommonUtils.getNotNullStringFromJSON(jsonObject, "postcode", "mPostCode");

		return muni;
	}

	public JSONObject toJSON() throws Throwable {
		JSONObject json = new JSONObject();

		json.put("provincia", mProvince);
		json.put("codice_istat", mIstatCode);
		json.put("name", mName);
		json.put("prefisso", mAreaCode);
		json.put("postcode", mPostCode);

		return json;
	}

	public String getProvince() {
		return mProvince;
	}

	public String getIstatCode() {
		return mIstatCode;
	}

	public String getName() {
		return mName;
	}

	public String getAreaCode() {
		return mAreaCode;
	}

	public String getPostcode() {
		return mPostCode;
	}

	public void setPostcode(String postcode) {
		mPostCode = postcode;
	}

	@Override
	public String toString() {
		return String.format("[mName(%s),mProvince(%s),mPostCode(%s),mAreaCode(%s),mIstatCode(%s)]",
				mName, mProvince, mPostCode, mAreaCode, mIstatCode);
	}

	/**
	 * Area code, a space, then the name, e.g. "0543 Forlì"; a null field prints as "null".
	 */
	public String getDisplayName() {
		return String.format("%s %s", mAreaCode, mName);
	}

	/**
	 * Lowercases the three parts and joins them with no separator, then returns the String hash as
	 * decimal text, which may be negative. If any part fails isNotEmpty, the key is "".
	 */
	public static String buildKey(String province, String name, String areaCode) {
		if(CommonUtils.isNotEmpty(province) && CommonUtils.isNotEmpty(name) && CommonUtils.isNotEmpty(areaCode)) {
			return Integer.toString(String.format("%s%s%s", province.toLowerCase(), name.toLowerCase(), areaCode.toLowerCase()).hashCode());
		}

		return "";
	}
}
