package com.calrato.android.slideshowbackend;

import android.content.Context;
import android.content.Intent;

import com.calrato.android.ANLog;
import com.calrato.android.util.SandboxFileUtils;
import com.calrato.android.videoslideshow.BackendManager;
import com.calrato.android.videoslideshow.EnvironmentConfig;
import com.calrato.android.videoslideshow.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * DatabaseHelper is a singleton that manages a sqlite database.
 */
public class DatabaseHelper {
    
    /**
     * While true, a debug build copies a freshly installed default database to the SD card.
     */
    private static boolean COPY_DATABASE_TO_SD_CARD = false;
    private static DatabaseHelper dBHelper = null;
    
    private Context context;
    public File databaseFile; 
    
    /**
     * Keeps the application context so no shorter-lived context is held. The first caller's
     * context wins; later ones are ignored.
     */
    public static DatabaseHelper getDatabaseHelperInstance(Context context) {
        if(dBHelper == null) {
            synchronized(DatabaseHelper.class) {
                if(dBHelper == null) {
                    dBHelper = new DatabaseHelper(context.getApplicationContext());
                }
            }
        }
        return dBHelper;
    }
    /**
     * Returns null until the overload taking a context has run once.
     */
    public static DatabaseHelper getDatabaseHelperInstance() {
        if(dBHelper == null) {
            ANLog.warn("Cannot return dBHelper because it hasn't been initialized yet.");
        }
        return dBHelper;
    }
    
    protected DatabaseHelper(Context context) {
        this.context = context;
        this.databaseFile = this.context.getDatabasePath(ORMHelper.DATABASE_NAME); 
    }
    
    /**
     * Reset the current database to the shipped default.
     */
    public void resetDatabaseToDefault() {
        // The open connection is closed and a new helper built, so the DAOs use the reinstalled
        // file. With the file deleted, setUpDatabase always reinstalls the shipped copy.
        ORMHelper.getDefaultOrmHelper().close();
        this.context.deleteDatabase(ORMHelper.DATABASE_NAME);
        ORMHelper.setDefaultOrmHelper(new ORMHelper(this.context));
        this.setUpDatabase();
    }

    /**
     * Initialize the database if it doesn't exist already.
     */
    public synchronized void setUpDatabase() {
       // A zero-length file is treated as missing and replaced; any other existing file is left
       // untouched.
       if (!databaseFile.exists() || databaseFile.length() == 0) {
           try {
               this.copyDatabase();
               if (EnvironmentConfig.IS_DEBUG_MODE && DatabaseHelper.COPY_DATABASE_TO_SD_CARD) {
                   SandboxFileUtils.copyDatabaseToSdCard(ORMHelper.getDefaultOrmHelper().getContextForApp());
               }
               ORMHelper.userDao.deleteAllUsers();
               
               // Initialize the user's preferences to match this initial database
               updatePreferences();
               Intent intent = new Intent(context, BackendManager.class);
               intent.setAction("com.calrato.android.videoslideshow.billing.ACTION_DATABASE_UPDATED");
               context.startService(intent);
           } catch (IOException e) {
               ANLog.err("Unable to copy default database: " + e.getLocalizedMessage());
               e.printStackTrace();
               // A partial copy is removed, so the next setup installs the default again.
               databaseFile.delete();
           }
       }
    }
    
    /**
     * Updates preferences that should be set based on the initial library data.
     * This method doesn't do anything, but allows subclasses or
     * flavored versions of this class to add behavior.
     */
    public void updatePreferences() {
        // default doesn't do anything.
    }

    /**
     * Copies the default local database from static resources into the database directory.
     * 
     * @throws IOException 
     */
    private synchronized void copyDatabase() throws IOException {      
        BufferedInputStream inStream = null;
        BufferedOutputStream outStream = null;
        
        try {
            // If the shipped resource cannot be opened, this returns normally without copying, so
            // setUpDatabase still clears users and starts the service.
            inStream = new BufferedInputStream(this.context.getResources().openRawResource(R.raw.workspace_db), 8096);
        }
        catch(Exception e) {
            ANLog.err("Can't open default database: " + e.getLocalizedMessage());
            e.printStackTrace();
            return;
        }        
        
        try {
            // FileOutputStream truncates an existing file, so the copy always starts from an empty
            // file.
            if ((!databaseFile.exists()) || (databaseFile.length() == 0)) {
                // Make sure the directory exists.
                databaseFile.getParentFile().mkdirs();
                // Now create the file for writing.
                databaseFile.createNewFile();
            }
            outStream = new BufferedOutputStream(new FileOutputStream(databaseFile), 8096);
        }
        catch(Exception e) {
            ANLog.err("Unable to open output file for database: " + e.getLocalizedMessage());
            e.printStackTrace();
            inStream.close();
            throw new IOException("Unable to open output file for database: " + e.getLocalizedMessage());
        }
        try {
            // Copies one byte per call; the buffers keep each call from reaching the stream
            // underneath.
            int val = inStream.read();
            while(val != -1) {
                outStream.write(val);
                val = inStream.read();
                
            }
        } finally {
            // Both streams close even if the copy throws; closing outStream flushes what is still
            // buffered.
            if (inStream != null) {
                inStream.close();
            }
            if (outStream != null) {
                outStream.close();
            }        
        }
    }
    
    
}
