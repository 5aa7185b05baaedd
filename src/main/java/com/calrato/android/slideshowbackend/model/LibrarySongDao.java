package com.calrato.android.slideshowbackend.model;

import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * DAO for LibrarySong. Each LibrarySong is paired with a base Song row, and create and delete keep
 * that pairing and the join tables in step.
 */
public class LibrarySongDao extends BaseDaoImpl<LibrarySong, Integer>
{
   /**
    * Order matters, because getDefaultSong takes the first okey in this array that has a stored
    * row.
    */
   protected static String[] top10SongOkeys = { "ajcrx4nWFftNMhm9GnD8RA", "G1072vJqEsJaW99YvaS0vA", "JauCoWLApomFHW0upAwZSg", "K_Too0vA8ilId9nKv697WA",
         "XvN0IpP3o5gIWEVhQR2obw", "HuRwysd5n105kPEYwyw3kw", "TV4tbd1nNzJZmlajoq8hig", "gvfMFkX9Dgj4BeSxCBs7Lg" };

   public LibrarySongDao(final ConnectionSource connectionSource) throws SQLException
   {
      super(connectionSource, LibrarySong.class);
   }

   // ************ OVERRIDDEN OPERATIONS ********************* //

   @Override
   public int create(final LibrarySong librarySongData) throws SQLException
   {
      // Returns 1 whenever no exception is thrown; the count from super.create is not used. A
      // SQLException propagates to the caller.
      int rowsUpdated = 0;

      // The base Song is inserted first so that it has a generated id for the LibrarySong's
      // foreign song_id column.
      Song songData = new Song(LibrarySong.TYPE_LIBRARY_SONG); // construct a base song of type LibrarySong
      ORMHelper.songDao.create(songData); // store the base song in our db using the appropriate Dao

      librarySongData.setInnerSong(songData); // update the inner song for the input librarySongData
      // This insert generates the LibrarySong id, so the Song's typeId can only be set after it.
      super.create(librarySongData); // use the super class to finish the create operation for a LibrarySong

      // update our songData using the new auto generated id for our LibrarySong
      songData.setTypeId(librarySongData.id);
      ORMHelper.songDao.updateSongOnly(songData); // update just the Song data and do not cascade update for the LibrarySong data

      // always reports a single created LibrarySong
      return (rowsUpdated + 1);
   }

   /**
    * A plain update with no Song side effects. It propagates SQLException.
    */
   public int updateLibrarySongOnly(final LibrarySong librarySongData) throws SQLException
   {
      return super.update(librarySongData);
   }

   // ******************** CUSTOM QUERY OPERATIONS ********************* //

   /**
    * A helper Dao method to build up a query for MusicLibraryForLibrarySong whose library_song field is a LibrarySong instance
    * that is available to a User (based on MusicLibrary availability).
    * 
    * @param u The User
    * @return QueryBuilder that is used to query whose library_song field is a LibrarySong instance that is available to a User
    * (based on MusicLibrary availability).
    * @throws SQLException
    */
   protected QueryBuilder<MusicLibraryForLibrarySong, Integer> qbForSongsAvailableToUser(final User u) throws SQLException
   {
      // create a query for mlForSong
      final QueryBuilder<MusicLibraryForLibrarySong, Integer> mlForSongQb =
            ORMHelper.musicLibraryForLibrarySongDao.queryBuilder();

      // update the query to use DISTINCT on library_song
      mlForSongQb.distinct().selectColumns("library_song");

      // update the query to search for the library_song whose music_library is an available music library
      // for the current user
      final Collection<MusicLibrary> availableLibs = ORMHelper.musicLibraryDao.availableMusicLibraries(u);
      // The builder selects one distinct library_song column, so callers can use it as an IN
      // subquery against LibrarySong ids.
      mlForSongQb.where().in("music_library", availableLibs);

      return (mlForSongQb);
   }

   /**
    * Construct a list of all the songs that are available for a single MusicLibrary. 
    * 
    * @param ml the library from which we're retrieving all associated songs
    * @return a list of all the songs belonging to the input library
    * @throws ORMHelper.DatabaseException
    */
   public List<LibrarySong> allSongsForLibrary(final MusicLibrary ml)
         throws ORMHelper.DatabaseException
   {
      final ArrayList<MusicLibrary> mlList = new ArrayList<MusicLibrary>();

      // A null library is skipped, which leaves an empty collection for the query.
      if (ml != null)
      {
         mlList.add(ml);
      }

      return allSongsForLibrary(mlList);
   }

   /**
    * Take an input collection of MusicLibrary objects and return all the LibrarySong songs available for 
    * these MusicLibrary objects
    * 
    * @param mlCollection the collection of MusicLibrary objects whose songs we are retrieving
    * @return the list of LibrarySong songs available for these MusicLibrary objects
    */
   public List<LibrarySong> allSongsForLibrary(final Collection<MusicLibrary> mlCollection)
         throws ORMHelper.DatabaseException
   {
      // Returns the songs sorted by title, ignoring case. A SQLException is logged and rethrown as
      // DatabaseException.
      List<LibrarySong> songs = null;

      try
      {
         // create a query for mlForSong
         final QueryBuilder<MusicLibraryForLibrarySong, Integer> mlForSongQb =
               ORMHelper.musicLibraryForLibrarySongDao.queryBuilder();

         // create a query for all the LibrarySongs for the input collection of MusicLibrary objects
         mlForSongQb.distinct().selectColumns("library_song");
         mlForSongQb.where().in("music_library", mlCollection);

         // create a query for the LibrarySong objects included in mlForSongQb query results
         final QueryBuilder<LibrarySong, Integer> libSongQb = queryBuilder();
         libSongQb.where().in(LibrarySong.ID_FIELD_NAME, mlForSongQb);
         // This is a raw ORDER BY fragment, and COLLATE NOCASE is SQLite syntax.
         libSongQb.orderByRaw("title COLLATE NOCASE");
         final PreparedQuery<LibrarySong> libSongPQ = libSongQb.prepare();

         // do the query to get the song list and assign it to the collection to return
         songs = this.query(libSongPQ);
      } catch (final SQLException e)
      {
         ANLog.err("Exception in allSongsForLibrary(): " + e.getLocalizedMessage());
         throw new ORMHelper.DatabaseException("Got an exception while trying to lookup all songs for libraries: "
               + mlCollection + " -- original exception was SQLException: " + e.getLocalizedMessage());
      }
      return (songs);
   }

   /**
    * Construct a list of all the songs that are available for a given user. 
    * 
    * @param u the user whose songs we are retrieving
    * @return a list of all the songs that are available for this user
    * @throws DatabaseException
    */
   public List<LibrarySong> allSongsAvailableToUser(final User u)
         throws ORMHelper.DatabaseException
   {
      Collection<MusicLibrary> mlCollection = ORMHelper.musicLibraryDao.availableMusicLibraries(u);
      return allSongsForLibrary(mlCollection);
   }

   /**
    * Construct a list of all the songs that are available for a given Genre for a given user. 
    * 
    * @param u the user whose songs we are retrieving
    * @param genre the genre whose songs we are retrieving within
    * @return a list of all the songs that are available for a given Genre for the user
    * @throws DatabaseException
    */
   public List<LibrarySong> allSongsAvailableToUser(final User u, final Genre genre)
         throws ORMHelper.DatabaseException
   {
      // Returns songs that have the genre and belong to a library available to u. Unlike
      // allSongsForLibrary, the result is not sorted. genre is dereferenced, so it must not be
      // null.
      List<LibrarySong> songs = null;

      try
      {

         // create a query for all the available music libraries for a given user

         final Collection<MusicLibrary> availableLibs = ORMHelper.musicLibraryDao.availableMusicLibraries(u);

         // create a query to get the LibrarySong objects for a given Genre
         final QueryBuilder<GenreForSong, Integer> gfsQb = ORMHelper.genreForSongDao.queryBuilder();
         gfsQb.distinct().selectColumns("library_song_id");
         gfsQb.where().eq("genre_id", genre.id);

         // create a query to get the MusicLibraryForLibrarySong objects for the input Genre
         final QueryBuilder<MusicLibraryForLibrarySong, Integer> libForSongQb =
               ORMHelper.musicLibraryForLibrarySongDao.queryBuilder();
         libForSongQb.distinct().selectColumns("library_song");
         final Where<MusicLibraryForLibrarySong, Integer> libForSongWhere = libForSongQb.where();
         // Nested subqueries: genre links give song ids, those ids are narrowed to available
         // libraries, and then the LibrarySong rows are loaded.
         libForSongWhere.in("library_song", gfsQb);
         libForSongWhere.and();
         libForSongWhere.in("music_library", availableLibs);

         // create a query for all the LibrarySong objects for a given user & genre 
         final QueryBuilder<LibrarySong, Integer> libSongQb = ORMHelper.librarySongDao.queryBuilder();
         libSongQb.where().in(LibrarySong.ID_FIELD_NAME, libForSongQb);

         // conduct the query and set the return collection
         final PreparedQuery<LibrarySong> libSongPq = libSongQb.prepare();
         songs = this.query(libSongPq);
      } catch (final SQLException e)
      {
         ANLog.err("Exception in allSongsAvailableToUser(): " + e.getLocalizedMessage());
         throw new ORMHelper.DatabaseException("Got an exception while trying to lookup all songs for user: "
               + u + " and genre: " + genre + " -- original exception was SQLException: " + e.getLocalizedMessage());
      }

      return (songs);
   }

   /**
    * Construct a list of all the songs that are available for a given user and match an input search term. . 
    * 
    * @param u the user whose songs we are retrieving
    * @param searchText the search term that the songs should match
    * @return a list of all the songs that are available for this user that also match an input search term
    * @throws DatabaseException
    */
   public List<LibrarySong> allAvailableSongsWithSearchTerm(final User u, final String searchText)
         throws ORMHelper.DatabaseException
   {
      try
      {
         // create a query for all the available music libs for the input user
         final QueryBuilder<MusicLibraryForLibrarySong, Integer> availableSongsQb = this.qbForSongsAvailableToUser(u);

         // create a query that fetches the songs that match the input search term
         final QueryBuilder<LibrarySong, Integer> searchSongsQb = queryBuilder();
         // Matches songs whose title or artist contains searchText anywhere, and the song must
         // also be available to u. A % or _ inside searchText acts as a LIKE wildcard. SQLite's
         // LIKE ignores case for ASCII letters.
         final Where<LibrarySong, Integer> searchSongsQbWhere = searchSongsQb.where();

         // built the search query where clause and add it to the searchSongsQb query object;
         // the search term is bound as an argument rather than inlined into the SQL
         searchSongsQbWhere.and(
               searchSongsQbWhere.or(searchSongsQbWhere.like(LibrarySong.TITLE_FIELD_NAME, new SelectArg("%" + searchText + "%")),
                     searchSongsQbWhere.like(LibrarySong.ARTIST_FIELD_NAME, new SelectArg("%" + searchText + "%"))),
               searchSongsQbWhere.in(LibrarySong.ID_FIELD_NAME, availableSongsQb));

         // query for the songs that match the search term and are available to the user.
         final PreparedQuery<LibrarySong> searchPq = searchSongsQb.prepare();
         return this.query(searchPq);

      } catch (final SQLException e)
      {
         throw new ORMHelper.DatabaseException(
               "allAvailableSongsWithSearchTerm() got an exception while searching for songs with term \""
                     + searchText + "\": " + e.getLocalizedMessage());
      }
   }

   /* Get a list of the top 10 songs */
   public List<LibrarySong> top10Songs(final User u)
         throws ORMHelper.DatabaseException
   {
      final List<String> top10OkeyList = Arrays.asList(top10SongOkeys);

      try
      {
         // create a query for all the available music libs for the input user
         final QueryBuilder<MusicLibraryForLibrarySong, Integer> availableSongsQb = this.qbForSongsAvailableToUser(u);

         // create a query for LibrarySong objects that have a given okey for a given user (calculated in availableSongsQb)
         final QueryBuilder<LibrarySong, Integer> top10SongsQb = queryBuilder();
         // Returns only listed okeys that are also available to u. The order follows the query,
         // not the array, and the result can hold fewer songs than there are listed okeys.
         top10SongsQb.where().in(LibrarySong.OKEY_FIELD_NAME, top10OkeyList)
               .and().in(LibrarySong.ID_FIELD_NAME, availableSongsQb);

         final PreparedQuery<LibrarySong> top10SongsPq = top10SongsQb.prepare();
         return this.query(top10SongsPq);
      } catch (final SQLException e)
      {
         ANLog.err("Exception in top10Songs(): " + e.getLocalizedMessage());
         throw new ORMHelper.DatabaseException("Got an exception in top10Songs(): " + e.getLocalizedMessage());
      }
   }

   /* Get the default song from the LibrarySongs available in our db */
   public Song getDefaultSong()
         throws ORMHelper.DatabaseException
   {
      int i = 0;
      Song defaultS = null;

      // Availability to a user is not checked here. The first okey with a stored row wins. A
      // SQLException on one okey is logged and the next okey is tried. Returns null when none
      // match.
      for (i = 0; i < top10SongOkeys.length; i++)
      {
         final String currOkey = top10SongOkeys[i];
         try
         {
            final List<LibrarySong> songsWithOkey = this.queryForEq(LibrarySong.OKEY_FIELD_NAME, currOkey);
            if (songsWithOkey != null && songsWithOkey.size() > 0)
            {
               final LibrarySong s = songsWithOkey.get(0);
               return (s.getInnerSong());
            }
         } catch (final SQLException e)
         {
            ANLog.err("Caught SQLException while querying for top10 song for default: " + e.getLocalizedMessage());
         }
      }

      ANLog.err("Could not find a usable default song!");
      return (defaultS);
   }

   @Override
   public int delete(final LibrarySong librarySong)
   {
      int affectedRows = 0;
      // Join rows are removed before the song row. The orphaned-genre sweep runs after the genre
      // links are gone, so it sees genres that this song left unused. Returns 0 if the final
      // delete throws.
      removeSongFromAllLibraries(librarySong);
      removeSongFromGenres(librarySong);

      GenreDao.removeOrphanedGenres();
      try
      {
         affectedRows = super.delete(librarySong);
      } catch (final SQLException e)
      {
         ANLog.err("Error deleting from the database: " + e.getLocalizedMessage());
      }

      return (affectedRows);
   }

   @Override
   public int delete(final Collection<LibrarySong> songs) throws SQLException
   {
      // Each song goes through the shared DAO's single-song delete, so the join-row cleanup runs
      // for every song. That delete logs its errors instead of throwing, so the batch carries on.
      // Returns the sum of the row counts.
      Integer callableResult = callBatchTasks(new Callable<Integer>() {
         @Override
         public Integer call() throws Exception
         {
            int totalCount = 0;
            for (final LibrarySong aSong : songs)
            {
               totalCount += ORMHelper.librarySongDao.delete(aSong);
            }
            return totalCount;
         }
      });

      return callableResult;
   }

   public int removeSongFromAllLibraries(final LibrarySong l)
   {
      // Returns the number of join rows removed, or 0 on SQLException.
      int affectedRows = 0;
      try
      {
         DeleteBuilder<MusicLibraryForLibrarySong, Integer> db = ORMHelper.musicLibraryForLibrarySongDao.deleteBuilder();
         db.where().eq("library_song", l.id);
         affectedRows = ORMHelper.musicLibraryForLibrarySongDao.delete(db.prepare());
      } catch (final SQLException e)
      {
         ANLog.err("Error deleting from the database: " + e.getLocalizedMessage());
      }
      return (affectedRows);
   }

   public int removeSongFromGenres(final LibrarySong libSong)
   {
      int affectedRows = 0;

      try
      {
         DeleteBuilder<GenreForSong, Integer> db = ORMHelper.genreForSongDao.deleteBuilder();
         db.where().eq("library_song_id", libSong.id);
         affectedRows = ORMHelper.genreForSongDao.delete(db.prepare());

      } catch (final SQLException e)
      {
         ANLog.err("Error deleting from the database: " + e.getLocalizedMessage());
      }
      return (affectedRows);
   }

   /**
    * Deletes every LibrarySong that has no MusicLibraryForLibrarySong row. Returns 0 when none are
    * found or on SQLException.
    */
   public static int removeOrphanedLibrarySongs()
   {
      int rowsDeleted = 0;

      try
      {
         // find the LibrarySongs that no longer belong to any MusicLibrary
         final String queryString =
               " SELECT id "
                     + "  FROM LibrarySong LS "
                     + "  WHERE NOT EXISTS (select 1 "
                     + " \t\t\t\t\tFROM MusicLibraryForLibrarySong as MLFLS "
                     + "\t\t\t\t\tWHERE LS.id == MLFLS.library_song); "
                     + "\t";

         final GenericRawResults<String[]> rawResults = ORMHelper.librarySongDao.queryRaw(queryString);

         final List<String[]> resultsList = rawResults.getResults();

         // getResults has already read every row into the list, so the size and the list stay
         // usable after close.
         final int resultsSize = resultsList.size();

         // always close the result set to free up any resources it was holding
         rawResults.close();

         if (resultsSize > 0)
         {
            final List<Integer> idsToDelete = new ArrayList<Integer>();
            String[] currentResult;

            // add all the ids for LibrarySongs we should remove to the idsToDelete list
            for (final Iterator<String[]> iterator = resultsList.iterator(); iterator.hasNext();)
            {
               currentResult = iterator.next();
               // Raw results come back as strings. Column 0 is the only selected column and holds
               // the id.
               idsToDelete.add(Integer.parseInt(currentResult[0]));
            }

            final DeleteBuilder<LibrarySong, Integer> db = ORMHelper.librarySongDao.deleteBuilder();
            db.where().in("id", idsToDelete);
            rowsDeleted = ORMHelper.librarySongDao.delete(db.prepare());

            // if anything was deleted, report the number of ids we asked to delete
            if (rowsDeleted > 0)
            {
               // Example: if ids 4 and 9 are orphaned and the delete removes any rows, this
               // reports 2.
               rowsDeleted = idsToDelete.size();
            }
         }

      } catch (final SQLException e)
      {
         ANLog.err("Error deleting from the database: " + e.getLocalizedMessage());
      }
      return (rowsDeleted);
   }

   public LibrarySong librarySongForId(final int librarySongId)
   {
      LibrarySong ls = null;

      // Returns null when no row has this id or when the query throws.
      try
      {
         ls = queryForId(librarySongId);
      } catch (final SQLException ignore)
      {
         // we can ignore this exception because we return null if the id query doesn't find the LibrarySong
      }

      return ls;
   }

}
