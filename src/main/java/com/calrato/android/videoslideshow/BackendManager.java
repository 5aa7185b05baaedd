package com.calrato.android.videoslideshow;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.calrato.android.ANLog;
import com.calrato.android.featureconfig.FeatureConfig;
import com.calrato.android.slideshowbackend.BasicAuthenticationCredentials;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.calrato.android.slideshowbackend.SlideshowBackendUtil;
import com.calrato.android.slideshowbackend.concurrency.ControllableThreadPoolExecutor;
import com.calrato.android.slideshowbackend.model.FootageVisual;
import com.calrato.android.slideshowbackend.model.ImageVisual;
import com.calrato.android.slideshowbackend.model.Project;
import com.calrato.android.slideshowbackend.model.User;
import com.calrato.android.slideshowbackend.model.VideoRender;
import com.calrato.android.slideshowbackend.operations.CheckAccountStatusOp;
import com.calrato.android.slideshowbackend.operations.CheckAppVersion;
import com.calrato.android.slideshowbackend.operations.CleanupProjectsOp;
import com.calrato.android.slideshowbackend.operations.DownloadVideoRenderOp;
import com.calrato.android.slideshowbackend.operations.FetchAnonymousAccessTokenOp;
import com.calrato.android.slideshowbackend.operations.FetchConfigurationOp;
import com.calrato.android.slideshowbackend.operations.FetchCoverImagesOp;
import com.calrato.android.slideshowbackend.operations.FetchStyleCoverImagesOp;
import com.calrato.android.slideshowbackend.operations.FetchWebPageOp;
import com.calrato.android.slideshowbackend.operations.LoadLocalFilesForFootageVisualOp;
import com.calrato.android.slideshowbackend.operations.LoadLocalFilesForImgVisualOp;
import com.calrato.android.slideshowbackend.operations.LogInUserOp;
import com.calrato.android.slideshowbackend.operations.LogOutUserOp;
import com.calrato.android.slideshowbackend.operations.PreviewOp;
import com.calrato.android.slideshowbackend.operations.ProduceProjectOp;
import com.calrato.android.slideshowbackend.operations.RegisterUserOp;
import com.calrato.android.slideshowbackend.operations.RemotelyDeleteProjectOp;
import com.calrato.android.slideshowbackend.operations.RemotelySaveProjectOp;
import com.calrato.android.slideshowbackend.operations.SyncProjectsOp;
import com.calrato.android.slideshowbackend.operations.UpdateStylesOp;
import com.calrato.android.slideshowbackend.operations.UploadFootageVisualOp;
import com.calrato.android.slideshowbackend.operations.UploadImageVisualOp;
import com.calrato.android.slideshowbackend.operations.UserProfile;
import com.calrato.android.videoslideshow.analytics.AnalyticsTrackingOp;
import com.calrato.android.videoslideshow.analytics.Tracker;
import com.calrato.backend.configuration.UpdateSongsOp;
import com.crashlytics.android.Crashlytics;

import java.net.URI;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class BackendManager extends Service {

	public static final String ACTION_DATABASE_UPDATED = "com.calrato.android.videoslideshow.billing.ACTION_DATABASE_UPDATED";
	public static final String ACTION_UPDATE_SONGS = "com.calrato.android.videoslideshow.billing.ACTION_UPDATE_SONGS"; 
	public static final String ACTION_UPDATE_STYLES = "com.calrato.android.videoslideshow.billing.ACTION_UPDATE_STYLES";
	public static final String ACTION_FETCH_ANONYMOUS_ACCESS_TOKEN = "com.calrato.android.videoslideshow.BackendManager.ACTION_FETCH_ANONYMOUS_ACCESS_TOKEN";
	public static final String ACTION_FETCH_WEB_PAGE = "com.calrato.android.videoslideshow.BackendManager.ACTION_FETCH_WEB_PAGE";
	public static final String ACTION_PROCESS_IMAGE_AND_FOOTAGE_VISUALS = "com.calrato.android.videoslideshow.BackendManager.ACTION_PROCESS_IMAGE_AND_FOOTAGE_VISUALS";
	public static final String ACTION_CANCEL_IMAGE_UPLOAD = "com.calrato.android.videoslideshow.BackendManager.ACTION_CANCEL_IMAGE_UPLOAD";
	public static final String ACTION_CANCEL_FOOTAGE_UPLOAD = "com.calrato.android.videoslideshow.BackendManager.ACTION_CANCEL_FOOTAGE_UPLOAD";
	public static final String ACTION_CANCEL_FOOTAGE_PRELOAD = "com.calrato.android.videoslideshow.BackendManager.ACTION_CANCEL_FOOTAGE_PRELOAD";
	public static final String ACTION_SYNC_ALL_PROJECTS = "com.calrato.android.videoslideshow.BackendManager.ACTION_SYNC_ALL_PROJECTS";
	public static final String ACTION_SYNC_LOCAL_PROJECTS = "com.calrato.android.videoslideshow.BackendManager.ACTION_SYNC_LOCAL_PROJECTS";
	public static final String ACTION_REQUEST_AND_POLL_FOR_PREVIEW = "com.calrato.android.videoslideshow.BackendManager.ACTION_REQUEST_AND_POLL_FOR_PREVIEW";
	public static final String ACTION_RENDER_PROJECT = "com.calrato.android.videoslideshow.BackendManager.ACTION_RENDER_PROJECT";
	//used to cancel all active preview requests
	public static final String ACTION_CANCEL_ALL_PREVIEWS = "com.calrato.android.videoslideshow.BackendManager.ACTION_CANCEL_ALL_PREVIEWS";
	
	public static final String ACTION_CANCEL_ALL_SYNCS = "com.calrato.android.videoslideshow.BackendManager.ACTION_CANCEL_ALL_SYNCS";
	
	public static final String ACTION_SAVE_PROJECT = "com.calrato.android.videoslideshow.BackendManager.ACTION_SAVE_PROJECT";
	public static final String ACTION_DELETE_PROJECT = "com.calrato.android.videoslideshow.BackendManager.ACTION_DELETE_PROJECT";
	public static final String ACTION_LOGIN_USER = "com.calrato.android.videoslideshow.BackendManager.ACTION_LOGIN_USER";
	public static final String ACTION_LOGIN_USER_WITH_FACEBOOK = "com.calrato.android.videoslideshow.BackendManager.ACTION_LOGIN_USER_WITH_FACEBOOK";
	public static final String ACTION_LOGOUT_USER = "com.calrato.android.videoslideshow.BackendManager.ACTION_LOGOUT_USER";
	public static final String ACTION_DELETE_VIDEO_IN_PROGRESS = "com.calrato.android.videoslideshow.BackendManager.ACTION_DELETE_VIDEO_IN_PROGRESS";
	public static final String ACTION_CLEANUP_PROJECTS = "com.calrato.android.videoslideshow.BackendManager.ACTION_CLEANUP_PROJECTS";
	public static final String ACTION_REGISTER_USER = "com.calrato.android.videoslideshow.BackendManager.ACTION_REGISTER_USER";
	public static final String ACTION_FETCH_COVER_IMAGES = "com.calrato.android.videoslideshow.BackendManager.ACTION_FETCH_COVER_IMAGES";
	public static final String ACTION_FETCH_STYLE_COVER_IMAGES = "com.calrato.android.videoslideshow.BackendManager.ACTION_FETCH_STYLE_COVER_IMAGES";
	public static final String ACTION_FETCH_CONFIGURATION = "com.calrato.android.videoslideshow.BackendManager.ACTION_FETCH_CONFIGURATION";
	public static final String ACTION_CHECK_USER_ACCOUNT = "com.calrato.android.videoslideshow.BackendManager.ACTION_CHECK_USER_ACCOUNT";
	public static final String ACTION_PICK_PHOTOS_FOR_PROJECT = "com.calrato.android.videoslideshow.BackendManager.ACTION_PICK_PHOTOS_FOR_PROJECT";
	

	public static final String ACTION_CHECK_APP_VERSION = "com.calrato.android.videoslideshow.BackendManager.ACTION_CHECK_APP_VERSION";
	
	public static final String ACTION_PRODUCE_PROJECT = "com.calrato.android.videoslideshow.BackendManager.ACTION_PRODUCE_PROJECT";
	
	public static final String ACTION_REFRESH_FINALIZED_PROJECTS = "com.calrato.android.videoslideshow.BackendManager.ACTION_REFRESH_FINALIZED_PROJECTS";
	
	
	public static final String ACTION_TRACK_EVENT = "com.calrato.android.videoslideshow.BackendManager.ACTION_TRACK_EVENT";
	
	/** Invoked to Download a video from the app service */
	public static final String ACTION_DOWNLOAD_VIDEO = "com.calrato.android.videoslideshow.BackendManager.ACTION_DOWNLOAD_VIDEO";

	public static final String kPROJECT_ID = "kPROJECT_ID";
	public static final String kJOB_ID = "kJOB_ID";
	public static final String kFOOTAGE_VISUAL_ID = "kFOOTAGE_VISUAL_ID";
	public static final String kIMAGE_VISUAL_ID = "kIMAGE_VISUAL_ID";
	public static final String kVISUAL_PROGRESS = "kVISUAL_PROGRESS";
	public static final String kPROJECT = "kPROJECT";
	public static final String kFOOTAGE_VISUAL = "kFOOTAGE_VISUAL";
	public static final String kIMAGE_VISUAL = "kIMAGE_VISUAL";
	public static final String kTEXT_VISUAL = "kTEXT_VISUAL";
	public static final String kPROJECT_COUNT = "kPROJECT_COUNT";
	public static final String kPROJECT_PAGE_INDEX = "kPROJECT_PAGE_INDEX";
	public static final String kIMAGE_VISUAL_ROTATION = "kIMAGE_VISUAL_ROTATION";
	public static final String kPREVIEW_URL = "kPREVIEW_URL";
	
	public static final String kANALYTICS_TRACKING_EVENT = "kANALYTICS_TRACKING_EVENT";
	
	/** Key for VideoRender when invoking the ACTION_DOWNLOAD_VIDEO intent */
	public static final String kVIDEO_RENDER = "kVIDEO_RENDER";
	
	/** Key for the ID of the intended to be downloaded VideoRender, provided for download completed success and error broadcasts */
	public static final String kVIDEORENDER_ID = "kVIDEORENDER_ID";
	/** Key for Uri to VideoRender download accessible via Content Resolver */
	public static final String kVIDEORENDER_URI = "kVIDEORENDER_URI";
	/** Key for download failure error, provided for download completed error broadcast */
	public static final String kVIDEO_DOWNLOAD_ERROR = "kVIDEO_DOWNLOAD_ERROR";
	
	/**
	 * The event supplies the following 'extras':
	 * kPROJECT_ID      -> The id of the project whose preview was determined to have succeeded by polling the backend service
	 * kVIDEORENDER_ID  -> The id of the video render of the preview
	 */
	public static final String REPORT_PREVIEW_SUCCEEDED = "com.calrato.android.appservicelib.AppServiceManager.REPORT_PREVIEW_SUCCEEDED";
	
	/**
	 * Called when requesting a preview was reported as a failure
	 * The event supplies the following 'extras':
     * kPROJECT_ID  -> The id of the project whose preview was determined to have failed by polling the backend service
	 */
	public static final String REPORT_PREVIEW_FAILED = "com.calrato.android.appservicelib.AppServiceManager.REPORT_PREVIEW_FAILED";

	
	/**
	 * The event supplies the following bundle 'extras':
	 * kPROJECT_ID  -> The id of the project whose produce was determined to have succeeded by polling the backend service
	 * kJOB_ID      -> The id (on backend) of the job which was created for generating the result referenced by this project	 */
	public static final String REPORT_PRODUCE_SUCCEEDED = "com.calrato.android.appservicelib.AppServiceManager.REPORT_PRODUCE_SUCCEEDED";
	
	/**
	 * Called when requesting a production was reported as a failure
	 * The event supplies the following bundle 'extras':
     * kPROJECT_ID  -> The id of the project whose production was determined to have failed by polling the backend service
	 */
	public static final String REPORT_PRODUCE_FAILED = "com.calrato.android.appservicelib.AppServiceManager.REPORT_PRODUCE_FAILED";

	
	/**
	 * Called as the result of a successful attempt to retrieve an anonymous-user access token
	 * Supplies no other 'extras'
	 */
	public static final String REPORT_ANON_ACCESS_TOKEN_SUCCESS = "com.calrato.android.appservicelib.AppServiceManager.REPORT_ANON_ACCESS_TOKEN_SUCCESS";
	
	/**
	 * Called as the result of a failed attempt to retrieve an anonymous-user access token
	 * Supplies no other 'extras'
	 */
	public static final String REPORT_ANON_ACCESS_TOKEN_FAILURE = "com.calrato.android.appservicelib.AppServiceManager.REPORT_ANON_ACCESS_TOKEN_FAILURE";
	
	/**
	 * Called as the result of a successful attempt to save a project in the 'Cloud'
	 * kPROJECT_ID -> the local-application id of the project successfully saved
	 */
	public static final String REPORT_PROJECT_SAVED_REMOTELY =  "com.calrato.android.appservicelib.AppServiceManager.REPORT_PROJECT_SAVED_REMOTELY";
	public static final String REPORT_PROJECT_REMOTE_SAVE_FAILED =  "com.calrato.android.appservicelib.AppServiceManager.REPORT_PROJECT_REMOTE_SAVE_FAILED";
	public static final String REPORT_CHECK_APP_VERSION_OKAY =  "com.calrato.android.videoslideshow.BackendManager.REPORT_CHECK_APP_VERSION_OKAY";
	
	/**
	 * Called as the result of a failed attempt to pre-load the local data for a FootageVisual
	 * kFOOTAGE_VISUAL_ID -> the id of the FootageVisual being preloaded
	 */
	public static final String REPORT_FAILED_PRELOAD_FOR_FOOTAGE_VISUAL = "com.calrato.android.appservicelib.AppServiceManager.REPORT_FAILED_PRELOAD_FOR_FOOTAGE_VISUAL";
	
	/**
	 * Called as the result of a successful attempt to pre-load the local data for a FootageVisual
	 * kFOOTAGE_VISUAL_ID -> the id of the FootageVisual being preloaded
	 */
	public static final String REPORT_LOADED_FILES_FOR_FOOTAGE_VISUAL = "com.calrato.android.appservicelib.AppServiceManager.REPORT_LOADED_FILES_FOR_FOOTAGE_VISUAL";
	/**
	 * Called as the result of a successful attempt to pre-load the local data for a ImgVisual
	 * kIMAGE_VISUAL_ID ->  The id of the ImgVisual
	 */
	public static final String REPORT_LOADED_FILES_FOR_IMAGE_VISUAL = "com.calrato.android.appservicelib.AppServiceManager.REPORT_LOADED_FILES_FOR_IMAGE_VISUAL";
	
	public static final String REPORT_FINISHED_CLEANUP_DELETED_PROJECTS = "com.calrato.android.appservicelib.AppServiceManager.REPORT_FINISHED_CLEANUP_DELETED_PROJECTS";

	/** Broadcast to indicate download success.
	 *  kVIDEORENDER_ID = id of the video render we got from the backend.
	 *  kVIDEORENDER_URI = local URI to the downloaded video file
	 */
	public static final String REPORT_VIDEO_RENDER_DOWNLOADED = "com.calrato.android.appservicelib.AppServiceManager.REPORT_VIDEO_RENDER_DOWNLOADED";
	/** Broadcast to indicate download failed for some reason.
	 *  kVIDEORENDER_ID = id of the video render we got from the backend.
	 *  kVIDEO_DOWNLOAD_ERROR = id that references specific error type
	 */
	public static final String REPORT_VIDEO_RENDER_DOWNLOAD_FAILED = "com.calrato.android.appservicelib.AppServiceManager.REPORT_VIDEO_RENDER_DOWNLOAD_FAILED";
	
	
	
	public static final int kBAD_SD_CARD_STATE = 2;
	public static final int kINSUFFICIENT_STORAGE_AVAILABLE = 1;
	
	public static final int ADD_OR_EDIT_TEXT_INTENT_ID = 8000;
	public static final int DELETE_TEXT_INTENT_ID = 8001;
	public static final int DUPLICATE_TEXT_INTENT_ID = 8002;
	public static final int EDIT_IMAGE_VISUAL_INTENT_ID = 8003;
	public static final int EDIT_VIDEO_VISUAL_INTENT_ID = 8004;
	public static final int EDIT_VIDEO_TITLE_INTENT_ID = 8005;
	
	//Intent String Keys
	public static final String FIRST_NAME = "firstName";
	public static final String LAST_NAME = "lastName";
	public static final String EMAIL = "email";
	public static final String PASSWORD = "password";
	public static final String CONFIRM_PASSWORD = "confirmPassword";
	public static final String ACCOUNT_TYPES = "accountTypes";
	public static final String HEADING = "com.calrato.android.videoslideshow.BackendManager.heading";
	public static final String SUBHEADING = "com.calrato.android.videoslideshow.BackendManager.subheading";
	public static final String MESSAGE = "message";
	
	public static final String URI = "uri";
	public static final String WEB_PAGE = "webPage";
	public static final String JSON_STYLES = "jsonStyles";
	public static final String JSON_SONGS = "jsonSongs";
	public static final String VISUAL_ID = "com.calrato.android.videoslideshow.BackendManager.visualId";
	public static final String CAPTION = "com.calrato.android.videoslideshow.BackendManager.caption";
	
	public static final String NUMBER_COVER_IMAGES_FETCHED = "numberOfCoverImagesFetched";
	
	public static final String FACEBOOK_TOKEN = "facebookToken";
	public static final String FACEBOOK_TOKEN_TO_CONNECT_ACCOUNTS = "facebookTokenToConnectAccounts";
	
	public static final String REPORT_LOGIN_SUCCESS = "com.calrato.android.videoslideshow.BackendManager.REPORT_LOGIN_SUCCESS";
	
	public static final String REPORT_LOGIN_FAILURE_SERVICE_UNAVAILABLE = "com.calrato.android.videoslideshow.BackendManager.REPORT_LOGIN_FAILURE_SERVICE_UNAVAILABLE";
	
	public static final String REPORT_LOGIN_FAILURE = "com.calrato.android.videoslideshow.BackendManager.REPORT_LOGIN_FAILURE";
	
	public static final String REPORT_LOGIN_FAILURE_UNAUTHORIZED = "com.calrato.android.videoslideshow.BackendManager.REPORT_LOGIN_FAILURE_UNAUTHORIZED";
	
	public static final String REPORT_LOGIN_FAILURE_SERVICE_BAD_ACCESS_TOKEN = "com.calrato.android.videoslideshow.BackendManager.REPORT_LOGIN_FAILURE_BAD_ACCESS_TOKEN";
	
	public static final String REPORT_LOGIN_FAILURE_NO_INTERNET_CONNECTION = "com.calrato.android.videoslideshow.BackendManager.REPORT_LOGIN_FAILURE_NO_INTERNET_CONNECTION";
	
	public static final String REPORT_LOGIN_WITH_FACEBOOK_FAILURE_UNAUTHORIZED = "com.calrato.android.videoslideshow.BackendManager.REPORT_LOGIN_WITH_FACEBOOK_FAILURE_UNAUTHORIZED";
	
	public static final String REPORT_LOGIN_WITH_FACEBOOK_FAILURE_EMAIL_UNAUTHORIZED = "com.calrato.android.videoslideshow.BackendManager.REPORT_LOGIN_WITH_FACEBOOK_FAILURE_EMAIL_UNAUTHORIZED";
	
	public static final String REPORT_LOGIN_WITH_FACEBOOK_FAILURE_BAD_REQUEST = "com.calrato.android.videoslideshow.BackendManager.REPORT_LOGIN_WITH_FACEBOOK_FAILURE_BAD_REQUEST";
	
	public static final String REPORT_LOGOUT_SUCCESS = "com.calrato.android.videoslideshow.BackendManager.REPORT_LOGOUT_SUCCESS";
	
	public static final String REPORT_LOGOUT_FAILURE = "com.calrato.android.videoslideshow.BackendManager.REPORT_LOGOUT_FAILURE";
	
	public static final String REPORT_LOGOUT_FAILURE_NO_INTERNET_CONNECTION = "com.calrato.android.videoslideshow.BackendManager.REPORT_LOGOUT_FAILURE_NO_INTERNET_CONNECTION";
	
	public static final String REPORT_REGISTRATION_FAILURE = "com.calrato.android.videoslideshow.BackendManager.REPORT_REGISTRATION_FAILURE";
	
	public static final String REPORT_REGISTRATION_FAILURE_NO_INTERNET_CONNECTION = "com.calrato.android.videoslideshow.BackendManager.REPORT_REGISTRATION_FAILURE_NO_INTERNET_CONNECTION";
	
	public static final String REPORT_ANONYMOUS_ACCESS_TOKEN_SERVICE_UNAVAILABLE = "com.calrato.android.videoslideshow.BackendManager.REPORT_ANONYMOUS_ACCESS_TOKEN_SERVICE_UNAVAILABLE";
	
	public static final String REPORT_ANONYMOUS_TOKEN_FAILURE_UNAUTHORIZED = "com.calrato.android.videoslideshow.BackendManager.REPORT_ANONYMOUS_TOKEN_FAILURE_UNAUTHORIZED";

	/**
	 * This constant has the same action string as REPORT_RENDER_SUCCESS, so a receiver registered
	 * for either action receives both.
	 */
	public static final String REPORT_FINALIZED_PROJECT_REFRESHED = "com.calrato.android.videoslideshow.BackendManager.REPORT_RENDER_SUCCESS";
	
	public static final String REPORT_ANONYMOUS_TOKEN_NO_INTERNET_CONNECTION = "com.calrato.android.videoslideshow.BackendManager.REPORT_ANONYMOUS_TOKEN_NO_INTERNET_CONNECTION";
	
	public static final String REPORT_FETCH_REMOTE_PROJECTS_FAILURE = "com.calrato.android.videoslideshow.BackendManager.REPORT_FETCH_REMOTE_PROJECTS_FAILURE";
	
	public static final String REPORT_FETCH_REMOTE_PROJECTS_SUCCESS = "com.calrato.android.videoslideshow.BackendManager.REPORT_FETCH_REMOTE_PROJECTS_SUCCESS";
	
	public static final String REPORT_DID_FETCH_COVER_IMAGE = "com.calrato.android.videoslideshow.BackendManager.REPORT_DID_FETCH_COVER_IMAGE";
	
	public static final String REPORT_FETCH_COVER_IMAGES_SUCCESS = "com.calrato.android.videoslideshow.BackendManager.REPORT_FETCH_COVER_IMAGES_SUCCESS";
	
	public static final String REPORT_FETCH_COVER_IMAGES_FAILURE = "com.calrato.android.videoslideshow.BackendManager.REPORT_FETCH_COVER_IMAGES_FAILURE";
	

	public static final String REPORT_CHECK_APP_VERSION_ERROR = "com.calrato.android.videoslideshow.BackendManager.REPORT_CHECK_APP_VERSION_ERROR";
	public static final String REPORT_CHECK_APP_VERSION_DEPRECATED = "com.calrato.android.videoslideshow.BackendManager.REPORT_CHECK_APP_VERSION_DEPRECATED";
	public static final String REPORT_CHECK_APP_VERSION_OUTDATED = "com.calrato.android.videoslideshow.BackendManager.REPORT_CHECK_APP_VERSION_OUTDATED";
	public static final String REPORT_CHECK_APP_VERSION_OUTDATED_NOTIFIED = "com.calrato.android.videoslideshow.BackendManager.REPORT_CHECK_APP_VERSION_OUTDATED_NOTIFIED";

	
	public static final String REPORT_CHECK_APP_VERSION_URL_KEY = "com.calrato.android.videoslideshow.BackendManager.REPORT_CHECK_APP_VERSION_URL_KEY";

	
	public static final String REPORT_FETCH_STYLE_COVER_IMAGES_SUCCESS = "com.calrato.android.videoslideshow.BackendManager.REPORT_FETCH_STYLE_COVER_IMAGES_SUCCESS";
	
	public static final String REPORT_FETCH_STYLE_COVER_IMAGES_FAILURE = "com.calrato.android.videoslideshow.BackendManager.REPORT_FETCH_STYLE_COVER_IMAGES_FAILURE";
	
	public static final String DID_CHANGE_ANYTHING = "didChangeAnything";
	
	public static final String REPORT_FETCH_LOCAL_PROJECTS_COMPLETED = "com.calrato.android.videoslideshow.BackendManager.REPORT_FETCH_LOCAL_PROJECTS_COMPLETED";

	public static final String REPORT_SONGS_UPDATE_FAILURE = "com.calrato.android.videoslideshow.BackendManager.REPORT_SONGS_UPDATE_FAILURE";

	public static final String REPORT_STYLES_UPDATE_FAILURE = "com.calrato.android.videoslideshow.BackendManager.REPORT_STYLES_UPDATE_FAILURE";

	public static final String REPORT_STYLES_UPDATED = "com.calrato.android.videoslideshow.BackendManager.REPORT_STYLES_UPDATED";

	public static final String REPORT_SONGS_UPDATED = "com.calrato.android.videoslideshow.BackendManager.REPORT_SONGS_UPDATED";
    
	public static final String REPORT_FAILED_UPLOADING_IMAGE_VISUAL = "com.calrato.android.videoslideshow.BackendManager.REPORT_FAILED_UPLOADING_IMAGE_VISUAL";
	
	public static final String REPORT_PROGRESS_UPLOADING_FOOTAGE_VISUAL = "com.calrato.android.videoslideshow.BackendManager.REPORT_PROGRESS_UPLOADING_FOOTAGE_VISUAL";
	
	public static final String REPORT_PROGRESS_UPLOADING_IMAGE_VISUAL = "com.calrato.android.videoslideshow.BackendManager.REPORT_PROGRESS_UPLOADING_IMAGE_VISUAL";
	
	public static final String REPORT_FINISHED_UPLOADING_FOOTAGE_VISUAL = "com.calrato.android.videoslideshow.BackendManager.REPORT_FINISHED_UPLOADING_FOOTAGE_VISUAL";
	
	public static final String REPORT_FINISHED_UPLOADING_IMAGE_VISUAL = "com.calrato.android.videoslideshow.BackendManager.REPORT_FINISHED_UPLOADING_IMAGE_VISUAL";
	
	public static final String REPORT_INSUFFICIENT_STORAGE = "com.calrato.android.videoslideshow.BackendManager.REPORT_INSUFFICIENT_STORAGE";
	
	public static final String REPORT_FACEBOOK_CANCELED = "com.calrato.android.videoslideshow.BackendManager.REPORT_FACEBOOK_CANCELED";
	
	public static final String REPORT_RENDER_FAILURE = "com.calrato.android.videoslideshow.BackendManager.REPORT_RENDER_FAILURE";
	
	public static final String REPORT_RENDER_SUCCESS = "com.calrato.android.videoslideshow.BackendManager.REPORT_RENDER_SUCCESS";
	
	public static final String REPORT_PROJECT_DELETION_SUCCESS = "com.calrato.android.videoslideshow.BackendManager.REPORT_PROJECT_DELETION_SUCCESS";
	
	public static final String REPORT_PROJECT_DELETION_FAILURE = "com.calrato.android.videoslideshow.BackendManager.REPORT_PROJECT_DELETION_FAILURE";
	
	public static final String REPORT_FETCH_WEB_PAGE_SUCCESS = "com.calrato.android.videoslideshow.BackendManager.REPORT_FETCH_WEB_PAGE_SUCCESS";
	
	public static final String REPORT_FETCH_WEB_PAGE_FAILURE = "com.calrato.android.videoslideshow.BackendManager.REPORT_FETCH_WEB_PAGE_FAILURE";
	
	public static final String REPORT_FETCH_CONFIGURATION_SUCCESS = "com.calrato.android.videoslideshow.BackendManager.REPORT_FETCH_CONFIGURATION_SUCCESS";
	
	public static final String REPORT_FETCH_CONFIGURATION_FAILURE = "com.calrato.android.videoslideshow.BackendManager.REPORT_FETCH_CONFIGURATION_FAILURE";
	
	public static final String REPORT_CHECK_ACCOUNT_CHANGED = "com.calrato.android.videoslideshow.BackendManager.REPORT_CHECK_ACCOUNT_CHANGED";
	
	/**
	 * Every download notification shares this id. Only the tag from
	 * buildNotificationTagForDownload tells renders apart, so downloads of different renders can
	 * be shown side by side.
	 */
	protected static final int CALRATO_BACKEND_NOTIFICATION_ID = 1;
	

	private NotificationManager notificationManager = null;
	private ControllableThreadPoolExecutor mNoNetworkExecutor = null;
	private ControllableThreadPoolExecutor mShortNetworkExecutor = null;
	private ControllableThreadPoolExecutor mLongNetworkExecutor = null;
	private ControllableThreadPoolExecutor mTrackingExecutor = null;

	private BackendMessageHandler mBackendMessageHandler;
	private Looper mServiceLooper;
	
	/**
	 * This runs from two paths: on the handler thread for StylesUpdateSuccess, and on the main
	 * thread for ACTION_DATABASE_UPDATED.
	 */
	public void stylesUpdated() {
		// The preferences file is private. The file and the key share the name
		// "styleUpdatesChecked", and the value is the check time in epoch milliseconds.
		SharedPreferences sp = getApplicationContext().getSharedPreferences("styleUpdatesChecked", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong("styleUpdatesChecked", new Date().getTime());
		// commit() writes synchronously before the broadcast goes out, so receivers that read the
		// timestamp on REPORT_STYLES_UPDATED see the new value.
		editor.commit();
		
		Intent response = new Intent();
		response.setAction(REPORT_STYLES_UPDATED);
		getApplicationContext().sendBroadcast(response);	
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null makes this a started-only service: clients talk to it through
		// startService intents and listen for the REPORT_* broadcasts.
		return null;
	}
	
    /**
     * Called on service create.
     * This method just starts the HandlerThread.
     * 
     *  @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        //we establish a thread that doesn't block the ui thread (and runs separately in a queue)
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Thread.MAX_PRIORITY);
        thread.start();

        // getLooper() waits until the started thread has prepared its looper, so start() must come
        // first. The handler is bound to that looper, and all op messages are handled on this
        // thread.
        mServiceLooper = thread.getLooper();
        mBackendMessageHandler = new BackendMessageHandler(mServiceLooper);
    }

    /**
     * Called on service destroy.
     * 
     * @see android.app.Service#onDestroy() 
     */
    @Override
    public void onDestroy()
    {
        ANLog.info("Service destroyed!");
    }

    /**
     * Called on service start.
     * Dispatches the Intent; the work itself is queued on the executors so that this
     * method returns quickly
     * 
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) { 
    	ANLog.info("com.calrato.android.videoslideshow.BackendManager: Service Starting ... ");
    	dispatch(startIntent);
    	// START_STICKY asks the system to recreate the service after it is killed. It may then
    	// call onStartCommand with a null intent, which dispatch only logs. Work that was queued
    	// on the executors before the kill is not replayed.
    	return START_STICKY;
    }
    
    /**
     * Attempts to map the provided intent to a method on this class to perform work. If no such method exists,
     * or the intent is null, then no action is taken.
     * @param i the intent to dispatch
     */
    public void dispatch(Intent i) {
    	// Actions are matched by exact string equality. Changing any ACTION_* value requires
    	// changing every sender, and an unmatched action is only logged.
    	if (i != null) {
    		String intentAction = i.getAction();
    		ANLog.info("Intent caught: " + intentAction);
    		if (intentAction != null) {
    			if (intentAction.equals(ACTION_FETCH_ANONYMOUS_ACCESS_TOKEN)) {
	                fetchAnonymousAccessToken();
    			} else if (intentAction.equals(ACTION_SAVE_PROJECT)) {
    				// For this action the intent must carry extras, because getExtras() is
    				// dereferenced directly. instanceof rejects both null and a non-Integer id,
    				// and negative ids are rejected as well.
    				Object projectIdObj = i.getExtras().get(kPROJECT_ID);
    				if (projectIdObj == null || !(projectIdObj instanceof Integer) || ((Integer)projectIdObj) < 0) {
    					ANLog.warn("Could not save project remotely. Invalid arguments provided in intent.");
    					// Message.obtain(handler, what) leaves arg1 at 0, so the
    					// REPORT_PROJECT_REMOTE_SAVE_FAILED broadcast built from it carries
    					// kPROJECT_ID 0, not the requested id. The return keeps an invalid id away
    					// from the database lookup below.
    					mBackendMessageHandler.sendMessage(Message.obtain(mBackendMessageHandler, SlideshowBackendUtil.AppServiceOpMessages.ProjectRemoteSaveFailure.ordinal()));
    					return;
    				}
    				Project p = null;
    				try {
    					p = ORMHelper.projectDao.queryForId((Integer)projectIdObj);
    				} catch (SQLException e) {
    				}
    				if (p == null) {
    					ANLog.warn("Could not save project remotely. Project with following id was not found: " + (Integer)projectIdObj);
    					mBackendMessageHandler.sendMessage(Message.obtain(mBackendMessageHandler, SlideshowBackendUtil.AppServiceOpMessages.ProjectRemoteSaveFailure.ordinal()));
    				}
    				// When p is null the failure message has already been sent, and
    				// saveProjectRemotely ignores a null project, so no save op is queued.
    				saveProjectRemotely(p);
    			} else if (intentAction.equals(ACTION_DELETE_PROJECT)) {
    				// getIntExtra falls back to -1, so a missing or non-int project id is reported
    				// as a delete failure. The failure message carries no project id.
    				int projectId = i.getIntExtra(kPROJECT_ID, -1);
    				if (projectId < 0) {
    					ANLog.warn("Could not delete project remotely. Invalid arguments provided in intent.");
    					mBackendMessageHandler.sendMessage(Message.obtain(mBackendMessageHandler, SlideshowBackendUtil.AppServiceOpMessages.ProjectRemoteDeleteFailure.ordinal()));
    				} else {
    					deleteProjectRemotely(projectId);
    				}
    			} else if (intentAction.equals(ACTION_DELETE_VIDEO_IN_PROGRESS)) {
    				deleteVideoInProgress();
    			} else if (intentAction.equals(ACTION_CLEANUP_PROJECTS)) {
    				cleanupProjects();
    			} else if (intentAction.equals(ACTION_LOGIN_USER)) {
    				logInUser(i);
    			} else if (intentAction.equals(ACTION_LOGIN_USER_WITH_FACEBOOK)) {
    				logInUserWithFacebook(i);
    			} else if (intentAction.equals(ACTION_LOGOUT_USER)) {
    				logOutUser(i);
    			} else if (intentAction.equals(ACTION_REGISTER_USER)) {
    				registerUser(i);
    			} else if (intentAction.equals(ACTION_UPDATE_STYLES)) {
    				updateStyles(i);
    			} else if (intentAction.equals(ACTION_UPDATE_SONGS)) {
    				updateSongs(i);
    			} else if (intentAction.equals(ACTION_FETCH_WEB_PAGE)) {
    				fetchWebPage(i);
    			} else if (intentAction.equals(ACTION_PROCESS_IMAGE_AND_FOOTAGE_VISUALS)) {
                    Object projectObj = i.getExtras().get(kPROJECT);
                    Object imageVisualObj = i.getExtras().get(kIMAGE_VISUAL);
                    Object footageVisualobj = i.getExtras().get(kFOOTAGE_VISUAL);
                    // Only the first matching extra is processed, in this order: a whole project,
                    // then a single image visual, then a single footage visual. An intent carrying
                    // more than one gets only the first handled.
                    if (projectObj != null && projectObj instanceof Project) {
                        processImageAndFootageVisuals((Project) projectObj);
                    } else if (imageVisualObj != null && imageVisualObj instanceof ImageVisual) {
                        processSingleImageVisual((ImageVisual) imageVisualObj);
                    } else if (footageVisualobj != null && footageVisualobj instanceof FootageVisual) {
                    	// Footage requests are refused while the footage feature is off, which
                    	// matches the check in processImageAndFootageVisuals.
                    	if (FeatureConfig.isFootage_enabled()) {
                    		processSingleFootageVisual((FootageVisual) footageVisualobj);
                    	} else {
                    		ANLog.warn("Recieved request to process footage visual when FOOTAGE_ENABLED feature was set to false.");
                    	}
                    }
                } else if (intentAction.equals(ACTION_CANCEL_IMAGE_UPLOAD)) {
                    cancelImageVisualUpload(i);
                } else if (intentAction.equals(ACTION_CANCEL_FOOTAGE_UPLOAD)) {
                    cancelFootageVisualUpload(i);
                } else if (intentAction.equals(ACTION_CANCEL_FOOTAGE_PRELOAD)) {
                    cancelFootageVisualPreload(i);
                } else if (intentAction.equals(ACTION_SYNC_ALL_PROJECTS)) {
                    syncAllProjects();
    			} else if (intentAction.equals(ACTION_SYNC_LOCAL_PROJECTS)) {
                    syncLocalProjects();
                } else if (intentAction.equals(ACTION_REQUEST_AND_POLL_FOR_PREVIEW)) {
                    Object projectObj = i.getExtras().get(kPROJECT);
                    if (projectObj != null && projectObj instanceof Project) {
                        requestAndPollForPreview((Project) projectObj);
                    } else {
                        ANLog.err("Could not request preview for project. Intent did not have valid arguments (expecting project): " + i);
                    }
                } else if (intentAction.equals(ACTION_CANCEL_ALL_PREVIEWS)) {
                    cancelActivePreviewRequests();
                }else if (intentAction.equals(ACTION_CANCEL_ALL_SYNCS)) {
                	cancelActiveSyncs();
                } else if (intentAction.equals(ACTION_PRODUCE_PROJECT)) {
                    Object projectObj = i.getExtras().get(kPROJECT);
                    Object previewObj = i.getExtras().get(kPREVIEW_URL);
                    
                    // A preview value that is present but not a String, or a missing project,
                    // drops the request without logging anything. A null preview URL is allowed.
                    if (projectObj != null && projectObj instanceof Project && (previewObj == null || previewObj instanceof String)) {
                    	if (previewObj == null) {
                    		requestProduceProject((Project) projectObj, null);
                    	} else {
                        	requestProduceProject((Project) projectObj, (String) previewObj);
                    	}
                    }
                } else if (intentAction.equals(ACTION_DATABASE_UPDATED)) {
                	stylesUpdated();
                } else if (intentAction.equals(ACTION_FETCH_COVER_IMAGES)) {
                    pullDownCoverImages(null);
                } else if (intentAction.equals(ACTION_FETCH_STYLE_COVER_IMAGES)) {
                	pullDownStyleCoverImages();
                } else if (intentAction.equals(ACTION_FETCH_CONFIGURATION)) {
                	fetchConfiguration();
                } else if (intentAction.equals(ACTION_CHECK_USER_ACCOUNT)) {
                    checkUserStatus();
                } else if (intentAction.equals(ACTION_DOWNLOAD_VIDEO)) {
                    Object vidObj = i.getExtras().get(kVIDEO_RENDER);
                    if (vidObj != null && vidObj instanceof VideoRender) {
                        // A render without a fileUrl is ignored without logging.
                        if (((VideoRender) vidObj).fileUrl != null) {
                            downloadVideoRender((VideoRender) vidObj);
                        }
                    }
                } else if (intentAction.equals(ACTION_CHECK_APP_VERSION)) {
                	checkAppVersion();
                } else if (intentAction.equals(ACTION_TRACK_EVENT)) {
                	trackEvent(i.getExtras());
                }else {
    				ANLog.warn("Unknown action specified in dispatch() of BackendManager: " + intentAction);
    			}
    		}
    	} else {
    		ANLog.warn("Intent passed to dispatch() is null.");
    	}
    }
    
	/**
	 * Each pool is created on first use and kept for the life of the service, so later calls share
	 * it, along with containsOp's view of what is already queued.
	 */
	public ControllableThreadPoolExecutor shortNetworkPool() {
		if (mShortNetworkExecutor == null) {
			// The short- and long-network pools are created with 2, and the no-network and
			// tracking pools with 1.
			mShortNetworkExecutor = new ControllableThreadPoolExecutor(2);
		}
		return mShortNetworkExecutor;
	}
	public ControllableThreadPoolExecutor trackingPool() {
		if (mTrackingExecutor == null) {
			mTrackingExecutor = new ControllableThreadPoolExecutor(1);
		}
		return mTrackingExecutor;
	}
	public ControllableThreadPoolExecutor longNetworkPool() {
		if (mLongNetworkExecutor == null) {
			mLongNetworkExecutor = new ControllableThreadPoolExecutor(2);
		}
		return mLongNetworkExecutor;
	}
	public ControllableThreadPoolExecutor noNetworkPool() {
		if (mNoNetworkExecutor == null) {
			mNoNetworkExecutor = new ControllableThreadPoolExecutor(1);
		}
		return mNoNetworkExecutor;
	}
	
	/**
	 * Queues an analytics tracking event; all other extras are sent along as its payload.
	 * @param aBundle extras holding the event code under kANALYTICS_TRACKING_EVENT
	 */
	protected void trackEvent(Bundle aBundle) {
		
		// The event code must be an AnalyticsTrackingOp.TrackingEventCodes. Any other type under
		// that key drops the whole event without logging.
		if (aBundle != null && aBundle.get(kANALYTICS_TRACKING_EVENT) != null && aBundle.get(kANALYTICS_TRACKING_EVENT) instanceof AnalyticsTrackingOp.TrackingEventCodes) {
			AnalyticsTrackingOp.TrackingEventCodes code = null;
			
			HashMap<String,Object> pairs = new HashMap<String, Object>();

			// Every other extra becomes payload. For example, {kANALYTICS_TRACKING_EVENT: code,
			// "screen": "edit"} yields the pairs {"screen": "edit"}.
			for (String key : aBundle.keySet() ) {
				Object val = aBundle.get(key);
				
				if (key.equals(kANALYTICS_TRACKING_EVENT) && val instanceof AnalyticsTrackingOp.TrackingEventCodes) {
					code = (AnalyticsTrackingOp.TrackingEventCodes)val;
					continue;
				}
				else {
					pairs.put(key, val);
				}
			}
			
			if (code != null){
				AnalyticsTrackingOp op = new AnalyticsTrackingOp(this.getApplicationContext(), code, pairs);
				trackingPool().execute(op);
			}
			
		}		
		
	}
	
	/**
	 * Starts a new thread to fetch anonymous-user access token from App Service.
	 * 
	 * This method should be called prior to any flow where we need to authenticate against the
	 * App Service, but don't necessarily have a user associated with the requests we make in this
	 * flow.
	 * */
    protected void fetchAnonymousAccessToken() {
    	FetchAnonymousAccessTokenOp op = new FetchAnonymousAccessTokenOp(mBackendMessageHandler, getApplicationContext());
    	// containsOp drops a request when an equal op is already in the pool, so repeated token
    	// requests collapse into one. The same guard is used by most of the methods below.
    	if (!shortNetworkPool().containsOp(op)) {
    		shortNetworkPool().execute(op);
    	}
    }
    
    
	/**
	* Starts a new thread to check app version.
    * This operation will determine if the client is up to date
	* */
   protected void checkAppVersion() {
   	// No duplicate check here: every ACTION_CHECK_APP_VERSION queues a new op.
   	CheckAppVersion op = new CheckAppVersion( ORMHelper.userDao.getCurrentUser(), mBackendMessageHandler, getApplicationContext());
   	shortNetworkPool().execute(op);
   }
   
   
   /**
	 * Starts a new thread to log in the user.
	 * 
	 * 
	 * @param in Intent
	 * @param in Intent should contain an extra field, mapped to the static constant String ‘email’, with a value of type String that represents the user’s email address
	 * @param in Intent should contain an extra field, mapped to the static constant String ‘password’, with a value of type String that represents the user’s password
	 * @param in Intent should contain an extra field, mapped to the static constant String ‘facebookTokenToConnectAccounts’, with a value of type String that reperesents the facebook accounts access token.
	 * */
    protected void logInUser(Intent intent) {
    	// The literals match the EMAIL, PASSWORD and FACEBOOK_TOKEN_TO_CONNECT_ACCOUNTS constants.
    	// A missing extra becomes null rather than failing here, but the intent must have an
    	// extras Bundle.
    	String userName = intent.getExtras().getString("email");
    	String password = intent.getExtras().getString("password");
    	String facebookTokenToConnectAccounts = intent.getExtras().getString("facebookTokenToConnectAccounts");
    	BasicAuthenticationCredentials credentials = new BasicAuthenticationCredentials(userName, password);
    	logInUser(credentials, facebookTokenToConnectAccounts);
    }
    
    protected void logInUser(BasicAuthenticationCredentials credentials, String facebookTokenToConnectAccounts) {
    	shortNetworkPool().execute(new LogInUserOp(getApplication().getApplicationContext(), mBackendMessageHandler,credentials,facebookTokenToConnectAccounts));
    }
    
    /**
	 * Starts a new thread to log in the user with a Facebook account
	 * 
	 * 
	 * @param in Intent
	 * @param in Intent should contain an extra field, mapped to the static constant String ‘facebookToken’, with a value of type String that represents the user’s Facebook access token
     * */
    
    protected void logInUserWithFacebook(Intent intent) {
    	// The literal matches FACEBOOK_TOKEN. A missing token is passed on as null.
    	String facebookToken = intent.getExtras().getString("facebookToken");
    	shortNetworkPool().execute(new LogInUserOp(this.getApplication().getApplicationContext(), mBackendMessageHandler,facebookToken)); 	
    }
    
    
    /**
	 * Starts a new thread to save a project remotely.
	 * 
	 * This is intended to signify to the 'Cloud' that the 'local-client' application is aware of and currently stands by its contents.
	 * 
	 * Broadcasts REPORT_PROJECT_SAVED_REMOTELY with id of project successfully sent up.
	 * kPROJECT_ID -> ID of the project saved --- found in the Intent's getExtras() Bundle.
	 * 
	 * @param p Project to save out to the 'Cloud'
	 * */
    protected void saveProjectRemotely(Project p) {
    	// p is null when the project could not be found, so check before continuing.
        if (p != null) {
            // Only the project id goes to the op, not the Project instance.
            RemotelySaveProjectOp op = new RemotelySaveProjectOp(mBackendMessageHandler, p.id, getApplicationContext());
            shortNetworkPool().execute(op);
        }
    }
    
    /**
	 * Starts a new thread to perform a check on the user.
	 * If the account has changed, the backendmanager broadcasts a REPORT_CHECK_ACCOUNT_CHANGED
	 * */
    protected void checkUserStatus()
    {
    	// The current user may be null here and is passed through unchanged. A check that is
    	// already queued is not duplicated.
    	CheckAccountStatusOp op = new CheckAccountStatusOp(ORMHelper.userDao.getCurrentUser(), mBackendMessageHandler, getApplicationContext());
    	if (!shortNetworkPool().containsOp(op)) {
    		shortNetworkPool().execute(op);
    	}
        
    }
    
    /**
     * Starts a new thread to delete a known 'Cloud' project.  Called when the local user
     * has explicitly requested that a project be deleted and we now are going to see about getting
     * things properly removed by the 'Cloud'.
     * 
     * @param pId ID of project to delete from the 'Cloud' backend
     */
    protected void deleteProjectRemotely(int pId) {
		RemotelyDeleteProjectOp op = new RemotelyDeleteProjectOp(mBackendMessageHandler,pId);
		shortNetworkPool().execute(op);

	}
    
    /**
     * Delete the currently in progress (not sync'd remotely) video.
     * We just mark the video for deletion, and rely on cleanupProjects to take care
     * of deleting all of the relevant rows.
     */
    protected void deleteVideoInProgress() {
    	User user = ORMHelper.userDao.getCurrentUser();
    	if (user != null) {
    		Project videoInProgress = ORMHelper.projectDao.queryForInProgressProjectOrNull(user);
    		if (videoInProgress != null) {
    			// Only the deletion mark is written here, synchronously on the calling thread. The
    			// row removal happens in the cleanup op queued next.
    			ORMHelper.projectDao.markProjectForDeletion(videoInProgress);
    			cleanupProjects();
    		}
    	}
    }
    
    /**
     * Starts a new thread to cleanup the local database, removing any projects that were
     * previously marked for deletion.
     */
    protected void cleanupProjects() {
    	CleanupProjectsOp op = new CleanupProjectsOp(mBackendMessageHandler, getApplicationContext());
    	// Cleanup is queued on the long-network pool, and a cleanup already queued absorbs this
    	// request.
    	if (!longNetworkPool().containsOp(op)) {
    		longNetworkPool().execute(op);
    	}
    	
    }
    
    /**
	 * Starts a new thread to log out the user.
	 * 
	 * @param in Intent
	 * */
    protected void logOutUser(Intent intent) {
    	// The current user is read at request time and may be null. Each logout request queues its
    	// own op without a duplicate check.
    	User user = ORMHelper.userDao.getCurrentUser();
    	Context context = this.getApplication().getApplicationContext();
    	shortNetworkPool().execute(new LogOutUserOp(mBackendMessageHandler,context,user));
    }
    
    /**
	 * Starts a new thread to register a user.
	 * 
	 * If the user registers successfully, logInUser will be called. 
	 *
	 * @param in intent
	 * @param in The intent should contain a key-value pair where the key maps to the
	 * string FIRST_NAME, a constant field in this class. The mapped value should be of type
	 * String and it shall be the user's first name. 
	 * @param in The intent should contain a key-value pair where the key maps to the
	 * string LAST_NAME, a constant field in this class. The mapped value should be of type
	 * String and it shall be the user's last name. 
	 * @param in The intent should contain a key-value pair where the key maps to the
	 * string EMAIL, a constant field in this class. The mapped value should be of type
	 * String and it shall be the user's email address. 
	 * @param in The intent should contain a key-value pair where the key maps to the
	 * string PASSWORD, a constant field in this class. The mapped value should be of type
	 * String and it shall be the user's password. 
	 * */
    protected void registerUser(Intent intent) {   	
    	// All four fields are read as Strings, and a missing one is passed as null. The intent
    	// must carry extras.
    	UserProfile profile = new UserProfile(intent.getExtras().getString(FIRST_NAME), intent.getExtras().getString(LAST_NAME), intent.getExtras().getString(EMAIL), intent.getExtras().getString(PASSWORD));
    	RegisterUserOp op = new RegisterUserOp(this.getApplication().getApplicationContext(), mBackendMessageHandler, profile);
    	shortNetworkPool().execute(op);
    }
  
    /**
	 * Starts a new thread to fetch content from a web page (as a string)
	 * 
	 * @param in intent
	 * @param in The intent should contain an extra field, mapped to the static constant String 'uri' , with a value of type String (represents URI)
	 * */
    protected void fetchWebPage(Intent intent) {
    	// A missing URI extra is passed to the op as null. Every request queues a new fetch
    	// without a duplicate check.
    	String uri = intent.getExtras().getString(URI);
    	longNetworkPool().execute(new FetchWebPageOp(mBackendMessageHandler,uri,getApplicationContext()));
    	
    }
    
    /**
     * Starts a new thread to sync all projects
     */
    protected void syncAllProjects() {
    	// The string argument selects the sync scope. "all_projects" and "local_projects" are
    	// separate ops, so both can be queued at once.
    	SyncProjectsOp op = new SyncProjectsOp(this.getApplicationContext(), mBackendMessageHandler,"all_projects");
    	if (!shortNetworkPool().containsOp(op)) {
    		shortNetworkPool().execute(op);
    	}
    }
    
    /**
     * Starts a new thread to sync the local projects
     */
    protected void syncLocalProjects() {
    	SyncProjectsOp op = new SyncProjectsOp(this.getApplicationContext(), mBackendMessageHandler,"local_projects");
    	if (!shortNetworkPool().containsOp(op)) {
    		shortNetworkPool().execute(op);
    	}
    }
  
    /**
     * Starts a new thread to update the style from the specified json file
     * 
     * @param in intent
     * @param in The intent should contain an extra field, mapped to the static constant String 'jsonStyles' , with a value of type String (represents the json styles)
     * */
	protected void updateStyles(Intent intent) {
	
		String jsonStyles = intent.getExtras().getString(JSON_STYLES);
		// Style and song updates run on the no-network pool. A request is dropped when an equal op
		// is already there.
		UpdateStylesOp op = new UpdateStylesOp(mBackendMessageHandler, this.getApplication().getApplicationContext(), jsonStyles);
		if (!noNetworkPool().containsOp(op)) {
			noNetworkPool().execute(op);
		}
	}
    
	/**
	 * Starts a new thread to update the songs.
	 * 
	 * @param in intent
	 */
    protected void updateSongs(Intent intent) {
    	UpdateSongsOp op = new UpdateSongsOp(mBackendMessageHandler, this.getApplication().getApplicationContext());
    	if (!noNetworkPool().containsOp(op)) {
    		noNetworkPool().execute(op);
    	}
    }
    
    /**
     * Processes every image visual of the project, and every footage visual when footage is enabled.
     * A visual without local data gets its local files loaded; a visual with local data that has not been
     * uploaded yet gets uploaded. Otherwise this is a no op.
     * Projects marked for deletion are skipped.
     * 
     * @param in P the project containing the image visuals.
     */
    protected void processImageAndFootageVisuals(Project p) {
    	// check to see if the project is in the trashcan first...
    	if (!p.isDeleting) {
	    	List<ImageVisual> imgVisuals = ORMHelper.imageVisualDao.queryForImageVisuals(p);
	        for (ImageVisual vis : imgVisuals) {
                processSingleImageVisual(vis);
	        }
	        
	        // Footage visuals are processed only while the footage feature is enabled.
	        if (FeatureConfig.isFootage_enabled()) {
	        	List<FootageVisual> footageVisuals = ORMHelper.footageVisualDao.queryForFootageVisuals(p);
		        for (FootageVisual vis : footageVisuals) {
	                processSingleFootageVisual(vis);
		        }
	        }
    	}
    }
    
    protected void cancelImageVisualUpload(Intent intent) {
    	int imageVisualId = intent.getIntExtra(kIMAGE_VISUAL_ID, -1);
    	// This op is never executed. It serves only as the lookup key for containsOp and cancelOp,
    	// so it must compare equal to the queued upload op for the same visual id. A missing extra
    	// yields id -1, which is looked up like any other id.
    	UploadImageVisualOp op = new UploadImageVisualOp(mBackendMessageHandler, this.getApplication().getApplicationContext(),imageVisualId);
        if (longNetworkPool().containsOp(op)) {
        	longNetworkPool().cancelOp(op);
        }
    }
    
    protected void processSingleImageVisual(ImageVisual vis) {
        // A visual moves through two stages on separate calls. While its local data is not loaded,
        // only the load op is queued on the no-network pool. The upload op is queued only on a
        // later call, once loading is done. The handler's load-success case only broadcasts and
        // does not queue the upload, so the upload needs another processing request.
        if (!vis.isLocalDataLoaded()) {
            LoadLocalFilesForImgVisualOp op = new LoadLocalFilesForImgVisualOp(mBackendMessageHandler, this.getApplication().getApplicationContext(),vis.id);
            if (!noNetworkPool().containsOp(op)) {
                noNetworkPool().execute(op);
            }
        } else {
            // A visual that is both loaded and already uploaded gets no op at all, so repeated
            // processing requests are harmless.
            if (!vis.isUploadedToRemote()) {
                UploadImageVisualOp op = new UploadImageVisualOp(mBackendMessageHandler, this.getApplication().getApplicationContext(),vis.id);
                if (!longNetworkPool().containsOp(op)) {
                    longNetworkPool().execute(op);
                }
            }
        }
    }
    
    protected void cancelFootageVisualUpload(Intent intent) {
    	int footageVisualId = intent.getIntExtra(kFOOTAGE_VISUAL_ID, -1);
    	// This op is only a lookup key, as in cancelImageVisualUpload. A missing
    	// kFOOTAGE_VISUAL_ID yields -1.
    	UploadFootageVisualOp op = new UploadFootageVisualOp(mBackendMessageHandler, this.getApplication().getApplicationContext(),footageVisualId);
        if (longNetworkPool().containsOp(op)) {
        	longNetworkPool().cancelOp(op);
        }
    }
    
    protected void cancelFootageVisualPreload(Intent intent) {
    	int footageVisualId = intent.getIntExtra(kFOOTAGE_VISUAL_ID, -1);
    	// This is a lookup key for the preload op queued by processSingleFootageVisual, and both
    	// use the no-network pool.
    	LoadLocalFilesForFootageVisualOp op = new LoadLocalFilesForFootageVisualOp(mBackendMessageHandler, this.getApplication().getApplicationContext(),footageVisualId);
        if (noNetworkPool().containsOp(op)) {
        	noNetworkPool().cancelOp(op);
        }
    }
    
    protected void processSingleFootageVisual(FootageVisual vis) {
    	
        if (!vis.isLocalDataLoaded()) {
            LoadLocalFilesForFootageVisualOp op = new LoadLocalFilesForFootageVisualOp(mBackendMessageHandler, this.getApplication().getApplicationContext(),vis.id);
            if (!noNetworkPool().containsOp(op)) {
                noNetworkPool().execute(op);
            }
        } else {
            if (!vis.isUploadedToRemote()) {
                UploadFootageVisualOp op = new UploadFootageVisualOp(mBackendMessageHandler, this.getApplication().getApplicationContext(),vis.id);
                if (!longNetworkPool().containsOp(op)) {
                    longNetworkPool().execute(op);
                }
            }
        }

    }
    

    /**
     * Starts a new poller thread for the specified project.  Parameters used to make a request
     * across the wire for a preview MP4 render.  A poller then checks for completion of said request.
     * 
     * @param p project who's preview is being requested
     */
    protected void requestAndPollForPreview(Project p) {
        // Cancelling first means that at most the newest preview request is left on the
        // long-network pool. Any PreviewOp still queued or running for another project is
        // cancelled too, not only one for p.
        cancelActivePreviewRequests(); // cancel pending previews so that only the latest preview request runs
    	PreviewOp previewOp = new PreviewOp(mBackendMessageHandler, this.getApplication().getApplicationContext(), p.id);
    	longNetworkPool().execute(previewOp);
    }
    
    /** 
     * single entry for canceling requestAndPollForPreview... currently cancels all
     */
    protected void cancelActivePreviewRequests() {
        // Cancels by class, so every PreviewOp on the long-network pool goes, whichever project it
        // belongs to.
        longNetworkPool().cancelOpsWithType(PreviewOp.class);
    }
    
    protected void cancelActiveSyncs() {
        // Cancels both the "all_projects" and the "local_projects" sync, because both are
        // SyncProjectsOp instances on the short-network pool.
        shortNetworkPool().cancelOpsWithType(SyncProjectsOp.class);
    }
    
    
    protected void requestProduceProject(Project p, String previewUrl) {
    	// previewUrl may be null. A produce request already in the short-network pool absorbs this
    	// one.
    	ProduceProjectOp op = new ProduceProjectOp(mBackendMessageHandler, p.id, previewUrl, true, getApplicationContext());
    	if (!shortNetworkPool().containsOp(op)) {
    		shortNetworkPool().execute(op);
    	}
    }
    

    /**
     * Starts a new thread to download a video.
     * Sends out a notification of download begin.
     * Sends out a broadcast with VideoRender completed when download is finished.
     * @param vr VideoRender object representing the video we want to download.
     */
    protected void downloadVideoRender(VideoRender vr) {
    	DownloadVideoRenderOp op = new DownloadVideoRenderOp(mBackendMessageHandler, vr.id, getApplicationContext());
    	// The start notification is posted only when this call actually queued the op. A duplicate
    	// request for a render already in the pool neither re-queues it nor re-posts the
    	// notification.
    	if (!longNetworkPool().containsOp(op)) {
        	longNetworkPool().execute(op);
        	
        	try {
				Project p = vr.getDirectedVideo().getProject();
				
				// The tag is "downloading_" plus the render id, for example "downloading_42".
				// Together with CALRATO_BACKEND_NOTIFICATION_ID, the finished and error
				// notifications for render 42 replace this one instead of adding a second entry.
				String tag = buildNotificationTagForDownload(vr.id);
				String tickerText = "Downloading \"" + p.title + "\" ...";
				String contentTitle = "Downloading \"" + p.title + "\" ...";
				String contentText = "Watch your video from Gallery when complete.";
				postStatusNotification(tag,CALRATO_BACKEND_NOTIFICATION_ID,tickerText,contentTitle,contentText);
				
        	} catch (RuntimeException e) {
        		ANLog.warn("Could not post notification for download begin ... got the following exception: " + e.getMessage());
        	}
		}
    }
    
    
    
    /**
     * Starts a new thread to fetch the cover images of the projects.
     * 
     * @param projectsToSkip currently not used
     */
    protected void pullDownCoverImages(List<Project> projectsToSkip) {
    	// The argument is ignored and null is always passed to the op, so every call fetches the
    	// same set.
    	FetchCoverImagesOp op = new FetchCoverImagesOp(mBackendMessageHandler,getApplication().getApplicationContext(),null);
    	if (!longNetworkPool().containsOp(op)) {
    		longNetworkPool().execute(op);
    	}
    }

    
    protected void fetchConfiguration() {
    	final Context appContext = getApplication().getApplicationContext();
    	final FetchConfigurationOp op = new FetchConfigurationOp(mBackendMessageHandler, appContext);
    	
    	// An equal configuration fetch already in the pool absorbs this request.
    	if(!shortNetworkPool().containsOp(op)) {
    		shortNetworkPool().execute(op);
    	}
    }
    
    protected void pullDownStyleCoverImages() {
    	FetchStyleCoverImagesOp op = new FetchStyleCoverImagesOp(mBackendMessageHandler,getApplication().getApplicationContext());
    	// Style cover images go to the long-network pool and are de-duplicated like project cover
    	// images.
    	if (!longNetworkPool().containsOp(op)) {
    		longNetworkPool().execute(op);
    	}
    }
    
    
    protected static final String DOWNLOAD_TAG = "downloading_";
    public String buildNotificationTagForDownload(int videoRenderId) {
    	// With videoRenderId 7 this returns "downloading_7". The start, success and failure
    	// notifications of one render must all use this tag to replace each other.
    	return DOWNLOAD_TAG + videoRenderId;
    }
    
    public void postStatusNotification(String tag, int id, String tickerText, String contentTitle, String contentText) {
    	postStatusNotification(tag, id, tickerText, contentTitle, contentText, null);
    }
    
    public void postStatusNotification(String tag, int id, String tickerText, String contentTitle, String contentText, Intent intentToPend) {
    	// If any text argument or the tag is null, nothing is posted and nothing is logged.
    	if (tag != null && tickerText != null && contentTitle != null && contentText != null) {
    		if (notificationManager == null) {
    			// The NotificationManager is looked up once and kept for later posts.
    			notificationManager = (NotificationManager)getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
    		}
    		
    		Notification notification = new Notification(R.drawable.calrato_small, tickerText, System.currentTimeMillis());
    		
    		// if someone already made the proper intent, don't put the default
    		Intent intent = (intentToPend == null) ? new Intent() : intentToPend;
    		// Request code 0 and flags 0 are used for every notification from this service.
    		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
    		
    		notification.setLatestEventInfo(getApplicationContext(), contentTitle, contentText, pendingIntent);
    		
    		// notify with the same tag and id replaces any notification already shown under that
    		// pair.
    		notificationManager.notify(tag, id, notification);
    	}
    }
    
    /**
     * Handles messages from the different Runnables
     */
    private final class BackendMessageHandler extends Handler {

    	public BackendMessageHandler(Looper looper) {
    		super(looper);
    	}

        @Override
        public void handleMessage(Message msg) {
            int msgIdentifier = msg.what;
            Bundle msgData = msg.getData();
            // msg.what is the ordinal of an AppServiceOpMessages constant. Every sender here
            // builds it with ordinal(), so reordering that enum is harmless within one build. A
            // value outside the enum's range throws ArrayIndexOutOfBoundsException on the next
            // line, before anything is logged or broadcast.
            SlideshowBackendUtil.AppServiceOpMessages[] opMessages = SlideshowBackendUtil.AppServiceOpMessages.values();

            ANLog.info("Intent caught: Recieved message: " +  opMessages[msgIdentifier].name());

            switch(opMessages[msgIdentifier]) {
                case FetchAnonymousTokenOpSuccess:
                {
                	Intent response = new Intent();
                	response.setAction(REPORT_ANON_ACCESS_TOKEN_SUCCESS);
                	getApplicationContext().sendBroadcast(response);
                }
                break;
                case FetchAnonymousTokenOpFailure:
                {
                	Intent response = new Intent();
                	response.setAction(REPORT_ANON_ACCESS_TOKEN_FAILURE);
                	getApplicationContext().sendBroadcast(response);
                    ANLog.info("Fetching anonymous token failed!");
                }
                break;
                case ProjectRemoteSaveSuccess:
                {
                	Intent response = new Intent();
                	response.setAction(REPORT_PROJECT_SAVED_REMOTELY);
                	response.putExtra(kPROJECT_ID,msg.arg1);
                	getApplicationContext().sendBroadcast(response);
                }
                break;
                case ProjectRemoteSaveFailure:
                {
                	Intent response = new Intent();
                	response.setAction(REPORT_PROJECT_REMOTE_SAVE_FAILED);
                	response.putExtra(kPROJECT_ID,msg.arg1);
                	getApplicationContext().sendBroadcast(response);
                }
                break;
                case CleanupDeletedProjectsFinished:
                {
                	Intent response = new Intent();
                	response.setAction(REPORT_FINISHED_CLEANUP_DELETED_PROJECTS);
                	getApplicationContext().sendBroadcast(response);
                }
                break;
                case FetchAnonymousTokenOpFailureNoInternetConnection: {
                    ANLog.info("Fetching anonymous token failed because there is no Internet connection.");
                    Intent intent = new Intent();
                    intent.setAction(REPORT_ANONYMOUS_TOKEN_NO_INTERNET_CONNECTION);
                    getApplicationContext().sendBroadcast(intent);
                } break;
                
                case FetchAnonymousTokenOpFailureServiceUnavailable: {
                	ANLog.info("Fetching anonymous token failed because app service is unavailable!");
                	Intent intent = new Intent();
                	intent.setAction(REPORT_ANONYMOUS_ACCESS_TOKEN_SERVICE_UNAVAILABLE);
                	getApplicationContext().sendBroadcast(intent);
                } break;
                case FetchAnonymousTokenOpFailureUnauthorized: {
                	// Unauthorized only logs. No broadcast is sent, so receivers of the token
                	// actions hear nothing for this outcome.
                	ANLog.info("Fetching anonymous token failed: Unauthorized!");
                } break;
                
                case UserLoginSuccess: {
                    if (Tracker.isStarted()) {
                    	Tracker.getInstance().setSubscriptionType();
                    }
                    
                    // This expects a current user to be stored by the time login success is
                    // reported, because the user is dereferenced without a null check.
                    if ((ORMHelper.userDao.getCurrentUser()).loggedInWithFacebook) {
                    	if (Tracker.isStarted()) {
                    		Tracker.getInstance().trackEvent("settings", "logged_in_facebook", "menu item or button");
                    	}
                    } else {
                    	if (Tracker.isStarted()) {
                    		Tracker.getInstance().trackEvent("settings", "logged_in_calrato", "menu item or button");
                    	}
                    }
                                         
                	// The crash reporter's user email is refreshed from the database after every
                	// successful login.
                	Crashlytics.setUserEmail(ORMHelper.userDao.getUserEmail());
                	
                    Intent intent = new Intent();
                    intent.setAction(REPORT_LOGIN_SUCCESS);
                    getApplicationContext().sendBroadcast(intent);
                } break;

                case UserLoginFailureServiceUnavailable: {
                	ANLog.info("Failed in logging in user");
                	Intent intent = new Intent();
                	intent.setAction(REPORT_LOGIN_FAILURE_SERVICE_UNAVAILABLE);
                	getApplicationContext().sendBroadcast(intent);
                } break;
                
                case UserLoginFailureNoInternetConnection: {
                	ANLog.info("Failed in logging in user because there is no Internet connection.");
                	Intent intent = new Intent();
                	intent.setAction(REPORT_LOGIN_FAILURE_NO_INTERNET_CONNECTION);
                	getApplicationContext().sendBroadcast(intent);
                } break;
                
                // An unsupported media type is reported to receivers as a plain login failure.
                case UserLoginFailure:
                case UserLoginFailureUnsupportedMediaType: {
                	ANLog.info("Failed in logging in user");
                	Intent intent = new Intent();
                	intent.setAction(REPORT_LOGIN_FAILURE);
                	getApplicationContext().sendBroadcast(intent);
                } break;
                
                case UserLoginFailureUnauthorized: {
                    ANLog.info("Login failed, probably because of wrong user name or password.");
                    Intent intent = new Intent();
                    intent.setAction(REPORT_LOGIN_FAILURE_UNAUTHORIZED);
                    getApplicationContext().sendBroadcast(intent);
                } break;
                
                case UserLoginWithFacebookFailureUnauthorized: {
                	ANLog.info("Login with Facebook failed, possibly because user removed permissions in Facebook.");
                	Intent intent = new Intent();
                	intent.setAction(REPORT_LOGIN_WITH_FACEBOOK_FAILURE_UNAUTHORIZED);
                	getApplicationContext().sendBroadcast(intent);
                } break;
                case UserLoginWithFacebookFailureUnauthorizedEmail: {
                	Intent intent = new Intent();
                	intent.setAction(REPORT_LOGIN_WITH_FACEBOOK_FAILURE_EMAIL_UNAUTHORIZED);
                	getApplicationContext().sendBroadcast(intent);
                } break;
                
                case UserLoginWithFacebookFailureBadRequest: {
                	ANLog.info("Login with Facebook failed, possibly because existing account is not connected to Facebook.");
                	Intent intent = new Intent();
                	intent.setAction(REPORT_LOGIN_WITH_FACEBOOK_FAILURE_BAD_REQUEST);
                	getApplicationContext().sendBroadcast(intent);
                } break;
                
case UserLogoutSuccess: {
                	ANLog.info("Succeeded in logging out user");
                	// This runs after logout, so the crash reporter gets whatever email the
                	// database reports once the user has logged out.
                	Crashlytics.setUserEmail(ORMHelper.userDao.getUserEmail());
                   	
                	Intent intent = new Intent();
                	intent.setAction(REPORT_LOGOUT_SUCCESS);
                	getApplicationContext().sendBroadcast(intent);
                } break;
                
     
                
                case UserLogoutFailure: {
                	ANLog.info("Failed to log out user");
                	Intent intent = new Intent();
                	intent.setAction(REPORT_LOGOUT_FAILURE);
                	getApplicationContext().sendBroadcast(intent);
                } break;
                
                case UserLogoutFailureNoInternetConnection: {
                	ANLog.info("Failed to log out user because of no Internet connection");
                	Intent intent = new Intent();
                	intent.setAction(REPORT_LOGOUT_FAILURE_NO_INTERNET_CONNECTION);
                	getApplicationContext().sendBroadcast(intent);
                } break;
                
                case UserRegistrationSuccess: {
                    ANLog.info("Succeeded in registering user!");

                    Tracker.getInstance().trackEvent("login_and_register", "registered", "menu item or button");
                    
                    // registerUser's op must put a non-null msg.obj here, because getClass() is
                    // called on it. The exact class comparison means a subclass of
                    // BasicAuthenticationCredentials would not trigger the automatic login. The
                    // login passes no Facebook token to connect.
                    if (msg.obj.getClass() == BasicAuthenticationCredentials.class) {
                    	logInUser((BasicAuthenticationCredentials)msg.obj,null);
                    }
                } break;
                
                case UserRegistrationFailure: {
                	ANLog.info("Failed in registering user!");
                	Intent intent = new Intent();
                	intent.setAction(REPORT_REGISTRATION_FAILURE);
                	// The failure message text is optional. It is copied into MESSAGE only when
                	// the op supplied a String, but msg.obj itself must not be null.
                	if (msg.obj.getClass() == String.class) {
                		intent.putExtra(MESSAGE, (String)msg.obj);
                	}
                	getApplicationContext().sendBroadcast(intent);
                } break;
                
                case UserRegistrationFailureNoInternetConnection: {
                	ANLog.info("Failed in registering user because there is no Internet connection");
                	Intent intent = new Intent();
                	intent.setAction(REPORT_REGISTRATION_FAILURE_NO_INTERNET_CONNECTION);
                	if (msg.obj.getClass() == String.class) {
                		intent.putExtra(MESSAGE, (String)msg.obj);
                	}
                	getApplicationContext().sendBroadcast(intent);
                } break;
                
                case FetchWebPageSuccess: {
                	Intent intent = new Intent();
                	intent.setAction(REPORT_FETCH_WEB_PAGE_SUCCESS);
                	// A page is attached only when obj is exactly a WebPageWithUri. The URI extra
                	// is added only when the page has one.
                	if (msg.obj.getClass() == FetchWebPageOp.WebPageWithUri.class) {
                		FetchWebPageOp.WebPageWithUri webPageWithUri = (FetchWebPageOp.WebPageWithUri)msg.obj;
                		intent.putExtra(WEB_PAGE, webPageWithUri.getWebPage());
                		URI uri = webPageWithUri.getUri();
                		if (uri != null) {
                			intent.putExtra(URI, uri.toString());
                		}
                	}
                	getApplicationContext().sendBroadcast(intent);
                	
                } break;
                
                case StylesUpdateSuccess: {
                  	stylesUpdated();
                } break;

                case StylesUpdateFailure: {
                   	Intent intent = new Intent();
                	intent.setAction(REPORT_STYLES_UPDATE_FAILURE);
                	getApplicationContext().sendBroadcast(intent);   	
                } break;
                
                case SongsUpdateFailure: {
                	Intent intent = new Intent();
                	intent.setAction(REPORT_SONGS_UPDATE_FAILURE);
                	getApplicationContext().sendBroadcast(intent);
                } break;
                case FetchWebPageFailure: {
                	Intent intent = new Intent();
                	intent.setAction(REPORT_FETCH_WEB_PAGE_FAILURE);
                	if (msg.obj.getClass() == String.class) {
                		intent.putExtra(MESSAGE, (String)msg.obj);
                	}
                	getApplicationContext().sendBroadcast(intent);
                } break;
                
                case ImageVisualLocalFilesLoadSuccess: {
                    Intent uploadImageIntent = new Intent();
                    uploadImageIntent.setAction(REPORT_LOADED_FILES_FOR_IMAGE_VISUAL);
                    uploadImageIntent.putExtra(kIMAGE_VISUAL_ID,msg.arg1);
                	getApplicationContext().sendBroadcast(uploadImageIntent);
                } break;
                
                // Image load failure only logs. No broadcast is sent, unlike the footage case
                // below, which reports REPORT_FAILED_PRELOAD_FOR_FOOTAGE_VISUAL.
                case ImageVisualLocalFilesLoadFailure: {
                    ANLog.info("Failed in loading local files for visual: " + msg.arg1);
                } break;
                case UploadImageVisualSuccess: {
                	Intent intent = new Intent();
                	intent.setAction(REPORT_FINISHED_UPLOADING_IMAGE_VISUAL);
                	intent.putExtra(kIMAGE_VISUAL_ID,msg.arg1);
                	getApplicationContext().sendBroadcast(intent);
                } break;
                // Upload failure sends no broadcast and logs nothing.
                case UploadImageVisualFailure: {
                } break;
                case UploadImageVisualProgress: {
                	Intent intent = new Intent();
                	intent.setAction(REPORT_PROGRESS_UPLOADING_IMAGE_VISUAL);
                	intent.putExtra(kIMAGE_VISUAL_ID,msg.arg1);
                	// arg1 is the visual id and arg2 the progress value. Both are forwarded
                	// unchanged.
                	intent.putExtra(kVISUAL_PROGRESS, msg.arg2);
                	getApplicationContext().sendBroadcast(intent);
                } break;
                case FootageVisualLocalFilesLoadSuccess: {
                    Intent uploadFootageIntent = new Intent();
                    uploadFootageIntent.setAction(REPORT_LOADED_FILES_FOR_FOOTAGE_VISUAL);
                    uploadFootageIntent.putExtra(kFOOTAGE_VISUAL_ID,msg.arg1);
                	getApplicationContext().sendBroadcast(uploadFootageIntent);
                } break;
                case FootageVisualLocalFilesLoadFailure: {
                    ANLog.info("Failed in loading local files for visual: " + msg.arg1);
                    Intent cancelFootageIntent = new Intent();
                    cancelFootageIntent.setAction(REPORT_FAILED_PRELOAD_FOR_FOOTAGE_VISUAL);
                    cancelFootageIntent.putExtra(kFOOTAGE_VISUAL_ID, msg.arg1);
                	getApplicationContext().sendBroadcast(cancelFootageIntent);
                } break;
                case UploadFootageVisualSuccess: {
                	Intent intent = new Intent();
                	intent.setAction(REPORT_FINISHED_UPLOADING_FOOTAGE_VISUAL);
                	intent.putExtra(kFOOTAGE_VISUAL_ID,msg.arg1);
                	getApplicationContext().sendBroadcast(intent);
                } break;
                case UploadFootageVisualProgress: {
                	Intent intent = new Intent();
                	intent.setAction(REPORT_PROGRESS_UPLOADING_FOOTAGE_VISUAL);
                	intent.putExtra(kFOOTAGE_VISUAL_ID,msg.arg1);
                	intent.putExtra(kVISUAL_PROGRESS, msg.arg2);
                	getApplicationContext().sendBroadcast(intent);
                } break;
                // Footage upload failure sends no broadcast and logs nothing.
                case UploadFootageVisualFailure: {
                } break;
                case DownloadVideoRenderSucceeded: {
                	Intent intent = new Intent();
                	intent.setAction(REPORT_VIDEO_RENDER_DOWNLOADED);
                	intent.putExtra(kVIDEORENDER_ID, msg.arg1); // render id
                	// For this message, arg1 holds the render id and obj holds the content Uri of
                	// the downloaded file.
                	intent.putExtra(kVIDEORENDER_URI, (Uri)msg.obj); // URI (for success)
                	getApplicationContext().sendBroadcast(intent);
                	
                	try {
            			// The broadcast above is sent even when the render row cannot be loaded.
            			// Only the notification depends on this lookup.
            			VideoRender vr = ORMHelper.videoRenderDao.queryForId(msg.arg1);
						if (vr != null) {
							Project p = vr.getDirectedVideo().getProject();

							String tag = buildNotificationTagForDownload(vr.id);
							String tickerText = "Finished Downloading \"" + p.title + "\"";
							String contentTitle = "Downloaded \"" + p.title + "\"";
							String contentText = "Your video can be watched from Gallery";

							// Tapping the finished notification opens the downloaded Uri with
							// ACTION_VIEW, so the Uri and the MIME type must both be usable by a
							// video player.
							Intent intentToPend = new Intent(Intent.ACTION_VIEW);
							intentToPend.setDataAndType((Uri)msg.obj,VideoSlideshowUtils.getMimeTypeForVideoPlayback(getBaseContext()));

							postStatusNotification(tag,CALRATO_BACKEND_NOTIFICATION_ID,tickerText,contentTitle,contentText,intentToPend);
						}
						
            		} catch (RuntimeException e) {
                		ANLog.warn("Could not post notification for download begin ... got the following exception: " + e.getMessage());
            		} catch (SQLException e) {
                		ANLog.warn("Could not post notification for download begin ... got the following exception: " + e.getMessage());
					}
                	
                	
                } break;
                case DownloadVideoRenderFailed: {
                	Intent intent = new Intent();
                	intent.setAction(REPORT_VIDEO_RENDER_DOWNLOAD_FAILED);
                	intent.putExtra(kVIDEORENDER_ID, msg.arg1); // render id
                	// arg2 carries the failure type and is forwarded unchanged under
                	// kVIDEO_DOWNLOAD_ERROR.
                	intent.putExtra(kVIDEO_DOWNLOAD_ERROR, msg.arg2); // failure type
                	getApplicationContext().sendBroadcast(intent);
                	
                	try {
            			VideoRender vr = ORMHelper.videoRenderDao.queryForId(msg.arg1);
						if (vr != null) {
							Project p = vr.getDirectedVideo().getProject();

							String tag = buildNotificationTagForDownload(vr.id);
							String tickerText = "Error Downloading \"" + p.title + "\"" ;
							String contentTitle = "Error Downloading \"" + p.title + "\"" ;
							String contentText = "Try again or contact us for help.";
							
							postStatusNotification(tag,CALRATO_BACKEND_NOTIFICATION_ID,tickerText,contentTitle,contentText);
						}
						
            		} catch (RuntimeException e) {
                		ANLog.warn("Could not post notification for download begin ... got the following exception: " + e.getMessage());
            		} catch (SQLException e) {
                		ANLog.warn("Could not post notification for download begin ... got the following exception: " + e.getMessage());
					}
                } break;
                case FetchRemoteProjectsSuccess: {
                        Intent intent = new Intent();
                        intent.setAction(REPORT_FETCH_REMOTE_PROJECTS_SUCCESS);
                        // arg1 == 1 means the sync changed something. Any other value, including
                        // 0, is reported as false.
                        intent.putExtra(DID_CHANGE_ANYTHING, msg.arg1 == 1 ? true : false);
                        getApplicationContext().sendBroadcast(intent);
                        
                        // A successful remote fetch always chains a cover-image fetch. The
                        // containsOp guard in pullDownCoverImages keeps this from stacking behind
                        // one that is already queued.
                        pullDownCoverImages(null);
                    
                } break;
                case FetchRemoteProjectsFailure: {
                    Intent intent = new Intent();
                    intent.setAction(REPORT_FETCH_REMOTE_PROJECTS_FAILURE);
                    getApplicationContext().sendBroadcast(intent);
                } break;
                case PreviewProjectSucceeded: {
                	Intent intent = new Intent();
                	intent.setAction(REPORT_PREVIEW_SUCCEEDED);
                    intent.putExtra(kPROJECT_ID, msg.arg1);
                    // For previews, arg2 is the render id. For produce results below it is the job
                    // id, under a different key.
                    intent.putExtra(kVIDEORENDER_ID, msg.arg2);
                    getApplicationContext().sendBroadcast(intent);
                } break;
                case PreviewProjectFailed: {
                	Intent intent = new Intent();
                	intent.setAction(REPORT_PREVIEW_FAILED);
                	intent.putExtra(kPROJECT_ID, msg.arg1);
                	getApplicationContext().sendBroadcast(intent);
                } break;
            	case ProduceProjectSucceeded: {
                	Intent intent = new Intent();
                	intent.setAction(REPORT_PRODUCE_SUCCEEDED);
                    intent.putExtra(kPROJECT_ID, msg.arg1);
                    intent.putExtra(kJOB_ID, msg.arg2);
                    getApplicationContext().sendBroadcast(intent);
                } break;
                case ProduceProjectFailed: {
                	Intent intent = new Intent();
                	intent.setAction(REPORT_PRODUCE_FAILED);
                	intent.putExtra(kPROJECT_ID, msg.arg1);
                	getApplicationContext().sendBroadcast(intent);
                } break;	    
            	case FetchCoverImagesSucceeded: {
            		Intent intent = new Intent();
                	intent.setAction(REPORT_FETCH_COVER_IMAGES_SUCCESS);
                	intent.putExtra(NUMBER_COVER_IMAGES_FETCHED, msg.arg1);
                	getApplicationContext().sendBroadcast(intent);
            	} break;
                case FetchCoverImagesFailed: {
                    ANLog.warn("Could not fetch cover images ... received error message from handler in BackendManager.");
                } break;	    
                case FetchStyleCoverImagesSucceeded: {
            		Intent intent = new Intent();
                	intent.setAction(REPORT_FETCH_STYLE_COVER_IMAGES_SUCCESS);
                	intent.putExtra(NUMBER_COVER_IMAGES_FETCHED, msg.arg1);
                	getApplicationContext().sendBroadcast(intent);
            	} break;
                case FetchStyleCoverImagesFailed: {
                    ANLog.warn("Could not fetch style cover images ... received error message from handler in BackendManager.");
                } break;	
            	case FetchConfigurationSucceeded: {
                	Intent intent = new Intent();
                	intent.setAction(REPORT_FETCH_CONFIGURATION_SUCCESS);
                	getApplicationContext().sendBroadcast(intent);
                } break;
                case FetchConfigurationFailed: {
                	Intent intent = new Intent();
                	intent.setAction(REPORT_FETCH_CONFIGURATION_FAILURE);
                	getApplicationContext().sendBroadcast(intent);
                } break;
            	case SyncLocalProjectsCompleted: {
                        Intent intent = new Intent();
                        intent.setAction(REPORT_FETCH_LOCAL_PROJECTS_COMPLETED);
                        // This uses the same arg1 == 1 convention as the remote fetch result.
                        intent.putExtra(DID_CHANGE_ANYTHING, msg.arg1 == 1 ? true : false);
                        getApplicationContext().sendBroadcast(intent);
                        
                    
                } break;
                case CheckAccountStatusFailed:
                {
                	ANLog.warn("AccountStatus Check Failed");
                } break;
                case CheckAccountStatusSuccessAccountChanged:
                {
                	ANLog.info("AccountStatus Check Succeeded - Detected account change");
                    Intent intent = new Intent();
                    intent.setAction(REPORT_CHECK_ACCOUNT_CHANGED);
                    getApplicationContext().sendBroadcast(intent);
                } break;
                case CheckAccountStatusSuccessNoChange:
                {
                	ANLog.info("AccountStatus Check Succeeded - No Change");
                } break;
                case ProjectRemoteDeleteSuccess: {
                	Intent intent = new Intent();
                    intent.setAction(REPORT_PROJECT_DELETION_SUCCESS);
                    getApplicationContext().sendBroadcast(intent);
                } break;
                case ProjectRemoteDeleteFailure: {
                	Intent intent = new Intent();
                    intent.setAction(REPORT_PROJECT_DELETION_FAILURE);
                    getApplicationContext().sendBroadcast(intent);
                } break;
                case CheckAppVersionSucceededCurrent:
                {   	
                	Intent intent = new Intent();
                	intent.setAction(REPORT_CHECK_APP_VERSION_OKAY);           	
                	getApplicationContext().sendBroadcast(intent); 
                }
                break;
                case CheckAppVersionSucceededDeprecated: {
                	// The upgrade URL arrives in the message's data Bundle under this key. It is
                	// forwarded under REPORT_CHECK_APP_VERSION_URL_KEY only when present, so
                	// receivers must handle its absence.
                	String upgUrl = msgData.getString("com.calrato.android.videoslideshow.CHECK_APP_VERSION_RETURN_KEY");
                	
                	Intent intent = new Intent();
                	intent.setAction(REPORT_CHECK_APP_VERSION_DEPRECATED);
                	if (upgUrl != null) {
                		intent.putExtra(REPORT_CHECK_APP_VERSION_URL_KEY, upgUrl);
                	}
                	getApplicationContext().sendBroadcast(intent); 
                } break;
                case CheckAppVersionSucceededOutdated:
                {
                	String upgUrl = msgData.getString("com.calrato.android.videoslideshow.CHECK_APP_VERSION_RETURN_KEY");
                	
                	Intent intent = new Intent();
                	intent.setAction(REPORT_CHECK_APP_VERSION_OUTDATED);
                	if (upgUrl != null) {
                		intent.putExtra(REPORT_CHECK_APP_VERSION_URL_KEY, upgUrl);
                	}
                	getApplicationContext().sendBroadcast(intent);   	
                }
                break;
                case CheckAppVersionSucceededOutdatedNotified:
                {
                	String upgUrl = msgData.getString("com.calrato.android.videoslideshow.CHECK_APP_VERSION_RETURN_KEY");
                	
                	Intent intent = new Intent();
                	intent.setAction(REPORT_CHECK_APP_VERSION_OUTDATED_NOTIFIED);
                	if (upgUrl != null) {
                		intent.putExtra(REPORT_CHECK_APP_VERSION_URL_KEY, upgUrl);
                	}
                	getApplicationContext().sendBroadcast(intent);   		
                }
                break;
                case CheckAppVersionFailed:
                {
                	Intent intent = new Intent();
                	intent.setAction(REPORT_CHECK_APP_VERSION_ERROR);
                	getApplicationContext().sendBroadcast(intent);  	
                }
                break;
                default: {
                	ANLog.warn("Got an unknown message identifier: " + msgIdentifier);
                } break;
            }

        }
    }
}
