package com.calrato.android.photopicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.calrato.android.dgv.DraggableGridViewCell;

/**
 * MediaPickerCell is a standard picker cell to be used in the picker flow
 * 
 */
public class MediaPickerCell extends FrameLayout implements DraggableGridViewCell {
    
    /**
     * Photo and footage cells share this value, so getView can reuse a recycled cell of either
     * kind.
     */
    public static final String CONVERT_IDENTIFIER = "PHOTO_PICKER_CELL";

    // TODO: should probably move this outside to a delegate class, or at least protect it somewhere
    public boolean selected = false;
    ImageView mCellImage = null;
    ImageView mCellCheck = null;
    
    protected UserMediaInfo mInfo = null;

    public MediaPickerCell(Context context, AttributeSet attr) {
        super(context, attr);
    }

    @Override
    public boolean changeDataForCell(Object obj) {
        // Data that is not a UserMediaInfo is rejected with false and leaves the cell as it was.
        if (! (obj instanceof UserMediaInfo)){
            return false;
        }
        
        mInfo = (UserMediaInfo) obj;
        
        // Child views are found once and cached. This relies on the inflated layout containing
        // these ids.
        if (mCellImage == null) {
            mCellImage = (ImageView) findViewById(R.id.media_cell_image);
        }
        
        if (mCellCheck == null) {
            mCellCheck = (ImageView) findViewById(R.id.media_cell_check);
        }

        // The placeholder is shown at once so a reused cell doesn't keep its old thumbnail until
        // the new bitmap arrives.
        mCellImage.setImageResource(R.drawable.img_loading_placeholder);
        invalidate();

        return true;
    }

    public void setThumbnailImage(Bitmap bmp) {
        if (mCellImage == null) {
            mCellImage = (ImageView) findViewById(R.id.media_cell_image);
        }
        
        // A null bitmap leaves the current image, usually the placeholder, in place.
        if (bmp != null) {
            mCellImage.setImageBitmap(bmp);
        }
        
        invalidate();
    }
    
    public void setMediaInfo(UserMediaInfo info) {
        mInfo = info;
    }
    
    public UserMediaInfo getMediaInfo() {
        return mInfo;
    }

    @Override
    public int getPositionInData() throws CellDataNotSetException {
        if (mInfo != null) {
            // This is the position assigned when the list was loaded. A cell with no data reports
            // -1.
            return mInfo.getPositionInAlbum();
        }
        
        return -1;
    }

    @Override
    public void onCellRecycled() {
    }
    
    /**
     * Get the identifier we can use in other PhotoPickerCell objects to convert (reuse) this view
     * 
     * @return - a converison identifier
     */
    public String getConvertIdentifier() {
        return MediaPickerCell.CONVERT_IDENTIFIER;
    }
}
