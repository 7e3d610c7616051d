/*
 * Turns one search string into a municipality filter whose mode is fixed by the factory that
 * builds it. Each factory extracts and trims its part of the input and records a Type. isValid
 * checks only the part that mode needs. splitMatch returns a Municipality's area code and name as
 * display text, with the part that matches the filter marked through getHtmlFormattedText. The
 * factories log and swallow exceptions, so they always return a filter with its type set.
 */
package it.rentaria.commons.bean;

import android.util.Pair;

import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Municipality filter.
 *
 */
public class MunicipalitiesFilter {

	/**
	 * Records which factory built the filter; it picks the rule isValid applies and whether
	 * splitMatch builds an area-code part.
	 */
	public enum Type { AREACODE, AREACODE_NAME, NAME, POSTCODE }

	/**
	 * Matches a run of digits; with find() the first run anywhere in the input is taken, e.g. "CAP
	 * 0543x" gives "0543".
	 */
	private static final Pattern mAreaCodePattern = Pattern.compile("\\d+");

	private String mAreaCode = null;
	private String mName = null;
	private String mPostcode = null;
	private String mIstatCode = null;

	private Type mType;

	private MunicipalitiesFilter() {
		//NOP
	}

	/**
	 * Empty input or input without digits leaves mAreaCode null, which isValid rejects for this
	 * type.
	 */
	public static MunicipalitiesFilter createAreaCodeFilter(String areaCode) {
		MunicipalitiesFilter filter = new MunicipalitiesFilter();
		filter.mType = Type.AREACODE;
		try {
			if (CommonUtils.isNotEmpty(areaCode)) {
				Matcher matcher = mAreaCodePattern.matcher(areaCode);
				if (matcher.find()) {
					filter.mAreaCode = matcher.group();
				}
			}
		} catch (Throwable tr) {
			Logger.loge(null, "MunicipalitiesFilter.createAreaCodeFilter():%s", StackTraceUtil.printStackTrace(tr));
		}
		return filter;
	}

	public static MunicipalitiesFilter createAreaCodeNameFilter(String areaCodeName) {
		MunicipalitiesFilter filter = new MunicipalitiesFilter();
		filter.mType = Type.AREACODE_NAME;
		try {
			if (CommonUtils.isNotEmpty(areaCodeName)) {
				Matcher matcher = mAreaCodePattern.matcher(areaCodeName);
				if (matcher.find()) {
					filter.mAreaCode = matcher.group();
					// replace removes every copy of the digit run, not just the first: "12 Via 12"
					// gives area code "12" and name "Via", while "0543 Forlì" gives "0543" and
					// "Forlì".
					filter.mName = CommonUtils.trim(areaCodeName.replace(filter.mAreaCode, ""));
				} else {
					// With no digits, the whole trimmed input becomes the name and the area code
					// stays null.
					filter.mName = CommonUtils.trim(areaCodeName);
				}
			}
		} catch (Throwable tr) {
			Logger.loge(null, "MunicipalitiesFilter.createAreaCodeNameFilter():%s", StackTraceUtil.printStackTrace(tr));
		}
		return filter;
	}

	public static MunicipalitiesFilter createNameFilter(String name) {
		MunicipalitiesFilter filter = new MunicipalitiesFilter();
		filter.mType = Type.NAME;
		try {
			if (CommonUtils.isNotEmpty(name)) {
				filter.mName = CommonUtils.trim(name);
			}
		} catch (Throwable tr) {
			Logger.loge(null, "MunicipalitiesFilter.createNameFilter():%s", StackTraceUtil.printStackTrace(tr));
		}
		return filter;
	}

	public static MunicipalitiesFilter createPostcodeFilter(String postcode) {
		MunicipalitiesFilter filter = new MunicipalitiesFilter();
		filter.mType = Type.POSTCODE;
		try {
			if (CommonUtils.isNotEmpty(postcode)) {
				filter.mPostcode = CommonUtils.trim(postcode);
			}
		} catch (Throwable tr) {
			Logger.loge(null,"MunicipalitiesFilter.createPostcodeFilter():%s", StackTraceUtil.printStackTrace(tr));
		}
		return filter;
	}

	/**
	 * Area code and name each need at least two characters. In AREACODE_NAME mode either one is
	 * enough, so "5 R" fails but "5 Ro" passes. The postcode rule is left to
	 * CommonUtils.validatePostCode.
	 */
	public boolean isValid() {
		boolean areaCodeValid = CommonUtils.isNotEmpty(mAreaCode) && (mAreaCode.length() > 1);
		boolean nameValid = CommonUtils.isNotEmpty(mName) && (mName.length() > 1);
		boolean postocdeValid = CommonUtils.validatePostCode(mPostcode, false);
		CommonUtils.validateIstatCode(mIstatCode, false);

		return !(((mType == Type.AREACODE) && !areaCodeValid) ||
				((mType == Type.AREACODE_NAME) && !(areaCodeValid||nameValid)) ||
				((mType == Type.NAME) && !nameValid) ||
				((mType == Type.POSTCODE) && !postocdeValid));
	}

	public String getAreaCode() {
		return mAreaCode;
	}

	public String getName() {
		return mName;
	}

	public String getPostcode() {
		return mPostcode;
	}

	public String getIstatCode() {
		return mIstatCode;
	}

	public Type getType() {
		return mType;
	}

	@Override
	public String toString() {
		return String.format("[mAreaCode(%s),mName(%s),mPostcode(%s),mIstatCode(%s),mType(%s),isValid(%b)]",
				mAreaCode, mName, mPostcode, mIstatCode, mType, isValid());
	}

	@Override
	public boolean equals(Object other) {
		boolean res = false;
		if((other!=null) && (other instanceof MunicipalitiesFilter)) {
			MunicipalitiesFilter filter = (MunicipalitiesFilter)other;
			res = (this.mType == filter.mType) &&
					CommonUtils.equals(this.mAreaCode, filter.mAreaCode) &&
					CommonUtils.equals(this.mName, filter.mName) &&
					CommonUtils.equals(this.mPostcode, filter.mPostcode) &&
					CommonUtils.equals(this.mIstatCode, filter.mIstatCode);
		}
		return res;
	}

	public Pair<CharSequence, CharSequence> splitMatch(Municipality municipality) {
		try {
			String areaCode = municipality.getAreaCode();
			String name = municipality.getName();

			CharSequence nameNew = name;
			// Starts as the municipality's own area code plus a space in AREACODE_NAME mode, and
			// null in every other mode.
			CharSequence areaCodeOriginal = (mType == Type.AREACODE_NAME) ? String.format("%s ", areaCode) : null;

			if ((mType == Type.AREACODE_NAME) && CommonUtils.isNotEmpty(mAreaCode)) {
				// The pattern is quoted and anchored at the start, so filter "054" matches area
				// code "0543"; the first element then holds the filter's own text "054 " passed to
				// getHtmlFormattedText with #333333.
				Pattern pattern = Pattern.compile(String.format("^%s", Pattern.quote(mAreaCode)), Pattern.CASE_INSENSITIVE);
				Matcher matcher = pattern.matcher(areaCode);
				if (matcher.find()) {
					areaCodeOriginal = CommonUtils.getHtmlFormattedText(String.format("%s ", mAreaCode), false, false, "#333333");
				}
			}

			if (CommonUtils.isNotEmpty(mName)) {
				// \S* lets the match reach back to the start of the word holding the name: filter
				// "ora" on "San Forano" matches "Fora", splitting the name into "San ", the marked
				// "Fora" and "no".
				Pattern pattern = Pattern.compile(String.format("\\S*%s", Pattern.quote(mName)), Pattern.CASE_INSENSITIVE);
				Matcher matcher = pattern.matcher(nameNew);
				if (matcher.find()) {
					int matchStart = matcher.start();
					int matchEnd =  matcher.end();
					nameNew = CommonUtils.getHtmlFormattedText(new CommonUtils.FormatRule(name.substring(0, matchStart),false, false, null),
							new CommonUtils.FormatRule(name.substring(matchStart, matchEnd), false, false, "#333333"),
							new CommonUtils.FormatRule(name.substring(matchEnd), false, false, null)
					);
				}
			}

			return new Pair<CharSequence, CharSequence>(areaCodeOriginal, nameNew);
		} catch (Throwable tr) {
			Logger.loge(this, "splitMatch():%s", StackTraceUtil.printStackTrace(tr));
		}

		// Any failure falls back to the plain area code and name; unlike the normal path, the
		// first element is then set in every mode.
		return new Pair<CharSequence, CharSequence>(municipality.getAreaCode(), municipality.getName());
	}
}
