/*
 * Keeps the call history as a working list of CDR entries, persisted as a JSON array in
 * ApplicationConfig, and rebuilds it on a background loader into two display lists: every entry
 * grouped under day section headers, and only missed entries grouped the same way, plus a count of
 * unseen missed calls. Public operations run on the main thread; most of them read the mode of any
 * pending loader, cancel it, edit mCDR, store it and start a new loader. The loader's output then
 * replaces all four pieces of state at once in onCDRLoaderCompleteSafe, and listeners are
 * notified. A FULL load re-reads storage and the user profile, while a SORT load only re-sorts and
 * regroups a copy of mCDR.
 */
package it.rentaria.mtalk.protocol;

import android.content.Context;

import it.rentaria.commons.Application;
import it.rentaria.commons.compatibility.os.AsyncTaskWrapper;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.DayOfWeek;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.MonthOfYear;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.bean.BlockType;
import it.rentaria.mtalk.bean.CDR;
import it.rentaria.mtalk.bean.CallInfo;
import it.rentaria.mtalk.bean.UserInfo;
import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.contacts.ContactsManager;
import it.rentaria.mtalk.iptelephony.CallEndReason;
import it.rentaria.mtalk.iptelephony.CallStatus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

public class CDRHandler implements ContactsManager.ContactsManagerListener
{
    /**
     * Shared by every loader to order the working list before it is trimmed and grouped into day
     * sections.
     */
    private static final CDR.CDRComparator<CDR> mCDRComparator = new CDR.CDRComparator<>();

    /**
     * Cap on kept entries, applied after sorting; with 53 entries, indices 50 to 52 are dropped
     * and the trimmed list is written back.
     */
    public static final int MAX_HISTORY_ITEMS = 50;

    private final List<CDRHandlerListener> mListeners = new ArrayList<>();
    /**
     * Holds no section headers and is what storeDataSafe serializes; the loader output replaces it
     * wholesale, so references held elsewhere go stale.
     */
    private List<CDR> mCDR = new ArrayList<>(); // the working data
    private List<CDR> mCDRAll = new ArrayList<>(); // section headers and filtered down cdr elements
    private List<CDR> mCDRMissed = new ArrayList<>(); // section headers and missed cdr elements
    /**
     * Recomputed from seen flags by every completed loader; onCallEnd also bumps it at once for a
     * missed call.
     */
    private int mUnreadEvents = 0;
    /**
     * Set when a loader starts and cleared on cancel or when a result is delivered; the 'keep
     * current mode' lines read its mode.
     */
    private CDRLoaderTask mCDRLoader;

    private CDRHandler()
    {
        // When the profile is not provisioned no loader starts, and a later
        // onProvisioningStatusChanged triggers the load.
        loadDataSafe(CDRLoaderTask.Mode.FULL); // do now what it is possible

        try
        {
            // A failure to register is swallowed, so the singleton is still built without contact
            // updates.
            ContactsManager.getInstance().registerListener(this);
        }
        catch (Throwable ignore)
        {
        }
    }

    /**
     * The holder class, and so the handler, is initialized on the first call.
     */
    public static CDRHandler getInstance()
    {
        return SingletonHolder.INSTANCE;
    }

    private boolean hasPendingTasksSafe()
    {
        return mCDRLoader != null;
    }

    private void cleanPendingTaskSafe()
    {
        if (mCDRLoader != null)
        {
            mCDRLoader.cancel(true); // not need to wait for cancel complete
            // Dropping the reference makes hasPendingTasksSafe report false, so callers read the
            // pending mode before calling this.
            mCDRLoader = null;
        }
    }

    private void loadDataSafe(CDRLoaderTask.Mode mode)
    {
        // At most one loader is referenced at a time; if none is started, the lists keep their
        // current contents.
        cleanPendingTaskSafe();
        if (ProfileHandler.getInstance().isProvisioned())
        {
            mCDRLoader = new CDRLoaderTask(mode);
            mCDRLoader.parallelRun();
        }
    }

    /**
     * Writes mCDR in its current order; an entry whose toJSON throws is left out of the stored
     * array rather than aborting the save.
     */
    private void storeDataSafe()
    {
        JSONArray array = new JSONArray();
        for (CDR cdr : mCDR)
        {
            try
            {
                array.put(cdr.toJSON());
            }
            catch (Throwable ignore)
            {
            }
        }
        ApplicationConfig.getInstance().setCallLogArray(array.toString());
    }

    /**
     * With delegate true the call is posted to the main thread handler and runs later; with false
     * listeners run immediately, so the caller must already be on the main thread.
     */
    private void notifyListenersSafe(boolean delegate)
    {
        if (delegate)
        {
            Application.getInstance().getMainThreadHandler().post(() -> notifyListenersSafe(false));
        }
        else
        {
            for (CDRHandlerListener listener : mListeners)
            {
                // One listener's failure does not keep the others from being told.
                try { listener.onCdrChanged(); }
                catch (Throwable t) { Logger.loge(this, "notifyListenersSafe():%s", StackTraceUtil.printStackTrace(t)); }
            }
        }
    }

    // called by CDRLoaderTask
    private void onCDRLoaderCompleteSafe(CDRLoaderTask.CDRLoaderTaskOutput result) throws Throwable
    {
        CommonUtils.enforceMainThread(getClass(), "onCDRLoaderCompleteSafe");
        // Clearing the reference marks no load as pending before the new state is installed.
        mCDRLoader = null;
        Logger.logd(this, "onCDRLoaderCompleteSafe()=>result");
        // All values come from one loader output, so both display lists and the unread count stay
        // consistent with the working list.
        mCDR = result.mWorkingData;
        mCDRAll = result.mAll;
        mCDRMissed = result.mMissed;
        mUnreadEvents = result.mUnread;
        // The flag is set when stored entries were dropped for a missing landline or trimmed to
        // MAX_HISTORY_ITEMS; only then is the pruned list written back.
        if (result.mDirtyFlag)
        {
            storeDataSafe();
        }
        notifyListenersSafe(false);
    }

    /**
     * Builds the text of a section header: the localized today or yesterday label, else day name,
     * day of month and month name.
     */
    private static String formatDate(Calendar calendar)
    {
        final Context context = Application.getInstance();

        if (CommonUtils.isToday(calendar))
        {
            return context.getString(R.string.today);
        }
        else if (CommonUtils.isYesterday(calendar))
        {
            return context.getString(R.string.yesterday);
        }
        else
        {
            // DAY_OF_WEEK is one-based with Sunday as 1, so subtracting one gives an array index;
            // for example Calendar.MONDAY (2) becomes index 1.
            final DayOfWeek day = DayOfWeek.values()[calendar.get(Calendar.DAY_OF_WEEK) - 1];
            final MonthOfYear month = MonthOfYear.values()[calendar.get(Calendar.MONTH)]; // note: zero-based!
            return String.format("%s %d %s", context.getString(DayOfWeek.getLocalizedStringResourceId(day)), calendar.get(Calendar.DAY_OF_MONTH), context.getString(MonthOfYear.getLocalizedStringResourceId(month)));
        }
    }

    // called in order to register the provided cdr change listener
    public void registerListener(CDRHandlerListener listener) throws Throwable
    {
        CommonUtils.enforceMainThread(getClass(), "registerListener");
        // Null and duplicate listeners are ignored; notification follows registration order.
        if (listener != null && !mListeners.contains(listener))
            mListeners.add(listener);
    }

    // called in order to unregister the provided cdr change listener
    public void unregisterListener(CDRHandlerListener listener) throws Throwable
    {
        CommonUtils.enforceMainThread(getClass(), "unregisterListener");
        if (listener != null)
            mListeners.remove(listener);
    }

    public void reset() throws Throwable
    {
        // Clears the lists in place, writes an empty array to storage and notifies by a posted
        // message, so listeners run after this call returns.
        CommonUtils.enforceMainThread(getClass(), "reset");
        cleanPendingTaskSafe();
        mCDR.clear();
        mCDRAll.clear();
        mCDRMissed.clear();
        mUnreadEvents = 0;
        storeDataSafe();
        notifyListenersSafe(true);
    }

    public void deleteMissedCalls() throws Throwable
    {
        CommonUtils.enforceMainThread(getClass(), "deleteMissedCalls");
        // With no missed entries shown there is nothing to delete, and a pending loader is left
        // running.
        if (mCDRMissed.isEmpty())
        {
            return;
        }

        // keep current 'mode'
        final CDRLoaderTask.Mode mode = hasPendingTasksSafe() ? mCDRLoader.getMode() : CDRLoaderTask.Mode.SORT;

        // The mode is read before the loader reference is dropped; a pending FULL load stays FULL,
        // otherwise SORT suffices because mCDR already holds loaded data.
        cleanPendingTaskSafe();
        for (CDR cdr : mCDRMissed)
        {
            if (!cdr.isSectionHeader())
            {
                // The missed list is built from the same entry objects as mCDR, so each missed
                // entry is found and removed; headers are skipped because they were never in mCDR.
                mCDR.remove(cdr);
            }
        }

        storeDataSafe();
        loadDataSafe(mode);
        // Runs after the reload starts; mUnreadEvents is recomputed only when that loader
        // completes.
        NotificationHandler.getInstance().clearMissedCallNotification();
    }

    /**
     * Marks every unseen missed entry as seen; the unread count drops when the restarted loader
     * recounts, not here.
     */
    public void clearUnreadEvents() throws Throwable
    {
        CommonUtils.enforceMainThread(getClass(), "clearUnreadEvents");
        if (mCDRMissed.isEmpty())
        {
            return;
        }

        final boolean pendingTaskSafe = hasPendingTasksSafe();
        // keep current 'mode'
        final CDRLoaderTask.Mode mode = pendingTaskSafe ? mCDRLoader.getMode() : CDRLoaderTask.Mode.SORT;

        cleanPendingTaskSafe();
        boolean changed = false;
        for (CDR cdr : mCDRMissed)
        {
            if (!cdr.isSectionHeader() && !cdr.getSeen())
            {
                changed = true;
                cdr.setAsSeen(true);
            }
        }

        // When nothing changed, a loader that was pending and just cancelled is restarted so its
        // work is not lost; storage and the notification are left alone.
        if (!changed)
        {
            if (pendingTaskSafe)
            {
                loadDataSafe(mode);
            }
        }
        else
        {
            storeDataSafe();
            loadDataSafe(mode);
            NotificationHandler.getInstance().clearMissedCallNotification();
        }
    }

    /**
     * Marks as seen only the unseen missed entries whose remote matches the recalled entry; with
     * two unseen from A and one from B, recalling A marks two and the reload counts one.
     */
    public void onMissedCallRecall(CDR entry) throws Throwable
    {
        CommonUtils.enforceMainThread(getClass(), "onMissedCallRecall");
        // A zero unread count means there is no unseen missed entry to mark.
        if (mUnreadEvents == 0)
        {
            return;
        }

        final boolean pendingTaskSafe = hasPendingTasksSafe();
        // keep current 'mode'
        final CDRLoaderTask.Mode mode = pendingTaskSafe ? mCDRLoader.getMode() : CDRLoaderTask.Mode.SORT;

        cleanPendingTaskSafe();
        boolean changed = false;
        for (CDR cdr : mCDRMissed)
        {
            if (!cdr.isSectionHeader() && !cdr.getSeen())
            {
                if (CommonUtils.equals(entry.getRemote(), cdr.getRemote()))
                {
                    changed = true;
                    cdr.setAsSeen(true);
                }
            }
        }

        if (!changed)
        {
            if (pendingTaskSafe)
            {
                loadDataSafe(mode);
            }
        }
        else
        {
            // Unlike clearUnreadEvents, the missed call notification is left in place here.
            storeDataSafe();
            loadDataSafe(mode);
        }
    }

    public void onProvisioningStatusChanged() throws Throwable
    {
        CommonUtils.enforceMainThread(getClass(), "onProvisioningStatusChanged");
        Logger.logd(this, "onProvisioningStatusChanged()=>loadDataSafe");
        // Provisioning, permissions and URI label changes each force a FULL load, which re-reads
        // storage and the profile.
        loadDataSafe(CDRLoaderTask.Mode.FULL);
    }

    public void onNeedfulPermissionsGot() throws Throwable
    {
        CommonUtils.enforceMainThread(getClass(), "onNeedfulPermissionGot");
        Logger.logd(this, "onNeedfulPermissionGot()=>loadDataSafe");
        loadDataSafe(CDRLoaderTask.Mode.FULL);
    }

    public void onURILabelChanged() throws Throwable
    {
        CommonUtils.enforceMainThread(getClass(), "onURILabelChanged");
        loadDataSafe(CDRLoaderTask.Mode.FULL); // the most safe choice
    }

    /**
     * Not bound to the main thread by an enforceMainThread check as the other entry points are.
     */
    @Override
    public void onContactsChanged()
    {
        // skip FULL reload if (previous) MODE is FULL
        if (hasPendingTasksSafe() && mCDRLoader.getMode() != CDRLoaderTask.Mode.SORT)
        {
            Logger.logw(this, "onContactsChanged()=>skip loadDataSafe as mCDRLoader(FULL) is pending");
            return;
        }

        Logger.logd(this, "onContactsChanged()=>loadDataSafe");
        // A pending SORT load, or none, is replaced by a FULL one, which reapplies formatting data
        // from the current profile.
        loadDataSafe(CDRLoaderTask.Mode.FULL); // the most safe choice
    }

    // adds an entry for the ended call to the CDR log
    public void onCallEnd(CallInfo call) throws Throwable
    {
        CommonUtils.enforceMainThread(getClass(), "onCallEnd");

        // keep current 'mode'
        final CDRLoaderTask.Mode mode = hasPendingTasksSafe() ? mCDRLoader.getMode() : CDRLoaderTask.Mode.SORT;

        cleanPendingTaskSafe();
        final CDR cdr = CDR.fromCall(call);
        // Added to mCDR even in FULL mode; the FULL loader started below rebuilds mCDR from
        // storage when it completes.
        mCDR.add(cdr);
        if (mode == CDRLoaderTask.Mode.FULL)
        {
            // mCDR may not hold the stored log yet, so the new entry is appended to storage instead
            try
            {
                // mCDR may hold only part of the log while a FULL load is pending, so writing it
                // whole could lose stored entries; any failure here is swallowed and the entry
                // then stays in mCDR only.
                final JSONArray array = new JSONArray(ApplicationConfig.getInstance().getCallLogArray());
                array.put(cdr.toJSON());
                ApplicationConfig.getInstance().setCallLogArray(array.toString());
            }
            catch (Throwable ignore)
            {
            }
        }
        else
        {
            // In SORT mode mCDR holds the whole loaded log, so rewriting it includes the new
            // entry.
            storeDataSafe();
        }

        if (cdr.isMissed())
        {
            // Bumped at once so getUnreadEvents reflects the call before the loader recounts from
            // seen flags.
            mUnreadEvents++;
            NotificationHandler.getInstance().setMissedCallNotification(call);
        }
        else if (call.getEndReason() == CallEndReason.kAnsweredElsewhere)
        {
            NotificationHandler.getInstance().setCallAnsweredElsewhereNotification(call);
        }

        loadDataSafe(mode);
    }

    // marks the call as disconnected with the matching end reason and logs it
    public void onMissedCall(CallInfo call) throws Throwable
    {
        CommonUtils.enforceMainThread(getClass(), "onMissedCall");

        try
        {
            // Blocked calls end as kFilteredByBlacklist when the block type is BLACKLIST and as
            // kFilteredByNetworkType for any other type; unblocked calls end as kMissed.
            call.onStatusChanged(CallStatus.kStatusDisconnected, false, call.isBlocked() ? (call.getBlockType() == BlockType.BLACKLIST ? CallEndReason.kFilteredByBlacklist : CallEndReason.kFilteredByNetworkType) : CallEndReason.kMissed);
            onCallEnd(call);
        }
        catch (Throwable e)
        {
            // Errors are logged and not rethrown, even though the method declares Throwable.
            Logger.loge(this, "onMissedCall():%s", StackTraceUtil.printStackTrace(e));
        }
    }

    // removes the provided entry from the CDR log
    public void deleteCDR(CDR cdr) throws Throwable
    {
        CommonUtils.enforceMainThread(getClass(), "deleteCDR");

        // keep current 'mode'
        final CDRLoaderTask.Mode mode = hasPendingTasksSafe() ? mCDRLoader.getMode() : CDRLoaderTask.Mode.SORT;

        cleanPendingTaskSafe();
        // Removal goes by the list's equality lookup; an entry not in mCDR leaves it unchanged,
        // but storage is still rewritten and a reload started.
        mCDR.remove(cdr);
        storeDataSafe();
        loadDataSafe(mode);
    }

    public List<CDR> getAll() throws Throwable
    {
        CommonUtils.enforceMainThread(getClass(), "getAll");
        // Returns the live list, which the next completed load replaces; callers should re-read it
        // after onCdrChanged.
        return mCDRAll;
    }

    public List<CDR> getMissed() throws Throwable
    {
        CommonUtils.enforceMainThread(getClass(), "getMissed");
        return mCDRMissed;
    }

    public int getUnreadEvents() throws Throwable
    {
        CommonUtils.enforceMainThread(getClass(), "getUnreadEvents");
        return mUnreadEvents;
    }

    // listener notified when the CDR lists change
    public interface CDRHandlerListener
    {
        /**
         * Called on the main thread after each completed load and after reset.
         */
        void onCdrChanged();
    }

    private static class SingletonHolder
    {
        /**
         * Built when the holder class is first initialized, which happens inside getInstance.
         */
        public static final CDRHandler INSTANCE = new CDRHandler();
    }

    /**
     * The constructor snapshots its inputs on the calling thread, doInBackground builds the output
     * off that thread, and onPostExecute hands it back to the handler.
     */
    private static class CDRLoaderTask extends AsyncTaskWrapper<Void, Void, Object>
    {
        // set the intended mode
        enum Mode
        {
            /**
             * Re-reads the stored JSON and the user profile, rebuilding the working list from
             * scratch.
             */
            FULL,
            /**
             * Re-sorts and regroups a copy of the current in-memory list.
             */
            SORT,
        }

        private final Mode mMode;
        private JSONArray mJSONArray;
        private UserInfo mUserInfo;
        private List<CDR> mWorkingData;

        public Mode getMode()
        {
            return mMode;
        }

        /**
         * For SORT the copy of mCDR keeps the background sort away from the live list; any
         * exception is swallowed and leaves the fields null, which doInBackground rejects.
         */
        private CDRLoaderTask(Mode mode)
        {
            mMode = mode;
            try
            {
                if (mode == Mode.FULL)
                {
                    mJSONArray = new JSONArray(ApplicationConfig.getInstance().getCallLogArray());
                    mUserInfo = ProfileHandler.getInstance().getUser();
                }
                else
                {
                    mJSONArray = null;
                    mUserInfo = null;
                    mWorkingData = new ArrayList<>(CDRHandler.getInstance().mCDR);
                }
            }
            catch (Throwable ignore)
            {
            }
        }

        private void cleanup()
        {
            mJSONArray = null;
            mUserInfo = null;
            mWorkingData = null;
        }

        @Override
        protected void onPreExecute()
        {
            Logger.logd(this, "onPreExecute():mMode(%s)", mMode);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // A null result means cancelled or missing input; the handler is then not called, so
            // its lists and loader reference stay as they were.
            if (result != null)
            {
                try
                {
                    CDRHandler.getInstance().onCDRLoaderCompleteSafe((CDRLoaderTaskOutput) result);
                }
                catch (Throwable e)
                {
                    Logger.loge(this, "onPostExecute():%s", StackTraceUtil.printStackTrace(e));
                }
            }
            cleanup();
        }

        @Override
        protected void onCancelled(Object result)
        {
            cleanup();
        }

        @Override
        protected Object doInBackground(Void... params)
        {
            boolean dirty = false;
            final List<CDR> cdrAll = new ArrayList<>();
            final List<CDR> cdrMissed = new ArrayList<>();
            Calendar calendarLastDate = null;
            Calendar calendarLastMissedDate = null;
            int unreadCount = 0;

            if (isCancelled())
            {
                return null;
            }

            // Covers a constructor that failed while reading storage or the profile.
            if (mMode == Mode.FULL && (mJSONArray == null || mUserInfo == null))
            {
                Logger.loge(this, "doInBackground(%s):unexpected mJSONArray or mUserInfo null!", mMode);
                return null;
            }

            if (mMode == Mode.SORT && mWorkingData == null)
            {
                Logger.loge(this, "doInBackground(%s):unexpected mWorkingData null!", mMode);
                return null;
            }

            // Only a FULL load arrives here without working data, so mJSONArray and mUserInfo are
            // known to be set.
            if (mWorkingData == null)
            {
                mWorkingData = new ArrayList<>();
                for (int i = 0; i < mJSONArray.length(); i++)
                {
                    if (isCancelled())
                    {
                        return null;
                    }

                    try
                    {
                        // An entry whose URI has no matching landline in the profile is dropped
                        // and the dirty flag set, so storage is rewritten without it; a parse
                        // failure is only logged and skipped.
                        final CDR cdr = CDR.fromJSON(CommonUtils.getJSONObjectValue(mJSONArray, i));
                        // skip ex landline numbers
                        if (mUserInfo.getLandlineByUri(cdr.getUri()) == null)
                            dirty = true;
                        else
                        {
                            cdr.setFormattingData(mUserInfo);
                            mWorkingData.add(cdr);
                        }
                    }
                    catch (Throwable e)
                    {
                        Logger.loge(this, "doInBackground():%s", StackTraceUtil.printStackTrace(e));
                    }
                }
            }

            // Sorting precedes trimming, so the kept entries are the first 50 in comparator order.
            Collections.sort(mWorkingData, mCDRComparator);

            if (isCancelled())
            {
                return null;
            }

            if (mWorkingData.size() > MAX_HISTORY_ITEMS)
            {
                // Clearing the tail view removes those elements from mWorkingData itself.
                mWorkingData.subList(MAX_HISTORY_ITEMS, mWorkingData.size()).clear();
                dirty = true;
            }

            // create cdrAll and cdrMissed
            final Calendar calendarCurrent = Calendar.getInstance();
            // Same-day entries are adjacent after sorting, so a header goes in whenever an entry's
            // day differs from the previous one's; for today, today, yesterday the list becomes
            // header, entry, entry, header, entry.
            for (CDR cdr : mWorkingData)
            {
                calendarCurrent.setTimeInMillis(cdr.getTimestamp());
                if (calendarLastDate == null || !CommonUtils.areTheSameDay(calendarLastDate, calendarCurrent))
                {
                    if (calendarLastDate == null)
                    {
                        calendarLastDate = Calendar.getInstance();
                    }
                    calendarLastDate.setTimeInMillis(cdr.getTimestamp());
                    // Header text is formatted on this background thread from string resources.
                    cdrAll.add(CDR.createSectionHeader(formatDate(calendarCurrent)));
                }
                cdrAll.add(cdr);

                if (cdr.isMissed())
                {
                    // The missed list tracks its own last date, so headers appear only for days
                    // with a missed call.
                    if (calendarLastMissedDate == null || !CommonUtils.areTheSameDay(calendarLastMissedDate, calendarCurrent))
                    {
                        if (calendarLastMissedDate == null)
                        {
                            calendarLastMissedDate = Calendar.getInstance();
                        }
                        calendarLastMissedDate.setTimeInMillis(cdr.getTimestamp());
                        cdrMissed.add(CDR.createSectionHeader(formatDate(calendarCurrent)));
                    }
                    if (!cdr.getSeen())
                    {
                        unreadCount++;
                    }
                    cdrMissed.add(cdr);
                }
            }
            // The output shares its entry objects with mWorkingData, which lets the handler find
            // missed entries in mCDR later.
            return new CDRLoaderTaskOutput(mWorkingData, cdrAll, cdrMissed, unreadCount, dirty);
        }

        /**
         * Carries one load's results back to the main thread so they are installed together.
         */
        private static class CDRLoaderTaskOutput
        {
            private final List<CDR> mWorkingData;
            private final List<CDR> mAll;
            private final List<CDR> mMissed;
            private final int mUnread;
            private final boolean mDirtyFlag;

            private CDRLoaderTaskOutput(List<CDR> working, List<CDR> cdrAll, List<CDR> cdrMissed, int unread, boolean dirty)
            {
                mWorkingData = working;
                mAll = cdrAll;
                mMissed = cdrMissed;
                mUnread = unread;
                mDirtyFlag = dirty;
            }

            @Override
            public String toString()
            {
                // Reports list sizes and flags only, not entry contents.
                return String.format("{workingData(%d),all(%d),missed(%d),unread(%d),dirty(%b)}", mWorkingData.size(), mAll.size(), mMissed.size(), mUnread, mDirtyFlag);
            }
        }
    }
}
