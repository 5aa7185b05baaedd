/*
 * Builds the user's own music tab: an expandable artist list backed by a UserSongsAdapter whose
 * group cursor arrives asynchronously, plus a tappable legal line that opens a scrollable
 * Submission Terms dialog. A layout listener hides that line when the list shrinks sharply and
 * shows it again when the list grows back. The SongDisplayEventsListener callbacks store waiting
 * and playing song state in the adapter and redraw the list so song tiles reflect it.
 */
package com.calrato.android.videoslideshow.songselector;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrato.android.photopicker.views.AutoFitTextView;
import com.calrato.android.usersongs.lib.AudioCursorsLoader;
import com.calrato.android.videoslideshow.R;
import com.calrato.android.videoslideshow.usersongs.UISong;

public class UserSongsFragment extends Fragment implements SongDisplayEventsListener {

    private ExpandableListView mListView;
    private AutoFitTextView mPickerLegal;
    UserSongsAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.choose_song_user_songs_fragment, container, false);

        mListView = (ExpandableListView) view.findViewById(R.id.user_song_list);

        mPickerLegal = (AutoFitTextView) view.findViewById(R.id.user_songs_picker_legal_agreement);
        // Html.fromHtml turns the font and u tags into styled spans, so only the "Submission
        // Terms" part looks like a link inside one TextView.
        mPickerLegal.setText(Html.fromHtml(
                "By uploading any content, I agree to the " +
                "<font color=\"#3d91cc\"><u>Submission Terms</u></font>."));
        mPickerLegal.setMaxTextSize(15);

        mPickerLegal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog dialog = getSubmissionTermsDialog();
                dialog.show();
            }
        });

        // 80px
        final LinearLayout footerDummy = new LinearLayout(getActivity(), null);
        // AbsListView.LayoutParams is required for list footers; the height 80 is raw pixels, not
        // dp, so the gap differs with screen density.
        footerDummy.setLayoutParams(
                new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT,
                        80));
        // INVISIBLE rather than GONE, so the footer keeps its height and leaves blank space after
        // the last row.
        footerDummy.setVisibility(View.INVISIBLE);
        mListView.addFooterView(footerDummy);
        // Without this the list would draw a divider above the blank footer.
        mListView.setFooterDividersEnabled(false);

        // The adapter uses this loader both for the artist list query and for each artist's song
        // query when a group is expanded.
        AudioCursorsLoader audioCursorsLoader = new AudioCursorsLoader(getActivity(), getActivity().getSupportLoaderManager());
        // pass in null here, we'll set the cursor asynchronously
        adapter = new UserSongsAdapter(getActivity(), null, audioCursorsLoader);
        mListView.setAdapter(adapter);

        // hide the legal text while the keyboard is visible
        mListView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    // Height from the previous layout pass; starting at 0 means the first pass
                    // with a height over 100 counts as growth and makes the legal line visible.
                    private int oldHeight = 0;
                    @Override
                    public void onGlobalLayout() {
                        int newHeight = mListView.getMeasuredHeight();
                        // Only jumps above 100 pixels change visibility; e.g. 1200 to 700 hides
                        // the line, 700 back to 1200 shows it, while 1200 to 1150 leaves it as is.
                        if (newHeight - oldHeight > 100) { // keyboard is closed
                            mPickerLegal.setVisibility(View.VISIBLE);
                        } else if (oldHeight - newHeight > 100) { // keyboard is open
                            mPickerLegal.setVisibility(View.INVISIBLE);
                        }
                        // Updated on every pass, so each check compares against the latest height,
                        // not the first one.
                        oldHeight = newHeight;
                    }
                });

        View empty_view = view.findViewById(R.id.empty_music);

        // The list swaps in empty_music whenever the adapter reports no items.
        mListView.setEmptyView(empty_view);

        return view;
    }

    /**
     * Builds a new dialog on each call; the terms string scrolls inside its TextView and a touch
     * outside the dialog dismisses it.
     */
    protected Dialog getSubmissionTermsDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.settings_popup, null);

        TextView text = (TextView) v.findViewById(R.id.settings_popup_text);
        text.setText(R.string.submission_terms);
        text.setMovementMethod(new ScrollingMovementMethod());

        builder.setTitle("Submission Terms").setView(v);

        AlertDialog d = builder.create();
        d.setCanceledOnTouchOutside(true);
        return d;
    }

    public static String getTitle() {
        return "My Music";
    }

    @Override
    public void clearSelectedSong() {
        // getAdapter returns the list's wrapping adapter, so it only serves as a null check;
        // getExpandableListAdapter gives back the UserSongsAdapter set in onCreateView. Passing
        // UNSELECTED_INDEX fails the range check in setSelectedItem, which then stores the
        // unselected pair.
        if (mListView != null && mListView.getAdapter() != null) {
            ((UserSongsAdapter) mListView.getExpandableListAdapter()).setSelectedItem(UserSongsAdapter.UNSELECTED_INDEX, UserSongsAdapter.UNSELECTED_INDEX);
        }
    }

    @Override
    public void startedWaitingSong(UISong song) {
        // Each callback updates the adapter's stored song and then calls notifyDataSetChanged, so
        // bound song tiles are rebound and choose WAITING, PLAYING or STOPPED by comparing their
        // song with the stored ones.
        UserSongsAdapter adapter = (UserSongsAdapter) mListView.getExpandableListAdapter();
        adapter.setSongWaiting(song);
        adapter.notifyDataSetChanged();
        mListView.invalidate();
    }

    @Override
    public void stoppedWaitingSong() {
        UserSongsAdapter adapter = (UserSongsAdapter) mListView.getExpandableListAdapter();
        // Tiles check the waiting song before the playing song, so clearing only the waiting one
        // lets a tile that also matches the playing song show PLAYING.
        adapter.clearSongWaiting();
        adapter.notifyDataSetChanged();
        mListView.invalidate();
    }

    @Override
    public void startedPlayingSong(UISong song) {
        UserSongsAdapter adapter = (UserSongsAdapter) mListView.getExpandableListAdapter();
        adapter.setSongPlaying(song);
        adapter.notifyDataSetChanged();
        mListView.invalidate();
    }

    @Override
    public void stoppedPlayingSong() {
        UserSongsAdapter adapter = (UserSongsAdapter) mListView.getExpandableListAdapter();
        adapter.clearSongPlaying();
        adapter.notifyDataSetChanged();
        mListView.invalidate();
    }
}
