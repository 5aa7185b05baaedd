package com.calrato.android.slideshowbackend.model;

import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

/**
 * A simple class that represents a genre-song relationship to ORM Lite.
 */
@DatabaseTable(tableName = "GenreForSong")
public class GenreForSong
{
    /**
     * The internal id of the local db row for this object.
     */
    @DatabaseField(generatedId = true)
    public int id;

    /**
     * Field that contains song id.
     */
    public static final String LIBRARY_SONG_ID = "library_song_id";
    /**
     * A foreign field stores only the related row's id. A loaded object has just its id set until
     * it is refreshed.
     */
    @DatabaseField(columnName = LIBRARY_SONG_ID, foreign = true)
    private LibrarySong librarySong;

    /**
     * Field that contains genre id.
     */
    public static final String GENRE_ID_FIELD_NAME = "genre_id";
    @DatabaseField(columnName = GENRE_ID_FIELD_NAME, foreign = true)
    private Genre genre;

    /**
     * The 0-arg constructor required by ORM Lite.
     */
    public GenreForSong()
    {
    }

    /**
     * Construct a genre-for-song object, presumably to be added to the db using the dao.
     */
    public GenreForSong(Genre genre, LibrarySong librarySong)
    {
        this.genre = genre;
        this.librarySong = librarySong;
    }

    /**
     * Get the genre object for a genre-to-song relation.
     */
    public Genre getGenre()
    {
        // A null name is taken to mean the genre holds only its id, so a refresh fills in the
        // rest. A refresh error is only logged and the partial object is still returned.
        if (null == genre || null == genre.name)
        {
            try
            {
                ORMHelper.genreDao.refresh(genre);
            }
            catch (SQLException e)
            {
                ANLog.err("Song's genre could not be determined");
            }
        }
        return genre;
    }

    /**
     * Set the genre object for a genre-to-song relation.
     */
    public void setGenre(Genre genre)
    {
        this.genre = genre;
    }

    /**
     * Get the Song object for this song-to-genre relation.
     */
    public LibrarySong getSong()
    {
        // A null title is taken to mean the song holds only its id. A failed refresh is logged and
        // the partial object is still returned.
        if (null == librarySong || null == librarySong.title)
        {
            try
            {
                ORMHelper.librarySongDao.refresh(librarySong);
            }
            catch (SQLException e)
            {
                ANLog.err("Song for genre could not be determined");
            }
        }
        return librarySong;
    }

    /**
     * Set the song object for a song-to-genre relationship.
     */
    public void setSong(LibrarySong librarySong)
    {
        this.librarySong = librarySong;
    }
}
