package com.calrato.android.videoslideshow.songselector.util;

import android.database.Cursor;

/**
 * An {@link Cursor} with additional data attached to it.
 * 
 * Used for ExpandableListView children so we know what cursors the cached child
 * cursors are linked to.
 * 
 */
public interface TaggedCursor extends Cursor {
    /**
     * Sets the tag (group ID) of this cursor.
     * 
     * @param tag The group ID.
     */
    public abstract void setTag(int tag);
    
    /**
     * Returns the tag (group ID) of this cursor.
     * 
     * @return The corresponding group ID.
     */
    public abstract int getTag();
}
