/*
 * run loads the styles and reports through one of two helpers, each of which sends a message whose
 * what is the ordinal of an AppServiceOpMessages value. equals and getOpKey both rest on the
 * handler: equals compares it, and getOpKey hashes it with the class name into an MD5 key.
 */
package com.calrato.android.slideshowbackend.operations;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.SlideshowBackendUtil;
import com.calrato.android.slideshowbackend.concurrency.AbstractControllableOp;
import com.calrato.android.videoslideshow.StylesLoader;

/**
 * Syncs the stored styles with the saved configuration file through StylesLoader, then posts
 * StylesUpdateSuccess, or StylesUpdateFailure with the exception message, to the handler.
 */
public class UpdateStylesOp extends AbstractControllableOp {

    private Handler mHandler;
    private Context mContext;

    /**
     * @param jsonStyles Not read: the styles come from the saved configuration file, which
     *        FetchConfigurationOp keeps up to date. Every caller passes null.
     */
    public UpdateStylesOp(Handler handler, Context context, String jsonStyles) {
        mHandler = handler;
        mContext = context;
    }

    @Override
    public void run() {
        // Cancellation is checked only before loading starts, so an op cancelled during the load
        // still sends its message.
        if (isCancelled()) return;

        try {
            // Any exception from the load, unchecked ones included, ends in the failure message
            // instead of leaving run.
            int styleCount = new StylesLoader(mContext).load();
            ANLog.info("Styles updated: " + styleCount + " styles in the configuration");
            messageSuccess();
        } catch (Exception e) {
            ANLog.err("Could not update styles: " + e);
            messageFailure(e);
        }
    }

    private void messageSuccess() {
        if (mHandler != null) {
            // Without a handler the result is only logged, and no message is sent.
            Message successMessage = Message.obtain(mHandler,
                SlideshowBackendUtil.AppServiceOpMessages.StylesUpdateSuccess.ordinal());
            mHandler.sendMessage(successMessage);
        }
    }

    private void messageFailure(Exception e) {
        if (mHandler != null) {
            Message failureMessage = Message.obtain(mHandler,
                SlideshowBackendUtil.AppServiceOpMessages.StylesUpdateFailure.ordinal(), e.getMessage());
            mHandler.sendMessage(failureMessage);
        }
    }

    /**
     * Two ops are equal when they have the same class and the same handler.
     */
    @Override
    public boolean equals(Object o) {
        boolean safeEquals = false;
        if (o != null && o.getClass().equals(getClass())) {
            UpdateStylesOp oCasted = (UpdateStylesOp) o;
            safeEquals = safeEquals(mHandler, oCasted.mHandler);
        }
        return safeEquals;
    }

    @Override
    public String getOpKey() {
        // Built from the class name and the handler, which matches equals.
        String seedString = getClass().getPackage().getName() + "." +
                            getClass().getName() + "." + mHandler;
        return SlideshowBackendUtil.md5(seedString);
    }
}
