/*
 * Downloads the body of one URI with an HTTP GET when run and reports the outcome to an optional
 * Handler as a Message whose what is an AppServiceOpMessages ordinal. run calls fetchPage, which
 * returns the body only for a 200 response; any other status throws an IOException carrying the
 * reason phrase, and a 500 also sends a local broadcast first. Success carries a WebPageWithUri as
 * the message object, failure carries the exception's message string. getOpKey and equals both
 * depend only on the handler and the URI.
 */
package com.calrato.android.slideshowbackend.operations;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.SlideshowBackendUtil;
import com.calrato.android.slideshowbackend.concurrency.AbstractControllableOp;

import java.io.IOException;
import java.net.URI;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class FetchWebPageOp extends AbstractControllableOp {
    private Handler mHandler;
    private URI uri;
    private Context context;

    public FetchWebPageOp (Handler handler, String uri, Context context) {
        super();
        this.mHandler = handler;
        // URI.create throws IllegalArgumentException on a malformed string, so a bad URI fails in
        // the constructor rather than in run.
        this.uri = URI.create(uri);
        this.context = context;
    }

    @Override
    public void run() {
        String webPage = null;

        try {
            webPage = this.fetchPage();
        } catch (Exception e) {
            this.messageFailure(e);
            return;
        }

        // A body that is null or empty is treated as a failure, so a 200 response with a
        // zero-length page still sends FetchWebPageFailure.
        if (!TextUtils.isEmpty(webPage)) {
            WebPageWithUri webPageWithUri = new WebPageWithUri(webPage, this.uri);
            this.messageSuccess(webPageWithUri);
        } else {
            this.messageFailure(new IOException("Could not get web page at " + this.uri));
        }
    }

    public String fetchPage() throws UnknownHostException, IOException {
        HttpClient httpClient = AbstractControllableOp.getThreadSafeClient();
        HttpGet request = new HttpGet(this.uri);
        // Uses the shared client from AbstractControllableOp, so several ops may run requests
        // through the same client.
        HttpResponse response = httpClient.execute(request);
        StatusLine statusLine = response.getStatusLine();

        if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
            return EntityUtils.toString(response.getEntity());
        } else if (statusLine.getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
            // Only a 500 triggers this broadcast, and only receivers registered with
            // LocalBroadcastManager in this app get it; the method still goes on to throw below.
            Intent intent = new Intent("com.calrato.android.slideshowbackend.REPORT_NETWORK_ERROR");
            LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
        }

        // Closing the content stream consumes the response, so the client can release the
        // connection before the exception leaves.
        response.getEntity().getContent().close();
        // The reason phrase becomes the failure text, e.g. a 404 gives an IOException whose
        // message is "Not Found".
        throw new IOException(statusLine.getReasonPhrase());
    }


    private void messageSuccess (WebPageWithUri webPageWithUri) {
        if (this.mHandler != null) {
            Message successMessage =
                    Message.obtain(
                            this.mHandler,
                            SlideshowBackendUtil.AppServiceOpMessages.FetchWebPageSuccess.ordinal(),
                            webPageWithUri);
            this.mHandler.sendMessage(successMessage);
        }
    }

    private void messageFailure (Exception e) {
        if (this.mHandler != null) {
            String message = e.getMessage();

            // The parsed number is discarded; a message such as "Not Found" fails the parse and
            // only logs a warning, and the failure message is sent either way.
            try {
                // only checks that the message starts with a numeric status code
                String statusCodeStr = message.substring(0, message.indexOf(" "));
                if (statusCodeStr != null) {
                    Integer.parseInt(statusCodeStr);
                }
            } catch (Exception e1) {
                ANLog.warn("Unable to parse status code from " + message);
            }


            Message failureMessage =
                    Message.obtain(
                            this.mHandler,
                            SlideshowBackendUtil.AppServiceOpMessages.FetchWebPageFailure.ordinal(),
                            e.getMessage());
            this.mHandler.sendMessage(failureMessage);
        }
    }

    @Override
    public String getOpKey() {
        // The class name already includes the package, and handler and URI are joined with no
        // separator; an op with the same handler and URI gives the same MD5 key.
        String seedString = this.getClass().getPackage().getName()
                + "." + this.getClass().getName()
                + "." + this.mHandler
                + this.uri;
        return SlideshowBackendUtil.md5(seedString);
    }

    @Override
    public boolean equals(Object o) {
        boolean equal = false;

        if (   (o != null)
                && (o.getClass().equals(this.getClass()))) {
            FetchWebPageOp oCasted = (FetchWebPageOp)o;

            // Handlers match when both are null or when Handler.equals says so; uri is never null
            // because the constructor builds it with URI.create.
            if (     ((this.mHandler == null && oCasted.mHandler == null) || ((this.mHandler != null && this.mHandler.equals(oCasted.mHandler))))
                    && this.uri.equals(oCasted.uri)) {
                equal = true;
            }
        }

        return equal;
    }

    /**
     * A non-static inner class, so each instance keeps a reference to the op that created it.
     */
    public class WebPageWithUri {
        private String webPage;
        private URI uri;

        public WebPageWithUri(String webPage, URI uri) {
            this.webPage = webPage;
            this.uri = uri;
        }

        public String getWebPage() { return this.webPage; }
        public URI getUri() { return this.uri; }
    }
}
