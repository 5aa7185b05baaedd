package com.calrato.android.videoslideshow.songselector;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.calrato.android.videoslideshow.R;
import com.calrato.android.videoslideshow.usersongs.UISong;

/**
 * Shows the current user's top ten library songs and relays playback and selection events to its
 * list adapter.
 */
public class Top10SongsFragment extends Fragment implements SongDisplayEventsListener {
	protected ListView top10SongsList = null;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		//Inflate layout
		View view = inflater.inflate(R.layout.choose_song_top_10_songs_fragment, container, false);
		
		//Get top 10 songs list view 
		top10SongsList = (ListView) view.findViewById(R.id.top_10_songs_list);
		
		//Set adapter on the list
		Top10SongsListAdapter adapter = new Top10SongsListAdapter(this.getActivity().getBaseContext(), R.layout.choose_song_song_tile);
		// The constructor already loads the list; this loads it again from the DAO.
		adapter.refresh();
		
		
		top10SongsList.setClickable(true);
		// A new adapter is built each time the view is created. Selection, waiting and playing
		// markers therefore start empty after the view is recreated.
		top10SongsList.setAdapter(adapter);
		
		top10SongsList.invalidate();
		
		return view;
	}

	/*******************************
	 * Song Display Events Methods *
	 *******************************/
	
	public void clearSelectedSong() {
		//Clear selected song on the adapter if it exists
		if (top10SongsList != null && top10SongsList.getAdapter() != null) {
			((Top10SongsListAdapter) top10SongsList.getAdapter()).setSelectedItem(Top10SongsListAdapter.UNSELECTED_POSITION);
		}
	}
	
	/**
	 * Requires onCreateView to have run; top10SongsList is not null-checked here or in the other
	 * event methods below.
	 */
	public void startedWaitingSong(UISong song) {
		//Set currently waiting song on the adapter
		Top10SongsListAdapter adapter = ((Top10SongsListAdapter) top10SongsList.getAdapter());
		adapter.setSongWaiting(song);
		adapter.notifyDataSetChanged();
		
		//Force view to be re-drawn
		top10SongsList.invalidate();
	}
	
	public void stoppedWaitingSong() {
		//Clear currently waiting song on the adapter
		Top10SongsListAdapter adapter = ((Top10SongsListAdapter) top10SongsList.getAdapter());
		adapter.clearSongWaiting();
		adapter.notifyDataSetChanged();
		
		//Force view to be re-drawn
		top10SongsList.invalidate();
	}
	
	public void startedPlayingSong(UISong song) {
		//Set currently playing song on the adapter
		Top10SongsListAdapter adapter = ((Top10SongsListAdapter) top10SongsList.getAdapter());
		adapter.setSongPlaying(song);
		adapter.notifyDataSetChanged();
		
		//Force view to be re-drawn
		top10SongsList.invalidate();
	}
	
	public void stoppedPlayingSong() {
		//Clear currently playing song on the adapter
		Top10SongsListAdapter adapter = ((Top10SongsListAdapter) top10SongsList.getAdapter());
		adapter.clearSongPlaying();
		adapter.notifyDataSetChanged();
		
		//Force view to be re-drawn
		top10SongsList.invalidate();
	}
}
