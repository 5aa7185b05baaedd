/*
 * Shows a project still in progress: its title and the fixed status "In Progress". Title and
 * status views are looked up on first use and then cached. getTileDataItem is not overridden, so
 * the base method returns null, and ListTile's quick-action factory throws for this tile type.
 */
package com.calrato.android.videoslideshow.videolist;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.calrato.android.slideshowbackend.model.Project;
import com.calrato.android.videoslideshow.R;

public class InProgressVideoListTile extends ListTile {

    private TextView titleText;
    private TextView statusText;
    protected Project project = null;

    public InProgressVideoListTile(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public void setTitleText(String title) {
        if(titleText == null){
            // Looked up once and kept; setStatusText caches its view the same way.
            titleText = (TextView)findViewById(R.id.video_list_tile_title);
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
                setStatusText("In Progress");
            }
        }


    }

}
