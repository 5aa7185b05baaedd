/*
 * Supplies the rows of the song search list from its own list of matches for the current user, not
 * from ArrayAdapter's internal storage, which is why getCount is overridden. refresh replaces that
 * list with the result of a database search, and getView binds a SongTile for each row,
 * highlighting the selected position and showing the waiting, playing or stopped state from the
 * two marked songs. Clicking a row toggles the selection, tells the hosting context which song was
 * chosen or cleared, and may stop playback.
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

public class SearchSongsListAdapter extends ArrayAdapter<LibrarySong> {
    public static final int UNSELECTED_POSITION = -1;
    public static final int UNSELECTED_SONG_ID = -1;
    public static final String NO_SEARCH_TEXT = "";
	
    /**
     * Replaced by each non-empty refresh; getCount and getView both read from it.
     */
    protected List<LibrarySong> songsForSearch = new ArrayList<LibrarySong>();
    /**
     * A row index in the current results, or UNSELECTED_POSITION, rather than a song id.
     */
    protected int selectedPosition = UNSELECTED_POSITION;
    protected UISong currentlyWaitingSong = null;
    protected UISong currentlyPlayingSong = null;
    protected String searchText = "";
    
    public SearchSongsListAdapter(Context context, int textViewResourceId) {
    	super(context, textViewResourceId);
    	refresh(NO_SEARCH_TEXT);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
		SongTile v;
		// A recycled SongTile is reused; anything else is inflated anew.
		if (convertView != null && convertView instanceof SongTile) {
			v = (SongTile) convertView;
		} else {
			LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = (SongTile) inflater.inflate(R.layout.choose_song_song_tile, null);
		}

		// Captured for the click listener, which compares it with selectedPosition as it stands at
		// click time.
		final int itemPosition = position;
		
		UISong desiredSong = new UISong(songsForSearch.get(position));
		v.setSong(desiredSong, position == selectedPosition);
		
		// 2 = waiting, 1 = playing, 0 = stopped
		if (desiredSong.equals(currentlyWaitingSong)) {
			v.setSongPlayState(SongTile.SONG_PLAY_STATE_WAITING);
		} else if (desiredSong.equals(currentlyPlayingSong)) {
			v.setSongPlayState(SongTile.SONG_PLAY_STATE_PLAYING);
		} else {
			v.setSongPlayState(SongTile.SONG_PLAY_STATE_STOPPED);
		}
		
		v.setClickable(true);
		v.setFocusable(true);

		final Context listContext = parent.getContext();
		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ANLog.info("SongTile Clicked ... ");
				if (v instanceof SongTile) {
					// Clicking an unselected row selects it and reports the tile's song as chosen;
					// clicking the selected row clears the selection and the chosen song.
					if (itemPosition != selectedPosition) {
						SearchSongsListAdapter.this.setSelectedItem(itemPosition);
						
						// Notify the editing context.
						if (listContext instanceof SongTile.SongInteractionListener) {
							((SongTile.SongInteractionListener)listContext).chooseSong(((SongTile)v).getSong());
						}
					} else {
						SearchSongsListAdapter.this.setSelectedItem(UNSELECTED_POSITION);
						
						// Notify the editing context.
						if (listContext instanceof SongTile.SongInteractionListener) {
							((SongTile.SongInteractionListener)listContext).clearChosenSong();
						}
					}
					// The state checked is the one set when the tile was bound, so a tile that was
					// neither waiting nor playing asks the activity to stop any current playback.
					if (((SongTile)v).songPlayState == SongTile.SONG_PLAY_STATE_STOPPED) {
						((ChooseSongActivity)listContext).stopPlayingSong();
					}
				}
				SearchSongsListAdapter.this.notifyDataSetChanged();
				
			}
		});

		ANLog.info("Selected position: " + selectedPosition + " and position: " + position);
		return v;
    }

    @Override
    public int getCount() {
    	return songsForSearch == null ? 0 : songsForSearch.size();
    }
    
    public boolean isEmptySearch(String searchText) {
    	// Null, empty and whitespace-only text all count as no search.
    	return searchText == null || searchText.trim().equals("") || searchText.trim().equals(NO_SEARCH_TEXT);
    }
    
    public void refresh(String aSearchText) {
    	// Cleared first, so an empty search yields no rows.
    	songsForSearch.clear();
    	if (!isEmptySearch(aSearchText)) {
    		// The text is kept untrimmed and passed to the query as typed.
    		searchText = aSearchText;
    		User currUser = ORMHelper.userDao.getCurrentUser();
    		try {
    			songsForSearch = ORMHelper.librarySongDao.allAvailableSongsWithSearchTerm(currUser, searchText);
    		} catch (ORMHelper.DatabaseException e) {
    			ANLog.warn("Exception when searching for songs: " + e.getLocalizedMessage());
    			// A database error is logged and answered with an empty list instead of being
    			// thrown.
    			songsForSearch = new ArrayList<LibrarySong>();
    		}
    		ANLog.info("---------> Here are the songs for search: " + songsForSearch);
    	} else {
    		searchText = NO_SEARCH_TEXT;
    	}
    }
    
	public void setSelectedItem(int position) {
		// Any negative position becomes UNSELECTED_POSITION; a redraw is requested either way.
		if (position >= 0 ) {
			selectedPosition = position;
		} else {
			selectedPosition = UNSELECTED_POSITION;
		}
		notifyDataSetChanged();
	}

	/**
	 * A null song clears the waiting mark instead of being stored.
	 */
	public void setSongWaiting(UISong song) {
		if (song == null) {
			clearSongWaiting();
		} else {
			currentlyWaitingSong = song;
		}
	}

	public void clearSongWaiting() {
		currentlyWaitingSong = null;
	}

	public void setSongPlaying(UISong song) {
		if (song == null) {
			clearSongPlaying();
		} else {
			currentlyPlayingSong = song;
		}
	}
	
	public void clearSongPlaying() {
		currentlyPlayingSong = null;
	}
}
