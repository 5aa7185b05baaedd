/*
 * Looks up the join row linking one MusicLibrary to one LibrarySong, matching on the song's id and
 * the library's identifier.
 */
package com.calrato.android.slideshowbackend.model;

import com.calrato.android.ANLog;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class MusicLibraryForLibrarySongDao extends BaseDaoImpl<MusicLibraryForLibrarySong, Integer> {

	public MusicLibraryForLibrarySongDao(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, MusicLibraryForLibrarySong.class);
	}

	
	
	/**
	 * Both arguments must be non-null, because their id and identifier fields are read while the
	 * query is built.
	 */
	public MusicLibraryForLibrarySong existingMapping(MusicLibrary ml, LibrarySong l) {
		MusicLibraryForLibrarySong mapping;
		try {
			final QueryBuilder<MusicLibraryForLibrarySong, Integer> mappingQb = this.queryBuilder();
			mappingQb.where()
				.eq(MusicLibraryForLibrarySong.LIBRARY_SONG_ID_FIELD_NAME, l.id)
				.and()
				.eq(MusicLibraryForLibrarySong.MUSIC_LIBRARY_ID_FIELD_NAME, ml.identifier);
			final PreparedQuery<MusicLibraryForLibrarySong> mappingPq = mappingQb.prepare();
			final List<MusicLibraryForLibrarySong> mappings = this.query(mappingPq);
			// Duplicates are logged as an error and the first is returned. A null result means
			// either no mapping exists or the query failed.
			if (mappings.size() > 1) {
				ANLog.err("More than one mapping between library and song!");
				mapping = mappings.get(0);
			} else if (mappings.size() == 1) {
				mapping = mappings.get(0);
			} else {
				mapping = null;
			}
		} catch (SQLException e) {
			ANLog.err("Error while fetching mapping: " + e.getLocalizedMessage());
			mapping = null;
		}
		return mapping;
	}

}
