package com.calrato.android.slideshowbackend;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.model.User;
import com.calrato.android.slideshowbackend.operations.FetchAnonymousAccessTokenOp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;

/**
 * A dumping ground for any methods that don't seem to logically belong with any of the 
 * other classes.
 */
public class SlideshowBackendUtil {
	
	/**
	 * Outcome codes for backend operations; each name pairs an operation with a success, failure
	 * or progress case.
	 */
	public static enum AppServiceOpMessages {
		FetchAnonymousTokenOpSuccess,
		FetchAnonymousTokenOpFailure,
		FetchAnonymousTokenOpFailureServiceUnavailable,
		FetchAnonymousTokenOpFailureNoInternetConnection,
		FetchAnonymousTokenOpFailureUnauthorized,
		UserLoginSuccess,
		UserLoginFailure,
		UserLoginFailureBadAccessToken,
		UserLoginFailureServiceUnavailable,
		UserLoginFailureNoInternetConnection,
		UserLoginFailureUnauthorized,
		UserLoginFailureUnsupportedMediaType,
		UserLoginWithFacebookFailureUnauthorized,
		UserLoginWithFacebookFailureUnauthorizedEmail,
		UserLoginWithFacebookFailureBadRequest,
		UserLogoutSuccess,
		UserLogoutFailure,
		UserLogoutFailureNoInternetConnection,
		ProjectClaimingSuccess,
		ProjectClaimingFailure,
		UserRegistrationSuccess,
		UserRegistrationFailure,
		UserRegistrationFailureNoInternetConnection,
		PreloadImageVisualSuccess,
		PreloadImageVisualFailure,
		UploadImageVisualSuccess,
		UploadImageVisualFailure,
		UploadImageVisualProgress,
		UploadFootageVisualSuccess,
		UploadFootageVisualFailure,
		UploadFootageVisualProgress,
		FootageVisualLocalFilesLoadSuccess,
		FootageVisualLocalFilesLoadFailure,
		DeleteProjectSuccess,
		DeleteProjectFailure,
		RenderProjectSucceeded,
		RenderProjectFailed,
		RefreshFinalizedProjectSucceeded,
		ProjectRemoteSaveSuccess,
		ProjectRemoteSaveFailure,
		ProjectRemoteDeleteSuccess,
		ProjectRemoteDeleteFailure,
		CleanupDeletedProjectsFinished,
		UpgradeUserSuccess,
		UpgradeUserFailureBadReceipt,
		UpgradeUserFailureNoInternetConnection,
		UpgradeUserFailureServiceUnavailable,
		UpgradeUserFailureUnauthorized,
		FetchWebPageSuccess,
		FetchWebPageFailure,
		StylesUpdateSuccess,
		StylesUpdateFailure,
		SongsUpdateFailure,
		ImageVisualLocalFilesLoadSuccess,
		FetchRemoteProjectsSuccess,
		FetchRemoteProjectsFailure,
		ImageVisualLocalFilesLoadFailure,
		PreviewProjectSucceeded,
		PreviewProjectFailed,
		ProduceProjectSucceeded,
		ProduceProjectFailed,
		FetchCoverImagesSucceeded,
		FetchCoverImagesFailed,
		FetchStyleCoverImagesSucceeded,
		FetchStyleCoverImagesFailed,
		FetchConfigurationSucceeded,
		FetchConfigurationFailed,
		SyncLocalProjectsCompleted,
		CheckAccountStatusFailed,
		CheckAccountStatusSuccessAccountChanged,
		CheckAccountStatusSuccessNoChange,
		CheckAppVersionFailed,
		CheckAppVersionSucceededOutdated,
		CheckAppVersionSucceededOutdatedNotified,
		CheckAppVersionSucceededDeprecated,
		CheckAppVersionSucceededCurrent,
		DownloadVideoRenderSucceeded,
		DownloadVideoRenderProgress,
		DownloadVideoRenderFailed,
		UpdateUserOpFailed,
		UpdateUserOpSucceeded,
		SiteIsOnline,
		SiteIsOffline,
	}
	
	/**
	 * Adds the necessary headers to the request to get JSON for POST, PUT, DELETE and GET
	 * as well as the current user's access token. Delegates to
	 * addStandardHeaders(HttpRequest req, String accessToken).
	 * 
	 * @param req
	 */
	public static void addStandardHeaders(HttpRequest req) {
		// With no current user the token stays null, so the request goes out with no Authorization
		// header.
		String token = null;
		User u = ORMHelper.userDao.getCurrentUser();
		if (u != null) {
			token = u.accessToken;
		}
		
		addStandardHeaders(req, token);
	}
	
	/**
	 * Adds the necessary headers to the request to get JSON for POST, PUT, DELETE and GET
	 * as well as passed in access token.
	 * @param req
	 * @param accessToken
	 */
	public static void addStandardHeaders(HttpRequest req, String accessToken) {
		// Only these four request types get headers; any other HttpRequest is left as it is,
		// Authorization included.
		if (req instanceof HttpPost || req instanceof HttpPut || req instanceof HttpDelete ||
				req instanceof HttpGet) {
			req.setHeader("Accept", SlideshowBackendConfig.getAcceptHeader());
			req.setHeader("Content-Type", SlideshowBackendConfig.getContenTypeHeader());
			// A null token leaves the header out rather than sending "Bearer null".
			if (accessToken != null) {
				req.setHeader("Authorization", "Bearer "+accessToken);
			}
		}
	}
	
	/**
	 * Like addStandardHeaders, but uses the Facebook specific Accept and Content-Type headers.
	 * @param req
	 * @param accessToken
	 */
	public static void addFacebookHeaders(HttpRequest req, String accessToken) {
		// Unlike addStandardHeaders, this sets the headers on any request type.
		req.setHeader("Accept", SlideshowBackendConfig.getFacebookAcceptHeader());
		req.setHeader("Content-Type", SlideshowBackendConfig.getFacebookContentTypeHeader());
		if (accessToken != null) {
			req.setHeader("Authorization", "Bearer "+accessToken);
		}
	}
	
	/**
	 * Builds the string that logRequestAndResponse() logs, without logging it. This is useful
	 * if you need to print this message in another way.
	 * 
	 * @param heading
	 * @param req
	 * @param reqBody
	 * @param resp
	 * @param respBody
	 * @return
	 */
	public static String printableRequestAndResponse(String heading, HttpRequest req, 
			String reqBody, HttpResponse resp, String respBody) {
		// req must be non-null, because its request line and headers are read unconditionally.
		String outputString = "";
		
		outputString += "\n---------------------- "+heading+"----------------------\n";
		outputString += "REQUEST:\n";
		outputString += "\turl = " + req.getRequestLine() + "\n";
		outputString += "\theaders = ";
		Header[] headers = req.getAllHeaders();
		for (int i = 0 ; i < headers.length; i++) {
			Header currHeader = headers[i];
			String headerValue = currHeader.getValue();
			// keep access tokens out of the output
			if ("Authorization".equalsIgnoreCase(currHeader.getName())) {
				headerValue = "<redacted>";
			}
			outputString += "\t\t" + currHeader.getName() + " = " + headerValue + "\n";
		}
		// A body of only whitespace is reported the same way as a null one.
		if (reqBody != null && !reqBody.trim().equals("")) {
			outputString += "Request body: \n\t" + reqBody + "\n";
		} else {
			outputString += "Request body: \n\t<Empty or Null>\n";
		}
		
		// With no response the whole RESPONSE section is left out; a null respBody with a response
		// still prints as "null".
		if (resp != null) {
			outputString += "\n\nRESPONSE: \n";
			outputString += "\tstatus code: "+resp.getStatusLine()+"\n";
			outputString += "\tbody: "+respBody +"\n";
		}
		
		outputString += "\n------------------------------------------------------------------\n\n\n";
		
		return outputString;
	}
	
	/**
	 * Prints the necessary information to the Android log for debugging requests.
	 * @param heading
	 * @param req
	 * @param reqBody
	 * @param resp
	 * @param respBody
	 */
	public static void logRequestAndResponse(String heading, HttpRequest req, 
			String reqBody, HttpResponse resp, String respBody) {
		ANLog.info(printableRequestAndResponse(heading, req, reqBody, resp, respBody));
	}

	/**
	 * This will fetch anonymous credentials from the server if there is no existing user (meaning that they haven't
	 * logged in locally before)
	 */
	public static boolean ensureAccessTokenExists() {
		// Returns true whenever a user is stored locally, without looking at that user's token;
		// false only if the anonymous fetch fails or reports false.
		boolean result = false;
		User u = ORMHelper.userDao.getCurrentUser();
		if (u == null) {
			FetchAnonymousAccessTokenOp fetchAnonymousOp = new FetchAnonymousAccessTokenOp(null, null);
			try {
				result = fetchAnonymousOp.fetchAndSetAnonymousAccessToken();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (FetchAnonymousAccessTokenOp.FetchAnonymousAccessTokenException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			result = true;
		} 
		
		return result;
	}
	
	/**
	 * Casts obj to clazz if it is a non-null instance of it, otherwise returns null.
	 * 
	 * @param clazz
	 * @param obj
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static <T> T safeConvertObjectOrNull(Class<T> clazz, Object obj) {
		T result = null;
		// isInstance is false for null, so a null obj or one of another type yields null.
		if (obj != null && clazz.isInstance(obj)) {
			
			try {
				result = clazz.cast(obj);
				
			} catch (Exception e) {
				ANLog.warn("Returning null in safeConvertObjectOrNull(). " +
						"Could not type cast object " + obj + " to type " + clazz.getName() +
						". Here is the exception: "+e.getLocalizedMessage());
				result = null;
			}
		}
		
		return result;
	}
	
	
	
	public static <T> T getObjectForKeysWithType(Class<T> cls, Object jsonX, String ... keys) {
		T result = null;
		try {
			Object plainResult = getObjectForKeys(jsonX, keys);
			// A null lookup result casts to null; a value of the wrong type lands in the catch and
			// also yields null.
			result = cls.cast(plainResult);
			
		} catch (ClassCastException e) {
			ANLog.warn("Got the following exception while "
					+ "trying to getObjectForKeysWithType(): "+e.getLocalizedMessage());
			result = null;
		} 
		
		return result;
	}	
	
	/**
	 * Gets an object from hashmap (or pojo) by descending an arbitrary # of keys. For
	 * instance: given a map<String, Object> that may have the following values:
	 * {"the_key":["a", "b", "c"], "the_key2":"test", "the_map":{"the_key":"the_value"}}
	 * 
	 * getObjectForKeys(jsonX, "the_map", "the_key") will return the "the_value" object.
	 * 
	 * also works with pojo so long as the first field is public. i.e., if the class
	 * had fields like so:
	 * 
	 * public class SampleObject {
	 * 		public HashMap<String, Object> qq = new HashMap<String,Object>(){{put("a","b");}};
	 * }
	 * 
	 * getObjectForKeys(jsonX, "qq", "a") would return the "b" object.
	 *
	 */
	public static Object getObjectForKeys(Object jsonX, String ... keys) {
		Object currResult = null;
		// A null object, null keys or an empty key list all yield null.
		if (jsonX != null && keys != null && keys.length >= 1) {
			
			String firstField = keys[0];
			try {
				// The first key reads a HashMap entry, or else a public field of the object;
				// getField also finds inherited public fields.
				if (jsonX instanceof HashMap) {
					currResult = ((HashMap)jsonX).get(firstField);
				} else {
					Field topField = jsonX.getClass().getField(firstField);
					currResult = topField.get(jsonX);
				}
				
				// all is well if currResult is null
				if (currResult == null) {
					currResult = null;
					
				} 
				// if only one element to traverse
				else if (keys.length == 1) {
					// nothing more to descend
					
				} 
				// traverse remaining elements
				else {
					// Every later key must go through a HashMap, and reaching any other type
					// midway returns null. For example, keys "the_key2", "x" stop at the String
					// "test".
					for (int i = 1; i < keys.length; i++) {
						String currentFieldName = keys[i];
						
						if (currResult instanceof HashMap) {
							currResult = ((HashMap)currResult).get(currentFieldName);
							
						} else {
							return null;
						}
					}
				}
				
				
			} catch (SecurityException e) {
				e.printStackTrace();
				currResult = null;
				
			} catch (NoSuchFieldException e) {
				// A first key that names no public field ends here and yields null.
				e.printStackTrace();
				currResult = null;
				
			} catch (IllegalAccessException e) {
				ANLog.warn("Got this exception in getObjectForKeys(): "+ e.getLocalizedMessage());
				e.printStackTrace();
				currResult = null;
			}
			
		} else {
			currResult = null;
		}
		return currResult;
	}


	/**
	 * Lowercase hex MD5 of the UTF-8 bytes of s, always 32 characters for the 16-byte digest. s
	 * must be non-null.
	 */
	public static String md5(String s) {
		byte[] digest;
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			digest = md5.digest(s.getBytes("UTF-8"));
			
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Huh, MD5 should be supported?", e);
			
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Huh, UTF-8 should be supported?", e);
		}

		StringBuilder hexString = new StringBuilder(digest.length * 2);
		for (byte aDigest : digest) {
			// toHexString drops leading zeros, so byte 0x0a would give "a"; this pad keeps two
			// digits per byte.
			if ((aDigest & 0xff) < 0x10) {
				hexString.append("0");
			}
			hexString.append(Integer.toHexString(aDigest & 0xff));
		}
		return hexString.toString();
	}
	
	/**
	 * Helper method for copying one stream into another.
	 * 
	 * @param in
	 * @param out
	 * @throws IOException
	 */
	public static void copyFile(InputStream in, OutputStream out) throws IOException {
        // Copies until end of stream. Neither stream is flushed or closed here, so that stays with
        // the caller.
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
          out.write(buffer, 0, read);
        }
    }
	
	/**
	 *  Determines.....surprise!....if an internet connection is available. Delegates straight
     *  to the Android API.
	 * @param context
	 * @return  true or false depending on whether Android thinks we have an Internet connection
	 */
	public static boolean isNetworkAvailable(Context context) {
		 ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		 NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		 // True as soon as Android reports an active network; its connected state is not checked
		 // here.
		 return activeNetworkInfo != null;
    }

	/**
	 * Appends the last path component of urlVariableArgs to urlConstantString,
	 * with a single slash between them.
	 * 
	 * @param urlConstantString
	 * @param urlVariableArgs
	 * @return
	 */
	public static String constructUrlString(String urlConstantString, String urlVariableArgs) {
		// trim constant
		String url = urlConstantString.trim();

		// add trailing slash first if not present
		if (!url.endsWith("/")) {
			// This keeps exactly one slash between the constant and the appended part.
			url += "/";
		}

		// trim variable component
		urlVariableArgs = urlVariableArgs.trim();

		// replace trailing slashes								  
		urlVariableArgs = urlVariableArgs.replaceAll("[\\\\/ ]+$", "");

		// split into array along slashes
		String[] urlVariableArgArray = urlVariableArgs.split("[\\/]+");

		String lastArg = urlVariableArgArray.length > 0 ? urlVariableArgArray[urlVariableArgArray.length - 1] : urlVariableArgs;

		// append final variable component to url
		url += lastArg.trim();
		return url;
	}
}
