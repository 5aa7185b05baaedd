package com.calrato.android.videoslideshow.songselector;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calrato.android.ANLog;
import com.calrato.android.usersongs.lib.AudioCursorsLoader;
import com.calrato.android.usersongs.lib.CursorLoaderListener;
import com.calrato.android.videoslideshow.R;
import com.calrato.android.videoslideshow.songselector.util.ArgumentCheckAsyncTask;
import com.calrato.android.videoslideshow.songselector.util.CachedDualCursorTreeAdapter;
import com.calrato.android.videoslideshow.songselector.util.CreateAlbumsSongsCombinedCursorAsyncTask;
import com.calrato.android.videoslideshow.songselector.util.FormatArtistsCursorAsyncTask;
import com.calrato.android.videoslideshow.songselector.util.TaggedCursor;
import com.calrato.android.videoslideshow.usersongs.UISong;

/**
 * Expandable list of artists as groups. Each artist's children come from one combined cursor
 * holding album label rows (MAJOR) and song rows (MINOR). Group and child cursors are both loaded
 * asynchronously.
 */
public class UserSongsAdapter extends CachedDualCursorTreeAdapter {

    // index value to signal that the item is unselected.
    protected static final int UNSELECTED_INDEX = -1;
    /**
     * Selection is kept as a (group, child) position pair. When nothing is selected, both hold
     * UNSELECTED_INDEX.
     */
    protected int selectedItemPosition = UNSELECTED_INDEX;
    protected int selectedItemGroup;
    protected UISong currentlyWaitingSong = null;
    protected UISong currentlyPlayingSong = null;
    private LayoutInflater inflater;
    private AudioCursorsLoader audioCursorsLoader;
    /**
     * Holds each pending loader callback under its own id until that callback fires. Ids come from
     * nextCursorLoaderListenerId, which only ever increments.
     */
    private SparseArray<CursorLoaderListener> cursorLoaderListeners;
    private int nextCursorLoaderListenerId;
    private Context mContext;
    SongTile lastSelectedSongTile;

    public UserSongsAdapter(Context context, Cursor groupCursor, AudioCursorsLoader audioCursorManager)
    {
        super(context, groupCursor,
                R.layout.choose_song_group_tile, new String[] {}, new int[] {},
                R.layout.choose_song_song_tile, new String[] {}, new int[] {});
        audioCursorsLoader = audioCursorManager;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;

        cursorLoaderListeners = new SparseArray<CursorLoaderListener>();
        // The adapter always starts with no group cursor, whatever was passed in. The artist
        // cursor is swapped in once loadGroupCursor completes.
        this.setGroupCursor(null);
        loadGroupCursor();
    }

    /**
     * Queries all artists, ordered by artist_key, under cursor id 0. The result is handed to
     * onLoadGroupCursor.
     */
    private void loadGroupCursor() {

        /*
        * This CursorLoaderListener instance is created just to get an id.
        * That id will be used to track this callback when it completes, and
        * then this CursorLoaderListener instance will be discarded.
        * */
        CursorLoaderListener listener = new CursorLoaderListener() {
            @Override
            public void onCursorLoaded(Cursor cursor, int id) {
                // avoid NPE appearing in log on app close
                if (UserSongsAdapter.this != null) {
                    // The result is delivered before the listener is dropped from the map.
                    UserSongsAdapter.this.onLoadGroupCursor(cursor, id);
                    if (cursorLoaderListeners != null)
                    {
                        // getId() is this listener's own key in the map, not the loader's cursor
                        // id passed as id.
                        cursorLoaderListeners.remove(getId());
                    }
                }
            }
        };
        //set the id
        listener.setId(nextCursorLoaderListenerId++);
        // and add it to the collection
        this.cursorLoaderListeners.put(listener.getId(), listener);

        //make the actual call
        audioCursorsLoader.loadMediaAsync(
                AudioCursorsLoader.MediaType.ARTISTS,
                AudioCursorsLoader.ARTISTS_PROJECTION,
                "",
                new String[] {},
                "artist_key",
                0, /*cursor id */
                listener);

    }

    /**
     * Reformats the raw artist cursor in a background task. The result then replaces the group
     * cursor through swapCursor, which closes the previous one.
     */
    @SuppressLint("NewApi")
    private void onLoadGroupCursor(Cursor cursor, int id) {
        //format the cursor data appropriately
        ArgumentCheckAsyncTask.OnTaskDoneCallback<Cursor> callback =
                new ArgumentCheckAsyncTask.OnTaskDoneCallback<Cursor> () {

            @Override
            public void onTaskDone(Cursor result) {
                // avoid NPE appearing in log on app close
                if (UserSongsAdapter.this != null) {
                    //and then swap in the new, convenient cursor
                    UserSongsAdapter.this.swapCursor(result);
                }
            }
        };

        FormatArtistsCursorAsyncTask t = new FormatArtistsCursorAsyncTask();
        t.executeTask(cursor, callback);
    }

    /**
     * groupCursor must already be positioned on the artist row. Its position becomes the cursor id
     * sent to the loader, and it comes back as id in onLoadChildCursor.
     */
    private void loadChildCursorAsync(Cursor groupCursor)
    {
        int groupPosition = groupCursor.getPosition();
        String artistInCursor =
                groupCursor.getString(
                        groupCursor.getColumnIndex(
                                "artist"));
        // Matches songs whose artist is exactly this artist, or starts with this artist followed
        // by ";" or "/". For artist "A" that covers "A", "A;B" and "A/B". Rows with IS_MUSIC equal
        // to 0 are excluded.
        String selectionClause =
                "((artist LIKE ?) OR (artist LIKE ?) OR (artist LIKE ?)) AND" +
                "(" +
                MediaStore.Audio.Media.IS_MUSIC +
                " <> 0 )";
        String[] selectionArgs = {artistInCursor + ";%", artistInCursor + "/%", artistInCursor};
        // Newest year first, then album, then track number. This keeps each album's songs together
        // for the combined album/song cursor.
        String sortOrder
                =
                MediaStore.Audio.Media.YEAR +
                " DESC," +
                " " +
                MediaStore.Audio.Media.ALBUM +
                ", " +
                MediaStore.Audio.Media.TRACK;

        /*
                 * This CursorLoaderListener instance is created just to get an id.
                 * That id will be used to track this callback when it completes, and
                 * then this CursorLoaderListener instance will be discarded.
                 * */
        CursorLoaderListener listener = new CursorLoaderListener() {
            @Override
            public void onCursorLoaded(Cursor cursor, int id) {
                // avoid NPE appearing in log on app close
                if (UserSongsAdapter.this != null) {
                    UserSongsAdapter.this.onLoadChildCursor(cursor, id);
                    if (cursorLoaderListeners != null)
                    {
                        cursorLoaderListeners.remove(getId());
                    }
                }
            }
        };
        //set the id
        listener.setId(nextCursorLoaderListenerId++);
        // and add it to the collection
        this.cursorLoaderListeners.put(listener.getId(), listener);
        audioCursorsLoader.loadMediaAsync(
                AudioCursorsLoader.MediaType.SONGS,
                AudioCursorsLoader.SONGS_PROJECTION,
                selectionClause,
                selectionArgs,
                sortOrder,
                groupPosition,
                listener);
    }

    @SuppressLint("NewApi")
    private void onLoadChildCursor(Cursor cursor, int id) {
        // reqId is the group position that was passed as the cursor id in loadChildCursorAsync.
        final Integer reqId = id;
        ArgumentCheckAsyncTask.OnTaskDoneCallback<TaggedCursor> callback =
                new ArgumentCheckAsyncTask.OnTaskDoneCallback<TaggedCursor> () {

            @Override
            public void onTaskDone(TaggedCursor result) {
                // ignore a missing result
                if (UserSongsAdapter.this != null && result != null)
                {
                    //swap in the new albums query with the groupPositionReq as "tag"
                    UserSongsAdapter.this.setChildrenCursor(reqId, result);
                }
            }
        };

        CreateAlbumsSongsCombinedCursorAsyncTask t = new CreateAlbumsSongsCombinedCursorAsyncTask();
        t.executeTask(cursor, reqId, callback);
    }

    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor)
    {
        // The superclass returns the cached child cursor for this group, or null if none has been
        // stored yet.
        Cursor retVal = super.getChildrenCursor(groupCursor);
        if (retVal == null)
        {
            // not cached yet, so start an asynchronous query
            UserSongsAdapter.this.loadChildCursorAsync(groupCursor);
            // if we don't have a cursor prepared, just return null
            retVal = null;
        }
        return retVal;
    }

    @Override
    public View newChildView(
            Context context,
            Cursor cursor,
            boolean isLastChild,
            ViewGroup parent) {
        // check the child type at the cursor position to determine what kind of view we need to inflate
        TaggedCursor taggedChildCursor = (TaggedCursor) cursor;
        // Child cursors must be TaggedCursors whose tag is the group position; any other cursor
        // fails this cast.
        int groupPos = taggedChildCursor.getTag();
        View retVal;
        // The layout inflated here must match the cast in bindChildView. MAJOR rows need a
        // UserSongsAlbumTile and MINOR rows need a SongTile.
        if (getChildType(groupPos, cursor.getPosition()) == ChildType.MAJOR.ordinal())
        {
            // album label - this is the major type
            retVal = inflater.inflate(R.layout.choose_song_user_album_tile, null);
        } else {
            // song tile - this is the minor type
            retVal = inflater.inflate(R.layout.choose_song_song_tile, null);
        }
        return retVal;
    }

    @Override
    protected void bindChildView(
            View view,
            Context context,
            Cursor cursor,
            boolean isLastChild) {
        // check the child type at the cursor position to determine what kind of view to bind
        TaggedCursor taggedChildCursor = (TaggedCursor) cursor;
        int groupPos = taggedChildCursor.getTag();
        if (getChildType(groupPos, cursor.getPosition()) == ChildType.MAJOR.ordinal())
        {
            // album label - this is the major type
            bindAlbumItemView((UserSongsAlbumTile) view, context, cursor);
        } else {
            // song tile - this is the minor type
            bindTrackItemView((SongTile) view, context, cursor);
        }
    }

    private void bindAlbumItemView(
            final UserSongsAlbumTile view,
            Context context,
            Cursor cursor)
    {
        view.setAlbum(cursor.getString(cursor.getColumnIndex("album")));
    }

    private void bindTrackItemView(
            final SongTile view,
            Context context,
            Cursor cursor)
    {
        // The tag is the group position, which together with the cursor position identifies this
        // row for selection.
        TaggedCursor taggedChildCursor = (TaggedCursor) cursor;
        int groupPos = taggedChildCursor.getTag();

        //grab the song from the cursor
        UISong desiredSong = new UISong(cursor);

        //see if it should be selected, and update the tile
        view.setSong
                (
                        desiredSong,
                        matchesCurrentlySelectedPosition(groupPos, cursor.getPosition())
                );

        // turn on / off any play state as necessary (2 = waiting, 1 = playing, 0 = static)
        if (desiredSong.equals(this.currentlyWaitingSong))
        {
            view.setSongPlayState(SongTile.SONG_PLAY_STATE_WAITING);
        } else if (desiredSong.equals(this.currentlyPlayingSong))
        {
            view.setSongPlayState(SongTile.SONG_PLAY_STATE_PLAYING);
        } else {
            view.setSongPlayState(SongTile.SONG_PLAY_STATE_STOPPED);
        }

        //create an anonymous OnClickListener
        final Context listContext = context;
        // The positions are copied now because the cursor moves on to other rows after binding.
        final int groupPosFinal = taggedChildCursor.getTag();
        final int childPosFinal = cursor.getPosition();
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ANLog.info("SongTile Clicked ... ");
                if (v instanceof SongTile) {
                    /*
                    * get the current state and make the appropriate
                    * change. if the view is highlighted, then unhighlight
                    * it. if unhighlighted, then highlight it
                    * */

                    //if this is not already selected
                    if (!matchesCurrentlySelectedPosition(groupPosFinal, childPosFinal))
                    {
                        //let this view know it is selected
                        UserSongsAdapter.this.setSelectedItem(groupPosFinal, childPosFinal);
                        // keep track of which view is highlighted last!
                        lastSelectedSongTile = (SongTile) v;
                        if (listContext != null && listContext instanceof SongTile.SongInteractionListener)
                        {
                            if (v instanceof SongTile && ((SongTile) v).getSong() != null) {
                                // let it tell upstream what was clicked
                                ((SongTile.SongInteractionListener) listContext).chooseSong(((SongTile) v).getSong());
                            }
                        }
                    } else {
                        // this highlighted view was clicked so let upstream know to deselect all
                        UserSongsAdapter.this.setSelectedItem(UNSELECTED_INDEX, UNSELECTED_INDEX);
                        lastSelectedSongTile = null;
                        if (listContext != null && listContext instanceof SongTile.SongInteractionListener)
                        {
                            ((SongTile.SongInteractionListener) listContext).clearChosenSong();
                        }
                    }
                    // Uses the play state the tile received at bind time. listContext must be a
                    // ChooseSongActivity here, or this cast throws.
                    if(((SongTile) v).songPlayState == SongTile.SONG_PLAY_STATE_STOPPED) {
                        ((ChooseSongActivity) listContext).stopPlayingSong();
                    }
                }
                // redraw so the selection state is updated
                UserSongsAdapter.this.notifyDataSetChanged();
            }
        });

    }

    @Override
    public View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
        return inflater.inflate(R.layout.choose_song_group_tile, null);
    }

    @Override
    protected void bindGroupView(
            View view,
            Context context,
            Cursor cursor,
            boolean isExpanded) {
        // Group views are normally SongGroupTiles, but an album tile passed in here is bound as an
        // album label.
        if (view instanceof SongGroupTile) {
            final SongGroupTile v = (SongGroupTile) view;
            v.setSongGroupName(cursor.getString(cursor.getColumnIndex("artist")));
            v.setExpandedState(isExpanded);
        } else if (view instanceof UserSongsAlbumTile) {
            bindAlbumItemView((UserSongsAlbumTile) view, context, cursor);
        }
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // The group cursor is repositioned here because bindGroupView reads the row at the
        // cursor's current position.
        Cursor groupCursor = getCursor();
        groupCursor.moveToPosition(groupPosition);

        View v;
        if (convertView == null) {
            v = newGroupView(mContext, groupCursor, isExpanded, parent);
        } else {
            v = convertView;
        }
        bindGroupView(v, mContext, groupCursor, isExpanded);

        return v;
    }

    /**
     * Closes the current cursor before installing c. Anything still holding the old cursor must
     * not read it afterwards.
     */
    public void swapCursor(Cursor c)
    {
        if (this.getCursor() != null)
        {
            this.getCursor().close();
        }
        this.setGroupCursor(c);
    }

    /**
     * Only song rows can be selected; album label rows cannot.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        /*
        * only allow selection of children that are MINOR, which here is the
        * type for a user's clickable songs.
        * */
        if (getChildType(groupPosition, childPosition) ==
                ChildType.MINOR.ordinal()) {
            return true;
        }
        return false;
    }

    @Override
    protected boolean getIsMajorFromCursor(Cursor childCursor) {
        // A nonzero is_album_type marks an album label row, which is the major type.
        return childCursor.getInt(childCursor.getColumnIndex("is_album_type")) != 0;
    }

    /**
     * Any position out of range clears both fields. For a group whose child cursor has 12 rows,
     * children 0 to 11 are accepted. While that group's cursor is not loaded, any non-negative
     * child is accepted.
     */
    protected void setSelectedItem(int groupPosition, int childPosition) {
        if (groupPosition >= 0 &&
                groupPosition < this.getCursor().getCount() &&
                childPosition >= 0 &&
                (getChild(groupPosition, childPosition) == null ||
                        childPosition < getChild(groupPosition, childPosition).getCount()))
        {
            selectedItemGroup = groupPosition;
            selectedItemPosition = childPosition;
        } else {
            selectedItemPosition = UNSELECTED_INDEX;
            selectedItemGroup = UNSELECTED_INDEX;
        }
    }

    protected boolean matchesCurrentlySelectedPosition(int groupPos, int itemPos)
    {
        return selectedItemGroup == groupPos && selectedItemPosition == itemPos;
    }

    /**
     * Passing null clears the waiting song.
     */
    public void setSongWaiting(UISong song)
    {
        if (song == null)
        {
            clearSongWaiting();
        } else
        {
            this.currentlyWaitingSong = song;
        }
    }

    public void clearSongWaiting()
    {
        this.currentlyWaitingSong = null;
    }

    /**
     * Passing null clears the playing song.
     */
    public void setSongPlaying(UISong song)
    {
        if (song == null)
        {
            clearSongPlaying();
        } else
        {
            this.currentlyPlayingSong = song;
        }
    }

    public void clearSongPlaying()
    {
        this.currentlyPlayingSong = null;
    }
}
