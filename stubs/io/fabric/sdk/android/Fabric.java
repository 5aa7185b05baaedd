/*
 * Stand-in for Fabric, the crash-reporting SDK's entry point, which can't be had here.
 * It starts nothing; the kits it is given log through android.util.Log.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    public static void with(Context context, Kit... kits) {
        Log.i("Fabric", "crash reporting stand-in: " + kits.length + " kit(s), nothing is reported");
    }
}
