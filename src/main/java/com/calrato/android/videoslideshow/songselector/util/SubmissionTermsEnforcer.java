package com.calrato.android.videoslideshow.songselector.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.calrato.android.slideshowbackend.ORMHelper;
import com.calrato.android.slideshowbackend.model.User;
import com.calrato.android.videoslideshow.R;

/**
 * Enforces user song submission terms.
 * 
 */
public class SubmissionTermsEnforcer {
    /** Listens for terms accept, cancel events. */
    public static interface EnforcerListener {
        /** Called when the user accepts the submission terms. */
        public void onAccept();
        
        /** Called when the user cancels out of the submission terms. */
        public void onCancel();
    }
    
    /** Shared preferences key for the user song terms agreement. */
    public static final String USER_SONGS_TERMS_SHARED_PREFERENCES_NAME = "com.calrato.android.USER_SONG_TERMS_AGREEMENT";
    
    /** The context to which we're adding the terms dialog. */
    protected Context mContext;
    
    /** Reference to the registered listener. May be null. */
    protected EnforcerListener mListener;
    
    /** 
     * Whether we've read the shared preferences for user song 
     * terms acceptance.
     */
    protected boolean mLoadedAcceptance;
    
    /** User song terms acceptance value. */
    protected boolean mHasAcceptedTerms;
    
    /**
     * Constructor.
     * 
     * @param context The context.
     * @param listener A listener for cancels and accepts.
     */
    public SubmissionTermsEnforcer(Context context, EnforcerListener listener) {
        // Acceptance is read from preferences on first use, not here.
        mContext = context;
        mListener = listener;
        mHasAcceptedTerms = false;
        mLoadedAcceptance = false;
    }
    
    /**
     * Prompt the user with the submission terms dialog if they haven't
     * previously accepted the terms.
     * 
     * @return True if we showed the prompt, false otherwise.
     */
    public boolean promptIfNecessary() {
        // Only acceptance is ever stored, and nothing here clears it, so once a user has accepted,
        // the dialog does not show again for that user.
        if (hasUserAcceptedSubmissionTerms())
            return false;
        
        // --- Show the submission terms dialog ---
        Dialog dialog = getSubmissionTermsDialog();
        dialog.show();
        return true;
    }
    
    /**
     * Get whether the user has previously accepted the submission terms.
     * 
     * @return True if the user exists and has previously accepted, false otherwise.
     */
    protected boolean hasUserAcceptedSubmissionTerms() {
        // Preferences are read at most once per instance. After that the cached value is used, and
        // saveSubmissionTermsAccept keeps it in step.
        if (mLoadedAcceptance)
            return mHasAcceptedTerms;
        
        // --- Try to load from shared prefs ---
        User currentUser = ORMHelper.userDao.getCurrentUser();
        // No current user counts as not accepted and caches nothing, so later calls check again.
        if (currentUser == null)
            return false;
       
       // --- Get the prefs key for this user ---
       String userKey = currentUser.isAnonymous ? 
                            "anonymous@calrato.com"
                            : 
                            currentUser.email;
       
       // Every anonymous user maps to one fixed key, so acceptance in one anonymous session covers
       // all of them.
       SharedPreferences prefs = mContext.getSharedPreferences(USER_SONGS_TERMS_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
       mHasAcceptedTerms = prefs.getBoolean(userKey, false);
       mLoadedAcceptance = true;
       return mHasAcceptedTerms;
    }
    
    /**
     * Save the user's accept of the submission terms.
     */
    protected void saveSubmissionTermsAccept() {
        // With no current user nothing is saved and the cached flag stays as it was, yet
        // onAcceptSubmissionTerms still calls onAccept.
        User currentUser = ORMHelper.userDao.getCurrentUser();
        if (currentUser == null)
            return;
       
       // --- Get the prefs key for this user ---
       String userKey = currentUser.isAnonymous ? 
                            "anonymous@calrato.com"
                            : 
                            currentUser.email;
        
        // --- Save to shared prefs ---
        SharedPreferences prefs = mContext.getSharedPreferences(USER_SONGS_TERMS_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Only true is ever written. Cancel writes nothing, so the dialog comes back on the next
        // prompt.
        editor.putBoolean(userKey, true);
        editor.commit();
        
        mLoadedAcceptance = true;
        mHasAcceptedTerms = true;
    }
    
    /**
     * Get the submission terms dialog.
     * 
     * @return A popup alert dialog window for displaying our submission terms.
     */
    protected Dialog getSubmissionTermsDialog() {
        // Build the dialog box
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        // Add the buttons and listeners
        builder
        .setPositiveButton("Accept", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // On accept, we save the user's acceptance of the terms
                onAcceptSubmissionTerms();
            }
        })
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onCancelSubmissionTerms();
            }
        });
        
        // Set the inflated layout
        View inflatedContent = LayoutInflater
                        .from(mContext)
                        .inflate(R.layout.settings_popup,
                                 null);
        TextView subTermsTextView = (TextView) inflatedContent.findViewById(R.id.settings_popup_text);
        subTermsTextView.setText(R.string.submission_terms);
        // Lets long terms text scroll inside the TextView.
        subTermsTextView.setMovementMethod(new ScrollingMovementMethod());
        builder.setTitle("Submission Terms").setView(inflatedContent);
        AlertDialog dialog = builder.create();
        // Touch-outside is off, but the back key can still cancel the dialog, which calls neither
        // onAccept nor onCancel.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
    
    /**
     * Helper function for handling when the user accepts the submission terms.
     */
    protected void onAcceptSubmissionTerms() {
        // Saved before notifying, so a listener that prompts again gets false.
        saveSubmissionTermsAccept();
        
        if (mListener != null)
            mListener.onAccept();
    }
    
    /**
     * Helper function for when the user cancels out of the submission terms
     * popup.
     */
    protected void onCancelSubmissionTerms() {
        if (mListener != null)
            mListener.onCancel();
    }
}
