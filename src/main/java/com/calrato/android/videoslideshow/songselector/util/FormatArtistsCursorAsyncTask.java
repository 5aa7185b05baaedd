package com.calrato.android.videoslideshow.songselector.util;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.StaleDataException;
import android.os.AsyncTask;
import android.os.Build;

import com.calrato.android.usersongs.lib.AudioCursorsLoader;

/**
 * Formats a raw artists cursor: each artist is reduced to its main artist
 * (featured artists removed), and consecutive duplicate artists are skipped.
 * 
 */
public class FormatArtistsCursorAsyncTask extends ArgumentCheckAsyncTask<Object, Void, Cursor> {
    /** Used to run our callback when the task is done. */
    protected OnTaskDoneCallback<Cursor> callback;
    
    /*
     * @see com.calrato.android.videoslideshow.songselector.util.ArgumentCheckAsyncTask#checkArgumentTypes(K[])
     */
    @Override
    protected boolean checkArgumentTypes(Object... args) {
        // Null is rejected before the instanceof test so the error names the argument instead of
        // failing in getClass().
        if (args[0] == null)
            throw new IllegalArgumentException("ERROR: argument 0 is null");
        if (!(args[0] instanceof Cursor))
            throw new IllegalArgumentException("Invalid type for argument 0; Expected " + Cursor.class.toString() + ", got " + args[0].getClass().toString() + ".");
        
        if (args[1] == null)
            throw new IllegalArgumentException("ERROR: argument 1 is null");
        if (!(args[1] instanceof OnTaskDoneCallback<?>))
            throw new IllegalArgumentException("Invalid type for argument 1; Expected " + OnTaskDoneCallback.class.toString() + ", got " + args[1].getClass().toString() + ".");
        return true;
    }

    /*
     * @see com.calrato.android.videoslideshow.songselector.util.ArgumentCheckAsyncTask#getNumArguments()
     */
    @Override
    protected int getNumArguments() {
        // Cursor, then callback, as passed by executeTask.
        return 2;
    }
    
    /** 
     * Run the AsyncTask to format the artists cursor.
     * 
     * @param rawArtistsCursor The raw artists cursor.
     * @param callback Called with the formatted cursor when the task is done.
     * @return The running {@link AsyncTask}.
     */
    @SuppressLint("NewApi")
    public AsyncTask<Object, Void, Cursor> executeTask(Cursor rawArtistsCursor,
            OnTaskDoneCallback<Cursor> callback) {
        // Above API 11 the task goes to the shared thread pool instead of the default executor.
        return Build.VERSION.SDK_INT > 11 ?
                this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        rawArtistsCursor, callback)
                : 
                    this.execute(rawArtistsCursor, callback);
    }
    
    /**
     * Filter a raw artists cursor to a formatted artists cursor.
     * 
     * @see android.os.AsyncTask#doInBackground(java.lang.Object[])
     */
    @Override
    protected Cursor doInBackground(Object... args) {
        // Check arg count and types at runtime
        checkArguments(args);
        
        // Initialize function-scope variables
        Cursor rawArtistsCursor = (Cursor)args[0];
        // Kept in a field for onPostExecute, which AsyncTask runs after this returns.
        callback = (OnTaskDoneCallback<Cursor>)args[1];
        
        // Move the cursor to the first row
        rawArtistsCursor.moveToFirst();
        
        // Rows must follow ARTISTS_PROJECTION order; newFormattedArtistRow supplies the five
        // values.
        MatrixCursor formattedArtistsCursor = new MatrixCursor(AudioCursorsLoader.ARTISTS_PROJECTION);
        
        // Initialize loop variables
        String rawArtistString, formattedArtistName;
        // Against this empty start, the first artist is kept unless its main name is empty.
        String prevFormattedArtistName = "";
        Object[] formattedArtistRow;
        
        try {
            // Only neighbouring rows are compared, so the raw cursor must be sorted by artist for
            // duplicates to collapse. An empty cursor gives an empty result.
            for (int i = 0; i < rawArtistsCursor.getCount(); i++) {
                // If the task is canceled, return null
                if (isCancelled()) {
                    // Closed here because a cancelled task never delivers it to the callback.
                    formattedArtistsCursor.close();
                    return null;
                }
                
                rawArtistString = rawArtistsCursor.getString(rawArtistsCursor.getColumnIndex("artist"));
                 
                // In case the artist is something like "null", "", just treat it as "Unknown Artist"
                if (rawArtistString == null || rawArtistString.equals(""))
                    rawArtistString = "Unknown Artist";
                
                // Ampersands stay in the name here: "A & B" is kept whole, while "A ft. B" becomes
                // "A".
                formattedArtistName = getMainArtistFromString(rawArtistString, true);
                
                // Only add the row to the formatted cursor if the artist name (with featured artists
                // removed) is not the same as the previous artist.
                if ( !isDuplicateArtist(prevFormattedArtistName, rawArtistString) ) {
                    // The kept row carries the first raw row's id, key and counts for its run;
                    // later duplicates are dropped, not merged.
                    formattedArtistRow = newFormattedArtistRow(formattedArtistName, rawArtistsCursor);
                    formattedArtistsCursor.addRow(formattedArtistRow);
                }
                
                // Stored already formatted, so the next isDuplicateArtist call compares a main
                // name against a raw string.
                prevFormattedArtistName = formattedArtistName;
                
                // Move to the next row at the end of each iteration
                rawArtistsCursor.moveToNext();
            }
        } catch (StaleDataException sde) {
            // Stop on stale data and return the rows formatted so far
        }
        
        // Move the cursor to the first row in the new cursor
        formattedArtistsCursor.moveToFirst();
        
        // Return the formatted cursor
        return formattedArtistsCursor;
    }
    
    /**
     * If the task is not cancelled, and if we have a valid callback,
     * run the callback with the formatted cursor.
     * 
     * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
     */
    @Override
    protected void onPostExecute(Cursor result) {
        if (!isCancelled() && callback != null)
            callback.onTaskDone(result);
    }
    
    /**
     * Construct a new formatted artist row for this cursor and the raw artist
     * cursor passed into {@link FormatArtistsCursorAsyncTask#doInBackground(Object...)}
     * currently being iterated.
     * 
     * @param formattedArtistName The formatted artist name.
     * @param rawArtistsCursor The raw artists cursor at the current row.
     * @return An array of Objects that forms a new row in the cursor.
     */
    protected Object[] newFormattedArtistRow(String formattedArtistName, 
            Cursor rawArtistsCursor) {
        // Five values in ARTISTS_PROJECTION order. The artist column gets the formatted name; the
        // rest come from the current raw row.
        Object[] formattedArtistRow = new Object[] {
                rawArtistsCursor.getLong(rawArtistsCursor.getColumnIndex("_id")),              // 0. id
                formattedArtistName,                                                           // 1. artist 
                rawArtistsCursor.getString(rawArtistsCursor.getColumnIndex("artist_key")),     // 2. artist_key
                rawArtistsCursor.getInt(rawArtistsCursor.getColumnIndex("number_of_albums")),  // 3. number_of_albums
                rawArtistsCursor.getInt(rawArtistsCursor.getColumnIndex("number_of_tracks"))   // 4. number_of_tracks
        };
        
        return formattedArtistRow;
    }
    
    /**
     * Given an artist string, get the main artist (the artist before any ;, /,
     * "ft." in any letter case, or & if ampersands are not valid).
     * 
     * @param rawArtistString The raw, unformatted artist string.
     * @param isAmpersandValid Whether ampersands are valid within an artist
     * name; if false, they split off featured artists.
     * @return The main artist.
     */
    public static String getMainArtistFromString(String rawArtistString, boolean isAmpersandValid) {
        // Split by ;, /, ft. and, if ampersand is not valid, &
        String pattern = "((F|f)(T|t)\\.)|[/;" + (isAmpersandValid ? "" : "&") + "]"; 
        // With isAmpersandValid true the pattern is ((F|f)(T|t)\.)|[/;]; false adds & to the
        // class. Example: "A ft. B; C" splits into "A ", " B", " C". "ft" without a dot does not
        // split.
        String[] featureSplit = rawArtistString.split(pattern);
        // Only the first piece is kept, trimmed. A string starting with a separator, such as "/B",
        // gives an empty main name.
        String artistName = featureSplit[0].trim();
        
        return artistName;
    }
    
    /**
     * Given the previous artist and the artist being checked, return whether the artist
     * being checked is a duplicate of the previous one: either both have the exact
     * same (trimmed) name, or they have the same main artist name.
     * 
     * @param prevArtist The previous artist in the cursor list.
     * @param artistBeingChecked The artist to check for duplication.
     * @return True if the artist being checked is a duplicate, false otherwise.
     */
    public static boolean isDuplicateArtist(String prevArtist, String artistBeingChecked) {
        // The two sides split differently: the checked artist keeps ampersands, the previous one
        // splits on them. So previous "A & B" and current "A" are duplicates, but previous "A" and
        // current "A & B" are not.
        String artistName = getMainArtistFromString(artistBeingChecked, true);
        String cleanerPrev = getMainArtistFromString(prevArtist, false);
        
        // If the artist names are not exactly the same...
        if ( !prevArtist.trim().equals(artistBeingChecked.trim()) ) {
            // and the main artist names differ too, it's not a duplicate
            if ( !cleanerPrev.equals(artistName) )
                return false;
        }
        
        // Reached when the trimmed strings match exactly or their main names match. Both
        // comparisons are case-sensitive.
        return true;
    }
}
