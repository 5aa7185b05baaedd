package com.calrato.android.slideshowbackend.model;

import com.calrato.android.slideshowbackend.ORMHelper;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * DAO for the join table linking genres and library songs.
 */
public class GenreForSongDao extends BaseDaoImpl<GenreForSong, Integer>
{
    /**
     * Prepared query for the songs of a particular genre.
     */
    private PreparedQuery<LibrarySong> songsForGenre = null;

    public GenreForSongDao(ConnectionSource connectionSource) throws SQLException
    {
        super(connectionSource, GenreForSong.class);
    }

    /**
     * Does an association genre to song exist in the local library already?
     */
    public boolean genreForSongExists(Genre genre, LibrarySong song) throws SQLException
    {
        boolean exists = false;

        QueryBuilder<GenreForSong, Integer> queryBuilder = this.queryBuilder();
        SelectArg genreSelectArg = new SelectArg();
        SelectArg songSelectArg = new SelectArg();
        // Both the genre and the song must be non-null and already stored, since their ids are
        // bound here.
        queryBuilder.where().eq(GenreForSong.GENRE_ID_FIELD_NAME, genreSelectArg).and().eq(GenreForSong.LIBRARY_SONG_ID, songSelectArg);
        queryBuilder.setCountOf(true);
        PreparedQuery<GenreForSong> genresForSongQuery = queryBuilder.prepare();
        genreSelectArg.setValue(genre.id);
        songSelectArg.setValue(song.id);

        // Any positive count means true, so duplicate join rows still report that the link exists.
        if (this.countOf(genresForSongQuery) >= 1)
        {
            exists = true;
        }

        return exists;
    }

    /**
     * Fetches all the genres for a particular song and returns an ArrayList of Genre objects.
     *
     * @param song the LibrarySong object we care about for the query.
     * @return ArrayList of the Genre objects associated with the song.
     * @throws java.sql.SQLException
     */
    public static ArrayList<Genre> genresForSong(LibrarySong song) throws SQLException
    {
        ArrayList<Genre> genres = new ArrayList<Genre>();

        // Static, so it uses ORMHelper.genreForSongDao rather than a receiver.
        QueryBuilder<GenreForSong, Integer> queryBuilder = ORMHelper.genreForSongDao.queryBuilder();
        SelectArg songSelectArg = new SelectArg();
        queryBuilder.where().eq(GenreForSong.LIBRARY_SONG_ID, songSelectArg);
        PreparedQuery<GenreForSong> genresForSongQuery = queryBuilder.prepare();
        songSelectArg.setValue(song.id);
        List<GenreForSong> genresForSongList = ORMHelper.genreForSongDao.query(genresForSongQuery);
        for (GenreForSong genreForSong : genresForSongList)
        {
            // getGenre may refresh each genre, which can mean one extra query per row.
            genres.add(genreForSong.getGenre());
        }

        return genres;
    }
}
