package com.calrato.android.slideshowbackend.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * This class handles association between MusicLibrary and LibrarySong objects. An entry
 * in this table of the form (musicLibrary, librarySong) indicates that the library
 * (musicLibrary) contains the song (librarySong).
 * 
 */
@DatabaseTable(tableName = "MusicLibraryForLibrarySong")
public class MusicLibraryForLibrarySong {
	public static final String ID_FIELD_NAME = "id";
	/**
	 * The column holds the library's identifier string, because identifier is MusicLibrary's id
	 * field.
	 */
	public static final String MUSIC_LIBRARY_ID_FIELD_NAME = "music_library";
	public static final String LIBRARY_SONG_ID_FIELD_NAME = "library_song";
	
	@DatabaseField(generatedId = true, columnName = ID_FIELD_NAME)
	public int id;
	
	/**
	 * Both sides are required, so a mapping always names one library and one song. Foreign fields
	 * store only the key.
	 */
	@DatabaseField(columnName = MUSIC_LIBRARY_ID_FIELD_NAME, foreign = true, canBeNull = false)
	public MusicLibrary musicLibrary;
	
	@DatabaseField(columnName = LIBRARY_SONG_ID_FIELD_NAME, foreign = true, canBeNull = false)
	public LibrarySong librarySong;
	
	public MusicLibraryForLibrarySong() { }
	
	public MusicLibraryForLibrarySong(MusicLibrary ml, LibrarySong l) {
		this.musicLibrary = ml;
		this.librarySong = l;
	}

}
