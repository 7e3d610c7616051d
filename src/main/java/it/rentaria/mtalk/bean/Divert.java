/*
 * Holds one call-divert setting: a Type (off, to voicemail, to a number), the conditions it
 * applies to (unconditioned, busy, unregistered, no answer), a ringing time, a target number and a
 * delivery email. fromURIJSON builds an instance from a server JSON object and falls back to a
 * disabled instance on any error. The copy constructor, the setters and equals let a copy be
 * edited and then compared with the original value. getStatusDisplayName and getFormattedToNumber
 * turn the state into text for display; the latter converts bare numbers to E.164 using the "IT"
 * region.
 */
package it.rentaria.mtalk.bean;

import it.rentaria.commons.Application;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.R;
import it.rentaria.phonenumbers.PhoneNumbersUtils;

import org.json.JSONObject;

public class Divert{
	/**
	 * These are the bounds for ringing time, but this class applies only the default, in
	 * fromURIJSON and setUnconditioned(false); it never checks values against the min and max.
	 */
	public static final int RINGING_TIME_DEFAULT = 30;
	public static final int RINGING_TIME_MIN     =  5;
	public static final int RINGING_TIME_MAX     = 60;

	public enum Type{
		DISABLED,
		TO_VOICEMAIL,
		TO_NUMBER,
	}
	
	/**
	 * These defaults describe a disabled divert, so the private no-arg constructor yields a
	 * DISABLED instance with every flag false, no number and ringing time 0.
	 */
	private Type mType = Type.DISABLED;
	private boolean mUnconditioned = false;
	private boolean mOnBusy = false;
	private boolean mOnUnregistered = false;
	private boolean mOnNoAnswer = false;
	private String mToNumber = null;
	private int mRingingTime = 0;
	private String mDeliveryEmail = null;
	
	private Divert(){
	}
	
	public Divert(Divert d){
		mType = d.mType;
		mUnconditioned = d.mUnconditioned;
		mOnBusy = d.mOnBusy;
		mOnUnregistered = d.mOnUnregistered;
		mOnNoAnswer = d.mOnNoAnswer;
		mToNumber = d.mToNumber;
		mRingingTime = d.mRingingTime;
		mDeliveryEmail = d.mDeliveryEmail;
	}

	/**
	 * Reads the "deviazione" sub-object of jsonInput. If it is absent, the result is DISABLED but
	 * still keeps "delivery_email". Otherwise "segreteria" equal to "1" chooses TO_VOICEMAIL and
	 * any other value chooses TO_NUMBER. The condition keys count as set only when they equal the
	 * string "1", while "incondizionato" is read as an integer and compared with 1. Any Throwable
	 * is logged and replaced by a fresh disabled Divert; for example, a NullPointerException
	 * occurs if getJSONIntegerValue returns null for "incondizionato".
	 */
	public static Divert fromURIJSON(JSONObject jsonInput){
		Divert result = null;
		try{
			result = new Divert();
			JSONObject jsonDivert = CommonUtils.getJSONObjectValue(jsonInput, "deviazione");
			if(jsonDivert == null){
				result.mType = Type.DISABLED;
				result.mDeliveryEmail = CommonUtils.getJSONStringValue(jsonInput, "delivery_email");
			}else{
				String deliveryEmail = CommonUtils.getJSONStringValue(jsonInput, "delivery_email");
				boolean unconditioned = (CommonUtils.getJSONIntegerValue(jsonDivert, "incondizionato").intValue() == 1);
				boolean onUnregistered = CommonUtils.equals(CommonUtils.getJSONStringValue(jsonDivert, "non_registrato"), "1");
				boolean onNoAnswer = CommonUtils.equals(CommonUtils.getJSONStringValue(jsonDivert, "non_risposto"), "1");
				String toNumber = CommonUtils.getJSONStringValue(jsonDivert, "numero");
				boolean onBusy = CommonUtils.equals(CommonUtils.getJSONStringValue(jsonDivert, "occupato"), "1");
				Integer iRingingTime = CommonUtils.getJSONIntegerValue(jsonDivert, "ringing_time");
				// For example, an absent "ringing_time" gives 30, and a value of 90 is stored
				// unchanged because no clamping to RINGING_TIME_MIN..RINGING_TIME_MAX happens
				// here.
				int ringingTime = (iRingingTime == null ? RINGING_TIME_DEFAULT : iRingingTime.intValue());
				result.mType = CommonUtils.equals(CommonUtils.getJSONStringValue(jsonDivert, "segreteria"), "1") ? Type.TO_VOICEMAIL : Type.TO_NUMBER;
				// When unconditioned, busy and unregistered are set to true with it. mOnNoAnswer
				// is then assigned from "non_risposto" after both branches.
				if(unconditioned){
					result.mUnconditioned = true;
					result.mOnBusy = result.mOnUnregistered = result.mOnNoAnswer = result.mUnconditioned;
				}else{
					result.mUnconditioned = false;
					result.mOnBusy = onBusy;
					result.mOnUnregistered = onUnregistered;
				}
				result.mDeliveryEmail = deliveryEmail;
				result.mToNumber = toNumber;
				result.mRingingTime = ringingTime;
				result.mOnNoAnswer = onNoAnswer;
			}
		}catch(Throwable t){
			Logger.loge(null, "Divert.fromURIJSON():%s", StackTraceUtil.printStackTrace(t));
			result = new Divert();
		}
		return result;
	}
	
	@Override
	public String toString(){
		String result;
		if(mType == Type.DISABLED){
			result = "{DISABLED}";
		}else{
			result = String.format(
				"{mType(%s),mUnconditioned(%b),mOnBusy(%b),mOnUnregistered(%b),mOnNoAnswer(%b),mRingingTime(%d),mToNumber(%s),mDeliveryEmail(%s)}",
				mType,
				mUnconditioned,
				mOnBusy,
				mOnUnregistered,
				mOnNoAnswer,
				mRingingTime,
				mToNumber,
				mDeliveryEmail
			);
		}
		return result;
	}
	
	/**
	 * Maps the type to a localized label from the Application resources. For voicemail and number
	 * targets, the unconditioned case passes that label into the settings_divert_all_format string
	 * through String.format.
	 */
	public String getStatusDisplayName(){
		String result = null;
		Application app = Application.getInstance();
		switch(mType){
			case DISABLED:
				result = app.getString(R.string.settings_divert_off);
			break;

			case TO_VOICEMAIL:
				if(mUnconditioned){
					result = String.format(app.getString(R.string.settings_divert_all_format), app.getString(R.string.settings_divert_voicemail));
				}else{
					result = app.getString(R.string.settings_divert_voicemail);
				}
			break;
			
			case TO_NUMBER:
				if(mUnconditioned){
					result = String.format(app.getString(R.string.settings_divert_all_format), app.getString(R.string.settings_divert_number));
				}else{
					result = app.getString(R.string.settings_divert_number);
				}
			break;
		}
		return result;
	}
	
	/**
	 * Returns mToNumber unchanged when it is empty or when PhoneNumbersUtils already reports it as
	 * a full URI. Otherwise it tries an E.164 conversion with region "IT" and keeps the raw value
	 * if the conversion throws.
	 */
	public String getFormattedToNumber(){
		String result = mToNumber;
		if(!CommonUtils.isEmpty(mToNumber) && !PhoneNumbersUtils.isFullUri(mToNumber)){
			try{
				result = PhoneNumbersUtils.getE164PhoneNumber(mToNumber, "IT");
			}catch(Throwable t){
			}
		}
		return result;
	}
	
	@Override
    public boolean equals(Object o){
 	   if(o == this)return true;
       if(!(o instanceof Divert))return false;

 	   Divert other = (Divert)o;

 	   Type thisType = mType;
 	   Type otherType = other.mType;
 	   if(thisType != otherType)return false; 	   
 	   if(thisType == Type.DISABLED)return true;

 	   boolean thisUnconditioned = mUnconditioned;
 	   boolean otherUnconditioned = other.mUnconditioned;
 	   if(thisUnconditioned != otherUnconditioned)return false;

 	   if(thisUnconditioned){
 		   if(this.mType == Type.TO_VOICEMAIL){
 			   return CommonUtils.equals(mDeliveryEmail, other.mDeliveryEmail);
 		   }else{
 			   return CommonUtils.equals(mToNumber, other.mToNumber);
 		   }
 	   }else{
 	 	   boolean thisOnBusy = mOnBusy;
 	 	   boolean otherOnBusy = other.mOnBusy;
 	 	   if(thisOnBusy != otherOnBusy)return false;

 	 	   boolean thisOnNoAnswer = mOnNoAnswer;
 	 	   boolean otherOnNoAnswer = other.mOnNoAnswer;
 	 	   if(thisOnNoAnswer != otherOnNoAnswer)return false;

 	 	   boolean thisOnUnregistered = mOnUnregistered;
 	 	   boolean otherOnUnregistered = other.mOnUnregistered;
 	 	   if(thisOnUnregistered != otherOnUnregistered)return false;

 	 	   int thisRingingTime = mRingingTime;
 	 	   int otherRingingTime = other.mRingingTime;
 	 	   if(thisRingingTime != otherRingingTime)return false;
 	 	   if(this.mType == Type.TO_VOICEMAIL){
		 	   return CommonUtils.equals(mDeliveryEmail, other.mDeliveryEmail);
 	 	   }else{
		 	   return CommonUtils.equals(mToNumber, other.mToNumber);
 	 	   }
 	   }
    }
	
	public Type getType(){
		return mType;
	}
	
	public void setType(Type type){
		this.mType = type;
	}
	
	public String getDeliveryEmail(){
		return mDeliveryEmail;
	}
	
	public void setDeliveryEmail(String deliveryEmail){
		this.mDeliveryEmail = deliveryEmail;
	}

	public boolean getUnconditioned(){
		return mUnconditioned;
	}
	
	/**
	 * Passing true only raises the flag and leaves the condition flags and ringing time as they
	 * are. Passing false resets busy, unregistered and no-answer to true and ringing time to
	 * RINGING_TIME_DEFAULT, so turning unconditioned off starts from every condition enabled.
	 */
	public void setUnconditioned(boolean unconditioned){
		if(unconditioned){
			mUnconditioned = true;
		}
		if(!unconditioned){
			mOnBusy = mOnUnregistered = mOnNoAnswer = true;
			mRingingTime = RINGING_TIME_DEFAULT;
			mUnconditioned = false;
		}
	}

	public boolean getOnBusy(){
		return mOnBusy;
	}
	
	public void setOnBusy(boolean onBusy){
		mOnBusy = onBusy;
	}

	public boolean getOnUnregistered(){
		return mOnUnregistered;
	}
	
	public void setOnUnregistered(boolean onUnregistered){
		mOnUnregistered = onUnregistered;
	}

	public boolean getOnNoAnswer(){
		return mOnNoAnswer;
	}
	
	public void setOnNoAnswer(boolean onNoAnswer){
		mOnNoAnswer = onNoAnswer;
	}

	public int getRingingTime(){
		return mRingingTime;
	}
	
	public void setRingingTime(int ringingTime){
		mRingingTime = ringingTime;
	}

	public String getToNumber(){
		return mToNumber;
	}
	
	public void setToNumber(String toNumber){
		mToNumber = toNumber;
	}

}
