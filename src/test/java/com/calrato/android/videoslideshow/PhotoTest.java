/*
 * Drives the photo flow end to end under Robolectric. putPictures writes real PNG files into the
 * device's camera folder and registers each one in the media store. pick opens the picker from a
 * new video's workspace and taps the first pictures in its grid. The tests then check the
 * ImageVisual rows stored for the project and the copies held by the app service. pickerGrid reads
 * the picker pager's current page, so it only works once the picker is open. photos queries the
 * workspace's current project on every call, so each assertion sees the latest stored state.
 */
package com.calrato.android.videoslideshow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;

import com.calrato.android.dgv.DraggableGridView;
import com.calrato.android.photopicker.PhotoCategoryPagerAdapter;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.calrato.android.slideshowbackend.model.ImageVisual;
import com.calrato.android.videoslideshow.activities.CalratoPhotoPickerActivity;
import com.calrato.android.videoslideshow.activities.ImageVisualEditingActivity;
import com.calrato.android.videoslideshow.activities.LogInOrSignUpActivity;
import com.calrato.android.videoslideshow.activities.WorkspaceActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowToast;

public class PhotoTest extends WorkspaceJobTest {

    @Test
    public void pickedPhotosAreCopiedAndUploadedUpToTheItemLimit() throws Exception {
        // Twenty-one pictures is one past the 20-item limit the test expects, so the last tap in
        // pick is the one that gets refused.
        putPictures(21);
        launch();
        ActivityController<WorkspaceActivity> ws = createVideo();
        CalratoPhotoPickerActivity picker = pick(ws, 21);
        // The refused 21st tap raises the limit dialog, and it is the most recent dialog shown.
        AlertDialog limit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Upgrade to Calrato Plus to add more than 20 items.", shadowOf(limit).getMessage());
        // Index 20 is the 21st cell; its check mark staying invisible shows the refused pick was
        // never selected.
        assertEquals(View.INVISIBLE, pickerGrid(picker, 21).getChildAt(20).findViewById(R.id.media_cell_check).getVisibility());
        // The negative button dismisses the dialog and keeps the 20 accepted selections. Closing
        // the action mode then hands them back to the workspace.
        limit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        closeActionMode(picker);
        returnTo(ws, picker);

        // Only the 20 accepted picks become photos of the project.
        assertEquals(20, photos(ws).size());
        // The rows are read only after every photo reports uploaded, so the appServiceUrl of each
        // one is expected to be fetchable below.
        host.waitFor("photos uploaded", () -> photos(ws).stream().allMatch(ImageVisual::isUploadedToRemote));
        for (ImageVisual photo : photos(ws)) {
            // The picked file is copied into the app's private files directory rather than used
            // from the camera folder.
            assertTrue(photo.localFullSizeUrl.startsWith(RuntimeEnvironment.getApplication().getFilesDir().getPath()));
            // Byte-for-byte equality shows the service holds exactly the local copy of each photo.
            assertArrayEquals(Files.readAllBytes(new File(photo.localFullSizeUrl).toPath()),
                    new URL(photo.appServiceUrl).openStream().readAllBytes());
        }
        // With the project full, the workspace shows the limit banner in its grid.
        assertEquals("20-Item Limit Reached", text(ws.get(), R.id.workspace_grid_upgrade_view));
        ws.get().findViewById(R.id.video_tools_add_photos_button).performClick();
        assertEquals("Upgrade to Plus", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // At the limit the add button only raises the upgrade dialog, so no picker activity is
        // started.
        assertNull(shadowOf(ws.get()).getNextStartedActivity());
    }

    @Test
    public void aPlusUserPicksAtMostThirtyAtOnce() throws Exception {
        // Thirty-one pictures is one past the 30 that a subscribed user may pick in one go.
        putPictures(31);
        launch();
        String email = "thirty.at.once@example.com";
        // The account is created through the service's users endpoint and given its subscription
        // before logging in, so the app sees a subscribed user once logged in.
        HttpURLConnection signUp = request(appService.getBaseUrl() + "/users");
        signUp.setDoOutput(true);
        signUp.getOutputStream().write(("{\"user\":{\"email\":\"" + email + "\",\"password\":\"secret\"}}").getBytes());
        assertEquals(201, signUp.getResponseCode());
        appService.setSubscription(email, "plus");
        shadowOf(list.get()).clickMenuItem(R.id.home_video_list_log_in_menu_item);
        LogInOrSignUpActivity logIn = open(list, LogInOrSignUpActivity.class).get();
        submitLogIn(logIn, email, "secret");
        // Continuing only after the log-in screen finishes makes the subscribed account current
        // before the video is created.
        host.waitFor("log in", logIn::isFinishing);
        returnTo(list, logIn);

        CalratoPhotoPickerActivity picker = pick(createVideo(), 31);
        assertEquals("Too Many Items", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // The 31st tap is refused, leaving 30 selections; this per-pick cap is separate from the
        // 20-item project limit in the first test.
        assertEquals(30, picker.countSelections());
    }

    @Test
    public void rotateCaptionSpotlightAndDeleteAPhoto() throws Exception {
        putPictures(1);
        launch();
        ActivityController<WorkspaceActivity> ws = createVideo();
        CalratoPhotoPickerActivity picker = pick(ws, 1);
        closeActionMode(picker);
        returnTo(ws, picker);
        // Editing starts only after the upload, so the edits apply to a photo already saved
        // remotely.
        host.waitFor("photo uploaded", () -> photos(ws).get(0).isUploadedToRemote());

        DraggableGridView grid = (DraggableGridView) ws.get().findViewById(R.id.workspace_grid_view);
        tap(grid, 0);
        ImageVisualEditingActivity editor = open(ws, ImageVisualEditingActivity.class).get();
        button(editor, "Rotate").performClick();
        // The caption is typed with a leading space, and the saved caption below has it trimmed.
        type(editor, R.id.caption_display_field, " At the beach");
        editor.findViewById(R.id.spotlight_button).performClick();
        assertEquals("Item featured in video", ShadowToast.getTextOfLatestToast());
        button(editor, "Done").performClick();
        returnTo(ws, editor);
        ImageVisual photo = photos(ws).get(0);
        // One press of Rotate turns the photo by 90 degrees.
        assertEquals(90f, photo.rotationDegrees, 0f);
        assertEquals("At the beach", photo.caption);
        assertTrue(photo.spotlight);
        // The spotlight flag also shows the spotlit icon on the photo's grid cell in the
        // workspace.
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.image_cell_spotlit_icon).getVisibility());

        tap(grid, 0);
        editor = open(ws, ImageVisualEditingActivity.class).get();
        button(editor, "Delete").performClick();
        returnTo(ws, editor);
        // Delete from the editor removes the project's only visual, so the count drops from 1 to
        // 0.
        assertEquals(0, ORMHelper.visualDao.countVisuals(ws.get().currentProject));
    }

    /** Real small pictures on the device, put into its media store. */
    private static void putPictures(int count) throws Exception {
        DeviceMedia.install();
        // Every thumbnail request gets this one 8x8 bitmap, so picker cells have an image without
        // decoding the files.
        ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        File camera = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "DCIM/Camera");
        camera.mkdirs();
        // Each picture gets its index as DATE_ADDED, so the dates are distinct, and all pictures
        // go into the same Camera bucket.
        for (int i = 0; i < count; i++) {
            File file = new File(camera, "picture" + i + ".png");
            // A real 64x48 PNG is written so the copy and the upload have actual bytes to compare.
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", file);
            DeviceMedia.put(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA, file.getPath(),
                    MediaStore.Images.Media.DATE_ADDED, i, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Camera");
        }
    }

    /** Opens the photo picker from the workspace's tools and taps the first pictures. */
    private CalratoPhotoPickerActivity pick(ActivityController<WorkspaceActivity> ws, int count) {
        ws.get().findViewById(R.id.video_tools_add_photos_button).performClick();
        CalratoPhotoPickerActivity picker = open(ws, CalratoPhotoPickerActivity.class).get();
        // The grid is filled before any tap, so indices 0 to count-1 exist; count must not exceed
        // the pictures put.
        DraggableGridView grid = pickerGrid(picker, count);
        for (int i = 0; i < count; i++) {
            tap(grid, i);
        }
        return picker;
    }

    /** The grid of the page the picker shows, once it holds the pictures. */
    private DraggableGridView pickerGrid(CalratoPhotoPickerActivity picker, int count) {
        PhotoCategoryPagerAdapter pages = (PhotoCategoryPagerAdapter) picker.photoPickerCategoryPager.getAdapter();
        View page = pages.getItem(picker.photoPickerCategoryPager.getCurrentItem()).getView();
        DraggableGridView grid = (DraggableGridView) page.findViewById(R.id.picker_image_grid);
        // The wait ends only when the grid holds exactly count children, so count must equal the
        // number of pictures on the device.
        host.waitFor("pictures in the picker", () -> grid.getChildCount() == count);
        return grid;
    }

    /**
     * Photos of the workspace's current project, read from the database on every call.
     */
    private static List<ImageVisual> photos(ActivityController<WorkspaceActivity> ws) {
        return ORMHelper.imageVisualDao.queryForImageVisuals(ws.get().currentProject);
    }
}
