/*
 * Lists the styles available to the current user through a StyleSelectorAdapter and reloads them
 * when backend broadcasts report a fetch. selectStyle takes a StyleListTile, stores its position
 * in styleAdapter.selected and opens an action mode titled with the style's name. Cancel in that
 * mode clears the selection and closes the mode. Closing the mode while a style is still selected
 * returns that style's name with RESULT_OK. The shared state is styleAdapter.selected, which
 * drives both the check marks and the result, together with mMode, which records whether the
 * action mode is open. playVideo opens a style's sample video, using the position stored in the
 * play button's tag.
 */
package com.calrato.android.videoslideshow.styleselector;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.calrato.android.slideshowbackend.model.Style;
import com.calrato.android.slideshowbackend.model.User;
import com.calrato.android.videoslideshow.AppConstants;
import com.calrato.android.videoslideshow.R;
import com.calrato.android.videoslideshow.VideoSlideshowApplication;
import com.calrato.android.videoslideshow.VideoSlideshowUtils;
import com.calrato.android.videoslideshow.analytics.Tracker;
import com.calrato.android.videoslideshow.dialogs.Alert;

import java.util.ArrayList;
import java.util.List;

/*
 * Permits the selection of one of the application's available styles.
 */
public class StyleSelectionActivity 
    extends SherlockActivity
    implements ActionBar.OnNavigationListener, View.OnClickListener, AdapterView.OnItemClickListener
{

    /**
     * Action and extra key of the result intent; the extra carries Style.name, not the display
     * name.
     */
    public static final String ACTION_SELECT_STYLE = "com.calrato.android.styleselection.SELECT_STYLE";
    public static final String EXTRAS_KEY_STYLE_SELECTED = "com.calrato.android.styleselection.EXTRAS_KEY_STYLE_SELECTED";

    // ListView which is populated with a StyleSelectorAdapter
    private ListView styleList;
    // Adapter used for dataset / view manipulation of the style list
    private StyleSelectorAdapter styleAdapter;

    // broadcast receiver for dealing with log out and remote fetch events
    private StyleSelectorEventReceiver styleListEventReceiver;

    /**
     * The open action mode, or null when none is open; setActionMode uses this to avoid starting a
     * second mode.
     */
    private ActionMode mMode;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState );
        this.setContentView(R.layout.choose_style);

        // listens for log out and remote fetch events
        styleListEventReceiver = new StyleSelectorEventReceiver();
        // Registered with BROADCAST_PERMISSION, so only senders holding that permission can
        // deliver these events.
        getBaseContext().registerReceiver( styleListEventReceiver, styleListEventReceiver.getIntentFilter(), VideoSlideshowApplication.BROADCAST_PERMISSION, null );

        // Prepare style list part of view
        styleList = (ListView)this.findViewById( R.id.choose_style_view );
        // The adapter starts with an empty list that refreshStyleList fills from the database;
        // getView inflates its own row layout.
        styleAdapter = new StyleSelectorAdapter( this, R.layout.video_list_tile, new ArrayList<Style>() );
        styleList.setAdapter( styleAdapter );
        styleList.setOnItemClickListener( new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick( AdapterView< ? > arg0, View arg1, int arg2, long arg3 )
            {
                ANLog.info("THIS");
            }
        } );

        // Must run after styleAdapter and styleList are assigned, because refreshStyleList uses
        // both.
        refreshStyleList();

        // Set up ActionBar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
        actionBar.setIcon( getResources().getDrawable(R.drawable.home_image_clear) );
        actionBar.setHomeButtonEnabled( true );
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        // This query only logs how many styles exist; the list contents come from the adapter's
        // own refresh.
        User user = ORMHelper.userDao.getCurrentUser();
        List<Style> styles = ORMHelper.styleDao.getStylesForUser( user );
        int count = styles.size();
        ANLog.info( count + " styles available" );
    }

    @Override
    public void onDestroy()
    {
        // unregister broadcast receiver for log out and remote fetch events
        if ( styleListEventReceiver != null )
        {
            unregisterReceiver( styleListEventReceiver );
        }

        // deallocate the style adapter, and the actual list view
        styleList.setAdapter( null );
        // The references are cleared after the adapter is detached.
        styleList = null;
        styleAdapter = null;

        super.onDestroy();
    }

    public void refreshStyleList()
    {
        // update listview adapter with the current styles
        styleAdapter.refresh();
        // The adapter's list was changed in place, so the ListView must be notified before it
        // redraws the rows.
        styleAdapter.notifyDataSetChanged();
        styleList.invalidate();
    }
    
    public void playVideo(View inView)
    {
        ANLog.info("Attempting to select style");
        
        // Only a tag of type Integer is accepted; StyleListTile.setCellSelectedState sets it to
        // the row position.
        if (inView == null || inView.getTag() == null || !(inView.getTag() instanceof Integer))
        {
            return;
        }
        
        Button playButton = (Button)inView;
        Intent viewVideoIntent = new Intent(Intent.ACTION_VIEW);
        // The tag indexes styleAdapter.styles; that style's sampleUrl becomes the data URI, and
        // the MIME type comes from VideoSlideshowUtils.
        viewVideoIntent.setDataAndType(Uri.parse(styleAdapter.styles.get((Integer)playButton.getTag()).sampleUrl), VideoSlideshowUtils.getMimeTypeForVideoPlayback(this));
        startActivity(viewVideoIntent);
    }
    
    public void selectStyle(View inView)
    {
        ANLog.info("Attempting to select style");
        
        // A negative position means setupTile has never run on the tile.
        if (inView == null || !(inView instanceof StyleListTile) || (((StyleListTile)inView).getPosition() < 0))
        {
            return;
        }
        
        StyleListTile tile = (StyleListTile)inView;
        // For example, tapping the row at position 2 sets selected to 2, so on the next bind
        // getView passes true only for that row, and the action mode title becomes the display
        // name of styles.get(2).
        styleAdapter.selected = tile.getPosition();
        setActionModeWithTitle(styleAdapter.styles.get(styleAdapter.selected).displayName);
        // The tapped tile is marked at once; the refresh then rebinds every row, which removes the
        // check from the row that was selected before.
        tile.setCellSelectedState(true);
        refreshStyleList();
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        return true;
    }

    @Override
    public void onItemClick( AdapterView< ? > arg0, View arg1, int arg2, long arg3 )
    {
        // The cast assumes every row view is a StyleListTile, as StyleSelectorAdapter.getView
        // produces.
        StyleListTile tile = (StyleListTile)arg1;
        setActionMode();
        styleList.invalidate();
        ANLog.info("onItemClick: " + tile.selected);
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {

        switch ( item.getItemId() )
        {
        // Navigation Up
        case android.R.id.home:
            // Up leaves without choosing a style.
            this.setResult( Activity.RESULT_CANCELED );
            this.finish();
            break;

        case R.id.choose_style_done_menu_item:
            // The done item ends with SUCCESS_RESULT_CODE and no intent, so no style name is
            // returned on this path.
            this.setResult( AppConstants.SUCCESS_RESULT_CODE );
            this.finish();
            break;
        }

        return true;
    }

    /**
     * Action mode shown while a style is selected; the selection is confirmed only when the mode
     * is destroyed.
     */
    private final class SelectedStyleMode implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            
            for (int i = 0; i < menu.size(); i++) {
                ANLog.info(menu.getItem(i).toString());
                
            }
            // The Cancel item is recognized later by its title, so this text and the check in
            // onActionItemClicked must match.
            menu.add( "Cancel").setIcon(R.drawable.ic_cancel).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            return true;
        }
        
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the action mode that the menu was not changed.
            return false;
        }
        
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // After Cancel, selected is -1, so setActionMode finishes the mode and
            // onDestroyActionMode finds no selection, which leaves the activity open.
            if (item.getTitle().equals("Cancel"))
            {
                styleAdapter.selected = -1;
                refreshStyleList();
            }
            // For any other item the selection is still set and mMode is non-null, so this call
            // changes nothing.
            setActionMode();
            return true;
        }
        
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // leaving the action mode with a style still selected confirms the selection
            if (styleAdapter.selected >= 0)
            {
                // With selected at 2, the extra holds styles.get(2).name and the activity finishes
                // with RESULT_OK.
                Intent intent = new Intent(ACTION_SELECT_STYLE);
                intent.putExtra(EXTRAS_KEY_STYLE_SELECTED, styleAdapter.styles.get(styleAdapter.selected).name);
                StyleSelectionActivity.this.setResult(Activity.RESULT_OK, intent);
                StyleSelectionActivity.this.finish();
            }
        }
      
    };
    
    public void setActionMode()
    {
        // The mode starts only on the change from no selection to a selection and ends only on the
        // change back; in every other case the mode is left as it is.
        if (styleAdapter.selected >= 0 && mMode == null)
        {
            mMode = this.startActionMode(new SelectedStyleMode());
            // Placeholder title; setActionModeWithTitle replaces it with the style's name right
            // away.
            mMode.setTitle("Choose Style");
        }
        else if (styleAdapter.selected < 0 && mMode != null)
        {
            mMode.finish();
            // Cleared so that a later selection can start a new mode.
            mMode = null;
        }
    }
    
    public void setActionModeWithTitle(String title)
    {
        setActionMode();
        if (mMode != null)
        {
            mMode.setTitle(title);
        }
    }
    
    @Override
    public boolean onNavigationItemSelected( int itemPosition, long itemId )
    {
        return false;
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig )
    {
        super.onConfigurationChanged( newConfig );
    }


    /**
     * Recognizes log out and remote project fetch events (fetch successes trigger list refreshes).
     *
     */
    protected class StyleSelectorEventReceiver extends BroadcastReceiver
    {


        /**
         * Returns an IntentFilter containing log out and remote project fetch broadcast actions.
         * 
         * @return IntentFilter
         */
        public IntentFilter getIntentFilter()
        {
            // onReceive compares against these same literal strings, so an action added here needs
            // a matching branch there.
            IntentFilter intentFilter = new IntentFilter( "com.calrato.android.videoslideshow.BackendManager.REPORT_LOGOUT_SUCCESS" );
            intentFilter.addAction( "com.calrato.android.videoslideshow.BackendManager.REPORT_LOGOUT_FAILURE" );
            intentFilter.addAction( "com.calrato.android.videoslideshow.BackendManager.REPORT_FETCH_REMOTE_PROJECTS_SUCCESS" );
            intentFilter.addAction( "com.calrato.android.videoslideshow.BackendManager.REPORT_FETCH_REMOTE_PROJECTS_FAILURE" );
            intentFilter.addAction( "com.calrato.android.videoslideshow.BackendManager.REPORT_FETCH_STYLE_COVER_IMAGES_SUCCESS" );

            return intentFilter;
        }

        @Override
        public void onReceive( Context context, Intent intent )
        {
            ANLog.info( "received a broadcast with action " + intent.getAction() );

            String action = intent.getAction();

            if ( action.equals( "com.calrato.android.videoslideshow.BackendManager.REPORT_LOGOUT_SUCCESS" ) )
            {
                ANLog.info( "Logged out" );
                // After a log out the tracker's subscription type is reset and the options menu is
                // rebuilt.
                Tracker.getInstance().setSubscriptionType();
                StyleSelectionActivity.this.invalidateOptionsMenu();
            }

            else if ( action.equals( "com.calrato.android.videoslideshow.BackendManager.REPORT_LOGOUT_FAILURE" ) )
            {
                Alert.alert( StyleSelectionActivity.this, "Hmm...", "We were not able to log you out." );
            }

            else if ( action.equals( "com.calrato.android.videoslideshow.BackendManager.REPORT_FETCH_REMOTE_PROJECTS_SUCCESS" ) )
            {
                // refresh the style list
                styleAdapter.refresh();
                ANLog.info( "Video list now contains " + styleAdapter.styles.size() + " directed videos." );
                styleAdapter.notifyDataSetChanged();
                styleList.invalidate();

            }

            else if ( action.equals( "com.calrato.android.videoslideshow.BackendManager.REPORT_FETCH_REMOTE_PROJECTS_FAILURE" ) )
            {
                // nothing to do on a failed fetch
            }
            
            else if ( action.equals( "com.calrato.android.videoslideshow.BackendManager.REPORT_FETCH_STYLE_COVER_IMAGES_SUCCESS" ) )
            {
                // refresh the style list
                styleAdapter.refresh();
                // Same reload as after a project fetch, so that tiles can pick up newly fetched
                // cover images.
                ANLog.info( "Video list now contains " + styleAdapter.styles.size() + " directed videos." );
                styleAdapter.notifyDataSetChanged();
                styleList.invalidate();

            }
        }
        

    }

    @Override
    public void onClick( View arg0 )
    {
                
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        // Every resume reports the activity to the analytics tracker.
        Tracker.getInstance().trackActivity(this);
    }

}
