/*
 * Signs a user in to the app service with either a username and password or a Facebook access
 * token, and reports the outcome to a Handler as a Message whose what is an AppServiceOpMessages
 * ordinal. run() first makes sure an anonymous access token is available. One of the two logInUser
 * overloads then builds a form-encoded POST, and requestLogin sends it and turns the reply into a
 * non-anonymous User. requestLogin also stores the project URLs the server lists as claimable in
 * claimableProjects, which later feeds both the claims request and the success message. When user
 * details are to be fetched, the new user is saved and refreshed from the server, and its
 * claimable projects are claimed remotely and then assigned locally.
 */
package com.calrato.android.slideshowbackend.operations;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.BasicAuthenticationCredentials;
import com.calrato.android.slideshowbackend.NetworkUtils;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.calrato.android.slideshowbackend.SlideshowBackendConfig;
import com.calrato.android.slideshowbackend.SlideshowBackendUtil;
import com.calrato.android.slideshowbackend.SlideshowBackendUtil.AppServiceOpMessages;
import com.calrato.android.slideshowbackend.concurrency.AbstractControllableOp;
import com.calrato.android.slideshowbackend.model.User;
import com.calrato.android.videoslideshow.FacebookHelper;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * Operation which can authenticate a user to the app service.
 */
public class LogInUserOp extends AbstractControllableOp {

    /**
     * Credentials to authenticate the user against.
     */
    private BasicAuthenticationCredentials credentials;
    /**
     * Facebook token used for login by the second constructor; when it is set, a 400 or 401
     * failure is reported with the Facebook-specific failure messages instead of the generic ones.
     */
    private String facebookAccessToken;

    /**
     * Facebook AuthToken for connecting imported accounts
     */
    private String facebookTokenToConnectAccounts;

    /**
     * Context of the logIn operation.
     */
    private Context context;

    /**
     * Whether to fetch more user details via API
     */
    private boolean fetchUserDetails;


    /**
     * Receives the success or failure Message; every send is skipped when it is null, so the op
     * can run without anyone listening.
     */
    private Handler mHandler;

    /**
     * List of project urls username/password claims if credentials are specified
     */
    private ArrayList<String> claimableProjects;

    /**
     * Construct an operation to log in the user with the specified credentials.
     *
     * @param context Context of the op.
     * @param h Handler to notify of the results of this operation.
     * @param credentials Credentials to pass to the app service.
     * @param facebookTokenToConnectAccounts Auth token to connect a previously imported Facebook account to this account
     *
     */
    public LogInUserOp (Context context, Handler h, BasicAuthenticationCredentials credentials, String facebookTokenToConnectAccounts) {
        // Credential login: facebookAccessToken stays null, so run() takes the credentials branch
        // and messageFailure picks the non-Facebook failure messages.
        this.context = context;
        this.mHandler = h;
        this.credentials = credentials;
        this.facebookTokenToConnectAccounts = facebookTokenToConnectAccounts;
        // Details are fetched by default; setFetchUserDetails must be called before run() to
        // change this.
        this.fetchUserDetails = true;
    }

    /**
     * Construct an operation to log in the user with the specified Facebook credentials.
     *
     * @param context Context of the op.
     * @param h Handler to notify of the results of this operation.
     * @param facebookAccessToken Facebook access token.
     */
    public LogInUserOp (Context context, Handler h, String facebookAccessToken) {
        // Facebook login: credentials and facebookTokenToConnectAccounts stay null, so run() falls
        // through to the Facebook branch and no account linking is attempted.
        this.context = context;
        this.mHandler = h;
        this.facebookAccessToken = facebookAccessToken;
        this.fetchUserDetails = true;
    }

    /**
     * The main entry point for the operation.
     */
    @Override
    public void run() {

        // The exact text "No Internet connection" is what messageFailure matches to send
        // UserLoginFailureNoInternetConnection.
        if (NetworkUtils.networkIsAvailable(context) == false) {
            messageFailure(new Exception("No Internet connection"));
            return;
        }

        HttpClient client = getThreadSafeClient();

        User loggedInUser = null;

        try {

            User currentUser = ORMHelper.userDao.getCurrentUser();

            // Both logInUser overloads require a current anonymous user whose access token goes
            // into the login request headers, so a fresh anonymous token is fetched synchronously
            // when there is no current user or the current one is not anonymous.
            if (currentUser == null || currentUser.isAnonymous == false) {
                // first thing we need to do is refresh the anonymous access token. We do this in a blocking fashion.
                FetchAnonymousAccessTokenOp op = new FetchAnonymousAccessTokenOp(mHandler, context);

                boolean accessTokenRetrieved = op.fetchAndSetAnonymousAccessToken();

                // A failed fetch is turned into an exception so that the generic catch below
                // reports it as a login failure.
                if (accessTokenRetrieved == false) {
                    ANLog.warn("LogInUserOp.run(): Unable to log in because access token could not be retrieved");
                    throw new Exception ("Unable to log in because access token could not be retrieved");
                }
            }

             // Credentials win when both are set; with neither set, loggedInUser stays null and
             // the second block does nothing.
             if (this.credentials != null) {
                 loggedInUser = logInUser(client, credentials);
             } else if (this.facebookAccessToken != null) {
                 loggedInUser = logInUser(client, facebookAccessToken);
             }

        } catch (UnknownHostException e) {
            ANLog.warn("LogInUserOp.run(): UnknownHostException: " + e.getMessage() + " " + e.getStackTrace());
            // The rewrapped message starts with "UnknownHostException", a prefix messageFailure
            // maps to FetchAnonymousTokenOpFailureServiceUnavailable.
            messageFailure(new UnknownHostException ("UnknownHostException: " + e.getMessage()));

        } catch (ClientProtocolException e) {
            ANLog.warn("LogInUserOp.run(): ClientProtocolException: " + e.getMessage());
            e.printStackTrace();
            messageFailure(e);

        } catch (IOException e) {
            ANLog.warn("LogInUserOp.run(): There was an exception: " + e.getMessage());
            e.printStackTrace();
            messageFailure(e);

        } catch (FacebookEmailNotAuthorizedException e) {
            // messageFailure recognises this exception by its type and reports
            // UserLoginWithFacebookFailureUnauthorizedEmail.
            ANLog.warn("LogInUserOp.run(): There was an exception: " + e.getMessage());
            e.printStackTrace();
            messageFailure(e);

        } catch (Exception e) {
            ANLog.warn("LogInUserOp.run(): There was an exception: " + e.getMessage());
            e.printStackTrace();
            messageFailure(e);
        }

        // Runs whether or not the first block failed; any failure there leaves loggedInUser null,
        // so only one failure message is sent.
        try {

            // With fetchUserDetails false, this method neither saves nor announces the logged-in
            // user.
            if (loggedInUser != null && fetchUserDetails == true) {

                /*
                 * Save the newly created user before attempting to get any further details about them.
                 */
                boolean savedUser = saveNewUser(loggedInUser);

                boolean updatedUser = false;
                
                // The refresh reads the current user back from the DAO, so it has to come after
                // the save has stored the new user.
                if (savedUser) {
                    User currUser = ORMHelper.userDao.getCurrentUser();
                    ANError updateUserError = new ANError();
                    updatedUser = UpdateUserOp.updateUserFromRemote(currUser, null, updateUserError);
                }

                // Projects are claimed only after both the save and the remote update succeed; a
                // null or empty claimed list still ends in success.
                if (updatedUser && savedUser) {
                    ArrayList<String> remotelyClaimedProjects = claimProjects(client, loggedInUser);
                    if (remotelyClaimedProjects != null && remotelyClaimedProjects.size() > 0) {
                        claimProjectsLocally(remotelyClaimedProjects, loggedInUser);
                    }
                    messageSuccess();
                } else {
                    // This text has no numeric status prefix, so messageFailure falls back to
                    // UserLoginFailure.
                    Exception e = new Exception("failed to save logged in user or failed to update user remotely");
                    messageFailure(e);
                }
            }
        } catch (UnknownHostException e) {
            ANLog.err("LogInUserOp.run(): UnknownHostException: " + e.getMessage() + " " + e.getStackTrace());
            // The same prefix as in the first block keeps the failure type consistent for DNS
            // errors at either stage.
            messageFailure(new UnknownHostException ("UnknownHostException: " + e.getMessage()));
        } catch (ClientProtocolException e) {
            ANLog.err("LogInUserOp.run(): ClientProtocolException getting user details: " + e.getStackTrace());
            messageFailure(e);

        } catch (IOException e) {
            ANLog.err("LogInUserOp.run(): IOException getting user details: " + e.getStackTrace());
            messageFailure(e);

        } catch (JsonSyntaxException e) {
            // Reached when the claims response body is not valid JSON for Gson.
            ANLog.err("LogInUserOp.run(): Error parsing userDetailsResponse: " + e.getMessage());
            messageFailure(e);

        } catch (Exception e) {
            ANLog.warn("LogInUserOp.run(): There was an exception: " + e.getStackTrace());
            messageFailure(e);
        }

    }

    /**
     * Logs in a user with specified credentials.
     *
     * @param client The HttpClient to use.
     * @param credentials The credentials to send.
     * @return The resulting logged in user.
     *
     * @throws UnknownHostException
     * @throws ClientProtocolException
     * @throws IOException
     */
    public User logInUser (HttpClient client, BasicAuthenticationCredentials credentials) throws UnknownHostException, ClientProtocolException, IOException, Exception {

        // The current user is read again here because its access token authorises this request.
        User currentUser = ORMHelper.userDao.getCurrentUser();

        if (currentUser == null || currentUser.isAnonymous == false) {
            ANLog.warn("LoginUserOp.logInUser(): No anonymous user access token to send");
            // The thrown text matches messageFailure's "No Internet connection" check, so a
            // missing anonymous user is reported as UserLoginFailureNoInternetConnection.
            throw new Exception ("No Internet connection");
        }

        String loginEndpointUrl = SlideshowBackendConfig.getLoginEndpoint();
        HttpPost logInRequest = new HttpPost(loginEndpointUrl);

        SlideshowBackendUtil.addStandardHeaders(logInRequest, currentUser.accessToken);

        logInRequest.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

        // Both values are URL-encoded as UTF-8 so that & or = inside them cannot split the form
        // body; for example, a password a&b is sent as a%26b.
        String encodedUsername = URLEncoder.encode(credentials.getUsername(), "utf-8");

        String encodedPassword = URLEncoder.encode(credentials.getPassword(), "utf-8");

        HttpEntity entity = new StringEntity("grant_type=password&password=" + encodedPassword + "&username=" + encodedUsername);

        logInRequest.setEntity(entity);

        // send the request

        User newUser = requestLogin(client, logInRequest);

        // Links a previously imported Facebook account only when a link token was passed to the
        // first constructor; connectAccounts swallows its own errors, so linking never fails the
        // login.
        if (newUser != null && facebookTokenToConnectAccounts != null) {
            connectAccounts(client, newUser, facebookTokenToConnectAccounts);
        }

        return newUser;
    }

    /**
     * Logs in a user with specified facebook credentials.
     *
     * @param client The HttpClient to use.
     * @param facebookAccessToken The facebook credentials to send.
     * @return The resulting logged in user.
     *
     * @throws UnknownHostException
     * @throws ClientProtocolException
     * @throws IOException
     */
    public User logInUser (HttpClient client, String facebookAccessToken) throws UnknownHostException, ClientProtocolException, IOException, Exception {

        // The same anonymous-user precondition as the credentials overload applies here, with the
        // same reported failure.
        User currentUser = ORMHelper.userDao.getCurrentUser();

        if (currentUser == null || currentUser.isAnonymous == false) {
            ANLog.warn("LoginUserOp.logInUser(): No anonymous user access token to send");
            throw new Exception ("No Internet connection");
        }

        String loginEndpointUrl = SlideshowBackendConfig.getLoginEndpoint();

        HttpPost logInRequest = new HttpPost(loginEndpointUrl);

        SlideshowBackendUtil.addStandardHeaders(logInRequest, currentUser.accessToken);

        logInRequest.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

        // Only the grant type URL is encoded; the Facebook token is appended to the body exactly
        // as given.
        String encodedGrantTypeUrl = URLEncoder.encode(SlideshowBackendConfig.getFacebookGrantTypeUrl(), "utf-8");
        String queryString = "grant_type=" + encodedGrantTypeUrl + "&facebook_access_token=" + facebookAccessToken;
        // Logs only the grant type and keeps the Facebook token out of the log.
        ANLog.info("query string: grant_type=" + encodedGrantTypeUrl);
        HttpEntity entity = new StringEntity(queryString);

        logInRequest.setEntity(entity);

        // send the request

        User newUser = requestLogin(client, logInRequest);

        if (newUser != null) {
            // LogOutUserOp reads this flag later to decide whether to also sign out of Facebook.
            newUser.loggedInWithFacebook = true;
        } else {
            FacebookHelper.logoutFacebook();
        }

        return newUser;
    }

    /**
     * Sends the prepared POST and turns a 200 reply into a new non-anonymous User carrying the
     * returned access token and user URL; any other status ends in an exception.
     */
    public User requestLogin(HttpClient client, HttpPost logInRequest) throws UnknownHostException, ClientProtocolException, IOException, Exception {
        HttpResponse response = client.execute(logInRequest);

        StatusLine statusLine = response.getStatusLine();

        if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
            String responseBody = EntityUtils.toString(response.getEntity());

            // create new instance of gson using default configuration
            Gson gson = new Gson();
            // A body that is not valid JSON makes Gson throw JsonSyntaxException here.
            LogInResponseContainer logInResponse = gson.fromJson(responseBody, LogInResponseContainer.class);

            User newUser = new User();

            newUser.isAnonymous = false;
            newUser.accessToken = logInResponse.access_token;
            newUser.userUri = logInResponse.user_url;

            HashMap<String,ArrayList<String>> claims = logInResponse.claims;

            // Side effect: claimableProjects takes claims.project_urls when the claims map is
            // non-empty, and becomes null if that key is absent; with no claims the previous value
            // is kept.
            if (claims != null && claims.size() > 0) {
                ArrayList<String> remotelyClaimableProjects = claims.get("project_urls");
                claimableProjects = remotelyClaimableProjects;
            }

            return newUser;

        } else {
            String message = null;
            boolean entityContentConsumed = false;
            // A 500 also broadcasts a local REPORT_NETWORK_ERROR intent before the IOException
            // below is thrown.
            if (statusLine.getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                Intent intent = new Intent("com.calrato.android.slideshowbackend.REPORT_NETWORK_ERROR");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } else if (statusLine.getStatusCode() == HttpStatus.SC_BAD_REQUEST
                || statusLine.getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {

                // For 400 and 401 the body is read to tell apart a Facebook rejection for a
                // missing email permission;
                // {"error":"bad_facebook_data","error_description":"Email permission missing"}
                // matches because the lowercased description contains "email".
                if (response.getEntity() != null) {
                    String responseBody = EntityUtils.toString(response.getEntity());
                    // Recording that the body was read stops the cleanup below from consuming the
                    // entity a second time.
                    entityContentConsumed = true;

                    // A Facebook login rejected for a missing email permission is reported separately
                    Gson gson = new Gson();
                    HashMap hm = gson.fromJson(responseBody, HashMap.class);
                    if (hm != null && hm.containsKey("error")
                        && hm.get("error").equals("bad_facebook_data")
                        && hm.containsKey("error_description")
                        && ((String)hm.get("error_description")).toLowerCase(Locale.US).contains("email")) {
                        throw new FacebookEmailNotAuthorizedException();
                    }
                }
            }

            // The message starts with the numeric status, for example "401 Unauthorized", which
            // messageFailure splits back into 401 to choose the failure type.
            message = statusLine.getStatusCode() + " " + statusLine.getReasonPhrase();
            ANLog.warn("LogInUserOp.requestLogin(): Login error from app service: " + message);

            HttpEntity entity = response.getEntity();
            // Releases an unread response body so the underlying connection can be reused before
            // the exception leaves.
            if (entity != null && !entityContentConsumed) {
                entity.consumeContent();
                entity.getContent().close();
            }
            throw new IOException(message);
        }
    }
    
    /**
     * Sends a PUT with a JSON body holding the Facebook token, to link that account to the given
     * user; any exception from building or sending it is logged and dropped, and the method
     * returns true in every case.
     */
    public boolean connectAccounts(HttpClient client, User user, String facebookToken) throws UnknownHostException, ClientProtocolException, IOException, Exception {
        
        String url = SlideshowBackendConfig.getConnectAccountsEndpointForUserID(user.appServiceId);
        
        HttpPut connectAccountsRequest = new HttpPut(url);
        
        SlideshowBackendUtil.addFacebookHeaders(connectAccountsRequest, user.accessToken);
        
        HttpEntity entity;
        
        try {
        
            entity = new StringEntity("{"
                + "\"facebook_access_token\":\"" + facebookToken + "\""
                + "}");
        
            connectAccountsRequest.setEntity(entity);
    
            HttpResponse resp = client.execute(connectAccountsRequest);
            // The body is read only so that the entity is consumed; its status and content are not
            // inspected.
            EntityUtils.toString(resp.getEntity());
            
        } catch (Exception e) {
            // a failure here doesn't stop the login
            ANLog.warn("Exception when connecting accounts");
        }
        
        return true;
    }

    private ArrayList<String> claimProjects(HttpClient client, User user) throws UnknownHostException, ClientProtocolException, IOException {

        // Returns null without sending any request when there is no user or the login reply listed
        // no claimable projects.
        ArrayList<String> claimedProjects = null;
        if (user != null && claimableProjects != null) {

            String endpointUrl = SlideshowBackendConfig.getClaimProjectsEndpoint();

            HttpPost claimsRequest = new HttpPost(endpointUrl);

            SlideshowBackendUtil.addStandardHeaders(claimsRequest, user.accessToken);

            // Builds the body {"claims":{"project_urls":[...]}} from the list captured during
            // login.
            HashMap<String,HashMap<String,ArrayList<String>>> claimsBody = new HashMap<String, HashMap<String, ArrayList<String>>>();
            HashMap<String,ArrayList<String>> projectUrls = new HashMap<String, ArrayList<String>>();
            projectUrls.put("project_urls", claimableProjects);
            claimsBody.put("claims", projectUrls);

            Gson parser = new Gson();

            String claimsBodyJson = parser.toJson(claimsBody);

            // The explicit UTF-8 charset keeps non-ASCII characters in the URLs intact in the
            // request body.
            HttpEntity entity = new StringEntity(claimsBodyJson, "UTF8");
            claimsRequest.setEntity(entity);

            HttpResponse response = client.execute(claimsRequest);

            StatusLine statusLine = response.getStatusLine();

            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {

                // Parse response
                String responseBody = EntityUtils.toString(response.getEntity());

                ClaimResponseData claimsResponseData = parser.fromJson(responseBody, ClaimResponseData.class);

                // The claimed list comes from payload.project_urls, or from
                // payload.claims.project_urls when the former is absent; any missing level leaves
                // the result null.
                if (claimsResponseData != null && claimsResponseData.response != null && claimsResponseData.response.payload != null) {

                    if (claimsResponseData.response.payload.project_urls != null) {
                        claimedProjects = claimsResponseData.response.payload.project_urls;
                    } else if (claimsResponseData.response.payload.claims != null) {
                        claimedProjects = claimsResponseData.response.payload.claims.project_urls;
                    }
                }

            } else {
                // A non-200 reply becomes an IOException with the message "status reason", which
                // run() reports as a login failure even though the login itself already succeeded.
                String message = statusLine.getStatusCode() + " " + statusLine.getReasonPhrase();
                ANLog.err("LoginUserOp.claimProjects(): Claims error from app service: " + message);

                HttpEntity responseEntity = response.getEntity();
                if (responseEntity != null) {
                    responseEntity.consumeContent();
                    responseEntity.getContent().close();
                }
                throw new IOException(message);
            }
        }

        return claimedProjects;
    }

    private void claimProjectsLocally(ArrayList<String> projects, User user) {

        // Hands only the server-confirmed URLs to the project DAO, which assigns them to the user.
        ORMHelper.projectDao.assignUnclaimedProjects(projects, user);
    }


    /**
     * Pass results of the operation using the Handler which was passed in the constructor.
     */
    private void messageSuccess() {

        if(mHandler != null) {
            // The obj of the success message is the claimableProjects list captured at login, and
            // it can be null.
            Message successMessage = Message.obtain(
                    mHandler,
                    AppServiceOpMessages.UserLoginSuccess.ordinal(),
                    claimableProjects
            );
            mHandler.sendMessage(successMessage);
        }
    }

    /**
     *Save the user object locally
     */
    public boolean saveNewUser(User user) {
        // Returns the DAO's result, and run() checks it before refreshing the user.
        return ORMHelper.userDao.saveUser(user);
    }

    /** Inform the UI of failure of the endpoint.
     *
     * @param e The reason why the message failed.
     */
    private void messageFailure(Exception e) {

        if (mHandler != null) {

            String message = e.getMessage();
            int statusCode = -1;
            try {
                // Splits a leading status code off the message: "401 Unauthorized" gives 401 and
                // "Unauthorized". Text with no space, or with a non-numeric first word such as "No
                // Internet connection", throws here and leaves the code at -1 and the message
                // unchanged.
                String statusCodeStr = message.substring(0, message.indexOf(" "));
                if (statusCodeStr != null) {
                    statusCode = Integer.parseInt(statusCodeStr);
                    message = message.substring(message.indexOf(" ")+1);
                }
            } catch (Exception statusCodeParseException) {
                ANLog.warn("LoginUserOp.messageFailure(): Unable to parse status code from " + message);
            }

            // defaults
            AppServiceOpMessages opMessage = AppServiceOpMessages.UserLoginFailure;

            // The email-permission case is decided by exception type before any status code is
            // considered.
            if (e instanceof FacebookEmailNotAuthorizedException) {
                opMessage = AppServiceOpMessages.UserLoginWithFacebookFailureUnauthorizedEmail;
            } else {
                switch(statusCode) {
                    case HttpStatus.SC_BAD_REQUEST:
                        // For credential logins, a 400 keeps the default UserLoginFailure.
                        if (facebookAccessToken != null) {
                            opMessage = AppServiceOpMessages.UserLoginWithFacebookFailureBadRequest;
                        }
                        break;
                    case HttpStatus.SC_UNAUTHORIZED:
                        opMessage = AppServiceOpMessages.UserLoginFailureUnauthorized;
                        if (facebookAccessToken != null) {
                            opMessage = AppServiceOpMessages.UserLoginWithFacebookFailureUnauthorized;
                        }
                        break;
                    case HttpStatus.SC_SERVICE_UNAVAILABLE:
                        opMessage = AppServiceOpMessages.UserLoginFailureServiceUnavailable;
                        break;
                    default:
                        // Unparsed messages fall through to this branch, where their text prefix
                        // picks the failure type.
                        if (message != null) {
                            if (message.startsWith("UnknownHostException")) {
                                opMessage = AppServiceOpMessages.FetchAnonymousTokenOpFailureServiceUnavailable;
                            } else if (message.startsWith("No Internet connection")) {
                                opMessage = AppServiceOpMessages.UserLoginFailureNoInternetConnection;
                            }
                        }
                        break;
                }
            }

            // obj carries the exception's original full message, not the stripped text used for
            // matching.
            Message failureMessage = Message.obtain(
                mHandler,
                opMessage.ordinal(),
                e.getMessage()
            );
            mHandler.sendMessage(failureMessage);
        }
    }

    /**
     * Gson target for the login reply; default Gson maps JSON keys by field name, so the fields
     * keep the snake_case key names.
     */
    public class LogInResponseContainer {
        //
        //	Response looks like this:
        //
        //	{
        //	    "claims":
        //    	{
        //    	"project_urls": [
        //    	                 "..."
        //    	                 ]
        //    	                },
        //    	                "user_url": "...",
        //    	                "access_token": "..."
        //    	                }

        public HashMap<String, ArrayList<String>> claims;
        public String user_url;
        public String access_token;


        public String toString() {
            StringBuilder out = new StringBuilder();
            out.append("<LogInResponse>\n");
            // claims must be non-null here, or toString throws.
            out.append(" \t<claims> " + String.valueOf(claims.get("project_urls")) + " </claims>\n");
            out.append("\t<user_url> " + user_url + " </user_url>\n");
            out.append("\t<access_token> " + access_token + " </access_token>\n");
            out.append("</LogInResponse>");
            return out.toString();
        }

    }

    /**
     * Gson targets for the claims reply; the payload may hold project_urls directly or nested
     * under claims, and claimProjects accepts either shape.
     */
    class ClaimResponseData {
        ClaimResponse response;
    }

    class ClaimResponse {
        ClaimPayload payload;
        ClaimStatus status;
    }

    class ClaimPayload {
        ArrayList<String> project_urls;
        ClaimClaims claims;
    }

    class ClaimClaims {
        ArrayList<String> project_urls;
    }

    class ClaimStatus {
        int code;
    }

    /**
     * Unchecked, so it passes through the JSON-handling code without extra declarations; being an
     * inner class, each instance belongs to an enclosing LogInUserOp.
     */
    public class FacebookEmailNotAuthorizedException extends RuntimeException {}

    /**
     * If a fetchUserDetails is set to false then we won't attempt to update local user object
     *  This means that after login local user object may have a new access token etc not available locally
     *
     * @param fetchDetails
     */
    public void setFetchUserDetails(boolean fetchDetails) {
        this.fetchUserDetails = fetchDetails;
    }

    /**
     * Get the key used to identify this operation.
     * @return a key for this operation
     */
    @Override
    public String getOpKey() {
        // Ops built from the same handler, context, credentials, link token and fetch flag produce
        // the same seed string and therefore the same MD5 key.
        String seedString = this.getClass().getPackage().getName() +
            "." + this.getClass().getName() +
            "." + mHandler +
            "." + context +
            "." + credentials +
            "." + facebookTokenToConnectAccounts +
            "." + fetchUserDetails;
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
        // Only an op of exactly the same runtime class can be equal; a subclass instance never is.
        if (o != null && o.getClass().equals(this.getClass())) {
            LogInUserOp oCasted = (LogInUserOp)o;
            if (safeEquals(mHandler, oCasted.mHandler)
                && safeEquals(credentials, oCasted.credentials)
                && safeEquals(facebookTokenToConnectAccounts, oCasted.facebookTokenToConnectAccounts)
                && fetchUserDetails == oCasted.fetchUserDetails) {
                return true;
            }
        }
        return rc;
    }
}
