/*
 * Builds two activities that the manifest declares but the app never launches, and checks how each
 * one behaves. The photo picker reads one image from the media store and returns what was picked
 * when the home item closes it. The playback screen starts its built-in video and finishes when
 * playback completes.
 */
package com.calrato.android.videoslideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.MediaStore;
import android.widget.VideoView;

import com.calrato.android.videoslideshow.activities.VideoPlaybackActivity;
import com.calrato.android.videoslideshow.stubphotopicker.PhotoInfo;
import com.calrato.android.videoslideshow.stubphotopicker.StubPhotoPickerActivity;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVideoView;

/** Screens the manifest declares and nothing in the app starts: each is built directly. */
public class DeclaredScreensTest extends HostedTest {

    @Test
    public void stubPhotoPickerPicksOnePhotoAPressInMediaStoreOrder() {
        // Registers one image row, with its file path and id 7, through DeviceMedia.
        DeviceMedia.install();
        DeviceMedia.put(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA, "/sdcard/DCIM/first.jpg",
                MediaStore.Images.Media._ID, 7);
        StubPhotoPickerActivity picker = Robolectric.buildActivity(StubPhotoPickerActivity.class).setup().get();
        // Each press picks the next photo in media-store order.
        picker.findViewById(R.id.pick_photos_button).performClick();
        // A press past the last photo adds nothing.
        picker.findViewById(R.id.pick_photos_button).performClick();
        // The home item closes the picker and sets its result.
        shadowOf(picker).clickMenuItem(android.R.id.home);

        assertTrue(picker.isFinishing());
        assertEquals(AppConstants.PHOTO_PICKER_FINISHED_CODE, shadowOf(picker).getResultCode());
        // The picked photos come back as a parcelable list under "photos", each with its path and
        // media-store id.
        ArrayList<PhotoInfo> picked = shadowOf(picker).getResultIntent().getParcelableArrayListExtra("photos");
        assertEquals(1, picked.size());
        assertEquals("/sdcard/DCIM/first.jpg", picked.get(0).path);
        assertEquals(7, picked.get(0).mediaStoreId);
    }

    @Test
    public void videoPlaybackPlaysItsVideoAndClosesAtTheEnd() {
        VideoPlaybackActivity player = Robolectric.buildActivity(VideoPlaybackActivity.class).setup().get();
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.surfacevideoview));
        // No intent extra is given, so this is the URL the screen starts with on its own.
        assertEquals("http://static.videohost.example/Video/JqU2kNSg0DhrRGA07W642g/240p.mp4", video.getVideoURIString());
        // Playback has started.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        // Fires the completion listener as the end of the video would; the activity must then
        // finish.
        video.getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());
    }
}
