/*
 * Holds a person's identity and contact profile read from a JSON object. The constructor rejects
 * input that lacks any of ten required keys. parse then copies the string fields and reads the
 * document, the two dates and the municipality each in its own try block, so a bad value there
 * becomes null without failing the rest. toJSON writes the same keys back and skips those four
 * values when they are null.
 */
package it.rentaria.commons.bean;

import it.rentaria.commons.utils.CommonUtils;

import java.util.Date;

import org.json.JSONObject;

public class SpidInfo {

   
    /**
     * Read from "spidCode", which is not among the keys checkData requires.
     */
    private String mCode; 
    private String mFirstName;        
    private String mLastName;         
    private String mTaxCode;          
    private String mEmail;            
    private String mPhone;            
    /**
     * Read from "provincia", also optional; it is separate from the province held in
     * mMunicipality.
     */
    private String mProvince;
    private String mPlace;            
    private String mPostcode;         
    private String mAddress;          
    private String mDomicileNation;   
    /**
     * Null when reading "document" or building the IDCard from it throws.
     */
    private IDCard mIdCard;
    private String mCountry;          
    private Date mCreationDate;       
    private Date mUpdatedDate;        
    private Municipality mMunicipality;

    /**
     * Throws IllegalArgumentException for a null object or one missing any required key; the
     * optional keys can be absent.
     */
    public SpidInfo(JSONObject jsonObject) throws Throwable {
        if(!checkData(jsonObject)) {
            throw new IllegalArgumentException("Invalid spid JSONObject!");
        }

        parse(jsonObject);
    }

    private boolean checkData(JSONObject jsonObject) {
        if(jsonObject == null) {
            return false;
        }

        // Only presence is checked: a key holding JSON null passes, and the value's type and
        // content are not checked.
        return (jsonObject.has("first_name") &&
        	   jsonObject.has("last_name") &&
        	   jsonObject.has("fiscal_code") &&
        	   jsonObject.has("email") && 
        	   jsonObject.has("phone") &&
        	   jsonObject.has("comune") &&
        	   jsonObject.has("postcode") &&
        	   jsonObject.has("address") &&
        	   jsonObject.has("domicile_nation") &&
        	   jsonObject.has("country"));
    }

    private void parse(JSONObject jsonObject)   {
    	mCode = CommonUtils.getJSONStringValue(jsonObject, "spidCode");
        mFirstName = CommonUtils.getJSONStringValue(jsonObject, "first_name");
        mLastName = CommonUtils.getJSONStringValue(jsonObject, "last_name");
        mTaxCode = CommonUtils.getJSONStringValue(jsonObject, "fiscal_code");
        mEmail = CommonUtils.getJSONStringValue(jsonObject, "email");
        mPhone = CommonUtils.getJSONStringValue(jsonObject, "phone");
        mProvince = CommonUtils.getJSONStringValue(jsonObject, "provincia");
        mPlace = CommonUtils.getJSONStringValue(jsonObject, "comune");
        mPostcode = CommonUtils.getJSONStringValue(jsonObject, "postcode");
        mAddress = CommonUtils.getJSONStringValue(jsonObject, "address");
        mDomicileNation = CommonUtils.getJSONStringValue(jsonObject, "domicile_nation");
        try {
        // Any exception while reading "document" or building the IDCard leaves the card null
        // instead of stopping the parse.
        mIdCard = new IDCard(CommonUtils.getJSONObjectValue(jsonObject, "document")); }catch(Throwable tr){
        	mIdCard = null;
        }
        mCountry = CommonUtils.getJSONStringValue(jsonObject, "country");
        try {
        // toJSON writes this back with getPlatformFormattedDate; an absent or unparsable value
        // leaves the date null.
        mCreationDate = CommonUtils.parsePlatformDate( CommonUtils.getJSONStringValue(jsonObject, "creation_date"));
        } catch (Throwable tr) {
        	mCreationDate = null;
        }
        try {
        mUpdatedDate = CommonUtils.parsePlatformDate( CommonUtils.getJSONStringValue(jsonObject, "update_date"));
        } catch (Throwable tr) {
        	mUpdatedDate = null;
        }
        try {
        // The value is fetched as a string and parsed again into a JSONObject before
        // Municipality.fromJSON; an absent or malformed value leaves mMunicipality null.
        mMunicipality = Municipality.fromJSON(new JSONObject(CommonUtils.getJSONStringValue(jsonObject, "municipality")));
        } catch (Throwable tr) {
        	mMunicipality = null;
        }
    }

    public String getCode() {
        return mCode;
    }
    
    public String getFirstName() {
        return mFirstName;
    }
    
    public String getLastName() {
        return mLastName;
    }
    
    public String getTaxCode() {
        return mTaxCode;
    }
    
    public String getEmail() {
        return mEmail;
    }
    
    public String getPhone() {
        return mPhone;
    }
    
    public String getProvince() {
        return mProvince;
    }
    
    public String getPlace() {
        return mPlace;
    }
    
    public String getPostcode() {
        return mPostcode;
    }
    
    public String getAddress() {
        return mAddress;
    }
    
    public String getDomicileNation() {
        return mDomicileNation;
    }
    
    public IDCard getIdCard() {
        return mIdCard;
    }
    
    public String getCountry() {
        return mCountry;
    }   
    
    public Date getCreationDate() {
        return mCreationDate;
    }
    
    public Date getUpdatedDate() {
        return mUpdatedDate;
    }

    public Municipality getMunicipality() {
		return mMunicipality;
	}

	/**
	 * Replaces the municipality; toJSON writes it under "municipality" when it is non-null.
	 */
	public void setMunicipality(Municipality municipality) {
		mMunicipality = municipality;
	}

	@Override
    public String toString() {
        // Builds a multi-line dump with one labeled field per line; the dates are formatted by
        // getSimpleLocalizedFormattedDate.
        return String.format("\n" +
        					"code(%s)\n" +
        					"firstName(%s)\n" +
        					"lastName(%s)\n" +
        					"taxCode(%s)\n" +
        					"email(%s)\n" +
        					"phone(%s)\n" +
        					"address(%s)\n" +
        					"place(%s)\n" +
        					"province(%s)\n" +
        					"postCode(%s)\n" +
        					"domicileNation(%s)\n" +
        					"country(%s)\n" +
        					"tdocument(%s)\n" +
        					"tcreationDate(%s)\n" +
        					"tupdateDate(%s)\n" +
        					"tmunicipality(%s)" +
        					"",
        					mCode,
        					mFirstName,
                            mLastName,
                            mTaxCode,
                            mEmail,
                            mPhone,
                            mAddress,
                            mPlace,
                            mProvince,
                            mPostcode,
                            mDomicileNation,
                            mCountry, 
                            mIdCard,
                            CommonUtils.getSimpleLocalizedFormattedDate(mCreationDate), 
                            CommonUtils.getSimpleLocalizedFormattedDate(mUpdatedDate),
                            mMunicipality
        					);
    }
	
    /**
     * JSONObject.put with a null value removes the key instead of writing it. A null required
     * field therefore leaves its key out, and the constructor will reject the result.
     */
    public JSONObject toJSON() throws Throwable {
        JSONObject jsonData = new JSONObject();
        jsonData.put("spidCode", mCode);
        jsonData.put("first_name", mFirstName);
        jsonData.put("last_name", mLastName);
        jsonData.put("fiscal_code", mTaxCode);
        jsonData.put("email", mEmail);
        jsonData.put("phone", mPhone);
        jsonData.put("provincia", mProvince);
        jsonData.put("comune", mPlace);
        jsonData.put("postcode", mPostcode);
        jsonData.put("address", mAddress);
        jsonData.put("domicile_nation", mDomicileNation);
        if(mIdCard != null)
        	jsonData.put("document", mIdCard.toJSON());
        jsonData.put("country", mCountry);
        if(mCreationDate != null)
        	jsonData.put("creation_date", CommonUtils.getPlatformFormattedDate(mCreationDate));
        if(mUpdatedDate != null)
        	jsonData.put("update_date", CommonUtils.getPlatformFormattedDate(mUpdatedDate));
        // Written as a nested JSONObject, while parse reads this key as a string and parses it
        // again.
        if(mMunicipality != null)
        	jsonData.put("municipality", mMunicipality.toJSON());
        return jsonData;
    }
	
}
