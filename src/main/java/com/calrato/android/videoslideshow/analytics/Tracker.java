/*
 * Process-wide analytics singleton. start() sets the property id, and a non-null id is what marks
 * the tracker as started; stop() clears it. Every track call builds a text hit and passes it to
 * send, which drops the hit unless the tracker is started and otherwise logs it with the id and
 * the cached subscription type. That type is read from the database at start() and whenever
 * setSubscriptionType is called again. All state is guarded by the instance's monitor.
 */
package com.calrato.android.videoslideshow.analytics;

import android.app.Activity;
import android.content.Context;

import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.calrato.android.slideshowbackend.model.User;

/**
 * The app's analytics tracker: screen views and events (category, action, label, value), each
 * tagged with the current user's subscription type, sent under the property id
 * AnalyticsConfig.getGoogleAnalyticsAppID().
 *
 * The analytics service behind it is a plain stand-in: hits go to ANLog (at INFO level). Every
 * method may be called from any thread and before start(); hits made while the tracker is not
 * started are dropped.
 */
public class Tracker {

    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static final Tracker instance = new Tracker();

    private String propertyId = null;
    /**
     * Hits are tagged with the default type until setSubscriptionType reads a user.
     */
    private String subscriptionType = User.DEFAULT_SUBSCRIPTION_TYPE;

    private Tracker() {
    }

    public static Tracker getInstance() {
        return instance;
    }

    /**
     * Locks on the same monitor that the synchronized instance methods use, so this check sees the
     * latest start or stop.
     */
    public static boolean isStarted() {
        synchronized (instance) {
            return instance.propertyId != null;
        }
    }

    public synchronized void start(Context context) {
        // If the configured id is null, the tracker stays not started and every hit is dropped.
        propertyId = AnalyticsConfig.getGoogleAnalyticsAppID();
        // Refreshed at every start, so a user change made while the tracker was stopped shows up
        // in later hits.
        setSubscriptionType();
    }

    /**
     * Only the id is cleared; the cached subscription type stays until the next start or refresh.
     */
    public synchronized void stop() {
        propertyId = null;
    }

    /**
     * A screen view named after the activity's class.
     */
    public void trackActivity(Activity activity) {
        // For example, an activity class named MainActivity is logged as "screen MainActivity".
        send("screen " + activity.getClass().getSimpleName());
    }

    public void trackEvent(String category, String action, String label) {
        send("event " + category + "/" + action + "/" + label);
    }

    public void trackEvent(String category, String action, String label, long value) {
        // For example, trackEvent("share", "tap", "video", 3) sends "event share/tap/video = 3". A
        // null argument appears as "null".
        send("event " + category + "/" + action + "/" + label + " = " + value);
    }

    /**
     * Reads the subscription type of the current user, "lite" when there is none, and tags later
     * hits with it.
     */
    public synchronized void setSubscriptionType() {
        // Before the DAO is set up there is no user to read, and the default type is used.
        User user = (ORMHelper.userDao != null) ? ORMHelper.userDao.getCurrentUser() : null;
        subscriptionType = (user != null && user.subscriptionType != null)
            ? user.subscriptionType : User.DEFAULT_SUBSCRIPTION_TYPE;
    }

    /**
     * Synchronized so that the id and the subscription type are read together with the latest
     * start, stop or refresh.
     */
    private synchronized void send(String hit) {
        if (propertyId != null) {
            ANLog.info("analytics " + propertyId + " [" + subscriptionType + "] " + hit);
        }
    }
}
