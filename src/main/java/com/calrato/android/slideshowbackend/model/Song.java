/*
 * Maps a Song table row that records a type string and a type id pointing at a row in the UserSong
 * or LibrarySong table, and reaches that row through the shared ORMHelper DAOs. Each ISong getter
 * calls resolveSubclass, which runs a new queryForId on every call. When the type matches neither
 * name or the lookup fails, the getter falls back to null or false. getType and getTypeId reload
 * this object from the Song table by id when type is missing, so an instance that holds only its
 * saved id can still resolve.
 */
package com.calrato.android.slideshowbackend.model;

import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

@DatabaseTable(tableName="Song")
public class Song implements ISong {
    public static final String ID_FIELD_NAME = "id";
    public static final String TYPE_FIELD_NAME = "type";
    public static final String TYPE_ID_FIELD_NAME = "type_id";
    /**
     * getSongId returns this value, and songDao.refresh uses it as the key to reload the row.
     */
    @DatabaseField(columnName=ID_FIELD_NAME, generatedId=true)
    public int id;
    /**
     * Read against whichever table type names; for example type "UserSong" with typeId 7 resolves
     * to UserSong row 7.
     */
    @DatabaseField(columnName=TYPE_ID_FIELD_NAME, index=true)
    private int typeId;
    /**
     * getType treats an empty value the same as null and reloads the row before returning it.
     */
    @DatabaseField(columnName=TYPE_FIELD_NAME, defaultValue="", index=true)
    private String type;
    
    public Song() {
    }
    
    public Song(String type) {
        this();
        this.type = type;
    }
    
    @Override
    public String getArtist() {        
        final ISong subclass = resolveSubclass();
        return subclass != null ? subclass.getArtist() : null;
    }
    
    @Override
    public String getTitle() {
        final ISong subclass = resolveSubclass();
        return subclass != null ? subclass.getTitle() : null;
    }
    
    @Override
    public int getSongId() {
        return id;
    }
    
    public boolean isCustomSong() {
        // getType must yield a non-null value; if type is still null after the refresh, equals
        // raises NullPointerException.
        return getType().equals("UserSong");
    }
    
    @Override
    public Song resolveToSong() {
        return this;
    }
    
    @Override
    public boolean isDefault() {        
        final ISong subclass = resolveSubclass();
        // Falls back to false rather than null when no subclass record resolves.
        return subclass != null ? subclass.isDefault() : false;
    }
    
    @Override
    public String getSampleUrl() {
        final ISong subclass = resolveSubclass();
        return subclass != null ? subclass.getSampleUrl() : null;
    }
    
    @Override
    public String getAssetUrl() {
        final ISong subclass = resolveSubclass();
        return subclass != null ? subclass.getAssetUrl() : null;
    }

    public UserSong resolveToUserSong() {
        UserSong u = null;
        // Returns null when type is not "UserSong" or the query throws; ORMLite's queryForId also
        // gives null when no row has that id.
        if (getType().equals("UserSong")) {
            try {
                u = ORMHelper.userSongDao.queryForId(getTypeId());
            } catch (SQLException e) {
                ANLog.warn("Could not find UserSong for id " + getTypeId() + " ... got the following error: " + e.getLocalizedMessage());
            }
        }
        return u;
    }
    
    public LibrarySong resolveToLibrarySong() {
        LibrarySong l = null;
        if (getType().equals("LibrarySong")) {
            try {
                l = ORMHelper.librarySongDao.queryForId(getTypeId());
            } catch (SQLException e) {
                ANLog.warn("Could not find LibrarySong for id " + getTypeId() + " ... got the following error: " + e.getLocalizedMessage());
            }
        }
        return l;
    }
    
    public ISong resolveSubclass() {         
        // Matching is exact and case-sensitive; any other type yields null, so every delegating
        // getter returns its fallback.
        return getType().equals("UserSong") ? resolveToUserSong()
        : getType().equals("LibrarySong") ? resolveToLibrarySong()
        : null;            
    }
        
    public Class<? extends ISong> getSubclassType() {
        final ISong subclass = resolveSubclass();
        // Gives the runtime class of the resolved record, so it reflects which table the row came
        // from.
        return subclass != null ? subclass.getClass() : null; 
    }
 
    public String getType() {
        // refresh reloads every column by id, so unsaved in-memory changes to type or typeId are
        // overwritten here.
        if (type == null || type.equals("")) {
            try {
                ORMHelper.songDao.refresh(this);
            } catch (SQLException e) {
                ANLog.warn("Could not refresh with id " + getSongId() + " ... got error: " + e.getLocalizedMessage());
            }
        }
        return type;
    }
    
    
    public void setType(String type) {
        this.type = type;        
    }
    
    public int getTypeId() {
        // Unlike getType, only null triggers the reload; an empty type returns the in-memory
        // typeId, which stays 0 on a new object until it is set.
        if (type == null) {
            try {
                ORMHelper.songDao.refresh(this);
            } catch (SQLException e) {
                ANLog.warn("Could not refresh with id " + getSongId() + " ... got error: " + e.getLocalizedMessage());
            }
        }
        return typeId;
    }
    
    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }
    

    
    
}
