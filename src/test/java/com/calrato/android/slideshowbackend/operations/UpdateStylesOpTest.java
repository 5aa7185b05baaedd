/*
 * Runs the style-update operation against a configuration file written into the app's files
 * directory, then checks the style table. Setup installs a fresh ORM helper as the default,
 * because the operation and the assertions both reach the tables through the static DAOs, and it
 * seeds two styles. Each run posts exactly one result message to a main-looper handler, which the
 * test drains by idling the looper. A valid configuration makes the table match its style list; an
 * unreadable one reports failure and leaves the table as it was.
 */
package com.calrato.android.slideshowbackend.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calrato.android.slideshowbackend.ORMHelper;
import com.calrato.android.slideshowbackend.SlideshowBackendConfig;
import com.calrato.android.slideshowbackend.SlideshowBackendUtil.AppServiceOpMessages;
import com.calrato.android.slideshowbackend.model.Style;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UpdateStylesOpTest {

    private ORMHelper ormHelper;
    private Context context;
    /**
     * Copies of every message the handler received.
     */
    private final List<Message> messages = new ArrayList<Message>();
    private Handler handler;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        ormHelper = new ORMHelper(context);
        ORMHelper.setDefaultOrmHelper(ormHelper);
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copied because the looper recycles a message once handleMessage returns.
                messages.add(Message.obtain(msg));
            }
        };
        // Seeded with an old sample URL so the sync can be seen replacing it; "retro" is absent
        // from the test configuration and must be removed.
        ORMHelper.styleDao.insertStyle(new Style("original", "Original", null, null, "http://s.example/original-old.mp4"));
        ORMHelper.styleDao.insertStyle(new Style("retro", "Retro", null, null, "http://s.example/retro.mp4"));
    }

    @After
    public void tearDown() {
        ormHelper.close();
    }

    /**
     * Builds one style entry of the configuration JSON; the video URL goes under the 240p sample,
     * and that URL is what the stored style's sampleUrl must carry.
     */
    private static String style(String name, String displayName, String entitlements, String videoUrl) {
        return "{\"name\": \"" + name + "\", \"display_name\": \"" + displayName + "\","
            + " \"extended_metadata\": {\"valid_entitlements\": \"" + entitlements + "\"},"
            + " \"sample_sets\": [{\"samples\": {\"480p\": {\"source_cover_image_url\": \"http://s.example/" + name + ".png\"},"
            + " \"240p\": {\"video_url\": \"" + videoUrl + "\"}}}]}";
    }

    /**
     * Writes under the filename the backend config reports, which is the file the operation reads.
     */
    private void writeConfiguration(String contents) throws Exception {
        FileOutputStream out = new FileOutputStream(
            new File(context.getFilesDir(), SlideshowBackendConfig.getConfigurationFilename()));
        out.write(contents.getBytes("US-ASCII"));
        out.close();
    }

    private void runOp() {
        // run() is called directly, so the work is done before the looper is idled to deliver its
        // result.
        new UpdateStylesOp(handler, context, null).run();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one result per run.
        assertEquals(1, messages.size());
    }

    @Test
    public void syncsStylesWithTheConfiguration() throws Exception {
        writeConfiguration("{\"response\": {\"status\": {\"code\": 200}, \"payload\": {\"client_configuration\": {\n"
            + "\"songs_manifest\": \"http://s.example/manifest\",\n"
            + "\"style_configuration\": {\"style_collection\": {\"styles\": [\n"
            + style("original", "Original", "", "http://s.example/original-new.mp4") + ",\n"
            + style("vintage", "Vintage", "plus_themes, pro_themes", "http://s.example/vintage.mp4") + "\n"
            + "]}}}}}}\n");

        runOp();

        assertEquals(AppServiceOpMessages.StylesUpdateSuccess.ordinal(), messages.get(0).what);
        assertEquals(2, ORMHelper.styleDao.queryForAll().size());
        assertEquals("http://s.example/original-new.mp4", ORMHelper.styleDao.getStyleByName("original").sampleUrl);
        Style added = ORMHelper.styleDao.getStyleByName("vintage");
        assertEquals("http://s.example/vintage.mp4", added.sampleUrl);
        // A comma-separated entitlement list is stored with each name bracketed and the names
        // joined by commas: "plus_themes, pro_themes" becomes "[plus_themes],[pro_themes]".
        assertEquals("[plus_themes],[pro_themes]", added.validEntitlements);
        // Styles missing from the configuration are deleted.
        assertNull(ORMHelper.styleDao.getStyleByName("retro"));
    }

    @Test
    public void unreadableConfigurationReportsFailureAndKeepsTheStyles() throws Exception {
        // Truncated JSON that cannot be parsed.
        writeConfiguration("{\"response\": {\"payload\": [\n");

        runOp();

        assertEquals(AppServiceOpMessages.StylesUpdateFailure.ordinal(), messages.get(0).what);
        // Both seeded styles survive the failure.
        assertEquals(2, ORMHelper.styleDao.queryForAll().size());
    }
}
