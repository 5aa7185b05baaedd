/*
 * Stand-in for the Facebook SDK's entry point (Facebook sign-in can't be had here). It starts
 * nothing: Facebook sign-in is never available.
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

public class FacebookSdk {

    public static void sdkInitialize(Context context) {
        Log.i("FacebookSdk", "sign-in stand-in: Facebook sign-in is not available");
    }

    /** Ignored: there is no Facebook app to sign in to. */
    public static void setApplicationId(String applicationId) {
    }
}
