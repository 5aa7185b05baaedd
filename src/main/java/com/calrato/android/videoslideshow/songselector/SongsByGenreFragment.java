/*
 * Shows songs grouped by genre in an expandable list and mirrors selection and playback events
 * into that list's adapter. The adapter is built once in onCreate and attached to the list each
 * time onCreateView runs. Each play-state method records a song or clears it on the adapter, then
 * calls notifyDataSetChanged so rows rebuild, then invalidates the list. Every method but
 * clearSelectedSong reads genreList without a null check, so it needs onCreateView to have run
 * first.
 */
package com.calrato.android.videoslideshow.songselector;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.calrato.android.videoslideshow.R;
import com.calrato.android.videoslideshow.usersongs.UISong;

public class SongsByGenreFragment extends Fragment implements SongDisplayEventsListener {
	protected ExpandableListView genreList = null;
	protected GenreExpandableListAdapter adapter = null;
	
	/*************
	 * Overrides *
	 *************/

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The adapter gets the activity's base context rather than the fragment, and is kept in a
		// field so later views reuse it.
		adapter = new GenreExpandableListAdapter(this.getActivity().getBaseContext());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		//Inflate layout
		View view = inflater.inflate(R.layout.choose_song_by_genre_fragment, container, false);

		//Get genre list view 
		genreList = (ExpandableListView) view.findViewById(R.id.genre_list);
		// The field adapter is attached here, so play and selection state already held by it shows
		// in the new list.
		genreList.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		
		//Force view to be re-drawn
		genreList.invalidate();
		
		return view;
	}
	
	
	/*******************************
	 * Song Display Events Methods *
	 *******************************/
	
	public void clearSelectedSong() {
		//Clear selected song on the adapter if it exists
		if (genreList != null && genreList.getAdapter() != null) {
			((GenreExpandableListAdapter) genreList.getExpandableListAdapter()).setSelectedItem(GenreExpandableListAdapter.UNSELECTED_INDEX, GenreExpandableListAdapter.UNSELECTED_INDEX);
		}
	}

	public void startedWaitingSong(UISong song) {
		// The local variable shadows the field; it is read back from the list, which holds the
		// same adapter set in onCreateView.
		GenreExpandableListAdapter adapter = ((GenreExpandableListAdapter) genreList.getExpandableListAdapter());
		adapter.setSongWaiting(song);
		adapter.notifyDataSetChanged();
		
		//Force view to be re-drawn
		genreList.invalidate();
	}

	public void stoppedWaitingSong() {
		// A stopped wait clears only the waiting song; any playing song stays marked.
		GenreExpandableListAdapter adapter = ((GenreExpandableListAdapter) genreList.getExpandableListAdapter());
		adapter.clearSongWaiting();
		adapter.notifyDataSetChanged();
		
		//Force view to be re-drawn
		genreList.invalidate();
	}

	public void startedPlayingSong(UISong song) {
		GenreExpandableListAdapter adapter = ((GenreExpandableListAdapter) genreList.getExpandableListAdapter());
		adapter.setSongPlaying(song);
		adapter.notifyDataSetChanged();
		
		//Force view to be re-drawn
		genreList.invalidate();
	}

	public void stoppedPlayingSong() {
		// Clears only the playing song; a waiting song stays marked until stoppedWaitingSong runs.
		GenreExpandableListAdapter adapter = (GenreExpandableListAdapter) genreList.getExpandableListAdapter();
		adapter.clearSongPlaying();
		adapter.notifyDataSetChanged();
		
		//Force view to be re-drawn
		genreList.invalidate();
	}
}
