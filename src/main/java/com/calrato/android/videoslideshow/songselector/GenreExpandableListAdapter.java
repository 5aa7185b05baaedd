package com.calrato.android.videoslideshow.songselector;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.calrato.android.slideshowbackend.model.Genre;
import com.calrato.android.slideshowbackend.model.LibrarySong;
import com.calrato.android.slideshowbackend.model.User;
import com.calrato.android.videoslideshow.R;
import com.calrato.android.videoslideshow.usersongs.UISong;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Expandable list of genres, each opening onto the songs the current user can use. The genre list
 * and song cache are built once by loadSongData, and genres with no songs are dropped there.
 */
public class GenreExpandableListAdapter extends BaseExpandableListAdapter {
	/**
	 * Child count reported for a genre with no songs, so the group still opens onto one
	 * empty-genre tile.
	 */
	private static final int DEFAULT_EMPTY_GENRE_CHILD_COUNT = 1;
	protected static final int UNSELECTED_INDEX = -1;
	/**
	 * Song lists cached per genre, so lookups depend on Genre's equals and hashCode. Filled in
	 * loadSongData and lazily by fetchSongsForGenre.
	 */
	private HashMap <Genre, List<LibrarySong>> genreSongData = null;
	private List<Genre> genreGroups = null;
    protected int selectedItemPosition;
    protected int selectedItemGroup;
	private Context context = null;
    private LayoutInflater inflater = null;
    
    protected UISong currentlyWaitingSong = null;
    protected UISong currentlyPlayingSong = null;
    
	public GenreExpandableListAdapter (Context aContext) {
		// Only the position is reset here. A child index of -1 never matches a real child, so no
		// tile starts selected whatever selectedItemGroup holds.
		selectedItemPosition = UNSELECTED_INDEX;
		context = aContext;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Runs one genre query plus one song query per genre on the constructing thread.
		loadSongData();
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		Genre g = getGenreAtPosition(groupPosition);
		List<LibrarySong> songsForGenre = fetchSongsForGenre(g);
		return songsForGenre == null ? null : songsForGenre.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	/**
	 * Renders one song tile inside a genre grouping when it is opened.
	 * 
	 * @param groupPosition The genre grouping position of this song tile.
	 * @param childPosition The position of this song within the genre grouping.
	 * @param isLastChild Whether this is the last child, not sure why we need this.
	 * @param convertView Passed in to maximize reuse.
	 * @param parent The parent view group that will hold this view.
	 * @return The song tile, or an empty-genre tile if the genre has no songs.
	 */
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		Genre g = getGenreAtPosition(groupPosition);
		List<LibrarySong> songsForGenre = fetchSongsForGenre(g);
		
		View view;

		// An empty genre gets a fresh empty tile each time; convertView is not reused for it.
		if (songsForGenre.size() == 0) {
			view = inflater.inflate(R.layout.choose_song_empty_genre_tile, null);
		} else {
			SongTile v;
			// Only a SongTile is reused, since a recycled view may be an empty-genre tile from
			// another group.
			if (convertView != null && convertView instanceof SongTile) {
				v = (SongTile) convertView;
			} else {
				v = (SongTile) inflater.inflate(R.layout.choose_song_song_tile, null);
			}
			
			// A new UISong is built on every bind, so the waiting and playing checks below rely on
			// UISong.equals, not identity.
			UISong desiredSong = new UISong(songsForGenre.get(childPosition));
			v.setSong(desiredSong, matchesCurrentlySelectedPosition(groupPosition, childPosition));
			
			// 2 = waiting, 1 = playing, 0 = stopped
			if (desiredSong.equals(currentlyWaitingSong)) {
				v.setSongPlayState(SongTile.SONG_PLAY_STATE_WAITING);
			} else if (desiredSong.equals(currentlyPlayingSong)) {
				v.setSongPlayState(SongTile.SONG_PLAY_STATE_PLAYING);
			} else {
				v.setSongPlayState(SongTile.SONG_PLAY_STATE_STOPPED);
			}
			
			// Final copies are needed because the anonymous listener captures them at bind time.
			final Context listContext = parent.getContext();
			final int groupPosFinal = groupPosition;
			final int childPosFinal = childPosition;
			
			v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ANLog.info("SongTile Clicked ... ");
					
					if (v instanceof SongTile) {
						// Tapping the selected tile again deselects it; tapping any other tile
						// selects it and tells the host.
						if (!matchesCurrentlySelectedPosition(groupPosFinal, childPosFinal)) {
							GenreExpandableListAdapter.this.setSelectedItem(groupPosFinal, childPosFinal);
							
							// Notify the editing context.
							if (listContext instanceof SongTile.SongInteractionListener && v instanceof SongTile && ((SongTile)v).getSong() != null) {
								((SongTile.SongInteractionListener)listContext).chooseSong(((SongTile)v).getSong());
							}
						} else {
							GenreExpandableListAdapter.this.setSelectedItem(UNSELECTED_INDEX, UNSELECTED_INDEX);

							// Notify the editing context.
							if (listContext instanceof SongTile.SongInteractionListener) {
								((SongTile.SongInteractionListener)listContext).clearChosenSong();
							}
						}
						
						// If the tapped tile was stopped, whatever is playing is stopped. This
						// requires the list's context to be a ChooseSongActivity.
						if (((SongTile)v).songPlayState == SongTile.SONG_PLAY_STATE_STOPPED) {
							((ChooseSongActivity)listContext).stopPlayingSong();
						}
					}
					// Rebinds every visible tile so the old selection highlight and play state are
					// redrawn.
					GenreExpandableListAdapter.this.notifyDataSetChanged();
					
				}
			});
			
			view = v;
		}		
		return view;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		Genre g = getGenreAtPosition(groupPosition);
		List<LibrarySong> songsForGenre = fetchSongsForGenre(g);
		// A null or empty song list still reports one child, for the empty-genre tile.
		return songsForGenre == null || songsForGenre.size() == 0 ? DEFAULT_EMPTY_GENRE_CHILD_COUNT : songsForGenre.size();
	}

	/**
	 * Get the header of a particular genre grouping
	 * 
	 * @param groupPosition The location of this genre grouping in the series of list headers.
	 */
	@Override
	public Object getGroup(int groupPosition) {
		return genreGroups.get(groupPosition);
	}

	/**
	 * Return the total number of genre groupings.
	 */
	@Override
	public int getGroupCount() {
		return genreGroups.size();
	}

	/**
	 * Simply returns the {@code groupPosition} parameter.
	 */
	@Override
	public long getGroupId(int groupPosition) {
		// Ids are positions, which hasStableIds relies on not changing while the adapter lives.
		return groupPosition;
	}

	/**
	 * Fetches a genre grouping as a view for the fragment; in most cases, tiles will be re-used.
	 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		SongGroupTile v;
		if (convertView != null && convertView instanceof SongGroupTile) {
			v = (SongGroupTile) convertView;
		} else {
			v = (SongGroupTile) inflater.inflate(R.layout.choose_song_group_tile, null);
		}
		
		Genre genre = genreGroups.get(groupPosition);
		if (genre != null) {
			v.setSongGroupName(genre.name);
		}
		
		v.setExpandedState(isExpanded);
		return v;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	/**
	 * Get all the songs available to the current user in a particular genre.
	 * 
	 * @param genre The genre from which to retrieve songs.
	 * @return List of LibrarySong objects available to the current user for that genre;
	 * 	this list may be empty if the user doesn't have any songs in this genre.
	 */
	protected List<LibrarySong> fetchSongsForGenre(Genre genre) {
		List<LibrarySong> currentList;
		// Returns an empty list rather than null when there is no genre or no cache.
		if (genre == null || genreSongData == null) {
			currentList = new ArrayList<LibrarySong>();
		} else {
			currentList = genreSongData.get(genre);
			
			// On a cache miss the query result is stored, including an empty list, so each genre
			// is queried at most once here.
			if (currentList == null) {
				User currUser = ORMHelper.userDao.getCurrentUser();
				currentList = ORMHelper.librarySongDao.allSongsAvailableToUser(currUser, genre);
				genreSongData.put(genre, currentList);
			}

		}
		return currentList;
	}
	
	/**
	 * Sets the currently selected song position.
	 * 
	 * @param groupPosition The position of the genre grouping.
	 * @param childPosition The index of the selected song within the genre; not the overall position.
	 */
	protected void setSelectedItem(int groupPosition, int childPosition) {
		// Any out-of-range pair clears both fields, so passing UNSELECTED_INDEX for both
		// deselects.
		if (groupPosition >= 0 && groupPosition < genreGroups.size() 
				&& childPosition >= 0 && childPosition < fetchSongsForGenre(genreGroups.get(groupPosition)).size() ) {
			selectedItemGroup = groupPosition;
			selectedItemPosition = childPosition;
		} else {
			selectedItemPosition = UNSELECTED_INDEX;
			selectedItemGroup = UNSELECTED_INDEX;
		}
	}
	
	protected boolean matchesCurrentlySelectedPosition(int groupPosition, int childPosition) {
		return selectedItemGroup == groupPosition && selectedItemPosition == childPosition;
	}
	
	protected Genre getGenreAtPosition(int position) {
		return position < 0 || position > genreCount() ? null : genreGroups.get(position);
	}
	
	protected int genreCount() {
		return genreGroups == null ? 0 : genreGroups.size();
	}
	
	public void loadSongData() {
		// Runs only once. Later calls do nothing, even if the first one failed partway.
		if (genreGroups == null) {
			genreGroups = new ArrayList<Genre>();
			try {
				QueryBuilder<Genre, Integer> queryBuilder = ORMHelper.genreDao.queryBuilder();
				// Genre groups appear in ascending name order.
				queryBuilder.orderBy("name", true);
				PreparedQuery<Genre> genreQuery = queryBuilder.prepare();
				
				List<Genre> tempGenreGroups = new ArrayList<Genre>();
				tempGenreGroups.addAll(ORMHelper.genreDao.query(genreQuery));
				
				User currUser = ORMHelper.userDao.getCurrentUser();
				// Stays null if the genre query throws, and fetchSongsForGenre then returns empty
				// lists.
				genreSongData = new HashMap<Genre, List<LibrarySong>>();
				for (Genre genre : tempGenreGroups) {
					if (genre != null) {
						List<LibrarySong> songList = ORMHelper.librarySongDao.allSongsAvailableToUser(currUser, genre);
						// Genres with no songs for this user are left out of the groups entirely.
						if (songList.size() > 0) {
							genreGroups.add(genre);
							genreSongData.put(genre, songList);
						}
					}
				}
			} catch (SQLException e) {
				ANLog.err("Failed to read genres");
				e.printStackTrace();
			}
		}
	}

	public void setSongWaiting(UISong song) {
		// Passing null is the same as clearing.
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
