/*
 * Shows one completed video project in the list: its title, formatted creation date, a cover
 * thumbnail and an icon chosen by project type. setupTile looks up the project's best final
 * render, fills the views and sets an inner layout's width from the screen width. Cover images
 * load asynchronously through LoadImageTask, which answers through the ImageLoadListener
 * callbacks. mCoverImageUrl works as a token: a callback applies its bitmap only if its URL still
 * matches what the tile wants, and null means the placeholder is wanted. When the list recycles
 * the row, onMovedToScrapHeap clears that token and invalidates the pending task.
 */
package com.calrato.android.videoslideshow.videolist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrato.android.slideshowbackend.ORMHelper;
import com.calrato.android.slideshowbackend.model.Project;
import com.calrato.android.slideshowbackend.model.VideoRender;
import com.calrato.android.util.LoadImageTask;
import com.calrato.android.videoslideshow.R;

import java.lang.ref.SoftReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CompletedVideoListTile extends ListTile implements LoadImageTask.ImageLoadListener {

    private boolean isDownloadingVideo = false;
    private LinearLayout downloadProgressView;

    /**
     * Set by setupTile for any Project item, even when no render is found and the views are left
     * unfilled; vidRender holds the best final render found for it.
     */
    protected Project project = null;
    protected VideoRender vidRender = null;

    /**
     * Cover URL the tile currently wants; image callbacks compare their URL against it, and null
     * stands for the placeholder or no image.
     */
    protected String mCoverImageUrl = null;
    /**
     * Latest load started for the cover; onMovedToScrapHeap invalidates it.
     */
    protected LoadImageTask mTask = null;
    /**
     * View references found lazily by the getters below and kept once found.
     */
    protected ImageView mCoverImageView = null;
    protected TextView mTitleView = null;
    protected TextView mStatusView = null;
    protected ImageView mVideoIconView = null;

    public CompletedVideoListTile(final Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Used by the ListView RecyclerListener to remove all data associated with the cover image, so it can be reused
     **/
    public void onMovedToScrapHeap() {
        // Clearing the token also makes onImageLoaded reject a URL result still in flight, so a
        // result for the old row's cover is dropped.
        mCoverImageUrl = null;
        if (mTask != null) {
            mTask.invalidateTask();
        }
        mTask = null;
    }

    public void setTitleText(final String title) {
        TextView titleView = getTitleView();
        if (titleView != null) {
            titleView.setText(title);
        }
    }


    public void setStatusText(final String status) {
        TextView statusView = getStatusView();
        if (statusView != null) {
            statusView.setText(status);
        }
    }


    public void setCoverImageUrl(final String coverImageUrl, final LruCache<String, SoftReference<Bitmap>> imageCache) {

        // A load starts only for a new non-null URL, and passing the same URL again does nothing.
        // Example: while a.jpg is showing, rebinding with a.jpg is a no-op. Rebinding with b.jpg
        // starts a new task, and any late a.jpg result then fails the check in onImageLoaded.
        if (coverImageUrl != null && !coverImageUrl.equals(mCoverImageUrl)) {
            // There is another remote cover image update to be done.
            mCoverImageUrl = coverImageUrl;
            // Decodes at the screen width in pixels; imageCache is null when setupTile received no
            // cache.
            mTask = new LoadImageTask(this, mCoverImageUrl, getResources().getDisplayMetrics().widthPixels, imageCache);
            mTask.execute();
        } else if (coverImageUrl == null) {
            // A null URL drops any pending URL result and asks for the placeholder instead.
            mCoverImageUrl = null;
            setCoverImageToDefault();
        }

    }


    /**
     * The placeholder also loads through LoadImageTask; the token is nulled so that only
     * onImageLoaded for the resource id accepts the result. Nothing happens if the layout lacks a
     * cover view.
     */
    public void setCoverImageToDefault() {
        ImageView coverImageView = getCoverImageView();
        if (coverImageView != null) {
            mCoverImageUrl = null;
            mTask = new LoadImageTask(this, getResources(), R.drawable.video_missing_cover_image, getResources().getDisplayMetrics().widthPixels);
            mTask.execute();
        }
    }



    /**
     * Takes the bitmap out of the view before recycling it, so the view does not keep a recycled
     * bitmap; drawables that are not bitmaps are left in place.
     */
    public void clearCoverImage() {
        ImageView coverImageView = getCoverImageView();
        mCoverImageUrl = null;
        if (coverImageView != null) {
            Drawable drawable = coverImageView.getDrawable();
            if (drawable instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                Bitmap oldBitmap = bitmapDrawable.getBitmap();
                coverImageView.setImageResource(0);
                if (oldBitmap != null && !oldBitmap.isRecycled()) {
                    oldBitmap.recycle();
                }
            }
        }
    }


    /**
     * A null type falls back to the slideshow icon, and any other unknown value leaves the view's
     * current image unchanged.
     */
    public void setVideoIconImage(final String projectType) {
        ImageView videoIconImageView = getVideoIconView();
        if (videoIconImageView != null) {
            videoIconImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            videoIconImageView.setAdjustViewBounds(true);


            if (projectType == null) {
                videoIconImageView.setImageResource(R.drawable.ic_maker_video_icon); //fall back to default

            } else if (projectType.equals("video_slideshow") ) {
                videoIconImageView.setImageResource(R.drawable.ic_maker_video_icon);
            } else if (projectType.equals("video_builder")) {
                videoIconImageView.setImageResource(R.drawable.ic_builder_video_icon);
            }
        }
    }

    /**
     * Returns null if the layout has no such view, and the lookup is then retried on the next
     * call; callers check for null.
     */
    protected ImageView getCoverImageView() {
        if (mCoverImageView == null) {
            mCoverImageView = (ImageView)findViewById(R.id.video_list_tile_cover_image);
        }
        return mCoverImageView;
    }

    protected TextView getTitleView() {
        if (mTitleView == null) {
            mTitleView = (TextView)findViewById(R.id.video_list_tile_title);
        }

        // Limits an ellipsizing title to 8 lines, reapplied on each call.
        if(mTitleView != null && mTitleView instanceof EllipsizingTextView) {
            ((EllipsizingTextView)mTitleView).setMaxLines(8);
        }

        return mTitleView;
    }

    protected TextView getStatusView() {

        if (mStatusView == null) {
            mStatusView = (TextView)findViewById(R.id.video_list_tile_status);
        }
        return mStatusView;
    }

    protected ImageView getVideoIconView() {
        if (mVideoIconView == null) {
            mVideoIconView = (ImageView)findViewById(R.id.video_list_tile_video_icon);
        }
        return mVideoIconView;
    }

    /**
     * Expects a Project and, optionally, an image cache as params[0]; any other item type is
     * ignored. The views are filled only when a best final render exists, because the cover
     * thumbnail comes from that render.
     */
    @Override
    public void setupTile(final Object tileDataItem, final Object ... params) {

        LruCache<String, SoftReference<Bitmap>> coverImageCache = null;
        // The cache is optional and its type arguments can't be checked at run time, so the cast
        // is unchecked.
        if (params != null && params.length > 0 && params[0] instanceof LruCache) {
            coverImageCache = (LruCache<String, SoftReference<Bitmap>>)params[0];
        }


        if (tileDataItem instanceof Project) {
            project = (Project)tileDataItem;
            // Runs this database query on every bind.
            vidRender = ORMHelper.videoRenderDao.queryForBestFinalVideoRender(project);

            if (project != null && vidRender != null) {
                setTitleText(project.title);
                Date projectCreated = project.created;
                // The pattern gives the full month name, an unpadded day, a four-digit year and
                // 12-hour time with AM/PM; Locale.US keeps month names and markers in English on
                // any device.
                DateFormat formatter = new SimpleDateFormat("MMMM d, yyyy, h:mm a", Locale.US);
                // A missing creation date shows an empty status.
                setStatusText((projectCreated == null) ? "" : formatter.format(projectCreated));
                setCoverImageUrl(vidRender.thumbnailLocalUrl, coverImageCache);
                setVideoIconImage(project.projectType);
                DisplayMetrics dm = getResources().getDisplayMetrics();

                // 45dp converted to pixels and rounded. At density 2.0 that is 90 px, so on a
                // 1080-px-wide screen the layout gets 990 px.
                int widthToRemove = Math.round(
                        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, dm));

                LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linearLayout4);
                ViewGroup.LayoutParams linearLayoutParams = linearLayout.getLayoutParams();
                linearLayoutParams.width = dm.widthPixels - widthToRemove;
            }
        }


    }

    /**
     * The quick-action handlers in ListTile read this project back to play, download or delete it.
     */
    @Override
    public Object getTileDataItem(){
        return this.project;
    }

    /**
     * Reads the title from the view, so it reflects the last setTitleText call.
     */
    public String getTitle() {
        return getTitleView().getText().toString();
    }

    /**
     * CENTER_INSIDE with adjusted bounds scales the bitmap down to fit without cropping.
     */
    protected void setCoverImageBitmap(final Bitmap bm) {
        ImageView coverImageView = getCoverImageView();
        if (coverImageView != null) {
            coverImageView.setImageBitmap(bm);
            coverImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            coverImageView.setAdjustViewBounds(true);
        }
    }


    @Override
    public void onImageLoaded(String url, Bitmap bm) {

        // Drops late results for a URL the tile no longer wants, such as after recycling.
        if (mCoverImageUrl != null && mCoverImageUrl.equals(url)) {
            setCoverImageBitmap(bm);
            displayFadeInAnimation();
        }
    }


    @Override
    public void onImageLoadFailed(String url) {
        // A failed load for the current URL falls back to the placeholder, which starts a second
        // task, so the fade runs now and again when the placeholder arrives.
        if (mCoverImageUrl != null && mCoverImageUrl.equals(url)) {
            setCoverImageToDefault();
            displayFadeInAnimation();
        }
    }


    @Override
    public void onImageLoaded(int defaultResourceId, Bitmap bm) {
        // Accepted only while no URL is wanted, so a placeholder that finishes after a real URL
        // was set does not overwrite it.
        if (mCoverImageUrl == null && defaultResourceId == R.drawable.video_missing_cover_image) {
            setCoverImageBitmap(bm);
            displayFadeInAnimation();
        }
    }

    @Override
    public void onImageLoadFailed(int defaultResourceId) {
        // With no guard, a failed placeholder empties the cover.
        clearCoverImage();
        displayFadeInAnimation();
    }

    /**
     * Loads a new Animation on each call and needs the cover view to exist.
     */
    public void displayFadeInAnimation() {
        Animation fadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.an_fade_in);
        getCoverImageView().startAnimation(fadeInAnimation);
    }

}
