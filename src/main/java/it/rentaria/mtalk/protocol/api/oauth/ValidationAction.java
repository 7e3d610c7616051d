/*
 * Builds and posts a JSON validation request and returns the reply to a listener along with the
 * request type. The request either creates an account from the registration data stored in
 * ApplicationConfig and the user's consent choices, or adds a mobile using only the base fields.
 * The constructor copies config and consent values into fields, buildRequestParams turns them into
 * the body, and onTransactionCompleted reports the outcome. A resubmit passes only the type and
 * the listener, so the copy rereads config and consents at that moment rather than reusing the
 * earlier values.
 */
package it.rentaria.mtalk.protocol.api.oauth;

import it.rentaria.commons.Application;
import it.rentaria.commons.api.APIEnvironmentBase;
import it.rentaria.commons.api.APITransactionBase;
import it.rentaria.commons.api.oauth.OAuthAPITransactionCommon;
import it.rentaria.commons.bean.Consent;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.DeviceFingerprint;
import it.rentaria.commons.utils.LocaleUtils;
import it.rentaria.mtalk.bean.MnetAccountType;
import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.protocol.UserConsentsHandler;
import it.rentaria.mtalk.protocol.api.API;
import it.rentaria.mtalk.protocol.api.APIEnvironment;
import it.rentaria.mtalk.protocol.api.base.OAuthAPIPostTransactionBase;
import it.rentaria.mtalk.utils.DeviceId;

import org.json.JSONObject;

public class ValidationAction extends OAuthAPIPostTransactionBase
{
	/**
	 * ADD_MOBILE_TO_MNET_USER has no case in either switch, so its body holds only guid, client_id
	 * and scope.
	 */
	public static enum RequestType
	{
		CREATE_MNET_USER, ADD_MOBILE_TO_MNET_USER
	}

	public static interface ValidationActionListener
	{
		abstract void onValidationActionComplete(RequestType requestType, JSONObject result);
	}

	//

	private RequestType mRequestType;
	private ValidationActionListener mListener;

	// data passed to validation request

	private String mGuid;
	private String mEmail;
	private String mName;
	private String mSurname;
	private MnetAccountType mAccountType;
	private String mBusinessName;
	private String mIstatCode;
	private String mCity;
	private String mProvince;
	private String mAddress;
	private String mPostcode;
	private String mTaxCode;
	private String mVatNumber;
	private String mPassword;
	private boolean mConsentPromo;
	private boolean mConsentSocial;

	/**
	 * A null request type makes the switch throw NullPointerException.
	 */
	private ValidationAction(RequestType requestType, ValidationActionListener listener, OAuthAPITransactionCommon.InternalStatus status, int taskId)
	{
		super(status, taskId);

		mRequestType = requestType;
		mListener = listener;

		ApplicationConfig applicationConfig = ApplicationConfig.getInstance();
		UserConsentsHandler userConsentsHandler;

		switch(mRequestType)
		{
		case CREATE_MNET_USER:
			// Private accounts fill the name and surname, company accounts the business name and
			// VAT number; the other pair stays null and is not sent.
			mAccountType = applicationConfig.getCreatingMnetUserIsPrivate() ? MnetAccountType.PRIVATE
					: MnetAccountType.COMPANY;
			mEmail = applicationConfig.getCreatingMnetUserEmail();
			if(mAccountType == MnetAccountType.PRIVATE)
			{
				mName = applicationConfig.getCreatingMnetUserName();
				mSurname = applicationConfig.getCreatingMnetUserSurname();
			}
			else
			{
				mBusinessName = applicationConfig.getCreatingMnetUserBusinessName();
				mVatNumber = applicationConfig.getCreatingMnetUserVatNumber();
			}
			mCity = applicationConfig.getCreatingMnetUserMunicipality();
			mIstatCode = applicationConfig.getCreatingMnetUserIstatCode();
			mAddress = applicationConfig.getCreatingMnetUserAddress();
			mPostcode = applicationConfig.getCreatingMnetUserPostcode();
			mProvince = applicationConfig.getCreatingMnetUserProvince();
			mTaxCode = applicationConfig.getCreatingMnetUserTaxCode();
			mPassword = applicationConfig.getCreatingMnetUserPassword();
			userConsentsHandler = UserConsentsHandler.getInstance();
			Consent.Value consentPromo = userConsentsHandler.getConsent(Consent.Type.PRIVACY_POLICY_INTERNAL_MARKETING);
			Consent.Value consentSocial = userConsentsHandler.getConsent(Consent.Type.PRIVACY_POLICY_EXTERNAL_MARKETING);
			// Only a stored GRANTED value counts as consent; any other value gives false.
			mConsentPromo = CommonUtils.equals(consentPromo, Consent.Value.GRANTED);
			mConsentSocial = CommonUtils.equals(consentSocial, Consent.Value.GRANTED);
			break;
		}

		// Read for every request type, after the switch.
		mGuid = applicationConfig.getLastSessionGuid();
	}

	public ValidationAction(RequestType requestType, ValidationActionListener listener)
	{
		this(requestType, listener, OAuthAPITransactionCommon.InternalStatus.DEFAULT, 0);
	}

	@Override
	protected APITransactionBase createResubmitTask(OAuthAPITransactionCommon.InternalStatus status)
	{
		return new ValidationAction(mRequestType, mListener, status, getTaskId());
	}

	@Override
	protected void doCleanup()
	{
		mRequestType = null;
		mAccountType = null;
		mEmail = null;
		mName = null;
		mSurname = null;
		mBusinessName = null;
		mIstatCode = null;
		mCity = null;
		mProvince = null;
		mAddress = null;
		mPostcode = null;
		mTaxCode = null;
		mVatNumber = null;
		mPassword = null;
		mGuid = null;
		mListener = null;
	}

	@Override
	protected void onTransactionCompleted(Object result) throws Throwable
	{
		// A local copy keeps the null check and the call on one reference; once doCleanup has run,
		// no callback is made.
		ValidationActionListener listener = mListener;
		if(listener != null)
			listener.onValidationActionComplete(mRequestType, (JSONObject) result);
	}

	@Override
	protected Object buildRequestParams() throws Throwable
	{
		JSONObject json = new JSONObject();
		json.put("guid", mGuid);
		json.put("client_id", APIEnvironment.getInstance().getStringParam(APIEnvironmentBase.Key.OAUTH_CLIENT_ID_MTALK_ANDROID));
		json.put("scope", "login");

		switch(mRequestType)
		{
		case CREATE_MNET_USER:
			// Sends the enum ordinal, so reordering MnetAccountType changes the number the server
			// receives.
			json.put("account_type", mAccountType.ordinal());
			json.put("email", mEmail);
			if(mAccountType == MnetAccountType.PRIVATE)
			{
				json.put("first_name", mName);
				json.put("last_name", mSurname);
			}
			else
			{
				json.put("business_name", mBusinessName);
				json.put("pi", mVatNumber);
			}
			json.put("comune", mCity);
			// Sent as a number: a null or non-numeric code throws NumberFormatException here, and
			// the exception propagates out of buildRequestParams.
			json.put("istat_code", Integer.parseInt(mIstatCode));
			json.put("address", mAddress);
			json.put("postcode", mPostcode);
			json.put("provincia", mProvince);
			json.put("cf", mTaxCode);
			json.put("password", mPassword);
			// Fixed flags mark the contract and terms as accepted. Consents are sent as 1 or 0:
			// for example, promo granted and social not gives mtalk-promo=1 and mtalk-social=0.
			// dryrun is always 0.
			json.put("latest_contract", 1);
			json.put("unfair_terms", 1);
			json.put("mtalk-promo", mConsentPromo ? 1 : 0);
			json.put("mtalk-social", mConsentSocial ? 1 : 0);
			json.put("country", "Italy");
			json.put("lang", LocaleUtils.toLowerCaseUsingRootLocale("IT"));
			json.put("fingerprint", DeviceFingerprint.getJSON(DeviceId.getInstance().get()));
			json.put("dryrun", 0);
			break;
		}

		// Sent as a JSON body, unlike the form-encoded bodies of the other transactions in this
		// package.
		return CommonUtils.httpCreateJSONEntity(json);
	}

	@Override
	protected String getRequestURL() throws Throwable
	{
		return API.OAUTH_VALIDATION_ACTION.getBaseURL();
	}

	@Override
	public boolean isDebugEnabled()
	{
		return Application.getInstance().isDeveloperMode();
	}
}
