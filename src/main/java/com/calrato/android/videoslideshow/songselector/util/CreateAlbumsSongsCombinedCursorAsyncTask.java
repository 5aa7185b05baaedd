package com.calrato.android.videoslideshow.songselector.util;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;

import com.calrato.android.usersongs.lib.AudioCursorsLoader;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Builds a combined cursor of album rows and song rows from a raw songs
 * cursor. An album row is inserted before each run of songs with the same
 * album name, and album rows are marked by the is_album_type column.
 * The resulting cursor is tagged with the given group id.
 * 
 */
public class CreateAlbumsSongsCombinedCursorAsyncTask extends ArgumentCheckAsyncTask<Object, Void, TaggedCursor> {
    /**
     * Static, so builds from all instances run one at a time, even when tasks run side by side on
     * the thread pool. Created lazily in onPreExecute.
     */
    private static Object lockObject = null;
    /** Used to run our callback when the task is done. */
    protected OnTaskDoneCallback<TaggedCursor> callback;
    
    /**
     * Appended as the last projection column: 1 marks an album row, 0 a song row.
     */
    private static final String IS_ALBUM_TYPE_COLUMN = "is_album_type";
    
    /**
     * Convert the current row in the given cursor to an albums-type row
     * for our returned combined cursor.
     * 
     * @param rawSongsCursor The cursor from which we're converting the current row.
     * @param rowId The id to use for the album row.
     * @return An array of object row data, containing data from the given
     * cursor.
     */
    private Object[] albumRowForCursor(Cursor rawSongsCursor, long rowId) {
        // Values must follow the projection built in doInBackground, songs projection order then
        // is_album_type, and the 19 values must equal its column count or MatrixCursor.addRow
        // throws. Only album, album_id, album_key and year come from the current song.
        Object[] albumRow = new Object[] {
                rowId,                                                                  // Id
                "",                                                                     // Title Key
                "",                                                                     // Title
                rawSongsCursor.getString(rawSongsCursor.getColumnIndex("album")),       // Album
                rawSongsCursor.getLong(rawSongsCursor.getColumnIndex("album_id")),      // Album Id
                rawSongsCursor.getString(rawSongsCursor.getColumnIndex("album_key")),   // Album Key
                "",                                                                     // Artist
                0,                                                                      // Artist Id
                "",                                                                     // Artist Key
                0,                                                                      // Duration
                0,                                                                      // Bookmark
                "",                                                                     // Composer
                0,                                                                      // Is Music (FALSE for albums)
                0,                                                                      // Track
                rawSongsCursor.getInt(rawSongsCursor.getColumnIndex("year")),           // Year
                "",                                                                     // Display Name
                "",                                                                     // Mime Type
                "",                                                                     // Url
                1                      // Is album
        };
        
        return albumRow;
    }
    
    /**
     * Convert the current row in the given cursor to an songs-type row
     * for our returned combined cursor.
     * 
     * @param rawSongsCursor The cursor from which we're converting the current row.
     * @return An array of object row data, containing data from the given
     * cursor.
     */
    private Object[] songRowForCursor(Cursor rawSongsCursor) {
        // Same column order and count as albumRowForCursor, with 0 last to mark a song. Reads the
        // row the raw cursor is currently on.
        Object[] songRow = new Object[] { 
                rawSongsCursor.getLong(rawSongsCursor.getColumnIndex("_id")),                   // Id
                rawSongsCursor.getString(rawSongsCursor.getColumnIndex("title_key")),           // Title Key
                rawSongsCursor.getString(rawSongsCursor.getColumnIndex("title")),               // Title
                rawSongsCursor.getString(rawSongsCursor.getColumnIndex("album")),               // Album
                rawSongsCursor.getLong(rawSongsCursor.getColumnIndex("album_id")),              // Album Id
                rawSongsCursor.getString(rawSongsCursor.getColumnIndex("album_key")),           // Album Key
                rawSongsCursor.getString(rawSongsCursor.getColumnIndex("artist")),              // Artist
                rawSongsCursor.getLong(rawSongsCursor.getColumnIndex("artist_id")),             // Artist Id
                rawSongsCursor.getString(rawSongsCursor.getColumnIndex("artist_key")),          // Artist Key
                rawSongsCursor.getLong(rawSongsCursor.getColumnIndex("duration")),              // Duration
                rawSongsCursor.getLong(rawSongsCursor.getColumnIndex("bookmark")),              // Bookmark
                rawSongsCursor.getString(rawSongsCursor.getColumnIndex("composer")),            // Composer
                rawSongsCursor.getInt(rawSongsCursor.getColumnIndex("is_music")),               // Is Music
                rawSongsCursor.getInt(rawSongsCursor.getColumnIndex("track")),                  // Track
                rawSongsCursor.getInt(rawSongsCursor.getColumnIndex("year")),                   // Year
                rawSongsCursor.getString(rawSongsCursor.getColumnIndex("_display_name")),       // Display Name
                rawSongsCursor.getString(rawSongsCursor.getColumnIndex("mime_type")),           // Mime Type
                rawSongsCursor.getString(rawSongsCursor.getColumnIndex("_data")),               // Url
                0                     // Is album
        };
        return songRow;
    }
    
    /*
     * @see com.calrato.android.videoslideshow.songselector.util.ArgumentCheckAsyncTask#checkArgumentTypes(K[])
     */
    @Override
    protected boolean checkArgumentTypes(Object... args) {
        // Argument order is fixed by executeTask: cursor, boxed group id, callback.
        if (!(args[0] instanceof Cursor))
            throw new IllegalArgumentException("Invalid type for argument 0; Expected " + Cursor.class.toString() + ", got " + args[0].getClass().toString() + ".");
        if (!(args[1] instanceof Integer))
            throw new IllegalArgumentException("Invalid type for argument 1; Expected " + Integer.class.toString() + ", got " + args[1].getClass().toString() + ".");
        if (!(args[2] instanceof OnTaskDoneCallback<?>))
            throw new IllegalArgumentException("Invalid type for argument 2; Expected " + OnTaskDoneCallback.class.toString() + ", got " + args[2].getClass().toString() + ".");
        return true;
    }

    /*
     * @see com.calrato.android.videoslideshow.songselector.util.ArgumentCheckAsyncTask#getNumArguments()
     */
    @Override
    protected int getNumArguments() {
        // Must match the three values executeTask passes.
        return 3;
    }
    
    /**
     * Runs on the calling thread before doInBackground, which throws if the lock was never
     * created.
     */
    @Override
    protected void onPreExecute() {
        // Initialize static lock object
        if (CreateAlbumsSongsCombinedCursorAsyncTask.lockObject == null)
            CreateAlbumsSongsCombinedCursorAsyncTask.lockObject = new Object();
    }
    
    /** 
     * Run the AsyncTask to build the combined albums and songs cursor.
     * 
     * @param rawSongsCursor The raw songs cursor.
     * @param groupId The group id to tag the resulting cursor with.
     * @param callback Called with the resulting cursor when the task is done.
     * @return The running {@link AsyncTask}.
     */
    @SuppressLint("NewApi")
    public AsyncTask<Object, Void, TaggedCursor> executeTask(Cursor rawSongsCursor, int groupId,
                                                             OnTaskDoneCallback<TaggedCursor> callback) {
        // Above API 11 the task goes to the shared thread pool, so it is not queued behind other
        // tasks on the default serial executor; otherwise plain execute is used.
        return Build.VERSION.SDK_INT > 11 ?
                this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
                                       rawSongsCursor, groupId, callback)
                : 
                this.execute(rawSongsCursor, groupId, callback);
    }
    
    /**
     * Combine a raw songs cursor with album rows into a tagged cursor.
     * 
     * @see android.os.AsyncTask#doInBackground(java.lang.Object[])
     */
    @Override
    protected TaggedCursor doInBackground(Object... args) {
        // Check arg count and types at runtime
        checkArguments(args);
        
        // Build the matrix cursor projection with is_album_type included
        ArrayList<String> projWithoutIsAlbumRow = new ArrayList<String>(Arrays.asList(AudioCursorsLoader.SONGS_PROJECTION));
        // The extra column goes last, which is why both row builders put the album flag last.
        projWithoutIsAlbumRow.add(IS_ALBUM_TYPE_COLUMN);
        String[] projWithIsAlbumRow = projWithoutIsAlbumRow.toArray(new String[0]);
        
        // Initialize function-scope variables
        Cursor rawSongsCursor = (Cursor)args[0];
        // Unboxes the Integer checked above. It becomes the cursor's tag, so the adapter can tell
        // which group the result belongs to.
        int groupId = (Integer)args[1];
        // Kept in a field for onPostExecute. AsyncTask makes fields written here visible there.
        callback = (OnTaskDoneCallback<TaggedCursor>)args[2];
        TaggedMatrixCursor albumsSongsCombinedCursor = new TaggedMatrixCursor(projWithIsAlbumRow);
        albumsSongsCombinedCursor.setTag(groupId);
        
        // lockObject is static, so once any instance has run onPreExecute this check passes for
        // every later one.
        if (CreateAlbumsSongsCombinedCursorAsyncTask.lockObject == null)
            throw new IllegalStateException("onPreExecute was not called. Please use the standard API to use this class.");
        
        synchronized(CreateAlbumsSongsCombinedCursorAsyncTask.lockObject) {
            // Move the cursor to the first row
            rawSongsCursor.moveToFirst();
            // Starting from an empty name means the first row opens an album unless its own album
            // name is empty.
            String prevAlbumName = "";
            long albumRowId = 0;
            // Albums are detected only as consecutive runs, so the raw cursor must be ordered by
            // album. An album split into two runs gets two album rows. An empty raw cursor yields
            // an empty combined cursor.
            for (int pos = 0; pos < rawSongsCursor.getCount(); pos++) {
                // If the task is canceled, return null
                if (isCancelled()) {
                    // Closed here because a cancelled task never hands its result to the callback.
                    albumsSongsCombinedCursor.close();
                    return null;
                }
                
                // Add an album row whenever the album name changes
                String albumName = rawSongsCursor.getString(rawSongsCursor.getColumnIndex("album"));
                // An album row goes right before the first song of each run. With 10 songs, the
                // album rows get ids 11, 12, 13 in order of appearance.
                if ( !albumName.equals(prevAlbumName) ) {
                    // Album row ids start after the song ids
                    Object[] albumRow = albumRowForCursor(rawSongsCursor, rawSongsCursor.getCount() + albumRowId + 1);
                    albumsSongsCombinedCursor.addRow(albumRow);
                    albumRowId++;
                }
                
                Object[] row = songRowForCursor(rawSongsCursor);
                albumsSongsCombinedCursor.addRow(row);
                
                // Compared as exact strings, so albums differing only in case start separate runs.
                prevAlbumName = albumName;
                
                // Move to the next row at the end of each iteration
                rawSongsCursor.moveToNext();
            }
        }
        
        // Move the cursor to the first row in the new cursor
        albumsSongsCombinedCursor.moveToFirst();
        
        // --- Return the combined cursor ---
        return albumsSongsCombinedCursor;
    }
    
    /**
     * If the task is not cancelled, and if we have a valid callback,
     * run the callback with the combined cursor.
     * 
     * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
     */
    @Override
    protected void onPostExecute(TaggedCursor result) {
        // Runs on the UI thread. The task does not close the combined cursor, so the callback
        // takes it over.
        if (!isCancelled() && callback != null)
            callback.onTaskDone(result);
    }
}
