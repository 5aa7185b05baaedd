/*
 * Binds one ImageVisual to a cell in the workspace grid. changeDataForCell loads the thumbnail
 * from its local file, rotating it when rotationDegrees is non-zero, and dims the overlay while
 * appServiceUrl is null. It also shows or hides the spotlight icon and the caption. While either
 * URL is missing it registers an inner BroadcastReceiver, and matching broadcasts call
 * onImageVisualStateChanged. That method rereads the visual from the database, updates the views
 * and unregisters once both URLs are known. onCellRecycled unregisters the receiver, removes any
 * progress bar and recycles the thumbnail bitmap.
 */
package com.calrato.android.videoslideshow.workspace;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewManager;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calrato.android.ANLog;
import com.calrato.android.dgv.DraggableGridViewCell;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.calrato.android.slideshowbackend.model.ImageVisual;
import com.calrato.android.util.ImageUtils;
import com.calrato.android.videoslideshow.R;
import com.calrato.android.videoslideshow.VideoSlideshowApplication;

import java.io.File;
import java.sql.SQLException;

/**
 * @class ImageVisualCell
 * @brief Custom view class for image visual cells
 */
public class ImageVisualCell extends FrameLayout implements DraggableGridViewCell {

    /**
     * getConvertIdentifier returns this string, and the grid adapter passes the same string to
     * getConvertibleCell so a recycled image cell can be reused.
     */
    public static final String IMAGE_VISUAL_CELL_IDENTIFIER = "IMAGE_VISUAL_CELL_IDENTIFIER";

    /**
     * Set by changeDataForCell and reloaded in place by onImageVisualStateChanged; the receiver
     * reads its id to filter broadcasts, and getPositionInData and getId read it directly, so data
     * must be bound before those run.
     */
    protected ImageVisual imageVisual = null;
    protected ImageView cellThumbnail = null, cellSpotlight;
    /**
     * Null until setProgress first inflates the bar; removeProgressBar sets it back to null, so a
     * later setProgress inflates a fresh bar.
     */
    protected ProgressBar cellProgress = null;
    /**
     * Assigned when the bound visual still lacks appServiceUrl or localThumbnailUrl, and set back
     * to null in onImageVisualStateChanged once both are present.
     */
    protected ImageVisualCellReceiver receiver = null;
    protected View uploadingOverlayView = null;
    protected TextView cellCaption = null;

    public ImageVisualCell(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);        
    }

    /*
     * @see android.view.View#onFinishInflate()
     */
    @Override
    protected void onFinishInflate()
    {
        // The child views only exist after inflation, so they are looked up here; a missing id
        // leaves the field null, and only cellThumbnail is null-checked later.
        super.onFinishInflate();
        this.cellThumbnail = (ImageView) this.findViewById(R.id.image_cell_image);
        this.uploadingOverlayView = this.findViewById(R.id.uploading_overlay);
        this.cellSpotlight = (ImageView) this.findViewById(R.id.image_cell_spotlit_icon);
        this.cellCaption = (TextView) this.findViewById(R.id.image_cell_caption);
    }

    /**
     * Returns false and leaves the cell untouched for null or non-ImageVisual data; otherwise it
     * rebinds every view and returns true.
     */
    public boolean changeDataForCell(final Object data)
    {
        boolean didChangeData = true;

        if (data != null && data instanceof ImageVisual) {

            this.imageVisual = (ImageVisual) data;

            // set the thumbnail image
            
            if (this.cellThumbnail != null && imageVisual.localThumbnailUrl != null) {
                final File thumbnailFile = new File(this.imageVisual.localThumbnailUrl);
                final BitmapFactory.Options bfOptions = new BitmapFactory.Options();
                // Decode options: inPurgeable and inInputShareable let the decoded pixels be
                // released under memory pressure and decoded again, and inTempStorage gives the
                // decoder a 32 KiB scratch buffer.
                bfOptions.inDither = false;
                bfOptions.inScaled = true;
                bfOptions.inPurgeable = true;
                bfOptions.inInputShareable = true;
                bfOptions.inTempStorage = new byte[32*1024];
                // decodeFile returns null when the file is absent or not a decodable image.
                final Bitmap thumbnailBitmap = BitmapFactory.decodeFile(thumbnailFile.getAbsolutePath(), bfOptions);
                if (this.imageVisual.rotationDegrees == 0) {
                    this.cellThumbnail.setImageBitmap(null);
                    this.cellThumbnail.setImageBitmap(thumbnailBitmap);
                } else {
                    // For a non-zero rotation, such as 90, the view shows the bitmap returned by
                    // ImageUtils.rotate instead of the decoded one.
                    this.cellThumbnail.setImageBitmap(ImageUtils.rotate(thumbnailBitmap, this.imageVisual.rotationDegrees));
                }
            } else if (this.cellThumbnail != null && imageVisual.localThumbnailUrl == null) {
                // A placeholder is shown until a thumbnail path exists; the receiver registered
                // below reloads the image when it arrives.
                cellThumbnail.setImageResource(R.drawable.image_visual_loading);
                cellThumbnail.invalidate();
            }

            // ARGB colours: 0x96000000 is black at alpha 0x96 = 150/255, about 59% opaque, dimming
            // a visual with no appServiceUrl.
            if (this.imageVisual.appServiceUrl == null) {
                this.uploadingOverlayView.setBackgroundColor(0x96000000);
                this.uploadingOverlayView.invalidate();
            } else {
                this.uploadingOverlayView.setBackgroundColor(Color.TRANSPARENT);
                this.uploadingOverlayView.invalidate();
            }

            // Set the spotlight icon on or off
            
            if (this.imageVisual.spotlight) {
                this.cellSpotlight.setVisibility(VISIBLE);
            } else {
                this.cellSpotlight.setVisibility(GONE);
            }

            // Set the caption text
            
            if (this.imageVisual.caption != null) {
                this.cellCaption.setText(this.imageVisual.caption);
                this.cellCaption.setVisibility(VISIBLE);
            } else {
                this.cellCaption.setText("");
                this.cellCaption.setVisibility(GONE);
            }
            
            // If we are waiting on appServiceUrl or thumbnailUrl for this image visual, register a receiver so we can update the cell when this happens
            if (this.imageVisual.appServiceUrl == null || this.imageVisual.localThumbnailUrl == null) {
                this.receiver = new ImageVisualCellReceiver();
                // Passing the application's broadcast permission means only senders holding that
                // permission reach this receiver.
                this.getContext().registerReceiver(this.receiver, this.receiver.getIntentFilter(), VideoSlideshowApplication.BROADCAST_PERMISSION, null);
            }

            this.invalidate();
            
        } else {
            // Non-ImageVisual data is ignored, and the previously bound visual stays in place.
            didChangeData = false;
        }

        return didChangeData;
    }

    @Override
    public String getConvertIdentifier()
    {
        return IMAGE_VISUAL_CELL_IDENTIFIER;
    }

    @Override
    public int getPositionInData() throws CellDataNotSetException
    {
        // Reads the position of the bound visual, so changeDataForCell must have succeeded first.
        return imageVisual.position;
    }

    @Override
    public int getId()
    {
        // Overrides View.getId so the cell reports the bound visual's database id rather than a
        // view id.
        return imageVisual.id;
    }

    /**
     * The bar layout is inflated into this cell only on first use. A value of 100 sets the bar and
     * then removes it at once, so the next call, for example with 10, inflates a new bar.
     */
    public void setProgress(final int progressValue)
    {
        if (this.cellProgress == null) {
            LayoutInflater.from(this.getContext()).inflate(R.layout.image_visual_cell_progress_bar, this);
            
            this.cellProgress = (ProgressBar) this.findViewById(R.id.image_cell_progress_bar);

        }
        this.cellProgress.setProgress(progressValue);

        if (progressValue == 100) {
            this.removeProgressBar();
        }
    }

    protected void removeProgressBar()
    {
        if (this.cellProgress != null) {
            // Removing through whatever parent holds the bar works even if the inflated layout
            // nests it below this cell.
            final ViewParent progressParent = this.cellProgress.getParent();
            if (progressParent instanceof ViewManager) {
                ((ViewManager) progressParent).removeView(this.cellProgress);
            }
            this.cellProgress = null;
        }

    }

    /**
     * Undoes what changeDataForCell set up, so the reused cell neither reacts to broadcasts for
     * its old visual nor keeps its bitmap alive.
     */
    public void onCellRecycled() 
    {
        // The cell has been recycled, so we aren't expecting to receive updates about it as AppService and BackendManager continue to work
        if (this.receiver != null) {
            try {
                this.getContext().unregisterReceiver(this.receiver);
            } catch (IllegalArgumentException e) {
                ANLog.warn("onCellRecycled unregistering a receiver that is already unregistered");
            }
        } 
        
        this.removeProgressBar();

        // Only a thumbnail decoded from localThumbnailUrl is recycled, not the placeholder
        // resource; setImageResource(0) detaches the drawable so the view never draws the recycled
        // bitmap.
        if (this.cellThumbnail != null && this.imageVisual.localThumbnailUrl != null) {
            final Drawable drawable = this.cellThumbnail.getDrawable();
           
            if (drawable instanceof BitmapDrawable) {
                final BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;

                final Bitmap oldBitmap = bitmapDrawable.getBitmap();
                if (oldBitmap != null && !oldBitmap.isRecycled()) {
                    oldBitmap.recycle();
                }

                this.cellThumbnail.setImageResource(0);
            }
        }

    }

    public void unregisterSelfAsReceiver()
    {
        try {
            // An IllegalArgumentException, thrown when the receiver is not currently registered,
            // is caught and logged.
            this.getContext().unregisterReceiver(this.receiver);
        } catch (IllegalArgumentException e) {
            ANLog.warn("Unregistering a receiver that is already unregistered");
        }
    }
    
    /**
     * Called by the receiver. It refreshes the bound ImageVisual in place from the database and
     * redraws the thumbnail, clears the overlay and progress bar once appServiceUrl is set, and
     * stops listening once both URLs are present. A SQLException is logged and leaves the views as
     * they were.
     */
    public void onImageVisualStateChanged()
    {

        final ImageVisual imageVisual = this.imageVisual;

        try {
            if (imageVisual != null) {
                ORMHelper.imageVisualDao.refresh(this.imageVisual);

                // set the thumbnail image
                if (this.cellThumbnail != null && this.imageVisual.localThumbnailUrl != null) {
                    final File thumbnailFile = new File(this.imageVisual.localThumbnailUrl);
                    // Decodes with default options, unlike the tuned options used in
                    // changeDataForCell.
                    final Bitmap thumbnailBitmap = BitmapFactory.decodeFile(thumbnailFile.getAbsolutePath());
                    if (this.imageVisual.rotationDegrees == 0) {
                        cellThumbnail.setImageBitmap(thumbnailBitmap);
                    } else {
                        cellThumbnail.setImageBitmap(ImageUtils.rotate(thumbnailBitmap, this.imageVisual.rotationDegrees));
                    }
                    this.invalidate();
                }

                // A non-null appServiceUrl means the upload has finished, so the dimming and the
                // progress bar are removed.
                if (this.imageVisual.appServiceUrl != null) {

                    this.uploadingOverlayView.setBackgroundColor(Color.TRANSPARENT);
                    this.removeProgressBar();

                    this.uploadingOverlayView.invalidate();
                }

                if (this.imageVisual.localThumbnailUrl != null && this.imageVisual.appServiceUrl != null) {
                    // we don't need to be a receiver any more - the image visual has been created at AppService
                    if (receiver != null) {
                        try {
                            this.getContext().unregisterReceiver(this.receiver);
                        } catch (IllegalArgumentException e) {
                            ANLog.warn("onImageVisualStateChanged() nregistering a receiver that is already unregistered");
                        }
                    }
                    // Cleared so that onCellRecycled does not try to unregister it a second time.
                    this.receiver = null;
                }
            }

        } catch (SQLException e) {
            ANLog.warn(
                    "Got the following exception while trying to refresh image visual cell state when underlying visual changed: " + e.getLocalizedMessage());
        }
    }

    /**
     * Listens for two broadcasts: loaded files and a finished upload for an image visual.
     */
    protected class ImageVisualCellReceiver extends BroadcastReceiver {

        public IntentFilter getIntentFilter()
        {
            final IntentFilter intentFilter = new IntentFilter("com.calrato.android.appservicelib.AppServiceManager.REPORT_LOADED_FILES_FOR_IMAGE_VISUAL");
            intentFilter.addAction("com.calrato.android.videoslideshow.BackendManager.REPORT_FINISHED_UPLOADING_IMAGE_VISUAL");
            return intentFilter;
        }

        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String receivedAction = intent.getAction();

            // We only care about the updates relevant to this cell's image visual
            final int intentImageVisualId = intent.getIntExtra("kIMAGE_VISUAL_ID", -1);
            // An intent without the id extra yields -1, so it is acted on only when the bound
            // visual's id is itself -1.
            final int cellImageVisualId = ImageVisualCell.this.imageVisual.id;
            if (cellImageVisualId == intentImageVisualId) {
                // Both actions lead to the same refresh, because onImageVisualStateChanged rereads
                // all state from the database.
                if (receivedAction.equals("com.calrato.android.appservicelib.AppServiceManager.REPORT_LOADED_FILES_FOR_IMAGE_VISUAL")) {
                    ImageVisualCell.this.onImageVisualStateChanged();
                } else if (receivedAction.equals("com.calrato.android.videoslideshow.BackendManager.REPORT_FINISHED_UPLOADING_IMAGE_VISUAL")) {
                    ImageVisualCell.this.onImageVisualStateChanged();
                }
            }
        }

    }

}
