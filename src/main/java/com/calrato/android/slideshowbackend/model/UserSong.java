package com.calrato.android.slideshowbackend.model;

import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.calrato.android.videoslideshow.usersongs.UserSongsBackendModule;
import com.calrato.backend.IBackend;
import com.calrato.backend.IBackendModule;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

@DatabaseTable (tableName = "UserSong")
public class UserSong implements ISong {

    /**
     * Internal type value for UserSong items
     */
    public static final String TYPE_USER_SONG = "UserSong";
    
    // fields
    /**
     * The name of this object's ID field in the database table.
     */
    public static final String ID_FIELD_NAME = "id";
    /**
     * The name of this object's song field in the database table.
     */
    public static final String SONG_FIELD_NAME = "song_id";
 
    /**
     * The name of this object's media store ID field in the database table.
     */
    public static final String MEDIA_STORE_ID_FIELD_NAME = "media_store_id";
 
    /**
     * The name of this object's origin url field in the database table.
     */
    public static final String ORIGIN_URL_FIELD_NAME = "origin_url";
    
    /**
     * The name of this object's app service url field in the database table.
     */
     public static final String APP_SERVICE_URL_FIELD_NAME = "app_service_url";
    
    /**
     * The name of this object's upload state field in the database table.
     */
    public static final String UPLOAD_STATE_FIELD_NAME = "upload_state";
    
    /**
     * The name of this object's title field in the database table.
     */
    public static final String TITLE_FIELD_NAME = "title";
    
    /**
     * The name of this object's artist field in the database table.
     */
    public static final String ARTIST_FIELD_NAME = "artist";
    
    /**
     * The name of this object's mime type field in the database table.
     */
    public static final String MIME_TYPE_FIELD_NAME = "mime_type";
    
    @DatabaseField (columnName = ID_FIELD_NAME, generatedId = true)
    public int id;
    
    // Stored as the Song id in song_id. A loaded UserSong gets a Song with only its id set, which
    // getInnerSong() detects through a null type and then refreshes.
    @DatabaseField (columnName = SONG_FIELD_NAME, foreign = true, index = true)
    protected Song innerSong;
    
    @DatabaseField(columnName = MEDIA_STORE_ID_FIELD_NAME, index = true)
    public int mediaStoreId;
    
    // Serves as both the sample URL and the local full-size URL.
    @DatabaseField(columnName = ORIGIN_URL_FIELD_NAME)
    protected String originUrl = null;
    
    // Returned as the asset URL. It stays null until setAssetUrl() stores one.
    @DatabaseField(columnName = APP_SERVICE_URL_FIELD_NAME)
    protected String appServiceUrl = null;
    
    // A stored value that matches no UploadState constant loads as NONE instead of failing.
    @DatabaseField(columnName = UPLOAD_STATE_FIELD_NAME, unknownEnumName="NONE")
    public UploadState uploadState;
    
    @DatabaseField(columnName = TITLE_FIELD_NAME, index = true)
    public String title;
    
    @DatabaseField(columnName = ARTIST_FIELD_NAME, index = true)
    public String artist;
    
    @DatabaseField(columnName = MIME_TYPE_FIELD_NAME)
    public String mimeType;
    
    @Override
    public String getSampleUrl() {
        return originUrl;
    }

    @Override
    public String getAssetUrl() {
        return appServiceUrl;
    }

    public void setAssetUrl(String url) {
        appServiceUrl = url;
    }

    @Override
    public boolean isDefault() {
        // A user song is never a default song.
        return false;
    }

    @Override
    public String getArtist() {
        return artist;
    }

    @Override
    public String getTitle() {
        return title;
    }

    // Goes through getInnerSong() so a Song loaded with only its id is refreshed before the id is
    // read.
    @Override
    public int getSongId() {
        // look up the inner song id
        return getInnerSong().getSongId();
    }

    @Override
    public Song resolveToSong() {
        // Returns the field without refreshing it, so the Song may carry only its id.
        return innerSong;
    }

    //------------------------------------------------------------------------------------------------------
    // Member Functions
    //------------------------------------------------------------------------------------------------------
    
    public Song getInnerSong() {
        
        // refresh the relationship if it has not been loaded
        if (innerSong == null || innerSong.getType() == null) {
            try {
                // Fills the Song from its row by id. If this fails, the partly loaded object is
                // still returned after the warning.
                ORMHelper.songDao.refresh(innerSong);
            } catch (SQLException e) {
                ANLog.warn("Could not refresh innerSong with id " + innerSong.getSongId() + " ... got error: " + e.getLocalizedMessage());
            }
        }
        
        return innerSong;
    }
    
    public void setInnerSong(Song s) {
        this.innerSong = s;
    }
    
    /**
     * @return The origin url of this user song.
     */
    public String getLocalFullSizeUrl() {
        return originUrl;
    }
    
    /**
     * Programmatically checks if this user song is still uploading.
     * 
     * Note: if there is no backend object or the User Songs module is not 
     *       available, it will return false.
     * 
     * @return true if the upload is still in progress, false otherwise
     */
    public boolean isStillUploading(IBackend backend) {
        // Stays false when there is no backend or the user songs module is not registered.
        boolean isStillUploading = false;
        
        // check the status of the user songs module
        if (backend != null) {
            IBackendModule bm = backend.getModule(UserSongsBackendModule.USER_SONGS_BACKEND_MODULE_IDENTIFIER, UserSongsBackendModule.class);
            if (bm != null) {
                UserSongsBackendModule usbm = (UserSongsBackendModule)bm;
                // Progress is looked up by this row's id, so the song must already be saved.
                isStillUploading = usbm.isStillUploading(id);
            }
        } 
        
        return isStillUploading;
    }
    
    //------------------------------------------------------------------------------------------------------
    // State Machine Enums
    //------------------------------------------------------------------------------------------------------
    
    public static enum UploadState {
        /**
         * Also the fallback for unknown stored values, through unknownEnumName on uploadState.
         */
        NONE,
        IN_PROGRESS,
        FAILURE,
        SUCCESS
    }
}
