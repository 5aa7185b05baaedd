/*
 * Builds a short AAC tone with the host's ffmpeg binary and checks that the app's FfmpegUtil reads
 * back its audio codec and duration. The test needs ffmpeg on the path, and it loads the feature
 * configuration before creating the util.
 */
package com.calrato.android.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.calrato.android.featureconfig.FeatureConfig;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FfmpegUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsAudioCodecAndDurationThroughInstalledFfmpeg() throws Exception {
        File tone = new File(tmp.getRoot(), "tone.m4a");
        // A 3 s sine from ffmpeg's lavfi source, encoded to AAC in the temporary folder; inheritIO
        // passes ffmpeg's error output through to the test log.
        Process encode = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=3",
                "-c:a", "aac", tone.getPath()).inheritIO().start();
        // A non-zero exit means the file was not made, so the test stops here.
        assertEquals(0, encode.waitFor());
        Application app = RuntimeEnvironment.getApplication();
        FeatureConfig.setupWithContext(app);

        FfmpegUtil.ANAudioVideoMetadata metadata = new FfmpegUtil(app).getMetaDataForAudioVideo(tone.getPath());

        assertEquals("aac", metadata.audioCodec);
        // The 0.05 s tolerance allows for the encoder padding the length out to whole frames.
        assertEquals(3.0, metadata.durationTime, 0.05);
    }
}
