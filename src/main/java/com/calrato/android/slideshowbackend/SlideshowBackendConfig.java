/*
 * Maps the selected app-service environment to its base URL, login pair, request headers,
 * configuration resources and endpoint URLs, and keeps a cached upload URL fetched from the
 * service. The environment getters switch on the public, mutable CURRENT_APP_SERVICE_ENVIRONMENT,
 * so assigning it redirects every later call. Each endpoint getter appends a fixed path to
 * getServiceUrl, which a system property can override. getServiceUploadUrl, setUploadUrl and
 * clearUploadUrl share UPLOAD_URL and its timestamp under one lock. A cache miss or expiry makes a
 * blocking HTTP GET whose result setUploadUrl stores.
 */
package com.calrato.android.slideshowbackend;

import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.concurrency.AbstractControllableOp;
import com.calrato.android.slideshowbackend.operations.UploadImageVisualOp;
import com.calrato.android.videoslideshow.R;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class SlideshowBackendConfig {
	
	/**
	 * Each environment has a base URL, username and password triple here; getServiceUrl,
	 * getServiceUsername and getServicePassword pick one of them with the same switch.
	 */
	private static final String STAGING_SERVICE_URL = "https://app-service-staging.videoapp.example";
	private static final String STAGING_SERVICE_USERNAME = "android";
	private static final String STAGING_SERVICE_PASSWORD = "STAGING_SERVICE_PASSWORD_PLACEHOLDER";
	 
	private static final String QA_SERVICE_URL = "https://app-service-qa.videoapp.example";
	private static final String QA_SERVICE_USERNAME = "android";
	private static final String QA_SERVICE_PASSWORD = "QA_SERVICE_PASSWORD_PLACEHOLDER";
	
	private static final String PROD_SERVICE_URL = "https://app-service.videoapp.example";
	private static final String PROD_SERVICE_USERNAME = "android";
	private static final String PROD_SERVICE_PASSWORD = "PROD_SERVICE_PASSWORD_PLACEHOLDER";
	
	private static final String SMB_SERVICE_URL = "https://app-service-smb.videoapp.example";
	private static final String SMB_SERVICE_USERNAME = "android";
	private static final String SMB_SERVICE_PASSWORD = "SMB_SERVICE_PASSWORD_PLACEHOLDER";
	
	private static final String CMO_SERVICE_URL = "https://app-service-cmo.videoapp.example";
	private static final String CMO_SERVICE_USERNAME = "android";
	private static final String CMO_SERVICE_PASSWORD = "CMO_SERVICE_PASSWORD_PLACEHOLDER";
	
	private static final String ATEAM_SERVICE_URL = "https://app-service-ateam.videoapp.example";
	private static final String ATEAM_SERVICE_USERNAME = "android";
	private static final String ATEAM_SERVICE_PASSWORD = "ATEAM_SERVICE_PASSWORD_PLACEHOLDER";
	
	//Cached upload URL, refreshed from the app service when missing or stale.
	private static String UPLOAD_URL = null;
	
	/**
	 * Set at class load, but it only matters once UPLOAD_URL is non-null, and setUploadUrl
	 * replaces it whenever a URL is stored, so the first call always queries.
	 */
	private static Date UPLOAD_URL_DATE_CREATED = new Date(); 
	/**
	 * Guards UPLOAD_URL and UPLOAD_URL_DATE_CREATED together, so a reader never pairs a new URL
	 * with an old timestamp.
	 */
	private static Object UPLOAD_URL_LOCK = new Object();
	
	public static enum AppServiceEnvironment { CMO, QA, STAGING, PRODUCTION, SMB, ATEAM };
	
	/**
	 * Read on every getter call rather than copied, so a change takes effect on the next request
	 * built.
	 */
	public static AppServiceEnvironment CURRENT_APP_SERVICE_ENVIRONMENT = AppServiceEnvironment.QA;
	
	public static final String CREATOR_CLIENT_IPHONE = "iphone";
	public static final String CREATOR_CLIENT_ANDROID = "android";
	public static final String CREATOR_CLIENT_WEB = "web";
	public static final String PRODUCE_DEFAULT_RESOLUTION = "360p";
	public static final String PRODUCE_DEFAULT_FORMAT = "h264";
	public static final int PRODUCE_DEFAULT_FRAMERATE = 15;
	
	/**
	 * Paths appended to getServiceUrl; each carries its own leading slash and the base URL is
	 * expected to carry no trailing one.
	 */
	private static final String ANDROID_CONFIGURATION_ENDPOINT_EXTENSION = "/clients/android/configuration";
		private static final String CHECK_VERSION_ENDPOINT_EXTENSION = "/clients/android";
	private static final String REGISTER_USER_ENDPOINT_EXTENSION = "/users";
	private static final String LOGIN_ENDPOINT_EXTENSION = "/oauth/access_token";
	private static final String LOGOUT_GRANT_TYPE_EXTENSION = "/oauth/grant_types/downgrade";
	private static final String FACEBOOK_GRANT_TYPE_EXTENSION = "/oauth/grant_types/facebook";
	private static final String PROJECT_PREVIEWS_EXTENSION = "/jobs/previews";
	private static final String RENDERING_EXTENSION = "/jobs/rendering";
	private static final String PROJECTS_EXTENSION = "/projects";
	private static final String CLAIM_PROJECTS_ENDPOINT_EXTENSION = "/claims";	
	private static final String ANDROID_ORDERS_EXTENSION = "/orders/android";
	private static final String SITE_STATUS_EXTENSION = "/site_status";
	
	private static final String ACCEPT_HEADER = "application/vnd.calrato-v2+json";
	private static final String CONTENT_TYPE_HEADER = "application/vnd.calrato-v2+json";
	private static final String FACEBOOK_ACCEPT_HEADER = "application/vnd.calrato.facebook_access_token-v2+json";
	private static final String FACEBOOK_CONTENT_TYPE_HEADER = "application/vnd.calrato.facebook_access_token-v2+json";
	
	/**
	 * STAGING, ATEAM and QA name the same file, matching getRawConfigurationResource, which opens
	 * the QA raw resource for those three.
	 */
	private static final String QA_CONFIGURATION_FILENAME = "configuration_qa.json";
	private static final String PROD_CONFIGURATION_FILENAME = "configuration_prod.json";
	private static final String SMB_CONFIGURATION_FILENAME = "configuration_smb.json";
	private static final String STAGING_CONFIGURATION_FILENAME = "configuration_qa.json";
	private static final String CMO_CONFIGURATION_FILENAME = "configuration_cmo.json";
	private static final String ATEAM_CONFIGURATION_FILENAME = "configuration_qa.json";
	
	/**
	 * Keys of the map getBundledMusicLibraryFiles returns; each is paired with a raw resource
	 * bundled in the app.
	 */
	private static final String PROD_SONG_MANIFEST_URL = "http://static.videoapp.example/production/android/song/schema_v5/manifest.json";
	private static final String PROD_CONSUMER_LIBRARY_URL = "http://static.videoapp.example/production/android/song/schema_v5/consumer_b03097973dcd41f8d890f1f41a79f23b.json";
	private static final String PROD_COMMERCIAL_LIBRARY_URL = "http://static.videoapp.example/production/android/song/schema_v5/commercial_e2d1c1eebcb8dfbe1e8e8dba7b550505.json";
	
	public static String getServiceUrl() {
		// Set to a base URL (the replacement app service's), it overrides every environment.
		String serviceEndpoint = System.getProperty("slideshowbackend.serviceUrl");
		if (serviceEndpoint != null) {
			return serviceEndpoint;
		}
		
		switch (SlideshowBackendConfig.CURRENT_APP_SERVICE_ENVIRONMENT) {
		case STAGING:
			serviceEndpoint = STAGING_SERVICE_URL;
			break;
			
		case QA:
			serviceEndpoint = QA_SERVICE_URL;
			break;
			
		case PRODUCTION:
			serviceEndpoint = PROD_SERVICE_URL;
			break;
			
		case SMB:
			serviceEndpoint = SMB_SERVICE_URL;
			break;
			
		case CMO:
			serviceEndpoint = CMO_SERVICE_URL;
			break;
			
		case ATEAM:
			serviceEndpoint = ATEAM_SERVICE_URL;
			break;
		}
		
		return serviceEndpoint;
	}

	/**
	 * Unlike getServiceUrl, no system property applies here, so an overridden base URL is still
	 * paired with the selected environment's username; getServicePassword behaves the same way.
	 */
	public static String getServiceUsername() {
		String serviceUsername = null;
		
		switch (SlideshowBackendConfig.CURRENT_APP_SERVICE_ENVIRONMENT) {
		case STAGING:
			serviceUsername = STAGING_SERVICE_USERNAME;
			break;
			
		case QA:
			serviceUsername = QA_SERVICE_USERNAME;
			break;
			
		case PRODUCTION:
			serviceUsername = PROD_SERVICE_USERNAME;
			break;
			
		case SMB:
			serviceUsername = SMB_SERVICE_USERNAME;
			break;
			
		case CMO:
			serviceUsername = CMO_SERVICE_USERNAME;
			break;
			
		case ATEAM:
			serviceUsername = ATEAM_SERVICE_USERNAME;
			break;
		}
		
		return serviceUsername;
	}

	public static String getServicePassword() {
		String servicePassword = null;
		
		switch (SlideshowBackendConfig.CURRENT_APP_SERVICE_ENVIRONMENT) {
		case STAGING:
			servicePassword = STAGING_SERVICE_PASSWORD;
			break;
			
		case QA:
			servicePassword = QA_SERVICE_PASSWORD;
			break;
			
		case PRODUCTION:
			servicePassword = PROD_SERVICE_PASSWORD;
			break;
			
		case SMB:
			servicePassword = SMB_SERVICE_PASSWORD;
			break;
			
		case CMO:
			servicePassword = CMO_SERVICE_PASSWORD;
			break;
			
		case ATEAM:
			servicePassword = ATEAM_SERVICE_PASSWORD;
			break;
		}
		
		return servicePassword;
	}
	
	/**
	 * Get the new app service url for uploading assets
	 * 
	 * NOTE: Synchronous! Not suitable for execution on the main thread!
	 * Will use cached value for 6 hours and will query the servers if there's no value or it's 
	 * been over 6 hours. This will lock the thread until its got a new value.
	 */
	public static String getServiceUploadUrl() {
		// Stays null when the query fails, so callers must handle a null upload URL.
		String serviceEndpoint = null;
		
		// The lock is held across the network call, so concurrent callers wait for one query
		// instead of each starting their own.
		synchronized (UPLOAD_URL_LOCK) {
			// Integer division floors the hours: stored at 10:00 and read at 15:59 gives 5, so the
			// cache is used; at 16:00 it gives 6 and a new query runs. A clock moved backward
			// gives a negative value, which also keeps the cache.
			long timeDiffInHours = (Calendar.getInstance().getTimeInMillis() - UPLOAD_URL_DATE_CREATED.getTime() ) / (1000 * 60 * 60);
			if (UPLOAD_URL != null && timeDiffInHours < 6) {
				serviceEndpoint = UPLOAD_URL;
			} else {
				// queryForAppServiceUrl calls setUploadUrl, which takes this same lock again; Java
				// monitors are reentrant, so the thread does not block itself.
				serviceEndpoint = queryForAppServiceUrl();
			}
		}
		return serviceEndpoint;
	}

	/**
	 * All six environments map to the same value; the null start value would only be returned for
	 * an enum constant missing from the switch. The three header getters below follow the same
	 * pattern.
	 */
	public static String getContenTypeHeader() {
		String contentType = null;
		
		switch (SlideshowBackendConfig.CURRENT_APP_SERVICE_ENVIRONMENT) {
		case STAGING:
		case QA:
		case PRODUCTION:
		case SMB:
		case CMO:
		case ATEAM:
			contentType = CONTENT_TYPE_HEADER;
			break;
		}
		
		return contentType;
	}
	
	public static String getFacebookContentTypeHeader() {
		String contentType = null;
		
		switch (SlideshowBackendConfig.CURRENT_APP_SERVICE_ENVIRONMENT) {
		case STAGING:
		case QA:
		case PRODUCTION:
		case SMB:
		case CMO:
		case ATEAM:
			contentType = FACEBOOK_CONTENT_TYPE_HEADER;
			break;
		}
		
		return contentType;
	}

	public static String getAcceptHeader() {
		String acceptHeader = null;
		
		switch (SlideshowBackendConfig.CURRENT_APP_SERVICE_ENVIRONMENT) {
		case STAGING:
		case QA:
		case PRODUCTION:
		case SMB:
		case CMO:
		case ATEAM:
			acceptHeader = ACCEPT_HEADER;
			break;
		}
		
		return acceptHeader;
	}
	
	public static String getFacebookAcceptHeader() {
		String acceptHeader = null;
		
		switch (SlideshowBackendConfig.CURRENT_APP_SERVICE_ENVIRONMENT) {
		case STAGING:
		case QA:
		case PRODUCTION:
		case SMB:
		case CMO:
		case ATEAM:
			acceptHeader = FACEBOOK_ACCEPT_HEADER;
			break;
		}
		
		return acceptHeader;
	}
	
	public static String getCheckVersionEndpoint() {
		return getServiceUrl()+CHECK_VERSION_ENDPOINT_EXTENSION;
	}
	
	public static String getConfigurationEndpoint() {
		return getServiceUrl() + ANDROID_CONFIGURATION_ENDPOINT_EXTENSION;
	}
	
	public static String getRegisterUserEndpoint() {
		return getServiceUrl() + REGISTER_USER_ENDPOINT_EXTENSION;
	}
	
	/**
	 * For an ID of 42 this yields the base URL followed by "/users/42/facebook_access_token",
	 * reusing the registration path.
	 */
	public static String getConnectAccountsEndpointForUserID(int appServiceID) {
		return getServiceUrl() + REGISTER_USER_ENDPOINT_EXTENSION + "/" + appServiceID + "/facebook_access_token";
	}
	
	public static String getClaimProjectsEndpoint() {
		return getServiceUrl() + CLAIM_PROJECTS_ENDPOINT_EXTENSION;
	}
	
	public static String getLoginEndpoint() {
		return getServiceUrl() + LOGIN_ENDPOINT_EXTENSION;
	}
	
	public static String getFacebookGrantTypeUrl() {
		return getServiceUrl() + FACEBOOK_GRANT_TYPE_EXTENSION;
	}

	public static String getLogoutGrantTypeUrl() {
		return getServiceUrl() + LOGOUT_GRANT_TYPE_EXTENSION;
	}
	
	public static String getProjectPreviewsEndpoint() {
		return getServiceUrl() + PROJECT_PREVIEWS_EXTENSION;
	}
	
	public static String getRenderingEndpoint() {
		return getServiceUrl() + RENDERING_EXTENSION;
	}
	
	public static String getProjectsEndpoint() {
		return getServiceUrl() + PROJECTS_EXTENSION;
	}
	
	public static String getAndroidOrdersEndpoint() {
		return getServiceUrl() + ANDROID_ORDERS_EXTENSION;
	}
	
	public static String getSiteStatusEndpoint() {
		return getServiceUrl() + SITE_STATUS_EXTENSION;
	}
	
	/**
	 * Returns a file name only; getRawConfigurationResource opens the matching bundled resource
	 * directly by resource ID.
	 */
	public static String getConfigurationFilename() {
		String configurationFilename = null;
		
		switch (SlideshowBackendConfig.CURRENT_APP_SERVICE_ENVIRONMENT) {
		case STAGING:
			configurationFilename = STAGING_CONFIGURATION_FILENAME;
			break;
			
		case QA:
			configurationFilename = QA_CONFIGURATION_FILENAME;
			break;
			
		case PRODUCTION:
			configurationFilename = PROD_CONFIGURATION_FILENAME;
			break;
			
		case SMB:
			configurationFilename = SMB_CONFIGURATION_FILENAME;
			break;
			
		case CMO:
			configurationFilename = CMO_CONFIGURATION_FILENAME;
			break;
			
		case ATEAM:
			configurationFilename = ATEAM_CONFIGURATION_FILENAME;
			break;
		}
		
		return configurationFilename;
	}

	/**
	 * Builds a new map on each call; only PRODUCTION adds entries, so every other environment gets
	 * an empty map.
	 */
	public static Map<String, Integer> getBundledMusicLibraryFiles() {
		Map<String, Integer> bundledFiles = new HashMap<String, Integer>();
		
		switch (SlideshowBackendConfig.CURRENT_APP_SERVICE_ENVIRONMENT) {
		case PRODUCTION:
			bundledFiles.put(PROD_SONG_MANIFEST_URL, R.raw.manifest);
			bundledFiles.put(PROD_COMMERCIAL_LIBRARY_URL, R.raw.commercial_e2d1c1eebcb8dfbe1e8e8dba7b550505);
			bundledFiles.put(PROD_CONSUMER_LIBRARY_URL, R.raw.consumer_b03097973dcd41f8d890f1f41a79f23b);
		}
		
		return bundledFiles;
	}
	
	/**
	 * Needs ORMHelper's default helper to already hold an app context. The caller owns the
	 * returned stream and must close it.
	 */
	public static InputStream getRawConfigurationResource() {
		InputStream rawConfigurationResource = null;
		
		switch (SlideshowBackendConfig.CURRENT_APP_SERVICE_ENVIRONMENT) {
		case STAGING:
		case QA:
		case ATEAM:
			rawConfigurationResource = ORMHelper.getDefaultOrmHelper().getContextForApp().getResources().openRawResource(R.raw.configuration_qa);
			break;
			
		case PRODUCTION:
			rawConfigurationResource = ORMHelper.getDefaultOrmHelper().getContextForApp().getResources().openRawResource(R.raw.configuration_prod);
			break;
			
		case CMO:
			rawConfigurationResource = ORMHelper.getDefaultOrmHelper().getContextForApp().getResources().openRawResource(R.raw.configuration_cmo);
			break;
			
		case SMB:
			rawConfigurationResource = ORMHelper.getDefaultOrmHelper().getContextForApp().getResources().openRawResource(R.raw.configuration_smb);
			break;
		}
		
		return rawConfigurationResource;
	}
	
	/**
	 * Returns the fetched URL or null. Only a 200 response with a String at response.payload.url
	 * updates the cache; any other body shape leaves the cache as it was.
	 */
	private static String queryForAppServiceUrl() {

		// Shares the client the controllable operations use rather than creating one per query.
		HttpClient httpclient = AbstractControllableOp.getThreadSafeClient();
		String url = null;
		
		try {
			// Built from getServiceUrl, so the system property override also redirects this query.
			HttpGet getUploadUrlReq = new HttpGet(SlideshowBackendConfig.getServiceUrl() + "/assets/upload_url");
			// Adds the same standard headers every app-service request gets.
			SlideshowBackendUtil.addStandardHeaders(getUploadUrlReq);
			HttpResponse getUploadUrlResponse = httpclient.execute(getUploadUrlReq);
			StatusLine statusLine = getUploadUrlResponse.getStatusLine();
			if (statusLine.getStatusCode() == 200) {
				String responseBody = EntityUtils.toString(getUploadUrlResponse.getEntity());
				
				Gson gson = new Gson();
				UploadImageVisualOp.UploadUrlResponseContainer uploadUrlResponseContainer = gson.fromJson(responseBody, UploadImageVisualOp.UploadUrlResponseContainer.class);
				Object urlValue = null;
				// Walks the nested keys in order and yields null if any level is absent, which
				// skips the cache update.
				if ((urlValue = SlideshowBackendUtil.getObjectForKeys(uploadUrlResponseContainer, "response", "payload", "url")) != null) {
					if (urlValue instanceof String) {
						url = (String)urlValue;
						SlideshowBackendConfig.setUploadUrl(url);
					}
				}
			} else {
				ANLog.warn("Got some error state from app service: " + getUploadUrlResponse.getStatusLine().getStatusCode());
				// Closing the unread body releases the connection back to the shared client before
				// the error is raised.
				getUploadUrlResponse.getEntity().getContent().close();
				// A failed status drops the cached URL, so the next getServiceUploadUrl call
				// queries again rather than reusing it.
				SlideshowBackendConfig.clearUploadUrl();
				// Caught by the IOException handler below, so this path logs twice and returns
				// null instead of propagating.
				throw new IOException(statusLine.getReasonPhrase());
			}
			
		} catch (ClientProtocolException e) {
			ANLog.warn("There was an exception: " + e.toString());
		} catch (IOException e) {
			ANLog.warn("There was an exception: " + e.toString());
		} catch (JsonParseException e) {
			ANLog.warn("There was an exception: " + e.toString());
		}
		return url;
	}
	
	/**
	 * Callers can force the next getServiceUploadUrl to query the service; the timestamp is left
	 * as is because a null URL alone causes the query.
	 */
	public static void clearUploadUrl() {
		synchronized (UPLOAD_URL_LOCK) {
			UPLOAD_URL = null;
		}
	}
	
	/**
	 * Writes the URL and its timestamp inside one lock so the six-hour window is measured from
	 * this store.
	 */
	private static void setUploadUrl(String url) {
		synchronized (UPLOAD_URL_LOCK) {
			SlideshowBackendConfig.UPLOAD_URL = url; 
			SlideshowBackendConfig.UPLOAD_URL_DATE_CREATED = new Date();
		}
	}
	
}
