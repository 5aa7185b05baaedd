/*
 * Reads and deletes MusicLibrary rows, using the MusicLibraryForLibrarySong join table to link
 * libraries with songs. Lookups filter by user access, by identifier, or by a song through a
 * subquery on that table. Song removal deletes only join rows, in transactions of at most 100
 * okeys. Deleting a library first clears its join rows and orphaned songs, then removes the
 * library row.
 */
package com.calrato.android.slideshowbackend.model;

import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

public class MusicLibraryDao extends BaseDaoImpl<MusicLibrary, Integer> {
	
	public MusicLibraryDao(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, MusicLibrary.class);
	}
	
	/**
	 * Returns the available music libraries for the provided user.
	 */
	public Collection<MusicLibrary> availableMusicLibraries(final User u) {
		List<MusicLibrary> libraries;
		final ArrayList<String> availableLibraryIdentifiers = new ArrayList<String>(2);
		// A null user gets only the consumer library. A user with neither kind of access adds
		// nothing, so the IN clause gets an empty identifier list.
		if (u == null) {
			availableLibraryIdentifiers.add(MusicLibrary.CONSUMER_LIBRARY_IDENTIFIER);
		} else {
			if (u.hasConsumerSongAccess()) {
				availableLibraryIdentifiers.add(MusicLibrary.CONSUMER_LIBRARY_IDENTIFIER);
			}
			if (u.hasCommercialSongAccess()) {
				availableLibraryIdentifiers.add(MusicLibrary.COMMERCIAL_LIBRARY_IDENTIFIER);
			}
		}
		try {
			final QueryBuilder<MusicLibrary, Integer> availableLibrariesQB = this.queryBuilder();
			final Where<MusicLibrary, Integer> availableLibrariesWhere = availableLibrariesQB.where();
			availableLibrariesWhere.in(MusicLibrary.IDENTIFIER_FIELD_NAME, availableLibraryIdentifiers);
			final PreparedQuery<MusicLibrary> availableLibsPQ = availableLibrariesQB.prepare();
			libraries = this.query(availableLibsPQ);
		} catch (SQLException se) {
			ANLog.warn("Got the following exception while querying for available MusicLibrary objects: " + se.getMessage());
			libraries = new ArrayList<MusicLibrary>();
		}
		return libraries;
	}
	
	/**
	 * Returns a music library with the given identifier, or null if there is none.
	 */
	public MusicLibrary musicLibraryWithIdentifier(final String identifier) throws SQLException {
		final QueryBuilder<MusicLibrary, Integer> mlQueryBuilder = ORMHelper.musicLibraryDao.queryBuilder();
		List<MusicLibrary> list;
		try {
			final Where<MusicLibrary, Integer> mlWhere = mlQueryBuilder.where();
			mlWhere.eq(MusicLibrary.IDENTIFIER_FIELD_NAME, identifier);
			final PreparedQuery<MusicLibrary> preparedMlQuery = mlQueryBuilder.prepare();
			list = ORMHelper.musicLibraryDao.query(preparedMlQuery);
		} catch (SQLException e) {
			ANLog.err("Exception while querying for MusicLibrary with identifier \"" + identifier + "\": " + e.getLocalizedMessage());
			// The exception is logged and then rethrown, so unlike the other lookups here, the
			// caller must handle SQLException.
			throw e;
		}
		final MusicLibrary library;
		if (list == null || list.size() < 1) {
			library = null;
		} else {
			// More than one match is only logged, and the first row returned is used.
			if (list.size() > 1) {
				ANLog.warn("Multiple libraries with identifier \"" + identifier + "\" found!");
			}
			library = list.get(0);
		}
		return library;
	}
	
	/**
	 * The subquery selects music_library values from join rows whose library_song equals song.id,
	 * and the outer query keeps libraries whose identifier is in that set. A null song throws
	 * NullPointerException, which the SQLException handler does not catch. On a query failure this
	 * returns null rather than an empty list.
	 */
	public List<MusicLibrary> musicLibrariesForSong(final LibrarySong song) {
		List<MusicLibrary> libraries;
		try {
			final QueryBuilder<MusicLibraryForLibrarySong, Integer> mlForSongQb = ORMHelper.musicLibraryForLibrarySongDao.queryBuilder();
			mlForSongQb.selectColumns(MusicLibraryForLibrarySong.MUSIC_LIBRARY_ID_FIELD_NAME);
			final Where<MusicLibraryForLibrarySong, Integer> mlForSongWhere = mlForSongQb.where();
			mlForSongWhere.eq(MusicLibraryForLibrarySong.LIBRARY_SONG_ID_FIELD_NAME, song.id);
			
			final QueryBuilder<MusicLibrary, Integer> mlQb = this.queryBuilder();
			final Where<MusicLibrary, Integer> mlWhere = mlQb.where();
			mlWhere.in(MusicLibrary.IDENTIFIER_FIELD_NAME, mlForSongQb);
			final PreparedQuery<MusicLibrary> mlPq = mlQb.prepare();
			libraries = this.query(mlPq);
			
		} catch (SQLException e) {
			ANLog.err("Exception in musicLibrariesForSong: " + e.getLocalizedMessage());
			libraries = null;
		}
		return libraries;
	}
	
	/**
	 * Remove identified songs from a library, in batches of one transaction each.
	 */
	public void removeSongsByOkeyFromLibrary(final List<String> songOkeys, final MusicLibrary ml) throws ORMHelper.DatabaseException {
		if (songOkeys != null && ml != null) {
			final int okeyCount = songOkeys.size();
			// Example: 250 okeys give three transactions, over subList ranges [0,100), [100,200)
			// and [200,250). An empty list skips the loop and only logs.
			final int okeysPerTransaction = 100;
			int songsRemoved = 0;
			while (songsRemoved < okeyCount) {
				final int okeysToProcessForThisTransaction = Math.min(okeysPerTransaction, 
						okeyCount - songsRemoved);
				final List<String> currOkeys = songOkeys.subList(songsRemoved, songsRemoved + okeysToProcessForThisTransaction);
				try {
					final Callable<Void> removeSongsFromLibraryTransactionCallback =
						new Callable<Void>() {
							@Override
							public Void call() throws Exception {
								// The ids of songs whose okey is in this batch form a subquery,
								// and only the join rows tying those ids to this library are
								// deleted. The LibrarySong rows themselves remain.
								final QueryBuilder<LibrarySong, Integer> songIdsToRemoveQb = ORMHelper.librarySongDao.queryBuilder();
								songIdsToRemoveQb.distinct().selectColumns("id");
								songIdsToRemoveQb.where().in("okey", currOkeys);
								
								final DeleteBuilder<MusicLibraryForLibrarySong, Integer> mappingsToRemoveDb = ORMHelper.musicLibraryForLibrarySongDao.deleteBuilder();
								final Where<MusicLibraryForLibrarySong, Integer> mappingsWhere = mappingsToRemoveDb.where();
								mappingsWhere.and(mappingsWhere.eq(MusicLibraryForLibrarySong.MUSIC_LIBRARY_ID_FIELD_NAME, ml.identifier), 
										          mappingsWhere.in(MusicLibraryForLibrarySong.LIBRARY_SONG_ID_FIELD_NAME, songIdsToRemoveQb));
								ORMHelper.musicLibraryForLibrarySongDao.delete(mappingsToRemoveDb.prepare());
								return null;
							}
						};
					// callInTransaction rolls back when the callable throws, so each batch is
					// all-or-nothing.
					TransactionManager.callInTransaction(ORMHelper.getDefaultOrmHelper().getConnectionSource(), 
							removeSongsFromLibraryTransactionCallback);
					// if no exception is thrown by the callable or the transaction, commit
					songsRemoved += okeysToProcessForThisTransaction;
				} catch (SQLException e) {
					ANLog.err("Trouble deleting batch of songs from library ... got this SQLException: " + e.getLocalizedMessage());
					// Batches that committed before the failing one stay committed, so this
					// exception can leave the okeys only partly removed.
					throw new ORMHelper.DatabaseException("Could not remove songs by okey from library");
				}
			}
			ANLog.info("Finished removing these okeys from the library " + ml.identifier + ": " + songOkeys);
		}
	}
	
	@Override
	public int delete(MusicLibrary ml) {
		try {
			// The order matters: the library's join rows go first, so the orphan cleanup that
			// follows runs once this library no longer references any song. The library row itself
			// is deleted last.
			DeleteBuilder<MusicLibraryForLibrarySong, Integer> db = ORMHelper.musicLibraryForLibrarySongDao.deleteBuilder();
			db.where().eq(MusicLibraryForLibrarySong.MUSIC_LIBRARY_ID_FIELD_NAME, ml.identifier);
			ORMHelper.musicLibraryForLibrarySongDao.delete(db.prepare());
			LibrarySongDao.removeOrphanedLibrarySongs();
			return super.delete(ml);
		} catch (SQLException e) {
			// Errors are logged and reported as 0 deleted rows instead of being thrown.
			ANLog.err("Error deleting from the database: " + e.getLocalizedMessage());
		}
		return 0;
	}
	
	@Override
	public int delete(Collection<MusicLibrary> libraries) {
		// Each library goes through delete(MusicLibrary), so join-row removal and orphan cleanup
		// run once per library. The result is the sum of those counts.
		int totalCount = 0;
		for (MusicLibrary aLibrary : libraries) {
			totalCount += delete(aLibrary);
		}
		return totalCount;
	}

}
