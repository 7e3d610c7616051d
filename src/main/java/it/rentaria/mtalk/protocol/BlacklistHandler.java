/*
 * Maintains the set of blocked numbers as a singleton, loaded from a JSON array string in
 * ApplicationConfig. The number "anonymous" is never put in the list: adding, deleting and
 * checking it read or write the block-anonymous flag in config instead. Each list change edits the
 * in-memory list, and storeSafe() then rewrites the whole array to config and posts listener
 * notification to the main thread handler. Public methods enforce the main thread, and the two
 * isBlocked variants differ in also checking the unknown-caller flag against a contact id.
 */
package it.rentaria.mtalk.protocol;

import it.rentaria.commons.Application;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.bean.BlacklistItem;
import it.rentaria.mtalk.config.ApplicationConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BlacklistHandler {
    public enum ImportPolicy {
        Sync,

        Copy
    }

    public interface BlacklistListener {
        void onBlacklistChanged();
    }

    /**
     * Lookups and removals use List.contains and remove, so they depend on how BlacklistItem
     * defines equality.
     */
    private final List<BlacklistItem>           mBlacklist = new ArrayList<BlacklistItem>();
    private final List<BlacklistListener>       mListeners = new ArrayList<BlacklistListener>();

    /**
     * An error while reading stops the loop but keeps the items already added, so a bad entry at
     * index 3 leaves items 0 to 2 loaded.
     */
    private BlacklistHandler(){
        try {
            // populate blacklist from store
            JSONArray array = new JSONArray(ApplicationConfig.getInstance().getBlacklistJSONArray());
            for(int i = 0; i < array.length(); i++){
                JSONObject item = CommonUtils.getJSONObjectValue(array,i);
                mBlacklist.add(BlacklistItem.fromJSON(item));
            }
        } catch(Throwable t){}
    }

    public static BlacklistHandler getInstance(){
        return SingletonHolder.INSTANCE;
    }

    /**
     * Errors are swallowed; if serialization throws, nothing is written and no listener is
     * notified. Notification is posted rather than run inline, so listeners run after the current
     * main-thread call returns.
     */
    private void storeSafe(){
        try {
            JSONArray array = new JSONArray();
            for(BlacklistItem item : mBlacklist)
                array.put(item.toJSON());
            ApplicationConfig.getInstance().setBlacklistJSONArray(array.toString());

            // notify listeners on ui thread
            Application.getInstance().getMainThreadHandler().post(this::notifyListenersSafe);
        } catch(Throwable t){}
    }

    private void notifyListenersSafe(){
        for(BlacklistListener listener : mListeners) {
            // One listener's failure does not keep the others from being told.
            try { listener.onBlacklistChanged(); }
            catch(Throwable t) { Logger.loge(this,"notifyListenersSafe():%s",StackTraceUtil.printStackTrace(t)); }
        }
    }

    public void registerListener(BlacklistListener listener) throws Throwable {
        CommonUtils.enforceMainThread(getClass(), "registerListener");
        // No duplicate check here, so a listener registered twice is notified twice per change.
        mListeners.add(listener);
    }

    public void unregisterListener(BlacklistListener listener) throws Throwable {
        CommonUtils.enforceMainThread(getClass(), "unregisterListener");
        mListeners.remove(listener);
    }

    public List<BlacklistItem> getBlacklist() throws Throwable {
        CommonUtils.enforceMainThread(getClass(), "getBlacklist");
        // Returns the live internal list, so the caller sees later changes.
        return mBlacklist;
    }

    public void clear() throws Throwable {
        CommonUtils.enforceMainThread(getClass(), "clear");

        mBlacklist.clear();
        storeSafe();
    }

    public void deleteNumber(String number) throws Throwable {
        CommonUtils.enforceMainThread(getClass(), "deleteNumber");

        // check for anonymous
        if(CommonUtils.equals(number, "anonymous")) {
            // Anonymous blocking is a config flag, so storeSafe() is skipped and listeners are
            // notified directly.
            ApplicationConfig.getInstance().setBlockAnonymousCaller(false);
            Application.getInstance().getMainThreadHandler().post(this::notifyListenersSafe);
            return;
        }

        // Even when the number was not listed, the array is rewritten and listeners are notified.
        mBlacklist.remove(new BlacklistItem(number));
        storeSafe();
    }

    public void addNumber(String number) throws Throwable {
        CommonUtils.enforceMainThread(getClass(), "addNumber");

        // check for anonymous
        if(CommonUtils.equals(number, "anonymous")) {
            ApplicationConfig.getInstance().setBlockAnonymousCaller(true);
            Application.getInstance().getMainThreadHandler().post(this::notifyListenersSafe);
            return;
        }

        BlacklistItem item = new BlacklistItem(number);
        // A number that is already listed causes no store and no notification.
        if(mBlacklist.contains(item)) return;

        mBlacklist.add(item);
        storeSafe();
    }

    /**
     * Items go in as given, without the "anonymous" check. The list is written at most once per
     * batch: given three items with two already present, one is added and a single store follows,
     * and if nothing is new there is no store.
     */
    public void addAll(List<BlacklistItem> items) throws Throwable {
        CommonUtils.enforceMainThread(getClass(), "addNumbers");

        boolean changed = false;
        for(BlacklistItem item : items) {
            if(mBlacklist.contains(item)) continue;
            mBlacklist.add(item);
            changed = true;
        }

        if(changed)
            storeSafe();
    }

    public boolean isBlocked(String number) throws Throwable {
        CommonUtils.enforceMainThread(getClass(), "isBlocked");

        // check for anonymous
        if(CommonUtils.equals(number, "anonymous"))
            return ApplicationConfig.getInstance().getBlockAnonymousCaller();

        return mBlacklist.contains(new BlacklistItem(number));
    }

    /**
     * Checks run in order: unknown caller, then anonymous, then the list.
     */
    public boolean isBlocked(String number, Long contactId) throws Throwable {
        CommonUtils.enforceMainThread(getClass(), "isBlocked");

        ApplicationConfig config = ApplicationConfig.getInstance();

        // Check 'BlockUnknownCaller'
        if(config.getBlockUnknownCaller() && contactId == null) {
            // A caller with no contact id is blocked as unknown only when contacts can be read;
            // without that permission, for example, the check falls through to the anonymous flag
            // and the list.
            PermissionsManager pm = PermissionsManager.getInstance();
            if(pm.hasReadContactsPermissions())
                return true;
        }

        // Check 'BlockAnonymousCaller'
        if(config.getBlockAnonymousCaller() && CommonUtils.equals(number, "anonymous"))
            return true;

        return mBlacklist.contains(new BlacklistItem(number));
    }

    /**
     * Same lazy holder idiom: the instance is built on the first getInstance() call.
     */
    private static class SingletonHolder {
        public static final BlacklistHandler INSTANCE = new BlacklistHandler();
    }
}
