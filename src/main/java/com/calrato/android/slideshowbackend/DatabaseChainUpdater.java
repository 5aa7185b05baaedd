package com.calrato.android.slideshowbackend;

import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.model.FootageVisual;
import com.calrato.android.slideshowbackend.model.Genre;
import com.calrato.android.slideshowbackend.model.GenreForSong;
import com.calrato.android.slideshowbackend.model.LibrarySong;
import com.calrato.android.slideshowbackend.model.MusicLibrary;
import com.calrato.android.slideshowbackend.model.MusicLibraryForLibrarySong;
import com.calrato.android.slideshowbackend.model.Purchase;
import com.calrato.android.slideshowbackend.model.Song;
import com.calrato.android.slideshowbackend.model.Style;
import com.calrato.android.slideshowbackend.model.User;
import com.calrato.android.slideshowbackend.model.UserCapability;
import com.calrato.android.slideshowbackend.model.UserSong;
import com.calrato.android.util.SandboxFileUtils;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * Steps an existing database from one schema version to a later one, one version at a time,
 * running each per-version migration in order.
 */
public class DatabaseChainUpdater {

    /**
     * Read after the version 5 and 6 migrations; while true, each of those steps ends by copying
     * the database file to the SD card.
     */
    private static boolean COPY_DATABASE_TO_SD_CARD = true;
    
    private int dbStartVersion;
    private int dbEndVersion;

    public DatabaseChainUpdater(int dbStartVersion, int dbEndVersion) {
        this.dbStartVersion = dbStartVersion;
        this.dbEndVersion = dbEndVersion;
    }

    /**
     * Returns true only if every step from start to end succeeded. Both versions must be positive
     * and end must not be below start; otherwise this logs and returns false without touching the
     * database. Equal versions run no step and return true. Example: start 4, end 7 runs the
     * upgrades to 5, 6 and 7 in that order. An SQLException from a step propagates to the caller.
     */
    public boolean update() throws SQLException {
        boolean result = false;
        
        if (this.dbStartVersion <= 0
                || this.dbEndVersion <=0) {
            ANLog.info("Database Versioning is invalid");
        }
        else if (this.dbEndVersion < this.dbStartVersion) {
            ANLog.info("Database Cannot be Downgraded");
        }
        else {
            int dbCurrentVersion = this.dbStartVersion;
            // One version per pass, because each migration assumes the schema left by the one
            // before it.
            while (dbCurrentVersion < this.dbEndVersion) {
                ANLog.info("Now upgrading database to version " + (dbCurrentVersion + 1));
                if (!upgradeDatabaseToNextVersion(dbCurrentVersion)) {
                    ANLog.info("Database Version Upgrade Failed for Version: " + String.valueOf(dbCurrentVersion + 1));
                    // Later versions are not attempted; steps that already ran stay applied, so
                    // the database is left at the last version that completed.
                    return result;                    
                }
                dbCurrentVersion++;
            }
            result = true;
            
            ANLog.info("Database upgrade complete!");
        }
        return result;
    }

    
    /**
     * Update the database by one version. For each database version,
     * there should be a method that converts from the previous version.
     * This method must have the following signature:
     * <code>
     * boolean upgradeDatabaseToVersion<i>VERSION_NUMBER</i>()
     * </code>
     * where <i>VERSION_NUMBER</i> is the target version number
     * of the database for the update.
     * @param currentDatabaseVersion The version of the database when this method is called.
     * @return True if the database was successfully upgrade one version. False otherwise.
     * @throws SQLException if there is a database error. 
     */
    private boolean upgradeDatabaseToNextVersion(int currentDatabaseVersion) throws SQLException {
        boolean result = true;
        // Repeats the range checks of update so the method also holds when called directly; a
        // version at or past the end counts as success.
        if (currentDatabaseVersion >= this.dbEndVersion) {
            // already at the target version, nothing to do
        } else if (currentDatabaseVersion <= 0) {
            result = false;
        } else {
            int targetDatabaseVersion = currentDatabaseVersion + 1;
            // Each case is a target version. Raising DATABASE_VERSION in ORMHelper without adding
            // a case here sends that step to the default branch, which fails the chain.
            switch(targetDatabaseVersion) {
            // Never reached, since the current version is at least 1 here and the target therefore
            // at least 2.
            case 1:
                // nothing to do here
                break;
            // Only adds columns, so existing User and Style rows get NULL in them.
            case 2:
                // upgrade to version 2
                ORMHelper.projectDao.executeRaw("ALTER TABLE `User` ADD COLUMN okey VARCHAR;");
                ORMHelper.projectDao.executeRaw("ALTER TABLE `Style` ADD COLUMN imageUrl VARCHAR;");
                break;
            case 3: 
                result  = upgradeDatabaseToVersion3();
                break;
            case 4: 
                result = upgradeDatabaseToVersion4();
                break;
            case 5:
                result = upgradeDatabaseToVersion5();
                break;
            case 6:
                result = upgradeDatabaseToVersion6();
                break;
            case 7:
                result = upgradeDatabaseToVersion7();
                break;
            default:
                ANLog.info("Unknown database target version: " + String.valueOf(targetDatabaseVersion));
                result = false;
            }            
        }
        return result;
    }
    
    /**
    * Upgrade the database to version 3.
    * 
    * @throws SQLException if there is a database error.
    */
   protected boolean upgradeDatabaseToVersion3() throws SQLException {
   
       // Always returns true; any failure surfaces as an SQLException instead.
       final ConnectionSource cs = 
           ORMHelper.getDefaultOrmHelper().getConnectionSource();
   
       /*** Upgrades for music library/song tables and model ****/
    
       TableUtils.clearTable(cs, GenreForSong.class);
       // The genre link rows are emptied first, then the genres; both tables remain, but none of
       // their old rows carry over.
       TableUtils.clearTable(cs, Genre.class);
       
       // create the new tables for the new model
       TableUtils.createTable(cs, MusicLibrary.class);
       // createTable fails if the table already exists, so these tables must be new at version 3.
       TableUtils.createTable(cs, LibrarySong.class);
       TableUtils.createTable(cs, MusicLibraryForLibrarySong.class);
       
    // get rid of tables that are no longer part of the model
       ORMHelper.projectDao.executeRaw("DROP TABLE IF EXISTS 'Artist'" );
       // IF EXISTS makes each drop a no-op when the table is absent.
       ORMHelper.projectDao.executeRaw("DROP TABLE IF EXISTS 'Album'" );
       
       // Clear the song of in-progress projects
       ORMHelper.projectDao.executeRaw("UPDATE 'Project' SET song_id = NULL WHERE state = 'in progress';");
       
       ANLog.info("Db upgrade complete");
       return true;
   }
   
    /**
     * Upgrade the database to version 4.
     *     
     * @throws SQLException if there is a database error.
     */
   
    protected boolean upgradeDatabaseToVersion4() throws SQLException {
        // create FootageVisual table
        final ConnectionSource cs = 
            ORMHelper.getDefaultOrmHelper().getConnectionSource();
        // FootageVisual must not exist yet; createTable fails on an existing table.
        TableUtils.createTable(cs, FootageVisual.class);

        // add caption column to Image table
        ORMHelper.imageVisualDao.executeRaw("ALTER TABLE `Image` ADD COLUMN caption VARCHAR");
        ORMHelper.imageVisualDao.executeRaw("UPDATE `Image` SET caption = NULL");

        ANLog.info("Db upgrade to version 4 complete");
        return true;
    }
    
    /**
     * Upgrade the database to version 5.
     *     
     * @throws SQLException if there is a database error.
     */
    protected boolean upgradeDatabaseToVersion5() throws SQLException {
        // User, Style and Purchases are rebuilt the same way: rename the old table, create it from
        // the current model, copy the shared columns, drop the old one. The rename must come
        // first, or the name would still be taken. Columns left out of a copy start with their
        // defaults.
        final ConnectionSource cs = 
            ORMHelper.getDefaultOrmHelper().getConnectionSource();
        
        // create UserCapability table
        TableUtils.createTable(cs, UserCapability.class);

        // Remove Account type table
        ORMHelper.userDao.executeRaw("DROP TABLE IF EXISTS 'AccountType'" );
        
        // Migrate the user table to the new java model
        ORMHelper.userDao.executeRaw("ALTER TABLE User RENAME TO User_old");
        TableUtils.createTable(cs, User.class);
        // Every listed column must exist in both User_old and the new User table, or the INSERT
        // fails.
        String usrCols = "id, appServiceId, userUri, firstName, lastName, email, subscriptionExpires, lastSubscriptionReminder," +
        "hasActiveRecurringPayment, created, lastModified, state, accessToken, isAnonymous, loggedInWithFacebook, okey";
        ORMHelper.userDao.executeRaw("INSERT INTO User (" + usrCols + ") SELECT " + usrCols + " FROM User_old;"); 
        ORMHelper.userDao.executeRaw("DROP TABLE User_old");
        
        // Migrate the styles table:
        // 1)rename old style table
        ORMHelper.styleDao.executeRaw("ALTER TABLE Style RENAME TO Style_old");
        // 2)add new model 
        TableUtils.createTable(cs, Style.class);
        // 3)copy styles from old table to new        
        String styleCols = "id, name, displayName, rank, imageName, imageUrl, sampleUrl";
        // Ids are copied, so rows that refer to a style by id still match.
        ORMHelper.styleDao.executeRaw("INSERT INTO Style (" + styleCols + ") SELECT " + styleCols  + " FROM Style_old;");    
        // 4)get pro styles from old style table 
        ORMHelper.styleDao.executeRaw(
            "CREATE TABLE PRO_STYLES "  +
            "    AS    " + 
            "    SELECT Style.name" + 
            "    FROM Style_old, Style" + 
            "    WHERE Style.name LIKE Style_old.name" + 
            "    AND Style_old.minimumAccountType_id*1 > 1;"); 
        // PRO_STYLES holds the names of styles whose old minimumAccountType_id, multiplied by 1 so
        // it compares as a number, exceeds 1. LIKE matches ASCII letters case-insensitively and
        // treats % and _ as wildcards.
        ORMHelper.styleDao.executeRaw(
            "ALTER TABLE PRO_STYLES " +
            "ADD entitlement TEXT;"); 
        // Every pro style gets the same entitlement value.
        ORMHelper.styleDao.executeRaw(            
            "UPDATE PRO_STYLES " +
            "SET entitlement ='[pro_themes]';"); 
        // write the pro styles to the new style table
        ORMHelper.styleDao.executeRaw(
                "  REPLACE INTO Style " + 
                "  (displayName, validEntitlements, imageName, imageUrl, name, sampleUrl, rank, id) " +
                                           "SELECT dest.displayName, src.entitlement, dest.imageName, dest.imageUrl, dest.name, dest.sampleUrl, dest.rank, dest.id " +
                "     FROM PRO_STYLES src" + 
                "     INNER JOIN Style dest ON src.name = dest.name; ");
        // get rid of the temporary table and old style table
        ORMHelper.styleDao.executeRaw("DROP TABLE IF EXISTS PRO_STYLES;"); 
        // The REPLACE above rewrites each pro style with all of its own columns and only swaps in
        // validEntitlements; other styles keep the default.
        ORMHelper.styleDao.executeRaw("DROP TABLE Style_old");
        
        // Migrate purchases table:
        // 1)Rename old purchases table
        ORMHelper.purchaseDao.executeRaw("ALTER TABLE Purchases RENAME TO Purchases_old");
        // 2)create new purchases model  (creates table named 'Purchases')
        TableUtils.createTable(cs, Purchase.class);
        // 3)Copy purchases from old table to new table                
        // 3a) add the owning user's uri to the old purchases
        ORMHelper.purchaseDao.executeRaw("ALTER TABLE Purchases_old ADD userUri TEXT;");
        // The join fills userUri only for purchases whose user_id has a User row; the rest keep
        // NULL. The insert below then maps userUri to user_guid, sets developerPayload to an empty
        // string, and carries over neither redeemed nor user_id.
        ORMHelper.purchaseDao.executeRaw(
                "  REPLACE INTO Purchases_old " + 
                "  (created, id, productId, receipt, redeemed, signature, stage, userUri, user_id) " +                        
                            " SELECT dest.created, dest.id, dest.productId, dest.receipt, dest.redeemed, dest.signature, dest.stage, src.userUri, dest.user_id" +     
                "  FROM User src " + 
                "  INNER JOIN Purchases_old dest ON src.id = dest.user_id; ");
        // 3b) put into new purchase table
        ORMHelper.purchaseDao.executeRaw(        
                         " INSERT INTO Purchases (id, productId, developerPayload, stage, receipt, signature, created, user_guid) " + 
                         " SELECT id, productId, \"\", stage, receipt, signature, created, userUri FROM Purchases_old; ");
        // 4)remove old table
        ORMHelper.purchaseDao.executeRaw("DROP TABLE Purchases_old");    
        
        
        ANLog.info("Db upgrade to version 5 complete");

        // Reached only after every step above succeeded; an SQLException earlier skips the copy.
        if (COPY_DATABASE_TO_SD_CARD) {
            // Copy the database to the SD card.
            SandboxFileUtils.copyDatabaseToSdCard(ORMHelper.getDefaultOrmHelper().getContextForApp());
        }
        
        return true;
    }
    
    /**
     * Upgrade the database to version 6.
     *     
     * @throws SQLException if there is a database error.
     */
    protected boolean upgradeDatabaseToVersion6() throws SQLException {
        final ConnectionSource cs = 
            ORMHelper.getDefaultOrmHelper().getConnectionSource();
        
        // create UserSong table
        TableUtils.createTable(cs, UserSong.class);
        
        // make a copy of the old library song table
        ORMHelper.librarySongDao.executeRaw("ALTER TABLE LibrarySong RENAME TO LibrarySong_old");    
        
        // Drop the indexes that moved with the renamed table, so the new table can create them.
        ORMHelper.librarySongDao.executeRaw("DROP INDEX LibrarySong_title_idx");  
        ORMHelper.librarySongDao.executeRaw("DROP INDEX LibrarySong_artist_idx");
        ORMHelper.librarySongDao.executeRaw("DROP INDEX LibrarySong_rank_idx");
        ORMHelper.librarySongDao.executeRaw("DROP INDEX LibrarySong_okey_idx");
        // use the new model
        TableUtils.createTable(cs, LibrarySong.class);
        // copy old values into the new table, keeping the old id as song_id
        String columns = "artist, okey, title, rank, id";
        ORMHelper.librarySongDao.executeRaw(
                        "INSERT INTO LibrarySong " +
                        "(" + columns + ", song_id)" +
                        " SELECT " + columns +  ", id" +
                        " FROM LibrarySong_old");

        ORMHelper.songDao.executeRaw("DROP TABLE LibrarySong_old");
                
        // Replace the old song table.
        ORMHelper.songDao.executeRaw("DROP TABLE Song");
        // Dropping Song discards all of its rows; the rows rebuilt below come only from
        // LibrarySong.
        TableUtils.createTable(cs, Song.class);

        
        // Then create each Song object (just use type_id for library songs).
        ORMHelper.songDao.executeRaw(
                        "INSERT INTO Song (type_id)" +
                        " SELECT id FROM LibrarySong"
                        );
        // Sets the type on every Song row, which holds because at this point each row came from
        // LibrarySong.
        ORMHelper.songDao.executeRaw(
                        "UPDATE Song" +
                        " SET type = ?", "LibrarySong");
        
        // Now retrieve the existing GenreForSong objects and link them to the (new) library song objects.
        ORMHelper.genreForSongDao.executeRaw("ALTER TABLE GenreForSong RENAME TO GenreForSong_old");    
        TableUtils.createTable(cs, GenreForSong.class);
        ORMHelper.genreForSongDao.executeRaw(
                            "INSERT INTO GenreForSong (genre_id, library_song_id)" +
                            " SELECT genre_id, song_id FROM GenreForSong_old"
                            );
        ORMHelper.genreForSongDao.executeRaw("DROP TABLE GenreForSong_old");

        ANLog.info("Db upgrade to version 6 complete");

        if (COPY_DATABASE_TO_SD_CARD) {
            // Copy the database to the SD card.
            SandboxFileUtils.copyDatabaseToSdCard(ORMHelper.getDefaultOrmHelper().getContextForApp());
        }

        return true;
    }    
  
    /**
     * Upgrade the database to version 7.
     *     
     * @throws SQLException if there is a database error.
     */
    protected boolean upgradeDatabaseToVersion7() throws SQLException {
        // Existing projects get NULL in the new column.
        ORMHelper.projectDao.executeRaw("ALTER TABLE `Project` ADD COLUMN projectType VARCHAR;");
        ANLog.info("Db upgrade to version 7 complete");

        return true;
    }
    
}
