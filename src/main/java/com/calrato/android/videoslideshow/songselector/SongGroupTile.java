package com.calrato.android.videoslideshow.songselector;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrato.android.videoslideshow.R;

/**
 * Represents a tile which organizes songs into groups on {@link SongsByGenreFragment}
 * 
 * This class handles the rendering of song group headers that expand/contract.
 */

public class SongGroupTile extends FrameLayout {

	/**
	 * Layout-inflation constructor. Child views are found by id from the inflated layout.
	 */
	public SongGroupTile(Context context, AttributeSet attr) {
		super(context, attr);
	}

	public void setSongGroupName(String name) {
		// A null or blank name leaves the current title text unchanged.
		if (name != null && !name.trim().equals("")) {
			TextView songGroupTitleView = (TextView) findViewById(R.id.song_group_title);
			songGroupTitleView.setText(name);
		}
	}

	public void setExpandedState(boolean isExpanded) {
		ImageView expandIcon = (ImageView) findViewById(R.id.song_group_expand_state_view);
		// A layout without the arrow view is skipped silently.
		if (expandIcon != null) {
			if (isExpanded) {
				expandIcon.setImageResource(R.drawable.choose_song_arrow_down);
			} else {
				expandIcon.setImageResource(R.drawable.choose_song_arrow_right);
			}
		}
	}
}
