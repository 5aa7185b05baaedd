/*
 * Shows the current user's projects, read from local ORM storage, in a pull-to-refresh list, and
 * offers the actions for each video. Requests to sync, log out, check the account, update styles
 * and track events go as Intents to the BackendManager service. Results come back as broadcasts to
 * VideoListEventsReceiver, which re-reads the local list and calls setVideoListState to choose
 * between the list, a loading view and a no-videos view. Two static fields carry playback state
 * across the external player, so onResume can report the end of playback. SharedPreferences hold
 * the rating prompt and deprecation state.
 */
package com.calrato.android.videoslideshow.videolist;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.WrapperListAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.NetworkUtils;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.calrato.android.slideshowbackend.SlideshowBackendUtil;
import com.calrato.android.slideshowbackend.model.Project;
import com.calrato.android.slideshowbackend.model.User;
import com.calrato.android.slideshowbackend.model.VideoRender;
import com.calrato.android.util.TimedProgressDialog;
import com.calrato.android.videoslideshow.AppConstants;
import com.calrato.android.videoslideshow.BackendManager;
import com.calrato.android.videoslideshow.EnvironmentConfig;
import com.calrato.android.videoslideshow.R;
import com.calrato.android.videoslideshow.VideoSlideshowApplication;
import com.calrato.android.videoslideshow.VideoSlideshowUtils;
import com.calrato.android.videoslideshow.activities.LogInOrSignUpActivity;
import com.calrato.android.videoslideshow.activities.SettingsActivity;
import com.calrato.android.videoslideshow.activities.WorkspaceActivity;
import com.calrato.android.videoslideshow.analytics.AnalyticsTrackingOp;
import com.calrato.android.videoslideshow.analytics.Tracker;
import com.calrato.android.videoslideshow.billing.UpgradeAccountActivity;
import com.calrato.android.videoslideshow.dialogs.Alert;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Activity that displays the list of videos, remote and local, along with the actions available for a video.
 * 
 */
@SuppressLint("ParserError")
public class VideoSlideshowActivity extends SherlockActivity
{	
    /**
     * Dialog ids that onCreateDialog maps to the warning dialog built by createDialog; any other
     * id yields no dialog.
     */
    private static final int DIALOG_CANNOT_CONNECT_ID = 1;
    private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
	protected static final int REFRESH_PROJECTS_INTEVAL = 30000;
	/**
	 * Broadcast action the receiver handles by re-reading local projects and starting a server
	 * sync, unless a post-login refresh is still running.
	 */
	public static final String REFRESH_VIDEO_LIST_ACTION = "com.calrato.android.action.refreshVideoList";
	private static final int PLAY_VIDEO_INTENT_CODE = 7529;
	
	/**
	 * Preference keys in the private preferences file read by checkForRatingPrompt; this activity
	 * only writes the two RATE_DO_NOT_PROMPT keys.
	 */
	public static final String RATE_CURRENT_SHARE_COUNT_KEY = "shareCount";
	public static final String RATE_CURRENT_RENDER_COUNT_KEY = "renderCount";
	public static final String RATE_DO_NOT_PROMPT_UNTIL_DATE_KEY = "doNotShowDate"; 
	public static final String RATE_DO_NOT_PROMPT_LAST_RENDER_COUNT = "lastRenderCount"; 
	
	/**
	 * Gap before a deferred rating prompt may show again: a "Later" tap at time T stores T +
	 * 604800000 ms, which is seven days.
	 */
	public static final long RATE_WAIT_PERIOD_BETWEEN_PROMPTS_MS = Long.valueOf("604800000");
	
	// Last played video render and the time its playback started, used to track the end of playback
	public static int lastPlayedWaitingForEndProjectId = -1;
	/**
	 * Both are -1 when no playback is pending, are set together in playVideoFromList and are
	 * cleared together in trackEndOfPlayback. Being static, they keep their values if this
	 * activity is recreated while the player runs.
	 */
	public static long videoPlayerStartedTimeMs = -1;
	
    /**
     * Set only by logOut; it stays null until a logout starts, which is why dismissProgressDialog
     * checks it.
     */
    private TimedProgressDialog progressDialog;
    
    protected Handler syncHandler = new Handler();

    /**
     * Adapter owning the video tiles and their thumbnail cache; its data comes from the provider
     * built in onCreate.
     */
    public VideoTileAdapter videosAdapter;
    
    public PullToRefreshListView videoList;
    /**
     * Created in onCreate, registered right after the list is set up and unregistered in
     * onDestroy.
     */
    private VideoListEventsReceiver videoListEventsReceiver;

    /**
     * Built by addListeners during onCreate and handed to the log-out confirmation in
     * onClickLogOut, so they exist before the menu can be used.
     */
    public DialogInterface.OnClickListener logOutListener;
    public DialogInterface.OnClickListener cancelListener;
    
    /**
     * True from a login broadcast until the first fetch result arrives. While set, it keeps the
     * loading view up for an empty list and makes the receiver ignore REFRESH_VIDEO_LIST_ACTION.
     */
    protected boolean refreshingAfterLogin = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with the Tracker stop call in onDestroy.
        Tracker.getInstance().start(this);
        
	// Must come before any findViewById call below, or the lookups return null.
	setContentView(R.layout.main);
	
        ActionBar aBar = getSupportActionBar();
        
        aBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
        aBar.setIcon(getResources().getDrawable(R.drawable.home_image_clear));
        aBar.setHomeButtonEnabled(false);
        aBar.setTitle(R.string.video_list_title);
        
	// Log out dialog actions
        addListeners();

	// Created here but registered only near the end of onCreate, once the list and adapter it
	// refreshes exist.
	videoListEventsReceiver = new VideoListEventsReceiver();
	
	videoList = (PullToRefreshListView) this.findViewById(R.id.video_list_view);
	videoList.setBackgroundColor(Color.TRANSPARENT);
	
	// Hides the library's pull indicator; the refresh header still works.
	videoList.setShowIndicator(false);

	// A manual pull starts a server sync and shows the spinner; the sync result reaches the
	// receiver, which ends the refresh.
	videoList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
		public void onRefresh(PullToRefreshBase refreshView) {
			refetchAndUpdateProjects(true);
                        
                        // Manage the View state
                        setVideoListState();
		}
	});

	// Lets the list release tile resources as rows are recycled.
	videoList.getRefreshableView().setRecyclerListener(new VideoListRecyclerListener());
	
	videosAdapter = new VideoTileAdapter(this
									   , R.layout.video_list_tile
									   , new VideoTileAdapter.VideoTileDataProvider()
									   {
												// Queried again on every call: projects in any of
												// the four statuses, from any of the three source
												// platforms, belonging to the current user.
												public List<?> getDataItems()
												{
													// Fetch the current user's projects from local storage
													List<Project> projects = ORMHelper.projectDao.queryForProjects(Arrays.asList(new String[] { "completed", "finalized", "in progress", "failed" }),
														Arrays.asList(new String[] { "web", "android", "iphone" }),
														ORMHelper.userDao.getCurrentUser());
													return projects;
												}
									   }
									   );
	
	// Attaching the adapter also runs refreshList, which needs videoList set, so this must follow
	// the findViewById above.
	changeCurrentVideoListAdapter(videosAdapter);

	// Background sync without the spinner; the list updates when the fetch broadcast arrives.
	refetchAndUpdateProjects(false);
	
        // Manage the View State
	setVideoListState();
	
	// Style update code
	updateStyles();
	
	// Only senders holding the app's broadcast permission reach the receiver, and with no Handler
	// given, onReceive runs on the main thread.
	getBaseContext().registerReceiver(videoListEventsReceiver
								, videoListEventsReceiver.getIntentFilter(), VideoSlideshowApplication.BROADCAST_PERMISSION, null);

	// Asks the service to compare the account with the server; a change comes back as
	// REPORT_CHECK_ACCOUNT_CHANGED.
	this.checkAccountTypeStatus();
	
	// Check if we need to prompt for a rating
	this.checkForRatingPrompt();
	// Global flag other code can read to know that this list has been built at least once.
	VideoSlideshowApplication.videoListHasLoaded = true;
}
    
    
	@Override
	public void onDestroy() {
		// Guards against unregistering a receiver that was never created.
		if( this.videoListEventsReceiver != null ) {
			this.getBaseContext().unregisterReceiver(this.videoListEventsReceiver);
		}
		Tracker.getInstance().stop();
		super.onDestroy();
	}
	
	@Override
	public void onStop() {
		
		// Emptying the thumbnail cache on every stop frees its memory while the list is hidden;
		// tiles reload their images on return.
		if (this.videosAdapter != null && this.videosAdapter.getImageCache() != null ) {

			// make absolutely sure we clear up the thumbnail cache
			this.videosAdapter.getImageCache().evictAll();
		}
		
		// Keeps a logout dialog from staying attached to a stopped activity.
		dismissProgressDialog();
		
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Re-reads local storage each time the activity becomes visible, so changes made elsewhere
		// appear.
		this.refreshList();
	}
	
	@Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Reattaching the adapter after the workspace returns runs refreshList, so a newly created
		// project shows up.
		if( requestCode == AppConstants.WORKSPACE_INTENT_ID
			&& this.videosAdapter != null ) {
				
			// Reattach the adapter so the list gets refreshed
        		changeCurrentVideoListAdapter(this.videosAdapter);
		}
	}

	/**
	 * Reports END_VIDEO_PLAYBACK for the render recorded by playVideoFromList. The id is copied
	 * and both statics reset before sending, so a later onResume cannot report the same playback
	 * twice.
	 */
	protected void trackEndOfPlayback() {
		
		// Reset the global tracker of the last played video and the timestamp,
		// then report the end of playback
		int toTrackVideoRenderId = lastPlayedWaitingForEndProjectId;
		lastPlayedWaitingForEndProjectId = -1;
		videoPlayerStartedTimeMs = -1;
		// The BackendManager action and extras together name the event and the render it belongs
		// to.
		Intent intent = new Intent(this.getApplicationContext(), com.calrato.android.videoslideshow.BackendManager.class);
		intent.setAction("com.calrato.android.videoslideshow.BackendManager.ACTION_TRACK_EVENT");
                intent.putExtra("kANALYTICS_TRACKING_EVENT", AnalyticsTrackingOp.TrackingEventCodes.END_VIDEO_PLAYBACK);
		intent.putExtra("kVIDEORENDER_ID", toTrackVideoRenderId);
		this.getApplicationContext().startService(intent);
	}
	
	@Override
	protected void onRestart() {
		
		super.onRestart();
		
		// Decide whether to display the rating prompt
		this.checkForRatingPrompt();
		// Check the account type against the server
		this.checkAccountTypeStatus();
				
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Window window = getWindow();
		// Asks for a 32-bit window surface.
		window.setFormat(PixelFormat.RGBA_8888);
	}
	
	public void playVideoFromList(Project project)
	{
		// Playback streams the render's remote fileUrl, so without a network only an alert is
		// shown.
		boolean networkIsAvailable = SlideshowBackendUtil.isNetworkAvailable(this.getBaseContext());
		if (networkIsAvailable) {
			// Picks the render to play; when none exists or it has no fileUrl, the error is logged
			// and nothing starts.
			VideoRender bestVidRender = ORMHelper.videoRenderDao.queryForBestFinalVideoRender(project);
			
			if ( bestVidRender != null && bestVidRender.fileUrl != null )
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(bestVidRender.fileUrl)
									, VideoSlideshowUtils.getMimeTypeForVideoPlayback(getBaseContext()));

				// Recorded before the player starts, so they are already set when onResume runs on
				// return and decides whether to report the end of playback.
				lastPlayedWaitingForEndProjectId = bestVidRender.id;
				videoPlayerStartedTimeMs = (new Date()).getTime();
				startActivity(intent);
				
				// Reports START_VIDEO_PLAYBACK for the same render id that will later be used for
				// the end event.
				Intent playIntent = new Intent(this.getApplicationContext(), BackendManager.class);
				playIntent.setAction("com.calrato.android.videoslideshow.BackendManager.ACTION_TRACK_EVENT");
				playIntent.putExtra("kANALYTICS_TRACKING_EVENT", AnalyticsTrackingOp.TrackingEventCodes.START_VIDEO_PLAYBACK);
				playIntent.putExtra("kVIDEORENDER_ID", bestVidRender.id);
				this.getApplicationContext().startService(playIntent);
			}
			else
			{
				String error = "Cannot play video for project " + project + "\n" +
					"The best video render doesn't seem to be amenable to playing videos: " + bestVidRender;
				ANLog.err(error);
			}
		} else {
			// Shown on the base context rather than this activity.
			Alert.alert(this.getBaseContext()
					, "No Internet Connection"
					, "You need an Internet connection to play, share, delete or download videos");
		}
	}
	
	
	/**
	 * Call the backend to check account status against the server 
	 */
	public void checkAccountTypeStatus(){
		
		// Fire-and-forget request; the answer only arrives as a broadcast to the receiver.
		Intent intent = new Intent(this, com.calrato.android.videoslideshow.BackendManager.class);
		intent.setAction("com.calrato.android.videoslideshow.BackendManager.ACTION_CHECK_USER_ACCOUNT");
		this.startService(intent);

	}
	
	
	public void checkForRatingPrompt()
	{
		// UI test builds never show the rating dialog, so tests are not blocked by it.
		if( EnvironmentConfig.IS_UI_TEST
				) {
			return;
		}

		final SharedPreferences prefs = getSharedPreferences("com.calrato.android", MODE_PRIVATE);

		final SharedPreferences.Editor editor = prefs.edit();
		
		// Defaults on a fresh install: renderCount 0, lastRenderCountPrompted 1, date -1. The date
		// check passes, but 0 >= 2 fails, so the first prompt needs two renders.
		final int renderCount = prefs.getInt(RATE_CURRENT_RENDER_COUNT_KEY, 0);
		final int lastRenderCountPrompted = prefs.getInt(RATE_DO_NOT_PROMPT_LAST_RENDER_COUNT, 1);
		final long doNotShowBeforeDateMS= prefs.getLong(RATE_DO_NOT_PROMPT_UNTIL_DATE_KEY, -1);
		
		final Date currentDate = new Date();
		
		// A stored Long.MAX_VALUE is never less than or equal to the current time, so "Sure!" and
		// "Never" turn the prompt off for good.
		if( doNotShowBeforeDateMS <= currentDate.getTime() ) {
			
			// Get the counter
			final int shareCount = prefs.getInt(RATE_CURRENT_SHARE_COUNT_KEY, 0);

			// Check if the render count is at least 1 more than the last we prompted for
			if( renderCount >= lastRenderCountPrompted + 1 ) {
				
				// Not cancelable, so the only ways out are the three buttons, each of which writes
				// the preference state.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Rate Us!")
					.setMessage("If you've enjoyed our app, rate us on Google Play!")
					.setCancelable(false)
					.setPositiveButton("Sure!", 
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									// Do not prompt another time
									editor.putLong(RATE_DO_NOT_PROMPT_UNTIL_DATE_KEY, Long.MAX_VALUE);
									editor.commit();
									startActivity(
										      new Intent(Intent.ACTION_VIEW,
										      Uri.parse("market://details?id=" + getPackageName())));
									dialog.dismiss();
								}
							})
					.setNeutralButton("Later", new DialogInterface.OnClickListener() {
						// If you tap later, prompt again after the wait period
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Stores the current render count, so the next prompt needs one more
							// render and the wait period. Example: "Later" at 5 renders means a
							// prompt again at 6 or more renders, seven days later.
							editor.putInt(RATE_DO_NOT_PROMPT_LAST_RENDER_COUNT, renderCount);
							editor.putLong(RATE_DO_NOT_PROMPT_UNTIL_DATE_KEY, currentDate.getTime() + RATE_WAIT_PERIOD_BETWEEN_PROMPTS_MS); 
							editor.commit();
							dialog.dismiss();
						}
					})
					.setNegativeButton("Never", new DialogInterface.OnClickListener() {
						// If you tap Never, stop prompting
						@Override
						public void onClick(DialogInterface dialog, int id) {
							editor.putLong(RATE_DO_NOT_PROMPT_UNTIL_DATE_KEY, Long.MAX_VALUE);
							editor.commit();
							dialog.dismiss();
						}
					});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}
	
	
	public void addListeners() {
        // Confirm action for log-out: with no network it only alerts. Otherwise it tracks the
        // click, asks the service to drop the in-progress video, then starts the logout.
        this.logOutListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                
                boolean isConnected = NetworkUtils.networkIsAvailable(VideoSlideshowActivity.this);
                if (!isConnected) {
                    Alert.alert(VideoSlideshowActivity.this, "Unable to Log Out", "Please check your Internet connection.");
                } else {
                	
		    Tracker.getInstance().trackEvent("videos", "logout_clicked", "menu item");

                    // stop any pending createProject work in the ap service
                    Intent deleteVideoInProgressIntent = new Intent(VideoSlideshowActivity.this.getApplicationContext(), BackendManager.class);
                    // Sent before the logout request, so the service gets the deletion first.
                    deleteVideoInProgressIntent.setAction("com.calrato.android.videoslideshow.BackendManager.ACTION_DELETE_VIDEO_IN_PROGRESS");
                    VideoSlideshowActivity.this.getApplicationContext().startService(deleteVideoInProgressIntent);

                    logOut();
                }
                
            }
        };
        
        // Cancel only logs; no state changes.
        this.cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ANLog.info("User canceled logging out.");
            }
        };
    }
	
    
    public void updateStyles()
    {
    	// Asks BackendManager to update styles through the billing style action.
    	Intent intent = new Intent(this, com.calrato.android.videoslideshow.BackendManager.class);
		String jsonStyles = null;

		intent.putExtra("jsonStyles", jsonStyles);
		intent.setAction("com.calrato.android.videoslideshow.billing.ACTION_UPDATE_STYLES");
		this.startService(intent);    	
    }
    
    /**
     * Re-reads data through whichever VideoTileAdapter is attached. It does nothing until an
     * adapter is set, and it also ends any pull-to-refresh spinner and updates the empty, loading
     * and list views.
     */
    protected void refreshList() {
    	if ( this.videoList != null && this.videoList.getRefreshableView().getAdapter() != null ) {
        	
    		VideoTileAdapter adapterToModify = null;
    		// The list may report the adapter directly or inside a WrapperListAdapter; both cases
    		// lead to the same VideoTileAdapter.
    		if (this.videoList.getRefreshableView().getAdapter() instanceof VideoTileAdapter) {
    			adapterToModify = (VideoTileAdapter) this.videoList.getRefreshableView().getAdapter();
    		} else if ( this.videoList.getRefreshableView().getAdapter() instanceof WrapperListAdapter
    					&& ((WrapperListAdapter) this.videoList.getRefreshableView().getAdapter()).getWrappedAdapter() instanceof VideoTileAdapter) {
    			adapterToModify = (VideoTileAdapter) ((WrapperListAdapter) this.videoList.getRefreshableView().getAdapter()).getWrappedAdapter();
    		}
    		
    		if ( adapterToModify != null ) {
    			// refresh reloads the adapter's data, and the notify call makes the list redraw
    			// its rows.
    			adapterToModify.refresh();
    			adapterToModify.notifyDataSetChanged();
    		}
    		
    		// Called even when no VideoTileAdapter was found, so a spinner never stays stuck.
    		this.videoList.onRefreshComplete();
    		
    		// Manage the View state
    		setVideoListState();
    	}
	}
    
    /**
     * Swapping the adapter and then refreshing keeps the view state consistent with the new data.
     */
    protected void changeCurrentVideoListAdapter(VideoTileAdapter newCurrentAdapter) {
    	this.videoList.getRefreshableView().setAdapter(newCurrentAdapter);
    	
    	this.refreshList();
 
	}
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clear out old options, otherwise we can end up with
        // duplicates of the same option.
        menu.clear();

	// Inflate menu from xml
        MenuInflater inflater = getSupportMenuInflater();

	// Add menu items based on the current user's state
        if (ORMHelper.userDao.userIsLoggedIn()) {
            // Chosen again on each prepare, so after login or logout invalidateOptionsMenu
            // switches between the two menus.
            inflater.inflate(R.menu.home_video_list_menu_logged_in, menu);
        } else {
            inflater.inflate(R.menu.home_video_list_menu_anonymous, menu);
        }
            
    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch(item.getItemId()) {
    		// REORDER_TO_FRONT brings an existing workspace forward instead of stacking a new one,
    		// and the request code makes onActivityResult reattach the adapter.
    		case R.id.home_video_list_create_video_menu_item:
			Intent intent = new Intent();
			intent.setClass(this, WorkspaceActivity.class);
			Bundle bundleExtra = new Bundle();
			bundleExtra.putBoolean("com.calrato.android.should_auto_continue_key", false);
			intent.putExtras(bundleExtra);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			this.startActivityForResult(intent, AppConstants.WORKSPACE_INTENT_ID);
                    	break;
		case R.id.home_video_list_log_in_menu_item:
			intent = new Intent();
			intent.setClass(this, LogInOrSignUpActivity.class);
			// InitialTab tells LogInOrSignUpActivity which tab to open on; sign-up passes the
			// other view id.
			intent.putExtra("InitialTab", R.id.log_in_view);  
			startActivity(intent);
		    break;
		case R.id.home_video_list_sign_up_menu_item:
			intent = new Intent();
			intent.setClass(this, LogInOrSignUpActivity.class);
			intent.putExtra("InitialTab", R.id.sign_up_view);  
			startActivity(intent);
		    break;
                case R.id.home_video_list_settings_menu_item:
                    intent = new Intent();
                    intent.setClass(this, SettingsActivity.class);
                    startActivity(intent);
                    break;
                // Only asks for confirmation; logging out happens in logOutListener.
                case R.id.home_video_list_log_out_menu_item:
                    onClickLogOut();
                    break;

    		// Unmatched ids, such as the home item handled by the superclass, are logged and still
    		// passed on below.
    		default:
                    ANLog.warn("Unknown Selection on Home Screen Video List Menu: " + item.getTitle());
    	}
    	
    	// Always defers to the superclass, so the handled items still return its result.
    	return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
	super.onConfigurationChanged(newConfig);
    }

    /**
     * Turns BackendManager and download broadcasts into list refreshes, dialogs and view state
     * changes; each action is handled in its own branch.
     */
    protected class VideoListEventsReceiver  extends BroadcastReceiver
    {
    	
		/**
		 * Lists every action onReceive handles; an action missing here never reaches the receiver.
		 */
		public IntentFilter getIntentFilter()
		{
			IntentFilter intentFilter = new IntentFilter("com.calrato.android.videoslideshow.BackendManager.REPORT_LOGOUT_SUCCESS");
			intentFilter.addAction("com.calrato.android.videoslideshow.BackendManager.REPORT_LOGOUT_FAILURE");
            intentFilter.addAction("com.calrato.android.videoslideshow.BackendManager.REPORT_LOGOUT_FAILURE_NO_INTERNET_CONNECTION");
			intentFilter.addAction("com.calrato.android.videoslideshow.BackendManager.REPORT_FETCH_REMOTE_PROJECTS_SUCCESS");
			intentFilter.addAction("com.calrato.android.videoslideshow.BackendManager.REPORT_FETCH_REMOTE_PROJECTS_FAILURE");
			intentFilter.addAction("com.calrato.android.videoslideshow.BackendManager.REPORT_FETCH_COVER_IMAGES_SUCCESS");
			intentFilter.addAction("com.calrato.android.videoslideshow.BackendManager.REPORT_LOGIN_SUCCESS");
			
			intentFilter.addAction("com.calrato.android.videoslideshow.BackendManager.REPORT_LOGOUT_SUCCESS");
			intentFilter.addAction("com.calrato.android.videoslideshow.BackendManager.REPORT_FETCH_LOCAL_PROJECTS_COMPLETED");
			
			intentFilter.addAction("com.calrato.android.videoslideshow.BackendManager.REPORT_CHECK_ACCOUNT_CHANGED");
			
			intentFilter.addAction("com.calrato.android.videoslideshow.BackendManager.REPORT_PROJECT_DELETION_SUCCESS");
			intentFilter.addAction("com.calrato.android.videoslideshow.BackendManager.REPORT_PROJECT_DELETION_FAILURE");
			
			intentFilter.addAction("com.calrato.android.videoslideshow.BackendManager.REPORT_CHECK_APP_VERSION_DEPRECATED");
			intentFilter.addAction("com.calrato.android.videoslideshow.BackendManager.REPORT_CHECK_APP_VERSION_OUTDATED");
			
			// Download results come from the app service library, not BackendManager, and drive
			// the storage alerts and the share chooser.
			intentFilter.addAction("com.calrato.android.appservicelib.AppServiceManager.REPORT_VIDEO_RENDER_DOWNLOAD_FAILED");
			intentFilter.addAction("com.calrato.android.appservicelib.AppServiceManager.REPORT_VIDEO_RENDER_DOWNLOADED");
			
			intentFilter.addAction(VideoSlideshowActivity.REFRESH_VIDEO_LIST_ACTION);
			
			return intentFilter;
		}
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
						
			// After logout the tracker's subscription type is updated, the menu is rebuilt for an
			// anonymous user, and the list is re-read.
			if (action.equals("com.calrato.android.videoslideshow.BackendManager.REPORT_LOGOUT_SUCCESS")) {
				dismissProgressDialog();
			        Tracker.getInstance().setSubscriptionType();
				invalidateOptionsMenu(); // see onPrepareOptionsMenu
				
				refreshList();
			}
			
			else if(action.equals("com.calrato.android.videoslideshow.BackendManager.REPORT_LOGOUT_FAILURE")) {
				dismissProgressDialog();
				Alert.alert(VideoSlideshowActivity.this, "Hmm...", "We were not able to log you out.");
			}

            else if (action.equals("com.calrato.android.videoslideshow.BackendManager.REPORT_LOGOUT_FAILURE_NO_INTERNET_CONNECTION")) {
                dismissProgressDialog();
                invalidateOptionsMenu();
                Alert.alert(VideoSlideshowActivity.this, "Unable to Log Out", "Please check your Internet connection.");
            }
			
			else if (action.equals("com.calrato.android.videoslideshow.BackendManager.REPORT_FETCH_REMOTE_PROJECTS_SUCCESS")
					|| action.equals("com.calrato.android.videoslideshow.BackendManager.REPORT_FETCH_LOCAL_PROJECTS_COMPLETED")) {
				
 				// A missing extra counts as no change, which skips the re-read but still ends the
 				// spinner.
 				boolean didChangeAnything = intent.getBooleanExtra("didChangeAnything", false);
				
				// Any fetch result ends the post-login state, so later refresh broadcasts are
				// handled again.
				refreshingAfterLogin = false;
				
 				if( didChangeAnything ){ 
					refreshList();
				}
 				
 				// Runs whether or not anything changed, because a pull-to-refresh is waiting on
 				// this result.
 				videoList.onRefreshComplete();
 				
 				// Manage the View state
 				setVideoListState();
			}
			else if (action.equals("com.calrato.android.videoslideshow.BackendManager.REPORT_FETCH_COVER_IMAGES_SUCCESS")) {
				
				refreshingAfterLogin = false;
				
				// Defaults to -1, so a missing count never triggers a refresh; only a positive
				// count reloads tiles.
				int numberOfCoverImagesFetched = intent.getIntExtra("numberOfCoverImagesFetched", -1);
				if( 0 < numberOfCoverImagesFetched ) {
					refreshList();
				}
			}
            else if (action.equals("com.calrato.android.videoslideshow.BackendManager.REPORT_FETCH_REMOTE_PROJECTS_FAILURE")) {
            	videoList.onRefreshComplete();
            	setVideoListState();
			} 
			else if (action.equals("com.calrato.android.videoslideshow.BackendManager.REPORT_LOGIN_SUCCESS")) {
				dismissProgressDialog();

				// Set before the sync starts, so setVideoListState keeps showing the loading view
				// instead of the no-videos view until the fetch result arrives.
				refreshingAfterLogin = true;
				
				// Fetch Projects from Server
				refetchAndUpdateProjects(true);
			}
			else if (action.equals("com.calrato.android.videoslideshow.BackendManager.REPORT_CHECK_ACCOUNT_CHANGED")) {
				
				// The current user may be null; the dialog is only shown for a user who exists and
				// is on Lite.
				User currUser = ORMHelper.userDao.getCurrentUser();
				
				if (currUser != null && currUser.isLiteSubscriptionType() ) {
					// The subscription went back to Lite: notify the user and offer the upgrade
					displayUpgradeNotification();
				}
				
			}
			else if ( action.equals( "com.calrato.android.videoslideshow.BackendManager.REPORT_PROJECT_DELETION_SUCCESS" ) ) {
				
				ANLog.info("The project deleted successfully.");
				refreshList();
	
			}
			else if ( action.equals( "com.calrato.android.videoslideshow.BackendManager.REPORT_CHECK_APP_VERSION_DEPRECATED" ) ) {
				
				// Inform about the app being deprecated by the server
				
				String urlPlayStore = null;
				// Uses the URL the service supplies; without an extras bundle or the key, the
				// fixed store listing of this app is used.
				Bundle bundle = intent.getExtras();
				
				// Try to get the URL Key, or if it doesn't exist
				if( bundle != null ) {
					urlPlayStore = (String) bundle.get("com.calrato.android.videoslideshow.BackendManager.REPORT_CHECK_APP_VERSION_URL_KEY");
				}
				
				// If URL play store is null, substitute the URL with the one for the current app
				if( urlPlayStore == null 
						|| (! (urlPlayStore instanceof String)) 
					) {
					urlPlayStore = "https://play.google.com/store/apps/details?id=com.calrato.android.videoslideshow";
				}
				
				// Deprecated versions get the dialog with no dismiss option; outdated ones get the
				// optional one below.
				showMandatoryUpgradeNotificationWithUrl(urlPlayStore);
			}
			else if ( action.equals( "com.calrato.android.videoslideshow.BackendManager.REPORT_CHECK_APP_VERSION_OUTDATED" ) ) {
				
				// Inform about the app being outdated
				
				String urlPlayStore = null;
				Bundle bundle = intent.getExtras();
				
				// Try to get the URL Key, or if it doesn't exist
				if( bundle != null ) {
					urlPlayStore = (String) bundle.get("com.calrato.android.videoslideshow.BackendManager.REPORT_CHECK_APP_VERSION_URL_KEY");
				}
				
				// If URL play store is null, substitute the URL with the one for the current app
				if( urlPlayStore == null 
						|| (! (urlPlayStore instanceof String)) 
					) {
					urlPlayStore = "https://play.google.com/store/apps/details?id=com.calrato.android.videoslideshow";
				}
				
				showUpgradeNotificationWithUrl(urlPlayStore);
			}
			else if (action.equals( "com.calrato.android.videoslideshow.BackendManager.REPORT_PROJECT_DELETION_FAILURE" ) ) {

				// Cancelable, and the OK button only dismisses; the list is not changed.
				AlertDialog.Builder alert = new AlertDialog.Builder(VideoSlideshowActivity.this);
				alert.setTitle("Video deletion failed!");
				
				alert.setMessage("We were unable to delete the video you requested. Please check your internet connection and try again.");
				 
				alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}); 
				alert.setCancelable(true);
				alert.show();
			}
			else if (action.equals(VideoSlideshowActivity.REFRESH_VIDEO_LIST_ACTION) 
					&& refreshingAfterLogin == false ) {
				
				// Re-reads local data right away, then starts a quiet server sync whose result
				// refreshes again.
				refreshList();
				refetchAndUpdateProjects(false);
			}
			else if( action.equals( "com.calrato.android.appservicelib.AppServiceManager.REPORT_VIDEO_RENDER_DOWNLOAD_FAILED" ) ) {
			    // Defaults to -1 when no reason is sent, which matches neither storage code and
			    // falls through to the network check.
			    int reason = intent.getIntExtra("kVIDEO_DOWNLOAD_ERROR", -1);
			    if (reason == BackendManager.kINSUFFICIENT_STORAGE_AVAILABLE) {
			        Alert.alert(context, "Insufficient Storage Available", "Please install an SD card or delete unused files on your SD card to make room for a downloaded video.");
			    } else if (reason == BackendManager.kBAD_SD_CARD_STATE) {
			        Alert.alert(context, "SD Card Unavailable", "Please check that your SD card is properly inserted and mounted, then try again.");
			    } else if (!NetworkUtils.networkIsAvailable(VideoSlideshowActivity.this)) {
    	            Alert.alert(context, "No Internet Connection", "You need an Internet connection to download videos.");
    	        }
			} else if( action.equals( "com.calrato.android.appservicelib.AppServiceManager.REPORT_VIDEO_RENDER_DOWNLOADED" ) ) {


				// The finished download is offered to other apps as an MP4 stream through a
				// chooser, counted as a share.
				Uri fileURI = (Uri) (intent.getExtras().get("kVIDEORENDER_URI"));
                 
                Intent videoSlideshowIntent = new Intent(Intent.ACTION_SEND);
                videoSlideshowIntent.setType("video/mp4");
                videoSlideshowIntent.putExtra(Intent.EXTRA_STREAM, fileURI);
  
                Tracker.getInstance().trackEvent("videos", "share", "menu_item");
                VideoSlideshowActivity.this.startActivity(Intent.createChooser(videoSlideshowIntent, "Share via"));
                
                ANLog.info(videoSlideshowIntent.getExtras().toString());

			}
		}
		
    }
    
    /**
     * The alert body is set only when the user has a project in progress, warning that it will be
     * lost; otherwise the message is null and only the title and buttons show.
     */
    public void onClickLogOut() {
        String title = getString(R.string.log_out_alert_title);
        String message = null;
        String buttonTitle = getString(R.string.log_out_button_title);
        
        User user = ORMHelper.userDao.getCurrentUser();
        if(user != null) {
            Project videoInProgress = ORMHelper.projectDao.queryForInProgressProjectOrNull(user);
            if(videoInProgress != null) {
                message = getString(R.string.log_out_alert_message);
            }
        }
        
        Alert.alertWithCustomButtonAndCancel(VideoSlideshowActivity.this, title, message, buttonTitle, this.logOutListener, this.cancelListener);
    }
    
    private void logOut() {
        // Dismissed by the receiver on any logout result broadcast, or in onStop.
        this.progressDialog = new TimedProgressDialog().show(this, null, "Logging you out...", 5.0f);
        
        Intent intent = new Intent(getApplicationContext(), BackendManager.class);
        intent.setAction("com.calrato.android.videoslideshow.BackendManager.ACTION_LOGOUT_USER");
        getApplicationContext().startService(intent);
    }
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
    /**
     * Remote project information is queried from the server in the background and project lists and cover images are updated when
     * the server responds. To kick off this sequence, we need to send an Intent from the UI thread (here) to the ap service.
     * This intent is ACTION_SYNC_ALL_PROJECTS.
     * 
     */
    private void refetchAndUpdateProjects(boolean playInitialSpinningFetch) {
    	
    	// Start asynchronously fetching project information from the server and animating the list until the fetch is complete
        Intent backedServiceFetchIntent = new Intent(this.getBaseContext().getApplicationContext(), com.calrato.android.videoslideshow.BackendManager.class);

        // The service syncs in the background and answers with the fetch broadcasts handled in the
        // receiver.
        backedServiceFetchIntent.setAction("com.calrato.android.videoslideshow.BackendManager.ACTION_SYNC_ALL_PROJECTS");
                
    	this.getBaseContext().getApplicationContext().startService(backedServiceFetchIntent);
    	    	
    	// Only user-visible refreshes show the spinner; the quiet syncs from onCreate and the
    	// refresh broadcast leave the list as it is.
    	if (playInitialSpinningFetch) {
        	videoList.setRefreshing();
        	
        	// Manage the View state
    		setVideoListState();
    	} 
    }
    
    /**
     * Responsible for hiding and showing the list, the loading view or the
     * no-videos view depending on the state.
     */
    private void setVideoListState() {
        
        // The list counts as empty when its adapter reports exactly two rows; any other count,
        // zero included, shows the list.
        boolean noVideos = videoList.getRefreshableView().getAdapter().getCount() == 2 ? true : false;
                
        boolean isRefreshing = videoList.isRefreshing();
        
        // Get reference to Views
        View noVideosView = findViewById(R.id.video_list_no_videos);
        LinearLayout noVideosLoadingLayout = (LinearLayout) findViewById(R.id.video_list_no_videos_loading);
        ImageView mainInstructionImageView = (ImageView) findViewById(R.id.no_vids_main_instructions);
        ImageView additionalInstructionsImageView = (ImageView) findViewById(R.id.no_vids_additional_instructions);
		
		// The loading view is shown only for a logged-in user with an empty list while a sync or
		// post-login refresh runs; anonymous users go straight to the no-videos view.
		if ( noVideos && (isRefreshing || refreshingAfterLogin ) && ORMHelper.userDao.userIsLoggedIn()) {
			
			videoList.setVisibility(View.GONE);
			noVideosView.setVisibility(View.GONE);
			findViewById(R.id.video_list).setBackgroundResource(R.drawable.vignette_bg);
			findViewById(R.id.video_list).getBackground().setDither(true);
			
			// Show Loading Layout
	        noVideosLoadingLayout.setVisibility(View.VISIBLE);
	        
	        // Animate Loading spinner
            Animation a = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF,
                    .5f);
            // One linear full turn every 1000 ms around the view's centre, repeating until the
            // view is hidden.
            a.setRepeatCount(Animation.INFINITE);
            a.setDuration(1000);
            a.setInterpolator(new LinearInterpolator());
            findViewById(R.id.video_list_no_videos_loading_spinner).startAnimation(a);
        }
	    
		else if ( noVideos ) {
			// Show no videos
			
	        videoList.setVisibility(View.GONE);
	        noVideosLoadingLayout.setVisibility(View.GONE);
	        
	        findViewById(R.id.video_list).setBackgroundResource(R.drawable.vignette_bg);
	        // Dithering avoids banding in the background image
	        findViewById(R.id.video_list).getBackground().setDither(true);
	        
	        // Show No Videos view
	        noVideosView.setVisibility(View.VISIBLE);
	        
	        // Clear clicks on main instructions
	        additionalInstructionsImageView.setOnClickListener(null);
            // Both listeners are cleared first because this method runs again and again, and a
            // login state change must not leave the old click action.
            mainInstructionImageView.setOnClickListener(null);
	        
	        // Show main instructions
	        if ( ORMHelper.userDao.userIsLoggedIn() ) { 
	            mainInstructionImageView.setImageResource(R.drawable.no_vids_mobile_loggedin_upper);
	            // Both states open the workspace from the upper image; only the logged-out state
	            // makes the lower image open login.
	            mainInstructionImageView.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(VideoSlideshowActivity.this, WorkspaceActivity.class);
                        Bundle bundleExtra = new Bundle();
                        bundleExtra.putBoolean("com.calrato.android.should_auto_continue_key", false);
                        intent.putExtras(bundleExtra);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        VideoSlideshowActivity.this.startActivityForResult(intent, AppConstants.WORKSPACE_INTENT_ID);
                    }
                });
	            
			    additionalInstructionsImageView.setVisibility(View.VISIBLE);
			    additionalInstructionsImageView.setImageResource(R.drawable.no_vids_mobile_loggedin_lower);
	        } else {
	            mainInstructionImageView.setImageResource(R.drawable.no_vids_mobile_loggedout_upper);
	            mainInstructionImageView.setOnClickListener(new View.OnClickListener() {
	                
	                    @Override
	                    public void onClick(View v) {
	                        Intent intent = new Intent();
	                        intent.setClass(VideoSlideshowActivity.this, WorkspaceActivity.class);
	                        Bundle bundleExtra = new Bundle();
	                        bundleExtra.putBoolean("com.calrato.android.should_auto_continue_key", false);
	                        intent.putExtras(bundleExtra);
	                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	                        VideoSlideshowActivity.this.startActivityForResult(intent, AppConstants.WORKSPACE_INTENT_ID);
	                    }
	                });
      
	            additionalInstructionsImageView.setImageResource(R.drawable.no_vids_mobile_loggedout_lower);
	            additionalInstructionsImageView.setVisibility(View.VISIBLE);
	            
	            additionalInstructionsImageView.setOnClickListener(new View.OnClickListener() {
	                    
	                    @Override
	                    public void onClick(View v) {
	                        
	                        Intent intent = new Intent();
	                        intent.setClass(VideoSlideshowActivity.this, LogInOrSignUpActivity.class);
	                        intent.putExtra("InitialTab", R.id.log_in_view);  
	                        startActivity(intent);
	                    }
	                });
	            
	        }
		} 
		else {
			// Show Videos
			videoList.setVisibility(View.VISIBLE);
			
			// The vignette set by the empty states is replaced with a solid colour once videos are
			// shown.
			findViewById(R.id.video_list).setBackgroundColor(getResources().getColor(R.color.black_background_color));
			
            // Hide View with "View Videos" instructions
			noVideosView.setVisibility(View.GONE);
            
            // Hide Loading Layout
            noVideosLoadingLayout.setVisibility(View.GONE);
		}
    }
    
	@Override
	public void onResume() {

		super.onResume();

		// sync projects
		refetchAndUpdateProjects(true);

		setVideoListState();
		checkForApplicationDeprecationVariable();
	    Tracker.getInstance().trackActivity(this);

		// If we are back from playing a video, track the end of playback
		Date currentDate = new Date();
		final long currentTimeMs = currentDate.getTime();
		// Example: playback started at 10 000 ms and resume at 10 300 ms gives 300, not over 500,
		// so nothing is reported and the pending values stay for a later resume.
		final long timePassed = currentTimeMs - videoPlayerStartedTimeMs;
		
		// Both statics must be set; -1 in either means no playback is waiting to be reported.
		if( lastPlayedWaitingForEndProjectId != -1
				&& videoPlayerStartedTimeMs != -1
				&& timePassed > 500 
			) {
			this.trackEndOfPlayback();
		}
	}

	/**
	 * Shows the mandatory update dialog only when the app is flagged deprecated and the installed
	 * versionName equals the stored lastApplicationVersion. Otherwise it clears the flag in memory
	 * and in preferences, so a newer install is no longer blocked.
	 */
	public void checkForApplicationDeprecationVariable(){
		// Check the application state to see if the user must upgrade before using the app
		
		String currentVersion = null;
		
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(
			    this.getApplicationContext().getApplicationInfo().packageName, 0);
			// Stays null if the package lookup fails, which always takes the clearing branch.
			currentVersion = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		if( VideoSlideshowApplication.applicationIsDeprecated 
				&& currentVersion != null
				&& currentVersion.equals(VideoSlideshowApplication.lastApplicationVersion)
			) {
			
			String downloadUrl = "https://play.google.com/store/apps/details?id=com.calrato.android.videoslideshow";
		    
		    showMandatoryUpgradeNotificationWithUrl(downloadUrl);
		
		} else {
			// If the application is NOT deprecated, store that as the truth now!
			SharedPreferences prefs = this.getSharedPreferences("com.calrato.android", MODE_PRIVATE);

			SharedPreferences.Editor editor = prefs.edit();
			
			editor.putBoolean("APP_VERSION_DEPRECATED", false);
			editor.commit();
			
			VideoSlideshowApplication.applicationIsDeprecated = false;
			
		}
	}
	
	private void showUpgradeNotificationWithUrl(
			String urlToDownload) {

		// Optional update prompt: "Update" opens the URL and "Not Now" only closes the dialog.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Update available");
		alert.setMessage("There is a newer version of Reelmaker available. Tap 'Update' to get the newest version from the Play Store.");

		// Final copy so the click listener can use the URL.
		final String urlCopyOfParamenter = urlToDownload;

		alert.setPositiveButton("Update", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse(urlCopyOfParamenter) );
				VideoSlideshowActivity.this.startActivity(browse);
				
			}
		}); 
		alert.setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
		
			public void onClick(DialogInterface dialog, int whichButton) {
			// Do nothing
		
		  }
		});

		alert.show();
	}
		
		
	private void showMandatoryUpgradeNotificationWithUrl(
			String urlToDownload) {
		
		// No negative button and not cancelable, so the only way out is Update. The check in
		// onResume runs again on return, so the dialog comes back while the version stays
		// deprecated.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Update available");
		alert.setMessage("There is a newer version of Reelmaker available. You must update in order to be able to use Reelmaker.");
		
		final String urlCopyOfParamenter = urlToDownload;
		
		alert.setPositiveButton("Update", new DialogInterface.OnClickListener() {
		
		public void onClick(DialogInterface dialog, int which) {

			Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse(urlCopyOfParamenter) );
			VideoSlideshowActivity.this.startActivity(browse);

			}
		}); 
		alert.setCancelable(false);
		
		alert.show();
	}
	
	
	/**
	 * Safe to call before any logout has created a dialog, since null is skipped.
	 */
	private void dismissProgressDialog() {
		if (this.progressDialog != null) {
			this.progressDialog.dismiss();
		}
	}
	
	
	/**
	 * Reads the current user's asset limit for the message, so it needs a current user; the
	 * receiver only calls it after checking that.
	 */
	public void displayUpgradeNotification(){

		User currUser = ORMHelper.userDao.getCurrentUser();
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Subscription Expired");
		alert.setMessage("Your Account subscription to Reelmaker Plus has expired. This means you can no longer " +
					"make videos with more than "+currUser.getProjectAssetLimit()+" assets. Want to upgrade again?");

		alert.setPositiveButton("Get it back!", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				showUpgrade();
			}
		}); 

		alert.setNegativeButton("No, Thanks", new DialogInterface.OnClickListener() {
			
		public void onClick(DialogInterface dialog, int whichButton) {
		// Canceled.
		}
		});

		alert.show();
		
	}
	
	/**
	 * Starts Upgrade activity
	 */
	public void showUpgrade() {
		// Starts the upgrade screen with an empty extras bundle.
		Intent intent = new Intent();
		intent.setClass(this, UpgradeAccountActivity.class);
		Bundle bundleExtra = new Bundle();
		intent.putExtras(bundleExtra);
		startActivity(intent);
	}
	
    
    /**
     * Backs the showDialog ids declared at the top of the class; any other id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        
        switch (id) {
        case DIALOG_CANNOT_CONNECT_ID:
            dialog = this.createDialog(R.string.cannot_connect_title, R.string.cannot_connect_message);
            break;
        case DIALOG_BILLING_NOT_SUPPORTED_ID:
            dialog = this.createDialog(R.string.billing_not_supported_title, R.string.billing_not_supported_message);
            break;
        default:
            dialog = null;
            break;
        }
        
        return dialog;
    }
    
    /**
     * Builds a non-cancelable warning: OK only closes it, and the other button opens the help page
     * in a viewer.
     */
    private Dialog createDialog(int titleId, int messageId) {
        
        String helpUrl = "http://www.reelmaker.example";
        final Uri helpUri = Uri.parse(helpUrl);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(VideoSlideshowActivity.this);
        builder.setTitle(titleId)
            .setIcon(android.R.drawable.stat_sys_warning)
            .setMessage(messageId)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton("Go to Reelmaker",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, helpUri);
                                startActivity(intent);
                            }
                        });
        
        return builder.create();
        
    }
    
    
}
