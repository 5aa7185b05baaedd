/*
 * Asks the backend's site-status endpoint whether the service is up and reports the answer to a
 * Handler as one of three HandlerMessages codes. run() calls checkIfSiteIsCurrentlyOnline, which
 * returns the parsed reply or returns null after writing the details into the ANError it was
 * given, and which throws CheckSiteStatusException on transport failures. A parsed
 * site_status.status containing "all-good" yields SiteOnline. Any other parsed status, or an HTTP
 * 500, yields SiteOffline, and every other failure yields ExceptionThrown. The small nested
 * classes mirror the JSON layout so Gson can map the reply onto them by field name.
 */
package com.calrato.android.slideshowbackend.operations;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.SlideshowBackendConfig;
import com.calrato.android.slideshowbackend.SlideshowBackendUtil;
import com.calrato.android.slideshowbackend.concurrency.AbstractControllableOp;
import com.google.gson.Gson;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class CheckSiteStatusOP  extends AbstractControllableOp {
    private Handler mHandler;
    private Context context;

    /**
     * Matched as a substring, so "all-good" or any longer text that contains it counts as online.
     */
    private String responseBodyAllGoodMessageString = "all-good";

    /**
     * Sent as the message's what value via ordinal(), so SiteOnline is 0, SiteOffline 1 and
     * ExceptionThrown 2; reordering the constants changes these codes.
     */
    public enum HandlerMessages { SiteOnline, SiteOffline, ExceptionThrown };

    public CheckSiteStatusOP(Handler h, Context c) {
        mHandler = h;
        context = c;
    }

    @Override
    public void run() {
        if (isCancelled() == false) {
            CheckSiteStatusResponse checkSiteStatusResponse = null;
            // Filled in by checkIfSiteIsCurrentlyOnline when it returns null, and read below to
            // tell a 500 apart from other failures.
            ANError error = new ANError();
            try {
                // Network and protocol failures arrive as this exception rather than through the
                // error object, and always produce ExceptionThrown.
                checkSiteStatusResponse = checkIfSiteIsCurrentlyOnline(error);
            } catch (CheckSiteStatusException e) {
                Message exceptionThrownMessage = Message.obtain(mHandler, HandlerMessages.ExceptionThrown.ordinal());
                mHandler.sendMessage(exceptionThrownMessage);
                return;
            }

            // A null response after a non-200 reply or a parse failure sends SiteOffline for a 500,
            // else ExceptionThrown.
            if (checkSiteStatusResponse == null) {
                if (error.statusCode == 500) {
                    Message siteOfflineMessage = Message.obtain(mHandler, HandlerMessages.SiteOffline.ordinal());
                    mHandler.sendMessage(siteOfflineMessage);
                } else {
                    Message exceptionThrownMessage = Message.obtain(mHandler, HandlerMessages.ExceptionThrown.ordinal());
                    mHandler.sendMessage(exceptionThrownMessage);
                }
            } else {

                // Relies on a successful parse having filled every level down to
                // site_status.status.
                if (checkSiteStatusResponse.response.payload.site_status.status.contains(responseBodyAllGoodMessageString) ==  true) {
                    // site is online, send SiteOnline message
                    Message siteOnlineMessage = Message.obtain(mHandler, HandlerMessages.SiteOnline.ordinal());
                    mHandler.sendMessage(siteOnlineMessage);
                } else {
                    // site is offline, send SiteOffline
                    Message siteOfflineMessage = Message.obtain(mHandler, HandlerMessages.SiteOffline.ordinal());
                    mHandler.sendMessage(siteOfflineMessage);
                }
            }
        }
    }

    /**
     * Returns null in three cases, each recorded in error: no response (-1), a non-200 status
     * (that code, with the body as longMessage), or a body that could not be parsed or parsed to
     * nothing (-1). Example: a 503 reply sets statusCode 503, which run() reports as
     * ExceptionThrown, while a 500 becomes SiteOffline.
     */
    private CheckSiteStatusResponse checkIfSiteIsCurrentlyOnline(ANError error) throws CheckSiteStatusException {
        CheckSiteStatusResponse checkSiteStatusResponse = null;

        HttpClient client = getThreadSafeClient();

        // build request
        HttpGet checkSiteStatusRequest = new HttpGet(SlideshowBackendConfig.getSiteStatusEndpoint());

        // add standard headers
        SlideshowBackendUtil.addStandardHeaders(checkSiteStatusRequest);

        HttpResponse response = null;

        try {
            response = client.execute(checkSiteStatusRequest);

            if (response == null) {
                error.statusCode = -1;
                error.shortMessage = "Null request response";
            } else {
                StatusLine status_line = response.getStatusLine();
                // The body is read before the status check so it can be kept as longMessage on
                // error replies.
                String responseBody = EntityUtils.toString(response.getEntity());

                if (status_line.getStatusCode() != HttpStatus.SC_OK) {
                    error.statusCode = status_line.getStatusCode();
                    error.shortMessage = "Received an invalid response";
                    error.longMessage = responseBody;
                } else {

                    Gson gson = new Gson();
                    boolean errorWhenParsing = false;

                    try {
                        checkSiteStatusResponse = gson.fromJson(responseBody, CheckSiteStatusResponse.class);
                    } catch (Exception e) {
                        ANLog.warn("caught exception when trying to parse user GET response: "+e);
                        errorWhenParsing = true;
                    }

                    if ((errorWhenParsing == true) || (checkSiteStatusResponse == null)) {
                        error.statusCode = -1;
                        error.shortMessage = "Failed to parse response body";
                        error.longMessage = responseBody;
                        // Set to null so that after a parse failure the method returns null and
                        // run() sends ExceptionThrown.
                        checkSiteStatusResponse = null;
                    }
                }
            }
        } catch (ClientProtocolException e) {
            // Wrapping the failure in an unchecked exception lets run() send ExceptionThrown
            // directly, without looking at any status code.
            throw new CheckSiteStatusException("Could not check site status. Error processing http request or response"+e.getLocalizedMessage());
        } catch (IOException e) {
            throw new CheckSiteStatusException("Could not check site status. Error processing http request or response"+e.getLocalizedMessage());
        }

        return checkSiteStatusResponse;
    }

    @Override
    public String getOpKey() {
        // format is package_name.className.mHandler
        // this means this Op can be identified by it's class and handler instance
        // calls to other handlers with this same op will not register as ==
        final String seedString = this.getClass().getPackage().getName()+"."+this.getClass().getName()+"."+mHandler;
        return SlideshowBackendUtil.md5(seedString);
    }

    /**
     * Equality needs both the same Handler and the same Context by safeEquals, whereas getOpKey
     * uses only the handler.
     */
    @Override
    public boolean equals(Object o) {
        boolean val = false;

        if (o != null) {
            if (o.getClass().equals(this.getClass())) {
                CheckSiteStatusOP oCasted = (CheckSiteStatusOP) o;

                if ( (this.safeEquals(mHandler, oCasted.mHandler) == true) && (this.safeEquals(context, oCasted.context) == true)) {
                    val = true;
                }
            }
        }

        return val;
    }

    public class CheckSiteStatusException  extends RuntimeException {
        public CheckSiteStatusException(String string) {
            super(string);
        }
    }

    public class status {
    }

    /**
     * Field names must match the JSON keys exactly because Gson maps them by name; status holds
     * the text that run() checks for "all-good".
     */
    public class site_status {
        public String status;
        public String message;
    }

    public class payload {
        public site_status site_status;
    }

    public class response {
        public payload payload;
    }

    public class CheckSiteStatusResponse {
        public response response;
    }
}
