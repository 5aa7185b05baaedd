/*
 * Tests the app's client version check against the versions set on the service. A minimum above
 * the app's 1.14.0 brings up a non-cancelable update notice that reappears on every resume until a
 * later check answers current. A latest version above it only offers the update with a Not Now
 * button. The Application's timer is cancelled before each test and tick() calls its tick method
 * directly, so checks run only when a test asks. The After step restores current versions so later
 * tests see no notice.
 */
package com.calrato.android.videoslideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

import com.calrato.android.slideshowbackend.operations.CheckAppVersion;

import java.math.BigInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The version check runs from the Application's timer: these tests run its ticks themselves. */
public class VersionCheckTest extends HostedTest {

    @Before
    public void takeOverTheTimer() {
        // Cancelling the shared timer stops its own thread from running checks between a test's
        // steps, which would make the dialog assertions race it.
        VideoSlideshowApplication.sysTimer.cancel();
    }

    @After
    public void currentAgain() {
        appService.setClientVersions("1.14.0", "1.14.0");
    }

    @Test
    public void deprecatedNoticeStaysUntilTheServerAnswersCurrent() {
        appService.setClientVersions("1.15.0", "1.15.0");
        list = host.launch();
        tick();
        host.waitFor("the mandatory update notice", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(notice).getMessage().toString().contains("You must update"));
        // A non-cancelable notice cannot be dismissed with back or an outside tap, so the
        // deprecated app stays blocked.
        assertFalse(shadowOf(notice).isCancelable());

        list.pause().resume();
        // A different dialog object after the resume shows that the notice is built again each
        // time the list returns to the front.
        assertNotSame("the notice is shown again", notice, ShadowAlertDialog.getLatestAlertDialog());

        // Ten minutes later the server answers that this version is current again.
        appService.setClientVersions("1.14.0", "1.14.0");
        // Clearing the stored last-run time and setting ticks to CHECK_APP_VERSION_FREQUENCY set
        // up the next tick to run the version check again.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .remove(CheckAppVersion.CHECK_APP_VERSION_LAST_RUN).commit();
        VideoSlideshowApplication.ticks = BigInteger.valueOf(VideoSlideshowApplication.CHECK_APP_VERSION_FREQUENCY);
        tick();
        host.waitFor("the deprecation cleared", () -> !VideoSlideshowApplication.applicationIsDeprecated);
        notice = ShadowAlertDialog.getLatestAlertDialog();
        list.pause().resume();
        // assertSame holds only if the resume created no new dialog, the opposite of the earlier
        // check, now that the deprecation flag is cleared.
        assertSame("nothing more is shown", notice, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void outdatedOffersTheUpdate() {
        appService.setClientVersions("1.14.0", "1.15.0");
        host.launch();
        tick();
        host.waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("newer version"));
        assertEquals("Not Now", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertFalse(VideoSlideshowApplication.applicationIsDeprecated);
    }

    /** One tick of the Application's timer, as its Timer thread runs it. */
    private void tick() {
        // SystemTimerTick is called by name through reflection, so renaming that Application
        // method breaks this helper at run time, not at compile time.
        ReflectionHelpers.callInstanceMethod(RuntimeEnvironment.getApplication(), "SystemTimerTick");
    }
}
