/*
 * Keeps in-memory thumbnails for contacts and for personal data (own profile, phone number, email)
 * and delivers them to ImageViews, showing a dummy drawable while a background load runs. A
 * request checks the matching cache, and on a miss it either queues the view on the pending loader
 * for the same key or starts a new loader on the shared serial contact-photo executor. Finished
 * loads fill the cache and set the image on every queued view. Caches, loader maps and waiting
 * lists are plain collections, so every public entry point except resetThumbnailForContactId must
 * be called on the main thread, which concurrencyCheck enforces.
 */
package it.rentaria.commons.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import androidx.collection.LongSparseArray;

import it.rentaria.commons.Application;
import it.rentaria.commons.R;
import it.rentaria.commons.compatibility.os.AsyncTaskWrapper;
import it.rentaria.commons.contacts.ContactPictureLoader;
import it.rentaria.commons.contacts.ContactsAccessor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Cache for thumbnails
 */
public abstract class ThumbnailsCache implements ContactPictureLoader.ContactPictureLoaderListener {
  /**
   * Per-view hooks, stored as a view tag by setViewObserver and read back in setImage.
   */
  public interface ThumbnailsCacheObserver {
    /**
     * Returning false makes setImage skip the shared dummy drawable, so the view keeps whatever it
     * currently shows; real images are always applied.
     */
    boolean setDefaultThumbnail();

    /**
     * Called after setImage has put a Drawable or Bitmap into the view.
     */
    void onImageDrawableChanged(ImageView iv);
  }

  /**
   * Personal data used to look up a thumbnail from different sources
   */
  public static class PersonalData {
    private boolean mIsMyProfile;
    /**
     * Besides being a lookup input, this string becomes the cache key when a thumbnail is found
     * through the phone number.
     */
    private String  mMobileE164;
    private String  mEmail;

    public PersonalData(final boolean isMyProfile, final String mobileE164, final String email) {
      mIsMyProfile = isMyProfile;
      mMobileE164 = mobileE164;
      mEmail = email;
    }

    public boolean isMyProfile() {
      return mIsMyProfile;
    }

    public String getMobileE164() {
      return mMobileE164;
    }

    public String getEmail() {
      return mEmail;
    }

    /**
     * Value equality lets equal requests find the same pending loader in
     * mPersonalThumbnailsLoaders instead of starting a duplicate.
     */
    @Override
    public boolean equals(final Object obj) {
      if (this == obj) {
        return true;
      } else if (obj == null || !(obj instanceof PersonalData)) {
        return false;
      } else {
        final PersonalData rhs = (PersonalData) obj;
        return mIsMyProfile == rhs.mIsMyProfile && CommonUtils.equals(mMobileE164, rhs.mMobileE164) && CommonUtils.equals(mEmail, rhs.mEmail);
      }
    }

    @Override
    public int hashCode() {
      // Null strings count as 0; for example isMyProfile true with both strings null gives 31,
      // then 31 * (31 + 0) = 961, plus 0, so 961.
      int hash = 31 * (mIsMyProfile ? 1 : 0);
      hash = 31 * (hash + ((mMobileE164 != null) ? mMobileE164.hashCode() : 0));
      hash = hash + ((mEmail != null) ? mEmail.hashCode() : 0);
      return hash;
    }

    @Override
    public String toString() {
      return String.format("mIsMyProfile(%s),mMobileE164(%s),mEmail(%s)",
                           mIsMyProfile,
                           mMobileE164,
                           mEmail);
    }
  }

  /**
   * Tracks one running ContactPictureLoader per contact id and the views waiting for it; its
   * public methods throw unless called on the main thread.
   */
  private final class ContactThumbnailLoader {
    private Long                mContactId;
    private ContactPictureLoader mThumbnailLoader;
    /**
     * Views are matched by getObjectId rather than equals, and each view appears at most once
     * because additions first remove earlier entries for it.
     */
    private List<ImageView>     mWaitingImageViews = new ArrayList<>();

    /**
     * The first view is registered before the load starts; the result comes back through
     * onContactPictureLoadComplete, keyed by the contact id.
     */
    public ContactThumbnailLoader(final Long contactId, final Object viewContext, final ImageView imageView) throws Throwable {
      mContactId = contactId;
      addWaitingImageView(viewContext, imageView);
      mThumbnailLoader = new ContactPictureLoader(contactId, false, true, null, ThumbnailsCache.this);
      mThumbnailLoader.runOnExecutor(AsyncTaskWrapper.CONTACT_PHOTO_LOADER_SERIAL_TASKS_EXECUTOR, new Void[0]);
    }

    public Long getContactId() throws Throwable {
      concurrencyCheck("getContactId()");
      return mContactId;
    }

    public List<ImageView> getWaitingImageViews() throws Throwable {
      concurrencyCheck("getWaitingImageViews()");
      return mWaitingImageViews;
    }

    /**
     * Skips the thread check so it can be reused from methods that have already run it.
     */
    private void removeWaitingImageViewSafe(final ImageView imageView) {
      final int imageViewId = getObjectId(imageView);
      final Iterator<ImageView> it = mWaitingImageViews.iterator();
      while (it.hasNext()) {
        final ImageView imageViewCurr = it.next();
        if (imageViewId == getObjectId(imageViewCurr)) {
          it.remove();
        }
      }
    }

    /**
     * Cancels the load and drops the waiting views; after this the instance is not meant to be
     * used again, which is why callers also remove it from mContactsThumbnailsLoaders.
     */
    public void cleanup() throws Throwable {
      concurrencyCheck("cleanup()");
      if (mThumbnailLoader != null) {
        mThumbnailLoader.cancel(true);
        mThumbnailLoader = null;
      }
      mWaitingImageViews.clear();
      mWaitingImageViews = null;
      mContactId = null;
    }

    /**
     * Re-adding a view moves it to the end and refreshes its context tag, so a later
     * onContextRelease sees the latest context.
     */
    public void addWaitingImageView(final Object viewContext, final ImageView imageView) throws Throwable {
      concurrencyCheck("addWaitingImageView()");
      removeWaitingImageViewSafe(imageView);
      setViewContext(viewContext, imageView);
      mWaitingImageViews.add(imageView);
    }

    public void removeWaitingImageView(final ImageView imageView) throws Throwable {
      concurrencyCheck("removeWaitingImageView()");
      removeWaitingImageViewSafe(imageView);
    }

    /**
     * Removes only views whose tag matches the released context's id; the load itself keeps
     * running and its result is still cached.
     */
    public void onContextRelease(final Object viewContext) throws Throwable {
      concurrencyCheck("onContextRelease()");
      final int viewContextId = getObjectId(viewContext);
      final Iterator<ImageView> it = mWaitingImageViews.iterator();
      while (it.hasNext()) {
        final ImageView imageViewCurr = it.next();
        final int imageViewContextId = getViewContext(imageViewCurr);
        if (viewContextId == imageViewContextId) {
          it.remove();
        }
      }
    }

    private ContactThumbnailLoader() {
    }
  };

  /**
   * The first placeholder takes the MD5 of the email and the second the pixel size; d=404 makes
   * Gravatar answer 404 instead of a default image, which getGravatarBitmap maps to the dummy
   * thumbnail.
   */
  private static final String              GRAVATAR_URL_FORMAT = "https://www.gravatar.com/avatar/%s?size=%d&d=404";

  public static final int                 DEFAULT_GRAVATAR_THUMB_SIZE_DP = 50;
  /**
   * Computed once at class load from the application's display metrics, e.g. 50 dp at density 3.0
   * gives 150 px.
   */
  public static final int                 DEFAULT_GRAVATAR_THUMB_SIZE_PX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                                                                              DEFAULT_GRAVATAR_THUMB_SIZE_DP,
                                                                                                              Application.getInstance().getResources().getDisplayMetrics());

  /**
   * These two fields call subclass overrides while the base object is still being built, so those
   * overrides must not rely on subclass fields.
   */
  private final boolean                   mDebug             = isDebugEnabled();
  private final boolean                   mRoundedBitmap     = roundedBitmapRequired();

  /**
   * Values are either a contact Bitmap or mDummyThumbnail when the contact had no photo, so a
   * cached miss is not reloaded.
   */
  private LongSparseArray<Object>          mContactsThumbnailsCache  = new LongSparseArray<Object>();
  /**
   * At most one loader per contact id; entries are removed when the load completes or the contact
   * is reset.
   */
  private LongSparseArray<ContactThumbnailLoader>    mContactsThumbnailsLoaders = new LongSparseArray<ContactThumbnailLoader>();

  /**
   * Keyed by the source that produced the image: DEVICE_PROFILE_KEY, a phone number or an email,
   * so different PersonalData sharing one of these strings reuse the same image.
   */
  private Map<String,Object>          mPersonalThumbnailsCache  = new HashMap<String,Object>();
  /**
   * Entries exist only while a load is running; onPostExecute removes them.
   */
  private Map<PersonalData,PersonalThumbnailLoader>    mPersonalThumbnailsLoaders = new HashMap<PersonalData,PersonalThumbnailLoader>();

  /**
   * One shared instance; setImage recognises the dummy by reference, so it must not be replaced by
   * a copy.
   */
  private Drawable                    mDummyThumbnail;

  private static final String               DEVICE_PROFILE_KEY = "DEVICE_PROFILE_KEY";
  /**
   * setPersonalThumbnail returns without touching the view unless every permission here is
   * granted.
   */
  private static final String[]             PERSONAL_THUMBNAIL_PERMISSIONS = { "android.permission.GET_ACCOUNTS",
                                                                                                                "android.permission.READ_CONTACTS",
                                                                                                                PermissionsManagerBase.PERMISSION_READ_PHONE_NUMBERS,
  };

  /**
   * Loads the dummy drawable once so all dummy uses share the same reference.
   */
  protected ThumbnailsCache() {
    mDummyThumbnail = BitmapUtils.getDrawable(Application.getInstance(), getDummyContactResId());
  } 

  /**
   * Guards the non-synchronized caches, maps and waiting lists by throwing IllegalAccessException
   * off the main thread.
   */
  private void concurrencyCheck(final String msg) throws IllegalAccessException {
    if (!CommonUtils.isCurrentThreadMain()) {
      throw new IllegalAccessException(msg);
    }
  }

  /**
   * Stores the context's object id, not the context itself, so the view tag only holds an int.
   */
  private void setViewContext(final Object viewContext, final View view) {
    view.setTag(R.id.tag_view_context_id, getObjectId(viewContext));
  }

  /**
   * Unboxes the tag, so it relies on setViewContext having run first; every view in a waiting list
   * gets its tag in addWaitingImageView before being added.
   */
  private int getViewContext(final View view) {
    return (int) view.getTag(R.id.tag_view_context_id);
  }

  /**
   * A null observer clears any earlier observer for this view.
   */
  private void setViewObserver(final ThumbnailsCacheObserver observer, final View view) {
    if (view == null) {
      return;
    }
    view.setTag(R.id.tag_observer, observer);
  }

  private ThumbnailsCacheObserver getViewObserver(final View view) {
    if (view == null) {
      return null;
    }
    return (ThumbnailsCacheObserver) view.getTag(R.id.tag_observer);
  }

  /**
   * Null views or images are ignored, so callers can pass a null ImageView through unchanged.
   */
  private void setImage(final ImageView iv, final Object image) {
    if (iv == null) {
      return;
    }
    if (image == null) {
      return;
    }
    final ThumbnailsCacheObserver observer = getViewObserver(iv);
    // the observer may refuse the dummy thumbnail
    if (observer != null && !observer.setDefaultThumbnail() && image == mDummyThumbnail) {
      return;
    }
    // Caches hold both types: Drawable for the dummy thumbnail and Bitmap for loaded photos.
    if (image instanceof Drawable) {
      iv.setImageDrawable((Drawable) image);
    } else {
      iv.setImageBitmap((Bitmap) image);
    }
    if (observer != null) {
      observer.onImageDrawableChanged(iv);
    }
  }

  /**
   * Blocking query for the device owner's profile rows; it returns the thumbnail of the first
   * profile id that has one, or null.
   */
  private Bitmap getMyThumbnailFromDeviceProfiles() {
    Bitmap personalPhotoBitmap = null;
    Cursor c = null;
    try {
      // The profile content URI exists only from API 14, so older devices always get null here.
      if (ApiLevel.supports(14)) {
        Logger.logd(this, "getMyThumbnailFromDeviceProfiles():API >= 14, look for local profile");
        //get the profile from the local device
        final Context ctx = Application.getInstance();
        final String[] projection = new String[] { ContactsContract.Contacts._ID };
        c = ctx.getContentResolver().query(ContactsContract.Profile.CONTENT_URI, projection, null, null, null);
        if (c != null) {
          // A failure on one row is logged and the next row is tried; the cursor is closed in
          // finally whatever happens.
          while (c.moveToNext()) {
            try {
              final Long id = c.getLong(0);
              Logger.logd(this, "getMyThumbnailFromDeviceProfiles():API >= 14 - found profile id(%s)", id);

              final Bitmap photoBitmap = ContactsAccessor.getThumbnailPhoto(ctx, id);
              if (photoBitmap != null) {
                Logger.logd(this, "doInBackground():API >= 14 - found bitmap for profile id(%s)", id);
                personalPhotoBitmap = photoBitmap;
                break;
              }
            } catch (final Throwable thr) {
              Logger.loge(this, "doInBackground():API >= 14: failure");
            }
          }
        }
      }
    } catch (final Throwable thr) {
      Logger.loge(this, "getMyThumbnailFromDeviceProfiles():%s", StackTraceUtil.printStackTrace(thr));
    } finally {
      if (c != null) {
        c.close();
      }
    }
    return personalPhotoBitmap;
  }

  /**
   * Background lookup for one PersonalData, trying sources in a fixed order and handing the result
   * to every queued view when it finishes.
   */
  private class PersonalThumbnailLoader extends AsyncTaskWrapper<Void, Void, Void> {
    private PersonalData        mPersonalData;
    private Object              mResult;
    /**
     * Names the cache key the result is stored under; set only together with a non-null mResult.
     */
    private String              mResultSource;
    private List<ImageView>     mWaitingImageViews = new ArrayList<ImageView>();

    private PersonalThumbnailLoader(final PersonalData personalData) {
      super();
      mPersonalData = personalData;
      mResult = null;
      mResultSource = null;
    }

    @Override
    protected void onPostExecute(final Void result) {
      // Removed first so a later request for the same data starts a new loader; on a null result
      // nothing is cached, so the next request tries every source again.
      mPersonalThumbnailsLoaders.remove(mPersonalData);
      if (mResult == null) {
        Logger.logw(this, "onPostExecute():mPersonalData(%s):unable to get bitmap", mPersonalData);
      } else {
        Logger.logd(this, "onPostExecute():mPersonalData(%s):got bitmap from source(%s)", mPersonalData, mResultSource);
        // Stored under the source key, which setPersonalThumbnail probes in the same order:
        // profile key, phone number, email.
        mPersonalThumbnailsCache.put(mResultSource, mResult);
        for (final ImageView imageView : mWaitingImageViews) {
          if (mDebug) {
            Logger.logd(this, "onPostExecute():set imageview(%s) bitmap from loader", Integer.toHexString(getObjectId(imageView)));
          }
          setImage(imageView, mResult);
        }
      }
      mWaitingImageViews.clear();
    }

    public List<ImageView> getWaitingImageViews() {
      return mWaitingImageViews;
    }

    /**
     * Same de-duplication as ContactThumbnailLoader: any earlier entry for this view is removed
     * before it is tagged and appended.
     */
    public void addWaitingImageView(final Object viewContext, final ImageView imageView) throws Throwable {
      concurrencyCheck("addWaitingImageView()");

      final int imageViewId = getObjectId(imageView);
      final Iterator<ImageView> it = mWaitingImageViews.iterator();
      while (it.hasNext()) {
        final ImageView imageViewCurr = it.next();
        final int imageViewCurrId = getObjectId(imageViewCurr);
        if (imageViewId == imageViewCurrId) {
          it.remove();
        }
      }

      setViewContext(viewContext, imageView);
      mWaitingImageViews.add(imageView);
    }

    public void onContextRelease(final Object viewContext) throws Throwable {
      concurrencyCheck("onContextRelease()");
      final int viewContextId = getObjectId(viewContext);
      final Iterator<ImageView> it = mWaitingImageViews.iterator();
      while (it.hasNext()) {
        final ImageView imageViewCurr = it.next();
        final int imageViewContextId = getViewContext(imageViewCurr);
        if (viewContextId == imageViewContextId) {
          it.remove();
        }
      }
    }

    public void removeWaitingImageView(final ImageView imageView) throws Throwable {
      concurrencyCheck("removeWaitingImageView()");
      final int imageViewId = getObjectId(imageView);
      final Iterator<ImageView> it = mWaitingImageViews.iterator();
      while (it.hasNext()) {
        final ImageView imageViewCurr = it.next();
        final int imageViewCurrId = getObjectId(imageViewCurr);
        if (imageViewId == imageViewCurrId) {
          it.remove();
        }
      }
    }

    /**
     * Used on cancellation: recycles a Bitmap result and clears both result fields; any error here
     * is ignored because the task is ending anyway.
     */
    private Void doInBackgroundInterrupted() {
      try {
        if (mResult != null) {
          if (mResult instanceof Bitmap) {
            ((Bitmap) mResult).recycle();
          }
          mResult = null;
        }
        mResultSource = null;
      } catch (final Throwable thr) {
      }
      return null;
    }

    /**
     * Tries each source only while no result exists, so the first hit wins; for example, a phone
     * match skips the email and Gravatar steps.
     */
    @Override
    protected Void doInBackground(final Void... params) {
      // --> 1. try getting thumbnail from the device profiles
      if (mPersonalData.isMyProfile()) {
        mResult = getMyThumbnailFromDeviceProfiles();
        // Checked after each blocking call so a cancel from reset stops the chain early.
        if (isCancelled()) {
          return doInBackgroundInterrupted();
        }
        if (mResult != null) {
          mResultSource = DEVICE_PROFILE_KEY;
        }
      }
      // <-- 1. try getting thumbnail from the device profiles

      final Context ctx = Application.getInstance();

      // --> 2. try getting thumbnail from the mobile phone number
      if (mResult == null && CommonUtils.isNotEmpty(mPersonalData.getMobileE164())) {
        final List<Long> contactIds = ContactsAccessor.lookupContactIdsByPhoneNumber(mPersonalData.getMobileE164());
        if (isCancelled()) {
          return doInBackgroundInterrupted();
        }
        // Each contact matching the phone number is tried in turn until one has a thumbnail.
        for (final Long contactId : contactIds) {
          mResult = ContactsAccessor.getThumbnailPhoto(ctx, contactId);
          if (isCancelled()) {
            return doInBackgroundInterrupted();
          }
          if (mResult != null) {
            mResultSource = mPersonalData.getMobileE164();
            break;
          }
        }
      }
      // <-- 2. try getting thumbnail from the mobile phone number

      // --> 3. try getting thumbnail from the contact email
      if (mResult == null && CommonUtils.isNotEmpty(mPersonalData.getEmail())) {
        final List<Long> contactIds = ContactsAccessor.lookupContactIdsByEmail(mPersonalData.getEmail());
        if (isCancelled()) {
          return doInBackgroundInterrupted();
        }
        for (final Long contactId : contactIds) {
          mResult = ContactsAccessor.getThumbnailPhoto(ctx, contactId);
          if (isCancelled()) {
            return doInBackgroundInterrupted();
          }
          if (mResult != null) {
            mResultSource = mPersonalData.getEmail();
            break;
          }
        }
      }
      // <-- 3. try getting thumbnail from the contact email

      // --> 4. try getting thumbnail from the gravatar repository
      if (mResult == null && CommonUtils.isNotEmpty(mPersonalData.getEmail())) {
        // May return the dummy drawable on a Gravatar 404, which is then cached under the email
        // like a real image.
        mResult = getGravatarBitmap(mPersonalData.getEmail());
        if (isCancelled()) {
          return doInBackgroundInterrupted();
        }
        if (mResult != null) {
          mResultSource = mPersonalData.getEmail();
        }
      }

      // Only Bitmaps are rounded, so the dummy Drawable passes through unchanged.
      if (mResult != null) {
        if (mResult instanceof Bitmap) {
          if (mRoundedBitmap) {
            final Bitmap bitmap = (Bitmap) mResult;
            try {
              final Bitmap roundBitmap = BitmapUtils.getRoundedBitmap(Application.getInstance(), bitmap);
              // The source bitmap is recycled once the rounded copy exists; if rounding fails the
              // source is recycled too and no result is kept.
              bitmap.recycle();
              mResult = roundBitmap;
            } catch (final Throwable e1) {
              Logger.loge(this, "doInBackground():%s", StackTraceUtil.printStackTrace(e1));
              bitmap.recycle();
              mResult = null;
            }
          }
        }
      }
      // <-- 4. try getting thumbnail from the gravatar repository
      return null;
    }
  }

  /**
   * Cancels all pending loaders and clears the caches
   */
  public void reset() throws Throwable {
    // Cancelled personal tasks are dropped from the map here, so their waiting views never receive
    // an image.
    concurrencyCheck("reset()");

    for (final PersonalThumbnailLoader task : mPersonalThumbnailsLoaders.values()) {
      task.cancel(true);
    }
    mPersonalThumbnailsLoaders.clear();
    mPersonalThumbnailsCache.clear();

    // cleanup cancels each contact load and empties its waiting list before the map itself is
    // cleared.
    for (int i = 0; i < mContactsThumbnailsLoaders.size(); i++) {
      final ContactThumbnailLoader contactThumbnailLoader = mContactsThumbnailsLoaders.valueAt(i);
      contactThumbnailLoader.cleanup();
    }
    mContactsThumbnailsLoaders.clear();
    mContactsThumbnailsCache.clear();
    // Only a hint to the runtime after dropping every cached bitmap.
    System.gc();
  }

  public void onContextRelease(final Object viewContext) throws Throwable {
    // Detaches views of the released context from every pending loader without cancelling any
    // load.
    concurrencyCheck("onContextRelease()");
    for (final PersonalThumbnailLoader task : mPersonalThumbnailsLoaders.values()) {
      task.onContextRelease(viewContext);
    }

    for (int i = 0; i < mContactsThumbnailsLoaders.size(); i++) {
      final ContactThumbnailLoader contactThumbnailLoader = mContactsThumbnailsLoaders.valueAt(i);
      contactThumbnailLoader.onContextRelease(viewContext);
    }
  }

  /**
   * Set personal thumbnail to an image view. If the image is found in the cache,
   * returns the found image and empty the pending queue. In any case tries to
   * queue the image view into a pending task
   * @param personalData
   * @param viewContext
   * @param imageView
   * @param observer
   * @throws Throwable
   */
  public void setPersonalThumbnail(final PersonalData personalData, final Object viewContext, final ImageView imageView, final ThumbnailsCacheObserver observer) throws Throwable {
    // The phone number, email and profile steps rely on these permissions, so nothing is shown or
    // queued without them.
    concurrencyCheck("setPersonalThumbnail()");

    if (!PermissionsManagerBase.arePermissionsGranted(PERSONAL_THUMBNAIL_PERMISSIONS)) {
      Logger.loge(this, "setPersonalThumbnail():skip due to missing permissions!");
      return;
    }

    // Detaching the view from every other pending loader first keeps an older request from
    // overwriting the image set by this one.
    removeWaitingImageView(imageView);
    setViewObserver(observer, imageView);
    Object result = null;
    // Probes the cache keys in the same order the loader tries its sources.
    if (personalData.isMyProfile()) {
      result = mPersonalThumbnailsCache.get(DEVICE_PROFILE_KEY);
    }
    if (result == null && CommonUtils.isNotEmpty(personalData.getMobileE164())) {
      result = mPersonalThumbnailsCache.get(personalData.getMobileE164());
    }
    if (result == null && CommonUtils.isNotEmpty(personalData.getEmail())) {
      result = mPersonalThumbnailsCache.get(personalData.getEmail());
    }
    if (result != null) {
      if (mDebug) {
        Logger.logd(this, "setPersonalThumbnail():got image from cache for personalData(%s)", personalData);
      }
      if (imageView != null) {
        setImage(imageView, result);
      }
    } else {
      if (mDebug) {
        Logger.logw(this, "setPersonalThumbnail():no image from cache for personalData(%s)", personalData);
      }
      // The dummy is shown right away on a miss; the observer may still refuse it.
      setImage(imageView, mDummyThumbnail);

      // Equal PersonalData share one running task, so the view is only queued, not reloaded.
      final PersonalThumbnailLoader task = mPersonalThumbnailsLoaders.get(personalData);
      if (task != null) {
        if (imageView != null) {
          if (mDebug) {
            Logger.logd(this, "setPersonalThumbnail():queue image view into pending loader task");
          }
          task.addWaitingImageView(viewContext, imageView);
        }
      } else {
        if (mDebug) {
          Logger.logd(this, "setPersonalThumbnail():start loader task for personalData(%s)", personalData);
        }
        final PersonalThumbnailLoader newTask = new PersonalThumbnailLoader(personalData);
        if (imageView != null) {
          newTask.addWaitingImageView(viewContext, imageView);
        }
        // Registered before starting so later requests during the load find it.
        mPersonalThumbnailsLoaders.put(personalData, newTask);
        newTask.runOnExecutor(AsyncTaskWrapper.CONTACT_PHOTO_LOADER_SERIAL_TASKS_EXECUTOR, new Void[0]);
      }
    }
  }

  /**
   * Null views are ignored; otherwise the view is removed from every contact and personal loader.
   */
  public void removeWaitingImageView(final ImageView imageView) throws Throwable {
    concurrencyCheck("removeWaitingImageView()");
    if (imageView == null) {
      return;
    }
    for (int i = 0; i < mContactsThumbnailsLoaders.size(); i++) {
      final ContactThumbnailLoader contactThumbnailLoader = mContactsThumbnailsLoaders.valueAt(i);
      contactThumbnailLoader.removeWaitingImageView(imageView);
    }
    for (final PersonalThumbnailLoader personalThumbnailLoader : mPersonalThumbnailsLoaders.values()) {
      personalThumbnailLoader.removeWaitingImageView(imageView);
    }
  }

  /**
   * Set contact thumbnail to an image view. If the image is found in the cache,
   * returns the found image and empty the pending queue. In any case tries to
   * queue the image view into a pending task
   * @param contactId
   * @param viewContext
   * @param imageView
   * @param observer
   * @throws Throwable
   */
  public void setContactThumbnail(final Long contactId, final Object viewContext, final ImageView imageView, final ThumbnailsCacheObserver observer) throws Throwable {
    // Same flow as setPersonalThumbnail, without the permission check.
    concurrencyCheck("setContactThumbnail()");
    removeWaitingImageView(imageView);
    setViewObserver(observer, imageView);
    // A null id always gets the dummy and starts no load.
    if (contactId == null) {
      setImage(imageView, mDummyThumbnail);
    } else {
      final Object cachedImage = mContactsThumbnailsCache.get(contactId);
      if (cachedImage == null) {
        setImage(imageView, mDummyThumbnail);
        // A miss starts one loader per contact id; further views for the same id are queued on it.
        final ContactThumbnailLoader task = mContactsThumbnailsLoaders.get(contactId);
        if (task == null) {
          mContactsThumbnailsLoaders.put(contactId, new ContactThumbnailLoader(contactId, viewContext, imageView));
        } else {
          task.addWaitingImageView(viewContext, imageView);
        }
      } else {
        // A cached dummy from an earlier photo-less contact goes through setImage as well, so the
        // observer can still refuse it.
        setImage(imageView, cachedImage);
        if (mDebug && cachedImage instanceof Bitmap) {
          Logger.logd(this, "setThumbnail():set imageview(%s) bitmap directly from cache", Integer.toHexString(getObjectId(imageView)));
        }
      }
    }
  }

  /**
   * May be called from any thread; off the main thread the reset is posted to the main thread.
   */
  public void resetThumbnailForContactId(final Long contactId) {
    if (CommonUtils.isCurrentThreadMain()) {
      try {
        doResetThumbnailForContactId(contactId);
      } catch (final Throwable e) {
        Logger.loge(this, "resetThumbnailForContactId():%s", StackTraceUtil.printStackTrace(e));
      }
    } else {
      // Errors in the posted call are not caught here, unlike the main-thread path.
      CommonUtils.runMethodOnMainThread(new CommonUtils.Callable(this, "doResetThumbnailForContactId()") {
        @Override
        public Object run() throws Throwable {
          ThumbnailsCache.this.doResetThumbnailForContactId(contactId);
          return null;
        }
      });
    }
  }

  /**
   * Cancels any running load and drops the cached entry so the next setContactThumbnail loads the
   * photo again.
   */
  private void doResetThumbnailForContactId(final Long contactId) throws Throwable {
    concurrencyCheck("doResetThumbnailForContactId()");
    if (contactId == null) {
      return;
    }
    final ContactThumbnailLoader oldLoader = mContactsThumbnailsLoaders.get(contactId);
    if (oldLoader != null) {
      oldLoader.cleanup();
      mContactsThumbnailsLoaders.remove(contactId);
    }
    mContactsThumbnailsCache.remove(contactId);
  }

  @Override
  public void onContactPictureLoadComplete(final Bitmap contactBitmap, final Long contactId, final Object cookie) {
    // Called back by ContactPictureLoader; the id locates the loader whose waiting views should
    // receive the result.
    ContactThumbnailLoader loaderTask = null;
    try {
      loaderTask = mContactsThumbnailsLoaders.get(contactId);
      if (loaderTask == null) {
        // should never occur
        Logger.loge(this, "onContactPictureLoadComplete():unexpected condition loaderTask is null for contactId(%s)", contactId);
      } else {
        if (mDebug) {
          Logger.logd(this, "onContactPictureLoadComplete():ContactThumbnailLoader is completed for contactId(%s)", contactId);
        }
        // Removed before the images are set, so a new request during this callback starts fresh.
        mContactsThumbnailsLoaders.remove(contactId);
        // A null bitmap caches the dummy; waiting views already got the dummy when they were
        // queued, so they are not updated again.
        if (contactBitmap == null) {
          mContactsThumbnailsCache.put(contactId, mDummyThumbnail);
        } else {
          mContactsThumbnailsCache.put(contactId, contactBitmap);
          final List<ImageView> waitingImageViews = loaderTask.getWaitingImageViews();
          for (final ImageView imageView : waitingImageViews) {
            setImage(imageView, contactBitmap);
          }
        }
      }
    } catch (final Throwable e) {
      Logger.loge(this, "onContactPictureLoadComplete():%s", StackTraceUtil.printStackTrace(e));
    } finally {
      // cleanup runs even after a failure, cancelling the finished loader and dropping its waiting
      // list.
      if (loaderTask != null) {
        try {
          loaderTask.cleanup();
        } catch (final Throwable e) {
        }
      }
    }
  }

  /**
   * Views and contexts are compared by this id instead of equals or reference.
   */
  private int getObjectId(final Object obj) {
    return CommonUtils.getObjectId(obj);
  }

  /**
   * Reads a file from the app's private storage; decodeStream returns null if the bytes are not a
   * decodable image.
   */
  private Bitmap decodeFileInput(final Context ctx, final String name) throws IOException {
    final FileInputStream in = ctx.openFileInput(name);
    try {
      return BitmapFactory.decodeStream(in);
    } finally {
      in.close();
    }
  }

  /**
   * Returns a decoded Bitmap, the dummy Drawable on 404, or null on other responses or errors; the
   * downloaded image is kept in a private file named by the email's MD5.
   */
  private Object getGravatarBitmap(final String email) {
    try {
      Object bitmap = null;

      // The network call blocks, so main-thread use is refused; the exception is caught below and
      // yields null.
      if (CommonUtils.isCurrentThreadMain()) {
        throw new IllegalAccessException("getGravatarBitmap() used on main thread!");
      }

      final Context ctx = Application.getInstance();

      final String emailMD5 = CommonUtils.md5(email);
      // The subclass stores timestamps per MD5 key; -1 means no stored value, and then no
      // conditional header is sent.
      final long gravatarCacheLastModified = getGravatarLastModified(emailMD5);

      // For example, with a 150 px size the request asks Gravatar for a 150 px image of this hash.
      final URL url = new URL(String.format(GRAVATAR_URL_FORMAT, emailMD5, DEFAULT_GRAVATAR_THUMB_SIZE_PX));

      HttpURLConnection con = (HttpURLConnection) url.openConnection();

      BufferedInputStream reader = null;
      BufferedOutputStream writer = null;

      try {
        // With a stored timestamp the server can answer 304, and the file saved earlier is decoded
        // instead of downloading again.
        if (gravatarCacheLastModified != -1) {
          con.setIfModifiedSince(gravatarCacheLastModified);
        }

        // Reading the code first sends the request; the stream fallback covers responses whose
        // body only comes through the error stream.
        final int responseStatusCode = con.getResponseCode();

        try {
          reader = new BufferedInputStream(con.getInputStream());
        } catch (final Throwable e) {
          reader = new BufferedInputStream(con.getErrorStream());
        }

        switch (responseStatusCode) {
        case HttpURLConnection.HTTP_OK: {
          if (mDebug) {
            Logger.logd(this, "getGravatarBitmap():got gravatar 200 OK for email(%s)", email);
          }
          reader = new BufferedInputStream(con.getInputStream());
          // MODE_PRIVATE replaces any earlier file for this hash, so the file always holds the
          // latest download.
          writer = new BufferedOutputStream(ctx.openFileOutput(emailMD5, Context.MODE_PRIVATE));
          byte[] buffer = new byte[1024];
          int read;

          while ((read = reader.read(buffer)) != -1) {
            writer.write(buffer, 0, read);
          }
          writer.flush();
          writer.close();
          writer = null;
          // The timestamp is saved only when the server sent a positive Last-Modified, so later
          // requests can be conditional.
          final long lastModified = con.getLastModified();
          if (lastModified > 0) {
            setGravatarLastModified(emailMD5, lastModified);
          }
          bitmap = decodeFileInput(ctx, emailMD5);
        }
        break;
        // Decodes the file from an earlier 200 response.
        case HttpURLConnection.HTTP_NOT_MODIFIED: {
          if (mDebug) {
            Logger.logd(this, "getGravatarBitmap():got gravatar NOT_MODIFIED for email(%s)", email);
          }
          bitmap = decodeFileInput(ctx, emailMD5);
        }
        break;
        // Because of d=404 this means the email has no Gravatar image; the dummy is returned so
        // the miss is cached.
        case HttpURLConnection.HTTP_NOT_FOUND: {
          if (mDebug) {
            Logger.logi(this, "getGravatarBitmap():got gravatar NOT_FOUND for email(%s) => return dummy thumbnail", email);
          }
          bitmap = mDummyThumbnail;
        }
        break;
        // Any other status leaves bitmap null, so nothing is cached and a later request tries
        // again.
        default: {
          if (mDebug) {
            Logger.loge(this, "getGravatarBitmap():got gravatar responseStatusCode(%d) for email(%s)", responseStatusCode, email);
          }
        }
        }
      } catch (final Throwable thr) {
        Logger.loge(this, "getGravatarBitmap():%s", StackTraceUtil.printStackTrace(thr));
      } finally {
        try {
          if (reader != null) {
            reader.close();
            reader = null;
          }
          if (writer != null) {
            writer.flush();
            writer.close();
          }
          if (con != null) {
            con.disconnect();
            con = null;
          }
        } catch (final Throwable e1) {
        }
      }
      // Stream and connection cleanup errors are ignored so they cannot replace this result.
      return bitmap;
    } catch (final Throwable thr) {
      Logger.loge(this, "getGravatarBitmap():%s", StackTraceUtil.printStackTrace(thr));
      return null;
    }
  }

  /**
   * Read once in the constructor into mDebug; it only gates logging.
   */
  protected abstract boolean isDebugEnabled();
  /**
   * Read once into mRoundedBitmap; when true, personal Bitmap results are rounded before caching.
   */
  protected abstract boolean roundedBitmapRequired();
  /**
   * Resource for the dummy drawable shown while loading and cached for misses.
   */
  protected abstract int getDummyContactResId();
  /**
   * Must return -1 when no timestamp is stored for the MD5 key, since getGravatarBitmap treats
   * only -1 as missing.
   */
  protected abstract long getGravatarLastModified(final String key);
  /**
   * Called after a 200 response with a positive Last-Modified; the key is the email's MD5, the
   * same name as the cached file.
   */
  protected abstract void setGravatarLastModified(final String key, final long lastModified);
}
