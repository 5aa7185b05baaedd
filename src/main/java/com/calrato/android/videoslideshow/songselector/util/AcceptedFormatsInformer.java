package com.calrato.android.videoslideshow.songselector.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.calrato.android.slideshowbackend.ORMHelper;
import com.calrato.android.slideshowbackend.model.User;

/**
 * A helper class for notifying users of the permitted formats for
 * user submitted songs.
 * 
 */
public class AcceptedFormatsInformer {
    /**
     * Interface definition for a callback to be invoked when the user dismisses
     * the informer.
     */
    public static interface InformerListener {
        /** Called when the user dismisses the informer. */
        public void onOK();
    }
    
    /** Shared preferences key for user songs audio formats informer. */
    public static final String USER_SONGS_FORMAT_INFORMER_SHARED_PREFERENCES_NAME = "com.calrato.android.USER_SONG_FORMAT_INFORM";
    
    /** Number of times to inform the user. */
    public static int TIMES_TO_INFORM = 1;
    
    /** Reference to the registered listener. */
    protected InformerListener mListener;
    
    /** The context to which we're adding the informer. */
    protected Context mContext;
    
    /**
     * Whether we've read the shared preferences for number of times informed.
     */
    protected boolean mLoadedInformed;
    
    /** Number of times the user has been informed. */
    protected int mNumTimesInformed;
    
    /**
     * Constructor.
     * 
     * @param context The context.
     * @param listener A listener for the user dismissing the informer.
     */
    public AcceptedFormatsInformer(Context context, InformerListener listener) {
        // Count and load flag start unset; the real count is read from preferences on first use,
        // not here.
        mContext = context;
        mListener = listener;
        mLoadedInformed = false;
        mNumTimesInformed = 0;
    }
    
    /**
     * Show the user the accepted formats prompt if they haven't previously
     * seen it often enough. Will invoke the listener's onOK callback when
     * the user dismisses the prompt.
     * 
     * @return True if we showed the prompt, false otherwise.
     */
    public boolean promptIfNecessary() {
        // TIMES_TO_INFORM is public and non-final, so any code can change the threshold at run
        // time. With the default of 1, the prompt shows until one OK has been saved.
        if (numTimesUserInformed() >= TIMES_TO_INFORM)
            return false;
        
        // --- Show the format informer ---
        Dialog dialog = getFormatInformDialog();
        dialog.show();
        
        return true;
    }
    
    /**
     * Get the number of times the user has been shown the informer.
     * 
     * @return Number of times the user has been informed.
     */
    protected int numTimesUserInformed() {
        // Preferences are read at most once per instance. After that, the field is used, and
        // saveInformed keeps it in step.
        if (mLoadedInformed)
            return mNumTimesInformed;
        
        // --- Try to load from shared prefs ---
        User currentUser = ORMHelper.userDao.getCurrentUser();
        // With no current user this returns 0 and caches nothing, so the next call tries the
        // preferences again.
        if (currentUser == null)
            return 0;
        
        // --- Get the prefs key for this user ---
        String key = currentUser.isAnonymous ? 
                        "anonymous@calrato.com" 
                        : 
                        currentUser.email;
        
        // Every anonymous user maps to one fixed key, so anonymous sessions share a single count.
        SharedPreferences prefs = mContext.getSharedPreferences(USER_SONGS_FORMAT_INFORMER_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        mNumTimesInformed = prefs.getInt(key, 0);
        mLoadedInformed = true;
        return mNumTimesInformed;
    }
    
    /**
     * Save the given number of times the user has been
     * shown the informer.
     * 
     * @param numTimes The number of times the user has been informed.
     */
    protected void saveInformed(int numTimes) {
        // With no current user nothing is written and the cached count is left alone, so the
        // prompt will show again.
        User currentUser = ORMHelper.userDao.getCurrentUser();
        if (currentUser == null)
            return;
       
       // --- Get the prefs key for this user ---
       String userKey = currentUser.isAnonymous ? 
                            "anonymous@calrato.com" 
                            : 
                            currentUser.email; 
        
        // --- Save to shared prefs ---
        SharedPreferences prefs = mContext.getSharedPreferences(USER_SONGS_FORMAT_INFORMER_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        // commit() writes synchronously, so the new count is stored before onOK runs.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(userKey, numTimes);
        editor.commit();
        
        mLoadedInformed = true;
        mNumTimesInformed = numTimes;
    }
    
    /**
     * Build the format informer dialog.
     */
    protected Dialog getFormatInformDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Saved before onOK, so a listener that calls promptIfNecessary again sees the new
                // count and gets false.
                saveInformed(mNumTimesInformed + 1);
                mListener.onOK();
            }
        })
        .setTitle("Heads Up")
        .setMessage("Only MP3 and AAC-encoded M4A songs are supported.");
                    
        AlertDialog dialog = builder.create();
        // Only touch-outside is disabled. The back key can still cancel the dialog, which neither
        // saves the count nor calls onOK.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
