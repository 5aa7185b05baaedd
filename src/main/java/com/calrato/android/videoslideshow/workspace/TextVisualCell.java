/*
 * Binds one TextVisual to a grid cell by copying its heading and subheading into the two TextViews
 * found after inflation.
 */
package com.calrato.android.videoslideshow.workspace;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calrato.android.dgv.DraggableGridViewCell;
import com.calrato.android.slideshowbackend.model.TextVisual;
import com.calrato.android.videoslideshow.R;

/**
 * @class TextVisualCell
 * @brief Custom view class for text visual cells
 */
public class TextVisualCell extends FrameLayout implements DraggableGridViewCell 
{

    /**
     * Identifier string for the text cell type; the grid adapter passes this constant to
     * getConvertibleCell when looking for a reusable text cell.
     */
    public static final String TEXT_VISUAL_CELL_IDENTIFIER = "TEXT_VISUAL_CELL_IDENTIFIER";

    protected TextVisual textVisual = null;
    protected TextView headingField = null, subheadingField = null;
    
    public TextVisualCell(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);        
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // Either field stays null if the inflated layout lacks that id, which is why
        // changeDataForCell checks each one before setting text.
        this.headingField = (TextView) this.findViewById(R.id.text_visual_heading);
        this.subheadingField = (TextView) this.findViewById(R.id.text_visual_subheading);
    }

    /**
     * Returns false and keeps the previous visual for null or non-TextVisual data.
     */
    public boolean changeDataForCell(final Object data)
    {
        boolean changedData = true;

        if (data != null && data instanceof TextVisual) {

            this.textVisual = (TextVisual) data;
            
            if (this.headingField != null) {
                this.headingField.setText(this.textVisual.heading);
            }
            if (this.subheadingField != null) {
                this.subheadingField.setText(this.textVisual.subheading);
            }
            
        } else {
            changedData = false;
        }

        return changedData;
    }

    @Override
    public String getConvertIdentifier()
    {
        return null;
    }

    @Override
    public int getPositionInData() throws CellDataNotSetException
    {
        // Reads the bound visual's position, so changeDataForCell must have succeeded first.
        return this.textVisual.position;
    }
    
    /**
     * This cell registers no receivers and holds no bitmaps, so it has nothing to release on
     * recycling.
     */
    @Override
    public void onCellRecycled() 
    {
    }

    public void onTextVisualStateChanged()
    {
        if (this.textVisual != null) {
        }
    }

}
