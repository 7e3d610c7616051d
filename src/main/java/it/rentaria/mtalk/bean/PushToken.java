package it.rentaria.mtalk.bean;

import it.rentaria.commons.Application;
import it.rentaria.commons.utils.CommonUtils;

import java.util.Date;

import org.json.JSONObject;

/**
 * Push token and its data parsed from JSON
 *
 */

@SuppressWarnings("unused")
public class PushToken {
	
	public enum Type {
		FCM, APN, UNKNOWN
	}
	
	private String mToken;
	private Type mType;
	private String mEnv;
	private String mUri;
	private Date mCreationDate;
	private Date mUpdateDate;
	private JSONObject mJSON;
	
	/**
	 * Prevents building a token without its data.
	 */
	private PushToken() {
	}
	
	/**
	 * Constructor
	 * 
	 * @param token
	 * @param json
	 * @throws Throwable
	 */
	public PushToken(String token, JSONObject json) throws Throwable {
		// The token must be non-empty, and the JSON must carry env, type, creation_date,
		// update_date and uri; otherwise IllegalArgumentException is thrown.
		if (!checkData(token, json)) throw new IllegalArgumentException("Invalid token JSONObject!");
		mToken = token;
		mJSON = json;
		parse();
	}
	
	private boolean checkData(String token, JSONObject json) {
		return !CommonUtils.isEmpty(token) &&
				json != null &&
				json.has("env") &&
				json.has("type") &&
				json.has("creation_date") &&
				json.has("update_date") &&
				json.has("uri");
	}
	
	/**
	 * Parse JSON data
	 * 
	 * @throws Throwable
	 */
	private void parse() throws Throwable {
		
		mEnv = CommonUtils.getJSONStringValue(mJSON, "env");
		mUri = CommonUtils.getJSONStringValue(mJSON, "uri");
		// An unparsable date propagates out of the constructor.
		mCreationDate = CommonUtils.parsePlatformDate(CommonUtils.getJSONStringValue(mJSON, "creation_date"));
		mUpdateDate = CommonUtils.parsePlatformDate(CommonUtils.getJSONStringValue(mJSON, "update_date"));
		
		// This is the fallback when "type" is absent or is not exactly FCM or APN, since valueOf
		// is case-sensitive.
		mType = Type.UNKNOWN;
		
		try {
			mType = Type.valueOf(CommonUtils.getJSONStringValue(mJSON, "type"));
		} catch (Throwable t) {
		}
		
	}
	
	/**
	 * Push token type
	 * 
	 * @return
	 */
	public Type getType() {
		return mType;
	}
	
	/**
	 * Environment name
	 * 
	 * @return
	 */
	public String getEnv() {
		return mEnv;
	}
	
	/**
	 * URI associated to push-token
	 * 
	 * @return
	 */
	public String getUri() {
		return mUri;
	}
	
	/**
	 * Creation date
	 * 
	 * @return
	 */
	public Date getCreationDate() {
		return mCreationDate;
	}
	
	/**
	 * Update date
	 * 
	 * @return
	 */
	public Date getUpdateDate() {
		return mUpdateDate;
	}
	
	@Override
	public String toString() {
		return String.format("[mType(%s),mEnv(%s),mUri(%s),mCreationDate(%s),mUpdateDate(%s),mToken(%s)]",
				mType,
				mEnv,
				mUri,
				CommonUtils.getSimpleLocalizedFormattedDate(mCreationDate),
				CommonUtils.getSimpleLocalizedFormattedDate(mUpdateDate),
				dumpToken(mToken));
	}
	
	/**
	 * Dump a token so that only first and last 4 characters are kept (outside developer mode)
	 * 
	 * @return
	 */
	public static String dumpToken(String token) {
		// Outside developer mode, tokens of 8 or more characters are shortened, so
		// "abcdefgh12345678" becomes "abcd...5678". Shorter, empty or null tokens come back
		// unchanged.
		return (!Application.getInstance().isDeveloperMode() && !CommonUtils.isEmpty(token) && token.length() >= 8) ? String.format("%s...%s", token.substring(0, 4), token.substring(token.length() - 4)) : token;
	}

}
