/*
 * Wraps an account JSON object. The constructor rejects objects that lack the required keys, then
 * parse() copies the fields into typed members once, so the getters only read stored values. Flags
 * and consents that can't be read fall back to fixed defaults instead of failing. A validated
 * municipality is looked up in the ApplicationConfig cache during parsing and written to that
 * cache by setValidatedHomeInformation, keyed by place, postcode and province. The has*Information
 * checks combine these fields, and hasCompleteInformation needs all four of them to pass.
 */
package it.rentaria.mtalk.bean;

import it.rentaria.commons.bean.Municipality;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.mtalk.config.ApplicationConfig;

import org.json.JSONObject;

public class MnetInfo {

	/**
	 * Kept unchanged as the object that getJSON returns.
	 */
	private JSONObject mJSON;

	private MnetAccountType mAccountType;

	private String mName;

	private String mSurname;

	private String mBusinessName;

	private String mAddress;

	private String mCountry;

	private String mProvince;

	private String mEmail;

	private String mPlace;

	private String mUserId;

	private String mPostcode;

	private String mTaxCode;

	private String mVatNumber;

	private String mIstatCode;

	private String mLanguage;

	private boolean mHasDocument;

	private boolean mHasLatestContract;

	private boolean mHasUnfairTerms;

	/**
	 * Stays null unless the cache lookup in parse succeeds or setValidatedHomeInformation is given
	 * a non-null value; hasValidatedHomeInformation tests exactly this.
	 */
	private Municipality mValidatedHomeInformation = null;

	/**
	 * Each consent holds 1 or 0 as read from the consents object, or -1 when the key is absent,
	 * not 0 or 1, or unreadable. Push is the exception, because parse turns its -1 into 1.
	 */
	private int mConsentPromoPhone;

	private int mConsentPromoEmail;

	private int mConsentPromoSMS;

	private int mConsentPromoPush;

	private int mConsentPromoSocial;

	@SuppressWarnings("unused")
	private MnetInfo() {
	}

	/**
	 * Throws IllegalArgumentException when checkData rejects the object; errors raised inside
	 * parse, such as an out-of-range account type, also propagate out of the constructor.
	 */
	public MnetInfo(JSONObject _json) throws Throwable {
		if (checkData(_json)) {
			mJSON = _json;
			parse();
		} else {
			throw new IllegalArgumentException("Invalid mnet JSONObject!");
		}
	}

	private boolean checkData(JSONObject _json) {
		if (_json == null) {
			return false;
		}
		// Required keys are account_type, userid and email, plus either azienda alone or both nome
		// and cognome; an object with nome but no cognome and no azienda fails.
		if (_json.has("account_type") //
				&& _json.has("userid") //
				&& _json.has("email") && (_json.has("azienda") || (_json.has("nome") && _json.has("cognome")))) {
			return true;
		}
		return false;
	}

	private void parse() throws Throwable {
		// The integer is used as an ordinal of MnetAccountType, so 0 maps to the first constant. A
		// value outside the constant range throws ArrayIndexOutOfBoundsException and construction
		// fails.
		mAccountType = MnetAccountType.values()[CommonUtils.getJSONIntegerValue(mJSON, "account_type")];

		mName = CommonUtils.getJSONStringValue(mJSON, "nome");
		mSurname = CommonUtils.getJSONStringValue(mJSON, "cognome");
		mBusinessName = CommonUtils.getJSONStringValue(mJSON, "azienda");
		mAddress = CommonUtils.getJSONStringValue(mJSON, "indirizzo");
		mCountry = CommonUtils.getJSONStringValue(mJSON, "nazionalita");
		mProvince = CommonUtils.getJSONStringValue(mJSON, "provincia");
		mEmail = CommonUtils.getJSONStringValue(mJSON, "email");
		mPlace = CommonUtils.getJSONStringValue(mJSON, "localita");
		mUserId = CommonUtils.getJSONStringValue(mJSON, "userid");
		mPostcode = CommonUtils.getJSONStringValue(mJSON, "cap");
		mTaxCode = CommonUtils.getJSONStringValue(mJSON, "cf");
		mVatNumber = CommonUtils.getJSONStringValue(mJSON, "pi");
		mLanguage = CommonUtils.getJSONStringValue(mJSON, "lingua");
		mIstatCode = CommonUtils.getJSONStringValue(mJSON, "istat_code");

		// Restore the validated municipality from the local cache
		try {
			// The key has to be built the same way as in setValidatedHomeInformation. A missing
			// entry, bad JSON or any other error is swallowed and leaves the field null.
			JSONObject municipality = new JSONObject(ApplicationConfig.getInstance().getHomeInformationCache(
					Municipality.buildKey(mPlace, mPostcode, mProvince)));
			mValidatedHomeInformation = Municipality.fromJSON(municipality);
		} catch (Throwable tr) {
			// Nothing to do...
		}

		// Only the value 1 counts as true, so 2 yields false. When the value can't be read,
		// document defaults to false, while the two contract flags below default to true, so
		// hasServiceConditionsAccepted then reports true.
		try {
			mHasDocument = (CommonUtils.getJSONIntegerValue(mJSON, "document") == 1);
		} catch (Throwable tr) {
			mHasDocument = false;
		}

		try {
			mHasLatestContract = (CommonUtils.getJSONIntegerValue(mJSON, "latest_contract") == 1);
		} catch (Throwable tr) {
			mHasLatestContract = true;
		}

		try {
			mHasUnfairTerms = (CommonUtils.getJSONIntegerValue(mJSON, "unfair_terms") == 1);
		} catch (Throwable tr) {
			mHasUnfairTerms = true;
		}

		// consents may be null; parseConsent handles that case by returning -1 for every key.
		JSONObject consents = CommonUtils.getJSONObjectValue(mJSON, "consents");

		mConsentPromoPhone = parseConsent(consents, "promo-cell");
		mConsentPromoEmail = parseConsent(consents, "promo-email");
		mConsentPromoSMS = parseConsent(consents, "promo-SMS");
		mConsentPromoSocial = parseConsent(consents, "socialads");
		mConsentPromoPush = parseConsent(consents, "promo-push");
		// Push is the only consent given a default: unknown (-1) becomes granted (1). This is why
		// hasConsentsInfo leaves it out.
		if (mConsentPromoPush == -1) {
			mConsentPromoPush = 1;
		}
	}

	/**
	 * Returns 0 or 1 only when the key exists with that integer. For example, 2, a non-numeric
	 * value or a missing key all give -1.
	 */
	private int parseConsent(JSONObject consents, String consentKey) {
		int value = -1;
		try {
			if (consents != null && consents.has(consentKey)) {
				int iConsent = consents.getInt(consentKey);
				if (iConsent == 0 || iConsent == 1) {
					value = iConsent;
				}
			}
		} catch (Throwable tr) {
			// Nothing to do...
		}
		return value;
	}

	public JSONObject getJSON() {
		return mJSON;
	}

	public MnetAccountType getAccountType() {
		return mAccountType;
	}

	public String getName() {
		return mName;
	}

	public String getSurname() {
		return mSurname;
	}

	public String getBusinessName() {
		return mBusinessName;
	}

	/**
	 * Companies show only the business name. Other types use "name surname", so "A" and "B" give
	 * "A B", and fall back to whichever part is non-empty. Returns null when nothing applies,
	 * including a company with an empty business name.
	 */
	public String getDisplayname() {
		String displayName = null;
		if (mAccountType == MnetAccountType.COMPANY) {
			if (CommonUtils.isNotEmpty(mBusinessName)) {
				displayName = mBusinessName;
			}
		} else {
			if (CommonUtils.isNotEmpty(mName) && CommonUtils.isNotEmpty(mSurname)) {

				displayName = String.format("%s %s", mName, mSurname);
			} else if (CommonUtils.isNotEmpty(mName)) {
				displayName = mName;
			} else if (CommonUtils.isNotEmpty(mSurname)) {
				displayName = mSurname;
			}
		}
		return displayName;
	}

	public String getAddress() {
		return mAddress;
	}

	public String getCountry() {
		return mCountry;
	}

	public String getProvince() {
		return mProvince;
	}

	public String getEmail() {
		return mEmail;
	}

	public String getPlace() {
		return mPlace;
	}

	public String getUserId() {
		return mUserId;
	}

	public String getPostcode() {
		return mPostcode;
	}

	public String getTaxCode() {
		return mTaxCode;
	}

	public String getVatNumber() {
		return mVatNumber;
	}

	public String getIstatCode() {
		return mIstatCode;
	}

	public String getLanguage() {
		return mLanguage;
	}

	public boolean isPrivate() {
		return mAccountType == MnetAccountType.PRIVATE;
	}

	/**
	 * Compares the nazionalita value case-insensitively, so "it" also counts; a null country
	 * yields false.
	 */
	public boolean isItalian() {
		return "IT".equalsIgnoreCase(mCountry);
	}

	public boolean hasDocument() {
		return mHasDocument;
	}

	public boolean hasLatestContract() {
		return mHasLatestContract;
	}

	public boolean hasUnfairTerms() {
		return mHasUnfairTerms;
	}

	/**
	 * True only when both contract flags are set; see the defaults applied in parse.
	 */
	public boolean hasServiceConditionsAccepted() {
		return mHasLatestContract && mHasUnfairTerms;
	}

	/**
	 * Push consent is left out because parse never leaves it at -1.
	 */
	public boolean hasConsentsInfo() {
		return mConsentPromoPhone >= 0 && mConsentPromoSMS >= 0 && mConsentPromoEmail >= 0 && mConsentPromoSocial >= 0;
	}

	public int getPromoPhone() {
		return mConsentPromoPhone;
	}

	public int getPromoSMS() {
		return mConsentPromoSMS;
	}

	public int getPromoEmail() {
		return mConsentPromoEmail;
	}

	public int getPromoPush() {
		return mConsentPromoPush;
	}

	public int getPromoSocial() {
		return mConsentPromoSocial;
	}

	/**
	 * Needs a non-empty address, postcode and place; province is not checked here.
	 */
	public boolean hasHomeInformation() {
		return CommonUtils.isNotEmpty(getAddress()) && CommonUtils.isNotEmpty(getPostcode())
				&& CommonUtils.isNotEmpty(getPlace());
	}

	/**
	 * Private accounts need both name and surname to validate; every other account type is judged
	 * only by the business name.
	 */
	public boolean hasAdminInformation() {
		if (isPrivate()) {
			return CommonUtils.validateName(getName(), false) //
					&& CommonUtils.validateName(getSurname(), false);
		} else {
			return CommonUtils.validateBusinessName(getBusinessName(), false);
		}
	}

	/**
	 * Private accounts are judged by tax code and every other type by VAT number.
	 */
	public boolean hasTaxInformation() {
		if (isPrivate()) {
			return CommonUtils.validateTaxCode(getTaxCode(), false);
		} else {
			return CommonUtils.validateVatCode(getVatNumber(), false);
		}
	}

	/**
	 * The validated municipality is required too, so a fully filled account still reports false
	 * until a municipality is cached or set.
	 */
	public boolean hasCompleteInformation() {
		return hasHomeInformation() //
				&& hasValidatedHomeInformation() //
				&& hasAdminInformation() //
				&& hasTaxInformation();
	}

	public boolean hasValidatedHomeInformation() {
		return mValidatedHomeInformation != null;
	}

	public Municipality getValidatedHomeInformation() {
		return mValidatedHomeInformation;
	}

	/**
	 * Stores the value and, when it is non-null, caches it keyed by the municipality's own name,
	 * postcode and province. A later parse finds it only if the account's place, postcode and
	 * province build the same key. Cache write errors are ignored and the field stays set. Passing
	 * null clears the field but leaves the cache as it is.
	 */
	public void setValidatedHomeInformation(Municipality value) {
		mValidatedHomeInformation = value;
		if (value != null) {
			try {
				ApplicationConfig.getInstance().setHomeInformationCache(
						Municipality.buildKey(value.getName(), value.getPostcode(), value.getProvince()),
						value.toJSON().toString());
			} catch (Throwable tr) {
				// Nothing to do...
			}
		}
	}

	@Override
	public String toString() {
		// Also calls the has*Information checks, so the text reflects current validation results
		// and the cached municipality.
		return String
				.format("\n\tmUserId(%s)\n\tmAccountType(%s)\n\tmEmail(%s)\n\tmSurname(%s)\n\tmName(%s)\n\tmBusinessName(%s)\n\tmAddress(%s)\n\tmPlace(%s)\n\tmProvince(%s)\n\tmPostcode(%s)\n\tmIstatCode(%s)\n\tmCountry(%s)\n\tmTaxCode(%s)\n\tmVatNumber(%s)\n\tmLanguage(%s)\n\tmHasDocument(%b)\n\thasCompleteInformation(%b)\n\thasHomeInformation(%b)\n\thasValidatedHomeInformation(%b),%s\n\thasAdminInformation(%b)\n\thasTaxInformation(%b)\n\tmHasLatestContract(%b)\n\tmHasUnfairTerms(%b)\n\tmConsentPromoPhone(%d)\n\tmConsentPromoEmail(%d)\n\tmConsentPromoSMS(%d)\n\tmConsentPromoPush(%d)\n\tmConsentPromoSocial(%d)",
						mUserId, mAccountType, mEmail, mSurname, mName, mBusinessName, mAddress, mPlace, mProvince,
						mPostcode, mIstatCode, mCountry, mTaxCode, mVatNumber, mLanguage, mHasDocument,
						hasCompleteInformation(), hasHomeInformation(), hasValidatedHomeInformation(),
						mValidatedHomeInformation, hasAdminInformation(), hasTaxInformation(), mHasLatestContract,
						mHasUnfairTerms, mConsentPromoPhone, mConsentPromoEmail, mConsentPromoSMS, mConsentPromoPush,
						mConsentPromoSocial);
	}
}
