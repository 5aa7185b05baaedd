/*
 * Feeds the draggable workspace grid from the database. The count comes from the project's
 * visuals, and getView fetches the visual at each position. It then reuses a cell of the matching
 * class through its convert identifier or inflates a new one, and binds the visual with
 * changeDataForCell. Image, text and footage visuals each map to their own cell class and layout.
 */
package com.calrato.android.videoslideshow.workspace;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calrato.android.ANLog;
import com.calrato.android.dgv.DraggableGridViewAdapter;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.calrato.android.slideshowbackend.model.FootageVisual;
import com.calrato.android.slideshowbackend.model.ImageVisual;
import com.calrato.android.slideshowbackend.model.Project;
import com.calrato.android.slideshowbackend.model.TextVisual;
import com.calrato.android.slideshowbackend.model.Visual;
import com.calrato.android.videoslideshow.R;

public class WorkspaceGridViewAdapter extends DraggableGridViewAdapter {

    /**
     * With no project the grid is empty, because getCount returns 0 and getView is not asked for
     * positions.
     */
    protected Project project = null;

    public WorkspaceGridViewAdapter(final Context context, final Project project)
    {
        super(context);
        this.project = project;
    }

    @Override
    public int getCount()
    {
        // Counts visuals in the database on every call, so the grid reflects the stored project
        // rather than an in-memory list.
        return this.project == null ? 0 : ORMHelper.visualDao.countVisuals(this.project);
    }

    @Override
    public Object getItem(final int position)
    {
        // getItem returns null and getItemId returns 0; getView reads each visual itself by
        // position.
        return null;
    }

    @Override
    public long getItemId(final int position)
    {
        return 0;
    }

    @Override
    public View getView(final int position, final View convertViewOld, final ViewGroup parent)
    {

        final LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View cell = null;
        // The visual is fetched by its stored position on each call, so reordering positions in
        // the database changes which cell appears where.
        final Visual visual = ORMHelper.visualDao.getVisualByPosition(this.project, position);
        
        if (visual instanceof ImageVisual) {
            cell = (ImageVisualCell) this.getConvertibleCell(ImageVisualCell.IMAGE_VISUAL_CELL_IDENTIFIER);
            if (cell == null) {
                // Inflated without a parent, so the grid supplies layout parameters when it adds
                // the cell.
                cell = (ImageVisualCell) inflater.inflate(R.layout.image_visual_cell, null);
            }
            ((ImageVisualCell) cell).changeDataForCell(visual);

        } else if (visual instanceof TextVisual) {
            cell = (TextVisualCell) this.getConvertibleCell(TextVisualCell.TEXT_VISUAL_CELL_IDENTIFIER);
            if (cell == null) {
                cell = (TextVisualCell) inflater.inflate(R.layout.text_visual_cell, null);
            }
            ((TextVisualCell) cell).changeDataForCell(visual);

        } else if (visual instanceof FootageVisual) {
            // Footage cells are looked up under this literal identifier string.
            cell = (FootageVisualCell) this.getConvertibleCell("FOOTAGE_VISUAL_CELL_IDENTIFIER");
            if (cell == null) {
                cell = (FootageVisualCell) inflater.inflate(R.layout.footage_visual_cell, null);
            }
            ((FootageVisualCell) cell).changeDataForCell(visual);

        } else if (visual != null) {
            // A visual of an unhandled subclass is logged and gets no cell; for a null visual
            // nothing is logged, and in both cases null is returned.
            ANLog.warn("Visual is of unknown class");
        }

        return cell;
    }

}
