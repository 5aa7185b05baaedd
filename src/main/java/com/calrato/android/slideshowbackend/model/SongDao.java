/*
 * Extends ORMLite's base DAO for Song. update and refreshAll also pass the UserSong or LibrarySong
 * record a song resolves to, through the shared ORMHelper DAOs, while updateSongOnly and refresh
 * touch only the Song table. update, refresh and refreshAll report a fixed count of one rather
 * than the database row count.
 */
package com.calrato.android.slideshowbackend.model;

import com.calrato.android.slideshowbackend.ORMHelper;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class SongDao extends BaseDaoImpl<Song, Integer> {
    
    /**
     * The number of songs loaded in each batch.
     */
    public static final int SONGS_LOADING_BATCH_SIZE = 100;
    
    public SongDao(final ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, Song.class);
    }

    @Override
    public int create(Song songData) throws SQLException {    
        return super.create(songData);
    }
    
    
    @Override
    public int update(Song songData) throws SQLException {
        int updatedRows = 0;
        // The Song row is written first; the resolves below then read type and typeId from this
        // in-memory object.
        updateSongOnly(songData);
        LibrarySong libSong = songData.resolveToLibrarySong();
        UserSong userSong = songData.resolveToUserSong();
        // At most one of the two resolves is non-null, because a type can equal only one of the
        // two names.
        if (libSong != null) {
            ORMHelper.librarySongDao.updateLibrarySongOnly(libSong);
        }
        if (userSong != null) {
            ORMHelper.userSongDao.updateUserSongOnly(userSong);
        }
        // Reaching here returns 1 even if updateSongOnly changed no row.
        updatedRows++;
        return updatedRows;
    }
    
    
    /**
     * This method only updates the song referred to in the song table, not any subclasses.
     */
    public int updateSongOnly(Song songData) throws SQLException {    
        return super.update(songData);
    }
    
    @Override
    public int refresh(Song data) throws SQLException {
        int refreshedRows = 0;
        // The count from super.refresh is discarded; any call that does not throw returns 1.
        super.refresh(data);
        refreshedRows++;
        return refreshedRows;
    }
    
    
    
    /**
     * This method will update all subclasses of the song that is specified by the id.
     */
    public int refreshAll(Song data) throws SQLException {
        int refreshedRows = 0;
        super.refresh(data);
        // Resolution uses the type and typeId just reloaded, and the resolved record is passed to
        // its DAO's update-only method.
        LibrarySong libSong = data.resolveToLibrarySong();
        UserSong userSong = data.resolveToUserSong();
        if (libSong != null) {
            ORMHelper.librarySongDao.updateLibrarySongOnly(libSong);
        }
        if (userSong != null) {
            ORMHelper.userSongDao.updateUserSongOnly(userSong);
        }
        refreshedRows++;
        return refreshedRows;
    }
    
}
