/*
 * Central switch for build environment and debug behaviour: public static flags decide logging and
 * debug-only features, such as the copies in SandboxFileUtils, and setupEnvironment fans the
 * chosen environment out to the backend, Facebook, analytics and app-constants configuration.
 * Those classes each read their own static field, so setupEnvironment has to run before them;
 * FacebookHelper, for instance, picks its app ID only once, when its first instance is created.
 */
package com.calrato.android.videoslideshow;

import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.SlideshowBackendConfig;
import com.calrato.android.videoslideshow.analytics.AnalyticsConfig;

public class EnvironmentConfig {
	// OPTIONAL: determine what set of constants we want to use
	public static Environment CURRENT_ENVIRONMENT = Environment.PRODUCTION;

	/* ================================= ENVIRONMENT-SPECIFIC SETTINGS ================================================
     
     Use these to do common things like managing logging levels...
     
     */
    
	public static boolean IS_DEBUG_MODE = false;
	public static boolean IS_UI_TEST = false;
	public static boolean SHOULD_REBUILD_DATABASE = false;
    
	/**
	 * Applied to ANLog only when IS_DEBUG_MODE is true; otherwise setupEnvironment forces ERROR
	 * regardless of this value.
	 */
	public static ANLog.Level CURRENT_LOGGING_LEVEL = ANLog.Level.INFO;
    

	/**
	 * Each constant has a same-named counterpart in the other configuration enums, but their
	 * declaration orders differ, so setupEnvironment maps them through explicit branches rather
	 * than by ordinal.
	 */
	public static enum Environment {
		CMO,
		QA,
		PRODUCTION,
		SMB,
		STAGING,
		ATEAM
	}
    
	// Call this from your main activity or application activity to make sure log level was set properly
	public static void setupEnvironment() {
		// Make sure all the various settings match up with whatever is specified as CURRENT_ENVIRONMENT;
		if (IS_DEBUG_MODE) {
			ANLog.CURRENT_LOG_LEVEL = CURRENT_LOGGING_LEVEL;
		} else {
			// With the default IS_DEBUG_MODE of false this is the branch taken, so only errors are
			// logged whatever CURRENT_LOGGING_LEVEL says.
			ANLog.CURRENT_LOG_LEVEL = ANLog.Level.ERROR;
		}
        
		// Each branch sets all four dependent fields to the same-named value; with the default
		// PRODUCTION only the fourth branch runs, replacing the QA default in AppConstants. A new
		// Environment value needs its own branch here, or the dependent fields keep whatever they
		// held.
		if (CURRENT_ENVIRONMENT == Environment.CMO) {
			SlideshowBackendConfig.CURRENT_APP_SERVICE_ENVIRONMENT = SlideshowBackendConfig.AppServiceEnvironment.CMO;
			FacebookHelper.CURRENT_FACEBOOK_ENVIRONMENT = FacebookHelper.FacebookEnvironment.CMO;
			AnalyticsConfig.CURRENT_ANALYTICS_ENVIRONMENT = AnalyticsConfig.AnalyticsEnvironment.CMO;
			AppConstants.CURRENT_APP_CONSTANTS_ENVIRONMENT = AppConstants.AppConstantsEnvironment.CMO;
		} else if (CURRENT_ENVIRONMENT == Environment.STAGING) {
			SlideshowBackendConfig.CURRENT_APP_SERVICE_ENVIRONMENT = SlideshowBackendConfig.AppServiceEnvironment.STAGING;
			FacebookHelper.CURRENT_FACEBOOK_ENVIRONMENT = FacebookHelper.FacebookEnvironment.STAGING;
			AnalyticsConfig.CURRENT_ANALYTICS_ENVIRONMENT = AnalyticsConfig.AnalyticsEnvironment.STAGING;
			AppConstants.CURRENT_APP_CONSTANTS_ENVIRONMENT = AppConstants.AppConstantsEnvironment.STAGING;
		} else if (CURRENT_ENVIRONMENT == Environment.QA) {
			SlideshowBackendConfig.CURRENT_APP_SERVICE_ENVIRONMENT = SlideshowBackendConfig.AppServiceEnvironment.QA;
			FacebookHelper.CURRENT_FACEBOOK_ENVIRONMENT = FacebookHelper.FacebookEnvironment.QA;
			AnalyticsConfig.CURRENT_ANALYTICS_ENVIRONMENT = AnalyticsConfig.AnalyticsEnvironment.QA;
			AppConstants.CURRENT_APP_CONSTANTS_ENVIRONMENT = AppConstants.AppConstantsEnvironment.QA;
		} else if (CURRENT_ENVIRONMENT == Environment.PRODUCTION) {
			SlideshowBackendConfig.CURRENT_APP_SERVICE_ENVIRONMENT = SlideshowBackendConfig.AppServiceEnvironment.PRODUCTION;
			FacebookHelper.CURRENT_FACEBOOK_ENVIRONMENT = FacebookHelper.FacebookEnvironment.PRODUCTION;
			AnalyticsConfig.CURRENT_ANALYTICS_ENVIRONMENT = AnalyticsConfig.AnalyticsEnvironment.PRODUCTION;
			AppConstants.CURRENT_APP_CONSTANTS_ENVIRONMENT = AppConstants.AppConstantsEnvironment.PRODUCTION;
		} else if (CURRENT_ENVIRONMENT == Environment.SMB) {
			SlideshowBackendConfig.CURRENT_APP_SERVICE_ENVIRONMENT = SlideshowBackendConfig.AppServiceEnvironment.SMB;
			FacebookHelper.CURRENT_FACEBOOK_ENVIRONMENT = FacebookHelper.FacebookEnvironment.SMB;
			AnalyticsConfig.CURRENT_ANALYTICS_ENVIRONMENT = AnalyticsConfig.AnalyticsEnvironment.SMB;
			AppConstants.CURRENT_APP_CONSTANTS_ENVIRONMENT = AppConstants.AppConstantsEnvironment.SMB;
		} else if (CURRENT_ENVIRONMENT == Environment.ATEAM) {
			SlideshowBackendConfig.CURRENT_APP_SERVICE_ENVIRONMENT = SlideshowBackendConfig.AppServiceEnvironment.ATEAM;
			FacebookHelper.CURRENT_FACEBOOK_ENVIRONMENT = FacebookHelper.FacebookEnvironment.ATEAM;
			AnalyticsConfig.CURRENT_ANALYTICS_ENVIRONMENT = AnalyticsConfig.AnalyticsEnvironment.ATEAM;
			AppConstants.CURRENT_APP_CONSTANTS_ENVIRONMENT = AppConstants.AppConstantsEnvironment.ATEAM;
		}
	}
}
