/*
 * Loads MediaStore micro thumbnails for photos and videos in the background and hands each bitmap
 * to a delegate. fetchThumbnailFromMediaStore answers from the in-memory cache at once, or queues
 * one LoadFromMediaStoreOp per media URI on a single-thread executor and records it in
 * mUriToTaskMap so repeat requests for that URI are not queued twice. The op posts its result to
 * mMediaLoadHandler, which clears the map entry, caches a successful bitmap and calls
 * photoLoadedFromMediaStore. stopFetchingFromMediaStore drops a queued op that is no longer
 * wanted.
 */
package com.calrato.android.photopicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class MediaLoader {
    protected static final int MSG_PHOTO_LOAD_SUCCEEDED = 1;
    protected static final int MSG_PHOTO_LOAD_FAILED = 2;
    protected static final int MSG_VIDEO_LOAD_SUCCEEDED = 3;
    protected static final int MSG_VIDEO_LOAD_FAILED = 4;
    /**
     * Capacity passed to the thumbnail cache constructor.
     */
    protected static final int PHOTO_MEMORY_CACHE_SIZE = 30;

    protected Context mContext = null;
    protected MediaLoadDelegate mDelegate = null;
    protected ThreadPoolExecutor mThumbLoadPoolExecutor = null;
    /**
     * Keys are media URIs built by createUriFromMediaStoreId; an entry exists from the moment a
     * load is queued until its result message is handled or stopFetchingFromMediaStore removes it.
     */
    protected HashMap<String, Runnable> mUriToTaskMap = null;

    protected LRUCache<String, Bitmap> mThumbCache = null;

    public interface MediaLoadDelegate {
        public void photoLoadedFromMediaStore(String photoUri, Bitmap photo);
    }

    public MediaLoader(Context c, MediaLoadDelegate delegate) {
        mContext = c;
        mDelegate = delegate;
          
        mThumbCache = new LRUCache<String, Bitmap>(PHOTO_MEMORY_CACHE_SIZE);
        mUriToTaskMap = new HashMap<String,Runnable>();

        // A fixed pool of one thread runs the loads one at a time, in the order they were queued.
        mThumbLoadPoolExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
    }
    
    public void stopFetchingFromMediaStore(String assetUri) {
        Runnable task = mUriToTaskMap.get(assetUri);
        if (task != null) {
            Log.i("calrato", "now removing: " + assetUri);
            // remove only takes the task out of the executor queue; an op that has already started
            // still runs and posts its message.
            mThumbLoadPoolExecutor.remove(task);
            mUriToTaskMap.remove(assetUri);
        }
    }

    public void fetchThumbnailFromMediaStore(UserMediaInfo info) {
        String mediaUri = DgvPhotoPickerAdapter.createUriFromMediaStoreId(info.getId());
        // For media id 42 the key is "42", the same key the handler later rebuilds from msg.arg1.
        Bitmap thumbFromCache = mThumbCache.get(mediaUri);

        if (thumbFromCache == null) {
            // Check to see if we already are fetching the photo in a fetch thread
            if (mUriToTaskMap.get(mediaUri) == null) {
                // The op is given the handler so its result comes back on the handler's thread
                // rather than on the pool thread.
                LoadFromMediaStoreOp op = new LoadFromMediaStoreOp(mContext, mMediaLoadHandler, info);
                mUriToTaskMap.put(mediaUri, op);
                mThumbLoadPoolExecutor.execute(op);
            }
        }
        else {
            // Handle a fast return of this from the cache
            if (mDelegate != null) {
                // On a cache hit the delegate is called synchronously, before this method returns.
                mDelegate.photoLoadedFromMediaStore(mediaUri, thumbFromCache);
            }
        }
    }

    public void setDelegate(MediaLoadDelegate d) {
        mDelegate = d;

    }

    public MediaLoadDelegate getDelegate() {
        return mDelegate;
    }

    /**
     * Fetches the thumbnail of the image media object from the MediaStore object.
     *
     * @param context
     * @param mediaId
     * @param mediaType - 1 for photos, 2 for videos
     *
     * @return a thumbnail image of the media object or null
     */
    public static synchronized Bitmap getThumbnail(Context context, int mediaId, int mediaType) {
        // Static and synchronized, so calls from every MediaLoader take turns on the class lock.
        Bitmap thumb = null;

        // The image type picks the Images thumbnail table and UserMediaInfo.VIDEO the Video one;
        // any other type leaves thumb null, which run() reports as a failed load.
        switch(mediaType) {
            case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
                thumb = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(),
                                                              mediaId,
                                                              MediaStore.Images.Thumbnails.MICRO_KIND,
                                                              null);
                break;
            case UserMediaInfo.VIDEO: // video
                thumb = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(),
                                                              mediaId,
                                                              MediaStore.Video.Thumbnails.MICRO_KIND,
                                                              null);
                break;

            // others we don't handle
        }
            
        return thumb;
    }

    /**
     * Queued once per URI; its media id travels back in msg.arg1 and the bitmap in msg.obj.
     */
    protected class LoadFromMediaStoreOp implements Runnable {
        protected int mId;
        protected int mType;
        protected boolean mCancelledFlag;
        protected Handler mHandler;
        protected Context mContext;

        public LoadFromMediaStoreOp(Context c, Handler h, UserMediaInfo info) {
            mId = -1;
            mType = -1;
            mCancelledFlag = false;
            mHandler = h;
            mContext = c;
            mId = info.getId();
            mType = info.getMediaType();
        }
        
        @Override
        public void run() {
            // With a negative id, or no handler or context, the op returns without posting any
            // message, so the handler never clears its mUriToTaskMap entry.
            if (mId < 0 || mHandler == null || mContext == null) {
                return;
            }

            Bitmap thumb = getThumbnail(mContext, mId, mType);
            if (thumb == null) {
                // Photos and videos alike are reported with the MSG_PHOTO_* codes; arg1 carries
                // the media id so the handler can rebuild the URI.
                Message msg = mHandler.obtainMessage(MSG_PHOTO_LOAD_FAILED, mId, -1);
                mHandler.sendMessage(msg);
            }
            else {
                Message msg = mHandler.obtainMessage(MSG_PHOTO_LOAD_SUCCEEDED, mId, -1, thumb);
                mHandler.sendMessage(msg);
            }
        }
    }
    
    /**
     * Created without a Looper argument, so it is bound to the Looper of the thread that
     * constructs the MediaLoader, and handleMessage, the cache update and the delegate callback
     * all run there.
     */
    protected final Handler mMediaLoadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String mediaUri = DgvPhotoPickerAdapter.createUriFromMediaStoreId(msg.arg1);
            int msgType = msg.what;

            // Removed first, for every outcome, so a later fetch of a failed or finished URI can
            // queue a new op.
            mUriToTaskMap.remove(mediaUri);

            switch(msgType) {
                case MSG_PHOTO_LOAD_FAILED:
                    Log.w("calrato", "Failed in fetching bitmap for this photo: " + mediaUri);
                    break;

                case MSG_VIDEO_LOAD_FAILED:
                    Log.w("calrato", "Failed in fetching thumbnail for this video: " + mediaUri);
                    break;

                case MSG_PHOTO_LOAD_SUCCEEDED:
                {
                    if ((mediaUri != null && msg.obj != null && msg.obj instanceof Bitmap) || mediaUri == null) {
                        Bitmap bmp = (Bitmap) msg.obj;

                        // Stores the bitmap only when the key is absent, so an entry already
                        // cached under that URI is kept.
                        if (mThumbCache != null && mThumbCache.get(mediaUri) == null) {
                            // this image is no longer in the cache, add it back and update the UI
                            mThumbCache.put(mediaUri, bmp);
                        }

                        if (mDelegate != null) {
                            mDelegate.photoLoadedFromMediaStore(mediaUri, bmp);
                        }
                    }
                    else {
                        Log.w("calrato", "Got a success message for loading photos from media store, but the bitmap or photoUri object is not valid: (" + mediaUri + ", " + msg.obj + ")");
                    }
                }
                break;
                    
                case MSG_VIDEO_LOAD_SUCCEEDED:
                {
                    if ((mediaUri != null && msg.obj != null && msg.obj instanceof Bitmap) || mediaUri == null) {
                        Bitmap bmp = (Bitmap) msg.obj;

                        if (mThumbCache != null && mThumbCache.get(mediaUri) == null) {
                            // this image is no longer in the cache, add it back and update the UI
                            mThumbCache.put(mediaUri, bmp);
                        }

                        if (mDelegate != null) {
                            mDelegate.photoLoadedFromMediaStore(mediaUri, bmp);
                        }
                    }
                    else {
                        Log.w("calrato", "Got a success message for loading photos from media store, but the bitmap or photoUri object is not valid: (" + mediaUri + ", " + msg.obj + ")");
                    }
                }
                break;

                default:
                    Log.i("calrato", "Unknown message id in handler for PhotoLoader: " + msgType);
                    break;
            }
        }
    };
}
