/*
 * Background task that builds a sorted, size-capped list of favourites and passes it to a listener
 * on completion. In FULL mode it parses every entry of the JSON object, loads each contact and
 * drops entries without one. In the other modes it starts from a copy of FavouritesHandler's
 * current list. doInBackground sorts by timestamp and trims to mMaxItems; onPostExecute reports
 * whether anything was trimmed or dropped. cleanup then releases the references after completion
 * or cancellation.
 */
package it.rentaria.mtalk.bean;

import it.rentaria.commons.compatibility.os.AsyncTaskWrapper;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.protocol.FavouritesHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class FavouritesLoaderTask extends AsyncTaskWrapper<Void, Void, Object>{

	public enum Mode{
		FULL,
		SORT_ONLY,
		FAVOURITES_ADDED,
	}
	
	private static final Favourite.FavouritesComparator<Favourite> mFavouritesComparator = new Favourite.FavouritesComparator<Favourite>();
	private Mode mMode;
	private JSONObject mJSON;
	private int mMaxItems;
	private FavouritesLoaderListener mListener;
	private boolean mLoadFavourites;
	private List<Favourite> mFavourites;
	private boolean mResized;
	
	@SuppressWarnings("unused")
	private FavouritesLoaderTask(){
	}

	/**
	 * Only FULL starts from an empty list that will be filled from json; the other modes copy
	 * FavouritesHandler's list. If that copy throws, mFavourites stays null and doInBackground
	 * returns null.
	 */
	public FavouritesLoaderTask(Mode mode, JSONObject json, int maxItems, FavouritesLoaderListener listener){
		this.mMode = mode;
		this.mJSON = json;
		this.mMaxItems = maxItems;
		this.mListener = listener;
		try{
			mLoadFavourites = (mode == Mode.FULL);
			mResized = false;
			mFavourites = (mLoadFavourites ? new ArrayList<Favourite>() : new ArrayList<Favourite>(FavouritesHandler.getInstance().getFavourites()));
		}catch(Throwable t){
		}
	}
	
	public Mode getMode(){
		return mMode;
	}
	
	private void cleanup(){
		mMode = null;
		mJSON = null;
		mListener = null;
		mFavourites = null;
	}
	
	@Override
	protected void onPreExecute(){
		Logger.logd(this, "onPreExecute():mMode(%s),mJSON(%d)", mMode, mJSON.length());
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onPostExecute(Object o){
		try{
			if(mListener != null){
				mListener.onFavouritesLoaderComplete(mMode, (List<Favourite>)o, mResized);
			}
		}catch(Throwable t){
			Logger.loge(this, "onPostExecute():%s", StackTraceUtil.printStackTrace(t));
		}
		cleanup();
	}
	
	@Override
	protected void onCancelled(Object o){
		Logger.logd(this, "onCancelled()");
		cleanup();
	}
	
	@Override
	protected Object doInBackground(Void... params){
		Object result = null;
		if(isCancelled())return result;
		try{
			if(mFavourites == null){
				Logger.logw(this, "doInBackground():skip because mFavourites is NULL");
				return result;
			}
			Logger.logd(this, "doInBackground():mLoadFavourites(%b),mFavourites(%d)", mLoadFavourites, mFavourites.size());
			boolean missingContact = false;
			if(mLoadFavourites){
				for(Iterator<String> iter = mJSON.keys();iter.hasNext();){
					if(isCancelled())return result;
					String key = (String)iter.next();
					Favourite favourite = Favourite.fromJSON(mJSON.getJSONObject(key));
					favourite.setContactDetail();
					if(favourite.getContactDetail() == null){
						missingContact = true;
						continue;
					}
					mFavourites.add(favourite);
				}
			}
			// The sort is ascending by timestamp, so trimming keeps the oldest entries. For
			// example, with 7 favourites and mMaxItems 5, subList(5, 7).clear() removes the two
			// newest and sets mResized.
			if(!mFavourites.isEmpty()){
				Collections.sort(mFavourites, mFavouritesComparator);
				int favouriteItems = mFavourites.size();
				mResized = (favouriteItems > mMaxItems);
				if(mResized){
					Logger.logd(this, "doInBackground():resizing data as favouritesItems(%d)", favouriteItems);
					mFavourites.subList(mMaxItems, favouriteItems).clear();
				}
				// In FAVOURITES_ADDED mode, contact details are loaded for the kept entries only;
				// entries that already have a detail are not looked up again.
				if(mMode == Mode.FAVOURITES_ADDED){
					for(Favourite favourite: mFavourites){
						favourite.setContactDetail();
					}
				}
			}
			if(isCancelled())return result;
			// resized is true after either trimming or dropping an entry without a contact, so the
			// listener is told about both cases.
			mResized = mResized || missingContact; 
			result = mFavourites;
		}catch(Throwable t){
			Logger.loge(this, "doInBackground():%s", StackTraceUtil.printStackTrace(t));
		}
		return result;
	}
	
	public interface FavouritesLoaderListener{
		public void onFavouritesLoaderComplete(Mode mode, List<Favourite> favourites, boolean resized);
	}

}
