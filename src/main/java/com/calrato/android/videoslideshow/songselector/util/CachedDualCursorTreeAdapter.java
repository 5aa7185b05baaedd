package com.calrato.android.videoslideshow.songselector.util;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseArray;
import android.widget.SimpleCursorTreeAdapter;

/**
 * A helper class for {@link SimpleCursorTreeAdapter} that uses grouped child 
 * cursors to support caching of two separate children of different layouts in the
 * ExpandableListView per group.
 * 
 */
public abstract class CachedDualCursorTreeAdapter extends SimpleCursorTreeAdapter {
    /** Types of child:
     * MAJOR - Major children use a layout with a slightly larger height.
     * MINOR - Minor children use smaller height layouts.
     */
    protected static enum ChildType {
        /**
         * The ordinals are the child view type ids given to the list: MAJOR is 0, MINOR is 1.
         * Reordering changes which recycled views each type gets, and adding a value also raises
         * getChildTypeCount.
         */
        MAJOR,
        MINOR
    };
    
    /**
     * Cursors of children per group, keyed by group position.
     */
    private SparseArray<TaggedCursor> cachedChildCursors;
    
    /**
     * Constructor.
     * 
     * @param cursor The result cursor for the group data to bind.
     * @param groupLayout The layout resource Id of the group layout.
     * @param groupFrom The group layout bindings.
     * @param groupTo The group item IDs.
     * @param childLayout The layout resource Id of the child layout.
     * @param childFrom The child layout bindings.
     * @param childTo The child item IDs.
     */
    public CachedDualCursorTreeAdapter(Context context, Cursor cursor,
                                       int groupLayout, String[] groupFrom, int[] groupTo,
                                       int childLayout, String[] childFrom, int[] childTo) {
        super(context, cursor, groupLayout, groupFrom, groupTo, childLayout, childFrom, childTo);
        // One entry per group position, filled only by setChildrenCursor.
        cachedChildCursors = new SparseArray<TaggedCursor>();
    }
    
    /*
     * @see android.widget.BaseExpandableListAdapter#getChildType(int, int)
     */
    @Override
    public int getChildType(int groupPosition, int childPosition) {
        // getChild hands back the group's child cursor moved to childPosition, so
        // getIsMajorFromCursor reads whatever row that cursor is on.
        Cursor childCursor = getChild(groupPosition, childPosition);
        boolean isMajorType = getIsMajorFromCursor(childCursor);
        
        // --- Get whether this child at childPosition is major given cursor info ---
        return isMajorType ? 
                ChildType.MAJOR.ordinal()
                :
                ChildType.MINOR.ordinal();
    }
    
    /**
     * Helper for extracting from a child cursor whether the child type requires
     * major or minor layout.
     * 
     * @param cursor The child cursor for a child at childPosition.
     * @return True if it is a major child, false otherwise.
     */
    protected abstract boolean getIsMajorFromCursor(Cursor cursor);
    
    /**
     * Get the saved cursor for the children of the given group.
     */
    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor) {
        // Keyed by the group cursor's position, so cached entries only hold while groups keep
        // their positions. Returns null when nothing has been cached for that position yet.
        TaggedCursor childCursor = cachedChildCursors.get(groupCursor.getPosition());
        
        return childCursor;
    }
    
    /**
     * Update cachedChildCursors then SimpleCursorTreeAdapter's impl. of this.
     */
    @Override
    public void setChildrenCursor(int groupPosition, Cursor childrenCursor) {
        // --- Cache the child cursor for this group ---
        if (childrenCursor instanceof TaggedCursor)
            cachedChildCursors.put(groupPosition, (TaggedCursor)childrenCursor);
        // Cursors that are not TaggedCursor still reach the superclass but are not cached, so
        // getChildrenCursor later returns null for that group.
        super.setChildrenCursor(groupPosition, childrenCursor);
    }

    /*
     * @see android.widget.BaseExpandableListAdapter#getChildTypeCount()
     */
    @Override
    public int getChildTypeCount() {
        // The max number of child types we have: MAJOR or MINOR
        return ChildType.values().length;
    }
}
