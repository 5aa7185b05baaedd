package com.calrato.android.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.WindowManager;

import com.calrato.android.ANLog;

/**
 * Shows a ProgressDialog and dismisses it on its own after a delay. dismiss() can end it sooner.
 */
public class TimedProgressDialog {

	private Context context = null;
	private ProgressDialog progressDialog = null;
	private boolean callListenerOnlyForSelfDismissal = true;
	private DialogInterface.OnDismissListener dismissListener = null;
	private WindowManager.LayoutParams layoutParams = null;

	public TimedProgressDialog show(final Context context, final CharSequence title, final CharSequence message, final float dismissAfterSeconds) {
		return show(context, title, message, dismissAfterSeconds, true, null);
	}

	public TimedProgressDialog show(final Context context, final CharSequence title, final CharSequence message, final float dismissAfterSeconds, 
			final boolean callListenerOnlyForSelfDismissal, final DialogInterface.OnDismissListener listener) {
		// Use a final this so the inner Runnable can access variables
		final TimedProgressDialog self = this;
		self.context = context;
		self.callListenerOnlyForSelfDismissal = callListenerOnlyForSelfDismissal; 
		self.dismissListener = listener;
		// The Handler binds to the calling thread's Looper, so show must be called on a thread
		// that has one, normally the UI thread.
		final Handler handler = new Handler();

		Runnable r = new Runnable() {
			// The same Runnable runs twice. The first pass shows the dialog and reschedules
			// itself, and the second pass dismisses it.
			boolean isRunning = false;
			public void run() {
				if (!isRunning) {
					self.progressDialog = ProgressDialog.show(context, title, message);
					if (self.layoutParams != null) {
						self.progressDialog.getWindow().setAttributes(layoutParams);
					}
					// When the listener is only for self-dismissal, it is attached just before
					// dismiss() instead of here.
					if (listener != null && !callListenerOnlyForSelfDismissal) {
						self.progressDialog.setOnDismissListener(listener);	
					}
					isRunning = true;

					// Queue up the runnable to be re-executed after the delay, which dismisses the dialog
					handler.postDelayed(this, (int)(dismissAfterSeconds * 1000));
				} else {
					if (self.progressDialog != null) {
						// Dismissing can throw IllegalArgumentException if the dialog's window is
						// already gone, so the error is logged rather than rethrown.
						try {
							self.progressDialog.dismiss();
						} catch (IllegalArgumentException e) {
							ANLog.err("TimedProgressDialog could not dismiss progressDialog: " + e.getLocalizedMessage());
							e.printStackTrace();
						}
					}
				}
			}
		};

		handler.post(r);
		return self;
	}

	public void dismiss() {
		if (progressDialog != null) {
			// The listener is attached only for this explicit dismissal and then cleared, so a
			// second call will not fire it again.
			if (this.callListenerOnlyForSelfDismissal) {
				progressDialog.setOnDismissListener(this.dismissListener);
				dismissListener = null;
			}
			progressDialog.dismiss();
		}
	}

	/**
	 * Call this between show and dismiss to set LayoutParams of ProgressDialog (if desired)
	 * @return the LayoutParams applied to the ProgressDialog
	 */
	public WindowManager.LayoutParams getLayoutParams() {
		// Uses the context stored by show, so call show first. The runnable is posted, so params
		// obtained right after show are applied when it runs.
		if (this.layoutParams == null) {
			// Create temp progress dialog so we can get the current LayoutParams "template"
			this.layoutParams = new ProgressDialog(context).getWindow().getAttributes();
		}
		return this.layoutParams;
	}
}
