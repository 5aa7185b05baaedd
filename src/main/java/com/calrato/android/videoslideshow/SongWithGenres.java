package com.calrato.android.videoslideshow;

import com.calrato.android.slideshowbackend.model.Genre;
import com.calrato.android.slideshowbackend.model.Song;

import java.util.ArrayList;

// Pairs a song with the genres it belongs to
public class SongWithGenres {
	public Song song;
	public ArrayList<Genre> genres;
	
	/**
	 * Stores the genres list as passed, without copying it. Both fields stay publicly mutable.
	 */
	public SongWithGenres(Song song, ArrayList<Genre> genres) {
		this.song = song;
		this.genres = genres;
	}
}
