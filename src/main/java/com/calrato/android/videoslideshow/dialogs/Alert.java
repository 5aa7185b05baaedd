/*
 * Shows alert dialogs with one or two buttons through a single private show method. show walks the
 * context's wrapper chain to find an activity, builds an AlertDialog on it, and falls back to a
 * long toast when there is none. The public methods differ only in their button labels and
 * listeners; the standard OK and Cancel labels come from the platform's resources.
 */
package com.calrato.android.videoslideshow.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.widget.Toast;

/**
 * Titled alert dialogs. A dialog needs an activity's window: a context that is not an activity
 * and wraps none (an activity's base context, the application, a receiver's context) gets the
 * title and message as a long toast instead, and no listener runs.
 */
public class Alert {

	/**
	 * An alert with an OK button.
	 */
	public static void alert(Context context, String title, String msg) {
		// With no listener, pressing OK only closes the dialog.
		alert(context, title, msg, null);
	}

	/**
	 * An alert whose OK button runs the listener.
	 */
	public static void alert(Context context, String title, String msg, DialogInterface.OnClickListener listener) {
		// The platform's own "OK" string is used, so the label follows the device language.
		show(context, title, msg, context.getString(android.R.string.ok), listener, null, null);
	}

	/**
	 * An alert with two named buttons, the first positive, the second negative.
	 */
	public static void alertWithCustomButtons(Context context, String title, String msg, String button1, String button2,
			DialogInterface.OnClickListener listener1, DialogInterface.OnClickListener listener2) {
		show(context, title, msg, button1, listener1, button2, listener2);
	}

	/**
	 * An alert with a named positive button and a Cancel button.
	 */
	public static void alertWithCustomButtonAndCancel(Context context, String title, String msg, String button,
			DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
		// The second button is always labelled with the platform's "Cancel" string.
		show(context, title, msg, button, okListener, context.getString(android.R.string.cancel), cancelListener);
	}

	private static void show(Context context, String title, String msg, String positive, DialogInterface.OnClickListener positiveListener,
			String negative, DialogInterface.OnClickListener negativeListener) {
		// Looking for the activity each time means callers may pass any context, including one
		// that wraps an activity.
		Activity activity = findActivity(context);
		if (activity == null) {
			// With no message the toast shows only the title. For example, title "Error" and
			// message "Failed" produce "Error" and "Failed" on two lines.
			Toast.makeText(context, msg == null ? title : title + "\n" + msg, Toast.LENGTH_LONG).show();
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(positive, positiveListener);
		// One-button alerts pass a null label, so no negative button is added.
		if (negative != null) {
			builder.setNegativeButton(negative, negativeListener);
		}
		builder.show();
	}

	private static Activity findActivity(Context context) {
		// Unwraps one layer per loop. For example, a ContextThemeWrapper around an activity is
		// unwrapped to that activity. The application context has a base that is not a
		// ContextWrapper, so the loop ends there and returns null.
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity) {
				return (Activity) context;
			}
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}
}
