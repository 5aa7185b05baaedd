/*
 * Tests the video-clip feature from start to finish. DeviceMedia fills the media store with videos
 * that ffmpeg makes, and the Decoder shadow reads those videos for the program. The photo picker
 * lists them, and the workspace and the clip editor trim, mute, rotate and delete the clip.
 * Because the program loads, trims and uploads the clip while the host pumps, each check first
 * waits through loaded until the clip's database row is both loaded and uploaded. The second test
 * leaves the API level at 35 and expects the picker to offer no categories.
 */
package com.calrato.android.videoslideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.calrato.android.dgv.DraggableGridView;
import com.calrato.android.photopicker.MediaPickerCell;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.calrato.android.slideshowbackend.model.FootageVisual;
import com.calrato.android.videoslideshow.activities.CalratoPhotoPickerActivity;
import com.calrato.android.videoslideshow.activities.FootageVisualEditingActivity;
import com.calrato.android.videoslideshow.activities.WorkspaceActivity;

import java.io.File;
import java.util.List;

import org.ffmpeg.android.MediaUtils;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Every test here gets the ffprobe- and ffmpeg-backed MediaMetadataRetriever.
 */
@Config(shadows = DeviceMedia.Decoder.class)
public class FootageTest extends WorkspaceJobTest {

    /**
     * The program on an API 23 device: the API level is 23 while the Application starts, when the
     * device rule reads it. It is 35 again after, as Robolectric's shadows pick framework methods
     * by it; the program's other SDK_INT branches are the same for 23 and 35.
     */
    public static class OnApi23 extends VideoSlideshowApplication {
        @Override
        public void onCreate() {
            // Set before super.onCreate so that start-up code reads 23; the finally block puts
            // back 35 even if onCreate throws.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
            try {
                super.onCreate();
            } finally {
                ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
            }
        }
    }

    private static void putVideo(File file, int id, int millis) {
        // date_added is set to the id, and the test expects the row with id 2 to appear first in
        // the picker; the duration is in milliseconds.
        DeviceMedia.put(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_id", id, "_data", file.getPath(), "date_added", id,
                "bucket_display_name", "Camera", "duration", millis);
    }

    /** A finger pressed at one x of the view and lifted at another. */
    private static void drag(View view, float y, float fromX, float toX) {
        // All three events share one down time; the move takes the finger straight to toX with no
        // steps between.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, toX, y, 0));
    }

    /** The project's one clip, once ffmpeg has trimmed it and it is uploaded. */
    private FootageVisual loaded(WorkspaceActivity workspace) {
        // A one-element array lets the lambda hand back the clip it found.
        FootageVisual[] clip = new FootageVisual[1];
        host.waitFor("the clip, loaded and uploaded", () -> {
            List<FootageVisual> clips = ORMHelper.footageVisualDao.queryForFootageVisuals(workspace.currentProject);
            // No clip or several clips both count as not ready, so the wait lasts until exactly
            // one clip exists.
            clip[0] = clips.size() == 1 ? clips.get(0) : null;
            return clip[0] != null && clip[0].isLocalDataLoaded() && clip[0].isUploadedToRemote();
        });
        return clip[0];
    }

    /** Taps the clip's cell in the workspace and brings up its editor. */
    private FootageVisualEditingActivity edit(ActivityController<WorkspaceActivity> workspace, DraggableGridView slides) {
        // The cell must exist before tap reads its bounds; open then pauses the workspace and
        // brings up the editor that the tap started.
        host.waitFor("the clip's cell", () -> slides.getChildCount() == 1);
        tap(slides, 0);
        return open(workspace, FootageVisualEditingActivity.class).get();
    }

    @Test
    @Config(application = OnApi23.class)
    public void addTrimMuteRotateAndDeleteAClip() throws Exception {
        // Installed before launch so that the picker's queries reach these tables.
        DeviceMedia.install();
        File clip = DeviceMedia.make("clip.mp4", 4, "-c:v", "mpeg4", "-c:a", "aac");
        putVideo(clip, 2, 4000);
        // A 1 s clip, below the 2 s minimum, which the picker must refuse.
        putVideo(DeviceMedia.make("short.mp4", 1, "-c:v", "mpeg4", "-c:a", "aac"), 1, 1000);
        // Robolectric's media player reports the clip as 4000 ms long, with a preparation delay of
        // 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(4000, 0));

        launch();
        ActivityController<WorkspaceActivity> workspaceController = createVideo();
        WorkspaceActivity workspace = workspaceController.get();
        workspace.findViewById(R.id.video_tools_add_photos_button).performClick();
        CalratoPhotoPickerActivity picker = open(workspaceController, CalratoPhotoPickerActivity.class).get();

        // The device's videos: the one shorter than 2 s is refused, the other one added.
        DraggableGridView videos = (DraggableGridView) picker.findViewById(R.id.picker_image_grid);
        host.waitFor("the device's videos", () -> videos.getChildCount() == 2);
        // Index 0 is the 4 s clip, the row with the higher id.
        assertEquals(clip.getPath(), ((MediaPickerCell) videos.getChildAt(0)).getMediaInfo().getPath());
        tap(videos, 1);
        assertEquals("Video clips must be at least 2 seconds long.", ShadowToast.getTextOfLatestToast());
        tap(videos, 0);
        closeActionMode(picker);
        returnTo(workspaceController, picker);
        // The duration is in seconds, with a tolerance of 0.05.
        assertEquals(4, loaded(workspace).duration, 0.05);

        // The editor: mute, and trim to 1 s..4 s with the range bar; closing the trim saves both,
        // and ffmpeg trims the clip again.
        DraggableGridView slides = (DraggableGridView) workspace.findViewById(R.id.workspace_grid_view);
        FootageVisualEditingActivity editor = edit(workspaceController, slides);
        // The movie view gets its surface, as the renderer would give it (Robolectric has none).
        TextureView movie = (TextureView) editor.findViewById(R.id.footage_visual_movie_view);
        // The texture name 0 is enough, since nothing is drawn.
        movie.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), movie.getWidth(), movie.getHeight());
        host.pump();
        editor.findViewById(R.id.muted_button).performClick();
        assertEquals("Clip muted", ShadowToast.getTextOfLatestToast());
        editor.findViewById(R.id.trim_button).performClick();
        host.pump();
        // Child 1 of the trimmer is the range bar that is dragged.
        View bar = ((ViewGroup) editor.findViewById(R.id.video_trimmer)).getChildAt(1);
        // The finger starts at x = 20 and moves a quarter of (width − 40), so a 440-wide bar goes
        // from 20 to 120; the asserts below expect the start to land at a quarter of the 4 s clip,
        // which is 1 s.
        drag(bar, bar.getHeight() / 2f, 20, 20 + (bar.getWidth() - 40) / 4f);
        closeActionMode(editor);
        // Closing the action mode is what finishes the editor and saves the trim and the mute.
        assertTrue(editor.isFinishing());
        returnTo(workspaceController, editor);
        FootageVisual trimmed = loaded(workspace);
        assertEquals(1, trimmed.startTime, 0.05);
        assertEquals(3, trimmed.duration, 0.05);
        assertTrue(trimmed.muted);
        // Measures the new local file itself, so this checks that ffmpeg really cut the clip to 3
        // s.
        assertEquals(3, MediaUtils.getVideoDuration(trimmed.localClipUrl), 0.2);

        // Rotate, then done.
        editor = edit(workspaceController, slides);
        button(editor, "Rotate").performClick();
        button(editor, "Done").performClick();
        returnTo(workspaceController, editor);
        // One tap on Rotate is expected to give 90 degrees.
        assertEquals(90, loaded(workspace).rotationDegrees, 0);

        // Delete.
        editor = edit(workspaceController, slides);
        button(editor, "Delete").performClick();
        returnTo(workspaceController, editor);
        // Both the database row and the grid's cell must be gone.
        assertEquals(0, ORMHelper.footageVisualDao.queryForFootageVisuals(workspace.currentProject).size());
        assertEquals(0, slides.getChildCount());
    }

    @Test
    public void onSdk35TheDeviceRuleTurnsFootageOff() {
        DeviceMedia.install();
        // The file is never made; with the API at 35 the picker is expected never to read it.
        putVideo(new File("clip.mp4"), 1, 4000);
        launch();
        ActivityController<WorkspaceActivity> workspace = createVideo();
        workspace.get().findViewById(R.id.video_tools_add_photos_button).performClick();
        CalratoPhotoPickerActivity picker = open(workspace, CalratoPhotoPickerActivity.class).get();
        assertEquals("Add Photos", picker.getTitle().toString());
        // A pager with no pages means that no media category is offered at all.
        assertEquals(0, ((ViewPager) picker.findViewById(R.id.photo_category_pager)).getAdapter().getCount());
    }
}
