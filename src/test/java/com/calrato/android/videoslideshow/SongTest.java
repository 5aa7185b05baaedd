/*
 * Exercises the song features against the app service and the device's media store. It browses and
 * searches the library in the song chooser, picks a device song and follows its upload back in the
 * workspace. It also checks the network wait for uploads requested offline, and the failure
 * broadcast when songs can't be updated at start. title builds each tile through the adapter.
 * Several checks read private fields with ReflectionHelpers, to count registered receivers and to
 * read the progress shown.
 */
package com.calrato.android.videoslideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.calrato.android.slideshowbackend.ORMHelper;
import com.calrato.android.slideshowbackend.SlideshowBackendConfig;
import com.calrato.android.slideshowbackend.model.Genre;
import com.calrato.android.slideshowbackend.model.UserSong;
import com.calrato.android.videoslideshow.activities.WorkspaceActivity;
import com.calrato.android.videoslideshow.songselector.ChooseSongActivity;
import com.calrato.android.videoslideshow.songselector.SongTile;
import com.calrato.android.videoslideshow.usersongs.UserSongsBackendModule;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class SongTest extends WorkspaceJobTest {

    /** The title on the tile the list shows at the position. */
    private static String title(ListView list, int position) {
        // getView with a null convertView builds a fresh tile, so the title can be read without
        // laying out the list.
        return ((SongTile) list.getAdapter().getView(position, null, list)).getSong().getTitle();
    }

    @Test
    public void browseTheLibraryThenPickADeviceSongThatUploads() throws Exception {
        DeviceMedia.install();
        File tune = DeviceMedia.make("tune.m4a", 3, "-map", "1:a", "-c:a", "aac");
        // The row's _data is the path of the audio file just made, so the upload has real bytes to
        // send.
        DeviceMedia.put(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id", 1, "title", "Tune", "artist", "Test Band",
                "album", "Demo", "is_music", 1, "mime_type", "audio/mp4", "_data", tune.getPath());
        // A matching artist row lets My Music group the device song under its artist.
        DeviceMedia.put(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, "_id", 1, "artist", "Test Band", "artist_key", "test band");

        launch();
        // The chooser is opened only once the library's top-10 query returns the eight songs the
        // assertions below expect.
        host.waitFor("the song library", () -> ORMHelper.librarySongDao.top10Songs(ORMHelper.userDao.getCurrentUser()).size() == 8);
        ActivityController<WorkspaceActivity> workspaceController = createVideo();
        WorkspaceActivity workspace = workspaceController.get();
        workspace.findViewById(R.id.video_tools_change_song_button).performClick();
        ChooseSongActivity chooser = open(workspaceController, ChooseSongActivity.class).get();
        ViewPager pager = (ViewPager) chooser.findViewById(R.id.song_category_pager);

        // The screen opens on Popular: the first eight songs of the library's top-10 list.
        ListView top = (ListView) chooser.findViewById(R.id.top_10_songs_list);
        assertEquals(8, top.getCount());
        assertEquals("Morning Light", title(top, 0));
        // Passing false switches pages without animation, so the next page's views are there at
        // once.
        pager.setCurrentItem(1, false);
        assertEquals(12, ((ListView) chooser.findViewById(R.id.all_songs_list)).getCount());
        pager.setCurrentItem(2, false);
        ExpandableListAdapter genres = ((ExpandableListView) chooser.findViewById(R.id.genre_list)).getExpandableListAdapter();
        assertEquals(6, genres.getGroupCount());
        assertEquals("Jazz", ((Genre) genres.getGroup(3)).name);
        // Group 3 is Jazz, which holds two songs.
        assertEquals(2, genres.getChildrenCount(3));

        // Search: a word that matches nothing says so; a title word finds its song.
        pager.setCurrentItem(0, false);
        EditText input = (EditText) chooser.findViewById(R.id.search_songs_input);
        input.setText("zzz");
        chooser.findViewById(R.id.search_songs_submit_button).performClick();
        assertEquals("No songs found", ShadowToast.getTextOfLatestToast());
        input.setText("road");
        chooser.findViewById(R.id.search_songs_submit_button).performClick();
        ListView found = (ListView) chooser.findViewById(R.id.search_songs_list);
        assertEquals(1, found.getCount());
        assertEquals("Open Road", title(found, 0));

        // My Music: the submission terms, then the formats notice, then the device's songs by artist.
        pager.setCurrentItem(4, false);
        assertEquals("Submission Terms", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pumping lets the first dialog's click be handled, which is what shows the second dialog.
        host.pump();
        assertEquals("Heads Up", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        ExpandableListView mine = (ExpandableListView) chooser.findViewById(R.id.user_song_list);
        host.waitFor("the device's artists", () -> mine.getExpandableListAdapter().getGroupCount() == 1);
        mine.expandGroup(0);
        // Once the artist's group expands, child 2 is where the song tile is expected.
        host.waitFor("the artist's song", () -> mine.getChildAt(2) instanceof SongTile);
        mine.getChildAt(2).performClick();
        closeActionMode(chooser);
        // The result reaches the workspace before the upload request is handled, as it does when
        // the upload takes longer than the change of screens.
        for (long end = System.currentTimeMillis() + 30000; !chooser.isFinishing() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }

        // Back in the workspace the upload shows its progress until the song is uploaded.
        shadowOf(workspace).receiveResult(chooser.getIntent(), Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        workspaceController.resume();
        View progress = workspace.findViewById(R.id.workspace_upload_info);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals("Test Band - Tune", ((TextView) progress.findViewById(R.id.upload_song_info_view)).getText().toString());
        host.waitFor("the upload", () -> progress.getVisibility() == View.GONE);
        // ProgressBar keeps its value in the private mProgress; a value above 0 shows progress was
        // reported before the view was hidden.
        int shown = ReflectionHelpers.getField(progress.findViewById(R.id.upload_song_progress_bar), "mProgress");
        assertTrue(shown > 0);
        UserSong uploaded = workspace.currentProject.getSong().resolveToUserSong();
        assertEquals(UserSong.UploadState.SUCCESS, uploaded.uploadState);
        assertNotNull(uploaded.getAssetUrl());

        // The request left the module with its one upload-request receiver.
        Map<String, List<?>> actions = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(workspace), "mActions");
        // Exactly one receiver for the upload action remains after the request has been handled.
        assertEquals(1, actions.get(UserSongsBackendModule.BC_INTENT_ACTION_UUS_REQUEST).size());
    }

    @Test
    public void uploadsThatFailOfflineWaitForTheNetworkWithOneReceiver() {
        launch();
        Application app = RuntimeEnvironment.getApplication();
        // A null active network makes the device appear offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Intent connectivity = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        int before = shadowOf(app).getReceiversForIntent(connectivity).size();
        // Two upload requests, for song ids 1 and 2, are sent synchronously while offline.
        for (int id = 1; id <= 2; id++) {
            LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent(UserSongsBackendModule.BC_INTENT_ACTION_UUS_REQUEST)
                    .putExtra(UserSongsBackendModule.kUSER_SONG_ID, id));
        }
        // Both requests fail, yet only one connectivity receiver is added to wait for the network.
        assertEquals(before + 1, shadowOf(app).getReceiversForIntent(connectivity).size());
    }

    @Test
    public void aFailedSongsUpdateIsReportedAsSongsFailure() throws Exception {
        // The stored configuration cut short and the service out of reach at start: the start
        // falls back to updating songs and styles from the stored configuration, and both fail.
        File stored = new File(RuntimeEnvironment.getApplication().getFilesDir(), SlideshowBackendConfig.getConfigurationFilename());
        byte[] whole = Files.readAllBytes(stored.toPath());
        // Keeping only the first half of the stored configuration cuts it short.
        Files.write(stored.toPath(), Arrays.copyOf(whole, whole.length / 2));
        // This points the service URL at a loopback port, so requests at start don't reach the
        // service.
        System.setProperty("slideshowbackend.serviceUrl", "http://127.0.0.1:1");
        // The listener is registered before launch so an early failure broadcast isn't missed.
        AtomicBoolean failure = host.listenFor(BackendManager.REPORT_SONGS_UPDATE_FAILURE);
        try {
            host.launch();
            host.waitFor("the songs failure", failure::get);
        } finally {
            // Restored in finally so later tests reach the service again.
            System.setProperty("slideshowbackend.serviceUrl", appService.getBaseUrl());
        }
    }
}
