/*
 * Covers preview and produce for a new video against the replacement app service. preview builds a
 * project with a text slide and one uploaded photo and opens the preview screen. produce titles
 * the video and signs up a new user to finalize it. backToList brings the video list to the front
 * so the tests can check its tiles. preview sets the workspace field and produce and backToList
 * read it, so they must run after preview in the same test.
 */
package com.calrato.android.videoslideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import com.calrato.android.slideshowbackend.ORMHelper;
import com.calrato.android.slideshowbackend.model.ImageVisual;
import com.calrato.android.videoslideshow.activities.LogInOrSignUpActivity;
import com.calrato.android.videoslideshow.activities.VideoPreviewActivity;
import com.calrato.android.videoslideshow.activities.WorkspaceActivity;
import com.calrato.android.videoslideshow.videolist.CompletedVideoListTile;
import com.calrato.android.videoslideshow.videolist.ErroredVideoListTile;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** A new video previewed, produced and finished; a render that fails; the rate-us prompt after renders. */
public class PreviewAndProduceTest extends WorkspaceJobTest {
    /**
     * Set by preview; produce and backToList read it to pass results back to this workspace.
     */
    private WorkspaceActivity workspace;

    @Test
    public void previewShowsTheRenderedPreview() throws Exception {
        VideoPreviewActivity preview = preview();
        // A path under the service's renders shows the preview plays the rendered file.
        assertTrue(shadowOf((VideoView) preview.findViewById(R.id.preview_video_view)).getVideoPath()
                .startsWith(appService.getBaseUrl() + "/renders/"));
        assertEquals(View.GONE, preview.findViewById(R.id.preview_loading_view_layout).getVisibility());
        // A pasted title over the 200 characters, led by a space, is cut to 200.
        assertEquals(200, type(preview, R.id.preview_video_title, " " + "a".repeat(200)).length());
    }

    @Test
    public void produceAfterSigningUpEndsInTheFinishedVideosTile() throws Exception {
        produce(preview(), "producer@example.com");
        backToList();
        // The tile appears only once the render has finished, so the wait covers the whole render.
        host.waitFor("the finished video's tile", () -> tile(CompletedVideoListTile.class) != null);
        assertEquals("Beach day", tile(CompletedVideoListTile.class).getTitle());
        // One finished render raises renderCount from 0 to 1; the rate-us prompt counts renders
        // with this same key.
        assertEquals(1, prefs().getInt("renderCount", 0));
    }

    @Test
    public void aFailedRenderShowsAnErroredTileThatCanBeDeleted() throws Exception {
        VideoPreviewActivity preview = preview();
        // This is set before produce, so the render that produce starts is the one that fails.
        appService.failNextRendering();
        produce(preview, "unlucky@example.com");
        backToList();
        host.waitFor("the errored tile", () -> tile(ErroredVideoListTile.class) != null);
        quickAction(tile(ErroredVideoListTile.class), "Delete");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the dialog's delete button.
        shadowOf(Looper.getMainLooper()).idle();
        // The tile leaves the adapter at once, while removing the project from the service is
        // awaited separately.
        assertEquals(0, list.get().videosAdapter.getCount());
        host.waitFor("the project's removal", () -> ORMHelper.projectDao.queryForLocalProjectsSavedRemotely(ORMHelper.userDao.getCurrentUser()).isEmpty());
    }

    @Test
    public void rateUsPromptAfterTwoRendersOpensTheStoreOnce() {
        // Committed synchronously before launch, so the launch reads a count of 2 and shows the
        // prompt.
        prefs().edit().putInt("renderCount", 2).commit();
        list = host.launch();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rate Us!", shadowOf(prompt).getTitle());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button opens the store's page for this package.
        assertEquals("market://details?id=com.calrato.android.videoslideshow",
                shadowOf(list.get()).getNextStartedActivity().getDataString());
        list.pause().stop().restart().resume();
        // Cycling the list through stop and restart shows no new dialog, so the prompt appears
        // only once.
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** A new video with a text slide and a photo, then its preview. */
    private VideoPreviewActivity preview() throws Exception {
        launch();
        ActivityController<WorkspaceActivity> ws = createVideo();
        list.stop();
        addText(ws, "Our trip");
        workspace = ws.get();

        shadowOf(workspace).clickMenuItem(R.id.video_tools_preview_menu_item);
        // Preview with only a text slide is refused with a dialog that asks for a photo.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().startsWith("Please Add Photo"));

        File photo = new File(workspace.getFilesDir(), "beach.jpg");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        ArrayList<String> picked = new ArrayList<String>();
        picked.add(photo.getPath());
        workspace.findViewById(R.id.video_tools_add_photos_button).performClick();
        // Instead of running the picker, the test answers the intent the add button started with
        // the result the picker returns: the file paths under the picker's extra key.
        shadowOf(workspace).receiveResult(shadowOf(workspace).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("com.calrato.android.photopicker.EXTRAS_KEY_PHOTO_LIST", picked));
        host.waitFor("the photo's upload", () -> {
            List<ImageVisual> photos = ORMHelper.imageVisualDao.queryForImageVisuals(workspace.currentProject);
            // A non-null appServiceUrl on the single photo marks its upload as done.
            return photos.size() == 1 && photos.get(0).appServiceUrl != null;
        });

        shadowOf(workspace).clickMenuItem(R.id.video_tools_preview_menu_item);
        VideoPreviewActivity preview = host.follow(workspace, VideoPreviewActivity.class).get();
        // The preview's video path stays null until the render is ready.
        host.waitFor("the preview video", () -> shadowOf((VideoView) preview.findViewById(R.id.preview_video_view)).getVideoPath() != null);
        return preview;
    }

    /** Finalizes the previewed video as "Beach day"; a new user signs up first, as the preview asks. */
    private void produce(VideoPreviewActivity preview, String email) {
        type(preview, R.id.preview_video_title, "Beach day");
        shadowOf(preview).clickMenuItem(R.id.preview_finalize_menu_item);
        // Finalizing without an account opens the sign-up screen first.
        LogInOrSignUpActivity signUp = host.follow(preview, LogInOrSignUpActivity.class).get();
        submitSignUp(signUp, email);
        host.waitFor("the sign-up", signUp::isFinishing);
        // Results are passed between activities by hand here. Handing the preview the sign-up's
        // own result code lets it go on to the produce request.
        shadowOf(preview).receiveResult(signUp.getIntent(), shadowOf(signUp).getResultCode(), null);
        host.waitFor("the produce request", preview::isFinishing);
        // The preview's result goes back to the workspace the same way, after which the workspace
        // finishes; backToList asserts this.
        shadowOf(workspace).receiveResult(preview.getIntent(), shadowOf(preview).getResultCode(), null);
    }

    /** The workspace has finished: the list comes back to the front. */
    private void backToList() {
        assertTrue(workspace.isFinishing());
        // The list gets a cancelled result for the workspace, then restarts as it would on
        // returning to the front.
        shadowOf(list.get()).receiveResult(workspace.getIntent(), Activity.RESULT_CANCELED, null);
        list.restart().resume();
    }

    private static android.content.SharedPreferences prefs() {
        // The app's private preferences file, holding renderCount.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.calrato.android", Activity.MODE_PRIVATE);
    }
}
