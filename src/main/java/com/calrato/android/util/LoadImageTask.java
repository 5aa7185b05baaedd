package com.calrato.android.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;

import com.calrato.android.ANLog;
import com.calrato.android.videoslideshow.VideoSlideshowUtils;

import java.io.File;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

/**
 *
 * An async task that loads a resource image of either specific url or specific resid in the background, and notifies the main thread via callback
 * when the bitmap is ready.
 *
 */
public class LoadImageTask extends AsyncTask<Void, Void, Bitmap>
{
    /**
     * Call back to notify image load result. The callback's method will be executed on the thread
     * that created the task. This makes it easy to update UI elements in the listener.
     */
    public interface ImageLoadListener
    {
        public void onImageLoaded(int resId, Bitmap bitmap);
        public void onImageLoaded(String url, Bitmap bitmap);
        public void onImageLoadFailed(int resId);
        public void onImageLoadFailed(String url);
    }

    /**
     * Read and written only under this object's monitor, because invalidateTask may run on another
     * thread than the load.
     */
    protected boolean mIsValid = true;

    /**
     * The listener is held weakly so a pending task does not keep it alive. If it is collected, no
     * callback is made.
     */
    protected final WeakReference<ImageLoadListener> mLoadListenerReference;
    protected final float mPixelWidth;
    /**
     * Also weak: if the cache is collected before the load runs, the file is loaded without
     * caching.
     */
    protected final WeakReference<LruCache<String, SoftReference<Bitmap>>> mImageCacheReference;
    protected final Resources mRes;
    protected final int mResId;
    protected final String mUrlString;

    /**
     * Constructs a task for loading a specific resource image. Since this constructor does not take
     * LruCache as a param, image cache will not be used when image is loaded.
     * @param listener the callback lister to be notified when image is loaded.
     * @param r A Resources object used to access application resources
     * @param resId ID of the bitmap to be loaded.
     * @param pixelWidth the width in pixel of bitmap to be loaded.
     */
    public LoadImageTask(ImageLoadListener listener, Resources r, int resId, float pixelWidth) {
        // No cache and no URL are set here. resId must be >= 0, or the task loads nothing and
        // calls back nothing.
        mUrlString = null;
        mPixelWidth = pixelWidth;
        mImageCacheReference = null;
        mLoadListenerReference = new WeakReference<ImageLoadListener>(listener);
        mResId = resId;
        mRes = r;
    }

    /**
     * Constructs a task for loading a specific file image.
     * @param listener the callback lister to be notified when image is loaded.
     * @param urlString URI in absolute file path to the file to be loaded, while also serving as the key in cache.
     * @param pixelWidth the width in pixel of bitmap to be loaded.
     * @param cache the reference to image cache.
     */
    public LoadImageTask(ImageLoadListener listener, String urlString,
            float pixelWidth, LruCache<String, SoftReference<Bitmap>> cache) {
        mLoadListenerReference = new WeakReference<ImageLoadListener>(listener);
        if (cache != null) {
            mImageCacheReference = new WeakReference<LruCache<String,SoftReference<Bitmap>>>(cache);
        } else {
            mImageCacheReference = null;
        }
        mUrlString = urlString;
        mPixelWidth = pixelWidth;
        mRes = null;
        mResId = -1;
    }

    /**
     * After this no callback is delivered. A load already running still finishes, but its result
     * is dropped.
     */
    public synchronized void invalidateTask() {
        mIsValid = false;
        mLoadListenerReference.clear();
    }

    protected synchronized boolean isValidTask() {
        return mIsValid;
    }

    protected static Bitmap bitmapFromResource(Resources r, int resId, float pixelWidth) {
        return VideoSlideshowUtils.getWidthScaledBitmap(r, resId, pixelWidth);
    }

    /**
     * Entries are soft references and may be cleared under memory pressure. In that case the file
     * is decoded again and the entry replaced. The key is urlString exactly as given. Returns null
     * for a missing or unreadable file or a failed decode, and failures are never cached.
     */
    protected static Bitmap bitmapFromFileOrCache(String urlString, LruCache<String, SoftReference<Bitmap>> imageCache, float pixelWidth) {
        SoftReference<Bitmap> bmRef = null;
        if (imageCache != null) {
            bmRef = imageCache.get(urlString);
        }
        Bitmap bm = null;
        if (bmRef != null) {
            bm = bmRef.get();
        }
        if (bm == null) {
            File imageFile = new File(urlString);
            if (imageFile.exists() && imageFile.canRead()) {
                bm = VideoSlideshowUtils.getWidthScaledBitmap(imageFile.getAbsolutePath(), pixelWidth);
                if (bm != null && imageCache != null) {
                    imageCache.put(urlString, new SoftReference<Bitmap>(bm));
                }
            }
        }
        return bm;
    }

    /**
     * A URL takes precedence over a resource. Any exception is logged and turns into a null
     * result, which onPostExecute reports as a failure.
     */
    @Override
    protected Bitmap doInBackground(Void... params)
    {
        if (!isValidTask()) {
            return null;
        }
        Bitmap bitmap = null;
        try {
            if (mUrlString != null) {
                LruCache<String, SoftReference<Bitmap>> cache = null;
                if (mImageCacheReference != null) {
                    cache = mImageCacheReference.get();
                }
                bitmap = bitmapFromFileOrCache(mUrlString, cache, mPixelWidth);
            } else if (mRes != null && mResId >= 0){
                bitmap = bitmapFromResource(mRes, mResId, mPixelWidth);
            } else {
                ANLog.warn("Don't know how to fetch bitmap in LoadImageTask. Both file url and resources are not set.");
            }
        } catch (Exception e) {
            ANLog.warn("There was an exception while loading image " + mUrlString + ". Exception: " + e.getLocalizedMessage());
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bm) {
        if (isValidTask() && mLoadListenerReference != null) {
            ImageLoadListener l = mLoadListenerReference.get();
            if (l != null) {
                if (mUrlString != null) {
                    if (bm != null){
                        l.onImageLoaded(mUrlString, bm);
                    } else {
                        l.onImageLoadFailed(mUrlString);
                    }
                } else if (mResId >= 0){
                    if (bm != null){
                        l.onImageLoaded(mResId, bm);
                    } else {
                        l.onImageLoadFailed(mResId);
                    }
                }
            }
        }
    }

}
