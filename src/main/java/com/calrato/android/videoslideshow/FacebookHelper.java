/*
 * Wraps Facebook SDK setup and a few session calls. The first instance created initializes the SDK
 * with the app ID chosen by CURRENT_FACEBOOK_ENVIRONMENT, and a static flag then lets the logout
 * and token methods act only after that setup.
 */
package com.calrato.android.videoslideshow;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;

import java.util.Arrays;
import java.util.List;

public class FacebookHelper {

	private static final String QA_FACEBOOK_APP_ID = "<FACEBOOK_TEST_APP_ID>";
	private static final String PROD_FACEBOOK_APP_ID = "<FACEBOOK_PROD_APP_ID>";
	private static final String SMB_FACEBOOK_APP_ID = "<FACEBOOK_TEST_APP_ID>";
	private static final String STAGING_FACEBOOK_APP_ID = "<FACEBOOK_TEST_APP_ID>";
	private static final String ATEAM_FACEBOOK_APP_ID = "<FACEBOOK_TEST_APP_ID>";
	private static final String CMO_FACEBOOK_APP_ID = "<FACEBOOK_TEST_APP_ID>";

	private static boolean didInitializeFacebookSDK = false;

	public static FacebookEnvironment CURRENT_FACEBOOK_ENVIRONMENT = FacebookEnvironment.QA;

	public static List<String> loginPermissions = Arrays.asList("email");

	/**
	 * Returns the ID constant for the environment current at call time; the constructor reads it
	 * only during first initialization, so changing the environment afterwards does not reach the
	 * SDK.
	 */
	public static String getFacebookAppID() {
		String appID = null;

		switch(CURRENT_FACEBOOK_ENVIRONMENT) {
		case CMO:
			appID = CMO_FACEBOOK_APP_ID;
			break;
		case STAGING:
			appID = STAGING_FACEBOOK_APP_ID;
			break;
		case QA:
			appID = QA_FACEBOOK_APP_ID;
			break;
		case PRODUCTION:
			appID =  PROD_FACEBOOK_APP_ID;
			break;
		case SMB:
			appID = SMB_FACEBOOK_APP_ID;
			break;
		case ATEAM:
			appID = ATEAM_FACEBOOK_APP_ID;
			break;
		}

		return appID;
	}

	/**
	 * Initializes the Facebook SDK once, using the app ID of the current environment.
	 * @param activity activity whose application context is used for initialization
	 */
	public FacebookHelper(Activity activity) {
		// The unlocked check skips the lock once setup is done; the re-check under the class lock
		// stops two threads racing here from both initializing.
		if (!didInitializeFacebookSDK) {
			synchronized(FacebookHelper.class) {
				if (!didInitializeFacebookSDK) {
					FacebookSdk.sdkInitialize(activity.getApplicationContext());
					FacebookSdk.setApplicationId(FacebookHelper.getFacebookAppID());
					didInitializeFacebookSDK = true;
				}
			}

		}
	}

	public static void logoutFacebook() {
		if (didInitializeFacebookSDK) {
			// We can log out without checking first
			LoginManager.getInstance().logOut();
		}
	}

	public static String getFacebookToken() {
		// Before initialization the caller gets this message text instead of a token.
		String token = "Facebook SDK has not been initialized";
		if (didInitializeFacebookSDK) {
			token = AccessToken.getCurrentAccessToken().getToken();
		}

		return token;
	}

	public static String getGraphAPIVersion() {
		// A fresh request is built only to read the Graph API version it carries by default.
		GraphRequest req = new GraphRequest();
		return req.getVersion();
	}

	public static enum FacebookEnvironment {
		CMO,
		QA,
		STAGING,
		PRODUCTION,
		SMB,
		ATEAM
	}
}
