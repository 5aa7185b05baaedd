/*
 * Shows one album name as a header row; the label child is looked up only once inflation finishes,
 * so setAlbum relies on onFinishInflate having run first.
 */
package com.calrato.android.videoslideshow.songselector;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrato.android.videoslideshow.R;

public class UserSongsAlbumTile extends LinearLayout {

    private TextView albumLabel;

    public UserSongsAlbumTile(Context context) {
        super(context);
    }

    public UserSongsAlbumTile(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Runs after the layout's XML children are attached, which is the earliest point the
     * songs_album_label lookup can find its TextView.
     */
    @Override
    public void onFinishInflate() {
        initSubviews(getContext());
    }

    private void initSubviews(Context context)
    {
        albumLabel = (TextView) this.findViewById(R.id.songs_album_label);
    }

    public void setAlbum(String album)
    {
        albumLabel.setText(album);
    }
}
