package com.calrato.backend;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

/**
 * A broadcast reciever which all backend listeners should inherit from to detect when a backend event occurs.
 */

public abstract class BackendBroadcastReceiver extends BroadcastReceiver {
	/**
	 * The filter returned here is the one passed to LocalBroadcastManager when the receiver is
	 * registered.
	 */
	public abstract IntentFilter getIntentFilter();
}
