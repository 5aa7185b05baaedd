/*
 * A MatrixCursor that also stores an int tag, set and read through the TaggedCursor interface, so
 * the caller can tell which request built the cursor.
 */
package com.calrato.android.videoslideshow.songselector.util;

import android.database.MatrixCursor;

/**
 * A {@link MatrixCursor} that carries the group ID it was built for.
 */
public class TaggedMatrixCursor extends MatrixCursor implements TaggedCursor {

    /**
     * Stays 0 until setTag is called.
     */
    private int tag;

    public TaggedMatrixCursor(String[] columnNames) {
        super(columnNames);
    }

    @Override
    public void setTag(int tag) {
        this.tag = tag;
    }

    @Override
    public int getTag() {
        return tag;
    }
}
