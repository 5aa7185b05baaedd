package com.calrato.android.slideshowbackend.operations;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.SlideshowBackendConfig;
import com.calrato.android.slideshowbackend.SlideshowBackendUtil;
import com.calrato.android.slideshowbackend.SlideshowBackendUtil.AppServiceOpMessages;
import com.calrato.android.slideshowbackend.concurrency.AbstractControllableOp;
import com.calrato.android.slideshowbackend.model.User;
import com.calrato.android.slideshowbackend.model.UserDao;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Fetches an anonymous access token and persists it as a new anonymous user.
 * Anonymous access tokens are used to authenticate to the application service
 * on behalf of the application.
 *
 */
public class FetchAnonymousAccessTokenOp extends AbstractControllableOp {
    
    /** UI handler used for communication */
    private Handler mHandler;
    
    /** App context */
    private Context context;
    
    /**
     * CTOR
     * @param aHandler UI thread handler, used for messaging upon success or failure of op
     * @param aContext App context, used to broadcast network errors
     */
    public FetchAnonymousAccessTokenOp(Handler aHandler, Context aContext) {
        mHandler = aHandler;
        context = aContext;
    }
    
    @Override
    public void run() {
        boolean fetchSetResult = false;
        try {
            fetchSetResult = fetchAndSetAnonymousAccessToken();
        } catch (Exception e) {
            ANLog.warn("Could not fetch anonymous access token. Got the following exception: " + e.getMessage() + " " + e.getStackTrace());
            // The handler receives the exception message text as obj.
            messageFailure(e);
            return;
        }

        if (fetchSetResult) {
            messageSuccess();
        } else {
            messageFailure(new IOException("Could not get anonymous access token"));
        }    
    }
    
    
    /**
     * Make HTTP request for anonymous access token and persist the result
     * @return true or false indicating the success of this method
     * @throws UnknownHostException if the phone cannot resolve the hostname of the
     * application service
     * @throws FetchAnonymousAccessTokenException if there was a problem in the process
     * of obtaining the anonymous access token, including not being able to create a new
     * user object in the database after succussfully fetching the anonymous access token.
     * @throws IOException if there was a problem while making a HTTP request
     */
    public boolean fetchAndSetAnonymousAccessToken() throws UnknownHostException, FetchAnonymousAccessTokenException, IOException {
        
        HttpClient httpClient = getThreadSafeClient();
        HttpPost httpPost = new HttpPost(SlideshowBackendConfig.getLoginEndpoint());
        
        // Perform basic authentication to generate a new anonymous token
        String toEncode = SlideshowBackendConfig.getServiceUsername() + ":" + SlideshowBackendConfig.getServicePassword();
        String encoded = Base64.encodeToString(toEncode.getBytes(), Base64.NO_WRAP);
        httpPost.setHeader("Authorization", "Basic " + encoded);
        
        ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>(1);
        // The OAuth 2 client credentials grant, which asks for an app-level token rather than a
        // user token.
        postParameters.add(new BasicNameValuePair("grant_type", "client_credentials"));
            
        HttpEntity entity = new UrlEncodedFormEntity(postParameters, HTTP.UTF_8);
        httpPost.setEntity(entity);
        
        HttpResponse response = httpClient.execute(httpPost);
        StatusLine statusLine = response.getStatusLine();
        // Read before the status check, so the body is consumed on the success path too.
        String responseBody = EntityUtils.toString(response.getEntity());
        if (statusLine.getStatusCode() == HttpURLConnection.HTTP_OK) {
            Gson gson = new Gson();
            // Only access_token is mapped. Other fields in the JSON are ignored.
            AppAccessTokenResponseContainer atObj;
            try {
                atObj = gson.fromJson(responseBody, AppAccessTokenResponseContainer.class);
            } catch (JsonParseException e) {
                throw new IOException("Could not parse anonymous access token response: " + e.getMessage());
            }
            if (atObj == null) {
                throw new IOException("Empty anonymous access token response");
            }
            
            User newUser = UserDao.createNewAnonymousUser(atObj.access_token);
            // A null user means the token arrived but could not be saved. This is reported apart
            // from network failures.
            if(newUser == null) {
                throw new FetchAnonymousAccessTokenException("Could not create a new user in the database after calling " +
                        "ORMHelper.userDao.createNewAnonymousUser()");
            }
            
            return true;
        } else {
            // context may be null here, so the broadcast is skipped in that case.
            if(response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_INTERNAL_ERROR && context!=null) {
                Intent intent = new Intent("com.calrato.android.slideshowbackend.REPORT_NETWORK_ERROR");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
            ANLog.warn("Got error from app service: " + response.getStatusLine().getStatusCode());
            response.getEntity().getContent().close();
            // The exception message is the status code followed by the reason phrase.
            throw new IOException(statusLine.getStatusCode() + " " + statusLine.getReasonPhrase());
        }
    }
    
    private void messageSuccess() {
        if (mHandler != null) {
            mHandler.sendMessage(Message.obtain(mHandler, AppServiceOpMessages.FetchAnonymousTokenOpSuccess.ordinal()));
        }
    }
    
    private void messageFailure(Exception e) {
        
        if (mHandler != null) {    
            // Parse the exception and collect the HTTP status code
            String message = e.getMessage();
            int statusCode = -1;
            try {
                // Expects a message like "503 Service Unavailable", where the text before the
                // first space is the code. A message with no space or a null message is caught
                // below, and the code stays -1.
                String statusCodeStr = message.substring(0, message.indexOf(" "));
                if(statusCodeStr != null) {
                    statusCode = Integer.parseInt(statusCodeStr);
                }
            } catch(Exception ex) {
                ANLog.warn("Unable to parse status code from " + message);
            }
            
            AppServiceOpMessages opMessage = AppServiceOpMessages.FetchAnonymousTokenOpFailure;
            
            // If there really was an status code, then we will try to guess at what kind
            // of message to attach so that UI layer can respond in a more sensible fashion.
            
            // Outside of these cases, the UI can not really tell the user anything useful
            // like retry in a few minutes, so leave this as a generic failure.
            switch(statusCode) {
            case HttpURLConnection.HTTP_UNAVAILABLE:
                opMessage = AppServiceOpMessages.FetchAnonymousTokenOpFailureServiceUnavailable;
                break;
            case HttpURLConnection.HTTP_BAD_REQUEST:
                // A 400 keeps the generic failure message.
                break;
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                opMessage = AppServiceOpMessages.FetchAnonymousTokenOpFailureUnauthorized;
                break;
            default:
                // A message starting with this text is treated like a 503.
                if(message != null && message.startsWith("UnknownHostException")) {
                    opMessage = AppServiceOpMessages.FetchAnonymousTokenOpFailureServiceUnavailable;
                }
            }
            
            // obj carries the original exception message for the UI.
            Message failureMessage = Message.obtain(mHandler, opMessage.ordinal(), e.getMessage());
            mHandler.sendMessage(failureMessage);
        }
    }
    
    @Override
    public String getOpKey() {
        String seedString = this.getClass().getPackage().getName() + "." + this.getClass().getName() + mHandler;
        return SlideshowBackendUtil.md5(seedString);
    }
    
    @Override
    public boolean equals (Object o) {
        boolean result = false;
        
        if ( o != null){
            if(o.getClass().equals(getClass())){
                FetchAnonymousAccessTokenOp oCasted = (FetchAnonymousAccessTokenOp)o;
                // The same null-safe comparison of handlers that the other ops do with safeEquals.
                if ((this.mHandler == null && oCasted.mHandler == null) || (this.mHandler != null && this.mHandler.equals(oCasted.mHandler))  )
                    result = true;
            }
        }
        
        return result;
    }
    
    /**
     * Container for the json response of an anoymous access token request.
     */
    public class AppAccessTokenResponseContainer {
        /**
         * The name must match the JSON key for Gson to fill it, so renaming it leaves the token
         * null.
         */
        public String access_token;
        
        @Override
        public String toString() {
            return "<AppAccessTokenResponseContainer>"
                + "\n\t<access_token> " + access_token + " </access_token>"
                + "\n</AppAccessTokenResponseContainer>";
        }
    }
    
    /**
     * Custom exception for cases where the token was fetched from the 
     * application server, but was problem within the app (e.g. it wouldn't save).
     */
    public class FetchAnonymousAccessTokenException extends Exception {
        public FetchAnonymousAccessTokenException(String message) {
            super(message);
        }
    }
}
