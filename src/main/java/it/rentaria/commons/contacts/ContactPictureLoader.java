/*
 * Loads a contact's photo as a thumbnail or at full size, can crop it round, and hands it to a
 * listener together with the contact id and an opaque object the caller supplied. doInBackground
 * fetches the photo through ContactsAccessor and rounds it through BitmapUtils. onPostExecute
 * delivers the result. Both onPostExecute and onCancelled then clear the id, the opaque data and
 * the listener.
 */
package it.rentaria.commons.contacts;

import android.graphics.Bitmap;

import it.rentaria.commons.Application;
import it.rentaria.commons.compatibility.os.AsyncTaskWrapper;
import it.rentaria.commons.utils.BitmapUtils;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;

public class ContactPictureLoader extends AsyncTaskWrapper<Void, Void, Bitmap>
{
	public interface ContactPictureLoaderListener
	{
		public void onContactPictureLoadComplete(Bitmap bitmap, Long contactId, Object opaque);
	}

	private Long	mContactId;
	private boolean	mThumbnailMode;
	private boolean mRounded		= false;
	private Object	mOpaqueData		= null;
	private ContactPictureLoaderListener mObserver = null;
	
	private ContactPictureLoader()
	{
	}
	
	public ContactPictureLoader(Long contactId, boolean fullSizeRequested, boolean rounded, Object opaqueData, ContactPictureLoaderListener observer)
	{
		mContactId = contactId;
		// Thumbnail mode is the inverse of the request flag, so passing false for
		// fullSizeRequested loads the thumbnail.
		mThumbnailMode = !fullSizeRequested;
		mRounded = rounded;
		mOpaqueData = opaqueData;
		mObserver = observer;
	}
	
	public Long 			getContactId() 
	{
		return mContactId;
	} 			
	
	private void cleanup()
	{
		mContactId=null;
		mOpaqueData=null;
		mObserver=null;
	}
	
	protected void onPostExecute(Bitmap bitmap) 
	{
		try
		{
			// The bitmap passed here may be null. Exceptions thrown by the listener are logged, so
			// cleanup still runs.
			if (mObserver!=null) mObserver.onContactPictureLoadComplete(bitmap, mContactId, mOpaqueData);
		}
		catch (Throwable e)
		{
			Logger.loge(this, "onPostExecute():%s", StackTraceUtil.printStackTrace(e));
		}
		
		// From here on, getContactId returns null.
		cleanup();
	}

	protected Bitmap doInBackground(Void... val) 
	{
		Bitmap bitmap = null;

		try 
		{
			if (isCancelled()) return null;
			
			Application app=Application.getInstance();
			
			
			if (mThumbnailMode)
			{
				bitmap = ContactsAccessor.getThumbnailPhoto(app, mContactId);
			}
			else
			{
				bitmap = ContactsAccessor.getDisplayPhoto(app, mContactId);
			}
			
			// A missing photo, or one that needs no rounding, is returned exactly as it was
			// fetched.
			if (bitmap==null || mRounded==false)
			{
				return bitmap;
			}
			
			try
			{
				Bitmap bitmapRounded = BitmapUtils.getRoundedBitmap(app, bitmap);
				// The source is recycled once the rounded copy exists. If rounding fails, the
				// source is also recycled and null is returned, so the caller never gets an
				// unrounded photo in rounded mode.
				bitmap.recycle();
				return bitmapRounded;
			}
			catch (Throwable e)
			{
				Logger.loge(this, "doInBackground():%s", StackTraceUtil.printStackTrace(e));
				bitmap.recycle();
				return null;
			}
		} 
		catch (Throwable e) 
		{
			Logger.loge(this, "doInBackground():%s", StackTraceUtil.printStackTrace(e));
		}
		
		// Only reached after the outer catch logs an error. The bitmap holds whatever was assigned
		// before the failure.
		return bitmap;
	}

	@Override
	protected void onCancelled(Bitmap  result)
	{
		
		cleanup();
	}
}
