/*
 * Keeps the user's favourite contacts on the main thread in two forms: a JSON object keyed by
 * favourite key, stored as a string in the application config, and a list of Favourite objects
 * filled by an asynchronous loader task. Adds and removals update both forms and store the JSON. A
 * removal notifies listeners at once, while an add, a phonebook change or granted permissions
 * start the loader. When the loader completes, its result replaces the list and then listeners are
 * notified. Membership is answered from the JSON alone, so it holds even before the loader has
 * filled the list.
 */
package it.rentaria.mtalk.protocol;

import it.rentaria.commons.Application;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.bean.ContactDetail;
import it.rentaria.mtalk.bean.Favourite;
import it.rentaria.mtalk.bean.FavouritesLoaderTask;
import it.rentaria.mtalk.config.ApplicationConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FavouritesHandler implements FavouritesLoaderTask.FavouritesLoaderListener
{
    /**
     * Read once at class initialisation; when true the loader callback logs the full result
     * contents.
     */
    private static final boolean DEBUG = Application.getInstance().isDeveloperMode();
    /**
     * Passed to the loader as its item limit.
     */
    private static final int MAX_ITEMS = 50;

    /**
     * Loaded favourites; this can lag behind mJSON until a loader completes.
     */
    private final List<Favourite> mFavourites = new ArrayList<>();
    private final List<FavouritesListener> mListeners = new ArrayList<>();
    /**
     * Current loader, if any; it is cancelled before a new one starts and cleared on completion,
     * so at most one is tracked.
     */
    private FavouritesLoaderTask mFavouritesLoader = null;
    /**
     * Map from favourite key to its JSON form; its key set decides isFavourite and is what gets
     * persisted.
     */
    private JSONObject mJSON;

    //region Observer pattern (as contact list)
    public interface FavouritesListener
    {
        void onFavouritesChanged();
    }
    //endregion

    //region SingletonHolder
    private static class SingletonHolder
    {
        /**
         * The constructor runs on the first getInstance call, so that first call has to come from
         * the main thread.
         */
        public static final FavouritesHandler INSTANCE = new FavouritesHandler();
    }

    public static FavouritesHandler getInstance()
    {
        return FavouritesHandler.SingletonHolder.INSTANCE;
    }
    //endregion

    //region c'tor
    private FavouritesHandler()
    {
        try
        {
            // Off the main thread this throws into the catch below, which leaves an empty JSON and
            // starts no loader.
            if (!CommonUtils.isCurrentThreadMain())
            {
                throw new IllegalAccessException("Unable to init FavouritesHandler out of main thread");
            }
            ApplicationConfig config = ApplicationConfig.getInstance();
            // A stored string that fails to parse also ends in the catch with an empty JSON.
            mJSON = new JSONObject(config.getFavouritesList());
            startLoaderSafe(FavouritesLoaderTask.Mode.FULL);
        }
        catch (Throwable ex)
        {
            mJSON = new JSONObject();
            Logger.loge(this,"init():%s",StackTraceUtil.printStackTrace(ex));
        }
    }
    //endregion

    //region Getters/setters
    public List<Favourite> getFavourites() throws Throwable
    {
        if (!CommonUtils.isCurrentThreadMain())
        {
            throw new IllegalAccessException("Unable to calling getFavourites out of main thread");
        }
        // Returns the live list, not a copy, so callers see later reloads.
        return mFavourites;
    }

    public void deleteAll() throws Throwable
    {
        if (!CommonUtils.isCurrentThreadMain())
        {
            throw new IllegalAccessException("Unable to call deleteAll out of main thread");
        }
        // Cancels, clears, persists and then notifies, so listeners see an empty list that is
        // already stored.
        cleanPendingTaskSafe();
        mFavourites.clear();
        mJSON = new JSONObject();
        storeSafe();
        notifyListeners();
    }

    public void  onPhonebookChanged() throws Throwable
    {
        if (!CommonUtils.isCurrentThreadMain())
        {
            throw new IllegalAccessException("Unable to calling onPhonebookChanged out of main thread");
        }
        startLoaderSafe(FavouritesLoaderTask.Mode.FULL);
    }

    public void deleteFavourite(Favourite fav) throws Throwable
    {
        if (!CommonUtils.isCurrentThreadMain())
        {
            throw new IllegalAccessException("Unable to calling deleteFavourite out of main thread");
        }
        // List removal relies on Favourite equality while the JSON entry is removed by key; the
        // false flag makes onFavouritesChanged store and notify instead of starting the loader.
        mFavourites.remove(fav);
        mJSON.remove(fav.getKey());
        onFavouritesChanged(false);
    }
    //endregion

    //region Public API
    public boolean isFavourite(ContactDetail contactDetail) throws Throwable
    {
        if (!CommonUtils.isCurrentThreadMain())
        {
            throw new IllegalAccessException("Unable to calling isFavourite out of main thread");
        }

        return isFavouriteSafe(contactDetail.getKey());
    }

    public boolean toggleFavourite(ContactDetail contactDetail)throws Throwable
    {
        if (!CommonUtils.isCurrentThreadMain())
        {
            throw new IllegalAccessException("Unable to calling toggleFavourite out of main thread");
        }

        // The contact is converted to a Favourite first, so lookup and storage use the Favourite's
        // key.
        return toggleFavouriteSafe(Favourite.fromContactDetail(contactDetail));
    }
    //endregion

    //region Support method
    private boolean toggleFavouriteSafe(Favourite contactDetail)
    {
        boolean selected = false;
        try
        {
            if (isFavouriteSafe(contactDetail.getKey()))
            {
                deleteFavourite(contactDetail);
            }
            else
            {
                mFavourites.add(contactDetail);
                mJSON.put(contactDetail.getKey(), contactDetail.toJSON());
                onFavouritesChanged(true);
                selected = true;
            }
        }
        catch (Throwable ex)
        {
            // on failure the favourite is reported as not selected
        }
        return selected;
    }

    private void onFavouritesChanged(boolean added) throws Throwable
    {
        // getFavourites is called here for logging, so this method also throws when reached off
        // the main thread.
        Logger.logd(this,"onFavouritesChanged():added(%b),favourites(%s)",added,getFavourites().size());
        storeSafe();
        if(added)
        {
            // After an add, listeners are not notified here: they hear of it when the started
            // loader completes, and not at all if startLoaderSafe skips the load.
            startLoaderSafe(FavouritesLoaderTask.Mode.FAVOURITES_ADDED);
        }
        else
        {
            notifyListeners();
        }
    }

    private boolean isFavouriteSafe(String key)
    {
        return mJSON.has(key);
    }

    public void onNeedfulPermissionsGot() throws Throwable
    {
        CommonUtils.enforceMainThread(getClass(),"onNeedfulPermissionGot");
        Logger.logd(this,"onNeedfulPermissionGot()=>loadDataSafe");
        startLoaderSafe(FavouritesLoaderTask.Mode.FULL);
    }

    private void startLoaderSafe(FavouritesLoaderTask.Mode mode)throws Throwable
    {
        // Any running loader is cancelled even when the new load is then skipped.
        cleanPendingTaskSafe();
        if(!ProfileHandler.getInstance().isProvisioned())
        {
            Logger.logd(this, "startLoaderSafe():skip as not still provisioned!");
        }
        else if(!PermissionsManager.getInstance().hasReadContactsPermissions())
        {
            Logger.logd(this, "startLoaderSafe():skip has not contacts permissions");
        }
        else
        {
            // Differing JSON and list counts mean the list is out of step, so a full load is
            // forced whatever mode was asked. For example, with 4 JSON entries and 1 loaded
            // favourite, FAVOURITES_ADDED becomes FULL.
            FavouritesLoaderTask.Mode  targetMode = (mJSON.length()==mFavourites.size())?mode: FavouritesLoaderTask.Mode.FULL;
            Logger.logd(this, "startLoaderSafe(%s):targetMode(%s),mJSON(%d)",mode,targetMode,mJSON.length());
            // The loader gets the live JSON object and this handler, whose
            // onFavouritesLoaderComplete receives the result.
            mFavouritesLoader = new FavouritesLoaderTask(targetMode,mJSON,MAX_ITEMS,this);
            mFavouritesLoader.parallelRun(new Void[]{});
        }
    }

    private void cleanPendingTaskSafe()
    {
        if(mFavouritesLoader!=null)
        {
            mFavouritesLoader.cancel(true);
            mFavouritesLoader = null;
        }
    }

    private void storeSafe()
    {
        ApplicationConfig config = ApplicationConfig.getInstance();
        // Persists the whole JSON as one string, which the constructor reads back.
        config.setFavouritesList(mJSON.toString());
    }
    //endregion

    //region Observer pattern (as contact list)
    public void registerListener(FavouritesListener listener)throws Throwable
    {
        if(!CommonUtils.isCurrentThreadMain())
        {
            throw new IllegalAccessException("Unable to calling registerListener out of main thread");
        }
        // Null and already registered listeners are ignored, so each listener is called once per
        // notification.
        if(listener!=null)
        {
            if(!mListeners.contains(listener))
            {
                mListeners.add(listener);
            }
        }
    }

    public void unregisterListener(FavouritesListener listener)throws Throwable
    {
        if(!CommonUtils.isCurrentThreadMain())
        {
            throw new IllegalAccessException("Unable to calling unregisterListener out of main thread");
        }
        if(listener!=null)
        {
            mListeners.remove(listener);
        }
    }

    private void notifyListeners()
    {
        for(FavouritesListener listener:mListeners)
        {
            Logger.logd(this,"notifyListeners():listener(%s)",listener.getClass().getSimpleName());
            listener.onFavouritesChanged();
        }
    }
    //endregion

    //region FavouritesLoaderTask.FavouritesLoaderListener impl
    @Override
    public void onFavouritesLoaderComplete(FavouritesLoaderTask.Mode mode,List<Favourite> result,boolean resized)
    {
        // Clearing the reference first means a later cleanPendingTaskSafe does not cancel a task
        // that has already finished.
        mFavouritesLoader =  null;
        boolean hasResult = result!=null;
        if(DEBUG)
        {
            Logger.logd(this,"onFavouritesLoaderComplete():BEFORE_hasResult(%s),resultSize(%s),resized(%s),result(%s)",hasResult,hasResult?result.size(): -1,resized,result);
        }
        else
        {
            Logger.logd(this,"onFavouritesLoaderComplete():resultSize(%s),resized(%s)",hasResult?result.size(): -1,resized);
        }
        // A null result leaves the list, the JSON and the listeners untouched.
        if(hasResult)
        {
            try
            {
                mFavourites.clear();
                mFavourites.addAll(result);
                // When the loader reports resized, the JSON is rebuilt from the returned list so
                // its keys and count match the list again, and is then stored.
                if (resized)
                {
                    mJSON = new JSONObject();
                    for (Favourite favourite : mFavourites)
                    {
                        mJSON.put(favourite.getKey(), favourite.toJSON());
                    }
                    storeSafe();
                }
                if (DEBUG)
                {
                    Logger.logd(this, "onFavouritesLoaderComplete():mFavourites(%s),resized(%s),result(%s)", mFavourites.size(), resized, result);
                }
                else if (resized)
                {
                    Logger.logd(this, "onFavouritesLoaderComplete():mFavourites(%s),resized(%s)", mFavourites.size(), resized);
                }
                notifyListeners();
            }
            catch (Throwable ex)
            {
                Logger.loge(this,"onFavouritesLoaderComplete():%s",StackTraceUtil.printStackTrace(ex));
            }
        }
    }
    //endregion
}
