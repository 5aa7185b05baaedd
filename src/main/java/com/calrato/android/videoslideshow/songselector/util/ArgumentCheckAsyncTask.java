package com.calrato.android.videoslideshow.songselector.util;

import android.os.AsyncTask;

/**
 * A wrapper for {@link AsyncTask} that does modest argument checking.
 * 
 */
public abstract class ArgumentCheckAsyncTask<K, T, V> extends AsyncTask<K, T, V> {
    /**
     * Check the arguments passed to {@link AsyncTask#execute} or
     * {@link AsyncTask#executeOnExecutor}.
     * 
     * @return True if the args are ok.
     */
    protected boolean checkArguments(K... args) {
        // A wrong count throws instead of returning false. For example, two args for a three-arg
        // task fail here before any type check.
        if (args.length != getNumArguments())
            throw new IllegalArgumentException("Invalid number of arguments! Expected " + getNumArguments() + ". got " + args.length + ".");
        
        // Runs only once the count matches, so subclasses can index args up to getNumArguments() -
        // 1 without bounds checks.
        return checkArgumentTypes(args);
    }
    
    /**
     * Check argument types.
     * 
     * @param args The arguments passed to {@link AsyncTask#execute} or
     * {@link AsyncTask#executeOnExecutor}.
     * 
     * @return True if the arg types are ok.
     */
    protected abstract boolean checkArgumentTypes(K... args);
    
    /**
     * Get the number of arguments we're expecting.
     * 
     * @return The number of expected arguments for this task.
     */
    protected abstract int getNumArguments();
    
    /**
     * Interface definition for a callback to be invoked when the task is done.
     *
     * @param <V> The callback parameter type.
     */
    public interface OnTaskDoneCallback<V> {
        /** Called when the task is done. */
        public void onTaskDone(V result);
    }
}
