package com.calrato.android.videoslideshow.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.internal.nineoldandroids.animation.ObjectAnimator;
import com.actionbarsherlock.internal.nineoldandroids.animation.TypeEvaluator;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.calrato.android.ANLog;
import com.calrato.android.photopicker.views.AutoFitTextView;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.calrato.android.slideshowbackend.SlideshowBackendUtil;
import com.calrato.android.slideshowbackend.model.Job;
import com.calrato.android.slideshowbackend.model.Project;
import com.calrato.android.slideshowbackend.model.User;
import com.calrato.android.slideshowbackend.model.VideoRender;
import com.calrato.android.slideshowbackend.validation.ProjectValidator;
import com.calrato.android.util.EmojiExcludeFilter;
import com.calrato.android.util.TimedProgressDialog;
import com.calrato.android.videoslideshow.AppConstants;
import com.calrato.android.videoslideshow.BackendManager;
import com.calrato.android.videoslideshow.EnvironmentConfig;
import com.calrato.android.videoslideshow.R;
import com.calrato.android.videoslideshow.VideoSlideshowApplication;
import com.calrato.android.videoslideshow.analytics.Tracker;
import com.calrato.android.videoslideshow.dialogs.Alert;
import com.calrato.android.videoslideshow.videolist.CustomVideoView;
import com.crashlytics.android.Crashlytics;

import java.sql.SQLException;
import java.util.Date;

public class VideoPreviewActivity
    extends SherlockActivity
    implements ActionBar.OnNavigationListener,
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener,
        SurfaceHolder.Callback,
        TextWatcher {

  private static final int LOCAL_AUDIO = 1;
  private static final int STREAM_AUDIO = 2;
  private static final int RESOURCES_AUDIO = 3;
  private static final int LOCAL_VIDEO = 4;
  private static final int STREAM_VIDEO = 5;
  private static final String TAG = "MediaPlayerDemo";
  private static final String MEDIA = "media";
  
  private int mVideoWidth;
  private int mVideoHeight;
  private MediaPlayer mMediaPlayer;
  private CustomVideoView mPreview;
  private boolean mIsVideoSizeKnown = false;
  private boolean mIsVideoReadyToBePlayed = false;
  private boolean mPreviewWasPlayed = false;
  private boolean inProducingState = false;
  protected static final int RESULT_LOGIN_FOR_PRODUCE = 1;
  
  private LinearLayout mPreviewLoadingViewLayout;
  private View mPreviewVideoControlsView;
  
  private SurfaceHolder holder;

  protected String previewUrl = null;
  protected PreviewActivityEventsReceiver previewReceiver = null;
  private Project project = null;
  private TimedProgressDialog progressDialog = null;
  private EditText videoTitleView = null;
  private MediaController mediaController = null;
  private Bundle extras;
  
  private boolean isPaused = false;
  private TextView previewExplanation = null;
  private View previewVideoLayout;
  
  private long playerBeganPlayingTime = 0;

  /**
   * Handles the four backend results for this activity. Every action first dismisses the progress
   * dialog and shows the video area again.
   */
  protected class PreviewActivityEventsReceiver extends BroadcastReceiver {

    public IntentFilter getIntentFilter() {
      IntentFilter intentFilter = new IntentFilter("com.calrato.android.appservicelib.AppServiceManager.REPORT_PREVIEW_SUCCEEDED");
      intentFilter.addAction("com.calrato.android.appservicelib.AppServiceManager.REPORT_PREVIEW_FAILED");
      intentFilter.addAction("com.calrato.android.appservicelib.AppServiceManager.REPORT_PRODUCE_SUCCEEDED");
      intentFilter.addAction("com.calrato.android.appservicelib.AppServiceManager.REPORT_PRODUCE_FAILED");
      return intentFilter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

      //Dismiss any progress dialog people are working with
      if (progressDialog != null) {
        progressDialog.dismiss();
      }
      
      //re-show the preview video view
      showPreviewVideo();
      
      String receivedAction = intent.getAction();
      int id = -1;
      VideoRender render = null;

      if (receivedAction.equals("com.calrato.android.appservicelib.AppServiceManager.REPORT_PREVIEW_SUCCEEDED")) {        
        // The -1 default covers a missing extra. Then no render row is found and nothing is
        // prepared.
        id = intent.getIntExtra("kVIDEORENDER_ID", -1);
        try {
          render = ORMHelper.videoRenderDao.queryForId(id);
          if (render != null && render.fileUrl != null) {
            // Kept so that onResume can prepare the same preview again after the activity returns
            // to the front.
            previewUrl = render.fileUrl;
            prepareVideo(render.fileUrl, true);
          }
        } catch (SQLException sqle) {
          ANLog.warn("There was an error while trying to get the preview job: " + sqle.getLocalizedMessage());
        }

      } else if (receivedAction.equals("com.calrato.android.appservicelib.AppServiceManager.REPORT_PREVIEW_FAILED")) {
        boolean isNetworkAvailable = SlideshowBackendUtil.isNetworkAvailable(getBaseContext());
        if (!isNetworkAvailable) {
          Alert.alert(VideoPreviewActivity.this, 
                      "No Internet Connection", 
                      "Please connect to the Internet to preview your video.");
        } else {
          Alert.alert(VideoPreviewActivity.this, 
                      "Preview Failed", 
                      "Sorry, we were unable to create a video preview.\n\nPlease try again later.");
        }

      } else if (receivedAction.equals("com.calrato.android.appservicelib.AppServiceManager.REPORT_PRODUCE_SUCCEEDED")) {
        
        //Request a cleanup of projects
        Intent cleanProjectsIntent = new Intent(getApplicationContext(), BackendManager.class);
        cleanProjectsIntent.setAction("com.calrato.android.videoslideshow.BackendManager.ACTION_CLEANUP_PROJECTS");
        getApplicationContext().startService(cleanProjectsIntent);
        
        //return to our starting activity with the render success result
        VideoPreviewActivity.this.setResult(AppConstants.RENDER_REQUEST_SUCCESSFUL_RESULT_CODE);
        
        Tracker.getInstance().trackEvent("preview_produce", 
            "produce_request_successful", "menu_item");
        
        VideoPreviewActivity.this.finish();
        
      } else if (receivedAction.equals("com.calrato.android.appservicelib.AppServiceManager.REPORT_PRODUCE_FAILED")) {
        if (!SlideshowBackendUtil.isNetworkAvailable(getBaseContext())) {
          Alert.alert(VideoPreviewActivity.this, 
              "No Internet Connection", 
              "Looks like you lost Internet connectivity. Please connect and try again.");
        } else {
          Alert.alert(VideoPreviewActivity.this, 
              "Video Creation Failed", 
              "Sorry, we were unable to create your video.\n\nPlease try again later.",
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                  //Report this error to crashlytics
                  Crashlytics.log("project url: " + ((project.uri == null) ? "null" : project.uri));
                  Exception e = new Exception("Produce Failed"); //NON-NLS
                  Crashlytics.logException(e);
                  
                  // cancelPreview also dismisses any progress dialog and restores the video view
                  // before finish().
                  cancelPreview();
                  VideoPreviewActivity.this.finish();
                }
          });
        }
      }
    }
  }

  /**
   * A TypeEvaluator to be used for a simple animation for text color (blink)
   */
  protected class AnimationEvaluator implements TypeEvaluator<Integer> {
    /**
     * Holds the start color until the animation finishes, then switches to the end color.
     *
     * @param fraction   The fraction from the starting to the ending values
     * @param startValue Start color
     * @param endValue   End color
     * @return The start color while <code>fraction</code> is below 1, otherwise the end color.
     */
    @Override
    public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
      // Any fraction below 1 returns the start color, so there is no gradual fade. The end color
      // appears only on the final frame.
      if (fraction < 1.0F) {
        return startValue;
      } else {
        return endValue;
      }
    }    
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    //Default to portrait, this will be the viewing mode we start with
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    
    setContentView(R.layout.preview);
    
    //Grab and save our extras that we were called with
    extras = getIntent().getExtras();
    
    //Grab our preview explanation label
    previewExplanation = (TextView) findViewById(R.id.preview_explanation);
    
    //Grab our Video Title view
    videoTitleView = (EditText) findViewById(R.id.preview_video_title);
    this.addTitleViewListeners();
    
    previewVideoLayout = findViewById(R.id.preview_video_layout); 

    //On newer devices show a placeholder view *above* the button and video,
    //which acts as an ActionBar height place holder
    if (Build.VERSION.SDK_INT >= 14) {
      View actionBarPlaceholder = findViewById(R.id.preview_action_bar_placeholder);
      if (actionBarPlaceholder != null) {
        actionBarPlaceholder.setVisibility(View.VISIBLE);
      }
    }
    
    //Grab our project
    project = (Project) extras.get("kPROJECT");
    
    //Set the title if possible
    if (ProjectValidator.isValidProjectTitle(project.title))   {
      videoTitleView.setText(project.title);
    }
    
    //Keep the soft keyboard hidden initially
    this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    ActionBar actionBar = getSupportActionBar();
    actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
    actionBar.setIcon(getResources().getDrawable(R.drawable.home_image_clear));
    actionBar.setHomeButtonEnabled(true);
    actionBar.setDisplayShowHomeEnabled(true);
    actionBar.setDisplayHomeAsUpEnabled(true);  //so there's an affordance to signal back navigation
    
    ((AutoFitTextView)findViewById(R.id.preview_login_reminder)).setMaxTextSize(15.f);
    // The login reminder stays visible only for users who are not logged in.
    if (ORMHelper.userDao.userIsLoggedIn()) {
      findViewById(R.id.preview_login_reminder).setVisibility(View.GONE);
    }
    
    //request a preview
    if (EnvironmentConfig.IS_UI_TEST) {
      //Hide the loading view during UI tests
      findViewById(R.id.preview_loading_view_layout).setVisibility(View.GONE);
    } else {
      this.requestPreview();
    }
    
  }
  
  private void addTitleViewListeners() {
    
    //Filter out emoji characters
    InputFilter[] inputFilters = new InputFilter[1];
    inputFilters[0] = new EmojiExcludeFilter();
    videoTitleView.setFilters(inputFilters);

    // The activity itself is the TextWatcher; see onTextChanged for the leading-space and
    // 200-character rules.
    videoTitleView.addTextChangedListener(this);
    
    //Listeners to keep the media controller out of the way while the title is edited
    videoTitleView.setOnTouchListener(new View.OnTouchListener() {      
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Returning false lets the EditText still handle the touch and open the keyboard.
        if (event.getAction() == MotionEvent.ACTION_DOWN && mediaController != null) {          
          //Hide the media controller
          mediaController.hide();
        }
        
        //Cascade the touch effects
        return false;
      }
    });
      
    videoTitleView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

      @Override
      public boolean onEditorAction(TextView view, int action, KeyEvent keyEvent) {
        if (view == VideoPreviewActivity.this.videoTitleView) {
          if (mediaController != null) {
            mediaController.hide();
            
            //We want to come back so we wait for a second before going away
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
              @Override
              public void run() {
                // show(0) keeps the controls visible until hide() is called. They reappear 1000 ms
                // after the editor action.
                mediaController.show(0);
              }
            };
            handler.postDelayed(runnable, 1000L);
          }
        }
        
        //Cascade the edit text effects
        return false;
      }
      
    });
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    // Cleared before prepareVideo, because prepareVideo and beginPlayingVideo do nothing while
    // isPaused is true.
    isPaused = false;
    
    // With a player already set up, only the controls are shown again and the video is not
    // reloaded.
    if (mPreview != null && mediaController != null) {
      mediaController.show();
    } else if (previewUrl != null) {
      prepareVideo(previewUrl, true);
    }

    Tracker.getInstance().trackActivity(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Stops playback and blocks any pending prepare or start until onResume.
    isPaused = true;
    
    if (mPreview != null) {
      mPreview.pause();
    }
  }
  
  @Override
  protected void onDestroy() {
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
    
    this.releaseMediaPlayer();
    this.doCleanUp();
    super.onDestroy();
  }

  private void releaseMediaPlayer() {
    if (mMediaPlayer != null) {
      mMediaPlayer.release();
      mediaController = null;
      mMediaPlayer = null;
    }
  }

  private void cleanupPreviewReceiver() {
    if (previewReceiver != null) {
      getBaseContext().unregisterReceiver(previewReceiver);
      previewReceiver = null;
    }    
  }

  private void setupPreviewReceiver() {
    // Guards against a second registration. The receiver is unregistered only in doCleanUp, which
    // onDestroy calls.
    if (previewReceiver == null) {
      //Create a new receiver only if none is registered yet
      previewReceiver = new PreviewActivityEventsReceiver();
      getBaseContext().registerReceiver(previewReceiver, previewReceiver.getIntentFilter(), VideoSlideshowApplication.BROADCAST_PERMISSION, null);      
    }    
  }

  private void doCleanUp() {
    mVideoWidth = 0;
    mVideoHeight = 0;
    mIsVideoReadyToBePlayed = false;
    mIsVideoSizeKnown = false;
    // The edited title is written to the project as the activity is destroyed, so edits are kept
    // even without producing.
    this.changeProjectTitle(videoTitleView.getText().toString().trim());
    this.cleanupPreviewReceiver();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    
    //Login for producing finished successfully
    if (requestCode == VideoPreviewActivity.RESULT_LOGIN_FOR_PRODUCE &&
        resultCode == RESULT_OK) {
      if (ORMHelper.userDao.userIsLoggedIn()) {
        this.produceProject();
      }
    }
  } 

  protected void changeProjectTitle(String newTitle) {
    if (project != null) {
      project.changeProjectTitle(newTitle);
    }
  }
  
  protected void produceProject() {
    
    // A title that is empty after trimming blocks producing before any network check.
    if (videoTitleView.getText().toString().trim().length()  == 0) {
      Alert.alert(this, "Video Title Is Missing", "Please add a video title.");
    } else if (!SlideshowBackendUtil.isNetworkAvailable(getBaseContext())) {
      Alert.alert(this, 
                  "No Internet Connection", 
                  "Please connect to the Internet to produce your video.");
    } else {
      
      Tracker.getInstance().trackEvent(
          "preview_produce", "produce_video", "button");      
      
      User currUser = ORMHelper.userDao.getCurrentUser();

      // A missing or anonymous user is sent to sign up first. onActivityResult calls
      // produceProject again only on RESULT_OK with a logged-in user.
      if (currUser == null || currUser.isAnonymous) { 
        Intent intent = new Intent();
        intent.setClass(VideoPreviewActivity.this, LogInOrSignUpActivity.class);
        intent.putExtra("InitialTab",R.id.sign_up_view); //NON-NLS
        this.startActivityForResult(intent, VideoPreviewActivity.RESULT_LOGIN_FOR_PRODUCE);

      } else {
        // Pending previews are cancelled before the produce request is sent.
        this.cancelPreview();
        
        this.setupPreviewReceiver();
        if (previewReceiver != null) {
          // Blocks beginPlayingVideo from starting the preview while the video is produced.
          inProducingState = true;
          
          //Pause the playing preview
          if ( mPreview != null && mPreview.isPlaying()) {
            mPreview.pause();
          }
          // The loading view is hidden so that only the progress dialog shows during producing.
          mPreviewLoadingViewLayout.setVisibility(View.INVISIBLE);

          //make sure what is on the title gets delivered to the backend
          this.changeProjectTitle(videoTitleView.getText().toString().trim());

          //Update the current view to show meaningful info wrt the rendering process
          progressDialog = new TimedProgressDialog().show(this, null, "Producing...", 70.0f);

          //Produce the video
          Intent produceIntent = new Intent(getBaseContext().getApplicationContext(), BackendManager.class);
          produceIntent.setAction("com.calrato.android.videoslideshow.BackendManager.ACTION_PRODUCE_PROJECT");
          produceIntent.putExtra("kPROJECT", project);

          //This is *not* required. If you have it we use it to save time.
          Job correspondingJob = ORMHelper.jobDao.queryForLatestCompletedPreviewJob(project);
          // The preview URL is attached only when this screen received a preview and a completed
          // preview job with a URL exists. Without it, the produce request is sent anyway.
          if ( previewUrl != null && correspondingJob != null && correspondingJob.url != null) {
            produceIntent.putExtra("kPREVIEW_URL", correspondingJob.url);
          }
          getBaseContext().getApplicationContext().startService(produceIntent);

          //  increment & save renderCount
          SharedPreferences prefs = getSharedPreferences("com.calrato.android", Context.MODE_PRIVATE);
          SharedPreferences.Editor editor = prefs.edit();
          // Counts produce requests across launches. The first request stores 1.
          int renderCount = prefs.getInt("renderCount", 0) + 1;
          editor.putInt("renderCount", renderCount);
          editor.commit();
        }
      }
    }
  }

  protected void requestPreview() {
    //Update the user on the progress
    this.showPreviewLoading();
    
    //Pause the video element so we don't get duplicate playing
    mPreview.pause();
    
    this.setupPreviewReceiver();
    
    if (previewReceiver != null) {
      Intent previewAndPollIntent = new Intent(getBaseContext().getApplicationContext(), BackendManager.class);
      previewAndPollIntent.setAction("com.calrato.android.videoslideshow.BackendManager.ACTION_REQUEST_AND_POLL_FOR_PREVIEW");
      previewAndPollIntent.putExtra("kPROJECT", project);
      getBaseContext().getApplicationContext().startService(previewAndPollIntent);
    }
    
  }
  
  /**
   * Also used as a reset: it dismisses the dialog, shows the video area and asks the backend to
   * drop every pending preview, not just this project's.
   */
  protected void cancelPreview() { 
    if (progressDialog != null) {
      progressDialog.dismiss();
    }

    //Put things back to normal    
    this.showPreviewVideo();
    
    //Cancel all previews that we may be waiting on
    Intent cancelPreviewsIntent = new Intent(getBaseContext().getApplicationContext(), BackendManager.class);
    cancelPreviewsIntent.setAction("com.calrato.android.videoslideshow.BackendManager.ACTION_CANCEL_ALL_PREVIEWS");    
    getBaseContext().getApplicationContext().startService(cancelPreviewsIntent);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getSupportMenuInflater();
    inflater.inflate(R.menu.preview_menu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // The home button cancels pending previews before leaving, like the produce-failure path.
      case android.R.id.home:
        this.cancelPreview();
        this.finish();
        break;
      case R.id.preview_finalize_menu_item:
        produceProject();
        break;
    }
    // Every item is reported as handled, including ones not listed.
    return true;
  }

  @Override
  public boolean onNavigationItemSelected(int itemPosition, long itemId) {
    //Drop down navigation action was selected
    return false;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  /**
   * Views are looked up lazily, so these methods can run before or after onCreate finishes
   * assigning them.
   */
  protected void showPreviewLoading() {
    
    //Grab the relevant views
    if (mPreviewLoadingViewLayout == null) {
      mPreviewLoadingViewLayout = (LinearLayout) findViewById(R.id.preview_loading_view_layout);
    }
    if (mPreviewVideoControlsView == null) {
      mPreviewVideoControlsView = findViewById(R.id.preview_video_controls_view);  
    }
    if (mPreview == null) {
      mPreview = (CustomVideoView) findViewById(R.id.preview_video_view);      
    }
    if (previewVideoLayout == null) {
      previewVideoLayout = findViewById(R.id.preview_video_layout); 
    }
    
    // The loading view and the video area are never visible together; showPreviewVideo reverses
    // this.
    previewVideoLayout.setVisibility(View.GONE);
    mPreviewLoadingViewLayout.setVisibility(View.VISIBLE);
    
  }

  protected void showPreviewVideo() {    
    
    //Grab the relevant views
    if (mPreviewLoadingViewLayout == null) {
      mPreviewLoadingViewLayout = (LinearLayout) findViewById(R.id.preview_loading_view_layout);
    }
    if (mPreviewVideoControlsView == null) {
      mPreviewVideoControlsView = findViewById(R.id.preview_video_controls_view);  
    }
    if (mPreview == null) {
      mPreview = (CustomVideoView) findViewById(R.id.preview_video_view);      
    }
    if (previewVideoLayout == null) {
      previewVideoLayout = findViewById(R.id.preview_video_layout); 
    }

    mPreviewLoadingViewLayout.setVisibility(View.GONE);
    previewVideoLayout.setVisibility(View.VISIBLE);
  }
  
  /**
   * Does nothing for a null or empty URL and while the activity is paused. Without a network only
   * the alert is shown. A non-empty URL rebuilds the media controller and loads the path.
   */
  protected void prepareVideo(String previewUrl, boolean playAfterPrepare) {
    
    //First check if we have Internet and that the URL we have is valid
    boolean isNetworkAvailable = SlideshowBackendUtil.isNetworkAvailable(getBaseContext());

    if (!isNetworkAvailable) {
      Alert.alert(this, 
                  "No Internet Connection", 
                  "Please connect to the Internet to preview your video.");
    } else if (isPaused) {
      /* If the activity was paused, we came back from
      a different Activity and hence we do not want to start the
      video from scratch */
      
    } else if (previewUrl != null && previewUrl.equals("") == false) {

      mPreview = (CustomVideoView) findViewById(R.id.preview_video_view);
      // Without the prepared listener, the video loads but beginPlayingVideo is never called for
      // it.
      if (playAfterPrepare) {
        mPreview.setOnPreparedListener(this);
      } else {
        mPreview.setOnPreparedListener(null);
      }
      mPreview.setOnCompletionListener(this);
      mediaController = new MediaController(this);
      mediaController.setAnchorView(mPreviewVideoControlsView);
      mediaController.setMediaPlayer(mPreview);
      mPreview.setMediaController(mediaController);
      mPreview.setVideoPath(previewUrl);
    }
  }

  protected void beginPlayingVideo() {
    boolean isNetworkAvailable = SlideshowBackendUtil.isNetworkAvailable(getBaseContext());

    if (!isNetworkAvailable) {
      Alert.alert(this, 
                  "No Internet Connection", 
                  "Please connect to the Internet to preview your video.");
    } else if (isPaused || inProducingState) {
      /* If the activity was paused we came back from
      a different Activity and hence we do not want to start the
      video from scratch. Moreover, if we are in producing state
      playing video would be a waste. */
    
    } else if (mPreview == null || mediaController == null) {
      
    } else {
      //Launch the preview of our video
      mPreview.start();
      Tracker.getInstance().trackEvent(
          "create_video", "preview_played", "playing_started");

      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
        previewExplanation.setVisibility(View.VISIBLE);
      }
      
      // Start time read by onCompletion to tell a real playback from one that ends at once.
      playerBeganPlayingTime = new Date().getTime();      
      
      mediaController.show(0);
    }
  }

  public void onBufferingUpdate(MediaPlayer arg0, int percent) {
    ANLog.info("onBufferingUpdate percent:" + percent);
  }

  public void onCompletion(MediaPlayer mp) {
    boolean isNetworkAvailable = SlideshowBackendUtil.isNetworkAvailable(getBaseContext());

    if (isNetworkAvailable) {      
      //Hide the preview explanation again
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        previewExplanation.setVisibility(View.GONE);
      }

      long currentTime = new Date().getTime();
            
      //A playback that ends almost immediately means previews don't work on this device
      if ((currentTime - playerBeganPlayingTime) > 500L) {
        mPreview.resume();
      } else {
        //PREVIEWS ARE NOT AVAILABLE ON THE DEVICE
        Alert.alert(this, 
                    "Cannot play preview", 
                    "Unfortunately, previews are not available on your device. You can produce the final video though by tapping the button in the top-right corner!");
      }
    }
  }

  public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
    //Ignore videos reported with a zero width or height
    if ((width == 0) || (height == 0)) {
      ANLog.err("invalid video width(" + width + ") or height(" + height + ")");
      return;
    }
    
    mIsVideoSizeKnown = true;
    mVideoWidth = width;
    mVideoHeight = height;
    // Playback starts only once the player is prepared and has reported a non-zero size. Either
    // callback may arrive first.
    if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
      this.beginPlayingVideo();
    }
  }

  public void onPrepared(MediaPlayer mediaplayer) {
    mIsVideoReadyToBePlayed = true;
    if (mIsVideoReadyToBePlayed) {
      this.beginPlayingVideo();
    }
  }

  public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
    ANLog.info("surfaceChanged called");
  }

  public void surfaceDestroyed(SurfaceHolder surfaceholder) {
    ANLog.info("surfaceDestroyed called");
  }

  public void surfaceCreated(SurfaceHolder holder) {
    ANLog.info("surfaceCreated called");
    //pass null as the path for the initial loading of preview_video_view
    prepareVideo(null, false);
  }

  public void afterTextChanged(Editable arg0) {
      
  }

  public void beforeTextChanged(CharSequence arg0, int arg2, int arg3, int arg4) {
    
  }

  /**
   * Calling setText here fires this watcher again with the new text. A title with several leading
   * spaces is therefore trimmed one space per pass until none remain.
   */
  public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
    
    //Hax to make sure the user can't input a leading space
    String videoTitle = videoTitleView.getText().toString();
    // 32 is the space character. Only a leading space is dropped; spaces inside or after the text
    // are kept.
    if (videoTitle.length() > 0 && videoTitle.charAt(0) == 32) {
      videoTitleView.setText(videoTitle.substring(1));
      return;
    }
    
    //Hax to make sure the user can't input a title that is more than 200 chars long
    if (videoTitle.length() > Project.TITLE_CHAR_LIMIT) {
      videoTitleView.setText(videoTitle.substring(0, Project.TITLE_CHAR_LIMIT));
      videoTitleView.setSelection(Project.TITLE_CHAR_LIMIT);
      
      // blink title text on attempted input over max length
      this.animateTextColorBlink(videoTitleView, Color.BLACK, Color.RED, 500);
    }
    
  }
  
  /**
   * Makes the title text flash colorB for the given duration and then return to colorA. The values
   * run from colorB to colorA, and AnimationEvaluator holds the first value until the end. For
   * example, (Color.BLACK, Color.RED, 500) shows red for 500 ms and then black.
   */
  protected void animateTextColorBlink(TextView view, int colorA, int colorB, int duration) {

    // animate
    ObjectAnimator animate = ObjectAnimator.ofInt(
        view, "textColor", new int[]{colorB, colorA}); //NON-NLS
    animate.setDuration(duration);
    animate.setEvaluator(new AnimationEvaluator());
    animate.start();
    
  }
  
}
