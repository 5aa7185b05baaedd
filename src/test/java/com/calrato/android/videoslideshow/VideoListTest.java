/*
 * Covers the video list for a signed-up user. A finished project added on the service appears as a
 * CompletedVideoListTile after a resume. Its Play, Download & Share and Delete quick actions are
 * checked against started intents, tracked events, files on the emulated storage and the service's
 * answers. One test stops the service to see the loading spinner end on a failed fetch.
 * finishedTile chains launch, sign-up, a wait for the list's sync, adding the project and a
 * resume, in that order. MediaScanner replaces MediaScannerConnection.scanFile, so a saved
 * download reports its scan immediately.
 */
package com.calrato.android.videoslideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.calrato.android.slideshowbackend.ORMHelper;
import com.calrato.android.slideshowbackend.model.Project;
import com.calrato.android.slideshowbackend.model.VideoRender;
import com.calrato.android.videoslideshow.analytics.AnalyticsTrackingOp.TrackingEventCodes;
import com.calrato.android.videoslideshow.videolist.CompletedVideoListTile;
import com.calrato.android.videoslideshow.videolist.VideoSlideshowActivity;

import java.io.File;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

/** The video list: a user's remote projects synced into it, and a finished video's tile. */
@Config(shadows = VideoListTest.MediaScanner.class)
public class VideoListTest extends HostedTest {

    @Test
    public void remoteProjectsOfTheUserAppearInTheList() {
        CompletedVideoListTile tile = finishedTile("sync@example.com");
        assertEquals("Made on the web", tile.getTitle());
        // Render files live under /renders/ on the service's base URL, so this prefix confirms the
        // render row came from the synced project.
        assertTrue(render(tile).fileUrl.startsWith(appService.getBaseUrl() + "/renders/"));
    }

    @Test
    public void aFailedFetchEndsTheRefreshSpinner() throws Exception {
        VideoSlideshowActivity activity = signedUp("spinner@example.com");
        View spinner = activity.findViewById(R.id.video_list_no_videos_loading);
        // The port is read before stopping because the finally block must restart on the same
        // address the app was pointed at, or later tests would lose the service.
        int port = new URL(appService.getBaseUrl()).getPort();
        appService.stop();
        // The listener is registered before the resume so that a failure report arriving quickly
        // is not missed.
        AtomicBoolean report = host.listenFor(BackendManager.REPORT_FETCH_REMOTE_PROJECTS_FAILURE);
        try {
            list.pause().resume();
            // Right after the resume the fetch is still pending, so the spinner is visible; once
            // the failure report arrives, the spinner must be gone and the empty-list view shown.
            assertEquals(View.VISIBLE, spinner.getVisibility());
            host.waitFor("the failed fetch's report", report::get);
            assertEquals(View.GONE, spinner.getVisibility());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.video_list_no_videos).getVisibility());
        } finally {
            appService.start(port);
        }
    }

    @Test
    public void playOpensTheVideoAndTracksStartAndEnd() {
        CompletedVideoListTile tile = finishedTile("play@example.com");
        VideoRender render = render(tile);
        quickAction(tile, "Play");
        Intent view = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(render.fileUrl, view.getDataString());
        // Starting playback is tracked immediately with the render's id, and the intent's data is
        // that render's file URL.
        assertTracked(TrackingEventCodes.START_VIDEO_PLAYBACK, render.id);
        host.run(600);
        list.pause().resume();
        // The end of playback is only checked after time has run and the list has come back to the
        // front, as when the user returns from the player.
        assertTracked(TrackingEventCodes.END_VIDEO_PLAYBACK, render.id);
    }

    @Test
    public void downloadSavesTheWholeFileAndSharesIt() throws Exception {
        CompletedVideoListTile tile = finishedTile("download@example.com");
        quickAction(tile, "Download & Share");
        // With no storage stats registered, the first attempt is refused with this dialog;
        // registering stats for external storage then lets the second attempt download.
        assertEquals("Storage Not Available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        // The expected path is DCIM plus Calrato and the project title with spaces turned into
        // underscores, for example "Made on the web" becomes Made_on_the_web.
        File video = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Calrato/Made_on_the_web");
        quickAction(tile, "Download & Share");
        host.waitFor("the share chooser", () -> shadowOf(list.get()).peekNextStartedActivity() != null);
        // The started activity is a chooser that wraps the send intent, so the send intent is read
        // from its EXTRA_INTENT extra.
        Intent send = shadowOf(list.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(video), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // Comparing with the Content-Length the service reports for the same URL proves the whole
        // file was written, not just a prefix.
        assertEquals(new URL(render(tile).fileUrl).openConnection().getContentLengthLong(), video.length());
    }

    @Test
    public void aDownloadThatTheServiceRefusesSavesNothing() throws Exception {
        CompletedVideoListTile tile = finishedTile("refused@example.com");
        VideoRender render = render(tile);
        // The stored render now names a file the service has no render for, so the download
        // request fails.
        render.fileUrl = appService.getBaseUrl() + "/renders/gone.mp4";
        ORMHelper.videoRenderDao.update(render);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        AtomicBoolean failed = host.listenFor(BackendManager.REPORT_VIDEO_RENDER_DOWNLOAD_FAILED);
        quickAction(tile, "Download & Share");
        host.waitFor("the failed download", failed::get);
        // The destination must not exist afterwards, so a partly written file left by the failed
        // request would fail the test.
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Calrato/Made_on_the_web").exists());
    }

    @Test
    public void deleteRemovesTheVideoFromTheListAndTheService() throws Exception {
        CompletedVideoListTile tile = finishedTile("delete@example.com");
        String uri = ((Project) tile.getTileDataItem()).uri;
        quickAction(tile, "Delete");
        // Confirming the dialog and then idling the main looper lets the adapter drop the tile
        // before its count is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.get().videosAdapter.getCount());
        // The local row is removed asynchronously, hence the wait; afterwards the service answers
        // 410 for the deleted project's URL.
        host.waitFor("the local copy to go", () -> ORMHelper.projectDao.queryForNonLocalProjects(ORMHelper.userDao.getCurrentUser()).isEmpty());
        assertEquals(410, request(uri).getResponseCode());
    }

    /** A new user signs up, which logs them in; the list is shown once it has synced. */
    private VideoSlideshowActivity signedUp(String email) {
        launch();
        signUp(email);
        // The wait ends when the first sync finishes, so later steps do not race it.
        host.waitFor("the list's sync", () -> !list.get().videoList.isRefreshing());
        return list.get();
    }

    /** A user whose finished video, made elsewhere, the list syncs when it comes back to the front. */
    private CompletedVideoListTile finishedTile(String email) {
        signedUp(email);
        appService.addFinishedProject(email, "Made on the web");
        // The pause and resume make the list fetch remote projects again, which picks up the
        // project just added on the service.
        list.pause().resume();
        host.waitFor("the finished video's tile", () -> tile(CompletedVideoListTile.class) != null);
        return tile(CompletedVideoListTile.class);
    }

    private static VideoRender render(CompletedVideoListTile tile) {
        // A tile's data item is its Project, and the project's best final render holds both the
        // file URL and the id used in tracking.
        return ORMHelper.videoRenderDao.queryForBestFinalVideoRender((Project) tile.getTileDataItem());
    }

    /** The tracking event that the app has handed BackendManager (AnalyticsTrackingOp) for the render. */
    private void assertTracked(TrackingEventCodes code, int renderId) {
        Intent tracked = null;
        // The loop keeps the last matching intent, so the assertions check the most recent
        // tracking event, not the first one started.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (BackendManager.ACTION_TRACK_EVENT.equals(i.getAction())) {
                tracked = i;
            }
        }
        assertNotNull(tracked);
        assertEquals(code, tracked.getSerializableExtra(BackendManager.kANALYTICS_TRACKING_EVENT));
        // Using -1 as the default makes a missing render id fail the comparison instead of
        // matching some valid id.
        assertEquals(renderId, tracked.getIntExtra(BackendManager.kVIDEORENDER_ID, -1));
        host.pump();
    }

    /** The device's media scanner: reports the scanned file back, as Android does once it is indexed. */
    @Implements(MediaScannerConnection.class)
    public static class MediaScanner {
        @Implementation
        protected static void scanFile(android.content.Context context, String[] paths, String[] types,
                MediaScannerConnection.OnScanCompletedListener callback) {
            // Only the first path is reported, on the calling thread and at once, so each scanFile
            // call produces exactly one completion with a file URI.
            callback.onScanCompleted(paths[0], Uri.fromFile(new File(paths[0])));
        }
    }
}
