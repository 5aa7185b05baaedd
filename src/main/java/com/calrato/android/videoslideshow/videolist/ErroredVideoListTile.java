/*
 * Shows a project whose video failed: the project's title and a fixed error message as the status.
 * Title and status views are looked up on first use and then kept. ListTile gives this tile type a
 * menu with only Delete, and that menu reads the project back through getTileDataItem and the
 * title through getTitle.
 */
package com.calrato.android.videoslideshow.videolist;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.calrato.android.slideshowbackend.model.Project;
import com.calrato.android.videoslideshow.R;

public class ErroredVideoListTile extends ListTile {

    private TextView titleText;
    private TextView statusText;
    protected Project project = null;

    public ErroredVideoListTile(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public void setTitleText(String title) {
        // Looked up once and kept; setStatusText caches its view the same way.
        if(titleText == null){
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

                // The status is fixed; nothing from the project other than its title is shown.
                setStatusText("Sorry, there was an error producing the video.");
            }
        }

    }

    @Override
    public Object getTileDataItem(){
        return this.project;
    }

    public String getTitle() {
        // Needs setTitleText to have run first, since only that call looks up titleText.
        return titleText.getText().toString();
    }
}
