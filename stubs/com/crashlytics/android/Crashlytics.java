/*
 * Stand-in for the Crashlytics crash-reporting service, which can't be had here.
 * It reports nothing: each call is written to the Android log instead.
 */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    public static void log(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    /**
     * Only a logcat warning here, whereas Crashlytics records it as a non-fatal issue.
     */
    public static void logException(Throwable throwable) {
        Log.w(TAG, "exception", throwable);
    }

    public static void setUserEmail(String email) {
        Log.i(TAG, "user email: " + email);
    }

    public static void setString(String key, String value) {
        Log.i(TAG, key + " = " + value);
    }
}
