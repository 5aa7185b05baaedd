/*
 * Supplies SongTile rows for the current user's top songs, loaded through ORMHelper, and holds the
 * list's selected row plus which song is waiting to play or playing. Rows come from top10Songs
 * rather than ArrayAdapter's own storage, so getCount is overridden to report that list's size.
 * getView derives each tile's play state from the two held songs, and a tile click toggles
 * selection and reports chooseSong or clearChosenSong to the list's context when it implements
 * SongTile.SongInteractionListener.
 */
package com.calrato.android.videoslideshow.songselector;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.calrato.android.slideshowbackend.model.LibrarySong;
import com.calrato.android.slideshowbackend.model.User;
import com.calrato.android.videoslideshow.R;
import com.calrato.android.videoslideshow.usersongs.UISong;

import java.util.ArrayList;
import java.util.List;

public class Top10SongsListAdapter extends ArrayAdapter<LibrarySong> {
	public static final int UNSELECTED_POSITION = -1;
	public static final int UNSELECTED_SONG_ID = -1; 
	
	/**
	 * refresh replaces this reference with the DAO's result instead of filling it.
	 */
	protected List<LibrarySong> top10Songs = new ArrayList<LibrarySong>();
	protected int selectedPosition = UNSELECTED_POSITION;
	protected UISong currentlyWaitingSong = null;
	protected UISong currentlyPlayingSong = null;

	public Top10SongsListAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);

		refresh();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final SongTile v;
		
		//Inflate a song tile if necessary
		if (convertView != null && convertView instanceof SongTile) {
			v = (SongTile) convertView;
		} // if 
		else {
			// Get a new instance of the song tile
			LayoutInflater vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The layout's root must be a SongTile, or this cast throws.
			v = (SongTile) vi.inflate(R.layout.choose_song_song_tile, null);
		} // else

		// A new UISong is made per call, so the matches below depend on equals, not identity.
		final UISong desiredSong = new UISong(top10Songs.get(position));

		//Populate the song tile 
		v.setSong(desiredSong, (position == selectedPosition));
		
		// If a song is waiting or currently playing
		if (desiredSong.equals(currentlyWaitingSong)) {
			// Waiting is checked first, so a song held as both waiting and playing shows the
			// spinner.
			v.setSongPlayState(SongTile.SONG_PLAY_STATE_WAITING);
		} // if
		else if (desiredSong.equals(currentlyPlayingSong)) {
			v.setSongPlayState(SongTile.SONG_PLAY_STATE_PLAYING);
		} // else if
		else { 
			v.setSongPlayState(SongTile.SONG_PLAY_STATE_STOPPED);
 		} // else

		v.setClickable(true);
		v.setFocusable(true);
		
		final int itemPosition = position;
		// The list's context, not the adapter's, is checked for the listener, so events reach
		// whatever owns the list.
		final Context listContext = parent.getContext();

		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ANLog.info("SongTile Clicked ... ");

				if (v instanceof SongTile) {
					// Clicking the row that is already selected deselects it; any other row
					// becomes the single selection.
					if (!(itemPosition == selectedPosition)) {
						setSelectedItem(itemPosition);

						if (listContext instanceof SongTile.SongInteractionListener) {
							((SongTile.SongInteractionListener) listContext).chooseSong(((SongTile)v).getSong());
						}
					} 
					else {
						setSelectedItem(UNSELECTED_POSITION);

						if (listContext instanceof SongTile.SongInteractionListener) {
							((SongTile.SongInteractionListener) listContext).clearChosenSong();
						}
					}
					
					//Stop the currently playing song
					if (((SongTile) v).songPlayState == SongTile.SONG_PLAY_STATE_STOPPED)
					{
						((ChooseSongActivity) listContext).stopPlayingSong();
					}
				}

				// Rebuilds rows so the selected overlay moves to the clicked tile.
				notifyDataSetChanged();
			}
		});

		ANLog.info("Selected position: " + this.selectedPosition + " and position: " + position);

		return v;
	}
	
	@Override
	public int getCount() {
		// A null list is treated as empty, giving zero rows.
		return (top10Songs == null ? 0 : top10Songs.size());
	}
	
	/**
	 * Refreshes the data which is used
	 */
	public void refresh() {	
		top10Songs.clear();
		User currUser = ORMHelper.userDao.getCurrentUser();
		top10Songs = ORMHelper.librarySongDao.top10Songs(currUser);
	}

	public void setSelectedItem(int position) {
		// Any negative position, for example -5, is stored as UNSELECTED_POSITION, -1, and matches
		// no row.
		if (position >= 0) { 
			selectedPosition = position;
		} // if
		else {
			selectedPosition = UNSELECTED_POSITION;
		} // else

		notifyDataSetChanged();
	}
	
	/**
	 * Neither setter calls notifyDataSetChanged; callers do it, as the fragments do after each
	 * change.
	 */
	public void setSongWaiting(UISong song) {
		//Clear song waiting by setting to null
		if (song == null) {
			clearSongWaiting();
		} // if
		else {
			currentlyWaitingSong = song;
		} // else
	}

	public void clearSongWaiting() {
		currentlyWaitingSong = null;
	}
	
	public void setSongPlaying(UISong song) {
		//Clear song playing by setting to null
		if (song == null) {
			clearSongPlaying();
		} // if
		else {
			currentlyPlayingSong = song;
		} // else
	}

	public void clearSongPlaying() {
		currentlyPlayingSong = null;
	}
}
