/*
 * Shows a search box and a list of library songs that match the typed text, and mirrors song
 * loading and playback state onto that list. A search starts from the submit button or from the
 * keyboard's action key, and both go through userWantsToSearchForSong, which refreshes the
 * SearchSongsListAdapter set up in onCreateView. The waiting and playing callbacks from
 * SongDisplayEventsListener push the song into that adapter and redraw, so they depend on
 * onCreateView having run first.
 */
package com.calrato.android.videoslideshow.songselector;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calrato.android.ANLog;
import com.calrato.android.videoslideshow.R;
import com.calrato.android.videoslideshow.usersongs.UISong;

public class SearchSongsFragment extends Fragment implements SongDisplayEventsListener {
	/**
	 * Set in onCreateView; the search and state methods all reach their adapter through it.
	 */
	protected ListView searchSongsList = null;

	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.choose_song_search_fragment, container, false);
        
        ImageButton searchButton = (ImageButton)view.findViewById(R.id.search_songs_submit_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				userWantsToSearchForSong();				
			}
		});
        
        searchSongsList = (ListView)view.findViewById(R.id.search_songs_list);
        SearchSongsListAdapter adapter = new SearchSongsListAdapter(getActivity().getBaseContext(), R.layout.choose_song_song_tile);
        // Empty text leaves the list empty, so the tab opens with no results until a search runs.
        adapter.refresh(""); // Make it initial request an empty list
        
        searchSongsList.setClickable(true);
        searchSongsList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        searchSongsList.invalidate();
        return view;
    }
    
    /**
     * Hides the keyboard and refreshes the list with the songs matching the entered search text.
     */
    public void userWantsToSearchForSong() {
		// Keyboard hiding is skipped when the fragment has no view yet, since the window token
		// comes from that view.
		if (getView() != null) {
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);			
		}
		
		// The input is looked up through the activity rather than through this fragment's view.
		EditText searchInput = (EditText)getActivity().findViewById(R.id.search_songs_input);
		String searchString = searchInput.getText().toString();

		// Whitespace-only text becomes empty, which the adapter treats as no search and answers
		// with an empty list.
		if (searchString == null || searchString.trim().equals("")) {
			searchString = "";
		}

		if (searchSongsList != null && searchSongsList.getAdapter() != null) {
			SearchSongsListAdapter adapter = (SearchSongsListAdapter)searchSongsList.getAdapter();
			adapter.refresh(searchString);
			// Zero results, including those from a blank search, show a toast near the top and
			// bring the keyboard back so the user can type again.
			if (adapter.getCount() == 0) {
				Toast noResultsToast = Toast.makeText(getActivity(), "No songs found", Toast.LENGTH_SHORT);
				noResultsToast.setGravity(Gravity.TOP, 0, 180);
				noResultsToast.show();
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(searchInput, 0);
			}
			adapter.notifyDataSetChanged();
			searchSongsList.invalidate();
		}
    }
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		ANLog.info("Just created song search fragment!!");
		super.onViewCreated(view, savedInstanceState);
		
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		
		EditText editText = (EditText)view.findViewById(R.id.search_songs_input);
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = true;
				// A key event on its down stroke, such as Enter, starts a search; otherwise the
				// IME action decides: Next is consumed without searching, Done searches, and
				// anything else returns false for default handling.
				if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
					SearchSongsFragment.this.userWantsToSearchForSong();
				} else if (actionId == EditorInfo.IME_ACTION_NEXT) {
					// Consumed without starting a search.
				} else if (actionId == EditorInfo.IME_ACTION_DONE) {
					SearchSongsFragment.this.userWantsToSearchForSong();
				} else {
					handled = false;
				}
				return handled;
			}			
		});
	}

	/**
	 * Does nothing if the list or its adapter has not been set up yet.
	 */
	public void clearSelectedSong() {
		if (searchSongsList != null && searchSongsList.getAdapter() != null) {
			((SearchSongsListAdapter)searchSongsList.getAdapter()).setSelectedItem(SearchSongsListAdapter.UNSELECTED_POSITION);
		}
	}

	/**
	 * Marks the song as loading; notifying and invalidating makes the visible tiles redraw in the
	 * waiting state.
	 */
	public void startedWaitingSong(UISong song) {
		// start loading song
		SearchSongsListAdapter adapter = (SearchSongsListAdapter) searchSongsList.getAdapter();
		adapter.setSongWaiting(song);
		adapter.notifyDataSetChanged();
        searchSongsList.invalidate();
	}
	
	/**
	 * Clears only the loading mark; a song that goes on to play is marked separately through
	 * startedPlayingSong.
	 */
	public void stoppedWaitingSong() {
		// this is indication the song finished loading
		SearchSongsListAdapter adapter = (SearchSongsListAdapter) searchSongsList.getAdapter();
		adapter.clearSongWaiting();
		adapter.notifyDataSetChanged();
        searchSongsList.invalidate();
	}

	/**
	 * The adapter checks waiting before playing, so a song that is still marked waiting keeps
	 * showing as waiting.
	 */
	public void startedPlayingSong(UISong song) {
		SearchSongsListAdapter adapter = (SearchSongsListAdapter) searchSongsList.getAdapter();
		adapter.setSongPlaying(song);
		adapter.notifyDataSetChanged();
        searchSongsList.invalidate();
	}

	/**
	 * The tile returns to the stopped state unless the same song is still marked waiting.
	 */
	public void stoppedPlayingSong() {
		SearchSongsListAdapter adapter = (SearchSongsListAdapter) searchSongsList.getAdapter();
		adapter.clearSongPlaying();
		adapter.notifyDataSetChanged();
        searchSongsList.invalidate();
	}
}
