package it.rentaria.mtalk.bean;

import it.rentaria.commons.bean.Role;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.mtalk.protocol.ProfileHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bean implementation for collection of credit details
 */
public class BalanceInfo {
	// ==================== private members
	/**
	 * Mnet credit value and type
	 */
	private BalanceDetail mMnetBalance;

	/**
	 * List of mnet users balances for each landline
	 */
	private final Map<String, List<BalanceDetail>> mUriBalances = new HashMap<String, List<BalanceDetail>>();

	/**
	 * JSON used to populate credit details
	 */
	private JSONObject mJSON;

	// ==================== public methods
	/**
	 * Constructor
	 */
	@SuppressWarnings("unused")
	private BalanceInfo() {
		/**
		 * Should not be called
		 */
	}

	/**
	 * Constructor
	 *
	 * @param jsonObject JSON representation of credit
	 */
	public BalanceInfo(JSONObject jsonObject) throws Throwable {
		if (!checkData(jsonObject)) {
			throw new IllegalArgumentException("Invalid balanceObject JSONObject!");
		}

		mJSON = jsonObject;
		parse();
	}

	/**
	 * Checks if provided JSON contains necessary information to parse itself
	 *
	 * @param json JSON Data to be checked
	 * @return True if it contains information False otherwise
	 */
	private boolean checkData(JSONObject json) {
		if (json == null) {
			return false;
		}

		// verify if all elements are there.
		JSONObject data = CommonUtils.getJSONObjectValue(json, "data");

		// The constructor accepts only a "data" object containing "mnet". Per-landline sections
		// are optional.
		if ((data == null) || !data.has("mnet")) {
			return false;
		}

		return true;
	}

	/**
	 * Parses provided JSONObject containing credit information
	 *
	 * @throws Throwable
	 */
	private void parse() throws Throwable {
		JSONObject data = CommonUtils.getJSONObjectValue(mJSON, "data");
		JSONObject mnet = CommonUtils.getJSONObjectValue(data, "mnet");

		// retrieving mnet balance from its first key
		mMnetBalance = new BalanceDetail(null, CommonUtils.getJSONObjectValue(mnet, mnet.keys().next()));


		// When one URI appears under several role keys, the later key's list replaces the earlier
		// one in the map.
		for (String entry : Role.MTALK_OBJECT_KEYS) {
			JSONObject reference = CommonUtils.getJSONObjectValue(data, entry);

			if (reference == null) {
				continue;
			}

			for (Iterator<String> i = reference.keys(); i.hasNext(); ) {
				// landline uri
				String uri = i.next();

				// new balance detail
				List<BalanceDetail> list = new ArrayList<BalanceDetail>();

				// parsing element
				JSONArray array = CommonUtils.getJSONArrayValue(reference, uri);

				// A malformed entry is skipped on its own, without dropping the other entries for
				// that URI.
				for (int index = 0; index < array.length(); index++) {
					try {
						JSONObject object = CommonUtils.getJSONObjectValue(array, index);
						list.add(new BalanceDetail(uri, object));
					} catch (Throwable t) {
						// nop
					}
				}

				// URIs with no valid entries are left out, so the map never holds empty lists.
				if (!list.isEmpty()) {
					mUriBalances.put(uri, list);
				}
			}
		}
	}

	/**
	 * Override of {@link Object#toString()}
	 * Overrides {@link Object#equals(Object)} as well
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();

		for (String key : mUriBalances.keySet()) {
			builder.append(String.format("\n%s:\n\t%s", key, mUriBalances.get(key)));
		}

		return String.format("mMnetBalance:\n\t%s%s", mMnetBalance, mUriBalances.isEmpty() ? "" : builder.toString());
	}


	/**
	 * Overrides {@link Object#equals(Object)}
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof BalanceInfo)) {
			return false;
		}

		BalanceInfo balanceInfo = (BalanceInfo) o;

		// mnet and phone uri2s data
		Set<String> phones = mUriBalances.keySet();
		Set<String> otherPhones = balanceInfo.mUriBalances.keySet();

		// Both maps must have the same URI set. Lists are then compared element by element, so
		// order matters.
		if (!CommonUtils.equals(mMnetBalance, balanceInfo.mMnetBalance) || phones.size() != otherPhones.size()) {
			return false;
		}

		// checking other uri2s data
		for (String phone : phones) {
			List<BalanceDetail> detailList = mUriBalances.get(phone);
			List<BalanceDetail> otherDetailList = balanceInfo.mUriBalances.get(phone);

			if (otherDetailList == null || detailList.size() != otherDetailList.size()) {
				return false;
			}

			for (int i = 0; i < detailList.size(); i++) {
				if (CommonUtils.doesNotEqual(detailList.get(i), otherDetailList.get(i))) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Getter for mnet balance
	 *
	 * @return The mnet balance
	 */
	public BalanceDetail getMnetBalance() {
		return mMnetBalance;
	}

	/**
	 * Getter for uris balances. Represent the landline balances keyed by landline uri.
	 *
	 * @return The landline balances
	 */
	public Map<String, List<BalanceDetail>> getUriBalances() {
		return mUriBalances;
	}

	/**
	 * Getter for bonus (if any)
	 *
	 * @param isCallCheck If true, an expired bonus is returned as well
	 * @return Bonus value if any or null otherwise
	 */
	public BalanceDetail getBonus(boolean isCallCheck) {
		return getType(CreditType.BONUS, isCallCheck);
	}

	/**
	 * Getter for flat
	 *
	 * @return Flat value, expired or not, if any or null otherwise
	 */
	public BalanceDetail getFlat() {
		return getType(CreditType.FLAT, true);
	}

	/**
	 * Getter for smart number of type PRO 1
	 *
	 * @param landlineUri URI of current landline
	 * @return Smart number PRO 1 value if any or null otherwise
	 */
	public BalanceDetail getSmartNumberPro1(String landlineUri) {
		return getSmartNumberX(landlineUri, CreditType.SMART_NUMBER_PRO_1);
	}

	/**
	 * Getter for smart number of type PRO 2
	 *
	 * @param landlineUri URI of current landline
	 * @return Smart number PRO 2 value if any or null otherwise
	 */
	public BalanceDetail getSmartNumberPro2(String landlineUri) {
		return getSmartNumberX(landlineUri, CreditType.SMART_NUMBER_PRO_2);
	}

	/**
	 * Getter for smart number of type PRO 3
	 *
	 * @param landlineUri URI of current landline
	 * @return Smart number PRO 3 value if any or null otherwise
	 */
	public BalanceDetail getSmartNumberPro3(String landlineUri) {
		return getSmartNumberX(landlineUri, CreditType.SMART_NUMBER_PRO_3);
	}

	/**
	 * Getter for smart number of type BUSINESS
	 *
	 * @param landlineUri URI of current landline
	 * @return Smart number BUSINESS value if any or null otherwise
	 */
	public BalanceDetail getSmartNumberBusiness(String landlineUri) {
		return getSmartNumberX(landlineUri, CreditType.SMART_NUMBER_BUSINESS);
	}

	/**
	 * Gets the first credit type balance value
	 *
	 * @param type        The credit type for which looking for
	 * @param isCallCheck If true, expired balances are returned as well,
	 *                    otherwise only not expired ones
	 * @return Balance detail value otherwise null
	 */
	private BalanceDetail getType(CreditType type, boolean isCallCheck) {
		// HashMap iteration order is unspecified, so with several URIs holding this type, which
		// one is returned first is arbitrary.
		for (String key : mUriBalances.keySet()) {
			for (BalanceDetail detail : mUriBalances.get(key)) {
				if (detail.getType() == type) {
					// The expiry check is inclusive: an expiry equal to the current time still
					// counts, and a null expiry never expires.
					if (isCallCheck || detail.getExpire() == null || detail.getExpire().getTime() >= System.currentTimeMillis()) {
						return detail;
					}
				}
			}
		}

		// default
		return null;
	}

	/**
	 * Gets all credit balances of provided type for provided <code>uri</code>
	 *
	 * @param landlineUri        The uri identifying current landline associated to smart numbers
	 * @param isSmartNumberCheck If true, expired balances are included as well,
	 *                           otherwise only not expired ones
	 * @return List of matching balance details, possibly empty
	 */
	private List<BalanceDetail> getTypesByUri(String landlineUri, CreditType type, boolean isSmartNumberCheck) {
		List<BalanceDetail> returnValue = new ArrayList<BalanceDetail>();
		List<BalanceDetail> balanceDetails = mUriBalances.get(landlineUri);

		// An unknown URI yields an empty list, never null.
		if (balanceDetails != null) {
			for (BalanceDetail detail : mUriBalances.get(landlineUri)) {
				if (detail.getType() == type) {
					if (isSmartNumberCheck || detail.getExpire() == null || detail.getExpire().getTime() >= System.currentTimeMillis()) {
						returnValue.add(detail);
					}
				}
			}
		}

		// default
		return returnValue;
	}

	/**
	 * Gets smart numbers based in parameter type for provided uri landline
	 * @param landlineUri URI of current landline
	 * @param type Current balance detail type
	 * @return The smart number balance if matching uri and type otherwise null
	 */
	private BalanceDetail getSmartNumberX(String landlineUri, CreditType type) {
		List<BalanceDetail> details = getTypesByUri(landlineUri, type, true);
		BalanceDetail returnValue = null;

		// Zero matches, or more than two, return null.
		switch (details.size()) {
			case 1:
				returnValue = details.get(0);
				// The user info is set on the stored detail itself, so it persists for later
				// callers. A lookup failure leaves it unchanged.
				try {
					UserInfo userInfo = ProfileHandler.getInstance().getUser();
					returnValue.setUserInfo(userInfo.getLandlineByUri(landlineUri).getPrimaryLandline().getDisplayName(userInfo.hasSingleCountryLandlines()));
				} catch (Throwable th) {
					// NOP
				}
				break;

			case 2:
				// With two matches, the second is returned and carries the first one's value as
				// its secondary value. For example, [600s, 1800s] shows "30 | 10 min". This
				// updates the stored detail.
				returnValue = details.get(1);
				returnValue.setSecondaryValue(details.get(0).getValue());

				try {
					UserInfo userInfo = ProfileHandler.getInstance().getUser();
					returnValue.setUserInfo(userInfo.getLandlineByUri(landlineUri).getPrimaryLandline().getDisplayName(userInfo.hasSingleCountryLandlines()));
				} catch (Throwable th) {
					// NOP
				}
				break;

			default:
				// ignored at the moment
				break;
		}

		// defaults to null
		return returnValue;
	}
}
