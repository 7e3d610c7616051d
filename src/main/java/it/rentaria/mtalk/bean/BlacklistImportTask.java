/*
 * Merges the device's system blocked-numbers table with a snapshot of the app's blacklist in the
 * background. It returns one list sorted by each item's long value, largest first. doInBackground
 * reads the device rows and keeps numbers valid for the IT region in E.164 form. When the policy
 * is Sync it pushes app-only numbers to the device, then appends device-only entries to the
 * snapshot. onPostExecute hands the result and the opaque value to the listener, and both
 * completion and cancellation clear every field.
 */
package it.rentaria.mtalk.bean;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BlockedNumberContract;

import it.rentaria.commons.Application;
import it.rentaria.commons.compatibility.os.AsyncTaskWrapper;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.protocol.BlacklistHandler;
import it.rentaria.phonenumbers.PhoneNumbersUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BlacklistImportTask extends AsyncTaskWrapper<Void, Void, List<BlacklistItem>>
{

  private static final BlacklistItem.BlacklistItemComparator<BlacklistItem> mBlackListItemComparator = new BlacklistItem.BlacklistItemComparator<>();

  /**
   * Snapshot copied in the constructor; doInBackground appends to this same list, sorts it and
   * returns it.
   */
  private List<BlacklistItem> mAppBlacklist;
  private BlacklistHandler.ImportPolicy mPolicy;
  private BlacklistImportTaskListener mListener;
  private Object mOpaqueData;


  public interface BlacklistImportTaskListener
  {
    void onImportComplete(List<BlacklistItem> mergedBlacklist, Object opaqueData);
  }




  public BlacklistImportTask(BlacklistImportTaskListener listener, BlacklistHandler.ImportPolicy policy, Object opaqueData)
  {
    mListener = listener;
    mPolicy = policy;
    mOpaqueData = opaqueData;

    try
    {
      // If reading the handler fails, the error is swallowed and the field stays null.
      mAppBlacklist = new ArrayList<>(BlacklistHandler.getInstance().getBlacklist());
    }
    catch(Throwable e)
    {
    }
  }





  /**
   * Listener exceptions are logged rather than propagated, so cleanup still runs afterwards.
   */
  @Override
  protected void onPostExecute(List<BlacklistItem> result)
  {
    try
    {
      if (mListener != null)
      {
        mListener.onImportComplete(result, mOpaqueData);
      }
    }
    catch(Throwable e)
    {
      Logger.loge(this, "onPostExecute():%s", StackTraceUtil.printStackTrace(e));
    }

    cleanup();
  }



  @Override
  protected void onCancelled(List<BlacklistItem> result)
  {
    cleanup();
  }



  private void cleanup()
  {
    mListener = null;
    mOpaqueData = null;
    mPolicy = null;
    mAppBlacklist = null;
  }





  @Override
  protected List<BlacklistItem> doInBackground(Void... params)
  {
    List<BlacklistItem> ret;
    ContentResolver       contentResolver;
    List<BlacklistItem>   deviceBlacklist;


    contentResolver = Application.getInstance().getContentResolver();
    deviceBlacklist = new ArrayList<>();

    // import the device's blacklist
    Cursor cursor = null;
    try
    {
      // Cancellation is checked before the query, after it and on each row. A cancelled run
      // returns null before any device insert or merge.
      if (isCancelled())
        return null;

      // columns to return from the blocked numbers table
      String[] projection = {
          BlockedNumberContract.BlockedNumbers.COLUMN_ID,
          BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER
      };

      String sortOrder = String.format("%s DESC", BlockedNumberContract.BlockedNumbers.COLUMN_ID);
      cursor = contentResolver.query(
          BlockedNumberContract.BlockedNumbers.CONTENT_URI,      // content uri for blocked numbers table
          projection,                                      // columns to return
          null,                                      // no columns for the where clause
          null,                                      // no values for the where clause
          sortOrder);

      if (isCancelled())
        return null;

      if (cursor != null)
      {
        while (cursor.moveToNext())
        {
          if (isCancelled())
            return null;

          // Indexes follow the projection order: 0 is the row id, 1 the number as stored.
          long id = cursor.getLong(0);
          String number = cursor.getString(1);
          if (!PhoneNumbersUtils.isValidPhoneNumber(number, "IT"))
          {
            continue;
          }
          number = PhoneNumbersUtils.getE164PhoneNumber(number, "IT");

          // The row id fills the timestamp field, so the final sort orders device-only entries by
          // id.
          BlacklistItem bl = new BlacklistItem(number, id);
          // Equality is by number alone, so rows that normalize to the same E.164 string keep only
          // the first. Under the descending sort, that is the one with the highest id.
          if (!deviceBlacklist.contains(bl))
          {
            deviceBlacklist.add(bl);
          }
        }
      }
    }
    catch (Throwable e)
    {
      // Rows read before a failure are kept and still merged below.
      Logger.loge(this, "doInBackground():%s", StackTraceUtil.printStackTrace(e));
    }
    finally
    {
      if (cursor != null)
      {
        cursor.close();
      }
    }

    // push the app's blacklist to the device
    if (mPolicy == BlacklistHandler.ImportPolicy.Sync)
    {
      // Under Sync, each app number missing from the device list is inserted into the system table
      // by number. A failed insert is skipped silently and the loop goes on.
      for(BlacklistItem bl:mAppBlacklist)
      {
        if (!deviceBlacklist.contains(bl))
        {
          try
          {
            ContentValues cv = new ContentValues();
            cv.put(BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER, bl.getNumber());
            contentResolver.insert(BlockedNumberContract.BlockedNumbers.CONTENT_URI, cv);
          }
          catch(Throwable e)
          {
          }
        }
      }
    }

    // Union by number: app entries keep their own timestamps, and device-only entries are
    // appended.
    for(BlacklistItem bl:deviceBlacklist)
    {
      if (!mAppBlacklist.contains(bl))
        mAppBlacklist.add(bl);
    }
    Collections.sort(mAppBlacklist, mBlackListItemComparator);

    ret = mAppBlacklist;


    return ret;
  }
}
