/*
 * Runs uploads of user songs in the background and reports how they go, using local broadcasts
 * keyed by an int song id. An upload request arrives on a local broadcast, an UploadUserSongOp is
 * scheduled on the provider's long-network pool, and the op's results come back through a
 * main-looper Handler as messages. Those messages are turned into success, progress or failure
 * broadcasts. Two sets hold the shared state: ids currently scheduled, and ids that failed for
 * NO_CONNECTIVITY or UNKNOWN. The second set is retried once a system connectivity broadcast
 * reports a connected network, and the connectivity receiver is registered only after such a
 * failure and removed on reconnection.
 */
package com.calrato.android.videoslideshow.usersongs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;

import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.SlideshowBackendUtil;
import com.calrato.backend.IBackendModule;
import com.calrato.backend.IBackendServiceProvider;

import java.lang.ref.WeakReference;
import java.util.HashSet;

public class UserSongsBackendModule implements IBackendModule {
    public static String USER_SONGS_BACKEND_MODULE_IDENTIFIER = "UserSongsBackendModule";
    /**
     * REQUEST is the action this module listens for; SUCCEEDED, FAILED and the progress report are
     * the actions it sends, each with the song id under kUSER_SONG_ID.
     */
    public static final String BC_INTENT_ACTION_UUS_SUCCEEDED = "com.calrato.android.videoslideshow.usersongs.BC_INTENT_ACTION_UUS_SUCCEEDED";
    public static final String BC_INTENT_ACTION_UUS_FAILED    = "com.calrato.android.videoslideshow.usersongs.BC_INTENT_ACTION_UUS_FAILED";
    public static final String BC_INTENT_ACTION_UUS_REQUEST   = "com.calrato.android.videoslideshow.usersongs.BC_INTENT_ACTION_UUS_REQUEST";
    public static final String BC_INTENT_ACTION_UUS_CANCELLED = "com.calrato.android.videoslideshow.usersongs.BC_INTENT_ACTION_UUS_CANCELLED";
    public static final String BC_INTENT_REPORT_UUS_PROGRESS = "com.calrato.android.videoslideshow.usersongs.BC_INTENT_REPORT_UUS_PROGRESS";

    /**
     * Extra keys: kUPLOAD_PROGRESS holds an int percent, and the failure extras hold the
     * FailureReason ordinal, an optional Parcelable detail (null when none is given) and the
     * user-facing message and title strings.
     */
    public static final String kUSER_SONG_ID               = "com.calrato.android.videoslideshow.songselector.util.kUSER_SONG_ID";
    public static final String kUPLOAD_PROGRESS            = "com.calrato.android.videoslideshow.songselector.util.kUPLOAD_PROGRESS";
    public static final String kFAILURE_REASON_EXTRA       = "com.calrato.android.videoslideshow.songselector.util.kFAILURE_REASON_EXTRA";
    public static final String kFAILURE_DETAIL_EXTRA       = "com.calrato.android.videoslideshow.songselector.util.kFAILURE_DETAIL_EXTRA";
    public static final String kFAILURE_MESSAGE_EXTRA      = "com.calrato.android.videoslideshow.songselector.util.kFAILURE_MESSAGE_EXTRA";
    public static final String kFAILURE_TITLE_EXTRA        = "com.calrato.android.videoslideshow.songselector.util.kFAILURE_TITLE_EXTRA";

    /**
     * Keeping the application context means queued ops and the handler never hold on to an
     * Activity.
     */
    protected Context mContext; //always uses application context

    protected IBackendServiceProvider mBackendServiceProvider;

    protected UserSongsHandler mHandler;

    /**
     * An id is added here when its op is scheduled and removed on its success or failure callback,
     * which blocks a second concurrent upload of the same song.
     */
    protected HashSet<Integer> mRunningUploads; //keeps track of uploads its currently running
    /**
     * Holds only NO_CONNECTIVITY and UNKNOWN failures; an id leaves this set when an upload for it
     * is actually scheduled again.
     */
    protected HashSet<Integer> mFailedConnectivityUploads; //keeps track of failed uploads due to no connectivity

    protected ServiceConnection mServiceConn;

    protected BroadcastReceiver mConnectivityReceiver;

    public UserSongsBackendModule(Context ctx, IBackendServiceProvider bsp)
    {
        mContext = ctx.getApplicationContext();
        mBackendServiceProvider = bsp;
        // The handler lives on the main looper and may still have messages queued, so it holds the
        // module weakly to avoid keeping it alive.
        final WeakReference<UserSongsBackendModule> thisRef = new WeakReference<UserSongsBackendModule>(this);
        mHandler = new UserSongsHandler(thisRef);

        mRunningUploads = new HashSet<Integer>();
        mFailedConnectivityUploads = new HashSet<Integer>();

        // Upload requests are accepted from construction onward.
        registerForUploadRequestBroadcast();
    }

    /**
     * The null check keeps at most one connectivity receiver registered, so repeated failures do
     * not stack receivers.
     */
    private void registerForConnectivityChanges() {
        if (mConnectivityReceiver != null)
            return;
        IntentFilter connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        mConnectivityReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        onConnectivityChanged(context);
                    }
                };
        // Registered on the provider's context rather than mContext;
        // unregisterForConnectivityChanges uses the same context, which Android requires.
        mBackendServiceProvider.getContext().registerReceiver(
                mConnectivityReceiver,
                connectivityFilter
        );
    }

    private void unregisterForConnectivityChanges() {
        if (mConnectivityReceiver == null)
            return;
        mBackendServiceProvider.getContext().unregisterReceiver(mConnectivityReceiver);
        // Clearing the field lets a later failure register a fresh receiver.
        mConnectivityReceiver = null;
    }

    protected void onConnectivityChanged(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
        // While disconnected, the register call returns at once because the receiver already
        // exists, so the module just waits for the next broadcast.
        if (netInfo == null || !netInfo.isConnected())
            registerForConnectivityChanges(); //no connectivity, try again
        else {
            // Once connected, listening stops and every queued id is handed back to
            // startUserSongUpload.
            unregisterForConnectivityChanges();
            retryFailedUploads();
        }
    }

    private void registerForUploadRequestBroadcast() {
        IntentFilter uploadRequestFilter = new IntentFilter(BC_INTENT_ACTION_UUS_REQUEST);
        mBackendServiceProvider.getLocalBroadcastManager().registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        onUploadRequestReceived(context, intent);
                    }
                },
                uploadRequestFilter
        );
    }

    protected void onUploadRequestReceived(Context context, Intent intent) {
        if (intent != null)
        {
            // A missing extra yields -1, which falls into the invalid branch below.
            int userSongId = intent.getIntExtra(kUSER_SONG_ID, -1);

            if (userSongId > -1) {
                // With no network the upload is not attempted; the NO_CONNECTIVITY failure queues
                // the id and starts watching connectivity, so it will start on reconnection.
                if (SlideshowBackendUtil.isNetworkAvailable(context))
                    startUserSongUpload(userSongId);
                else
                    onUserSongUploadFailure(userSongId, UploadUserSongOp.FailureReason.NO_CONNECTIVITY);
            }
            else {
                ANLog.warn("Could not get UserSong to upload for invalid id " + userSongId + ".");
                // Example: a request without kUSER_SONG_ID logs a warning and broadcasts FAILED
                // with id -1 and INVALID_SONG, which is not queued for retry.
                onUserSongUploadFailure(userSongId, UploadUserSongOp.FailureReason.INVALID_SONG);
            }
        }
    }

    /**
     * Synchronized so the duplicate check and the set updates happen together; if the same op is
     * already in the pool or the id is already running, the request is dropped without any
     * broadcast.
     */
    protected synchronized void startUserSongUpload(int userSongId)
    {
        UploadUserSongOp uuso = new UploadUserSongOp(mHandler, mContext, userSongId);

        //don't allow two exact uploads to happen at the same time
        if (!mBackendServiceProvider.getLongNetworkPool().containsOp(uuso) && !mRunningUploads.contains(userSongId)) {
            try {
                // The id leaves the retry set only when it is really scheduled, so an id skipped
                // as a duplicate stays queued for a later retry.
                mFailedConnectivityUploads.remove(userSongId);
                mRunningUploads.add(userSongId);
                mBackendServiceProvider.getLongNetworkPool().execute(uuso);
            }
            catch (java.lang.IllegalStateException e) {
                // Scheduling errors are only logged; no failure broadcast is sent for them.
                ANLog.warn("Could not start user song upload because an exception was thrown while scheduling background op: " + e);
            }
            catch (Exception e) {
                ANLog.warn("Could not start user song upload because an exception was thrown while scheduling background op: " + e);
            }
        }
    }

    protected void onUserSongUploadFailure(int userSongId, UploadUserSongOp.FailureReason failureReason)
    {
        onUserSongUploadFailure(userSongId, failureReason, null);
    }

    protected void onUserSongUploadFailure(int userSongId, UploadUserSongOp.FailureReason failureReason, Parcelable detail)
    {
        // Every failure ends the running state, whether it came from the op, a bad request or a
        // missing network.
        mRunningUploads.remove(userSongId);

        // Only these two reasons are treated as retryable; for example, TOO_LARGE is broadcast
        // once and never retried.
        if (failureReason == UploadUserSongOp.FailureReason.NO_CONNECTIVITY || failureReason == UploadUserSongOp.FailureReason.UNKNOWN)
        {
            mFailedConnectivityUploads.add(userSongId);
            registerForConnectivityChanges();
        }

        Intent failureIntent = new Intent(BC_INTENT_ACTION_UUS_FAILED);
        failureIntent.putExtra(kUSER_SONG_ID, userSongId);
        // The reason travels as its ordinal, so readers depend on FailureReason keeping the same
        // declaration order.
        failureIntent.putExtra(kFAILURE_REASON_EXTRA, failureReason.ordinal());
        failureIntent.putExtra(kFAILURE_DETAIL_EXTRA, detail);
        failureIntent.putExtra(kFAILURE_MESSAGE_EXTRA, getMessageForFailureReason(failureReason));
        failureIntent.putExtra(kFAILURE_TITLE_EXTRA, getTitleForFailureReason(failureReason));

        mBackendServiceProvider.getLocalBroadcastManager().sendBroadcast(failureIntent);
    }

    protected void onUserSongUploadSuccess(int userSongId)
    {
        // The retry set is not touched here because scheduling already removed the id from it.
        mRunningUploads.remove(userSongId);

        Intent successIntent = new Intent(BC_INTENT_ACTION_UUS_SUCCEEDED);
        successIntent.putExtra(kUSER_SONG_ID, userSongId);

        mBackendServiceProvider.getLocalBroadcastManager().sendBroadcast(successIntent);
    }

    protected void onUserSongUploadProgress(int userSongId, int percent) {
        Intent progressIntent = new Intent(BC_INTENT_REPORT_UUS_PROGRESS);
        progressIntent.putExtra(kUSER_SONG_ID, userSongId);
        // The percent is passed through unchanged from the op's message arg2.
        progressIntent.putExtra(kUPLOAD_PROGRESS, percent);

        mBackendServiceProvider.getLocalBroadcastManager().sendBroadcast(progressIntent);
    }

    /**
     * True only if the id is scheduled, not queued for a connectivity retry, and a network is
     * available right now; for example, a running upload reads false as soon as the network drops,
     * before its failure message arrives.
     */
    public boolean isStillUploading(int userSongId) {
        return(  mRunningUploads.contains(userSongId) &&
                !mFailedConnectivityUploads.contains(userSongId) &&
                 SlideshowBackendUtil.isNetworkAvailable(mContext)   );
    }

    private void retryFailedUploads() {
        //iterate over a copy, since starting an upload removes it from the failed set
        for (Integer userSongId: new HashSet<Integer>(mFailedConnectivityUploads)) {
            // Each id goes through the usual duplicate check, so an id still running or pooled is
            // skipped and stays queued.
            startUserSongUpload(userSongId);
        }
    }

    /**
     * Several reasons share the generic text, and any reason not listed gets it too, so adding an
     * enum value needs no change here.
     */
    protected String getMessageForFailureReason(UploadUserSongOp.FailureReason failureReason) {
        String message;

        if (failureReason == UploadUserSongOp.FailureReason.BAD_REQUEST)
            message = "Only MP3 and AAC-encoded M4A files are supported.";
        else if (failureReason == UploadUserSongOp.FailureReason.INVALID_SONG)
            message = "The song you selected could not be uploaded.";
        else if (failureReason == UploadUserSongOp.FailureReason.NO_CONNECTIVITY)
            message = "An Internet connection is required to upload songs.";
        else if (failureReason == UploadUserSongOp.FailureReason.SERVICE_UNAVAILABLE)
            message = "We could not upload the requested song at this time. Please try again later.";
        else if ( failureReason == UploadUserSongOp.FailureReason.UNAUTHORIZED )
            message = "The song you selected could not be uploaded.";
        else if ( failureReason == UploadUserSongOp.FailureReason.BAD_FORMAT)
            message = "Only MP3 and AAC-encoded M4A files are supported.";
        else if ( failureReason == UploadUserSongOp.FailureReason.TOO_LARGE)
            message = "Only songs under 500 MB are supported.";
        else if ( failureReason == UploadUserSongOp.FailureReason.TOO_LONG)
            message = "Only songs under 30 minutes are supported.";
        else if ( failureReason == UploadUserSongOp.FailureReason.UNKNOWN)
            message = "The song you selected could not be uploaded.";
        else
            message = "The song you selected could not be uploaded.";

        return message;
    }

    protected String getTitleForFailureReason(UploadUserSongOp.FailureReason failureReason) {
        String title;

        // Reasons are grouped by the kind of problem shown to the user, with the generic error
        // title as the fallback.
        if (failureReason == UploadUserSongOp.FailureReason.BAD_REQUEST || failureReason == UploadUserSongOp.FailureReason.BAD_FORMAT)
            title = "Unsupported Music Encoding";
        else if (failureReason == UploadUserSongOp.FailureReason.INVALID_SONG || failureReason == UploadUserSongOp.FailureReason.UNKNOWN ||
                 failureReason == UploadUserSongOp.FailureReason.SERVICE_UNAVAILABLE || failureReason == UploadUserSongOp.FailureReason.UNAUTHORIZED )
            title = "Song Upload Error";
        else if (failureReason == UploadUserSongOp.FailureReason.NO_CONNECTIVITY)
            title = "No Internet Connection";
        else if (failureReason == UploadUserSongOp.FailureReason.TOO_LARGE)
            title = "Song Size";
        else if (failureReason == UploadUserSongOp.FailureReason.TOO_LONG)
            title = "Song Length";
        else
            title = "Song Upload Error";

        return title;
    }

    /**
     * Bound to the main looper, so all callbacks and broadcasts run on the main thread whatever
     * thread the op posts from. In each message, what is a HandlerMessages ordinal, arg1 the song
     * id and arg2 either a percent or a FailureReason ordinal.
     */
    static public class UserSongsHandler extends Handler {
        private WeakReference<UserSongsBackendModule> mUsbmRef;

        public UserSongsHandler(WeakReference<UserSongsBackendModule> usbmRef) {
            super(Looper.getMainLooper());
            mUsbmRef = usbmRef;
        }

        @Override
        public void handleMessage(Message msg) {
            UploadUserSongOp.HandlerMessages[] knownMessages = UploadUserSongOp.HandlerMessages.values();

            // The range check keeps the array index valid; a null message or an out-of-range what
            // is only logged and produces no failure broadcast.
            if (msg != null && msg.what >= 0 && msg.what < knownMessages.length) {
                int userSongId = msg.arg1;
                switch (knownMessages[msg.what]) {
                    case UploadUserSongSucceeded:
                        onUploadSuccess(userSongId);
                        break;
                    case UploadUserSongProgress:
                        onUploadProgress(userSongId, msg.arg2);
                        break;
                    case UploadUserSongFailed:
                        // arg2 must be a valid FailureReason ordinal here, because it is indexed
                        // without a range check.
                        onUploadFailure(userSongId, UploadUserSongOp.FailureReason.values()[msg.arg2]);
                        break;
                    // Reached for any other HandlerMessages value; it is reported as UNKNOWN,
                    // which also queues the id for a connectivity retry.
                    default:
                        ANLog.err("Unknown message sent to UserSongUploadHelper: " + msg);
                        onUploadFailure(userSongId, UploadUserSongOp.FailureReason.UNKNOWN);
                        break;
                }
            } else
                ANLog.warn("Unknown message passed to UserSongsHandler.handleMessage: " + msg);
        }

        private void onUploadSuccess(int userSongId) {
            // A negative id in a success message is turned into an INVALID_SONG failure rather
            // than a success broadcast.
            if (userSongId > -1)
                sendSuccess(userSongId);
            else
                onUploadFailure(userSongId, UploadUserSongOp.FailureReason.INVALID_SONG);
        }

        private void onUploadFailure(int userSongId, UploadUserSongOp.FailureReason failureReason) {
            onUploadFailure(userSongId, failureReason, null);
        }

        private void onUploadFailure(int userSongId, UploadUserSongOp.FailureReason failureReason, Parcelable detail) {
            // If the module has already been garbage-collected, the result is dropped without a
            // broadcast.
            if (mUsbmRef.get() != null)
                mUsbmRef.get().onUserSongUploadFailure(userSongId, failureReason, detail);
        }

        private void onUploadProgress(int userSongId, int percent) {
            if (mUsbmRef.get() != null)
                mUsbmRef.get().onUserSongUploadProgress(userSongId, percent);
        }

        private void sendSuccess(int userSongId) {
            if (mUsbmRef.get() != null)
                mUsbmRef.get().onUserSongUploadSuccess(userSongId);
        }
    }

}
