/*
 * Parses the JSON for one URI into allowed CLIs, the current CLI, active landlines, push tokens
 * and divert settings. The constructor checks the keys and runs parse once. Landlines are sorted
 * so that index 0 is the primary, and every is*Number query and the label resource id read that
 * primary. onPushReachabilityChanged updates the token set afterwards. Two comparators order
 * landlines within an instance and whole MtalkInfo objects against each other.
 */
package it.rentaria.mtalk.bean;

import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.pushservice.PushHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MtalkInfo {

	private JSONObject mJSON = null;
	private String mUri;
	/**
	 * Distinct CLIs from allowed_cli in set iteration order, with the anonymous CLI always
	 * appended last, so the list is never empty after parse.
	 */
	private final List<CLI> mAllowedClis = new ArrayList<CLI>();
	/**
	 * One of the allowed CLIs, picked from the cli and show_cli status strings.
	 */
	private CLI mCli;
	private Divert mDivert;
	private final Set<String> mPushTokens = new HashSet<String>();
	/**
	 * Only active landlines, sorted by LandlineCliComparator; index 0 is the primary.
	 */
	private final List<Landline> mLandlines = new ArrayList<Landline>();

	public MtalkInfo(String uri, JSONObject _json) throws Throwable {
		if (checkData(uri, _json)) {
			mUri = uri;
			mJSON = _json;
			parse();
		} else {
			throw new IllegalArgumentException("Invalid mTalk JSONObject!");
		}
	}

	/**
	 * The uri must be non-empty and all four keys must be present; otherwise the constructor
	 * throws IllegalArgumentException.
	 */
	private boolean checkData(String uri, JSONObject _json) {
		return !CommonUtils.isEmpty(uri) //
				&& _json != null //
				&& _json.has("allowed_cli") //
				&& _json.has("cli") //
				&& _json.has("show_cli") //
				&& _json.has("numbers");
	}

	private void parse() throws Throwable {
		JSONArray allowedClis = CommonUtils.getJSONArrayValue(mJSON, "allowed_cli");
		// Passing through a HashSet drops duplicates, as judged by CLI equality, but loses the
		// array order.
		Set<CLI> allowedClisSet = new HashSet<CLI>();
		if (allowedClis != null) {
			for (int i = 0; i < allowedClis.length(); i++) {
				allowedClisSet.add(CLI.fromAllowed(allowedClis.getString(i)));
			}
		}
		mAllowedClis.addAll(allowedClisSet);
		// Added after the set copy so that it is the last entry; canShowCli relies on it always
		// being present.
		mAllowedClis.add(CLI.getAnonymous());
		mCli = CLI.fromStatus(mAllowedClis, //
				CommonUtils.getJSONStringValue(mJSON, "cli"), //
				CommonUtils.getJSONStringValue(mJSON, "show_cli"));

		JSONObject landlines = CommonUtils.getJSONObjectValue(mJSON, "numbers");
		// numbers is guaranteed by checkData. Each key is a landline number and each value holds
		// its details; inactive landlines are dropped here.
		for (Iterator<String> iterator = landlines.keys(); iterator.hasNext();) {
			final String key = iterator.next();
			final Landline landline = new Landline(key, CommonUtils.getJSONObjectValue(landlines, key));
			if (landline.isActive()) {
				mLandlines.add(landline);
			}
		}
		// Has to run after mAllowedClis is filled, because the comparator checks CLI membership.
		Collections.sort(mLandlines, new LandlineCliComparator());

		mPushTokens.addAll(PushHandler.getInstance().parsePushTokensByUriJSONObject(mJSON));

		mDivert = Divert.fromURIJSON(mJSON);
	}

	public String getUri() {
		return mUri;
	}

	/**
	 * Returns the live set, so it also shows changes made later by onPushReachabilityChanged.
	 */
	public Set<String> getPushTokens() {
		return mPushTokens;
	}

	public boolean hasLandlines() {
		return mLandlines.size() > 0;
	}

	public List<Landline> getLandlines() {
		return mLandlines;
	}

	public Landline getPrimaryLandline() {
		if (hasLandlines()) {
			return mLandlines.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Copies the list and drops the primary, so the result is empty when there are zero or one
	 * landlines, and changing it leaves mLandlines alone.
	 */
	public List<Landline> getSecondaryLandlines() {
		List<Landline> secondaries = new ArrayList<Landline>(mLandlines);
		if (secondaries.size() > 0) {
			secondaries.remove(0);
		}
		return secondaries;
	}

	public List<CLI> allowedClis() {
		return mAllowedClis;
	}

	/**
	 * True when there is any CLI besides the anonymous one appended in parse.
	 */
	public boolean canShowCli() {
		return mAllowedClis.size() > 1;
	}

	public CLI getCLI() {
		return mCli;
	}

	public Divert getDivert() {
		return mDivert;
	}

	/**
	 * The token is added when this URI is in the reachable set and removed otherwise; uris must
	 * not be null.
	 */
	public void onPushReachabilityChanged(Set<String> uris, String pushToken) {
		if (uris.contains(mUri)) {
			mPushTokens.add(pushToken);
		} else {
			mPushTokens.remove(pushToken);
		}
	}

	/**
	 * This and each is*Number query below return false when there is no primary landline.
	 */
	public boolean isFreeNumber() {
		Landline primaryLandline = getPrimaryLandline();
		return primaryLandline != null ? primaryLandline.isFreeNumber() : false;
	}

	public boolean isSmartNumber() {
		Landline primaryLandline = getPrimaryLandline();
		return primaryLandline != null ? primaryLandline.isSmartNumber() : false;
	}

	public boolean isSmartNumberBusiness() {
		Landline primaryLandline = getPrimaryLandline();
		return primaryLandline != null ? primaryLandline.isSmartNumberBusiness() : false;
	}
	
	public boolean isSmartNumberPro() {
		Landline primaryLandline = getPrimaryLandline();
		return primaryLandline != null ? primaryLandline.isSmartNumberPro() : false;
	}

	public boolean isSmartNumberPro1() {
		Landline primaryLandline = getPrimaryLandline();
		return primaryLandline != null ? primaryLandline.isSmartNumberPro1() : false;
	}

	public boolean isSmartNumberPro2() {
		Landline primaryLandline = getPrimaryLandline();
		return primaryLandline != null ? primaryLandline.isSmartNumberPro2() : false;
	}

	public boolean isSmartNumberPro3() {
		Landline primaryLandline = getPrimaryLandline();
		return primaryLandline != null ? primaryLandline.isSmartNumberPro3() : false;
	}

	/**
	 * The checks run in this order and the first true one picks the label, so a number that
	 * reports both Pro1 and smart gets the Pro1 label. 0 means nothing matched, which includes
	 * having no landlines.
	 */
	public int getFormattedLandlineLabelResId() {
		int resId = 0;
		if (isFreeNumber()) {
			resId = R.string.formatted_freenumber;
		} else if (isSmartNumberPro1()) {
			resId = R.string.formatted_smartnumber_pro_1;
		} else if (isSmartNumberPro2()) {
			resId = R.string.formatted_smartnumber_pro_2;
		} else if (isSmartNumberPro3()) {
			resId = R.string.formatted_smartnumber_pro_3;
		} else if (isSmartNumberBusiness()) {
			resId = R.string.formatted_smartnumber_business;
		} else if (isSmartNumber()) {
			resId = R.string.formatted_smartnumber;
		}
		return resId;
	}

	@Override
	public String toString() {
		// Entries after the primary are listed under "others:", and each push token is printed
		// through PushToken.dumpToken.
		StringBuilder otherNumbers = new StringBuilder();
		if (mLandlines.size() > 1) {
			otherNumbers.append("others:");
		}
		for (int i = 1; i < mLandlines.size(); i++) {
			otherNumbers.append(String.format("\n\t\t%s", mLandlines.get(i).toString()));
		}

		StringBuilder pushTokens = new StringBuilder();
		if (mPushTokens.size() > 0) {
			pushTokens.append("tokens:");
		}
		for (String token : mPushTokens) {
			pushTokens.append(String.format("\n\t\t%s", PushToken.dumpToken(token)));
		}

		return String
				.format("\n\turiDetails(%s)\n\tlandlines(%d)\n\tcanShowCli(%b)\n\tmCli(%s)\n\tmAllowedClis(%s)\n\tmDivert(%s)\n\tprimaryLandline(%s)\n\tsecondaryLandlines(%s)\n\t%s%s", //
						new UriPreferences(mUri).toString() //
						, mLandlines.size() //
						, canShowCli() //
						, mCli //
						, mAllowedClis //
						, mDivert //
						, getPrimaryLandline() //
						, getSecondaryLandlines() //
						, pushTokens //
						, otherNumbers //
				);
	}

	/**
	 * Non-static because it reads this instance's mAllowedClis and mLandlines.
	 */
	public class LandlineCliComparator<T> implements Comparator<T> {

		@Override
		public int compare(T lhs, T rhs) {
			try {
				Landline landlineOne = (Landline) lhs;
				Landline landlineTwo = (Landline) rhs;

				// A smart number goes before a free one whichever side it is on; for example, free
				// against smart returns 1.
				if ((landlineOne.isSmartNumber() && landlineTwo.isFreeNumber())
						|| (landlineOne.isFreeNumber() && landlineTwo.isSmartNumber())) {
					return landlineOne.isSmartNumber() ? -1 : 1;
				} else {
					// Otherwise a landline whose number is an allowed CLI comes first, and ties
					// are broken by each landline's index in mLandlines.
					boolean leftCli = mAllowedClis.contains(CLI.fromE164(landlineOne.getNumberE164()));
					boolean rightCli = mAllowedClis.contains(CLI.fromE164(landlineTwo.getNumberE164()));
					if (leftCli != rightCli) {
						return leftCli ? -1 : 1;
					} else {
						return mLandlines.indexOf(landlineOne) < mLandlines.indexOf(landlineTwo) ? -1 : 1;
					}
				}
			} catch (Throwable tr) {
				// Cast or lookup errors are logged and the pair is treated as equal.
				Logger.loge(this, "compare():%s", StackTraceUtil.printStackTrace(tr));
				return 0;
			}

		}
	}

	/**
	 * Puts free-number entries first, then orders the rest by the primary landline's E164 string
	 * in plain string order.
	 */
	public static class MtalkInfoComparator<T> implements Comparator<T> {
		@Override
		public int compare(T lhs, T rhs) {
			try {
				MtalkInfo left = (MtalkInfo) lhs;
				MtalkInfo right = (MtalkInfo) rhs;

				if (left.isFreeNumber() != right.isFreeNumber()) {
					return left.isFreeNumber() ? -1 : 1;
				} else {
					// An entry without a primary landline throws here; the error is logged and the
					// result is 0.
					return left.getPrimaryLandline().getNumberE164()
							.compareTo(right.getPrimaryLandline().getNumberE164());
				}
			} catch (Throwable tr) {
				Logger.loge(this, "compare():%s", StackTraceUtil.printStackTrace(tr));
				return 0;
			}
		}
	}
}
