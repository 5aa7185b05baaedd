/*
 * Shows the songs available to the current user in a list and mirrors the song-choosing activity's
 * wait and play state in it. onCreateView inflates the layout and attaches an AllSongsListAdapter,
 * then onActivityCreated adds an item click listener. The SongDisplayEventsListener methods push
 * state into the adapter and redraw. Every listener method except clearSelectedSong expects
 * onCreateView to have run, since each uses allSongsList and its adapter without a null check.
 */
package com.calrato.android.videoslideshow.songselector;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calrato.android.ANLog;
import com.calrato.android.videoslideshow.R;
import com.calrato.android.videoslideshow.usersongs.UISong;

public class AllSongsFragment extends Fragment implements SongDisplayEventsListener
{
	protected ListView allSongsList = null;
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                    Bundle savedInstanceState) {

            // Inflate the layout for this fragment
            View view =  inflater.inflate(R.layout.choose_song_all_songs_fragment, container, false);
            
			allSongsList = (ListView)view.findViewById(R.id.all_songs_list);
        	// The adapter already loads songs in its constructor, so the refresh call below
        	// queries the database again before the adapter is attached.
        	AllSongsListAdapter adapter = new AllSongsListAdapter(getActivity().getBaseContext(), R.layout.choose_song_song_tile);
        	
            adapter.refresh();
            
			allSongsList.setClickable(true);
			allSongsList.setAdapter(adapter);
			allSongsList.invalidate();
	
			return view;
    }    
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
        allSongsList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
            {
                    ANLog.info("--> onItemClick listener...");
                    // The cast requires the hosting activity to be a ChooseSongActivity, and any
                    // item click stops the current playback.
                    ChooseSongActivity activity = (ChooseSongActivity)getActivity();
                    activity.stopPlayingSong();
            }
        });
	}
	
	/****************************************************************
	 **
	 **			SongDisplayEventsListener Interface 
	 **
	 ***************************************************************/
		
	@Override public void clearSelectedSong()
	{
		// Does nothing when the list or its adapter has not been created yet.
		if ((allSongsList != null) &&
			(allSongsList.getAdapter() != null))
		{
			((AllSongsListAdapter)allSongsList.getAdapter()).setSelectedItem(AllSongsListAdapter.UNSELECTED_POSITION);
		}
	}
	
	@Override public void startedWaitingSong(UISong song)
	{
		// Each state change updates the adapter first, then notifyDataSetChanged makes getView run
		// again so tiles pick up the new waiting or playing song.
		AllSongsListAdapter adapter = (AllSongsListAdapter)allSongsList.getAdapter();
		adapter.setSongWaiting(song);
		adapter.notifyDataSetChanged();
		allSongsList.invalidate();
	}
	
	@Override public void stoppedWaitingSong()
	{
		AllSongsListAdapter adapter = (AllSongsListAdapter)allSongsList.getAdapter();
		adapter.clearSongWaiting();
		adapter.notifyDataSetChanged();
		allSongsList.invalidate();		
	}
	
	@Override public void startedPlayingSong(UISong song)
	{
		AllSongsListAdapter adapter = (AllSongsListAdapter)allSongsList.getAdapter();
		adapter.setSongPlaying(song);
		adapter.notifyDataSetChanged();
		allSongsList.invalidate();		
	}
	
	@Override public void stoppedPlayingSong()
	{
		AllSongsListAdapter adapter = (AllSongsListAdapter)allSongsList.getAdapter();
		adapter.clearSongPlaying();
		adapter.notifyDataSetChanged();
		allSongsList.invalidate();		
	}
}
