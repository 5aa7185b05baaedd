/*
 * Renders the current user's library songs as SongTile rows and tracks one selected row plus the
 * songs currently waiting and playing. refresh fills allSongs from the database, and getCount
 * reads that list rather than ArrayAdapter's own storage. getView sets each tile's selection and
 * play state from these fields and installs a click handler that toggles the selection. That
 * handler notifies the list context when it implements SongTile.SongInteractionListener. The
 * waiting and playing setters do not redraw, so callers must call notifyDataSetChanged.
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

public class AllSongsListAdapter extends ArrayAdapter<LibrarySong> {
	
	public final static int		UNSELECTED_POSITION = -1;
	public final static int		UNSELECTED_SONG_ID = -1;

	protected List<LibrarySong> allSongs = new ArrayList<LibrarySong>();

	protected int				selectedPosition = UNSELECTED_POSITION;
	
	protected UISong			currentlyWaitingSong = null;
	protected UISong			currentlyPlayingSong = null;
	
	public AllSongsListAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		refresh();
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		SongTile v;
		if (convertView != null &&
			convertView instanceof SongTile)
		{
			v = (SongTile) convertView;
		}
		else 
		{
			// Instantiate new view ...
		    LayoutInflater inflater = (LayoutInflater) parent
		            .getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    // A new tile is inflated when there is nothing to recycle or the recycled view is not
		    // a SongTile.
		    v = (SongTile)inflater.inflate(R.layout.choose_song_song_tile, null);
		}
		
		// Set Song Tile Values ...
		UISong desiredSong = new UISong(allSongs.get(position));
		// Waiting is checked before playing, so a song equal to both shows as waiting; matching
		// uses UISong.equals, not the row position.
		v.setSong(desiredSong, (position == selectedPosition));
		
		// Determine what state the related song row has: 2 = waiting, 1 = playing, 0 = idle
		if (desiredSong.equals(currentlyWaitingSong))
		{
			v.setSongPlayState(SongTile.SONG_PLAY_STATE_WAITING);
		}
		else if (desiredSong.equals(currentlyPlayingSong))
		{
			v.setSongPlayState(SongTile.SONG_PLAY_STATE_PLAYING);
		}
		else
		{
			v.setSongPlayState(SongTile.SONG_PLAY_STATE_STOPPED);
		}
		
		v.setClickable(true);
		v.setFocusable(true);
		
		final int itemPosition = position;
		final Context listContext = parent.getContext();
		
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// listContext is the list view's context, not the one passed to the constructor,
				// and the stop-playback cast below needs it to be a ChooseSongActivity.
				ANLog.info("SongTile Clicked ... ");
				if (v instanceof SongTile)
				{
					// Clicking the selected row deselects it, and clicking any other row replaces
					// the selection. Example: with selectedPosition 3, clicking row 3 gives -1 and
					// clearChosenSong, while clicking row 5 gives 5 and chooseSong.
					if (itemPosition != selectedPosition)
					{
						setSelectedItem(itemPosition);
						if (listContext instanceof SongTile.SongInteractionListener)
						{
							((SongTile.SongInteractionListener)listContext).chooseSong(((SongTile)v).getSong());
						}
					}
					else
					{
						setSelectedItem(UNSELECTED_SONG_ID);
						if (listContext instanceof SongTile.SongInteractionListener)
						{
							((SongTile.SongInteractionListener)listContext).clearChosenSong();
						}
					}
					
					// Stop playback when the clicked tile is neither playing nor waiting
					if (((SongTile)v).songPlayState == SongTile.SONG_PLAY_STATE_STOPPED)
					{
						((ChooseSongActivity)listContext).stopPlayingSong();
					}
				}
				
				notifyDataSetChanged();
			}	    		
	    });

		ANLog.info("Selected position: " + selectedPosition + " and position: " + position);
		
		return v;
	}
	
	
	@Override
	public int getCount()
	{
		// A null list counts as empty.
		return allSongs == null ? 0 : allSongs.size(); 
	}
	
	public void refresh()
	{
		// The DAO result replaces the list rather than filling it, and nothing is redrawn until
		// notifyDataSetChanged is called.
		allSongs.clear();
		User currUser = ORMHelper.userDao.getCurrentUser();
		allSongs = ORMHelper.librarySongDao.allSongsAvailableToUser(currUser);
	}
	
	public void setSelectedItem(int position)
	{
		// Any negative position, including UNSELECTED_SONG_ID, becomes UNSELECTED_POSITION.
		if (position >= 0)
		{
			selectedPosition = position;
		}
		else
		{
			selectedPosition = UNSELECTED_POSITION;
		}
		notifyDataSetChanged();
	}
	
	
	public void setSongWaiting(UISong song)
	{
		// A null song clears the field, so passing null here does the same as clearSongWaiting;
		// setSongPlaying handles null the same way.
		if (song == null)
			clearSongWaiting();
		else
			currentlyWaitingSong = song;
	}
	
	public void clearSongWaiting()
	{
		currentlyWaitingSong = null;
	}
	
	public void setSongPlaying(UISong song)
	{
		if (song == null)
			clearSongPlaying();
		else
			currentlyPlayingSong = song;
	}
	
	public void clearSongPlaying()
	{
		currentlyPlayingSong = null;
	}
}
