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
import com.calrato.android.slideshowbackend.concurrency.AbstractControllableOp;
import com.calrato.android.slideshowbackend.model.User;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * Registers a new user and subsequently informs the Activity/Controller who sent us that the user was registered successfully.
 */
public class RegisterUserOp extends AbstractControllableOp {
	
	/**
	 * Context that this operation is being executed within
	 */
    private Context context;
    
	/**
	 * The handler that will receive messages from this operation
	 */
	private Handler mHandler;

	/**
	 * User profile containing data we need when telling the AppService about the new user
	 */
    private UserProfile userProfile;
    
    /**
     * @param context
     * @param h
     * @param profile
     */
    public RegisterUserOp(Context context, Handler h, UserProfile profile) {
        this.context = context;
        
        mHandler = h;
        userProfile = profile;
    }

    @Override
    public void run() {
		// This message text has no leading status code. messageFailure recognizes it by its "No
		// Internet connection" prefix.
		if (!NetworkUtils.networkIsAvailable(context)) {
			messageFailure(new Exception("No Internet connection"));
		}
		else {
			HttpClient client = AbstractControllableOp.getThreadSafeClient();
			try {
				
				// If the user is already anonymous, we can proceed as normal. If the user is not anonymous, we have to set up an access token first.
				User currentUser = ORMHelper.userDao.getCurrentUser();
				// An anonymous access token is fetched when there is no current user or the
				// current user is not anonymous. An anonymous current user's existing token is
				// used as is.
				if ((currentUser == null) || (currentUser.isAnonymous == false)){
					// get an anonymous access token
					FetchAnonymousAccessTokenOp op = new FetchAnonymousAccessTokenOp(mHandler, context);
					boolean accessTokenRetrieved = op.fetchAndSetAnonymousAccessToken();
					
					if (accessTokenRetrieved == false){
						ANLog.warn("Unable to sign up because access token could not be retrieved");
						// Caught by the generic Exception handler below and reported through
						// messageFailure.
						throw new Exception("Unable to sign up because access token could not be retrieved");
					}
				}
	
				// Register the user
				boolean didRegister = registerUser(client);
	
				if (didRegister) {
					// Report the new user's credentials
					BasicAuthenticationCredentials credentials = new BasicAuthenticationCredentials(
							userProfile.getEmail(), userProfile.getPassword());
					messageSuccess(credentials);
				}
				else {
					messageFailure(new Exception("user registration failed (returned false)"));
				}
			}
			catch (ParseException e) {
				ANLog.err("ParseException: " + e.getMessage() + " " + e.getStackTrace());
				messageFailure(e);
			}
			catch (UnknownHostException e) {
				ANLog.err("UnknownHostException: " + e.getMessage() + " " + e.getStackTrace());
				messageFailure(e);
			}
			catch (ClientProtocolException e) {
				ANLog.err("ClientProtocolException: " + e.getStackTrace());
				messageFailure(e);
			}
			catch (IOException e) {
				ANLog.err("There was an exception: " + e.getStackTrace());
				messageFailure(e);
			}
			catch (Exception e) {
				ANLog.info("There was an exception: " + e.getStackTrace());				
				messageFailure(e);
			}
		}
    }

    /**
     * Registers the user with the Calrato server via HTTP POST.
     * 
     * @param client The HTTP client to use
     * @return True if the registration succeeded
     * @throws ParseException 
     * @throws UnknownHostException 
     * @throws ClientProtocolException 
     * @throws Exception 
     */
    public boolean registerUser(HttpClient client) throws ParseException, UnknownHostException, ClientProtocolException, IOException, Exception {
        boolean didSucceed = false;

        HttpPost registerRequest = new HttpPost(SlideshowBackendConfig.getRegisterUserEndpoint());
        SlideshowBackendUtil.addStandardHeaders(registerRequest);
        String requestBody = userProfile.toAppServiceRequestString();        	
        registerRequest.setEntity(new StringEntity(requestBody, "UTF8"));
        HttpResponse response = client.execute(registerRequest);
        StatusLine statusLine = response.getStatusLine();
        int statusCode = statusLine.getStatusCode();
        String responseBody = EntityUtils.toString(response.getEntity());

        // Any 2xx status, 200 through 299, counts as a success.
        if ( (statusCode >= HttpStatus.SC_OK) && (statusCode < HttpStatus.SC_MULTIPLE_CHOICES) ) {
        	// parse out the user from the sign up response
        	Gson gson = new Gson();
        	RegistrationResponseContainer registrationResponse = gson.fromJson(responseBody, RegistrationResponseContainer.class);
        	if (registrationResponse.response == null){
        		throw new ParseException("Failed to parse response from registration response.", statusCode);
        	}

        	// payload and user are filled here from the nested maps under "response". They are not
        	// read as top-level JSON keys.
        	registrationResponse.payload = registrationResponse.response.get("payload");
        	if (registrationResponse.payload == null){
        		throw new ParseException("Failed to parse payload from registration response.", statusCode);
        	}
        	
        	registrationResponse.user = registrationResponse.payload.get("user");
        	if (registrationResponse.user == null){
        		throw new ParseException("Failed to parse user from registration response.", statusCode);
        	}
        	
        	// the registration counts as successful when the server sent back the user's id and email
        	Double appServiceId = (Double)registrationResponse.user.get("id");
        	String email = (String)registrationResponse.user.get("email");

        	if ((appServiceId != null) && (email != null)){
        		didSucceed = true;
        	}
        }
        else {
        	// A 500 also broadcasts a network error to local receivers before the IOException
        	// below is thrown.
        	if (statusLine.getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                Intent intent = new Intent("com.calrato.android.slideshowbackend.REPORT_NETWORK_ERROR");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

			}

        	String errorMessage;
			// These checks match server error text by substring. Any other wording falls through
			// to the generic message.
			if (responseBody.contains("Email has already been taken")) {
        		errorMessage = "This email address has already been registered with Calrato.\n\nIf you have forgotten your password, please visit\nCalrato.com to reset it.";
        	}
        	else if (responseBody.contains("Password is too short")) {
        		errorMessage = "Your password must be at least four characters long.";  		
        	}
        	else {
        		// generic case
        		errorMessage = "We've run into a problem: " + statusLine.getReasonPhrase() + "\nPlease try signing up again.";
        	}
        	ANLog.err("Registration error: " + statusLine.getStatusCode() + " " + statusLine.getReasonPhrase() + responseBody);
        	// the status code is prefixed so that messageFailure() can parse it back out
        	throw new IOException(statusLine.getStatusCode() + " " + errorMessage);
        }
        return didSucceed;
    }

    /**
     * Sends a success message to the handler using the BasicAuthenticationCredentials
     * 
     * @param credentials the credentials associated with the new registrant
     */
    private void messageSuccess(BasicAuthenticationCredentials credentials) {
    	if (mHandler != null) {
    		ANLog.info("Calling handler in messageSuccess() for registration");
    		Message successMessage = Message.obtain(mHandler, SlideshowBackendUtil.AppServiceOpMessages.UserRegistrationSuccess.ordinal(), credentials);
    		mHandler.sendMessage(successMessage); 
    	}
    }

    /**
     * Sends a failure message to the handler.
     * @param e - Exception to post along with message
     */
    private void messageFailure(Exception e) {
    	if (mHandler != null) {
    		String message = e.getMessage();
    		int statusCode = -1;
    		
    		// parse out the status code and message returned from the message 
    		try {
    			// For "400 Your password must be…" this yields status 400 and the text after the
    			// first space. "No Internet connection" gives "No", which parseInt rejects, so the
    			// status stays -1 and the message stays whole. A message with no space, or a null
    			// message, also throws here and keeps -1.
    			String statusCodeStr = message.substring(0, message.indexOf(" "));
    			if (statusCodeStr != null) {
    				statusCode = Integer.parseInt(statusCodeStr);
    				message = message.substring(message.indexOf(" ")+1);
    			}
    		} catch (Exception e1){
    			ANLog.warn("Unable to parse status code from " + message);
    		}

    		SlideshowBackendUtil.AppServiceOpMessages opMessage = SlideshowBackendUtil.AppServiceOpMessages.UserRegistrationFailure;
    		// 400, 515 and any unmatched status keep the default UserRegistrationFailure. 401, 415
    		// and 503 map to the UserLogin* messages instead.
    		switch (statusCode)
    		{
    		case HttpStatus.SC_BAD_REQUEST:
    			opMessage = SlideshowBackendUtil.AppServiceOpMessages.UserRegistrationFailure;
    			break;
    		case HttpStatus.SC_UNAUTHORIZED:
    			opMessage = SlideshowBackendUtil.AppServiceOpMessages.UserLoginFailureUnauthorized;
    			break;
    		case HttpStatus.SC_UNSUPPORTED_MEDIA_TYPE:
    			opMessage = SlideshowBackendUtil.AppServiceOpMessages.UserLoginFailureUnsupportedMediaType;
    			break;
    		case 515:
    			opMessage = SlideshowBackendUtil.AppServiceOpMessages.UserRegistrationFailure;
    			break;
    		case HttpStatus.SC_SERVICE_UNAVAILABLE:
    			opMessage = SlideshowBackendUtil.AppServiceOpMessages.UserLoginFailureServiceUnavailable;
    			break;
    		default:
    			// if the message begins with the "No Internet connection" bit, consider it an issue with the network
    			if (message != null && message.startsWith("No Internet connection")){
    				opMessage = SlideshowBackendUtil.AppServiceOpMessages.UserRegistrationFailureNoInternetConnection;
    			}
    			break;
    		}
    		
    		// obj is the message text with any status code prefix removed.
    		Message failureMessage = Message.obtain(mHandler, opMessage.ordinal(), message);
    		mHandler.sendMessage(failureMessage);
    	}
    }

	@Override
	public String getOpKey() {
		// Built from the same fields equals() compares, so equal ops yield the same key.
		String seedString = this.getClass().getPackage().getName() + "." + this.getClass().getName() + "." + mHandler + "." + userProfile;
		return SlideshowBackendUtil.md5(seedString);
	}

	@Override
	public boolean equals(Object o) {
		boolean retVal = false;
		
		if ((o != null) && (o.getClass().equals(this.getClass()))){
			RegisterUserOp oCasted = (RegisterUserOp)o;
			if (safeEquals(mHandler, oCasted.mHandler) && safeEquals(userProfile, oCasted.userProfile)){
				retVal = true;
			}
		}
		
		return retVal;
	}
	
    public class RegistrationResponseContainer {
    	// frequently accessed response containers
    	public HashMap<String, HashMap> response;
    	public HashMap<String, HashMap> payload;    	
    	public HashMap user;
    }
}
