package com.calrato.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.calrato.android.slideshowbackend.model.Style;

import java.lang.ref.WeakReference;

/**
 *
 * An async task that loads a style cover image in the background, and notifies the main thread via callback when the bitmap is ready.
 *
 */
public class LoadStyleCoverTask extends AsyncTask<Void, Void, Bitmap>
{
    /**
     * Call back to notify style cover load result. The callback's method will be executed on the thread
     * that created the task. This makes it easy to update UI elements in the listener.
     */
    public interface StyleCoverLoadListener
    {
        public void onImageLoaded(Style s, Bitmap bitmap);
        public void onImageLoadFailed(Style s);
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
    protected final WeakReference<StyleCoverLoadListener> mLoadListenerReference;
    protected final float mWidth;
    protected final Style mStyle;
    protected Context mContext;
    protected final Resources mResources;

    /**
     * Constructs a task for loading a style cover image.
     * @param listener the callback lister to be notified when image is loaded.
     * @param s the style cover image will be loaded for.
     * @param width the width in pixel of bitmap to be loaded.
     */
    public LoadStyleCoverTask(Context context, Resources r, StyleCoverLoadListener listener, Style s, float width) {
        mLoadListenerReference = new WeakReference<StyleCoverLoadListener>(listener);
        mContext = context;
        mStyle = s;
        mResources = r;
        mWidth = width;
    }

    /**
     * After this no callback is delivered, and a load that has not yet taken the class lock is
     * skipped.
     */
    public synchronized void invalidateTask() {
        mIsValid = false;
        mLoadListenerReference.clear();
    }

    protected synchronized boolean isValidTask() {
        return mIsValid;
    }

    @Override
    protected Bitmap doInBackground(Void... params)
    {
        if (!isValidTask()) {
            return null;
        }
        return fetchStyleCoverImage(this);
    }

    /**
     * Fetch Style Cover Image
     */
    public static synchronized Bitmap fetchStyleCoverImage(LoadStyleCoverTask task)
    {
        if (!task.isValidTask()) {
            return null;
        }

        Bitmap bitmap = null;

        try {
            bitmap = task.mStyle.getStyleCoverImage(task.mContext, task.mWidth);
        } catch (Exception e) {
            Log.w("Calrato", "There was an exception while loading image for style " + task.mStyle + ". Exception: " + e.getLocalizedMessage());
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bm) {
        if (isValidTask() && mLoadListenerReference != null) {
            StyleCoverLoadListener l = mLoadListenerReference.get();
            if (l != null) {
                if (bm != null){
                    l.onImageLoaded(mStyle, bm);
                } else {
                    l.onImageLoadFailed(mStyle);
                }
            }
        }
    }
}
