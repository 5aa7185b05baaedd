package com.calrato.android.slideshowbackend.model;

import android.text.TextUtils;

import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Its lookup helpers are static and go through ORMHelper.genreDao rather than the receiver.
 */
public class GenreDao extends BaseDaoImpl<Genre, Integer>
{
    public GenreDao(ConnectionSource connectionSource) throws SQLException
    {
        super(connectionSource, Genre.class);
    }

    /**
     * Gets the passed genre name's equivalent Genre object, or creates it if one doesn't exist.
     * Add the genre to the database if it doesn't exist there.
     *
     * @param genreName the name of the genre, as provided by the API.
     * @return a Genre object corresponding to the provided genre name, or null if the name is empty.
     * @throws SQLException
     */
    public static Genre getOrAddGenre(String genreName) throws SQLException
    {
        Genre genre = null;

        // A null or empty name returns null without touching the database.
        if (! TextUtils.isEmpty(genreName))
        {
            // The lookup and the create are separate statements, so two callers can each insert
            // the same name. getGenreByName copes with that by taking the first row.
            genre = getGenreByName(genreName);

            if (null == genre)
            {
                genre = new Genre(genreName);
                ORMHelper.genreDao.create(genre);
            }
        }

        return genre;
    }

    /**
     * Find a genre row in the Genre table that has the given string as its name,
     * and return a Genre object loaded from that row.
     *
     * @param genreName the string name of the genre to look up.
     * @return a Genre object with the given name, or null if one doesn't exist in the db.
     */
    public static Genre getGenreByName(String genreName)
    {
        Genre genre = null;
        ArrayList<Genre> genres = new ArrayList<Genre>();

        QueryBuilder<Genre, Integer> queryBuilder = ORMHelper.genreDao.queryBuilder();
        SelectArg nameSelectArg = new SelectArg();

        try
        {
            queryBuilder.where().eq("name", nameSelectArg);
            PreparedQuery<Genre> genreQuery = queryBuilder.prepare();
            nameSelectArg.setValue(genreName);
            genres.addAll(ORMHelper.genreDao.query(genreQuery));
        }
        catch (SQLException e)
        {
            // On SQLException the list stays empty and null is returned, the same as not found.
            // getOrAddGenre then creates a new genre.
            ANLog.err("GenreDao failed to look up genre with title " + genreName + ": " + e.getStackTrace());
        }

        if (genres.size() < 1)
        {
            genre = null;
        }
        else if (genres.size() > 1)
        {
            ANLog.warn("Duplicate genre found: " + genreName);
            genre = genres.get(0);
        }
        else // only 1 item in list
        {
            genre = genres.get(0);
        }
        return genre;
    }

    /**
     * Finds genres that are no longer connected to any song, effectively
     * finding the list of genres that are in the genre table, but not in the
     * GenreForSong table, and deletes them.
     *
     * @return the number of genres deleted.
     */
    public static int removeOrphanedGenres()
    {
        int rowsDeleted = 0;

        try
        {
            // The table names Genre and GenreForSong and GenreForSong's genre_id column are
            // written into this string, so renaming any of them means editing it here.
            String queryString = " SELECT " + Genre.ID_FIELD_NAME + "   FROM Genre as G " +
                "  WHERE NOT EXISTS (select 1 " +
                " \t\t\t\t\tFROM GenreForSong as GFS " +
                "\t\t\t\t\tWHERE G.genre_id == GFS.genre_id); \t";
            GenericRawResults<String[]> rawResults = ORMHelper.genreDao.queryRaw(queryString);
            List<String[]> resultsList = rawResults.getResults();
            int resultsSize = resultsList.size();
            // The results are already copied into the list, so closing here leaves resultsList
            // usable.
            rawResults.close();

            if (resultsSize > 0)
            {
                ArrayList<Integer> integerList = new ArrayList<Integer>();
                for (String[] ss : resultsList)
                {
                    // Raw results come back as strings, and the first column is the genre id.
                    integerList.add(Integer.parseInt(ss[0]));
                }

                DeleteBuilder<Genre, Integer> db = ORMHelper.genreDao.deleteBuilder();
                // This literal matches Genre.ID_FIELD_NAME.
                db.where().in("genre_id", integerList);
                rowsDeleted = ORMHelper.genreDao.delete(db.prepare());
            }
        }
        catch (SQLException e)
        {
            ANLog.err("Error deleting from the database: " + e.getLocalizedMessage());
            rowsDeleted = 0;
        }
        return rowsDeleted;
    }
}
