/*
 * Runs the slideshow workspace screen. It loads the user's in-progress project, or creates one,
 * shows its visuals in a draggable grid, and sends taps, menu items and tool buttons to the
 * editing, photo-picker, style, song and preview screens, each started for a result.
 * onActivityResult writes those results back into the project through the ORM DAOs and then
 * refreshes the grid. A Handler loop, together with onVisualsNeedRefresh, keeps asking the
 * BackendManager service to fetch an anonymous token when no user exists, or else to process the
 * project's images and footage. WorkspaceEventsReceiver is registered in onResume and removed in
 * onPause; it turns the service's broadcasts into per-cell upload progress, footage-preload
 * cleanup and custom-song upload status, all keyed on the shared currentProject.
 */
package com.calrato.android.videoslideshow.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.calrato.android.ANLog;
import com.calrato.android.dgv.DraggableGridView;
import com.calrato.android.dgv.OnRearrangeListener;
import com.calrato.android.featureconfig.FeatureConfig;
import com.calrato.android.photopicker.views.AutoFitTextView;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.calrato.android.slideshowbackend.SlideshowBackendUtil;
import com.calrato.android.slideshowbackend.model.FootageVisual;
import com.calrato.android.slideshowbackend.model.FootageVisualDao;
import com.calrato.android.slideshowbackend.model.ImageVisual;
import com.calrato.android.slideshowbackend.model.Project;
import com.calrato.android.slideshowbackend.model.Song;
import com.calrato.android.slideshowbackend.model.Style;
import com.calrato.android.slideshowbackend.model.TextVisual;
import com.calrato.android.slideshowbackend.model.User;
import com.calrato.android.slideshowbackend.model.UserDao;
import com.calrato.android.slideshowbackend.model.UserSong;
import com.calrato.android.slideshowbackend.model.Visual;
import com.calrato.android.slideshowbackend.validation.ProjectValidator;
import com.calrato.android.util.FfmpegUtil;
import com.calrato.android.util.ImageUtils;
import com.calrato.android.util.SandboxFileUtils;
import com.calrato.android.videoslideshow.AppConstants;
import com.calrato.android.videoslideshow.BackendManager;
import com.calrato.android.videoslideshow.EnvironmentConfig;
import com.calrato.android.videoslideshow.R;
import com.calrato.android.videoslideshow.VideoSlideshowApplication;
import com.calrato.android.videoslideshow.analytics.Tracker;
import com.calrato.android.videoslideshow.billing.UpgradeAccountActivity;
import com.calrato.android.videoslideshow.dialogs.Alert;
import com.calrato.android.videoslideshow.songselector.ChooseSongActivity;
import com.calrato.android.videoslideshow.styleselector.StyleSelectionActivity;
import com.calrato.android.videoslideshow.usersongs.UploadUserSongOp;
import com.calrato.android.videoslideshow.videolist.VideoToolsView;
import com.calrato.android.videoslideshow.workspace.FootageVisualCell;
import com.calrato.android.videoslideshow.workspace.ImageVisualCell;
import com.calrato.android.videoslideshow.workspace.UploadSongProgressInfoView;
import com.calrato.android.videoslideshow.workspace.WorkspaceGridViewAdapter;
import com.calrato.backend.IBackend;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The ActionBar navigation callback is implemented but always reports the item as unhandled. Grid
 * state is rebuilt on every resume and discarded on every pause.
 */
public class WorkspaceActivity extends SherlockActivity implements ActionBar.OnNavigationListener, View.OnCreateContextMenuListener {
	/**
	 * Boolean extra read from the launching intent in onCreate. When it is true, an existing
	 * in-progress project is reused without the continue-or-discard prompt.
	 */
	public static final String SHOULD_AUTO_CONTINUE_KEY = "com.calrato.android.should_auto_continue_key";
	/**
	 * Debug switch. Only when it and EnvironmentConfig.IS_DEBUG_MODE are both true does onCreate
	 * copy the database to the SD card.
	 */
	private static boolean COPY_DATABASE_TO_SD_CARD = false;

	/**
	 * Tools panel. The tools menu item toggles it, and every tool button hides it through
	 * dismissVideoTools.
	 */
	public VideoToolsView videoToolsView;
	

	/**
	 * Set in onCreate or replaced by createNewProject, and refreshed from the database whenever a
	 * started activity returns. It becomes null if that refresh throws SQLException.
	 */
	public Project currentProject;
    protected AlertDialog.Builder alert;
	/**
	 * Non-null only while registered. Both teardownWorkspaceGrid and initiateWorkspaceGrid
	 * unregister and clear it before anything else, so the same activity never holds two
	 * registrations at once.
	 */
	protected WorkspaceEventsReceiver workspaceReceiver = null;
	
	/**
	 * Looked up again by initiateWorkspaceGrid and set to null by teardownWorkspaceGrid, so code
	 * that can run outside the resumed state checks it for null first.
	 */
	protected DraggableGridView workspaceGrid = null;
	private AdapterView.OnItemClickListener onItemClickListenerForGrid = null;
	/**
	 * Visual behind the last valid grid tap, set just before the matching editor is started.
	 */
	private Visual selectedVisual = null;
	
	/**
	 * Starts true on every onCreate and is cleared only by the auto-continue extra.
	 */
	public boolean shouldPromptToContinue = true;
	
	/**
	 * Bound to the thread that constructs the activity, so the polling runnable runs on the UI
	 * thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Polling task, first posted from onCreate. Each tick asks the BackendManager for an anonymous
	 * access token while the user table is empty; otherwise it asks the service to process the
	 * current project's images and footage. Without a project it does nothing.
	 */
	private Runnable runnable = new Runnable(){
		public void run() {
			if (UserDao.getCountOfUsers() < 1) {
				// restart our backend manager service with an instruction for it to fetch an anonymous access token
				Intent intent = new Intent(getApplicationContext(), BackendManager.class);
				intent.setAction("com.calrato.android.videoslideshow.BackendManager.ACTION_FETCH_ANONYMOUS_ACCESS_TOKEN");
				getApplicationContext().startService(intent);
				
			} else {
				if (currentProject != null) {
					// only process visuals if there is a current project
					synchronized (WorkspaceActivity.this) {
						Intent processVisualsIntent = new Intent(getBaseContext().getApplicationContext(), BackendManager.class);
						processVisualsIntent.setAction("com.calrato.android.videoslideshow.BackendManager.ACTION_PROCESS_IMAGE_AND_FOOTAGE_VISUALS");
						processVisualsIntent.putExtra("kPROJECT", currentProject);
						getBaseContext().getApplicationContext().startService(processVisualsIntent);						
					}
				}
			}
			// Re-posts itself at the end of every tick whichever branch ran, so the loop continues
			// every 5000 ms until onDestroy removes it.
			handler.postDelayed(this, 5000);
		}
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.workspace);
        // Queues the first tick. Because post only enqueues on this thread, the tick runs after
        // onCreate has finished assigning currentProject.
        handler.post(runnable);
        Bundle extras = getIntent().getExtras();
        shouldPromptToContinue = true;
        if (extras != null && extras.getBoolean(SHOULD_AUTO_CONTINUE_KEY)) {
        	// auto continue
        	shouldPromptToContinue = false;
        }
        
        // With footage disabled, both tip texts are swapped for photo-only variants before the
        // layout is shown.
        if (!FeatureConfig.isFootage_enabled()) {
        	TextView tipsView1 = (TextView)findViewById(R.id.tips_1_view);
        	tipsView1.setText(R.string.tips_1_footage_disabled);
        	TextView tipsView2 = (TextView)findViewById(R.id.tips_2_view);
        	tipsView2.setText(R.string.tips_2_footage_disabled);
        }
        
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
        actionBar.setIcon(getResources().getDrawable(R.drawable.home_image_clear));
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        // Queries the in-progress project of the current user. When none is found,
        // createNewProject builds one, attaches the grid and requests a remote save.
        currentProject = ORMHelper.projectDao.queryForInProgressProjectOrNull(ORMHelper.userDao.getCurrentUser());
        if (currentProject == null) {
            createNewProject();
	    } else {
	    	// The dialog does not block: onCreate goes on with the existing project. Continue only
	    	// records a tracking event, while Discard marks the project for deletion and
	    	// immediately creates a replacement.
	    	if (shouldPromptToContinue) {
	    		// confirm continuing w/this project (or forcing a new one)
		        AlertDialog.Builder alert = new AlertDialog.Builder(this);
		        
		        alert.setTitle("Video in Progress");
		        alert.setMessage("You have a video in progress. Would you like to continue?");
		        
		        alert.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
		
		            public void onClick(DialogInterface dialog, int which) {
		            	// The tracker may not have been started yet at this point, so it is
		            	// started lazily before the event is sent.
		            	if (!Tracker.isStarted()) {
		            		Tracker.getInstance().start(WorkspaceActivity.this);
		            	}
		            	Tracker.getInstance().trackEvent("create_video", "continue_editing", "button");  	
		            }
		        });
		        alert.setCancelable(true);
		        alert.setNegativeButton("Discard Video", new DialogInterface.OnClickListener() {
		
		            public void onClick(DialogInterface dialog, int which) {
		            	discardCurrentProject(true);
		            }
		        });        
		        alert.show();
	    	}
	    }

	    // regardless, reset the in progress status of all the userSongs
		IBackend backend = ((VideoSlideshowApplication)getApplication()).getBackend();
	    // Resets the in-progress state of the project's user-song uploads through the
	    // application's backend, whichever branch above supplied the project.
	    currentProject.resetInProgressUserSongUploads(backend);
	    
	    videoToolsView = (VideoToolsView)findViewById(R.id.video_tools_view);
	    // Raised above its siblings so the tools panel draws over the grid.
	    videoToolsView.bringToFront();
	    
    	workspaceGrid = (DraggableGridView)findViewById(R.id.workspace_grid_view);
    	
    	// Chooses between the grid and the empty-state instructions now; onResume repeats this
    	// through initiateWorkspaceGrid.
    	setWorkspaceGridState();
    	
    	((AutoFitTextView)findViewById(R.id.workspace_grid_upgrade_view)).setMaxTextSize(15);

        if (EnvironmentConfig.IS_DEBUG_MODE && COPY_DATABASE_TO_SD_CARD) {
        	SandboxFileUtils.copyDatabaseToSdCard(getApplicationContext());
        }
        try {
			// Constructed only for its side effects and the result is discarded. Any exception is
			// swallowed so the workspace still opens.
			new FfmpegUtil(getApplication().getApplicationContext());
		} catch (Exception e) {
			// ignored
		}
    }
    
	@Override
    public void onDestroy() {
		// Unregisters the receiver if onPause has not already done so, and removes the poll task
		// so it stops re-posting itself.
		if (workspaceReceiver != null) {
			unregisterReceiver(workspaceReceiver);
		}
		handler.removeCallbacks(runnable);
		super.onDestroy();
	}
	
	@Override
    public void onResume() {
    	super.onResume();
    	// Rebuilds the adapter, listeners and receiver on every resume, so changes made on other
    	// screens show up on return.
    	initiateWorkspaceGrid();
    	configureUpgradePanel();

    	System.gc();
    	
    	Tracker.getInstance().trackActivity(this);

		// Same check the poll task makes, run right away so a token fetch does not wait up to five
		// seconds for the next tick.
		if (UserDao.getCountOfUsers() < 1) {
			// restart our backend manager service with an instruction for it to fetch an anonymous access token
			Intent intent = new Intent(getApplicationContext(), BackendManager.class);
			intent.setAction("com.calrato.android.videoslideshow.BackendManager.ACTION_FETCH_ANONYMOUS_ACCESS_TOKEN");
			getApplicationContext().startService(intent);
		}
    	
    	
		// song-upload progress - will be enabled if appropriate
    	configureUploadSongProgressView();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	// Pairs with initiateWorkspaceGrid in onResume: the receiver, grid listeners and grid
    	// children are released while the screen is not in front.
    	teardownWorkspaceGrid();
    	hideUpgradePanel();
    }
    
    /**
     * The banner shows only when the project's song is custom, resolves to a UserSong, and that
     * UserSong's uploadState is IN_PROGRESS or NONE. Any other state, a library song, or a missing
     * project sends every path to closeUploadSongProgressView.
     */
    protected void configureUploadSongProgressView() {
    	UploadSongProgressInfoView uspiv = (UploadSongProgressInfoView)findViewById(R.id.workspace_upload_info);
    	// look at current project
    	Project p = getCurrentProject();
    	if (p != null) {
    		Song s = p.getSong();
    		if (s != null && s.isCustomSong()) {
    			UserSong u = s.resolveToUserSong();
    			if (u != null && 
    					(u.uploadState == UserSong.UploadState.IN_PROGRESS ||
    					 u.uploadState == UserSong.UploadState.NONE)) {
	    			uspiv.setInfoMessage(u.getArtist()+" - "+u.getTitle());
	    			uspiv.setVisibility(View.VISIBLE);
    			} else {
    				closeUploadSongProgressView();
    			}
    		} else {
    			closeUploadSongProgressView();
    		}
    	} else {
    		closeUploadSongProgressView();
    	}
    }
    
    /**
     * Takes a percentage between 0 and 100; the receiver filters out other values. At exactly 100
     * the bar switches to indeterminate and stays that way until a success or failure broadcast
     * closes it.
     */
    protected void updateUploadSongProgressView(int percent) {
    	UploadSongProgressInfoView uspiv = (UploadSongProgressInfoView)findViewById(R.id.workspace_upload_info);
    	uspiv.setProgress(percent);
    	if (percent == 100) {
    		uspiv.setIndeterminate();
    	}
    }
    
    /**
     * Returns the view to indeterminate with empty text before hiding it, so the next configure
     * call starts from a clean state.
     */
    protected void closeUploadSongProgressView() {
    	UploadSongProgressInfoView uspiv = (UploadSongProgressInfoView)findViewById(R.id.workspace_upload_info);
    	uspiv.setIndeterminate();
    	uspiv.setInfoMessage("");
    	uspiv.setVisibility(View.GONE);
    }
    
    /**
     * Shows the panel once the visual count reaches the user's asset limit. For example, with a
     * limit of 10 and 10 visuals the text reads "10-Item Limit Reached", and the panel is enabled
     * only for lite or anonymous users. Below the limit, or with no user or project, the panel is
     * hidden.
     */
    public void configureUpgradePanel() {
    	User u = ORMHelper.userDao.getCurrentUser();
    	if (u != null && currentProject != null && currentProject.getVisualsCount() >= u.getProjectAssetLimit()) {
    		showUpgradePanel();
    		TextView b = (TextView)findViewById(R.id.workspace_grid_upgrade_view);
    		b.setText(u.getProjectAssetLimit()+"-Item Limit Reached");
    		if (u.isLiteSubscriptionType() || u.isAnonymous) {
    			b.setEnabled(true);
    		} else {
    			b.setEnabled(false);
    		}
    	} else {
    		hideUpgradePanel();
    	}
    }
    
    public void showUpgradePanel() {
    	TextView b = (TextView)findViewById(R.id.workspace_grid_upgrade_view);
    	b.setVisibility(View.VISIBLE);
    }
    
    public void hideUpgradePanel() {
    	TextView b = (TextView)findViewById(R.id.workspace_grid_upgrade_view);
    	b.setVisibility(View.GONE);
    }
    
    /**
     * The receiver goes first so that no broadcast reaches a grid being emptied. The listeners are
     * then removed, the children cleared, and the field set to null so receiver and result code
     * skip the grid.
     */
    protected void teardownWorkspaceGrid() {
    	if (workspaceReceiver != null) {
    		unregisterReceiver(workspaceReceiver);
    		workspaceReceiver = null;
    	}
    	if (workspaceGrid != null) {
    		workspaceGrid.removeOnItemClickListener();
    		workspaceGrid.removeOnRearrangeListener();
    		workspaceGrid.emptyGridView();
    		workspaceGrid = null;
    	}    	
    }
    
    /**
     * Called from onResume and createNewProject, so it first drops any registered receiver. The
     * adapter wraps getCurrentProject() as it is at call time, which makes a freshly created
     * project show at once.
     */
    protected void initiateWorkspaceGrid() {
    	if (workspaceReceiver != null) {
    		unregisterReceiver(workspaceReceiver);
    		workspaceReceiver = null;
    	}
    	
    	workspaceGrid = (DraggableGridView) findViewById(R.id.workspace_grid_view);
    	workspaceGrid.setAdapter(new WorkspaceGridViewAdapter(getBaseContext(), getCurrentProject()));
    	workspaceGrid.setOnRearrangeListener(new WorkspaceRearrangeListener());

    	// The listener is rebuilt on each call; it reads currentProject on every tap rather than
    	// capturing it.
    	createOnItemClickListenerForGrid();
    	
    	workspaceGrid.setOnItemClickListener(onItemClickListenerForGrid);
    	
    	// Besides redrawing, this also sends a processing request for the project to the
    	// BackendManager.
    	onVisualsNeedRefresh();
    	
    	// Registered last, after the grid is populated, so progress broadcasts only reach cells
    	// that already exist.
    	workspaceReceiver = new WorkspaceEventsReceiver();
    	registerReceiver(workspaceReceiver);
    }
    
    private void createOnItemClickListenerForGrid() {
    	onItemClickListenerForGrid = new AdapterView.OnItemClickListener() {        
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		// Visuals are queried again on each tap and the position is used as the list
        		// index. A position at or beyond the list size is ignored.
        		List<Visual> visuals = ORMHelper.visualDao.queryForVisuals(currentProject);
        		if (visuals.size() > position) {
	        		selectedVisual = visuals.get(position);
	        		if (selectedVisual instanceof TextVisual) {
	        			editTextSlide((TextVisual)selectedVisual);
	        		} else if (selectedVisual instanceof ImageVisual) {
	        			ImageVisual imageVisual = (ImageVisual) selectedVisual;
	        			// Images and footage can be edited only once their local data is loaded;
	        			// before that a tap does nothing.
	        			if (imageVisual.isLocalDataLoaded()) {
	        				editImageVisual(imageVisual);
	        			}
	        		} else if (selectedVisual instanceof FootageVisual) {
	        			FootageVisual footageVisual = (FootageVisual) selectedVisual;
	        			if (footageVisual.isLocalDataLoaded()) {
	        				editFootageVisual(footageVisual);
	        			}
	        		}
        		}
            }
    	};
    }
    
    public Project getCurrentProject() {
    	return currentProject;
    }
    
    /**
     * Sends the whole ImageVisual as an extra. On an OK result the EDIT_IMAGE_VISUAL_INTENT_ID
     * branch of onActivityResult refreshes the grid.
     */
    public void editImageVisual(ImageVisual imageVisual) {
        Intent editImageVisualIntent = new Intent();
        editImageVisualIntent.setClass(this, ImageVisualEditingActivity.class);        
        editImageVisualIntent.putExtra("kIMAGE_VISUAL", imageVisual);
        startActivityForResult(editImageVisualIntent, BackendManager.EDIT_IMAGE_VISUAL_INTENT_ID);
    }
    
    /**
     * Starts editing the TextSlide
     * 
     * @param textVisual slide that user wants to edit
     */
    public void editTextSlide(TextVisual textVisual) {   
    	Tracker.getInstance().trackEvent("create_video", "edit_text", "text_slide");  	
			
		// Only the visual's id is passed. The result's heading, subheading and id are later handed
		// to addOrEditTextVisual in onActivityResult.
		Intent editTextIntent = new Intent(this, TextSlideEditingActivity.class);
		editTextIntent.putExtra("com.calrato.android.TextSlide", textVisual.id);
		startActivityForResult(editTextIntent, BackendManager.ADD_OR_EDIT_TEXT_INTENT_ID);
    }
    
	/**
	 * Removes only the database row; nothing here refreshes the grid or the upgrade panel.
	 */
	public void deleteTextSlide(TextVisual textVisual){
		ORMHelper.textVisualDao.delete(textVisual);
	}
	
    /**
     * Starts editing the footage visual
     * 
     * @param footageVisual footage that user wants to edit
     */
    public void editFootageVisual(FootageVisual footageVisual) {
        // onActivityResult has no branch for EDIT_VIDEO_VISUAL_INTENT_ID, so on return only the
        // project refresh and the grid rebuild in onResume apply.
        Intent editVideoVisualIntent = new Intent();
        editVideoVisualIntent.setClass(this, FootageVisualEditingActivity.class);        
        editVideoVisualIntent.putExtra("kFOOTAGE_VISUAL", footageVisual);
        startActivityForResult(editVideoVisualIntent, BackendManager.EDIT_VIDEO_VISUAL_INTENT_ID);
	}
    
    /**
     * The grid part runs only while a grid is attached. The processing request to the
     * BackendManager is always sent, carrying currentProject as it is at that moment.
     */
    protected void onVisualsNeedRefresh() {
    	if (workspaceGrid != null) {
    		workspaceGrid.refreshGrid();
    		setWorkspaceGridState();
    	}
    	Intent processVisualsIntent = new Intent(getBaseContext().getApplicationContext(), BackendManager.class);
		processVisualsIntent.setAction("com.calrato.android.videoslideshow.BackendManager.ACTION_PROCESS_IMAGE_AND_FOOTAGE_VISUALS");
		processVisualsIntent.putExtra("kPROJECT", currentProject);
		getBaseContext().getApplicationContext().startService(processVisualsIntent);
    }

    /**
     * Does nothing without a project or when its id is negative. With zero visuals it hides the
     * grid and shows the instruction panel; otherwise it shows the grid and hides the panel. The
     * vignette background is set in both cases.
     */
    private void setWorkspaceGridState() {
    	if (currentProject != null && currentProject.id >= 0) {
    		boolean noVisuals;
			if (ORMHelper.visualDao.countVisuals(currentProject) == 0) {
				noVisuals = true;
			} else {
				noVisuals = false;
			}
	        // toggle display of grid vs illust/instructions based on number of visuals
			final View layout = findViewById(R.id.workspace_layout);
	        if (noVisuals) {
	        	workspaceGrid.setVisibility(View.GONE);
	        	layout.setBackgroundResource(R.drawable.vignette_bg);
	        	// Turns on dithering for both the layout background and the window background, so
	        	// the vignette gradient is drawn with dithering.
	        	layout.getBackground().setDither(true);
	        	getWindow().getDecorView().getBackground().setDither(true);
	        	findViewById(R.id.workspace_no_visuals).setVisibility(View.VISIBLE);
	        	
	        	// set appropriate instruction text
	        	TextView instructionText = (TextView) findViewById(R.id.add_photos_video_text);
	        	// The instruction string depends on the footage feature flag, matching the tip
	        	// texts chosen in onCreate.
	        	if (FeatureConfig.isFootage_enabled()) {
	        		instructionText.setText(R.string.instruction_step_2);	
	        	} else {
	        		instructionText.setText(R.string.instruction_step_2b);        		
	        	}
	        	
	        } else {
	        	workspaceGrid.setVisibility(View.VISIBLE);
	        	layout.setBackgroundResource(R.drawable.vignette_bg);
	        	findViewById(R.id.workspace_no_visuals).setVisibility(View.GONE);
	        }
    	}
    }
        
    /**
     * Sends only the project id, and only for an existing project with a non-negative id.
     * Completion arrives as REPORT_PROJECT_SAVED_REMOTELY, which the receiver uses to refresh this
     * project.
     */
    protected void saveCurrentProjectRemotely() {
    	if (currentProject != null && currentProject.id >= 0) {
    		Intent saveProjectIntent = new Intent(getBaseContext().getApplicationContext(), BackendManager.class);
    		saveProjectIntent.setAction("com.calrato.android.videoslideshow.BackendManager.ACTION_SAVE_PROJECT");
    		saveProjectIntent.putExtra("kPROJECT_ID", currentProject.id);
    		getBaseContext().getApplicationContext().startService(saveProjectIntent);
    	}
    }
    
    /**
     * For each image and footage visual not yet uploaded, looked up by position, a cancel request
     * goes to the BackendManager. The cell receivers are then released and the project is marked
     * for deletion. With createNewAfter set, a replacement project is created even when there was
     * no current project.
     */
    protected void discardCurrentProject(boolean createNewAfter) {
    	if (currentProject != null) {
    		// tell backendman to cancel uploads
        	
        	// get all images on this project
        	for (int i=0; i<ORMHelper.imageVisualDao.countImageVisualsForProject(currentProject); i++) {
        		ImageVisual img = ORMHelper.imageVisualDao.getImageVisualByPosition(currentProject, i);
        		if (img != null && !img.isUploadedToRemote()) {
        			Intent cancelImageUpload = new Intent(getBaseContext().getApplicationContext(), BackendManager.class);
        			cancelImageUpload.setAction("com.calrato.android.videoslideshow.BackendManager.ACTION_CANCEL_IMAGE_UPLOAD");
        			cancelImageUpload.putExtra("kIMAGE_VISUAL_ID", img.id);
        			getBaseContext().getApplicationContext().startService(cancelImageUpload);
        		}
        	}
        	// get all footage on this project
        	for (int i=0; i<ORMHelper.footageVisualDao.countFootageVisualsForProject(currentProject); i++) {
        		FootageVisual footageVis = ORMHelper.footageVisualDao.getFootageVisualByPosition(currentProject, i);
        		if (footageVis != null && !footageVis.isUploadedToRemote()) {
        			Intent cancelFootageUpload = new Intent(getBaseContext().getApplicationContext(), BackendManager.class);
        			cancelFootageUpload.setAction("com.calrato.android.videoslideshow.BackendManager.ACTION_CANCEL_FOOTAGE_UPLOAD");
        			cancelFootageUpload.putExtra("kFOOTAGE_VISUAL_ID", footageVis.id);
        			getBaseContext().getApplicationContext().startService(cancelFootageUpload);
        		}
        	}

        	
        	// b/c we are going to be discarding this, make sure to get rid of all of the receivers for visual- imageloader pushes
        	try {
        		// If workspaceGrid is null, as it is after onPause, the resulting exception is
        		// caught and cell unregistering is skipped.
        		for (int i=0; i<workspaceGrid.getChildCount(); i++) {
        			View v = workspaceGrid.getChildAt(i);
        			if (v instanceof ImageVisualCell) {
        				ImageVisualCell ivc = (ImageVisualCell)v;
        				ivc.unregisterSelfAsReceiver();
        			} else if (v instanceof FootageVisualCell) {
        				FootageVisualCell fvc = (FootageVisualCell)v;
        				fvc.unregisterSelfAsReceiver();
        			}                		
        		}
        	} catch (Exception e) {
        		// don't think we need to do anything here
        	}
        	
     		// just mark project for delete (will ease deleting from rest of workspace)
			ORMHelper.projectDao.markProjectForDeletion(currentProject);
			// hit backendman to run project garbage collection
			Intent cleanProjectsIntent = new Intent(getApplicationContext(), BackendManager.class);
			cleanProjectsIntent.setAction("com.calrato.android.videoslideshow.BackendManager.ACTION_CLEANUP_PROJECTS");
			getApplicationContext().startService(cleanProjectsIntent);
    	}
    	if (createNewAfter) {
    		createNewProject();
    	}
    }

    /**
     * On success the grid is attached to the new project and a remote save is requested. If the
     * DAO returns null, a toast is shown and the activity finishes.
     */
    public void createNewProject() {
    	// create a new project
    	currentProject = ORMHelper.projectDao.createNewProject();
    	if (currentProject != null) {
    		// successfully created
    		initiateWorkspaceGrid();
    		saveCurrentProjectRemotely();
    		// track it
    	    Tracker.getInstance().trackEvent("create_video", "new_project_created", "button");        
    	} else {
    		// something went sour...
    		Toast.makeText(getBaseContext(), "There was an error creating your video.", Toast.LENGTH_LONG).show();
    		finish();
    	}
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.video_tools_menu, menu);

		// The info icon's bitmap sets the size. The tools and preview icons are resized to its
		// width and height and tinted white, so all three action-bar icons match.
		Bitmap infoIconBitmap = ImageUtils.getBitmap(menu.findItem(R.id.project_information).getIcon());
		Bitmap toolsIconBitmap = ImageUtils.getBitmap(menu.findItem(R.id.video_tools_show_tools).getIcon());
		Bitmap previewIconBitmap = ImageUtils.getBitmap(menu.findItem(R.id.video_tools_preview_menu_item).getIcon());
		
		int infoIconWidth = infoIconBitmap.getWidth();
		int infoIconHeight = infoIconBitmap.getHeight();
		
		Drawable resizedToolsIcon = ImageUtils.getResizedDrawable(toolsIconBitmap, infoIconWidth, infoIconHeight, getResources());
		Drawable resizedPreviewIcon = ImageUtils.getResizedDrawable(previewIconBitmap, infoIconWidth, infoIconHeight, getResources());
		
		resizedToolsIcon = ImageUtils.setTint(resizedToolsIcon, Color.WHITE);
		resizedPreviewIcon = ImageUtils.setTint(resizedPreviewIcon, Color.WHITE);
		
		menu.findItem(R.id.video_tools_show_tools).setIcon(resizedToolsIcon);
		menu.findItem(R.id.video_tools_preview_menu_item).setIcon(resizedPreviewIcon);
		
		return true;
	}
    
    /**
     * Starts preview video activity.  Fires from Preview Menu Item
     * 
     * Validates submission
     *  - validates that network is available 
     *  - validates that all visuals are uploaded to backend
     *  - if validations pass, start preview action
     *    else shows an error alert
     * 
     */
    public void userWantsToPreviewProject(){
    	// Checks run in a fixed order and stop at the first failure: network, at least one image
    	// or footage visual, visuals uploaded, custom song uploaded, then the validator's error
    	// list.
    	Tracker.getInstance().trackEvent("create_video", "preview_request", "button");
    	
		// check if network is available
		if (!SlideshowBackendUtil.isNetworkAvailable(this)) {
			Alert.alert(this, "No Internet Connection", "Please connect to the Internet to preview your video.");
			return;
		}
		
		// check project has at least 1 piece of footage or image visual
		
		if (ProjectValidator.imageFootageVisualCount(currentProject) <= 0) {
			String title = "Please Add Photo or Video";
			String msg = "Your video must contain at least one photo or video clip.";
			if (!FeatureConfig.isFootage_enabled()) {
				title = "Please Add Photos";
				msg = "Your video must contain at least one photo.";
			}
			Alert.alert(this, title, msg);			
			return;
		}
		// check if all visuals on project have remotely uploaded data
		if (!ProjectValidator.imagesFootageAreUploaded(currentProject)){
			Alert.alert(this, "Please Wait a Moment", "Your items are still uploading.");
			return;
		}
		// check that any custom song has uploaded
		if (!ProjectValidator.customSongIsUploadedIfCustom(currentProject)) {
			Alert.alert(this, "Please Wait a Moment", "Your song is still uploading.");
			return;
		}

		// Only the first validation error is shown, in a dismiss-only dialog.
		List<String> projectValidationErrs = ProjectValidator.validateForPreview(currentProject);
		if (projectValidationErrs.size() > 0) {
    		new AlertDialog.Builder(this).setTitle("Error")
    									 .setMessage(projectValidationErrs.get(0))
    									 .setCancelable(true)
    									 .setNeutralButton("OK", new DialogInterface.OnClickListener() {
    										 public void onClick(DialogInterface dialog, int id) {
    											 dialog.dismiss();
    										 }
    									 }).create()
    									   .show();
    	} else {
        	//start Activity
        	Intent previewIntent = new Intent();
        	previewIntent.setClass(this, VideoPreviewActivity.class);
        	previewIntent.putExtra("kPROJECT", currentProject);
        	// When the preview screen returns RENDER_REQUEST_SUCCESSFUL_RESULT_CODE,
        	// onActivityResult finishes the workspace.
        	startActivityForResult(previewIntent, AppConstants.PREVIEW_SCREEN_INTENT_ID);
    	
    	}
    }
    
    
    public void showProjectInformation(){
    	Tracker.getInstance().trackEvent("create_video", "info_tapped", "button");
	    Intent projectInfoIntent = new Intent(this, ProjectInformationActivity.class);
	    projectInfoIntent.putExtra("kPROJECT", currentProject);
	    startActivity(projectInfoIntent);
    }
    

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	// Every item, known or not, is reported as handled, because the method always returns
    	// true.
    	switch(item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.project_information:
    			showProjectInformation();
    			break;
    		case R.id.video_tools_show_tools:
    			// Shows the panel from any state other than VISIBLE, including INVISIBLE, and
    			// hides it only when it is currently visible.
    			switch(videoToolsView.getVisibility())
    			{
    				case View.VISIBLE:
    					videoToolsView.setVisibility(View.GONE);
    					break;
    				case View.GONE:
    					videoToolsView.setVisibility(View.VISIBLE);
    					break;
    				default:
    					videoToolsView.setVisibility(View.VISIBLE);
    			}
    			break;
    		case R.id.video_tools_preview_menu_item:
    			userWantsToPreviewProject();
                break;
        }
        return true;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
    	// The project is refreshed first so that edits the child screen made through the DAOs are
    	// seen. If the refresh fails, the project is logged and dropped.
    	if (currentProject != null) {
    		try {
				ORMHelper.projectDao.refresh(currentProject);
			} catch (SQLException e) {
				ANLog.err("Exception while trying to refresh the current project in WorkspaceActivity.onActivityResult()");
				currentProject = null;
			}
    	}
    	// A successful render request finishes the workspace, but execution still continues into
    	// the extras handling below.
    	if (requestCode == AppConstants.PREVIEW_SCREEN_INTENT_ID && resultCode == AppConstants.RENDER_REQUEST_SUCCESSFUL_RESULT_CODE) {
    		finish();
    	}    	
    	if (data != null && data.getExtras() != null) {
    		// Every branch below requires a result intent with extras; a cancelled screen that
    		// returns no data only gets the refresh above.
    		if ( requestCode == AppConstants.CHANGE_STYLE_SCREEN_INTENT_ID && resultCode == Activity.RESULT_OK ) {
    			// If the request to get the style name is successful
    			if ( data.getExtras().getString("com.calrato.android.styleselection.EXTRAS_KEY_STYLE_SELECTED") != null ) {
    				// Get the style name as internal string
    				String styleInternalName = data.getExtras().getString("com.calrato.android.styleselection.EXTRAS_KEY_STYLE_SELECTED");
	    			
    				// Get the style by the internal name
	    			Style newStyle = ORMHelper.styleDao.getStyleByName(styleInternalName);
	    			
	    			// Set the current project's style
	    			currentProject.changeProjectStyle(newStyle);
    			}
    		} else if ( requestCode != AppConstants.CHANGE_STYLE_SCREEN_INTENT_ID ) {
    			if ( requestCode == AppConstants.CHANGE_SONG_SCREEN_INTENT_ID && resultCode == Activity.RESULT_OK ) {
    				// A missing id reads as -1, and both it and 0 fail the greater-than-zero
    				// check, leaving the song unchanged. A lookup SQLException is logged as a
    				// warning and the project keeps its old song.
    				int chosenSongId = data.getExtras().getInt("com.calrato.android.styleselection.CHOSEN_SONG_ID", -1);
    				if ( chosenSongId > 0 ) {
    					try {
							Song chosenSong = ORMHelper.songDao.queryForId(chosenSongId);
							currentProject.changeProjectSong(chosenSong);
						} catch (SQLException e) {
							ANLog.warn("Could not set song for project to songid:" + chosenSongId + " ... got the following error: " + e.getLocalizedMessage());
						}
    				}
    			} else if ( requestCode == AppConstants.ADD_PHOTO_SCREEN_INTENT_ID && resultCode == Activity.RESULT_OK ) {
    				// Get an array of the photos the user has selected from the photo picker
    				ArrayList<String> media = data.getExtras().getStringArrayList("com.calrato.android.photopicker.EXTRAS_KEY_PHOTO_LIST");
    				// Sorts the picked paths by the MIME type of their extension. For example,
    				// "a/IMG.JPG" gives "jpg", whose image type puts it in photos, while
    				// "b/clip.mp4" resolves to a video type and goes to videos. Paths without a
    				// dot, or with an extension MimeTypeMap does not know, are dropped.
    				List<String> videos, photos;
    				if(media != null) {
        				videos = new ArrayList<String>(); 
        				photos = new ArrayList<String>();
    			        
        				for (String path : media) {
        					if (path.lastIndexOf(".") != -1) {
        						String ext = path.substring(path.lastIndexOf(".")+1).toLowerCase();
        				        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        				        if (type  != null) {
	        				        if (type.startsWith("image")){
	        				            photos.add(path);
	        				        } else if(type.startsWith("video")){
	        				        	videos.add(path);
	        				        }       				        	
        				        }
        					}
        				}
        				
        				// Photos are added before footage. Only the footage call returns a map of
        				// per-path failures.
        				ORMHelper.imageVisualDao.addDeviceImagesToProject(getCurrentProject(), photos);
        				Tracker.getInstance().trackEvent("create_video", "photos_added", "menu_item", photos.size());
        				HashMap<String, String> addFootageFailures = ORMHelper.footageVisualDao.addDeviceFootageToProject(getCurrentProject(), videos);
        				if(addFootageFailures != null && addFootageFailures.size() > 0){
        					String message = getString(R.string.workspace_footage_add_generic_error);
        					
        					// Starts from the generic message and switches to the too-short
        					// message as soon as any failure equals
        					// ADD_FOOTAGE_ERROR_VIDEO_TOO_SHORT, so one too-short clip decides the
        					// toast text.
        					for (String aKey : addFootageFailures.keySet()) {
        						if (addFootageFailures.get(aKey) == FootageVisualDao.ADD_FOOTAGE_ERROR_VIDEO_TOO_SHORT) {
        							message = getString(R.string.workspace_fooage_add_too_short_error);
        							break;
        						}
        					}
        					Toast alert = Toast.makeText(this, message, Toast.LENGTH_LONG);
		    				alert.setGravity(Gravity.CENTER, 0, 0);
		    				alert.show();
        				}
        				Tracker.getInstance().trackEvent("create_video", "footage_added", "menu_item", videos.size());
        				// After adding, the grid is refreshed and scrolled to the bottom, where
        				// new items appear, and the asset-limit panel is checked again.
        				onVisualsNeedRefresh();
        	    		if (workspaceGrid != null) {
        	    			workspaceGrid.scrollToBottom();
        	    		}
        	    		configureUpgradePanel();
    				}
    			} else if ( requestCode == BackendManager.ADD_OR_EDIT_TEXT_INTENT_ID && resultCode == Activity.RESULT_OK ) {
    				String heading = data.getStringExtra("com.calrato.android.videoslideshow.BackendManager.heading");
    				String subheading = data.getStringExtra("com.calrato.android.videoslideshow.BackendManager.subheading");
    				// Falls back to TextSlideEditingActivity.DEFAULT_TEXT_SLIDE_ID when the result
    				// has no id. The add path in onVideoToolsClick starts the editor without one.
    				int visualId = data.getIntExtra("com.calrato.android.TextSlide", TextSlideEditingActivity.DEFAULT_TEXT_SLIDE_ID);
    				ORMHelper.textVisualDao.addOrEditTextVisual(currentProject, heading, subheading, visualId);
    				onVisualsNeedRefresh();
    	    		if (workspaceGrid != null) {
    	    			workspaceGrid.scrollToBottom();
    	    		}
    	    		configureUpgradePanel();
    			} else if (requestCode == BackendManager.EDIT_IMAGE_VISUAL_INTENT_ID && resultCode == Activity.RESULT_OK) {
    				onVisualsNeedRefresh();
    			}
    		}
    	}

    }
    
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// Returning false reports that no navigation item was handled.
		return false;
	}
    
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override 
    public void onBackPressed() { 
		// A default project is deleted outright and the activity finishes. Any other project gets
		// a Save or Discard prompt. Save refreshes the project, releases the cell receivers and
		// finishes, leaving the project in the database; Discard marks it for deletion without
		// creating a replacement.
		if (currentProject.isDefault()) {
			// delete the current project b/c it isn't actually anything interesting
			ORMHelper.projectDao.delete(currentProject); 
			finish();
		} else {
	        AlertDialog.Builder alert = new AlertDialog.Builder(this);
	        
	        alert.setTitle("Video in Progress");
	        alert.setMessage("You have a video in progress. Would you like to save it?");
	 
	        alert.setPositiveButton("Save", new DialogInterface.OnClickListener() {
	
	            public void onClick(DialogInterface dialog, int which) {
	                try {
	                	// just refresh the project
	    				ORMHelper.projectDao.refresh(currentProject);
	    			} catch (SQLException e) {
	    				e.printStackTrace();
	    			}
	                // we are leaving the workspace, so get rid of all of the receivers for visual- imageloader pushes
		        	try {
		        		// If the grid is already gone, the exception is caught and finish still
		        		// runs.
		        		for (int i=0; i<workspaceGrid.getChildCount(); i++) {
		        			View v = workspaceGrid.getChildAt(i);
		        			if (v instanceof ImageVisualCell) {
		        				ImageVisualCell ivc = (ImageVisualCell)v;
		        				ivc.unregisterSelfAsReceiver();
		        			} else if (v instanceof FootageVisualCell) {
		        				FootageVisualCell fvc = (FootageVisualCell)v;
		        				fvc.unregisterSelfAsReceiver();
		        			}                		
		        		}
		        	} catch (Exception e) {
		        		// don't think we need to do anything here
		        	}
	                finish();
	            }
	        });
	        alert.setNegativeButton("Discard Video", new DialogInterface.OnClickListener() {
	
	            public void onClick(DialogInterface dialog, int which) {
	            	// Passes false so no replacement project is created, because the activity
	            	// closes right after.
	            	discardCurrentProject(false);
	            	finish();
	            }
	        });        
	        alert.show();
	    }
	}
	
	/**
	 * The add-photos and add-text buttons first compare the visual count with the user's asset
	 * limit, and at or over it they show the limit dialog instead of a screen. The song button has
	 * no limit check. Whatever was clicked, the tools panel is hidden afterwards.
	 */
	public void onVideoToolsClick(View v) {
		switch (v.getId()) {
    		case R.id.video_tools_change_style_button: {
    			// Show the change style screen
    	    	Tracker.getInstance().trackEvent("create_video", "style_change_style", "menu_item");
    			Intent changeStyleIntent = new Intent();
    			changeStyleIntent.setClass(this, StyleSelectionActivity.class);
    			startActivityForResult(changeStyleIntent, AppConstants.CHANGE_STYLE_SCREEN_INTENT_ID);
    			break;
    		}
    		case R.id.video_tools_change_song_button: {
    			// Show the add change of song screen
    			Intent changeSongIntent = new Intent();
    			changeSongIntent.setClass(this, ChooseSongActivity.class);
    			startActivityForResult(changeSongIntent, AppConstants.CHANGE_SONG_SCREEN_INTENT_ID);
    			break;
    		}
    		case R.id.video_tools_add_photos_button: {
    			// Show the add photo screen
    	    	Tracker.getInstance().trackEvent("create_video", "add_photos", "menu_item");
    	    	User currUser = ORMHelper.userDao.getCurrentUser();
    	    	// For example, with a limit of 10 and 10 visuals the dialog is shown and the
    	    	// picker never opens. With no current user the check is skipped.
    	    	if (currUser != null && currentProject.getVisualsCount() >= currUser.getProjectAssetLimit()) {
    	    		displayUpgradeOrLimitNotification();
    	    	} else {
	    			Intent addPhotosIntent = new Intent();
	    			// REORDER_TO_FRONT brings an existing picker instance in this task to the
	    			// front instead of stacking a new one.
	    			addPhotosIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	    			addPhotosIntent.setClass(this, CalratoPhotoPickerActivity.class);		
	    			int assetCount = ORMHelper.visualDao.countVisuals(currentProject);
	    			addPhotosIntent.putExtra("com.calrato.android.videoslideshow.activities.CURRENT_PROJECT_ASSET_COUNT", assetCount);
	    			// The picker receives the current asset count and the number the project
	    			// allows to be added in one pass, as computed by
	    			// assetsAllowedToBeAddedConcurrently from that count.
	    			int assetsAllowed = currentProject.assetsAllowedToBeAddedConcurrently(assetCount);
	    			addPhotosIntent.putExtra("com.calrato.android.photopicker.EXTRAS_PHOTO_PICKER_MAX_ADD_KEY", assetsAllowed);
	    			
	    			// Lite and anonymous users get the upgrade option in the photo picker
	    			if ( currUser != null && (currUser.isLiteSubscriptionType() || currUser.isAnonymous)) {
	    				addPhotosIntent.putExtra("com.calrato.android.photopicker.EXTRAS_PHOTO_PICKER_DISPLAY_UPGRADE_KEY", true);
	    			}
	    			
	    			startActivityForResult(addPhotosIntent, AppConstants.ADD_PHOTO_SCREEN_INTENT_ID);
    	    	}
    			break;
    		}
    		case R.id.video_tools_add_text_button: {
    			User currUser = ORMHelper.userDao.getCurrentUser();
    	    	Tracker.getInstance().trackEvent("create_video", "add_text", "menu_item");  
    			if (currUser != null && currentProject.getVisualsCount() >= currUser.getProjectAssetLimit()) {
    				displayUpgradeOrLimitNotification();
    			} else {
		    		Intent addTextIntent = new Intent();
		    		addTextIntent.setClass(this, TextSlideEditingActivity.class);
		    		startActivityForResult(addTextIntent, BackendManager.ADD_OR_EDIT_TEXT_INTENT_ID);
    			}
    			break;
    		}
		}
		// Close tools menu
		dismissVideoTools();
	}
	
	public void dismissVideoTools() {
		if(videoToolsView != null) {
			videoToolsView.hide();
		}
	}
	
	/**
	 * Lite and anonymous users see an upgrade prompt whose Upgrade button opens the upgrade
	 * screen. Other users see a plain notice that they have reached the limit, with an OK button
	 * that dismisses it.
	 */
	public void displayUpgradeOrLimitNotification() {	
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		User currU = ORMHelper.userDao.getCurrentUser();
		if (currU != null && (currU.isLiteSubscriptionType() || currU.isAnonymous)) {

	        alert.setTitle("Upgrade to Plus");
	        alert.setMessage("Upgrade to Calrato Plus to add more than "+currU.getProjectAssetLimit()+" items.");
	 
	        alert.setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
	
	            public void onClick(DialogInterface dialog, int which) {
	                showUpgrade();
	            }
	        });
	        alert.setCancelable(true);
	        alert.setNegativeButton("No, Thanks", new DialogInterface.OnClickListener() {
	
	            public void onClick(DialogInterface dialog, int which) {
	            	declineUpgrade();
	            }
	        });
		} else if(currU != null)	{
			alert.setTitle("Max Items Reached");
			alert.setMessage("You can only add "+currU.getProjectAssetLimit()+" items to your project.");
			
			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();					
				}
			});
			alert.setCancelable(true);
		}        
		if(alert != null) {
	        alert.show();			
		}
	}
	
    /**
     * Starts the upgrade screen with an empty extras bundle. It is not started for a result, so
     * nothing comes back to onActivityResult.
     */
    public void showUpgrade() {    
    	Intent intent = new Intent();
		intent.setClass(this, UpgradeAccountActivity.class);	
		
		Bundle extras = new Bundle();
				
		intent.putExtras(extras);
		
		startActivity(intent);
    }
    
    /**
     * Overload that takes a View so it can serve as a click handler; it ignores the view and
     * delegates.
     */
    public void showUpgrade(View v) {
    	showUpgrade();
    }
    
    /**
     * Only logs the decline; the dialog closes by itself.
     */
    public void declineUpgrade() {
    	ANLog.info("Negative click!");
    }
    
	/**
	 * Registers the same receiver twice: once with the context, so only senders holding
	 * BROADCAST_PERMISSION can deliver, and once with LocalBroadcastManager. Each action can
	 * therefore arrive through either channel. unregisterReceiver below removes both
	 * registrations.
	 */
	protected void registerReceiver(WorkspaceEventsReceiver r) {
		getBaseContext().registerReceiver(r, workspaceReceiver.getIntentFilter(), VideoSlideshowApplication.BROADCAST_PERMISSION, null);
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(r, r.getIntentFilter());
	}
	
	protected void unregisterReceiver(WorkspaceEventsReceiver r) {
        getBaseContext().unregisterReceiver(r);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(r);
	}
	
    
    /**
     * When shouldChooseAgain is true, "Choose another song?" is appended to the message, OK
     * reopens the song chooser for CHANGE_SONG_SCREEN_INTENT_ID, and Cancel only dismisses.
     * Otherwise there is a single OK. The caller creates and shows the dialog.
     */
    protected AlertDialog.Builder songUploadFailureAlertBuilder(String failureTitle, String failureMessage, boolean shouldChooseAgain) {
    	String alertMessage = (shouldChooseAgain ? failureMessage+"\n\nChoose another song?" : failureMessage);
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(failureTitle)
    		.setMessage(alertMessage);
    	
    	if (shouldChooseAgain) {
    		builder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            // choose song again
                            Intent changeSongIntent = new Intent();
                			changeSongIntent.setClass(WorkspaceActivity.this, ChooseSongActivity.class);
                			startActivityForResult(changeSongIntent, AppConstants.CHANGE_SONG_SCREEN_INTENT_ID);
                        }
                    }).setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                           dialog.dismiss();
                        }
                    });
    	} else {
    		builder.setCancelable(true)
				   .setNeutralButton("OK", new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int id) {
						   dialog.dismiss();
					   }
				   });
    	}
    	return builder;
    }
    
	/**
	 * Persists the move from oldIndex to newIndex in the database, then refreshes the grid and
	 * requests processing again.
	 */
	protected class WorkspaceRearrangeListener implements OnRearrangeListener {
		public WorkspaceRearrangeListener() {}
		
		public void onRearrange(int oldIndex, int newIndex) {
			ORMHelper.visualDao.rearrangeVisuals(getCurrentProject(), oldIndex, newIndex);
			onVisualsNeedRefresh();
		}
	}
	
	protected class WorkspaceEventsReceiver extends BroadcastReceiver {
		
		public WorkspaceEventsReceiver() {
			
		}
		
    	/**
    	 * Builds a new filter on every call. The same set of actions is used for both the system
    	 * and the local registrations.
    	 */
    	public IntentFilter getIntentFilter() {
    		IntentFilter intentFilter = new IntentFilter("com.calrato.android.appservicelib.AppServiceManager.REPORT_PROJECT_SAVED_REMOTELY");
    		intentFilter.addAction("com.calrato.android.videoslideshow.BackendManager.REPORT_PROGRESS_UPLOADING_IMAGE_VISUAL");
    		intentFilter.addAction("com.calrato.android.videoslideshow.BackendManager.REPORT_PROGRESS_UPLOADING_FOOTAGE_VISUAL");
    		intentFilter.addAction("com.calrato.android.appservicelib.AppServiceManager.REPORT_FAILED_PRELOAD_FOR_FOOTAGE_VISUAL");
    		intentFilter.addAction("com.calrato.android.videoslideshow.usersongs.BC_INTENT_ACTION_UUS_FAILED");
    		intentFilter.addAction("com.calrato.android.videoslideshow.usersongs.BC_INTENT_ACTION_UUS_SUCCEEDED"); 
    		intentFilter.addAction("com.calrato.android.videoslideshow.usersongs.BC_INTENT_REPORT_UUS_PROGRESS");
    		return intentFilter;
    	}
    	
    	/**
    	 * Reloads the current project from the database. A failure is only logged, and the
    	 * in-memory object stays as it was.
    	 */
    	protected void refreshWorkspaceProject() {
    		Project workspaceProj = getCurrentProject();
			try {
				ORMHelper.projectDao.refresh(workspaceProj);
			} catch (SQLException e) {
				ANLog.warn("Couldn't refresh project in broadcast receiver for workspace activity. ");
			}
    	}
    	
    	@Override
    	public void onReceive(Context c, Intent i) {
    		String receivedAction = i.getAction();
    		// Only a save report for the project shown here triggers a refresh. A missing id reads
    		// as -1.
    		if (receivedAction.equals("com.calrato.android.appservicelib.AppServiceManager.REPORT_PROJECT_SAVED_REMOTELY")) {
    			int savedProjectId = i.getIntExtra("kPROJECT_ID", -1);
    			Project workspaceProj = getCurrentProject();
    			
    			// if saved proj is our proj, refresh in workspace grid
    			if (workspaceProj != null && workspaceProj.id == savedProjectId) {
    				refreshWorkspaceProject();
    			}
        	} else if (receivedAction.equals("com.calrato.android.videoslideshow.BackendManager.REPORT_PROGRESS_UPLOADING_IMAGE_VISUAL")) {
	    		int imageVisualId = i.getIntExtra("kIMAGE_VISUAL_ID", -1);
	    		// only using 90% for uploading - final 10% for preprocessing
	    		int imageVisualProgress = i.getIntExtra("kVISUAL_PROGRESS", -1) * 9 / 10;
	    		
	    		if (workspaceGrid != null) {
	    			for (int j=0; j<workspaceGrid.getChildCount(); j++) {
	    				View v = workspaceGrid.getChildAt(j);
	    				if (v instanceof ImageVisualCell) {
	    					ImageVisualCell ivc = (ImageVisualCell)v;
	    					// A cell matches when its getId() equals the visual id from the
	    					// broadcast. Cells of the other visual type are skipped.
	    					if (ivc.getId() == imageVisualId) {
	    						ivc.setProgress(imageVisualProgress);
	    					}
	    				}
	    			}
	    		}
    		} else if (receivedAction.equals("com.calrato.android.videoslideshow.BackendManager.REPORT_PROGRESS_UPLOADING_FOOTAGE_VISUAL")) {
        		int footageVisualId = i.getIntExtra("kFOOTAGE_VISUAL_ID", -1);
        		// only using 90% for uploading - final 10% for preprocessing
        		int footageVisualProgress = i.getIntExtra("kVISUAL_PROGRESS", -1) * 9 / 10;
	    		if (workspaceGrid != null) {
	    			for (int j=0; j<workspaceGrid.getChildCount(); j++) {
	    				View v = workspaceGrid.getChildAt(j);
	    				if (v instanceof FootageVisualCell) {
	    					FootageVisualCell fvc = (FootageVisualCell)v;
	    					if (fvc.getId() == footageVisualId) {
	    						fvc.setProgress(footageVisualProgress);
	    					}
	    				}
	    			}
	    		}    		
        		
    		} else if (receivedAction.equals("com.calrato.android.appservicelib.AppServiceManager.REPORT_FAILED_PRELOAD_FOR_FOOTAGE_VISUAL")) {
    			// The toast shows only when the string resource resolves to a non-null value. The
    			// footage is then cancelled and deleted whether or not the toast appeared.
    			String msg = getString(R.string.workspace_fooage_preloading_error);
				if (msg != null) {
    	        	Toast alert = Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG);
    				alert.setGravity(Gravity.CENTER, 0, 0);
    				alert.show();    				
				}
				// Locks the receiver instance, a different monitor from the activity lock used by
				// the poll task.
				synchronized (this) {
				
					int footageVisualId = i.getIntExtra("kFOOTAGE_VISUAL_ID", -1);
				    // tell the backend manager to destroy the footage visual preloader
		            Intent cancelFootagePreload = new Intent(getBaseContext().getApplicationContext(), BackendManager.class);
		            cancelFootagePreload.setAction("com.calrato.android.videoslideshow.BackendManager.ACTION_CANCEL_FOOTAGE_PRELOAD");
		            cancelFootagePreload.putExtra("kFOOTAGE_VISUAL_ID", footageVisualId);
		            getBaseContext().getApplicationContext().startService(cancelFootagePreload);
		            
		            try {
						// The failed footage visual is deleted from the database and the grid
						// refreshed only if the row still exists. A missing id (-1) simply finds
						// nothing.
						FootageVisual footageVisual = ORMHelper.footageVisualDao.queryForId(new Integer(footageVisualId));
						if (footageVisual != null) {
							ORMHelper.footageVisualDao.delete(footageVisual);
							onVisualsNeedRefresh();
						}
					} catch (SQLException e) {
						ANLog.err("exception when trying to delete a footage visual that failed a preload with e: "+e);
					}
	    				
				}
    		} else if (receivedAction.equals("com.calrato.android.videoslideshow.usersongs.BC_INTENT_ACTION_UUS_FAILED")) {
    			// broadcast re: song upload failure
				int failedUserSongId = i.getIntExtra("com.calrato.android.videoslideshow.songselector.util.kUSER_SONG_ID", -1);
				int failureReasonInt = i.getIntExtra("com.calrato.android.videoslideshow.songselector.util.kFAILURE_REASON_EXTRA", -1);
				String failureMessage = i.getStringExtra("com.calrato.android.videoslideshow.songselector.util.kFAILURE_MESSAGE_EXTRA");
				String failureTitle = i.getStringExtra("com.calrato.android.videoslideshow.songselector.util.kFAILURE_TITLE_EXTRA");
				
				// validate failure reason
				UploadUserSongOp.FailureReason failureReason = UploadUserSongOp.FailureReason.UNKNOWN;
				// Indexes into the enum only when the ordinal is in range. For example, a missing
				// extra (-1) or a value equal to the enum's length stays UNKNOWN.
				if (failureReasonInt >= 0 && failureReasonInt < UploadUserSongOp.FailureReason.values().length) {
					failureReason = UploadUserSongOp.FailureReason.values()[failureReasonInt];
				}
				
				if (failureMessage == null) {
					failureMessage = "The song you selected could not be uploaded.";
				}
				
				if (failureTitle == null) {
					failureTitle = "Song Upload Error";
				}
				
				// Acts only when an id was sent and the project's song is custom with a type id
				// equal to the failed user-song id; failures for other songs are ignored here.
				if (failedUserSongId > -1) {
					// determine whether the project uses the failed song
					Project p = getCurrentProject();
					if (p != null && p.getSong() != null) {
						Song s = p.getSong();
						if (s.isCustomSong() && s.getTypeId() == failedUserSongId) {
							// this failed userSong is in project - reset project song &
							// alert user
							if (failureReason != UploadUserSongOp.FailureReason.NO_CONNECTIVITY) {
								// leave the song on the project if error was b/c no connectivity
								p.changeProjectSong(ORMHelper.librarySongDao.getDefaultSong());
							}
							
							// Choosing another song is offered only for BAD_FORMAT, BAD_REQUEST,
							// TOO_LARGE and TOO_LONG. For any other reason the user gets a single
							// OK.
							AlertDialog.Builder chooseAgainBldr = songUploadFailureAlertBuilder(failureTitle, failureMessage, 
									(failureReason == UploadUserSongOp.FailureReason.BAD_FORMAT | 
									 failureReason == UploadUserSongOp.FailureReason.BAD_REQUEST |
									 failureReason == UploadUserSongOp.FailureReason.TOO_LARGE |
									 failureReason == UploadUserSongOp.FailureReason.TOO_LONG)
							);
							chooseAgainBldr.create().show();
							closeUploadSongProgressView();
						}
					}
				}
			} else if (receivedAction.equals("com.calrato.android.videoslideshow.usersongs.BC_INTENT_ACTION_UUS_SUCCEEDED")) {
				// Closes the banner only when the successful upload is the project's current
				// custom song. A missing id (-1) will not close it unless the song's type id is
				// -1.
				int userSongId = i.getIntExtra("com.calrato.android.videoslideshow.songselector.util.kUSER_SONG_ID", -1);
				Project p = getCurrentProject();
				if (p != null) {
					Song s = p.getSong();
					if (s != null && s.isCustomSong()) {
						int currentUserSongId = s.getTypeId();
						if (currentUserSongId == userSongId) {
							// close progress view
							closeUploadSongProgressView();
						}
					}
				}
			} else if (receivedAction.equals("com.calrato.android.videoslideshow.usersongs.BC_INTENT_REPORT_UUS_PROGRESS")) {
				int userSongId = i.getIntExtra("com.calrato.android.videoslideshow.songselector.util.kUSER_SONG_ID", -1);
				Project p = getCurrentProject();
				if (p != null) {
					Song s = p.getSong();
					if (s != null && s.isCustomSong()) {
						int currentUserSongId = s.getTypeId();
						if (currentUserSongId == userSongId) {
							// update progress view
							int progress = i.getIntExtra("com.calrato.android.videoslideshow.songselector.util.kUPLOAD_PROGRESS", -1);
							// Values outside 0 to 100, including the -1 default for a missing
							// extra, are ignored so the bar keeps its last value.
							if (progress >= 0 && progress <=100) {
								updateUploadSongProgressView(progress);
							}
						}
					}
				}
			}
    	}
	}
}
