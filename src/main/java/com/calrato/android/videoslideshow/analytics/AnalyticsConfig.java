package com.calrato.android.videoslideshow.analytics;

/**
 * For configuring a google analytics preferences
 *
 */
public class AnalyticsConfig 
{
    /**
     * The Google Analytics App ID for CMO environment
     */
    private static final String CMO_GOOGLE_ANALYTICS_APP_ID = "YOUR_GA_APP_ID_STAGING";
    
    /**
     * The Google Analytics App ID for staging environment
     */
    private static final String STAGING_GOOGLE_ANALYTICS_APP_ID = "YOUR_GA_APP_ID_STAGING";
    
    /**
     * The Google Analytics App ID for QA environment
     */
    private static final String QA_GOOGLE_ANALYTICS_APP_ID = "YOUR_GA_APP_ID_STAGING";
    
    /**
     * The Google Analytics App ID for Production environment
     */
    private static final String PROD_GOOGLE_ANALYTICS_APP_ID = "YOUR_GA_APP_ID_PRODUCTION";
    
    /**
     * The Google Analytics App ID for SMB environment
     */
    private static final String SMB_GOOGLE_ANALYTICS_APP_ID = "YOUR_GA_APP_ID_STAGING";
    
    /**
     * The Google Analytics App ID for ateam environment
     */
    private static final String ATEAM_GOOGLE_ANALYTICS_APP_ID = "YOUR_GA_APP_ID_STAGING";
    
    /**
     * The calrato analytics url for CMO environment
     */
    private static final String CMO_CALRATO_ANALYTICS_URL = "http://staging.analytics.example/trail.gif";
    
    /**
     * The calrato analytics url for staging environment
     */
    private static final String STAGING_CALRATO_ANALYTICS_URL = "http://staging.analytics.example/trail.gif";
    
    /**
     * The calrato analytics url for QA environment
     */
    private static final String QA_CALRATO_ANALYTICS_URL = "http://staging.analytics.example/trail.gif";
    
    /**
     * The calrato analytics url for Production environment
     */
    private static final String PROD_CALRATO_ANALYTICS_URL = "http://www.analytics.example/trail.gif";
    
    /**
     * The calrato analytics url for SMB environment
     */
    private static final String SMB_CALRATO_ANALYTICS_URL = "http://staging.analytics.example/trail.gif";
    
    /**
     * The calrato analytics url for ateam environment
     */
    private static final String ATEAM_CALRATO_ANALYTICS_URL = "http://staging.analytics.example/trail.gif";
    
    /**
     * For choosing which type of environment we'll use
     *
     */
    public enum AnalyticsEnvironment {
        /**
         * Every value needs a case in both getters below. A value without one makes them return
         * null.
         */
        CMO,
        STAGING,
        QA,
        PRODUCTION,
        SMB,
        ATEAM
    }
    
    /**
     * Current environment for this build
     */
    public static AnalyticsEnvironment CURRENT_ANALYTICS_ENVIRONMENT = AnalyticsEnvironment.QA;
    
    /**
     * Get the Google Analytics App ID for this build
     */
    public static String getGoogleAnalyticsAppID() {
        // Stays null only if the current environment has no case below.
        String gaID = null;
        
        // The field is public and not final, so both getters read it on every call. A null value
        // makes this switch throw NullPointerException.
        switch (CURRENT_ANALYTICS_ENVIRONMENT) {
            case CMO: {
                gaID = CMO_GOOGLE_ANALYTICS_APP_ID;
                break;
            }                
            case STAGING: {
                gaID = STAGING_GOOGLE_ANALYTICS_APP_ID;
                break;
            }                
            case QA: {
                gaID = QA_GOOGLE_ANALYTICS_APP_ID;
                break;
            }                
            case PRODUCTION: {
                // Only PRODUCTION gets the production ID; every other environment shares the
                // staging ID.
                gaID = PROD_GOOGLE_ANALYTICS_APP_ID;
                break;
            }
            case SMB: {
                gaID = SMB_GOOGLE_ANALYTICS_APP_ID;
                break;
            }
            case ATEAM: {
                gaID = ATEAM_GOOGLE_ANALYTICS_APP_ID;
                break;
            }
        }
        
        return gaID;
    }
    
    /**
     * Get the Calrato Analytics url for this build
     */
    public static String getCalratoAnalyticsUrl() {
        // Callers append "?" and a query string to this value, so it must not be null. Only
        // PRODUCTION points at the production URL.
        String url = null;
        
        switch (CURRENT_ANALYTICS_ENVIRONMENT) {
            case CMO: {
                url = CMO_CALRATO_ANALYTICS_URL;
                break;
            }                
            case STAGING: {
                url = STAGING_CALRATO_ANALYTICS_URL;
                break;
            }                
            case QA: {
                url = QA_CALRATO_ANALYTICS_URL;
                break;
            }
            case PRODUCTION: {
                url = PROD_CALRATO_ANALYTICS_URL;
                break;
            }
            case SMB: {
                url = SMB_CALRATO_ANALYTICS_URL;
                break;
            }
            case ATEAM: {
                url = ATEAM_CALRATO_ANALYTICS_URL;
                break;
            }
        }
        
        return url;
    }
}
