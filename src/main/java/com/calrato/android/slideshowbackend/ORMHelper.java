/*
 * Opens the SQLite database "workspace_db" through OrmLite's open helper and exposes it to the
 * rest of the backend. The constructor builds one DAO per model class and stores each in a static
 * field, so every new ORMHelper replaces the DAOs that all other code reads. When a new database
 * is opened, onCreate makes the current schema. When an older one is opened, onUpgrade hands both
 * versions to DatabaseChainUpdater. Those migration steps use the static DAOs and the connection
 * source of the default instance, so setDefaultOrmHelper must have been called before the database
 * is opened.
 */
package com.calrato.android.slideshowbackend;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.model.DirectedVideo;
import com.calrato.android.slideshowbackend.model.DirectedVideoDao;
import com.calrato.android.slideshowbackend.model.FootageVisual;
import com.calrato.android.slideshowbackend.model.FootageVisualDao;
import com.calrato.android.slideshowbackend.model.Genre;
import com.calrato.android.slideshowbackend.model.GenreDao;
import com.calrato.android.slideshowbackend.model.GenreForSong;
import com.calrato.android.slideshowbackend.model.GenreForSongDao;
import com.calrato.android.slideshowbackend.model.ImageVisual;
import com.calrato.android.slideshowbackend.model.ImageVisualDao;
import com.calrato.android.slideshowbackend.model.Job;
import com.calrato.android.slideshowbackend.model.JobDao;
import com.calrato.android.slideshowbackend.model.LibrarySong;
import com.calrato.android.slideshowbackend.model.LibrarySongDao;
import com.calrato.android.slideshowbackend.model.MusicLibrary;
import com.calrato.android.slideshowbackend.model.MusicLibraryDao;
import com.calrato.android.slideshowbackend.model.MusicLibraryForLibrarySong;
import com.calrato.android.slideshowbackend.model.MusicLibraryForLibrarySongDao;
import com.calrato.android.slideshowbackend.model.Project;
import com.calrato.android.slideshowbackend.model.ProjectDao;
import com.calrato.android.slideshowbackend.model.Purchase;
import com.calrato.android.slideshowbackend.model.PurchaseDao;
import com.calrato.android.slideshowbackend.model.Song;
import com.calrato.android.slideshowbackend.model.SongDao;
import com.calrato.android.slideshowbackend.model.Style;
import com.calrato.android.slideshowbackend.model.StyleDao;
import com.calrato.android.slideshowbackend.model.TextVisual;
import com.calrato.android.slideshowbackend.model.TextVisualDao;
import com.calrato.android.slideshowbackend.model.User;
import com.calrato.android.slideshowbackend.model.UserCapability;
import com.calrato.android.slideshowbackend.model.UserCapabilityDao;
import com.calrato.android.slideshowbackend.model.UserDao;
import com.calrato.android.slideshowbackend.model.UserEvent;
import com.calrato.android.slideshowbackend.model.UserEventDao;
import com.calrato.android.slideshowbackend.model.UserSong;
import com.calrato.android.slideshowbackend.model.UserSongDao;
import com.calrato.android.slideshowbackend.model.VideoRender;
import com.calrato.android.slideshowbackend.model.VideoRenderDao;
import com.calrato.android.slideshowbackend.model.Visual;
import com.calrato.android.slideshowbackend.model.VisualDao;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class ORMHelper extends OrmLiteSqliteOpenHelper {

    public static final String DATABASE_NAME = "workspace_db";
    /**
     * Android compares this number with the version stored in the database file and calls
     * onUpgrade when the file is older. For example, a version-4 file gives onUpgrade(4, 7), and
     * DatabaseChainUpdater then runs the steps for 5, 6 and 7 in order. Raising this value needs a
     * matching case in DatabaseChainUpdater.upgradeDatabaseToNextVersion, whose switch sends any
     * other target to the default branch and returns false.
     */
    public static final int DATABASE_VERSION = 7;
    
    /**
     * These DAO fields are static and shared by the whole app. DatabaseChainUpdater and
     * DatabaseHelper call them directly, so they point at whichever ORMHelper was constructed
     * last.
     */
    public static VisualDao visualDao;
    public static ImageVisualDao imageVisualDao;
    public static FootageVisualDao footageVisualDao;
    public static TextVisualDao textVisualDao;
    
    public static ProjectDao projectDao;
    public static UserDao userDao;
    public static UserCapabilityDao userCapabilityDao;
    public static StyleDao styleDao;
    public static GenreDao genreDao;
    public static SongDao songDao;
    public static MusicLibraryDao musicLibraryDao;
    public static LibrarySongDao librarySongDao;
    public static UserSongDao userSongDao;
    public static MusicLibraryForLibrarySongDao musicLibraryForLibrarySongDao;
    public static GenreForSongDao genreForSongDao;
    public static DirectedVideoDao directedVideoDao;
    public static VideoRenderDao videoRenderDao;
    public static PurchaseDao purchaseDao;
    
    public static JobDao jobDao;    
    
    public static UserEventDao userEventDao;
    
    /**
     * This is the context passed to the constructor. DatabaseChainUpdater reads it through
     * getContextForApp when it copies the database to the SD card after a migration.
     */
    private Context mContextForApp;
    
    
    public ORMHelper(Context context) {
        // The null argument selects the default cursor factory. DATABASE_VERSION is the target
        // version that any upgrade runs to.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        
        // A SQLException from any DAO constructor ends this block. It is only logged, so the
        // helper is still built. Fields after the failing one keep their earlier values, which are
        // null the first time, and "Daos created." is logged anyway.
        try {
            mContextForApp = context;
            
            // local library daos
            styleDao = new StyleDao(getConnectionSource());
            songDao = new SongDao(getConnectionSource());
            musicLibraryDao = new MusicLibraryDao(getConnectionSource());
            librarySongDao = new LibrarySongDao(getConnectionSource());
            userSongDao = new UserSongDao(getConnectionSource());
            musicLibraryForLibrarySongDao = new MusicLibraryForLibrarySongDao(getConnectionSource());
            genreDao = new GenreDao(getConnectionSource()); 
            genreForSongDao = new GenreForSongDao(getConnectionSource());

            // user daos
            projectDao = new ProjectDao(getConnectionSource());
            visualDao = new VisualDao(getConnectionSource());
            userDao = new UserDao(getConnectionSource());
            userCapabilityDao = new UserCapabilityDao(getConnectionSource());
            imageVisualDao = new ImageVisualDao(getConnectionSource());
            footageVisualDao = new FootageVisualDao(getConnectionSource());
            textVisualDao = new TextVisualDao(getConnectionSource());
            purchaseDao = new PurchaseDao(getConnectionSource());  
            
            directedVideoDao = new DirectedVideoDao(getConnectionSource());
            videoRenderDao = new VideoRenderDao(getConnectionSource());
            
            jobDao = new JobDao(getConnectionSource());
            
            userEventDao = new UserEventDao(getConnectionSource());


        } catch (SQLException e) {
            ANLog.warn("There was an exception while trying to set up daos: " + e);
        }
        
        ANLog.info("Daos created.");
    }


    public Context getContextForApp() {
        return this.mContextForApp;
    }
    
    /**
     * Sets the application's single ORMHelper instance, which is then
     * available through getDefaultOrmHelper.
     * 
     * Because a context is needed to initialize an ORMHelper,
     * the ORMHelper is set explicitly here instead of it
     * being lazy initialized with a static singleton method.
     */
    public static void setDefaultOrmHelper(ORMHelper ormHelper) {
        // The previous instance is replaced without being closed here.
        // DatabaseHelper.resetDatabaseToDefault closes the old default before it sets a new one.
        ORMHelper.defaultOrmHelperInstance = ormHelper;
    }
    
    
    /**
     * This is a single instance of an ormhelper that 
     * applications should use.
     */
    private static ORMHelper defaultOrmHelperInstance;
    /**
     * When no instance has been set, this logs a warning and returns null. Callers such as
     * DatabaseChainUpdater call getConnectionSource on the result without checking it.
     */
    public static ORMHelper getDefaultOrmHelper() {
        if (defaultOrmHelperInstance == null) {
            ANLog.warn("No default orm helper instance has been set!");
        }
        return ORMHelper.defaultOrmHelperInstance;
    }


    @Override
    public void onCreate(SQLiteDatabase sqlLiteDatabase, ConnectionSource connectionSource) {
        // All tables are created inside one try block. The first failure skips every table after
        // it, and "Tables created." is still logged. The list must match the schema that the
        // migration chain produces; for example, UserSong is created here and also in the step to
        // version 6.
        try {
            // create the tables for the daos
            TableUtils.createTable(connectionSource, Style.class);
            TableUtils.createTable(connectionSource, Genre.class);
            TableUtils.createTable(connectionSource, Song.class);
            TableUtils.createTable(connectionSource, MusicLibrary.class);
            TableUtils.createTable(connectionSource, LibrarySong.class);
            TableUtils.createTable(connectionSource, UserSong.class);
            TableUtils.createTable(connectionSource, MusicLibraryForLibrarySong.class);
            TableUtils.createTable(connectionSource, GenreForSong.class);
            
            TableUtils.createTable(connectionSource, Project.class);
            TableUtils.createTable(connectionSource, Visual.class);
            
            TableUtils.createTable(connectionSource, User.class);
            TableUtils.createTable(connectionSource, UserCapability.class);
            TableUtils.createTable(connectionSource, ImageVisual.class);
            TableUtils.createTable(connectionSource, TextVisual.class);          
            TableUtils.createTable(connectionSource, FootageVisual.class);
            
            
            TableUtils.createTable(connectionSource, DirectedVideo.class);
            TableUtils.createTable(connectionSource, VideoRender.class);
            
            TableUtils.createTable(connectionSource, UserEvent.class);
            
            TableUtils.createTable(connectionSource, Job.class);
            
            TableUtils.createTable(connectionSource, Purchase.class);

        } catch (SQLException e) {
            ANLog.warn("Could not create database tables in ORMHelper.onCreate()");
        }
        
        ANLog.info("Tables created.");
        
    }

    /**
     * This exception is unchecked so it can be thrown from onUpgrade, whose signature declares no
     * checked exceptions.
     */
    public static class DatabaseException extends RuntimeException {
        private static final long serialVersionUID = -8393707479505115918L;

        public DatabaseException(String string) {
            super(string);
        }
    }

    /**
     * A false result from update is ignored. Any exception is logged and rethrown, so Android's
     * open helper does not record newVersion as the database version and a failed chain is
     * retried on the next open.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource,
            int oldVersion, int newVersion) {
        DatabaseChainUpdater dbUpdater;
        try {
            dbUpdater = new DatabaseChainUpdater(oldVersion, newVersion);
            dbUpdater.update();
        } catch (Exception e) {
            ANLog.info("Database Upgrade Failed: " + e.toString());
            // initCause keeps the original exception as the cause. The cast is needed because
            // initCause returns Throwable.
            throw (DatabaseException) new DatabaseException("Database Upgrade Failed: " + e).initCause(e);
        }

    }
}
