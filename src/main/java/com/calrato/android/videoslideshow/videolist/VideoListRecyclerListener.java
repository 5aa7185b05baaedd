package com.calrato.android.videoslideshow.videolist;

import android.view.View;
import android.widget.AbsListView;

/**
 * Acts only on CompletedVideoListTile, since only that tile starts async cover loads.
 */
public class VideoListRecyclerListener implements AbsListView.RecyclerListener {
    @Override
    public void onMovedToScrapHeap(View view) {

        // Drops the pending cover image load of a recycled completed tile.
        if (view instanceof CompletedVideoListTile) {
            CompletedVideoListTile tile = (CompletedVideoListTile)view;
            tile.onMovedToScrapHeap();
        }

    }
}
