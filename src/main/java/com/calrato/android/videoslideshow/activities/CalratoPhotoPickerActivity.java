package com.calrato.android.videoslideshow.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.calrato.android.ANLog;
import com.calrato.android.featureconfig.FeatureConfig;
import com.calrato.android.photopicker.PhotoPickerActivity;
import com.calrato.android.photopicker.views.AutoFitTextView;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.calrato.android.slideshowbackend.model.Project;
import com.calrato.android.slideshowbackend.model.User;
import com.calrato.android.slideshowbackend.model.UserCapability;
import com.calrato.android.slideshowbackend.operations.DownloadVideoRenderOp;
import com.calrato.android.videoslideshow.R;
import com.calrato.android.videoslideshow.VideoSlideshowApplication;
import com.calrato.android.videoslideshow.analytics.Tracker;
import com.calrato.android.videoslideshow.billing.UpgradeAccountActivity;
import com.calrato.android.videoslideshow.billing.V3PurchaseBackendModule;
import com.calrato.android.videoslideshow.dialogs.Alert;
import com.calrato.backend.BackendBroadcastReceiver;
import com.calrato.backend.IBackend;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint( { "ParserError", "ParserError" } )
public class CalratoPhotoPickerActivity extends PhotoPickerActivity
{
  // Intent extra read in onCreate; when it is absent the project is treated as holding 0 assets.
  public static final String CURRENT_PROJECT_ASSET_COUNT = "com.calrato.android.videoslideshow.activities.CURRENT_PROJECT_ASSET_COUNT";
  
  private PhotoPickerBroadcastReceiver receiver;
  private PhotoPickerBroadcastReceiver loginReceiver;
  /** count of assets currently added to the user's project */
  private int currentProjectAssetCount;
  
  /** bundle of item keys and whether they're selected */
  private ArrayList<HashMap<Integer, Boolean>> selectedToRestore;
  private boolean shouldRestoreSelected;
  // Page 1 until onPause records the page that was showing.
  private int selectedAdapterIndexToRestore = 1;

  @Override
  public void onCreate( Bundle savedInstanceState )
  {
    super.onCreate( savedInstanceState );

    // set the title to "add photos and videos" if we're adding footage
    if ( FeatureConfig.isFootage_enabled() )
    {
      setTitle( R.string.add_photos_and_videos_title );
    }
    else
    {
      setTitle( R.string.add_photos_title );
    }

    //register for login feedback
    loginReceiver = new PhotoPickerBroadcastReceiver();
    // This receiver goes through the Context, the other one through the backend service provider,
    // and onDestroy unregisters each by the same route.
    registerReceiver( loginReceiver, loginReceiver.getIntentFilter(), VideoSlideshowApplication.BROADCAST_PERMISSION, null );
    
    //register for backend feedback
    receiver = new PhotoPickerBroadcastReceiver();
    IBackend backend = ( ( VideoSlideshowApplication )getApplication() ).getBackend();
    final V3PurchaseBackendModule purchaseModule = ( V3PurchaseBackendModule )backend.getModule( V3PurchaseBackendModule.PURCHASE_BACKEND_MODULE_IDENTIFIER, V3PurchaseBackendModule.class );
    if ( backend != null )
    {
      // Without a service provider the backend receiver is never registered; onDestroy checks for
      // the provider the same way.
      if ( backend.getBackendServiceProvider() != null )
      {
        backend.getBackendServiceProvider().registerReceiver( receiver );
      }
    }

    // track how many assets the project currently has in it
    currentProjectAssetCount = getIntent().getIntExtra( CURRENT_PROJECT_ASSET_COUNT, 0 );

    // legal agreement dialog popup from tapping on the legal text. think about maybe making a subclass for this
    AutoFitTextView pickerLegal = ( AutoFitTextView )findViewById( R.id.picker_legal_agreement );
    // Set as HTML so the terms phrase shows colored and underlined, hinting that it can be tapped.
    pickerLegal.setText( Html.fromHtml( "By uploading any content, I agree to the <font color=\"#3d91cc\"><u>Submission Terms</u></font>." ) );
    pickerLegal.setMaxTextSize( 15.0f );

    pickerLegal.setOnClickListener( new View.OnClickListener()
    {
      @Override
      public void onClick( View v )
      {
        Dialog legalTermsDialog = new Dialog( CalratoPhotoPickerActivity.this );
        legalTermsDialog.setContentView( R.layout.settings_popup );
        legalTermsDialog.setTitle( "Submission Terms" );
        TextView text = ( TextView )legalTermsDialog.findViewById( R.id.settings_popup_text );
        text.setText( R.string.submission_terms );
        text.setMovementMethod( new ScrollingMovementMethod() );
        legalTermsDialog.setCanceledOnTouchOutside( true );
        legalTermsDialog.show();
      }
    } );
  }

  @Override
  public void onDestroy()
  {
    // Unregistering a receiver that was never registered throws IllegalArgumentException; catching
    // it lets teardown still reach super.onDestroy.
    if ( receiver != null )
    {
      try
      {
        final IBackend backend = ( ( VideoSlideshowApplication )getApplication() ).getBackend();
        if ( backend != null )
        {
          if ( backend.getBackendServiceProvider() != null )
          {
            backend.getBackendServiceProvider().unregisterReceiver( receiver );
          }
        }
      }
      catch ( IllegalArgumentException e )
      {
        // it was never registered, just keep it moving
      }
    }
    if ( loginReceiver != null )
    {
      try
      {
        unregisterReceiver( loginReceiver );
      }
      catch ( IllegalArgumentException e )
      {
        //Don't worry, we didn't register it
      }
    }
    super.onDestroy();
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // if there were selected assets saved, implicitly assume that we were switched away from/left/locked etc while we had something selected, so set the current adapter
    if ( shouldRestoreSelected )
    {
      // Both flags are cleared first so the restore runs once per pause; only the pager page comes
      // back, not the selection itself.
      shouldRestoreSelected = false;
      selectedToRestore = null;
      photoPickerCategoryPager.setCurrentItem( selectedAdapterIndexToRestore );
    }
    // log it!
    Tracker.getInstance().trackActivity( this );
    // Runs after the page restore so action mode matches the page now showing.
    setActionMode();
  }

  @Override
  public void onPause()
  {
    if ( mMode != null )
    {
      // we leave this view with stuff selected, that means it could potentially be lost on re-entry to this screen,
      // because no custom bundle etc could have been passed into us for restore. therefore, let's restore with what
      // is selected at the time of this pause
      shouldRestoreSelected = true;
      
      // we can't do anything nice like get and store currently selected items, but we can get the current picker adapter
      selectedAdapterIndexToRestore = photoPickerCategoryPager.getCurrentItem();
    }

    super.onPause();
  }

  public int getCurrentProjectAssetCount()
  {
    return currentProjectAssetCount;
  }

  @Override
  public boolean onCreateOptionsMenu( Menu menu )
  {
    return super.onCreateOptionsMenu( menu );
  }

  @Override
  public boolean onOptionsItemSelected( MenuItem item )
  {
    if ( item.getItemId() == R.id.photo_picker_camera_button )
    {
      // With no free external storage the camera is blocked; returning false marks the item
      // unhandled and skips both tracking and the superclass.
      if ( DownloadVideoRenderOp.bytesAvailableInExternalStorage() == 0 )
      {
        Alert.alert( CalratoPhotoPickerActivity.this, "Storage Not Available", "Please install an SD card or delete unused files on your SD card to make room for a photo." );
        return false;
      }

      Tracker.getInstance().trackEvent( "create_video", "take_photo", "button" );
    }

    // otherwise let ABS handle what to do
    return super.onOptionsItemSelected( item );
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  protected void onActivityResult( int requestCode, int resultCode, Intent data )
  {
    super.onActivityResult( requestCode, resultCode, data );
  }

  protected class PhotoPickerBroadcastReceiver extends BackendBroadcastReceiver
  {
    @Override
    public IntentFilter getIntentFilter()
    {
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction( "com.calrato.billing.BC_INTENT_ACTION_IAB_PURCHASE_SUCCEEDED" );
      intentFilter.addAction( "com.calrato.android.videoslideshow.BackendManager.REPORT_LOGIN_SUCCESS" );
      return intentFilter;
    }

    @Override
    public void onReceive( Context c, Intent i )
    {
      String receivedAction = i.getAction();
      
      // Only the two actions from getIntentFilter are acted on; any other action is ignored.
      if ( receivedAction.equals( "com.calrato.billing.BC_INTENT_ACTION_IAB_PURCHASE_SUCCEEDED" ) || receivedAction.equals( "com.calrato.android.videoslideshow.BackendManager.REPORT_LOGIN_SUCCESS" ) )
      {
        //we will receive a callback when we succeed in logging in or when our purchase results show up,
        //so recompute how many assets may still be added and hide the upgrade prompt
        User user = ORMHelper.userDao.getCurrentUser();
        if ( user != null )
        {
          int assetsLeftInProject = user.getProjectAssetLimit() - getCurrentProjectAssetCount();
          // Each pick is capped at 30; e.g. a limit of 50 with 35 already in the project gives
          // min(30, 15) = 15. If the project already holds more than the limit, the result is
          // negative.
          int maxAssetsToAdd = Math.min( Project.MAX_ASSETS_TO_ADD_CONCURRENTLY, assetsLeftInProject );
          mMaxImages = maxAssetsToAdd;
          setDisplayUpgrade( false );
        }
      }
    }
  }

  @Override
  public void showUpgrade()
  {
    Intent intent = new Intent();
    intent.setClass( this, UpgradeAccountActivity.class );
    Bundle extras = new Bundle();
    
    
    // The upgrade screen is started with an empty extras bundle.
    intent.putExtras( extras );
    startActivity( intent );
  }

  @Override
  public void onConfigurationChanged( Configuration newConfig )
  {
    super.onConfigurationChanged( newConfig );
  }

  @Override
  public boolean onTouchEvent( MotionEvent event )
  {
    return super.onTouchEvent( event );
  }

  @Override
  public void onPageSelected( int arg0 )
  {
    // Refreshes action mode each time the user moves to another picker page.
    ANLog.info( "Passed my checkpoint" );
    setActionMode();
  }

  @Override
  public String getUpgradeForAssestLimitIncreaseMessage()
  {
    // The message quotes the default limit constant, not the current user's own project limit.
    return "Upgrade to Calrato Plus to add more than " + UserCapability.DEFAULT_LIMIT_MAX_VISUALS_PER_SONG_GROUP_FOR_NON_FULL_LENGTH + " items.";
  }
}
