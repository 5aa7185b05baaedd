/*
 * Shows a project whose video is being produced: its title, capped at 8 lines, and the fixed
 * status "Producing...". Views are looked up on first use and then kept. getTileDataItem is not
 * overridden, so the base method returns null, and ListTile builds no quick action for this tile
 * type.
 */
package com.calrato.android.videoslideshow.videolist;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.calrato.android.slideshowbackend.model.Project;
import com.calrato.android.videoslideshow.R;

public class FinalizedVideoListTile extends ListTile {

    private EllipsizingTextView titleText;
    private TextView statusText;
    protected Project project = null;

    public FinalizedVideoListTile(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public void setTitleText(String title) {
        if(titleText == null){
            // The cast requires the title view to be an EllipsizingTextView; the 8-line cap is set
            // once here because the view is then cached.
            titleText = (EllipsizingTextView)findViewById(R.id.video_list_tile_title);
            titleText.setMaxLines(8);
        }

        if (titleText != null) {
            titleText.setText(title);
        }
    }


    public void setStatusText(String status) {
        if(statusText == null){
            statusText = (TextView)findViewById(R.id.video_list_tile_status);
        }

        if (statusText != null) {
            statusText.setText(status);
        }
    }


    @Override
    public void setupTile(Object tileDataItem, Object ... params) {
        if (tileDataItem instanceof Project) {
            project = (Project)tileDataItem;

            if (project != null) {
                setTitleText(project.title);
                // The status is fixed text; no production progress is read from the project.
                setStatusText("Producing...");
            }
        }

    }

}
