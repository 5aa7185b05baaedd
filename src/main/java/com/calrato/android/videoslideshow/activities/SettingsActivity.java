/*
 * Drives the settings screen, which shows account details, opens help and legal pages and lets the
 * user log in, sign up, upgrade or log out. onCreate binds the views, fills the version text and
 * action bar, picks the logged-in or logged-out panel, and registers two receivers: one for log-in
 * and log-out results from the BackendManager service, and one for in-app purchase events
 * delivered through the backend's service provider. Log-out runs in order: a confirmation dialog,
 * then a network check, then a request to delete any video in progress, then a timed progress
 * dialog and a logout request. The progress dialog is dismissed when a result broadcast arrives or
 * the activity stops. Each result re-runs setSettingsViewState and rebuilds the options menu.
 * onResume fills in the name, email, account type and expiry text from the current user each time
 * the screen returns.
 */
package com.calrato.android.videoslideshow.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.NetworkUtils;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.calrato.android.slideshowbackend.model.Project;
import com.calrato.android.slideshowbackend.model.User;
import com.calrato.android.util.TimedProgressDialog;
import com.calrato.android.videoslideshow.BackendManager;
import com.calrato.android.videoslideshow.R;
import com.calrato.android.videoslideshow.VideoSlideshowApplication;
import com.calrato.android.videoslideshow.analytics.Tracker;
import com.calrato.android.videoslideshow.billing.UpgradeAccountActivity;
import com.calrato.android.videoslideshow.dialogs.Alert;
import com.calrato.backend.BackendBroadcastReceiver;
import com.calrato.backend.IBackend;

import java.util.Date;

/**
 * Activity for Settings screen
 *
 */
public class SettingsActivity extends SherlockActivity implements ActionBar.OnNavigationListener
{	
	/**
	 * Request code passed to startActivityForResult for the upgrade screen; onActivityResult
	 * matches on it to refresh the panels.
	 */
	static final int RC_UPGRADE_ACCOUNT_ACTIVITY = 1101;
	
	/**
	 * Container for the upgrade button; onResume shows it only for lite subscriptions and hides it
	 * for all others.
	 */
	private RelativeLayout upgradeButtonLayout;

    // Member variables for Settings View
    private TextView accountTypeView;
    /**
     * Exactly one of these two panels is visible at a time, chosen by setSettingsViewState from
     * the stored login state.
     */
    private LinearLayout loggedOutView;
    private LinearLayout loggedInView;
    private TextView accountExpirationView;
    private TextView nameView;
    private TextView emailView;
    private TextView logOutView;
    private Button upgradeButton;
    private Button signUpButton;
    
    private TextView versionView;
    private TextView frequentlyAskedQuestionsView;
    private TextView contactUsView;
    private TextView termsOfServiceView;
    private TextView privacyPolicyView;

    /**
     * Created in addListeners and handed to the log-out confirmation dialog, so addListeners must
     * run before onClickLogOut can be used.
     */
    public DialogInterface.OnClickListener logOutListener;
    public DialogInterface.OnClickListener cancelListener;

    // Dialog displayed while logging out
    private TimedProgressDialog progressDialog;

    // Receives in-app billing purchase events
    protected BillingEventsReceiver mBillingReceiver;
    
	/**
	 * The Broadcast Receiver for this activity. Handles log out and log in results.
	 */	
	public BroadcastReceiver receiver = new BroadcastReceiver() {

		// Runs on the main thread for each backend result action in the filter built by
		// registerForBroadcasts.
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// Any result ends the wait started by logOut, so the progress dialog is closed before
			// the action is inspected.
			if (progressDialog != null)
			{
				progressDialog.dismiss();
			}
			
			String action = intent.getAction();
			
			// On success the panels switch to logged-out, the tracker's subscription type is
			// refreshed, and the menu is rebuilt so the log-out item disappears.
			if (action.equals("com.calrato.android.videoslideshow.BackendManager.REPORT_LOGOUT_SUCCESS"))
			{
				setSettingsViewState();
				
				// Tracking
                Tracker.getInstance().setSubscriptionType();
                
                // Makes onPrepareOptionsMenu run again, and that method inflates the log-out menu
                // only while a user is logged in.
                SettingsActivity.this.invalidateOptionsMenu();				
			}
			else if (action.equals("com.calrato.android.videoslideshow.BackendManager.REPORT_LOGOUT_FAILURE"))
			{
			    setSettingsViewState();
			    
			    SettingsActivity.this.invalidateOptionsMenu();
			}
			else if (action.equals("com.calrato.android.videoslideshow.BackendManager.REPORT_LOGOUT_FAILURE_NO_INTERNET_CONNECTION"))
			{				
                setSettingsViewState();
                
                SettingsActivity.this.invalidateOptionsMenu();
				
				Alert.alert(SettingsActivity.this, "Unable to Log Out", "Please check your Internet connection.");
			}
			else if (action.equals("com.calrato.android.videoslideshow.BackendManager.REPORT_LOGIN_SUCCESS"))
			{
				setSettingsViewState();
				
				SettingsActivity.this.invalidateOptionsMenu();				
			}
		}
		
	};
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.settings);        
        
        // init state and headers
        configureUI();
        // Registering in onCreate pairs with the unregistering in onDestroy, so results that
        // arrive while the screen is paused but still alive are still handled.
        registerForBroadcasts();
    }

    /**
     * Public because BillingEventsReceiver calls it again after a purchase. It re-finds the views,
     * recreates the dialog listeners, and refreshes the version text, the panels and the action
     * bar.
     */
    public void configureUI()
    {
    	// Find member view variables
        upgradeButton = (Button)findViewById(R.id.settings_screen_upgrade_button);
        upgradeButtonLayout = (RelativeLayout)findViewById(R.id.settings_screen_upgrade_button_layout);
        accountTypeView = (TextView)findViewById(R.id.settings_screen_account_type);
        loggedOutView = (LinearLayout)findViewById(R.id.logged_out_view);
        loggedInView = (LinearLayout)findViewById(R.id.logged_in_view);
        accountExpirationView = (TextView)findViewById(R.id.settings_screen_account_expiration);
        nameView = (TextView)findViewById(R.id.name);
        emailView = (TextView)findViewById(R.id.email);
        logOutView = (TextView)findViewById(R.id.settings_log_out);
        signUpButton = (Button)findViewById(R.id.sign_up_button);

        versionView = (TextView)findViewById(R.id.version);
        frequentlyAskedQuestionsView = (TextView)findViewById(R.id.frequently_asked_questions);
        contactUsView = (TextView)findViewById(R.id.contact_us);
        termsOfServiceView = (TextView)findViewById(R.id.terms_of_service);
        privacyPolicyView = (TextView)findViewById(R.id.privacy_policy);
        
        addListeners();
        
        // Set the version at runtime from the package info
        String versionName = null;
        try
        {
            // If the package lookup fails, versionName stays null, and the isEmpty check below
            // leaves the layout's own version text unchanged.
            versionName = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            ANLog.err("PackageManager did not find package name.");
        }
        
        if (!TextUtils.isEmpty(versionName))
        {
        	// Builds the product label, a space and the version name; for a version name of 2.3
        	// the text becomes the label followed by " 2.3".
        	StringBuilder builder = new StringBuilder();
        	builder.delete(0, builder.length());
        	builder.append("Calrato Slideshow");
        	builder.append(" ");
        	builder.append(versionName);
        	versionView.setText(builder.toString());
        }
        
        addListeners();
        // Picks the panel here as well as in the receivers, so the first frame already matches the
        // stored login state.
        setSettingsViewState();        
                
        // Setup the Action Bar title and icon
        ActionBar actionBar = getSupportActionBar();		
		// The home icon is enabled as an up button; its tap arrives in onOptionsItemSelected as
		// android.R.id.home.
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
		actionBar.setIcon(getResources().getDrawable(R.drawable.home_image_clear));		
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
    }

    private void registerForBroadcasts()
    {
    	IntentFilter filter = new IntentFilter();
    	filter.addAction("com.calrato.android.videoslideshow.BackendManager.REPORT_LOGOUT_SUCCESS");
    	filter.addAction("com.calrato.android.videoslideshow.BackendManager.REPORT_LOGOUT_FAILURE");
    	filter.addAction("com.calrato.android.videoslideshow.BackendManager.REPORT_LOGOUT_FAILURE_NO_INTERNET_CONNECTION");
    	filter.addAction("com.calrato.android.videoslideshow.BackendManager.REPORT_LOGIN_SUCCESS");
    	// Registered on the application context with the app's broadcast permission, so only
    	// senders holding that permission can deliver these actions. Unregistering must use the
    	// same application context.
    	getApplicationContext().registerReceiver(receiver, filter, VideoSlideshowApplication.BROADCAST_PERMISSION, null);
    	
    	// in-app billing
        mBillingReceiver = new BillingEventsReceiver();
        // The backend or its service provider may be absent, and then the billing receiver is not
        // registered; unregisterForBroadcasts checks the same condition.
        IBackend backend = ((VideoSlideshowApplication)getApplication()).getBackend();
        if (backend != null && backend.getBackendServiceProvider() != null)
        {
            backend.getBackendServiceProvider().registerReceiver(mBillingReceiver);
        }
    }
    
    private void unregisterForBroadcasts()
    {
    	try
    	{
    		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
    		// registered, and the catch below absorbs that.
    		getApplicationContext().unregisterReceiver(receiver);
    		
            IBackend backend = ((VideoSlideshowApplication)getApplication()).getBackend();
            if (backend != null && backend.getBackendServiceProvider() != null)
            {
                backend.getBackendServiceProvider().unregisterReceiver(mBillingReceiver);
            }
    	}
    	catch (IllegalArgumentException iae)
    	{
    		// Do nothing.
    	}
    }

    public void addListeners()
    {
    	// The positive-button action of the log-out dialog. Without a network it only shows an
    	// alert and leaves the user logged in.
    	logOutListener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // Check for network connection
                if (!NetworkUtils.networkIsAvailable(SettingsActivity.this))
                {
                	Alert.alert(SettingsActivity.this, "Unable to Log Out", "Please check your Internet connection.");
                }
                else
                {
                	// Tracking
                	Tracker.getInstance().trackEvent("settings", "logout_clicked", "menu item or button");
                	
                	// Make sure no video is in progress before we start logging out
                    Intent deleteVideoInProgressIntent = new Intent(SettingsActivity.this.getApplicationContext(), BackendManager.class);
                    // The delete-in-progress request is started before logOut sends its logout
                    // request, so both service requests go to BackendManager in that order.
                    deleteVideoInProgressIntent.setAction("com.calrato.android.videoslideshow.BackendManager.ACTION_DELETE_VIDEO_IN_PROGRESS");
                    SettingsActivity.this.getApplicationContext().startService(deleteVideoInProgressIntent);
                    
                	// Continue to begin log out process.
                    logOut();
                }
            }
        };
        
        // Dismissing the dialog with cancel only logs the choice; no state changes.
        cancelListener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // Logger for debugging
                ANLog.info("User canceled logging out.");
            }
        };
    }
    
    /**
     * Shows the logged-in view if a user is logged in, otherwise the logged-out view.
     */
    private void setSettingsViewState()
    {
		// Runs on every login-related broadcast, on purchase, on upgrade result and at creation,
		// so the panel always reflects the stored user state.
		if (ORMHelper.userDao.userIsLoggedIn())
		{
			loggedOutView.setVisibility(View.GONE);
			loggedInView.setVisibility(View.VISIBLE);
		}
		else
		{
			loggedOutView.setVisibility(View.VISIBLE);
			loggedInView.setVisibility(View.GONE);				
		}
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume()
    {
        super.onResume();
        
        // Tracking
        Tracker.getInstance().trackActivity(this);
        
        // Re-read on each resume so that returning from the log-in, sign-up or upgrade screens
        // shows current data. Anonymous or absent users leave these text views unchanged.
        User user = ORMHelper.userDao.getCurrentUser();
        
        StringBuilder builder = new StringBuilder();
        
        if (user != null && !user.isAnonymous)
        {
            builder.append(user.firstName);
            builder.append(" ");
            builder.append(user.lastName);    
            
            nameView.setText(builder.toString());
            emailView.setText(user.email);
            builder.delete(0, builder.length());
            
            // The account type shown is the user's subscription display name as stored, not built
            // here.
            accountTypeView.setText(user.subscriptionDisplayName);
            
            // Lite accounts get the upgrade button and a plain "Account" label. Other accounts
            // hide the button and show an expiry count only when an expiry date is stored.
            if (user.isLiteSubscriptionType())
            {
                upgradeButtonLayout.setVisibility(View.VISIBLE);
                accountExpirationView.setText("Account");
            }
            else
            {
                upgradeButtonLayout.setVisibility(View.GONE);

                if (user.subscriptionExpires != null)
                {
                    builder.delete(0, builder.length());
                    
                    // check the amount of time between the current time and when the subscription expires
                    long daysLeft = ((user.subscriptionExpires.getTime() - new Date().getTime()) / DateUtils.DAY_IN_MILLIS);                    
                    // daysLeft is truncated by integer division. For example, 36 hours left gives
                    // 129,600,000 / 86,400,000 = 1, shown as "1 day"; 20 hours gives 0, and an
                    // expired date gives a negative number, both shown as "less than 1 day"; 3
                    // days gives "3 days".
                    builder.append("Account - Expires in ");
                    if (daysLeft >= 1)
                    {
                        builder.append(daysLeft);
                        builder.append(" day");
                        builder.append(daysLeft == 1 ? "" : "s");
                    }
                    else
                    {
                        builder.append("less than 1 day");
                    }
                    accountExpirationView.setText(builder.toString());
                }
            }
        }     
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause()
    {
        // Clears any custom action bar view before the base class pauses.
        getSupportActionBar().setCustomView(null);
        
        super.onPause();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStop()
    {
        // Closes a still-open log-out progress dialog when the screen is no longer visible; a
        // result broadcast would otherwise be what dismisses it.
        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }

        super.onStop();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy()
    {   
		// This pairs with the registration done in onCreate.
		unregisterForBroadcasts();
        
        super.onDestroy();
    }
    
    /**
     * Callback for clicking Log In button
     * @param view Clicked view
     */
	public void onClickLogIn(View view)
	{
	    // Tracking
	    Tracker.getInstance().trackEvent("settings", "logged_in_calrato", "menu item or button");
	    
		// The InitialTab extra carries a view id that tells LogInOrSignUpActivity which tab to
		// open first; the sign-up handler passes sign_up_view instead.
		Intent intent = new Intent();
    	intent.setClass(SettingsActivity.this, LogInOrSignUpActivity.class);
    	intent.putExtra("InitialTab", R.id.log_in_view);
    	startActivity(intent);
	}
	
	/**
	 * Callback for clicking Sign Up button
	 * @param view Clicked view
	 */
	public void onClickSignUp(View view)
	{
		// Each click handler acts only when given its own view; the options menu relies on this by
		// passing logOutView explicitly.
		if (view == signUpButton)
		{
		    // Tracking
		    Tracker.getInstance().trackEvent("settings", "signup_clicked", "menu item or button");
		    
		    Intent intent = new Intent();
			intent.setClass(SettingsActivity.this, LogInOrSignUpActivity.class);
			intent.putExtra("InitialTab", R.id.sign_up_view);
	    	startActivity(intent);			
		}
	}

	/**
	 * Callback for clicking Log Out button
	 * @param view Clicked view
	 */	
    public void onClickLogOut(View view)
    {
    	if (view == logOutView)
    	{
    	    String title = getString(R.string.log_out_alert_title);
    	    String message = null;	    
    	    String buttonTitle = getString(R.string.log_out_button_title);

    	    // check if log out would actually cause a video to be lost
    	    User user = ORMHelper.userDao.getCurrentUser();
    	    if (user != null)
    	    {
    	        Project videoInProgress = ORMHelper.projectDao.queryForInProgressProjectOrNull(user);
    	        if (videoInProgress != null)
    	        {
    	            message = getString(R.string.log_out_alert_message);
    	        }
    	    }
    	    
    		// Log-out itself starts only from logOutListener, after the user confirms in this
    		// dialog.
    		Alert.alertWithCustomButtonAndCancel(SettingsActivity.this, title, message, buttonTitle, logOutListener, cancelListener);    		
    	}
    }

	/**
	 * Callback for clicking Upgrade Account button
	 * @param view Clicked view
	 */	
    public void onClickUpgrade(View view)
    {
    	if (view == upgradeButton) 
    	{
    	    // Tracking
    	    Tracker.getInstance().trackEvent("settings", "upgrade_clicked", "button");
    	    
    		Intent intent = new Intent();
    		intent.setClass(SettingsActivity.this, UpgradeAccountActivity.class);
    		
    		// An empty extras bundle is attached, so the upgrade screen receives no parameters
    		// from here.
    		Bundle extras = new Bundle();
    		intent.putExtras(extras);
    	
    		startActivityForResult(intent, RC_UPGRADE_ACCOUNT_ACTIVITY);
    	} 	
    }
    
    /**
     * Logs the user out of the application.
     */
    private void logOut()
    {
        // Open a dialog to detract from the long log out process
    	progressDialog = new TimedProgressDialog().show(this, null, "Logging you out...", 10.0F);
    	
        // Log out
        Intent logOutIntent = new Intent(getApplicationContext(), BackendManager.class);
        // The logout result comes back asynchronously as one of the REPORT_LOGOUT broadcasts
        // handled by receiver.
        logOutIntent.setAction("com.calrato.android.videoslideshow.BackendManager.ACTION_LOGOUT_USER");
        getApplicationContext().startService(logOutIntent);
    }
    
    /**
	 * Callback for clicking Frequently Asked Questions button
	 * @param view Clicked view
	 */	
    public void onClickFrequentlyAskedQuestions(View view)
    {
    	if (view == frequentlyAskedQuestionsView)
    	{
            // Tracking
            Tracker.getInstance().trackEvent("settings", "faq_clicked", "button");
            
	    	Intent intent = new Intent();
	    	intent.setClass(SettingsActivity.this, WebViewActivity.class);
	    	// The page choice is passed through this static setter rather than an intent extra, so
	    	// it must be set before startActivity.
	    	WebViewActivity.setCurrentWebViewConfig(WebViewActivity.WebViewConfig.FREQUENTLY_ASKED_QUESTIONS);
	    	
	    	startActivity(intent);
    	}
    }
    
    /**
	 * Callback for clicking Contact Us button
	 * @param view Clicked view
	 */	
    public void onClickContactUs(View view)
    {
    	if (view == contactUsView)
    	{
            // Tracking
            Tracker.getInstance().trackEvent("settings", "contact_us_clicked", "button");
            
            // Grab the app's version
    		String appVersion = "Unknown Version";    		
    		// Falls back to "Unknown Version" if the package lookup fails.
    		try
    		{		
    			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);		
    			appVersion = pInfo.versionName;		
    		}		
    		catch (PackageManager.NameNotFoundException e)
    		{		
    			e.printStackTrace();		
    		}   
    		
    		// Setup the email with version info and send the email
    		int sdkLevel = android.os.Build.VERSION.SDK_INT;   
    	    String deviceType = android.os.Build.MANUFACTURER + " " + android.os.Build.PRODUCT;
    		// Used only for the "User:" line of the body; a missing user or missing email is
    		// written as "Anonymous".
    		User u = ORMHelper.userDao.getCurrentUser();

    		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);		
    		emailIntent.setType("plain/text");		
    		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"help@videoapp.example"});
    		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Calrato Android App Feedback");
    		// The body opens with blank lines so the user types above the diagnostic block of
    		// version, SDK level, device and user.
    		emailIntent.putExtra(
    		        android.content.Intent.EXTRA_TEXT,
    				"\r\n\r\n----------------------------------------------\r\n" +
    				"Please do not remove this helpful information:\r\n" +
    				"App version: " + appVersion + "\r\n" +
    				"Android SDK Level: " + sdkLevel + "\r\n" +
    				"Android Device: " + deviceType + "\r\n" +
    				"User: " + (u == null || u.email == null ? "Anonymous" : u.email) + "\r\n");		

    		// A chooser lets the user pick any app that handles ACTION_SEND with this type.
    		startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    	}
    }
    
    /**
	 * Callback for clicking Terms of Service button
	 * @param view Clicked view
	 */	
    public void onClickTermsOfService(View view)
    {
    	if (view == termsOfServiceView)
    	{
            // Tracking
            Tracker.getInstance().trackEvent("settings", "terms_of_service_clicked", "button");
            
	    	Intent intent = new Intent();
	    	intent.setClass(SettingsActivity.this, WebViewActivity.class);
	    	WebViewActivity.setCurrentWebViewConfig(WebViewActivity.WebViewConfig.TERMS_OF_SERVICE);
	    	startActivity(intent);
    	}
    }
    
    /**
	 * Callback for clicking Privacy Policy button
	 * @param view Clicked view
	 */	
    public void onClickPrivacyPolicy(View view)
    {
    	if (view == privacyPolicyView)
    	{
            // Tracking
            Tracker.getInstance().trackEvent("settings", "privacy_policy_clicked", "button");
            
	    	Intent intent = new Intent();
	    	intent.setClass(SettingsActivity.this, WebViewActivity.class);
	    	WebViewActivity.setCurrentWebViewConfig(WebViewActivity.WebViewConfig.PRIVACY_POLICY);
	    	startActivity(intent);
    	}
    }
    
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Empty the menu of inflated items if applicable
		menu.clear();
		
		// The menu is cleared and rebuilt on each prepare, so after invalidateOptionsMenu the
		// items follow the current login state; logged-out users get an empty menu.
		MenuInflater inflater = getSupportMenuInflater();
		
        if (ORMHelper.userDao.userIsLoggedIn())
        {
            inflater.inflate(R.menu.settings_menu_logged_in, menu);
        }
		
		return true;
	}
	
	/**
	 * {@inheritDoc}
	 */	
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId)
	{
		// No navigation list items are handled, so false is always returned.
		return false;
	}
    
	/**
	 * {@inheritDoc}
	 */	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Home acts like the back key. The log-out item opens the same confirmation as the button,
		// and passes logOutView so onClickLogOut's view check passes.
		switch (item.getItemId())
		{
		    case android.R.id.home:
        	    onBackPressed();
			    break;
		    case R.id.settings_log_out_menu_item:
		    	onClickLogOut(logOutView);
		        break;
		    default:
		        break;
		}
		
		// Returns true for every item, including ids not handled in the switch.
		return true;
	}	

	/**
	 * {@inheritDoc}
	 */	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Cancelled or failed results are ignored. Only a successful upgrade refreshes the panels
		// here, and the account texts update on the next onResume.
		if (resultCode == RESULT_OK)
		{
			switch(requestCode)
			{
				case RC_UPGRADE_ACCOUNT_ACTIVITY:
				    setSettingsViewState();
					break;
			}
		}
	}

    /**
     * Subclass of <code>BackendBroadcastReceiver</code>, handles events relating to successful in-app billing purchases
     */
    protected class BillingEventsReceiver extends BackendBroadcastReceiver
    {
        /**
         * The filter lists only the purchase-succeeded action.
         */
        @Override
        public IntentFilter getIntentFilter()
        {
            final IntentFilter f = new IntentFilter();
            
            f.addAction("com.calrato.billing.BC_INTENT_ACTION_IAB_PURCHASE_SUCCEEDED");
            
            return f;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            // After a purchase, configureUI re-runs the whole setup, including panel state, and
            // the tracker's subscription type is refreshed.
            if (action.equals("com.calrato.billing.BC_INTENT_ACTION_IAB_PURCHASE_SUCCEEDED"))
            {
                // update UI
                configureUI();
                
                // Tracking
                Tracker.getInstance().setSubscriptionType();
            }
        }
    }

	/**
	 * Only forwards to the base class; no views are rebuilt on a configuration change.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
}
