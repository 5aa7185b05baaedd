/*
 * Plays the Android system's part for tests under Robolectric. It keeps one shared replacement app
 * service, hands started service intents to a single BackendManager, brings up started activities
 * and ends the process after each test. pump is the heartbeat: waitFor and run call it in a loop
 * with short real sleeps. That lets work on the backend's own threads finish while the main
 * looper's clock moves 20 ms on each turn. A new Host is made for every test, and end must run
 * after each test so the next launch starts with fresh static state.
 */
package com.calrato.android.videoslideshow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.calrato.android.featureconfig.DeviceSpecificConfig;
import com.calrato.android.featureconfig.FeatureConfig;
import com.calrato.android.slideshowbackend.DatabaseHelper;
import com.calrato.android.slideshowbackend.SlideshowBackendConfig;
import com.calrato.android.videoslideshow.videolist.VideoSlideshowActivity;

import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import appservice.AppService;

/**
 * The host's part under Robolectric, as Android would do it: the replacement app service on a
 * loopback port with the app pointed at it, each started service intent handed to the one
 * BackendManager while the main looper runs, started activities brought up, and a fresh process
 * (the app's static state) for every launch.
 */
public class Host {
    /**
     * Shared by every test in the JVM; it is made once and is not stopped here.
     */
    private static AppService appService;

    /** Starts the replacement app service once and points the app at it; before the Application starts. */
    public static synchronized AppService appService() throws IOException {
        if (appService == null) {
            appService = new AppService();
            appService.start(0);
            // Set before any Application starts, since the javadoc above requires that order.
            System.setProperty("slideshowbackend.serviceUrl", appService.getBaseUrl());
        }
        return appService;
    }

    /**
     * Set up once for each Host, so every started intent goes to this one instance rather than to
     * a new service on each start.
     */
    public final BackendManager backend = Robolectric.setupService(BackendManager.class);
    /**
     * Rises from 1 over the Host's life, one number for each intent handed on.
     */
    private int startId;

    /** Hands the started service intents to BackendManager and runs the main looper for a moment. */
    public void pump() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        // Drains the queue of started services; intents for any other service are dropped.
        while ((intent = app.getNextStartedService()) != null) {
            if (BackendManager.class.getName().equals(intent.getComponent().getClassName())) {
                backend.onStartCommand(intent, 0, ++startId);
            }
        }
        // Moves the main looper's clock 20 ms forward and runs what falls due, so posted delays
        // pass in step with the real sleeps in waitFor and run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Runs the program until the condition holds (or fails after 30 s). */
    public void waitFor(String what, BooleanSupplier condition) {
        // The limit is 30,000 ms of real time. The condition is checked before each pump, so a
        // condition that already holds returns after just the final pump.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pump();
            sleep(20);
        }
        // One more pump delivers what the last step queued.
        pump();
    }

    /**
     * Listens for the application's broadcast with the given action; the flag is set when it is
     * delivered on the main looper (the list of sent broadcasts grows on the backend's threads).
     */
    public AtomicBoolean listenFor(String action) {
        AtomicBoolean received = new AtomicBoolean();
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.set(true);
            }
        }, new IntentFilter(action));
        return received;
    }

    /** Runs the program for the given time. */
    public void run(long ms) {
        // Each turn adds about 20 ms of looper time and 20 ms of sleep, so run(200) makes roughly
        // ten turns; with ms at 0 or below nothing runs.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            pump();
            sleep(20);
        }
    }

    /** Launches the program: the launcher activity, as Android starts it. */
    public ActivityController<VideoSlideshowActivity> launch() {
        // setup takes the activity through create, start and resume until it is visible.
        ActivityController<VideoSlideshowActivity> c = Robolectric.buildActivity(VideoSlideshowActivity.class).setup();
        pump();
        return c;
    }

    /** Brings up the activity that the given one started last, as Android would. */
    public <T extends Activity> ActivityController<T> follow(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Only the most recent start is checked; no start at all, or a different class, fails the
        // test and names what was started.
        if (intent == null || !cls.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + cls.getSimpleName() + " to start, got " + intent);
        }
        // Built from the started intent, so its extras reach the new activity.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        pump();
        return c;
    }

    /** Ends the process: the next launch starts with the app's static state fresh. */
    public void end() {
        if (VideoSlideshowApplication.sysTimer != null) {
            // Cancelling the timer stops it from ticking on into the next test.
            VideoSlideshowApplication.sysTimer.cancel();
        }
        backend.onDestroy();
        VideoSlideshowApplication.videoListHasLoaded = false;
        VideoSlideshowApplication.ticks = BigInteger.ZERO;
        SlideshowBackendConfig.clearUploadUrl();
        // These statics are cleared by reflection so the next test's Application gets new
        // instances rather than ones tied to this run.
        reset(DatabaseHelper.class, "dBHelper", null);
        reset(FeatureConfig.class, "sharedInstance", null);
        // false makes the device set-up run again at the next launch.
        reset(DeviceSpecificConfig.class, "didSetupDeviceInfo", false);
        reset(LocalBroadcastManager.class, "mInstance", null);
    }

    private static void reset(Class<?> cls, String field, Object value) {
        try {
            // getDeclaredField sees only fields that the class itself declares; any reflective
            // failure becomes an IllegalStateException.
            Field f = cls.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and the caller's loop carries on.
            Thread.currentThread().interrupt();
        }
    }
}
