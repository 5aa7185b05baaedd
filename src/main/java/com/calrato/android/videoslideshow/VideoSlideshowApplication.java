package com.calrato.android.videoslideshow;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.calrato.android.ANLog;
import com.calrato.android.featureconfig.FeatureConfig;
import com.calrato.android.slideshowbackend.DatabaseHelper;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.calrato.android.slideshowbackend.SiteStatusManager;
import com.calrato.android.slideshowbackend.SlideshowBackendConfig;
import com.calrato.android.slideshowbackend.model.UserDao;
import com.calrato.android.slideshowbackend.operations.FetchConfigurationOp;
import com.calrato.android.videoslideshow.analytics.Tracker;
import com.calrato.android.videoslideshow.billing.V3PurchaseBackendModule;
import com.calrato.android.videoslideshow.usersongs.UserSongsBackendModule;
import com.calrato.backend.BackendFactory;
import com.calrato.backend.IBackend;
import com.calrato.backend.StandardBackend;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class VideoSlideshowApplication extends Application {
    /*
     * Public Static Variables
     */
    public final static String SHARED_PREFERENCE_CRASH_LOG = "CalratoCrashLog";
    public static final String REPEATED_CRASHES_CUSTOM_KEY = "REPEATED_CRASHES";
    /**
     * Held only by apps signed like this one, so the app's global receivers take its broadcasts
     * and no other app's.
     */
    public static final String BROADCAST_PERMISSION = "com.calrato.android.videoslideshow.permission.BROADCAST";
    /**
     * Counts timer ticks only after videoListHasLoaded. SystemTimerTick reads it with intValue.
     */
    public static BigInteger ticks = BigInteger.ZERO;
    public static boolean videoListHasLoaded = false;
    public static boolean lastCheckBackgroundStatusWasBackgrounded = false;
    public static String lastApplicationVersion; // TODO - sort out if we should be using version string
    public static boolean REPORT_REPEATED_CRASHES = true;

    /*
     * Timer
     */
    public final static int TIMER_MS_TIME_PERIOD = 10000; // The number of milliseconds between polling
    public static Timer sysTimer;

    /*
     * PROTECTED VARIABLES
     */
    protected StandardBackend mBackend = null;

    /*
     * PUBLIC STATIC CONSTANTS
     */
    public final static int CHECK_BACKGROUND_FREQUENCY = 1; // Every X ticks, check if app is in the background
    public final static int REFRESH_VIDEO_LIST_FREQUENCY = 30; // Every X ticks, refresh the video list
    public final static int REFRESH_FINALIZED_PROJECT_FREQUENCY = 2; // Every X ticks, refresh the state of the
                                                                     // finalized projects
    public final static int CHECK_APP_VERSION_FREQUENCY = 10; // Every X ticks, check app_version of current app
    public final static int CHECK_ACCOUNT_TYPE_FREQUENCY = 120; // Every X ticks, check account type
    public static final int CONFIGURATION_CHECK_FREQUENCY = 86400000; // 24 hours

    public static boolean applicationIsDeprecated;

    // If we have the same version crash 3 times in a 30minute window, report to crashlytics
    public static final int MAX_TIME_PERIOD_OF_REPEATED_CRASHES_IN_MINUTES = 30;
    public static final int MAX_NUMBER_OF_REPEATED_CRASHES = 3;

    public final static String APP_VERSION_LAST_KNOWN = "APP_VERSION_LAST_KNOWN";
    public final static String APP_VERSION_DEPRECATED = "APP_VERSION_DEPRECATED";
    public final static String CONFIGURATION_LAST_CHECKED = "CONFIGURATION_LAST_CHECKED";

    // TODO - These aren't really Preference-able settings, maybe they don't belong together
    private SiteStatusManager siteStatusManager;
    private VideoApplicationEventReceiver eventReceiver;
    
    private Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler;

    /**
     * True until the first anonymous-token failure is handled in onReceive.
     */
    private boolean isCheckingAnonTokenAfterColdLaunch = true;

    @Override
    public void onCreate() {
        super.onCreate();

        // ************* Don't allow anything before this line *******************
        Context context = getApplicationContext();
        EnvironmentConfig.setupEnvironment();
        Fabric.with(context, new Crashlytics());

        if (REPORT_REPEATED_CRASHES) {
            initializeCustomUncaughtExceptionHandler();
        }
        // ************* Place NOTHING before here unless you know what you're doing *************

        // Setup Database Helper and make sure tables are built
        ORMHelper.setDefaultOrmHelper(new ORMHelper(context));

        if (!EnvironmentConfig.SHOULD_REBUILD_DATABASE) {
            // Setup the Database Helper
            DatabaseHelper h = DatabaseHelper.getDatabaseHelperInstance(context);
            h.setUpDatabase();

        }

        initializeApplicationState();

        // Set up our broadcast receiver
        eventReceiver = new VideoApplicationEventReceiver();
        // A global receiver, not one registered with LocalBroadcastManager, so it receives only
        // actions sent with Context.sendBroadcast and listed in getIntentFilter, from senders that
        // hold BROADCAST_PERMISSION.
        registerReceiver(eventReceiver, eventReceiver.getIntentFilter(), BROADCAST_PERMISSION, null);

        // Start the periodic system timer
        sysTimer = new Timer();
        // First run has no delay, then one run every 10 s on the Timer's own background thread,
        // not the main thread.
        sysTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                SystemTimerTick();
            }
        }, 0, TIMER_MS_TIME_PERIOD);

        // Hook FeatureConfig to the application context
        FeatureConfig.setupWithContext(this.getApplicationContext());

        // Created before the site status broadcast below is sent.
        siteStatusManager = new SiteStatusManager(context);

        // TODO- maybe don't set the preferences until TIMER
        // loaded, we can send garbage data to crashlytics
        final int modeOfOperation = Context.MODE_PRIVATE;
        // Reads what the receiver below persisted on an earlier run. applicationIsDeprecated stays
        // true across launches until REPORT_CHECK_APP_VERSION_OKAY clears it.
        final SharedPreferences prefs = this.getSharedPreferences("com.calrato.android", modeOfOperation);
        applicationIsDeprecated = prefs.getBoolean(APP_VERSION_DEPRECATED, false);
        lastApplicationVersion = prefs.getString(APP_VERSION_LAST_KNOWN, "0.0.0");

        // Kick functions off
        final Intent siteStatusIntent = new Intent("com.calrato.android.slideshowbackend.CHECK_AN_SITE_STATUS");
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this.getApplicationContext());
        lbm.sendBroadcast(siteStatusIntent);

        // Declare backend
        mBackend = BackendFactory.instantiateNewBackend(this.getApplicationContext(), new String[] {
                V3PurchaseBackendModule.PURCHASE_BACKEND_MODULE_IDENTIFIER,
                UserSongsBackendModule.USER_SONGS_BACKEND_MODULE_IDENTIFIER });

        // Need to update crashlytics now that backend is initialized
        Crashlytics.setUserEmail(ORMHelper.userDao.getUserEmail());
    }


    /**
     * Change the settings we use while catching the app with Crashlytics.Some crashes, such as those in external
     * libraries, don't have identifying information in Crashlytics.We use our SharedPreference's CrashLog to check if
     * we've seen the same Internal Issue 3 times in a 30 minute period.
     */
    private void initializeCustomUncaughtExceptionHandler() {
        // Custom Crashlytic settings for underlying bugs
        defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Wraps whichever default handler is installed when this method runs. Anything that sets a
        // default handler before this point receives every crash after the repeat check.
        Thread.UncaughtExceptionHandler customUncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                try {
                    String newCrashTime = String.valueOf(System.currentTimeMillis());
                    // TODO - never allow the app to crash because of something in here
                    final Throwable[] listOfThrowables = ExceptionUtils.getThrowables(ex);
                    final int throwableNestingLevel = listOfThrowables.length;
                    // ExceptionUtils.getStackFrames splits the trace into lines, where index 0 is
                    // the exception's own description, so index 1 is the top "at ..." frame of the
                    // innermost cause. A trace with no frames throws here, which the catch below
                    // absorbs.
                    final String rootCauseFrame = ExceptionUtils.getStackFrames(
                            listOfThrowables[throwableNestingLevel - 1])[1];
                    // Keeps the text between the parentheses, such as "Foo.java:42", as the crash
                    // key, so crashes are grouped by source file and line rather than by exception
                    // type. If there is no "(" the result is -1 + 1 = 0; a missing ")" makes
                    // substring throw, which is caught.
                    int beginIndex = rootCauseFrame.indexOf("(") + 1;
                    int endIndex = rootCauseFrame.indexOf(")");
                    String crashSource = rootCauseFrame.substring(beginIndex, endIndex);
                    SharedPreferences crashLog = getSharedPreferences(SHARED_PREFERENCE_CRASH_LOG,
                            Context.MODE_PRIVATE);
                    Editor crashEditor = crashLog.edit();
                    // "empty" is the default for a source with no history. The stored value is one
                    // or two millisecond timestamps joined by "-", oldest first.
                    String crashHistory = crashLog.getString(crashSource, "empty");
                    if (crashHistory.equals("empty")) {
                        // No history, add new entry
                        crashEditor.putString(crashSource, newCrashTime);
                    } else {
                        // Timestamps are non-negative decimal longs, so "-" only ever appears as
                        // the separator.
                        String[] crashTimes = crashHistory.split("-");
                        if (crashTimes.length < 2) {
                            // Append new crash time
                            crashEditor.putString(crashSource, crashHistory + "-" + newCrashTime);
                        } else {
                            // If oldest time within window, shift out that entry
                            long firstCrashOccurenceTime = Long.parseLong(crashTimes[0]);
                            long lastCrashOccurenceTime = Long.parseLong(newCrashTime);
                            int millisecondsPerMinute = 60000; // 60 seconds * 1000ms
                            // Whole minutes, truncated: with the oldest crash at 0 ms and this one
                            // at 1,850,000 ms, the result is 30, which is not over the limit, so
                            // it still counts as repeated.
                            int differenceInMinutes = (int) ((lastCrashOccurenceTime - firstCrashOccurenceTime) /
                                    millisecondsPerMinute);
                            // The oldest of the three is too old, so the window slides: "t0-t1"
                            // becomes "t1-tnew" and the count stays at two.
                            if (differenceInMinutes > MAX_TIME_PERIOD_OF_REPEATED_CRASHES_IN_MINUTES) {
                                String crashHistoryWithoutOldestEntry = crashHistory.substring(
                                        crashHistory.indexOf("-") + 1, crashHistory.length());
                                crashEditor.putString(crashSource, crashHistoryWithoutOldestEntry + "-" + newCrashTime);
                            } else {
                                // Three crashes within the window are reported once. Clearing the
                                // entry means a fourth crash starts counting again from one.
                                crashEditor.remove(crashSource);
                                String messageWithPlurals = MAX_NUMBER_OF_REPEATED_CRASHES + " crashes"
                                        + " within " + differenceInMinutes + " minute";
                                // Only "minute" becomes "minutes", and only above 1, so 0 and 1
                                // both read as singular.
                                if (differenceInMinutes > 1) {
                                    messageWithPlurals += "s";
                                }
                                Crashlytics.setString(REPEATED_CRASHES_CUSTOM_KEY, messageWithPlurals);
                            }
                        }
                    }
                    // Uses commit rather than apply because the write is synchronous, and the
                    // process is about to die once the default handler runs.
                    crashEditor.commit();
                } catch (Exception e) {
                    Crashlytics.log("Error while determining if a crash is repeated");
                    Crashlytics.logException(e);
                } finally {
                    // Runs on every path, including when the bookkeeping above throws, so the
                    // crash always reaches the handler that was installed before this one.
                    defaultUncaughtExceptionHandler.uncaughtException(thread, ex);
                }
            }
        };
        // Replaces the process-wide default, so it affects every thread without an own handler.
        Thread.setDefaultUncaughtExceptionHandler(customUncaughtExceptionHandler);
    }

    private void initiateUpdateOfStyles() {

        final Intent intent = new Intent(this, BackendManager.class);
        String jsonStyles = null;
        intent.putExtra("jsonStyles", jsonStyles);
        intent.setAction("com.calrato.android.videoslideshow.billing.ACTION_UPDATE_STYLES");
        startService(intent);
    }

    private void initiateUpdateOfSongs() {
        final Intent intent = new Intent(this, BackendManager.class);
        String jsonSongs = null;
        intent.putExtra("jsonSongs", jsonSongs);
        intent.setAction("com.calrato.android.videoslideshow.billing.ACTION_UPDATE_SONGS");
        startService(intent);
    }

    private void checkForConfigurationUpdates() {
        final SharedPreferences prefs = this.getSharedPreferences("com.calrato.android", Context.MODE_PRIVATE);
        final boolean keyExistsForLastConfigurationCheck = prefs.contains(CONFIGURATION_LAST_CHECKED);;
        // With no stored timestamp the fetch always runs. Otherwise it waits 24 h (86,400,000 ms)
        // from the last success. The timestamp is written only on
        // REPORT_FETCH_CONFIGURATION_SUCCESS, so failed fetches are retried on the next call.
        if (keyExistsForLastConfigurationCheck) {
            long configurationLastChecked = prefs.getLong(CONFIGURATION_LAST_CHECKED, 0l);
            long currentTime = System.currentTimeMillis();
            if (currentTime < configurationLastChecked + CONFIGURATION_CHECK_FREQUENCY) {
                // The configuration was checked recently, don't do it again
                return;
            }
        }

        final Intent intent = new Intent(this, BackendManager.class);
        intent.setAction("com.calrato.android.videoslideshow.BackendManager.ACTION_FETCH_CONFIGURATION");
        startService(intent);
    }

    /*
     * This ticks every TIMER_MS_TIME_PERIOD milliseconds and alters the ticks var
     */
    private void SystemTimerTick() {
        // This happens every TIMER_MS_TIME_PERIOD milliseconds.
        // We modulus it by a number to slow down the response.
        // We modulus it by X = every X calls to the timer

        // check every CHECK_BACKGROUND_FREQUENCY times
        int tickCount = ticks.intValue();

        // Ticks advance only after the video list has loaded, so every frequency below counts
        // loaded ticks. Tick 0 runs all checks at once.
        if (videoListHasLoaded) { // wait until videos list have actually loaded
            if ((tickCount % CHECK_BACKGROUND_FREQUENCY) == 0) {
                checkForBackgroundMode();
            }

            // At 10 s per tick, 120 ticks is about every 20 minutes. The video list refreshes
            // about every 5 minutes (30), finalized projects about every 20 s (2), and the app
            // version about every 100 s (10).
            if (!lastCheckBackgroundStatusWasBackgrounded && tickCount % CHECK_ACCOUNT_TYPE_FREQUENCY == 0) {
                checkAccountType(); // Check the account type, if needed.
            }

            if (!lastCheckBackgroundStatusWasBackgrounded && tickCount % REFRESH_VIDEO_LIST_FREQUENCY == 0) {
                refreshVideoList(); // Refresh Video List
            }

            if (!lastCheckBackgroundStatusWasBackgrounded && tickCount % REFRESH_FINALIZED_PROJECT_FREQUENCY == 0) {
                refreshFinalizedProjects(); // Refresh Finalized Projects
            }

            if (!lastCheckBackgroundStatusWasBackgrounded && tickCount % CHECK_APP_VERSION_FREQUENCY == 0) {
                checkAppVersion(); // Tell the backend to check the app version, if needed.
            }
            // Still advances while backgrounded, so after returning to the foreground each check
            // waits for its next multiple instead of firing at once.
            ticks = ticks.add(BigInteger.ONE);

        }
    }

    public void refreshVideoList() {
        Intent intent = new Intent();
        intent.setAction("com.calrato.android.action.refreshVideoList");
        getApplicationContext().sendBroadcast(intent);
    }

    public void refreshFinalizedProjects() {
        final Intent refreshProjectStateIntent = new Intent(getApplicationContext(), BackendManager.class);
        refreshProjectStateIntent.setAction("com.calrato.android.videoslideshow.BackendManager.ACTION_SYNC_LOCAL_PROJECTS");
        getApplicationContext().startService(refreshProjectStateIntent);
    }

    public void checkAccountType() {
        final Intent intent = new Intent(this, BackendManager.class);
        intent.setAction("com.calrato.android.videoslideshow.BackendManager.ACTION_CHECK_USER_ACCOUNT");
        startService(intent);
    }

    public void checkForBackgroundMode() {
        // This function tells us whether it is now in the background or foreground and calls
        // the transitionToBackgroundMode / transitionToForegroundMode functions.
        // The previous state of "transitionToBackgroundMode / transitionToForegroundMode"
        // is tracked by the variable lastCheckBackgroundStatusWasBackgrounded.
        if (applicationIsInBackground()) {
            // Acts only on a change of state, so repeated background ticks do not re-run the
            // transition.
            if (!lastCheckBackgroundStatusWasBackgrounded) // It was foregrounded before, just now it is backgrounded.
                transitionToBackgroundMode();
        }
        else { // now we are foregrounded
            if (lastCheckBackgroundStatusWasBackgrounded) { // but the prior state was backgrounded
                transitionToForegroundMode();
            }
        }

    }

    private boolean applicationIsInBackground() {
        ActivityManager am = (ActivityManager) getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Only the top task is requested. The app counts as backgrounded when that task's top
        // activity belongs to another package; an empty list counts as foreground.
        List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(1);
        if (!taskList.isEmpty()) {
            ComponentName topActivity = taskList.get(0).topActivity;
            if (!topActivity.getPackageName().equals(getApplicationContext().getPackageName())) {
                return true;
            }
        }
        return false;
    }

    private void transitionToBackgroundMode() {
        // App has transitioned from foreground to background.
        lastCheckBackgroundStatusWasBackgrounded = true;
    }

    private void transitionToForegroundMode() {
        lastCheckBackgroundStatusWasBackgrounded = false;
    }

    private void checkAppVersion() {
        // Kick off timed backend check
        final Intent intent = new Intent(this, BackendManager.class);
        intent.setAction("com.calrato.android.videoslideshow.BackendManager.ACTION_CHECK_APP_VERSION");
        startService(intent);
    }

    public void getAnonymousUserAccessToken() {
        final Intent intent = new Intent(getApplicationContext(),
                BackendManager.class);
        intent.setAction("com.calrato.android.videoslideshow.BackendManager.ACTION_FETCH_ANONYMOUS_ACCESS_TOKEN");
        getApplicationContext().startService(intent);
    }

    public void fetchCoverImages() {
        final Intent intent = new Intent(getApplicationContext(),
                BackendManager.class);
        intent.setAction("com.calrato.android.videoslideshow.BackendManager.ACTION_FETCH_COVER_IMAGES");
        getApplicationContext().startService(intent);
    }

    protected void initializeApplicationState() {
        // Check that user exists in the backend
        if (UserDao.getCountOfUsers() < 1) {
            getAnonymousUserAccessToken();
        } else { // if the app has already been opened
            checkForConfigurationUpdates();
            fetchCoverImages();
        }

        // Check if there's a stored configuration file
        // ..if not create a copy from assets
        File configFile = new File(getFilesDir(), SlideshowBackendConfig.getConfigurationFilename());
        // The bundled configuration is copied only when no file exists. On an IOException the file
        // stays absent, so the copy is tried again on the next launch.
        if (!configFile.exists()) {
            // Copy contents from assets
            // Calculate checksum on content, call the overwriteConfig() method to save
            InputStream configResource = SlideshowBackendConfig.getRawConfigurationResource();
            try {
                String rawConfigurationContents = VideoSlideshowUtils.readFile(configResource);
                FetchConfigurationOp.overwriteConfig(configFile, rawConfigurationContents);
            } catch (IOException ioEx) {
                // Log exception and use the config in memory
                ANLog.err("IOException in load(): " + ioEx.getLocalizedMessage());
            }
        }

        // Make sure any broken projects are cleaned up
        final Intent intent = new Intent(getApplicationContext(),
                BackendManager.class);
        intent.setAction("com.calrato.android.videoslideshow.BackendManager.ACTION_CLEANUP_PROJECTS");
        getApplicationContext().startService(intent);
    }

    public IBackend getBackend() {
        return mBackend;
    }

    /*
     * INNER CLASS : RECEIVES MESSAGES FROM THE BACKEND
     */
    protected class VideoApplicationEventReceiver extends BroadcastReceiver {

        public IntentFilter getIntentFilter() {
            // Specify the events we want to respond to
            IntentFilter intentFilter = new IntentFilter("com.calrato.android.videoslideshow.BackendManager.REPORT_LOGOUT_SUCCESS");
            intentFilter.addAction("com.calrato.android.videoslideshow.BackendManager.REPORT_CHECK_APP_VERSION_DEPRECATED");
            intentFilter.addAction("com.calrato.android.videoslideshow.BackendManager.REPORT_CHECK_APP_VERSION_OUTDATED");
            intentFilter.addAction("com.calrato.android.videoslideshow.BackendManager.REPORT_CHECK_APP_VERSION_OKAY");
            intentFilter.addAction("com.calrato.android.appservicelib.AppServiceManager.REPORT_ANON_ACCESS_TOKEN_SUCCESS");
            intentFilter.addAction("com.calrato.android.videoslideshow.BackendManager.REPORT_ANONYMOUS_TOKEN_NO_INTERNET_CONNECTION");
            intentFilter.addAction("com.calrato.android.videoslideshow.BackendManager.REPORT_ANONYMOUS_ACCESS_TOKEN_SERVICE_UNAVAILABLE");
            intentFilter.addAction(("com.calrato.android.appservicelib.AppServiceManager.REPORT_ANON_ACCESS_TOKEN_FAILURE"));
            intentFilter.addAction("com.calrato.android.videoslideshow.BackendManager.REPORT_FETCH_CONFIGURATION_SUCCESS");
            return intentFilter;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final Bundle extras = intent.getExtras();
            String apkDownloadUrl = null;
            if (extras != null) {
                apkDownloadUrl = (String) extras.get("com.calrato.android.videoslideshow.BackendManager.REPORT_CHECK_APP_VERSION_URL_KEY");
            }

            if (apkDownloadUrl != null) {
                if (!(apkDownloadUrl instanceof String)) {
                    apkDownloadUrl = null;
                }
            }

            if (action.equals("com.calrato.android.videoslideshow.BackendManager.REPORT_CHECK_APP_VERSION_DEPRECATED")) {
                // Check what version this is
                final int modeOfOperation = Context.MODE_PRIVATE;
                final SharedPreferences prefs = VideoSlideshowApplication.this.getSharedPreferences(
                        "com.calrato.android", modeOfOperation);
                final Editor edit = prefs.edit();
                edit.putBoolean(APP_VERSION_DEPRECATED, true);

                // Save the last known application version for users of this release who aren't
                // going to have automatic crash reports
                String currentApplicationVersion = null;
                try {
                    PackageManager manager = context.getPackageManager();
                    PackageInfo info = manager.getPackageInfo(context.getApplicationContext()
                            .getApplicationInfo().packageName, 0);
                    currentApplicationVersion = info.versionName;
                } catch (NameNotFoundException e) {
                    e.printStackTrace();
                }
                // The version name is stored only when the package lookup succeeds. Otherwise the
                // previous APP_VERSION_LAST_KNOWN value is kept.
                if (currentApplicationVersion != null) {
                    edit.putString(APP_VERSION_LAST_KNOWN, currentApplicationVersion);
                    lastApplicationVersion = currentApplicationVersion;
                }

                edit.commit();
                applicationIsDeprecated = true;

            } else if (action.equals("com.calrato.android.videoslideshow.BackendManager.REPORT_CHECK_APP_VERSION_OUTDATED")) {
                // Do nothing at the moment

            } else if (action.equals("com.calrato.android.videoslideshow.BackendManager.REPORT_CHECK_APP_VERSION_OKAY")) {
                // Check what version this is
                final int modeOfOperation = Context.MODE_PRIVATE;
                final SharedPreferences prefs = VideoSlideshowApplication.this.getSharedPreferences(
                        "com.calrato.android", modeOfOperation);
                final Editor edit = prefs.edit();
                edit.putBoolean(APP_VERSION_DEPRECATED, false);
                edit.commit();
                applicationIsDeprecated = false;
            } else if (action.equals("com.calrato.android.videoslideshow.BackendManager.REPORT_LOGOUT_SUCCESS")) {
                Tracker.getInstance().setSubscriptionType();
            } else if (action.equals("com.calrato.android.appservicelib.AppServiceManager.REPORT_ANON_ACCESS_TOKEN_SUCCESS")) {
                // kick off refresh of configuration
                VideoSlideshowApplication.this.checkForConfigurationUpdates();
            } else if (action.equals("com.calrato.android.videoslideshow.BackendManager.REPORT_ANONYMOUS_TOKEN_NO_INTERNET_CONNECTION")
                    || action.equals("com.calrato.android.videoslideshow.BackendManager.REPORT_ANONYMOUS_ACCESS_TOKEN_SERVICE_UNAVAILABLE")
                    || action.equals("com.calrato.android.appservicelib.AppServiceManager.REPORT_ANON_ACCESS_TOKEN_FAILURE")) {
                // The flag starts true and is never reset, so any of the three failure actions
                // triggers the song and style update only once per process.
                if (isCheckingAnonTokenAfterColdLaunch) {
                    // check for updated styles upon failure once only, upon cold launch
                    isCheckingAnonTokenAfterColdLaunch = false;
                    initiateUpdateOfSongs();
                    initiateUpdateOfStyles();
                }
            } else if (action.equals("com.calrato.android.videoslideshow.BackendManager.REPORT_FETCH_CONFIGURATION_SUCCESS")) {

                final SharedPreferences prefs = VideoSlideshowApplication.this.getSharedPreferences(
                        "com.calrato.android", Context.MODE_PRIVATE);
                final Editor edit = prefs.edit();
                // Starts the 24 h window checked by checkForConfigurationUpdates.
                edit.putLong(CONFIGURATION_LAST_CHECKED, System.currentTimeMillis());
                edit.commit();

                initiateUpdateOfStyles();
                initiateUpdateOfSongs();
            }
        }
    }
}
