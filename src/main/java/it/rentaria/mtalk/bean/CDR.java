/*
 * A call-history record, either built from a finished call by fromCall or restored from JSON by
 * fromJSON and written back by toJSON. It can also be a list section header that holds only a
 * display name. Display text lives in FormattingData. fromCall fills it at once, while a
 * JSON-restored record lacks it until setFormattingData runs off the main thread and looks up a
 * contact when permitted. Predicates classify a record by direction, disposition and remote party,
 * and CDRComparator sorts records newest first.
 */
package it.rentaria.mtalk.bean;

import android.content.Context;

import it.rentaria.commons.Application;
import it.rentaria.commons.contacts.ContactsAccessor;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.adapter.base.ContactsAdapterBase.FormattingData;
import it.rentaria.mtalk.protocol.MnetLandlinesChecker;
import it.rentaria.mtalk.protocol.PermissionsManager;
import it.rentaria.mtalk.protocol.ProfileHandler;
import it.rentaria.phonenumbers.PhoneNumbersUtils;

import java.util.Comparator;

import org.json.JSONObject;

public class CDR
{


  /**
   * Saved by ordinal in JSON, so reordering or inserting constants changes the meaning of stored
   * records.
   */
  public enum Direction
  {
    INBOUND,
    OUTBOUND
  }

  /**
   * Also saved by ordinal; the same ordering rule applies.
   */
  public enum Disposition
  {
    ANSWERED,
    NO_ANSWER,
    BLOCKED_BLACKLIST,
    BLOCKED_NETWORK_FILTER
  }


  /**
   * Newest first by timestamp. Arguments that are not CDRs are logged and compare as equal.
   */
  public static class CDRComparator<T> implements Comparator<T>
  {

    @Override
    public int compare(Object lhs, Object rhs)
    {
      CDR cdrL, cdrR;

      try
      {
        cdrL = (CDR)lhs;
        cdrR = (CDR)rhs;
        return Long.compare(cdrR.mTimestamp, cdrL.mTimestamp);
      }
      catch(Throwable e)
      {
        Logger.loge((Object)null, "CDRComparator.compare():%s", StackTraceUtil.printStackTrace(e));
        return 0;
      }

    }
  }







  /**
   * The URI the call targeted; when the user has several landlines, it selects the per-line label
   * that is shown.
   */
  private String mUri;
  private long mTimestamp;
  private Direction mDirection;
  private Disposition mDisposition;
  /**
   * The other party: a number, a full URI, or one of the special values "anonymous" and "5000001"
   * that isAnonymous and isTest check.
   */
  private String mRemote;
  private int mDurationSec;
  private boolean mSeen;

  /**
   * A section header sets only this flag and mFormattingData, with every other field null.
   * isIncoming and isOutgoing therefore both return false for a header.
   */
  private boolean mIsSectionHeader;
  private FormattingData mFormattingData;

  public CDR()
  {

  }


  /**
   * Headers hash by their display name. Records sum the hashes of their stored fields except
   * mSeen, so marking a record seen leaves its hash unchanged.
   */
  @Override
  public int hashCode()
  {
    if (mIsSectionHeader)
    {
      return Boolean.valueOf(mIsSectionHeader).hashCode() + mFormattingData.getDisplayName().hashCode();
    }
    else
    {
      return mUri.hashCode() + Long.valueOf(mTimestamp).hashCode() +
                mDirection.hashCode() + mDisposition.hashCode() +
                mRemote.hashCode() + Integer.valueOf(mDurationSec).hashCode();
    }
  }


  /**
   * Must run on the main thread. Only outgoing calls can be free. A full URI always is free, and a
   * +39 number valid as an IT landline is decided by MnetLandlinesChecker. An incoming call or a
   * number without +39 is not free.
   */
  public boolean isFree() throws Throwable
  {
    CommonUtils.enforceMainThread(this.getClass(), "isFree");

    if (isOutgoing())
    {
      if (PhoneNumbersUtils.isFullUri(mRemote))
      {
        return true;
      }
      else
      {
        if (mRemote.startsWith("+39") && PhoneNumbersUtils.isValidLandline(mRemote, "IT"))
          return MnetLandlinesChecker.getInstance().isLandlineFree(mRemote);
        else
          return false;
      }
    }
    else
    {
      return false;
    }

  }

  /**
   * Throws on null input, or when uri, timestamp or remote is absent. Direction and disposition
   * are looked up by the ordinals that toJSON wrote.
   */
  public static CDR fromJSON(JSONObject jsonObject) throws Throwable
  {

    if (jsonObject == null)
    {
      throw new IllegalArgumentException("Unable to create CDR from null jsonObject");
    }

    CDR cdr = new CDR();

    String tmp = CommonUtils.getJSONStringValue(jsonObject, "uri");
    if (tmp == null)
    {
      throw new IllegalArgumentException("Error unboxing mUri");
    }
    cdr.mUri = tmp;

    Long tmpL = CommonUtils.getJSONLongValue(jsonObject, "timestamp");
    if (tmpL == null)
    {
      throw new IllegalArgumentException("Error unboxing mTimestamp");
    }
    cdr.mTimestamp = tmpL.longValue();

    Integer tmpI = CommonUtils.getJSONIntegerValue(jsonObject, "direction");
    cdr.mDirection = Direction.values()[tmpI.intValue()];

    tmpI = CommonUtils.getJSONIntegerValue(jsonObject, "disposition");
    cdr.mDisposition = Disposition.values()[tmpI.intValue()];

    tmp = CommonUtils.getJSONStringValue(jsonObject, "remote");
    if (tmp == null)
    {
      throw new IllegalArgumentException("Error unboxing mRemote");
    }
    cdr.mRemote = tmp;

    // duration2 holds whole seconds. Older records have only duration, which is divided here by
    // 1,000,000, so 45,000,000 becomes 45. With neither key, the duration is 0.
    tmpI = CommonUtils.getJSONIntegerValue(jsonObject, "duration2");
    if (tmpI==null) // reiterate with old field name
    {
      tmpI = CommonUtils.getJSONIntegerValue(jsonObject, "duration");
      if (tmpI==null)
      {
        tmpI = Integer.valueOf(0);
      }
      else
      {
        tmpI = Integer.valueOf(tmpI.intValue()/1000000);
      }
    }

    cdr.mDurationSec = tmpI.intValue();

    cdr.mSeen = CommonUtils.getJSONBooleanValue(jsonObject, "seen");

    // mFormattingData stays null until setFormattingData fills it.
    cdr.mIsSectionHeader = false;

    return cdr;
  }




  public static CDR fromCall(CallInfo callInfo) throws Throwable
  {
    CDR cdr = new CDR();

    UserInfo userInfo = ProfileHandler.getInstance().getUser();

    cdr.mUri = callInfo.getTargetUri();
    cdr.mTimestamp = callInfo.getTimestamp();
    cdr.mDirection = callInfo.isIncoming()?Direction.INBOUND:Direction.OUTBOUND;


    // Only these three end reasons produce an unseen NO_ANSWER record. Calls answered elsewhere,
    // or blocked by blacklist or network type, are stored as already seen.
    switch(callInfo.getEndReason())
    {
      case kUnableToReceiveIncomingCall:
      case kMissed:
      case kUnableToAnswer:
        cdr.mDisposition = Disposition.NO_ANSWER;
        cdr.mSeen = false;
        break;
      case kAnsweredElsewhere:
        cdr.mDisposition = Disposition.ANSWERED;
        cdr.mSeen = true;
        break;
      case kFilteredByBlacklist:
        cdr.mDisposition = Disposition.BLOCKED_BLACKLIST;
        cdr.mSeen = true;
        break;
      case kFilteredByNetworkType:
        cdr.mDisposition = Disposition.BLOCKED_NETWORK_FILTER;
        cdr.mSeen = true;
        break;
      default:
        // For any other end reason, an outgoing call lasting 0 ms or less counts as NO_ANSWER,
        // while every incoming call counts as ANSWERED whatever its duration.
        cdr.mDisposition = ((!callInfo.isIncoming() && (callInfo.getDurationMs() <=0))?Disposition.NO_ANSWER:Disposition.ANSWERED);
        cdr.mSeen = true;
        break;

    }

    cdr.mRemote = callInfo.getNumber();

    // Integer division truncates, so 1999 ms becomes 1 second.
    cdr.mDurationSec = callInfo.getDurationMs() / 1000;


    // Filled now, so a later setFormattingData call returns without a contact lookup.
    cdr.mFormattingData = new FormattingData();
    cdr.mFormattingData.setDisplayName(callInfo.getDisplayName());
    cdr.mFormattingData.setDisplayNameLabel(buildDisplayNameLabel(userInfo, callInfo.getTargetUri()));
    cdr.mFormattingData.setContactId(callInfo.getContactId());
    cdr.mFormattingData.setDisplayNameDescription(buildDisplayNameDescription(callInfo.getTimestamp(), callInfo.getLabel(), cdr.mDurationSec));

    cdr.mIsSectionHeader = false;

    return cdr;
  }

  /**
   * Returns the label for this URI only when the user has several landlines, otherwise null.
   */
  private static String buildDisplayNameLabel(UserInfo userInfo, String aUri)
  {
    if (userInfo.hasMultipleLandlines())
    {
      UriPreferences uriPreferences = new UriPreferences(aUri);
      return uriPreferences.getLabel();
    }
    else
    {
      return null;
    }
  }

  /**
   * Joins time, label and duration with " · " and drops empty parts: time T, no label and duration
   * D give "T · D".
   */
  private static String buildDisplayNameDescription(long aTimestamp, String aLabel, int aDurationSec)
  {
    String formattedTime = CommonUtils.getLocalizedFormattedTimeHourMinutes(aTimestamp);
    String formattedDuration = CommonUtils.getFormattedDuration(aDurationSec, false);

    return String.format("%s%s%s",
                            formattedTime,
                            CommonUtils.isEmpty(aLabel)?"":String.format(" · %s", aLabel),
                            CommonUtils.isEmpty(formattedDuration)?"":String.format(" · %s", formattedDuration)
    );
  }



  /**
   * Builds a header row whose only data is its display name.
   */
  public static CDR createSectionHeader(CharSequence sectionHeader)
  {
    CDR cdr = new CDR();
    cdr.mIsSectionHeader = true;

    cdr.mFormattingData = new FormattingData();
    cdr.mFormattingData.setDisplayName(sectionHeader);

    return cdr;
  }


  public boolean isIncoming()
  {
    return mDirection == Direction.INBOUND;
  }

  public boolean isOutgoing()
  {
    return mDirection == Direction.OUTBOUND;
  }

  public boolean isTest()
  {
    return CommonUtils.equals(mRemote, "5000001");
  }


  public boolean isAnonymous()
  {
    return CommonUtils.equals(mRemote, "anonymous");
  }


  public JSONObject toJSON() throws Throwable
  {

    JSONObject jo = new JSONObject();

    jo.put("uri", mUri);
    jo.put("timestamp", mTimestamp);
    jo.put("direction", mDirection.ordinal());
    jo.put("disposition", mDisposition.ordinal());
    jo.put("remote", mRemote);
    jo.put("duration2", mDurationSec);
    jo.put("seen", mSeen);

    return jo;
  }


  /**
   * Counts only incoming calls. Outgoing NO_ANSWER records are reported by isOutgoingUnanswered
   * instead, which also excludes the test number.
   */
  public boolean isMissed()
  {
    return isIncoming() && (mDisposition == Disposition.NO_ANSWER);
  }


  public boolean isBlockedByBlacklist()
  {
    return isIncoming() && (mDisposition == Disposition.BLOCKED_BLACKLIST);
  }


  public boolean isBlockedByNetworkFilter()
  {
    return isIncoming() && (mDisposition == Disposition.BLOCKED_NETWORK_FILTER);
  }

  public boolean isAnswered()
  {
    return mDisposition == Disposition.ANSWERED;
  }


  public boolean isIncomingAnswered()
  {
    return this.isIncoming() && this.isAnswered();
  }

  public boolean isOutgoingAnswered()
  {
    return this.isOutgoing() && !this.isTest() && (this.mDisposition == Disposition.ANSWERED);
  }


  public boolean isOutgoingUnanswered()
  {
    return this.isOutgoing() && !this.isTest() && (this.mDisposition == Disposition.NO_ANSWER);
  }


  /**
   * Anonymous records and section headers are not callable.
   */
  public boolean isCallable()
  {
    return CommonUtils.doesNotEqual(mRemote, "anonymous") && !mIsSectionHeader;
  }


  public String getUri()
  {
    return mUri;
  }


  public String getRemote()
  {
    return mRemote;
  }


  public boolean getSeen()
  {
    return mSeen;
  }


  public int getDurationSec() {
    return mDurationSec;
  }


  /**
   * Changes only this object; the flag persists only through a later toJSON.
   */
  public void setAsSeen(boolean seen)
  {
    mSeen = seen;
  }


  public FormattingData getFormattingData()
  {
    return mFormattingData;
  }

  public boolean isSectionHeader()
  {
    return mIsSectionHeader;
  }

  public long getTimestamp()
  {
    return mTimestamp;
  }

  /**
   * Must run off the main thread and never on a header, and does nothing if formatting data
   * already exists. Test and anonymous records get fixed localized names. Others get a contact
   * name and label when contacts may be read and a match exists, otherwise the number or URI.
   */
  public void setFormattingData(UserInfo userInfo) throws Throwable
  {
    CommonUtils.enforceNotMainThread(this.getClass(), "setFormattingData");

    if (mIsSectionHeader)
    {
      throw new IllegalStateException("setFormattingData():unexpected section header");
    }

    if (mFormattingData != null)
    {
      //already set
      return;
    }



    Context applicationContext = Application.getInstance().getApplicationContext();
    mFormattingData = new FormattingData();
    // Computed before the try, so a failure building the label reaches the caller rather than the
    // fallback below.
    mFormattingData.setDisplayNameLabel(buildDisplayNameLabel(userInfo, mUri));
    try
    {

      if (isTest())
      {
        mFormattingData.setDisplayName(applicationContext.getString(R.string.call_test));
        mFormattingData.setContactId(null);
        mFormattingData.setDisplayNameDescription(buildDisplayNameDescription( mTimestamp, null, mDurationSec));
      }
      else if (isAnonymous())
      {
        mFormattingData.setDisplayName(applicationContext.getString(R.string.anonymous));
        mFormattingData.setContactId(null);
        mFormattingData.setDisplayNameDescription(buildDisplayNameDescription( mTimestamp, null, mDurationSec));
      }
      else
      {
        Object [] result = null;
        if (PermissionsManager.getInstance().hasReadContactsPermissions())
        {
          result = ContactsAccessor.lookupContactInfoByPhoneNumber(mRemote);
        }
        if (result!=null)
        {
          // The lookup result holds the name at index 0, the call label at 1 and the contact id at
          // 2.
          String callLabel = (String)result[1];
          mFormattingData.setDisplayName((String)result[0]);
          mFormattingData.setContactId((Long)result[2]);
          mFormattingData.setDisplayNameDescription(buildDisplayNameDescription(mTimestamp, callLabel, mDurationSec));
        }
        else
        {
          // Full URIs are shown unchanged; plain numbers are formatted for the IT region.
          mFormattingData.setDisplayName(PhoneNumbersUtils.isFullUri(mRemote)?mRemote:PhoneNumbersUtils.getFormattedPhoneNumber(mRemote, "IT"));
          mFormattingData.setContactId(null);
          mFormattingData.setDisplayNameDescription(buildDisplayNameDescription(mTimestamp, null, mDurationSec));
        }
      }
    }
    catch(Throwable e)
    {
      // On any failure, the name is set by the same rules without contact data, and the
      // description drops the label.
      Logger.loge(this, "setFormattingDataSafe():%s", StackTraceUtil.printStackTrace(e));

      if (isTest())
      {
        mFormattingData.setDisplayName(applicationContext.getString(R.string.call_test));
      }
      else if (isAnonymous())
      {
        mFormattingData.setDisplayName(applicationContext.getString(R.string.anonymous));
      }
      else
      {
        mFormattingData.setDisplayName(PhoneNumbersUtils.isFullUri(mRemote)?mRemote:PhoneNumbersUtils.getFormattedPhoneNumber(mRemote, "IT"));
      }

      mFormattingData.setContactId(null);
      mFormattingData.setDisplayNameDescription(buildDisplayNameDescription(mTimestamp, null, mDurationSec));
    }

  }


  @Override
  public String toString()
  {
    // Headers print a null time instead of formatting their unset timestamp.
    return String.format("\n\tmRemote(%s)\n\tmTimestamp(%s)\n\tmUri(%s)\n\tmDirection(%s)\n\tmDisposition(%s)\n\tmDurationSec(%d)\n\tmSeen(%b)\n\tmIsHeader(%b)\n\thasFormattingData(%b)\n\t]",
                            mRemote,
                            (mIsSectionHeader?null:CommonUtils.getLocalizedFormattedTime(mTimestamp, false)),
                            mUri,
                            mDirection,
                            mDisposition,
                            mDurationSec,
                            mSeen,
                            mIsSectionHeader,
                            (mFormattingData!=null));
  }

}
