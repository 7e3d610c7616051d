package it.rentaria.mtalk.bean;

import it.rentaria.commons.Application;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.protocol.ProfileHandler;

import java.util.Date;

import org.json.JSONObject;

/**
 * Bean implementation for a specific credit type
 */
public class BalanceDetail {
	// ==================== constants
	public static final float FULL_BONUS_VALUE = (60 * 60f);

	// ==================== private members
	/**
	 * Credit value
	 */
	private float mValue;

	/**
	 * Secondary credit value
	 */
	private float mSecondaryValue;

	/**
	 * Credit type
	 */
	private CreditType mCreditType;

	/**
	 * User info associated to {@link BalanceDetail}
	 */
	private String mUserInfo;

	/**
	 * Constant value explaining credit meaning
	 */
	private String mText;

	/**
	 * HTML description of the credit value
	 */
	private String mHtml;

	/**
	 * Timestamp of response
	 */
	private Date mTimestamp;

	/**
	 * Expire time
	 */
	private Date mExpire;

	/**
	 * Original data
	 */
	private JSONObject mJSON;

	// ==================== public methods
	/**
	 * Constructor
	 */
	@SuppressWarnings("unused")
	private BalanceDetail() {
		/**
		 * Should not be called
		 */
	}

	/**
	 * Constructor from JSON
	 *
	 * @param landlineUri Uri of landline or null
	 * @param json The JSON data
	 * @throws Throwable
	 */
	public BalanceDetail(String landlineUri, JSONObject json) throws Throwable {
		// Requires balance, text, html and timestamp. credit_type and end_date are optional.
		if (!checkData(json)) {
			throw new IllegalArgumentException("Invalid balanceObject JSONObject!");
		}

		mJSON = json;
		parse(landlineUri);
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

		// All four keys must be present, otherwise construction throws IllegalArgumentException.
		if (!(json.has("balance") && json.has("text") && json.has("html") && json.has("timestamp"))) {
			return false;
		}

		return true;
	}

	/**
	 * Parses provided JSONObject containing credit information
	 *
	 * @param landlineUri2jid Uri of landline
	 * @throws Throwable
	 */
	private void parse(String landlineUri2jid) throws Throwable {
		// amount
		mValue = CommonUtils.getJSONFloatValue(mJSON, "balance");

		// credit type
		mCreditType = CreditType.UNKNOWN;

		// Failures here are swallowed, so parsing continues with whatever type has been set so
		// far. An unknown credit_type name makes valueOf throw, which leaves UNKNOWN.
		try {
			String creditType = CommonUtils.getJSONStringValue(mJSON, "credit_type");

			if (CommonUtils.isNotEmpty(creditType)) {
				// The type name from JSON must match a CreditType constant exactly, including
				// case.
				mCreditType = CreditType.valueOf(creditType);

				// Only balances tied to a landline are refined by landline kind. If the landline
				// lookup fails, the parsed type is kept.
				if (CommonUtils.isNotEmpty(landlineUri2jid)) {
					Landline landline = ProfileHandler.getInstance().getUser().getLandlineByUri(landlineUri2jid).getPrimaryLandline();
					// FLAT becomes a PRO type only when the landline is PRO 1, 2 or 3. Any
					// non-FLAT type becomes SMART_NUMBER_BUSINESS when the landline is business.
					if (CommonUtils.equals(mCreditType, CreditType.FLAT)) {
						if (landline.isSmartNumberPro1()) {
							mCreditType = CreditType.SMART_NUMBER_PRO_1;
						} else if (landline.isSmartNumberPro2()) {
							mCreditType = CreditType.SMART_NUMBER_PRO_2;
						} else if (landline.isSmartNumberPro3()) {
							mCreditType = CreditType.SMART_NUMBER_PRO_3;
						}
					} else if (landline.isSmartNumberBusiness()) {
						mCreditType = CreditType.SMART_NUMBER_BUSINESS;
					}
				}
			} else {
				// A missing or empty credit_type means prepaid credit.
				mCreditType = CreditType.PREPAID;
			}
		} catch (Throwable t) {
			// nop
		}

		// text
		mText = CommonUtils.getJSONStringValue(mJSON, "text");

		// html
		mHtml = CommonUtils.getJSONStringValue(mJSON, "html");

		// timestamp
		String timestamp = CommonUtils.getJSONStringValue(mJSON, "timestamp");
		mTimestamp = CommonUtils.parsePlatformDate(timestamp);

		// expire date
		String expire = CommonUtils.getJSONStringValue(mJSON, "end_date");

		// mExpire stays null without end_date. Callers treat a null expiry as never expiring.
		if (CommonUtils.isNotEmpty(expire)) {
			mExpire = CommonUtils.parsePlatformDate(expire);
		}
	}

	/**
	 * Gets Drawable resource id for credit type if any
	 *
	 * @return Drawable resource id or 0 if none
	 */
	public int getIconResId() {
		// parse always assigns a non-null type, so this switch does not see null. UNKNOWN falls to
		// the default.
		switch (mCreditType) {
			case PREPAID:
			case SMART_NUMBER_BUSINESS:
				return R.mipmap.credit;
			case BONUS:
				return R.mipmap.bonus;
			case FLAT:
				return R.mipmap.flat;
			case SMART_NUMBER_PRO_1:
				return R.mipmap.smart_pro_1;
			case SMART_NUMBER_PRO_2:
				return R.mipmap.smart_pro_2;
			case SMART_NUMBER_PRO_3:
				return R.mipmap.smart_pro_3;
			default:
				return 0;
		}
	}

	/**
	 * Gets displayable of current balance detail type
	 *
	 * @return A string describing balance detail type or null if unknown
	 */
	public String getDisplayableType() {
		switch (mCreditType) {
			case PREPAID:
				return Application.getInstance().getString(R.string.call_credit);
			case SMART_NUMBER_BUSINESS:
				return Application.getInstance().getString(R.string.smart_number_business);
			case BONUS:
				return Application.getInstance().getString(R.string.call_bonus);
			case FLAT:
				return Application.getInstance().getString(R.string.call_flat);
			case SMART_NUMBER_PRO_1:
				return Application.getInstance().getString(R.string.smart_number_pro_1);
			case SMART_NUMBER_PRO_2:
				return Application.getInstance().getString(R.string.smart_number_pro_2);
			case SMART_NUMBER_PRO_3:
				return Application.getInstance().getString(R.string.smart_number_pro_3);
		}

		return null;
	}

	/**
	 * Gets displayable of current balance detail value
	 *
	 * @return A CharSequence describing balance detail value or null if unknown
	 */
	public CharSequence getDisplayableValue() {
		switch (mCreditType) {
			case PREPAID:
			case SMART_NUMBER_BUSINESS:
				return CommonUtils.getHtmlFormattedText(getHtml());
			case BONUS:
			case FLAT:
				// Values are in seconds and shown as whole minutes, for example 5400 gives "90
				// min". Rounding uses the default locale.
				return String.format("%.0f min", mValue / 60);
			case SMART_NUMBER_PRO_1:
			case SMART_NUMBER_PRO_2:
			case SMART_NUMBER_PRO_3:
				// The secondary value comes first from getSmartNumberX's pairing, for example 1800
				// and 600 give "30 | 10 min".
				return String.format("%.0f | %.0f min", mValue / 60, mSecondaryValue / 60);
		}

		return null;
	}

	/**
	 * Gets displayable of current balance detail description
	 *
	 * @return A string describing balance detail description or null if unknown
	 */
	public String getDisplayableDescription() {
		switch (mCreditType) {
			case PREPAID:
				return Application.getInstance().getString(R.string.call_credit_description);
			case SMART_NUMBER_BUSINESS:
				return String.format(Application.getInstance().getString(R.string.call_smart_number_business_description_format), CommonUtils.getSimpleLocalizedFormattedDate(mExpire));
			case BONUS:
				return String.format(Application.getInstance().getString(R.string.call_bonus_description_format), CommonUtils.getSimpleLocalizedFormattedDate(mExpire));
			case FLAT:
				return String.format(Application.getInstance().getString(R.string.call_flat_description_format), CommonUtils.getSimpleLocalizedFormattedDate(mExpire));
			case SMART_NUMBER_PRO_1:
			case SMART_NUMBER_PRO_2:
			case SMART_NUMBER_PRO_3:
				return String.format(Application.getInstance().getString(R.string.call_smart_number_pro_description_format), CommonUtils.getSimpleLocalizedFormattedDate(mExpire));
		}

		return null;
	}

	/**
	 * Override of {@link Object#toString()}
	 * Overrides {@link Object#equals(Object)} as well
	 */
	@Override
	public String toString() {
		// The expiry is formatted only when present, because end_date is optional.
		return String.format("{mValue(%s),mSecondaryValue(%s),mCreditType(%s),mText(%s),mHtml(%s),mTimestamp(%s),mExpire(%s)}",
				mValue,
				mSecondaryValue,
				mCreditType,
				mText,
				mHtml,
				CommonUtils.getLocalizedFormattedDate(mTimestamp, false),
				mExpire != null ? CommonUtils.getLocalizedFormattedDate(mExpire, false) : null);
	}

	/**
	 * Overrides {@link Object#equals(Object)}
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof BalanceDetail)) {
			return false;
		}

		// Equality ignores text, html, timestamp and user info. Two details match on type, both
		// values and the expiry instant, where null matches only null.
		BalanceDetail balanceDetail = (BalanceDetail) o;

		// checks for credit type, value, secondary value, expire
		return mCreditType == balanceDetail.mCreditType &&
				mValue == balanceDetail.mValue &&
				mSecondaryValue == balanceDetail.mSecondaryValue &&
				((mExpire == null && balanceDetail.mExpire == null) || (mExpire != null && balanceDetail.mExpire != null && mExpire.getTime() == balanceDetail.mExpire.getTime()));
	}

	/**
	 * Setter for secondary value
	 *
	 * @param second The secondary value
	 */
	public void setSecondaryValue(float second) {
		mSecondaryValue = second;
	}

	/**
	 * Sets user info for current balance detail
	 *
	 * @param userInfo The user info
	 */
	public void setUserInfo(String userInfo) {
		mUserInfo = userInfo;
	}

	/**
	 * Getter for user info
	 *
	 * @return The user info associated to this balance if any
	 */
	public String getUserInfo() {
		return mUserInfo;
	}

	/**
	 * Getter for value
	 *
	 * @return The value
	 */
	public float getValue() {
		return mValue;
	}

	/**
	 * Getter for html
	 *
	 * @return The html
	 */
	public String getHtml() {
		return mHtml;
	}

	/**
	 * Getter for type
	 *
	 * @return The type
	 */
	public CreditType getType() {
		return mCreditType;
	}

	/**
	 * Getter for expire
	 *
	 * @return The expire
	 */
	public Date getExpire() {
		return mExpire;
	}
}
