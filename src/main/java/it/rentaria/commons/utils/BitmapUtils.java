/*
 * Bitmap helpers built around decoding images without running out of memory. An async loader
 * decodes a drawable resource, optionally rounds it and hands it to a listener. API-level shims
 * cover drawables, view backgrounds and byte size. Decoding from a URI first reads the image
 * bounds, then retries with sample sizes 1, 2, 4 and so on up to 256 until one decode succeeds,
 * checking a cancel handler between attempts. Further helpers read the EXIF rotation angle and
 * draw a rounded copy of a bitmap.
 */
package it.rentaria.commons.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.util.Pair;
import android.view.View;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import it.rentaria.commons.Application;
import it.rentaria.commons.compatibility.os.AsyncTaskWrapper;

import java.io.InputStream;
import java.security.InvalidParameterException;

public abstract class BitmapUtils {
    /**
     * Upper bound for the loadBitmap retries; since the size doubles, at most nine sizes are tried
     * (1 through 256).
     */
    public static final int BITMAP_MAX_SAMPLE_SIZE = 256;

    /**
     * Decodes one drawable resource in doInBackground and passes the bitmap, the resource id and
     * the caller's opaque data to the listener in onPostExecute. Both the completion path and the
     * cancel path clear the stored references.
     */
    public static class BitmapResourceLoader extends AsyncTaskWrapper<Void, Void, Bitmap> {
        private int mDrawableResId;
        private boolean mRounded;
        private Object mOpaqueData;
        private BitmapResourceLoaderListener mObserver;

        private BitmapResourceLoader() {
        }

        public BitmapResourceLoader(final int drawableResId, final boolean rounded, final Object opaqueData, final BitmapResourceLoaderListener observer) {
            mDrawableResId = drawableResId;
            mRounded = rounded;
            mOpaqueData = opaqueData;
            mObserver = observer;
        }

        /**
         * Drops the opaque data and the listener so the task no longer holds them once it has
         * ended.
         */
        private void cleanup() {
            mOpaqueData = null;
            mObserver = null;
        }

        @Override
        protected void onPostExecute(final Bitmap bitmap) {
            try {
                if (mObserver != null) {
                    mObserver.onBitmapResourceLoaderComplete(bitmap, mDrawableResId, mOpaqueData);
                }
            } catch (final Throwable ex) {
                Logger.loge(this, "onPostExecute():%s", StackTraceUtil.printStackTrace(ex));
            }
            cleanup();
        }

        @Override
        protected Bitmap doInBackground(final Void... params) {
            Bitmap bitmap = null;
            try {
                if (isCancelled()) {
                    return null;
                }
                final Application app = Application.getInstance();
                bitmap = BitmapFactory.decodeResource(app.getResources(), mDrawableResId);
                if ((bitmap != null) && mRounded) {
                    Bitmap rounded = null;
                    try {
                        rounded = getRoundedBitmap(app, bitmap);
                    } catch (final Throwable ex) {
                        Logger.loge(this, "doInBackground():%s", StackTraceUtil.printStackTrace(ex));
                    }
                    // The source is recycled even when rounding failed, so a failed rounding gives
                    // the listener null.
                    bitmap.recycle();
                    bitmap = rounded;
                }
            } catch (final Throwable ex) {
                Logger.loge(this, "doInBackground():%s", StackTraceUtil.printStackTrace(ex));
            }
            return bitmap;
        }

        @Override
        protected void onCancelled(final Bitmap bitmap) {
            cleanup();
        }

        public interface BitmapResourceLoaderListener {
            void onBitmapResourceLoaderComplete(final Bitmap bitmap, final int drawableResId, final Object opaqueData);
        }
    }

    public static Drawable getDrawable(final Context context, final int drawableId) {
        if (ApiLevel.supports(Build.VERSION_CODES.LOLLIPOP)) {
            return context.getDrawable(drawableId);
        } else {
            return context.getResources().getDrawable(drawableId);
        }
    }

    public static void setBackgroundDrawable(final View view, final Drawable drawable) {
        if (ApiLevel.supports(Build.VERSION_CODES.JELLY_BEAN)) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    /**
     * Below API 12 the size is row bytes times height; from 12 to 18 it is getByteCount; from 19
     * it is getAllocationByteCount, which counts the whole allocated buffer.
     */
    public static int getBitmapSizeInBytes(final Bitmap bitmap) {
        if (bitmap == null) {
            return 0;
        } else {
            if (ApiLevel.doesNotSupport(Build.VERSION_CODES.HONEYCOMB_MR1)) {
                return (bitmap.getRowBytes() * bitmap.getHeight());
            } else if (ApiLevel.doesNotSupport(19)) {
                return bitmap.getByteCount();
            } else {
                return bitmap.getAllocationByteCount();
            }
        }
    }

    public static void getBitmapBounds(final Context context, final Uri uri, final int[] bounds) throws Throwable {
        InputStream is = null;
        try {
            // bounds needs at least two slots, for width and height. The catch below logs this
            // exception and rethrows it to the caller.
            if ((uri == null) || (bounds == null) || (bounds.length < 2)) {
                throw new InvalidParameterException("Wrong params");
            }
            is = context.getContentResolver().openInputStream(uri);
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the image header is read, so no pixel memory is allocated for this pass.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, options);
            bounds[0] = options.outWidth;
            bounds[1] = options.outHeight;
        } catch (final Throwable ex) {
            Logger.loge(null, "MNetUtils.getBitmapBounds():%s", StackTraceUtil.printStackTrace(ex));
            throw ex;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (final Throwable ignored) {
            }
        }
    }

    /**
     * Returns the decoded bitmap together with the sample size that worked, or null if the task
     * was cancelled or every size failed.
     */
    public static Pair<Bitmap, Integer> loadBitmap(final Context context, final Uri uri, final TaskCancelHandler taskCancelHandler) throws Throwable {
        final int[] bounds = new int[2];
        getBitmapBounds(context, uri, bounds);
        final int width = bounds[0];
        final int height = bounds[1];
        if ((taskCancelHandler != null) && (taskCancelHandler.isTaskCancelled())) {
            return null;
        }
        Bitmap bitmap = null;
        // Example: decoding fails at 1 and 2 and succeeds at 4, so the pair is returned with size
        // 4 and about a quarter of the width and height.
        int sampleSize = 1; // Original size first try!
        while ((bitmap == null) && (sampleSize <= BITMAP_MAX_SAMPLE_SIZE)) {
            try {
                bitmap = loadBitmapWithSampleSize(context, uri, width, height, sampleSize);
            } catch (final Throwable ignored) {
            }
            if (bitmap == null) {
                if ((taskCancelHandler != null) && (taskCancelHandler.isTaskCancelled())) {
                    return null;
                }
                // Doubling from 256 gives 512, which ends the loop.
                sampleSize <<= 1;
            } else {
                Logger.logd(null, "MNetUtils.loadBitmap():image(%s),onDiskSize(%d x %d),sampleSize(%d),inMemorySize(%d x %d)", uri, width, height, sampleSize, bitmap.getWidth(), bitmap.getHeight());
            }
        }
        if (bitmap != null) {
            return new Pair<Bitmap, Integer>(bitmap, sampleSize);
        } else {
            return null;
        }
    }

    /**
     * Throws when decoding returns null, which lets loadBitmap move on to a larger sample size.
     * Width and height are read again from the URI when a sample size above 1 is given without
     * them.
     */
    public static Bitmap loadBitmapWithSampleSize(final Context context, final Uri uri, int width, int height, final int sampleSize) throws Throwable {
        InputStream is = null;
        Bitmap bitmap = null;
        try {
            if ((sampleSize > 1) && ((width <= 0) || (height <= 0))) {
                final int[] bounds = new int[2];
                getBitmapBounds(context, uri, bounds);
                width = bounds[0];
                height = bounds[1];
            }
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            // A sample size of 4 decodes about 1/4 of the width and height, which is 1/16 of the
            // pixels.
            options.inSampleSize = sampleSize;
            if (sampleSize > 1) {
                options.outWidth = (width / sampleSize);
                options.outHeight = (height / sampleSize);
                options.inScaled = true;
            }
            is = context.getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(is, null, options);
        } catch (final Throwable ex) {
            throw ex;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (final Throwable ignored) {
            }
        }
        if (bitmap == null) {
            throw new Throwable("Unable to decodeStream");
        } else {
            return bitmap;
        }
    }

    /**
     * Gives 90, 180 or 270 for the matching EXIF orientation. It returns 0 for a null path, for
     * any other orientation value, or when the EXIF data cannot be read.
     */
    public static int getBitmapOrientationAngle(final String imagePath) {
        int angle = 0;
        if (imagePath != null) {
            try {
                final ExifInterface exif = new ExifInterface(imagePath);
                final int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        angle = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        angle = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        angle = 270;
                        break;
                    default:
                        break;
                }
            } catch (final Throwable ex) {
                Logger.loge(null, "MNetUtils.getBitmapOrientationAngle():%s", StackTraceUtil.printStackTrace(ex));
            }
        }
        return angle;
    }

    public static Bitmap getRoundedBitmap(final Context context, final Bitmap bitmap) {
        Bitmap rounded = null;
        if ((context != null) && (bitmap != null)) {
            try {
                final RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
                if (roundedDrawable != null) {
                    final int width = roundedDrawable.getIntrinsicWidth();
                    final int height = roundedDrawable.getIntrinsicHeight();
                    // The corner radius equals the shorter side; for example, a 100 x 60 image
                    // gets a radius of 60.
                    roundedDrawable.setCornerRadius((float) Math.min(width, height));
                    // The copy has the source's size and config. The source is not recycled here,
                    // so the caller owns both bitmaps.
                    rounded = Bitmap.createBitmap(width, height, bitmap.getConfig());
                    if (rounded != null) {
                        final Canvas canvas = new Canvas(rounded);
                        roundedDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                        roundedDrawable.setAntiAlias(true);
                        roundedDrawable.draw(canvas);
                    }
                }
            } catch (final Throwable ex) {
                Logger.loge(null, "BitmapUtils.getRoundedBitmap():%s", StackTraceUtil.printStackTrace(ex));
                // Any failure while drawing gives null instead of a partly drawn bitmap.
                rounded = null;
            }
        }
        return rounded;
    }
}
