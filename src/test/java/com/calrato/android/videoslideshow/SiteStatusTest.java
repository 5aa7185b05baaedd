/*
 * Checks that the site-down notification appears at start, both when the service reports the site
 * down and when it reports no status. assertNoticeAtStart sets the status the service returns,
 * launches the app, waits for notification 10 and checks its title. Its finally block restores a
 * good status and cancels the application's recheck timer, reached by reflection, so no recheck
 * outlives the test.
 */
package com.calrato.android.videoslideshow;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.util.Timer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

public class SiteStatusTest extends HostedTest {

    @Test
    public void siteOfflineAtStartShowsItsNotice() {
        assertNoticeAtStart("down");
    }

    @Test
    public void aServerErrorAtStartShowsTheOfflineNotice() {
        // A null status is the server-error case the test name describes.
        assertNoticeAtStart(null);
    }

    private void assertNoticeAtStart(String status) {
        appService.setSiteStatus(status);
        try {
            host.launch();
            ShadowNotificationManager notifications = shadowOf((NotificationManager)
                    RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
            // The notice is posted after launch, not during it, so the test waits before reading
            // it.
            host.waitFor("the site status notice", () -> notifications.getNotification(10) != null);
            Notification notice = notifications.getNotification(10);
            assertEquals("Site Currently Down", notice.extras.getString(Notification.EXTRA_TITLE));
        } finally {
            // Restored in finally so a failed assertion doesn't leave later tests with the site
            // down.
            appService.setSiteStatus("all-good");
            // The manager rechecks every minute while the site is down: stop it with this process.
            Object manager = ReflectionHelpers.getField(RuntimeEnvironment.getApplication(), "siteStatusManager");
            Timer recheck = ReflectionHelpers.getField(manager, "checkSiteStatusTimer");
            // The timer field is null if no recheck was ever scheduled.
            if (recheck != null) {
                recheck.cancel();
            }
        }
    }
}
