/*
 * Holds app-wide integer codes for activity results and screen intents, plus accessors for bundled
 * raw resource IDs and legal-page addresses. The environment field defaults to QA, but
 * EnvironmentConfig.setupEnvironment overwrites it to match its own current environment.
 */
package com.calrato.android.videoslideshow;

public class AppConstants {
	// OPTIONAL: determine what set of constants we want to use
	public static AppConstantsEnvironment CURRENT_APP_CONSTANTS_ENVIRONMENT = AppConstantsEnvironment.QA;
    
	/* ============================= ACTIVITY/DIALOG/INTENT/ACTIVITY RESULT ID CODES ============================= */
    
	public static int RENDER_REQUEST_SUCCESSFUL_RESULT_CODE = 500001;
	public static int SUCCESS_RESULT_CODE = 500002;
	public static int CANCELLED_RESULT_CODE = 500003;
	public static int PHOTO_PICKER_FINISHED_CODE = 500004;
    
	public static int PREVIEW_SCREEN_INTENT_ID = 900001;
	public static int ADD_PHOTO_SCREEN_INTENT_ID = 900002;
	public static int CHANGE_STYLE_SCREEN_INTENT_ID = 900003;
	public static int CHANGE_SONG_SCREEN_INTENT_ID = 900004;
    
	public static int WORKSPACE_INTENT_ID = 900004;
	public static int PLAY_FINAL_VIDEO_REQUEST_CODE = 500004;
    
	public static enum AppConstantsEnvironment {
		CMO,
		QA,
		STAGING,
		PRODUCTION,
		SMB,
		ATEAM
	}
    
    // R.raw.faq - links to the resources in res/raw
	private static final int FAQ_RESOURCE = R.raw.faq;
	private static final int TERMS_OF_SERVICE_RESOURCE = R.raw.terms_of_service;
	private static final int PRIVACY_POLICY_RESOURCE = R.raw.privacy_policy;
	private static final String TERMS_OF_SERVICE_URL = "https://videoapp.example/legal/terms";
	private static final String PRIVACY_POLICY_URL = "https://videoapp.example/legal/privacy_policy";
    
	/**
	 * Each getter returns its private constant unchanged; the resource IDs point to files bundled
	 * under res/raw.
	 */
	public static int getFAQResource() {
		return FAQ_RESOURCE;
	}
    
	public static int getTermsOfServiceResource() {
		return TERMS_OF_SERVICE_RESOURCE;
	}
    
	public static int getPrivacyPolicyResource() {
		return PRIVACY_POLICY_RESOURCE;
	}
    
	public static String getTermsOfServiceUrl() {
		return TERMS_OF_SERVICE_URL;
	}
    
	public static String getPrivacyPolicyUrl() {
		return PRIVACY_POLICY_URL;
	}

}
