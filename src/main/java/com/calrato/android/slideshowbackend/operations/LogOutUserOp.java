/*
 * Logs a user out of the app service and replaces them with a new anonymous user, reporting the
 * result to a Handler as an AppServiceOpMessages ordinal. run() checks connectivity first.
 * logOutUser then deletes the user's local row, posts a logout grant to the login endpoint with
 * the old access token, and builds an anonymous user from the token in the reply. Users who logged
 * in through Facebook are also signed out of Facebook, and that step never turns the outcome into
 * a failure.
 */
package com.calrato.android.slideshowbackend.operations;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.NetworkUtils;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.calrato.android.slideshowbackend.SlideshowBackendConfig;
import com.calrato.android.slideshowbackend.SlideshowBackendUtil;
import com.calrato.android.slideshowbackend.SlideshowBackendUtil.AppServiceOpMessages;
import com.calrato.android.slideshowbackend.concurrency.AbstractControllableOp;
import com.calrato.android.slideshowbackend.model.User;
import com.calrato.android.slideshowbackend.model.UserDao;
import com.calrato.android.videoslideshow.FacebookHelper;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.sql.SQLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * Operation which logs a user out of the app service.
 */
public class LogOutUserOp extends AbstractControllableOp {

    /**
     * Handler which the result message will be sent to.
     */
    private Handler mHandler;

    /**
     * Context of the logOut operation.
     */
    Context context;

    /**
     * User to log-out.
     */
    private User user;

    /**
     * Construct an operation to log out the user.
     *
     * @param context Context of the op.
     * @param h Handler to notify of the results of this operation.
     * @param user User to log out of the app service.
     *
     */
    public LogOutUserOp (Handler h, Context context, User user) {

        // The parameter order differs from LogInUserOp: the handler comes before the context.
        this.mHandler = h;
        this.context = context;
        this.user = user;
    }

    /**
     * The main entry point for the operation.
     */
    @Override
    public void run() {

        // The exact text "No Internet connection" is what messageFailure maps to
        // UserLogoutFailureNoInternetConnection.
        if (NetworkUtils.networkIsAvailable(context) == false) {
            messageFailure(new Exception("No Internet connection"));
            return;
        }

        HttpClient client = getThreadSafeClient();

        try {

            // The flag is read before logOutUser runs so that the Facebook step uses the flag of
            // the user being logged out.
            boolean loggedInWithFacebook = user.loggedInWithFacebook;

            boolean loggedOut = logOutUser(client);
            if (loggedOut) {
                // The Facebook sign-out result never changes the reported outcome; both branches
                // send UserLogoutSuccess.
                if (loggedInWithFacebook) {
                    if (logOutOfFacebook()) {
                        messageSuccess();
                    } else {
                        ANLog.warn("Logged out of Calrato but failed to log out of Facebook");
                        // still report success
                        messageSuccess();
                    }
                } else {
                    messageSuccess();
                }
            } else {
                // When no anonymous user was created, only an error is logged and the handler
                // receives no message.
                ANLog.err("Failed to replace user with anonymous user");
            }

        } catch (ClientProtocolException e) {
            ANLog.err("There was an exception: " + e.toString());
            messageFailure(e);
        } catch (IOException e) {
            ANLog.err("There was an exception: " + e.toString());
            messageFailure(e);
        } catch (JsonParseException e) {
            ANLog.err("There was an exception: " + e.toString());
            messageFailure(e);
        }    catch (SQLException e) {
            ANLog.err("Failed to log out user: " + e.getMessage());
            messageFailure(e);
        }
    }

    public boolean logOutUser (HttpClient client) throws SQLException, IOException {

        boolean loggedOutUser = false;

        // Local deletion comes first and must remove exactly one row; if the HTTP request fails
        // afterwards, the row stays deleted.
        int deleted = ORMHelper.userDao.delete(user);
        if (deleted != 1) {
            throw new SQLException("Unable to delete user with id "+user.id+" and URI " + user.userUri);
        }

        String loginEndpointUrl = SlideshowBackendConfig.getLoginEndpoint();
        HttpPost logOutRequest = new HttpPost(loginEndpointUrl);

        // The old access token is taken from the in-memory user object, because its row has
        // already been deleted.
        SlideshowBackendUtil.addStandardHeaders(logOutRequest, user.accessToken);

        logOutRequest.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

        HttpEntity entity = new StringEntity("grant_type="+SlideshowBackendConfig.getLogoutGrantTypeUrl());

        logOutRequest.setEntity(entity);

        // send the request

        HttpResponse response = client.execute(logOutRequest);

        StatusLine statusLine = response.getStatusLine();

        if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
            String responseBody = EntityUtils.toString(response.getEntity());

            Gson gson = new Gson();
            // An empty body makes Gson return null, which is reported as an IOException rather
            // than left to fail later.
            LogOutResponseContainer logOutResponse = gson.fromJson(responseBody, LogOutResponseContainer.class);
            if (logOutResponse == null) {
                throw new IOException("Empty logout response from app service");
            }

            // The returned token seeds the replacement anonymous user, and a null result makes
            // this method return false.
            User newUser = UserDao.createNewAnonymousUser(logOutResponse.access_token);

            if (newUser != null) {
                loggedOutUser = true;
            }
            return loggedOutUser;

        } else {
            if (statusLine.getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                // A 500 also broadcasts a local REPORT_NETWORK_ERROR intent before the IOException
                // is thrown.
                Intent intent = new Intent("com.calrato.android.slideshowbackend.REPORT_NETWORK_ERROR");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

            // The message has the form "status reason", for example "503 Service Unavailable", and
            // it reaches the handler unchanged.
            String message = statusLine.getStatusCode() + " " + statusLine.getReasonPhrase();
            ANLog.err("Logout error from app service: " + message);

            HttpEntity responseEntity = response.getEntity();
            if (responseEntity != null) {
                // Closes the unread response stream so the connection is released before throwing.
                responseEntity.getContent().close();
            }
            throw new IOException(message);
        }
    }

    private boolean logOutOfFacebook() throws MalformedURLException, IOException {

        // Returns true whenever FacebookHelper.logoutFacebook() returns without throwing.
        FacebookHelper.logoutFacebook();
        return true;
    }

    /**
     * Pass results of the operation using the Handler which was passed in the constructor.
     */
    private void messageSuccess() {
        if (mHandler != null) {
            ANLog.info("Calling handler in messageSuccess() for logging out");
            mHandler.sendMessage(Message.obtain(
                mHandler,
                AppServiceOpMessages.UserLogoutSuccess.ordinal()));
        }
    }

    /** Inform the mHandler of failure of the endpoint.
     *
     * @param e The reason why the message failed.
     */
    private void messageFailure(Exception e) {

        if (mHandler != null) {

            String message = e.getMessage();

            // defaults
            AppServiceOpMessages opMessage = AppServiceOpMessages.UserLogoutFailure;
            // Only the "No Internet connection" prefix gets its own failure type; every other
            // failure, including HTTP and SQL errors, is reported as UserLogoutFailure.
            if (message != null && message.startsWith("No Internet connection")) {
                opMessage = AppServiceOpMessages.UserLogoutFailureNoInternetConnection;
            }

            Message failureMessage = Message.obtain(
                mHandler,
                opMessage.ordinal(),
                e.getMessage()
            );
            mHandler.sendMessage(failureMessage);

        }
    }

    /**
     * Gson target for the logout reply; the field name matches the JSON key.
     */
    public class LogOutResponseContainer {
        //
        //	Response looks like this:
        //
        //	{
        //		"access_token": "..."
        //	}
        public String access_token;

        public String toString() {
            StringBuilder out = new StringBuilder();
            out.append("<LogoutResponseContainer>\n");
            out.append(" \t<access_token> " + access_token + " </access_token>\n");
            out.append("</LogoutResponseContainer>");
            return out.toString();
        }
    }


    /**
     * Get the key used to identify this operation.
     * @return a key for this operation
     */
    @Override
    public String getOpKey() {
        // Ops built for the same handler, context and user produce the same seed string and so the
        // same MD5 key.
        String seedString = this.getClass().getPackage().getName() + "." + this.getClass().getName() +
            "." + mHandler + "." + this.context + "." + this.user;
        return SlideshowBackendUtil.md5(seedString);
    }

    /**
     * Compare this operation with another operation to see if they are functionally equivalent.
     * @param o The object to compare against.
     * @return true if the two objects are functionally equivalent, otherwise false.
     */
    @Override
    public boolean equals(Object o) {
        boolean rc = false;
        // Only an op of exactly the same runtime class can be equal, compared by handler, context
        // and user.
        if (o != null && o.getClass().equals(this.getClass())) {
            LogOutUserOp oCasted = (LogOutUserOp)o;
            if (safeEquals(mHandler, oCasted.mHandler)
                && safeEquals(context, oCasted.context)
                && safeEquals(user, oCasted.user)
                ) {
                return true;
            }
        }
        return rc;
    }
}
