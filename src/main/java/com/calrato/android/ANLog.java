/*
 * Writes Android logcat messages, filtered by a shared static level threshold. Each message is
 * prefixed with the simple class name and method of whatever called the logging method, found by
 * walking the current thread's stack. err with an exception also reports that exception to
 * Crashlytics.
 */
package com.calrato.android;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class ANLog {

	public enum Level {
		INFO, WARN, ERROR
	};

	/**
	 * With the default ERROR, only err calls produce output; warn needs WARN or INFO, and info
	 * needs INFO.
	 */
	public static Level CURRENT_LOG_LEVEL = Level.ERROR;

	public static String LOG_TAG = ANLog.class.getPackage().toString();

	public static void err(String msg, Exception e) {
		switch (CURRENT_LOG_LEVEL) {
		case ERROR:
		case WARN:
		case INFO: {
			Crashlytics.logException(e);
			Log.e(LOG_TAG, getCallingClassAndMethodName() + " :: " + msg);
			break;
		}
		}
	}

	public static void err(String msg) {
		switch (CURRENT_LOG_LEVEL) {
		case ERROR:
		case WARN:
		case INFO: {
			Log.e(LOG_TAG, getCallingClassAndMethodName() + " :: " + msg);
			break;
		}
		}
	}

	public static void warn(String msg) {
		switch (CURRENT_LOG_LEVEL) {
		case WARN:
		case INFO: {
			Log.w(LOG_TAG, getCallingClassAndMethodName() + " :: " + msg);
			break;
		}
		}
	}

	public static void info(String msg) {
		switch (CURRENT_LOG_LEVEL) {
		case INFO: {
			Log.i(LOG_TAG, getCallingClassAndMethodName() + " :: " + msg);
			break;
		}
		}
	}

	private static String getCallingClassAndMethodName() {

		try {
			String resultString = "";
			StackTraceElement[] stacktrace = Thread.currentThread().getStackTrace();
			if (stacktrace.length >= 5) {
				// Depth 4 assumes this helper is called directly from one of the public log
				// methods; an extra wrapper in between would report the wrong frame, and a stack
				// shorter than five frames gives an empty prefix.
				StackTraceElement stackE = stacktrace[4];
				if (stackE != null) {
					String methodName = stackE.getMethodName();
					String className = stackE.getClassName();
					if (className != null) {
						// Only get the class name and not the fully-qualified
						// name.
						String[] components = className.split("\\.");
						if (components.length > 0) {
							// For example com.calrato.android.ToolBelt becomes ToolBelt.
							className = components[components.length - 1];
						}
					}
					resultString = className + "." + methodName;
				}
			}
			return resultString;
		} catch (Exception e) {
			return "Failed to get class and method name";
		}
	}
}
