/*
 * Represents a favourite contact as a contact id plus the time it was marked, stored as JSON under
 * the "timestamp" and "contact_id" keys. Instances come from fromJSON or fromContactDetail, and
 * both derive the string key from the id. The ContactDetail is loaded lazily by setContactDetail,
 * which must run off the main thread. Identity is the key, and FavouritesComparator orders
 * favourites by timestamp.
 */
package it.rentaria.mtalk.bean;

import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;

import java.util.Comparator;

import org.json.JSONObject;

public class Favourite{
	private String mKey;
	private Long mContactId;
	private long mFavouriteTimestamp;
	private ContactDetail mContactDetail;
	
	private Favourite(){
	}

	/**
	 * Both keys are required, and a missing one throws IllegalArgumentException. The ContactDetail
	 * stays null until setContactDetail is called.
	 */
	public static Favourite fromJSON(JSONObject jsonFavourite)throws Throwable{
		Favourite result = null;
		if(jsonFavourite == null){
			throw new IllegalArgumentException("Unable to create Favourite by null jsonObject");
		}
		result = new Favourite();
		Long favouriteTimestamp = CommonUtils.getJSONLongValue(jsonFavourite, "timestamp");
		if(favouriteTimestamp == null){
			throw new IllegalArgumentException("Error unboxing mFavouriteTimestamp");
		}
		result.mFavouriteTimestamp = favouriteTimestamp.longValue();
		Long contactId = CommonUtils.getJSONLongValue(jsonFavourite, "contact_id");
		if(contactId == null){
			throw new IllegalArgumentException("Error unboxing mContactId");
		}
		result.mContactId = contactId;
		result.completeInit();
		return result;
	}
	
	/**
	 * The timestamp is the current time, so a new favourite sorts after the existing ones in
	 * FavouritesComparator.
	 */
	public static Favourite fromContactDetail(ContactDetail contactDetail)throws Throwable{
		Favourite result = null;
		if(contactDetail == null){
			throw new IllegalArgumentException("Unable to create Favourite from null contactDetail");
		}
		result = new Favourite();
		result.mFavouriteTimestamp = System.currentTimeMillis();
		result.mContactId = contactDetail.getContactId();
		result.mContactDetail = contactDetail;
		result.completeInit();
		return result;
	}

	/**
	 * The key is the decimal contact id; for example, 42 gives "42". equals and hashCode depend on
	 * it.
	 */
	private void completeInit(){
		mKey = Long.toString(mContactId);
	}
	
	public String getKey(){
		return mKey;
	}

	private long getFavouriteTimestamp(){
		return mFavouriteTimestamp;
	}
	
	public ContactDetail getContactDetail(){
		return mContactDetail;
	}
	
	public JSONObject toJSON()throws Throwable{
		JSONObject result = new JSONObject();
		result.put("timestamp", mFavouriteTimestamp);
		result.put("contact_id", mContactId);
		return result;
	}
	
	/**
	 * Refuses to run on the main thread because it calls ContactDetail.fromContactId. A detail
	 * that is already set is kept, so repeated calls do no further lookups. The detail may still
	 * be null afterwards, which FavouritesLoaderTask checks for.
	 */
	public void setContactDetail()throws Throwable{
		if(CommonUtils.isCurrentThreadMain()){
			throw new IllegalAccessException("unable to call setContactDetail() on main thread!");
		}
		if(mContactDetail == null){
			mContactDetail = ContactDetail.fromContactId(mContactId);
		}
	}
	
	@Override
    public boolean equals(Object o){
       if(!(o instanceof Favourite)) return false;
       Favourite other = (Favourite)o;
       return(CommonUtils.equals(mKey, other.mKey));
    }

	@Override
	public int hashCode(){
		return mKey == null ? 0 : mKey.hashCode();
	}
	
	@Override
	public String toString(){
		String result = String.format("{mContactId(%s),mFavouriteTimestamp(%s)}", mContactId, CommonUtils.getLocalizedFormattedTime(mFavouriteTimestamp, false));
		return result;
	}
	
	/**
	 * Orders by ascending timestamp, oldest first. If an argument is not a Favourite, the cast
	 * fails, the error is logged and the pair compares as equal (0).
	 */
	public static class FavouritesComparator<T> implements Comparator<T>{
		
		@Override
		public int compare(Object lhs, Object rhs){
			int result = 0;
			try{
				Favourite favourite1 = (Favourite)lhs;
				Favourite favourite2 = (Favourite)rhs;
		        result = Long.compare(favourite1.getFavouriteTimestamp(), favourite2.getFavouriteTimestamp());
			}catch(Throwable t){
				Logger.loge(null, "FavouritesComparator.compare():%s", StackTraceUtil.printStackTrace(t));
			}
			return result;
		}
	};

}
