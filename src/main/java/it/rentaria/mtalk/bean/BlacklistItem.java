/*
 * A blocked number plus a long that orders it: creation time, a device row id or a value read from
 * JSON. Equality and hashing use the number alone, JSON keeps both fields, and the nested
 * comparator puts the largest value first.
 */
package it.rentaria.mtalk.bean;

import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;

import java.util.Comparator;

import org.json.JSONObject;

public class BlacklistItem
{

  private String mNumber;
  private long mTimestamp;


  private BlacklistItem()
  {

  }
  
  
  
  public BlacklistItem(String number)
  {
    mNumber = number;
    mTimestamp = System.currentTimeMillis();
  }

  /**
   * The second argument is stored as the timestamp, as when a device row id is passed.
   */
  public BlacklistItem(String number, long id)
  {
    mNumber = number;
    mTimestamp = id;
  }




  public String getNumber()
  {
    return mNumber;
  }

  public long getTimestamp()
  {
    return mTimestamp;
  }


  /**
   * Returns null for null input, or when either key is missing or cannot be read with the expected
   * type.
   */
  public
  static
  BlacklistItem fromJSON(JSONObject jsonObject)
  {
    if (jsonObject!=null)
    {
      try
      {
        BlacklistItem ret = new BlacklistItem();
        ret.mNumber = jsonObject.getString("number");
        ret.mTimestamp = jsonObject.getLong("timestamp");
        return ret;
      }
      catch(Throwable e)
      {
        return null;
      }
    }
    else
    {
      return null;
    }
  }


  public JSONObject toJSON() throws Throwable
  {

    JSONObject jo = new JSONObject();

    jo.put("number", mNumber);
    jo.put("timestamp", mTimestamp);

    return jo;
  }


  /**
   * Hash and equals both ignore the timestamp, so two items with the same number match in list and
   * set lookups.
   */
  @Override
  public int hashCode()
  {
    return mNumber.hashCode();
  }


  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof BlacklistItem))
    {
      return false;
    }
    else
    {
      BlacklistItem that = (BlacklistItem) obj;
      boolean ret = CommonUtils.equals(this.mNumber, that.mNumber);
      return ret;
    }
  }



  /**
   * Larger timestamps sort first. Arguments that are not BlacklistItems are logged and compare as
   * equal.
   */
  public static class BlacklistItemComparator<T> implements Comparator<T>
  {

    @Override
    public int compare(Object lhs, Object rhs)
    {
      BlacklistItem cdrL, cdrR;

      try
      {
        cdrL = (BlacklistItem)lhs;
        cdrR = (BlacklistItem)rhs;
        return Long.compare(cdrR.mTimestamp, cdrL.mTimestamp);
      }
      catch(Throwable e)
      {
        Logger.loge((Object)null, "BlacklistItemComparator.compare():%s", StackTraceUtil.printStackTrace(e));
        return 0;
      }

    }
  }




}
