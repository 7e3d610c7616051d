package it.rentaria.commons.utils;

import android.util.Pair;

import androidx.annotation.NonNull;

import it.rentaria.commons.bean.Consent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores each consent as the ordinal of its Consent.Value, keyed by the type's name. Reordering or
 * inserting enum constants changes the meaning of stored values.
 */
public abstract class UserConsentsHandlerBase
{
	private boolean mIsShowingConsents = false;
	
	/**
	 * dump() calls the abstract getters here, so subclass overrides must work before the subclass
	 * constructor body has run.
	 */
	protected UserConsentsHandlerBase()
	{
		// Log consents
		Logger.logd(this, "init():%s", dump());
	}
	
	/*
	 * Flag telling whether consents are being shown
	 */
	public void setShowingConsents(boolean pValue)
	{
		mIsShowingConsents = pValue;
	}
	
	public boolean isShowingConsents()
	{
		return mIsShowingConsents;
	}
	
	public boolean isGranted(@NonNull Consent.Type pType)
	{
		return CommonUtils.equals(getConsent(pType), Consent.Value.GRANTED);
	}

	public boolean isNotGranted(@NonNull Consent.Type pType)
	{
		return !isGranted(pType);
	}
	
	public boolean wasConsentShown(@NonNull Consent.Type pType)
	{
		return CommonUtils.doesNotEqual(getShownStatus(pType), Consent.ShowingStatus.NOT_SHOWN);
	}
	
	public boolean wasConsentNotShown(@NonNull Consent.Type pType)
	{
		return !wasConsentShown(pType);
	}
	
	/*
	 * Retrieves the consents status
	 * if none is defined, a dummy UNKNOWN value is returned in order to avoid null object
	 */
	public Consent.Value getConsent(@NonNull Consent.Type pType)
	{
		// An ordinal outside the enum, or a storage failure, yields UNKNOWN instead of null.
		try
		{
			int theIndex = getPersistentValue(pType.toString(),Consent.Value.UNKNOWN.ordinal());
			Consent.Value[] theValues = Consent.Value.values();
			
			if(theIndex < theValues.length) return theValues[theIndex];
		}
		catch(Throwable pThrowable)
		{
			Logger.loge(this,"getConsent():%s",StackTraceUtil.printStackTrace(pThrowable));
		}
		
		return Consent.Value.UNKNOWN;
	}
	
	public void setConsent(Consent.Type pType, Consent.Value pValue)
	{
		try
		{
			setPersistentValue(pType.toString(),pValue.ordinal());
			onLocalConsentsUpdated();
		}
		catch(Throwable pThrowable)
		{
			Logger.loge(this,"setConsent():%s",StackTraceUtil.printStackTrace(pThrowable));
		}
	}
	
	/**
	 * An empty list writes nothing and skips onLocalConsentsUpdated. With duplicate types, the
	 * last value wins. A null list is logged, not thrown.
	 */
	public void setConsents(List<Pair<Consent.Type,Consent.Value>> pConsents)
	{
		try
		{
			// Simple precondition check
			if(pConsents.isEmpty()) return;
			
			Map<String,Integer> theMap = new HashMap<>();
			for(Pair<Consent.Type,Consent.Value> theConsent : pConsents) theMap.put(theConsent.first.toString(),theConsent.second.ordinal());
			
			setPersistentValues(theMap);
			onLocalConsentsUpdated();
		}
		catch(Throwable pThrowable)
		{
			Logger.loge(this,"setConsents():%s",StackTraceUtil.printStackTrace(pThrowable));
		}
	}
	
	/**
	 * Lists every type except ANY whose value is not GRANTED, so both DENIED and UNKNOWN are asked
	 * again.
	 */
	public List<Consent.Type> getConsentsToAsk()
	{
		List<Consent.Type> theConsentsList = new ArrayList<>();
		
		for(Consent.Type theType : Consent.Type.values())
		{
			if(CommonUtils.doesNotEqual(theType, Consent.Type.ANY) && isNotGranted(theType))
				theConsentsList.add(theType);
		}
		
		return theConsentsList;
	}
	
	/**
	 * Writes UNKNOWN for every type except ANY in one batch, then notifies once.
	 */
	public void clearConsents()
	{
		List<Pair<Consent.Type,Consent.Value>> theUnknonwConsentsList = new ArrayList<>();
		
		for(Consent.Type theType : Consent.Type.values())
			if(CommonUtils.doesNotEqual(theType, Consent.Type.ANY))
				theUnknonwConsentsList.add(new Pair<>(theType,Consent.Value.UNKNOWN));
		
		setConsents(theUnknonwConsentsList);
	}
	
	public abstract Consent.ShowingStatus getShownStatus(@NonNull Consent.Type pType);
	
	public abstract void setShownStatus(@NonNull Consent.Type pType, @NonNull Consent.ShowingStatus pValue);
	
	/**
	 * True only if no type except ANY is UNKNOWN. DENIED counts as known.
	 */
	public boolean hasKnownConsents()
	{
		// Do not rely on hasConsentsToAsk() method
		for(Consent.Type theType : Consent.Type.values())
		{
			if(CommonUtils.doesNotEqual(theType, Consent.Type.ANY))
			{
				if(CommonUtils.equals(getConsent(theType), Consent.Value.UNKNOWN))
					return false;
			}
		}
		
		return true;
	}
	
	public boolean hasConsentsToAsk()
	{
		return !getConsentsToAsk().isEmpty();
	}
	
	/**
	 * Checks run in a fixed order and return at the first type that needs showing. Marketing types
	 * are considered only when pRecheckDenied is false, and only if not yet shown.
	 */
	public boolean checkForShowingConsents(boolean pRecheckDenied)
	{
		// 1st Check on overall service denied(or also unknown) consent
		// -) Without recheck, any non granted consent is shown
		// -) With recheck, only previously denied consents are checked
		if(isNotGranted(Consent.Type.SERVICE_CONDITION_OVERALL) &&
			(!pRecheckDenied || CommonUtils.equals(getConsent(Consent.Type.SERVICE_CONDITION_OVERALL),Consent.Value.DENIED)))
			return true;

		// 2nd Check on service specific consent
		// -) Without recheck, any non granted consent is shown
		// -) With recheck, only previously denied consents are checked
		if(isNotGranted(Consent.Type.SERVICE_CONDITION_SPECIFIC) &&
			(!pRecheckDenied || CommonUtils.equals(getConsent(Consent.Type.SERVICE_CONDITION_SPECIFIC),Consent.Value.DENIED)))
			return true;
		
		// When only rechecking denied consents, this is enough
		if(pRecheckDenied) return false;
		
		// 3rd Check on internal marketing(or also unknown) consent
		// First check if show flag isn't already set, to avoid showing multiple times
		Consent.Type theMarketingType = Consent.Type.PRIVACY_POLICY_INTERNAL_MARKETING;
		boolean wasMarketingNotShown = wasConsentNotShown(theMarketingType);
		if(isNotGranted(theMarketingType) && wasMarketingNotShown) return true;
		
		// 4th Check on external marketing(or also unknown) consent
		// First check if show flag isn't already set, to avoid showing multiple times
		theMarketingType = Consent.Type.PRIVACY_POLICY_EXTERNAL_MARKETING;
		wasMarketingNotShown = wasConsentNotShown(theMarketingType);
		if(isNotGranted(theMarketingType) && wasMarketingNotShown) return true;
		
		return false;
	}
	
	/*
	 * Align local and remote consents, only if needed
	 */
	public abstract void alignLocalConsentsIfNeeded();
	/**
	 * Returns a map of consent types to values.
	 */
	public abstract Map<Consent.Type,Consent.Value> alignRemoteConsentsIfNeeded();
	
	/*
	 * Called when local consents have been updated
	 */
	protected abstract void onLocalConsentsUpdated();
	
	/*
	 * Persistent storage functions
	 */
	protected abstract int getPersistentValue(@NonNull String pKey, int pDefaultValue) throws Throwable;
	protected abstract void setPersistentValue(@NonNull String pKey, int pValue) throws Throwable;
	protected abstract void setPersistentValues(@NonNull Map<String,Integer> pMap) throws Throwable;
	
	/**
	 * One line per type except ANY: name, stored value and shown status.
	 */
	public String dump()
	{
		StringBuilder theStringBuilder = new StringBuilder();
		
		for(Consent.Type theType : Consent.Type.values())
		{
			if(CommonUtils.doesNotEqual(theType, Consent.Type.ANY))
				theStringBuilder.append(String.format("\n\t%s(%s,%s)", theType.toString(), getConsent(theType).toString(), getShownStatus(theType)));
		}
		
		return theStringBuilder.toString();
	}
}
