/*
 * Android screen that sells a one-month or one-year upgrade through a purchase module taken from
 * the application's backend. The purchase buttons stay hidden behind a progress bar until the
 * module reports it is set up, either at once in onCreate or later through a backend broadcast
 * that the inner receiver handles. Buying needs a signed-in, non-anonymous user. Otherwise the
 * product id is kept in currentProduct, a login screen is started, and onActivityResult resumes
 * the purchase after a successful login. Purchase outcomes arrive as backend broadcasts that
 * either finish the screen with RESULT_OK or restore the buttons, often with a failure dialog.
 */
package com.calrato.android.videoslideshow.billing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.calrato.android.slideshowbackend.SlideshowBackendUtil;
import com.calrato.android.slideshowbackend.model.Purchase;
import com.calrato.android.slideshowbackend.model.User;
import com.calrato.android.util.TimedProgressDialog;
import com.calrato.android.videoslideshow.EnvironmentConfig;
import com.calrato.android.videoslideshow.R;
import com.calrato.android.videoslideshow.VideoSlideshowApplication;
import com.calrato.android.videoslideshow.activities.LogInOrSignUpActivity;
import com.calrato.android.videoslideshow.analytics.Tracker;
import com.calrato.backend.BackendBroadcastReceiver;
import com.calrato.backend.IBackend;

public class UpgradeAccountActivity extends SherlockActivity implements ActionBar.OnNavigationListener {
	/**
	 * Request code passed both to startNewPurchase and to handleActivityResult, so the module can
	 * recognise the billing flow's own result.
	 */
	static final int RC_PURCHASE_REQUEST = 10001;
	
	/**
	 * Last progress dialog shown by showPurchasingDialog; hideDialog dismisses it when a purchase
	 * ends, on back, or when the screen is destroyed.
	 */
	public TimedProgressDialog dialog;
	
	/**
	 * Product id waiting on a login started by purchaseProduct; null when no purchase is waiting.
	 */
	public String currentProduct = null;
	
	protected IBackend mBackend = null;
	
	/**
	 * Set to null in onDestroy, which is why _purchaseProduct checks it before use.
	 */
	protected V3PurchaseBackendModule mPurchaseModule;
	
	/**
	 * Registered in onCreate and unregistered in onDestroy; null means there is nothing to
	 * unregister.
	 */
	protected UpgradeAccountBroadcastReceiver mUpgradeReceiver = null;
	
	/**
	 * Handles cancellation of dialogs after a length of time.
	 */
	protected Handler syncHandler = new Handler();
	
	/**
	 * Task that should fire when the expiration time has been hit.
	 */
	protected Runnable hideDialogTask = new Runnable() {
		public void run() {
			hideDialog();
		}
	};
	
	/**
	 * Buttons are hidden first so they only appear once setup is confirmed. If startSetup
	 * completes synchronously, the second isSetup check shows them right away; otherwise the
	 * SETUP_COMPLETED broadcast does. The receiver is registered before startSetup so this screen
	 * gets the setup broadcasts it triggers.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upgrade_account);
		final ActionBar actionBar = getSupportActionBar();
				
		actionBar.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.action_bar));
		actionBar.setIcon(this.getResources().getDrawable(R.drawable.home_image_clear));
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		disablePurchaseButtons();
		
		try {
			mBackend = ((VideoSlideshowApplication) getApplication()).getBackend();
			mPurchaseModule = (V3PurchaseBackendModule) 
					mBackend.getModule(V3PurchaseBackendModule.PURCHASE_BACKEND_MODULE_IDENTIFIER, V3PurchaseBackendModule.class);
			
			mUpgradeReceiver = new UpgradeAccountBroadcastReceiver();
			mBackend.getBackendServiceProvider().registerReceiver(mUpgradeReceiver);
			
			if(!mPurchaseModule.isSetup()) {
				mPurchaseModule.startSetup();
			}
			if(mPurchaseModule.isSetup()) {
				enablePurchaseButtons();
			}

		} catch(Exception e) {
            // Any exception here, including a failed cast of the module, leaves the buttons
            // hidden, so the user only sees the error dialog.
            ANLog.err("There was an exception while trying to setup upgrade UI: " + e);
            showFailureDialogWithMessage("There was an error setting up purchasing.");
		}
	}
	
	/**
	 * Runs on each resume, so the login hint updates after returning from the login screen: shown
	 * for no user or an anonymous user, removed otherwise.
	 */
	public void onResume() {
		super.onResume();
		final TextView upgradeText = (TextView) this.findViewById(R.id.upgrade_activity_log_in_text);
		final User u = ORMHelper.userDao.getCurrentUser();
		if(u == null || u.isAnonymous) {
			upgradeText.setVisibility(View.VISIBLE);
		} else {
			upgradeText.setVisibility(View.GONE);
		}
		Tracker.getInstance().trackActivity(this);
	}
	
	/**
	 * The progress dialog is dismissed here so it is not left showing after the activity ends.
	 */
	public void onDestroy() {
		if(mUpgradeReceiver != null) {
			mBackend.getBackendServiceProvider().unregisterReceiver(mUpgradeReceiver);
			mUpgradeReceiver = null;
		}
		mPurchaseModule = null;
		hideDialog();
		
		super.onDestroy();
	}
	
	/**
	 * Returns true without adding items, so the action bar shows no menu entries.
	 */
	public boolean onCreateOptionsMenu(Menu menu) { 
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) 
        {
			// The action bar's up button behaves like back, ending the screen with
			// RESULT_CANCELED.
			case android.R.id.home:
				onBackPressed();
				break;
				
			default:
				break;
        }

        return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		User currUser;
		currUser = ORMHelper.userDao.getCurrentUser();
		
		// The billing module gets the first look at every result; only results it does not claim
		// reach the login branches. currUser is read before this so both login branches see the
		// user the login screen just stored.
		if(mPurchaseModule.handleActivityResult(RC_PURCHASE_REQUEST, requestCode, resultCode, data)) {
			ANLog.info("Billing-related activity result handled by V3PurchaseBackendModule");
			return;
		} else if (requestCode == LogInOrSignUpActivity.LOGIN_FOR_SIGN_UP_RESULT && resultCode == RESULT_OK) {
			// A user who is not on the lite subscription is already upgraded, so no purchase is
			// started and OK closes the screen.
			if(currUser != null && !currUser.isLiteSubscriptionType()) {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle("Congratulations");
              	String msg;
              	// For example, a display name of "Plus" gives "Seems you were already a Plus
              	// user."; a null or empty name falls back to the generic text.
              	if (currUser.subscriptionDisplayName != null && currUser.subscriptionDisplayName.length() != 0) {
              		msg = "Seems you were already a " + currUser.subscriptionDisplayName + " user. No need to upgrade!";
              	}
              	else {
              		msg = "Seems you were already an upgraded user. No need to upgrade!";
              	}
				alert.setMessage(msg);
				alert.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) 
							{
								finish();
							}
						});
				
				alert.setCancelable(true);
				alert.show();
				
				return;
			} else {
				// null here means purchaseProduct did not store a product before sending the user
				// to log in.
				if (currentProduct == null) {
					Toast t = Toast.makeText(UpgradeAccountActivity.this,
							"Something went wrong. Please try again",
							Toast.LENGTH_SHORT);
					t.show();
				} else {
					// purchaseProduct checks the user again; after a login that produced a
					// non-anonymous user it goes straight to _purchaseProduct and clears
					// currentProduct.
					purchaseProduct(currentProduct);
				}
			}
			
		} else if (requestCode == LogInOrSignUpActivity.LOGIN_FOR_UPGRADE_SCREEN && resultCode == RESULT_OK) {
			// Same already-upgraded check as above, for a login the user started from the login
			// link rather than from a purchase.
			if(currUser != null && !currUser.isLiteSubscriptionType()) {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle("Congratulations");
				String msg;
              	if (currUser.subscriptionDisplayName != null && currUser.subscriptionDisplayName.length() != 0) {
              		msg = "Seems you were already a " + currUser.subscriptionDisplayName + " user. No need to upgrade!";
              	}
              	else {
              		msg = "Seems you were already an upgraded user. No need to upgrade!";
              	}
				alert.setMessage(msg);
				alert.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) 
							{
								finish();
							}
						});
				
				alert.setCancelable(true);
				alert.show();
				
				return;
			} else {
				// Logged in but still lite: OK keeps the screen open to choose a plan, Cancel
				// closes it.
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle("Logged In");
				alert.setMessage("You're now logged in, but you still need to upgrade your account to add more images");
				alert.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) 
							{
								
							}
						});
				alert.setNegativeButton("Cancel", 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
								int which)
							{
								finish();
							}
						});
				alert.setCancelable(true);
				alert.show();
			}
			
		} else {
			// Any other result, such as a cancelled login, drops the waiting product, so a later
			// successful sign-up shows the retry toast instead of buying it.
			currentProduct = null;
		}
	}
	
	/**
	 * Inverse of disablePurchaseButtons: hides the progress bar and shows both plan containers.
	 */
	protected void enablePurchaseButtons() {
		((ProgressBar) findViewById(R.id.purchase_setup_progress_bar)).setVisibility(View.GONE);

		final View oneYearButton = findViewById(R.id.one_year_button_container);
		final View oneMonthButton = findViewById(R.id.one_month_button_container);
		oneYearButton.setVisibility(View.VISIBLE);
		oneMonthButton.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Used while setup is pending and while a purchase is in flight; a purchase broadcast or setup
	 * completion shows the buttons again.
	 */
	protected void disablePurchaseButtons() {
		((ProgressBar) findViewById(R.id.purchase_setup_progress_bar)).setVisibility(View.VISIBLE);

		final View oneYearButton = findViewById(R.id.one_year_button_container);
		final View oneMonthButton = findViewById(R.id.one_month_button_container);
		oneYearButton.setVisibility(View.GONE);
		oneMonthButton.setVisibility(View.GONE);
	}
	
	/**
	 * Builds a debug string by appending " key => value;" for each key. For example, key "a" with
	 * value 1 gives "Bundle{ a => 1; }Bundle", and an empty bundle gives "Bundle{ }Bundle".
	 */
	public static String bundle2string(Bundle bundle) {
		  String string = "Bundle{";
		  for (String key : bundle.keySet()) {
		    string += " " + key + " => " + bundle.get(key) + ";";
		  }
		  string += " }Bundle";
		  return string;
	}
	
	/**
	 * Records the tap with the tracker, then goes through the login check in purchaseProduct.
	 */
	public void onClickOneMonth(View v) {
		Tracker.getInstance().trackEvent("upgrade", "initiate_plus_purchase", "button_one_month");
		purchaseProduct("com.calrato.android.plus.month");
	}
	
	public void onClickOneYear(View v) {
		Tracker.getInstance().trackEvent("upgrade", "initiate_plus_purchase", "button_one_year");
		// Outside production the year button buys Google Play's static test product instead of the
		// real yearly product.
		if (EnvironmentConfig.CURRENT_ENVIRONMENT != EnvironmentConfig.Environment.PRODUCTION) {
			purchaseProduct("android.test.purchased");
		} else {
			purchaseProduct("com.calrato.android.plus.year");
		}
	}
	
	/**
	 * Login link; uses LOGIN_FOR_UPGRADE_SCREEN so onActivityResult only reports login status and
	 * starts no purchase.
	 */
	public void onClickLogin(View v) {
		final Intent intent = new Intent();
		intent.setClass(this, LogInOrSignUpActivity.class);
		final Bundle extras = new Bundle();
		intent.putExtras(extras);
		
		startActivityForResult(intent, LogInOrSignUpActivity.LOGIN_FOR_UPGRADE_SCREEN);
	}

	/**
	 * Entry point for every purchase: either defers to a login and remembers the product, or buys
	 * at once and clears any remembered product.
	 */
	public void purchaseProduct(String productId) {
		if(!userIsReadyToPurchase()) {
			currentProduct = productId;
			loginForPurchaseOfProduct(productId);
		} else {
			currentProduct = null;
			_purchaseProduct(productId);
		}
	}
	
	private boolean userIsReadyToPurchase() {
		final User u = ORMHelper.userDao.getCurrentUser();
		// No current user or an anonymous one means a login is needed first.
		return (u != null && !u.isAnonymous);
	}
	
	private void loginForPurchaseOfProduct(String productId) {
		final Intent intent = new Intent();
		intent.setClass(this, LogInOrSignUpActivity.class);
		final Bundle extras = new Bundle();
		intent.putExtras(extras);
		
		// Uses LOGIN_FOR_SIGN_UP_RESULT, unlike onClickLogin, so onActivityResult resumes the
		// purchase of currentProduct after login.
		startActivityForResult(intent, LogInOrSignUpActivity.LOGIN_FOR_SIGN_UP_RESULT);

	}
	
	/**
	 * Needs a set-up module. A returned purchase already at the billing-complete stage gets an
	 * explanatory dialog. Otherwise the progress dialog is shown and the buttons are hidden until
	 * a purchase broadcast brings them back.
	 */
	private void _purchaseProduct(String productId) {
		if (mPurchaseModule != null && mPurchaseModule.isSetup()) {
			try {
				final Purchase p = mPurchaseModule.startNewPurchase(this, RC_PURCHASE_REQUEST, productId, "inapp");
				// stage 1: an earlier purchase is still pending
				if (p != null && 
						p.stage == Purchase.PURCHASE_BILLING_COMPLETE) {
					showFailureDialogWithMessage("Looks like you already had a Google Play purchase in progress, completing that now.");
				} else {
					showPurchasingDialog();
					disablePurchaseButtons();
				}
			} catch(V3PurchaseBackendModule.BillingHelperException e) {
				// The network check only picks which message to show; the exception is logged only
				// when the network is up.
				if(!SlideshowBackendUtil.isNetworkAvailable(this)) {
					showFailureDialogWithMessage("Looks like your network connection is unavailable. Please enable and try again.");
		        } else {
		        	ANLog.err("Exception caught in UpgradeAccountActivity when trying to start a purchase: " + e);
		        	showFailureDialogWithMessage("There was an error starting your purchase. Please try again or contact customer service");
		        }
			}
		} else {
			// Reached when a purchase is attempted before setup finished or after onDestroy
			// cleared the module.
			ANLog.warn("Cannot proceed with purchase ... the billing helper is not yet setup");
			showFailureDialogWithMessage("In App Billing is still setting up. Please wait a few moments and try again");
		}
	}
	
	/**
	 * removeCallbacks clears any earlier timer, so only the newest hide task remains, firing 5000
	 * ms of uptime after this call even if no broadcast arrives.
	 */
	public void showPurchasingDialog() {
		dialog = new TimedProgressDialog().show(this, "", "Upgrading...", 5.0f);
		dialog.getLayoutParams().dimAmount=0.6f;
		syncHandler.removeCallbacks(hideDialogTask); //reset the timer
		syncHandler.postAtTime(hideDialogTask, SystemClock.uptimeMillis()+5000L );
	}
	
	public void hideDialog() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}
	
	/**
	 * OK and cancel only close the dialog; the screen and its button state stay as they were.
	 */
	public void showFailureDialogWithMessage(String m) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Could not complete upgrade");
		  
		alert.setMessage(m);
		alert.setPositiveButton("OK", 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) 
				{
				  //do nothing, the dialog just closes
				}
		});
		  
		alert.setCancelable(true);
		alert.show();
	}
	
	/**
	 * No navigation list is set up, so every selection is reported as unhandled.
	 */
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		return false;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Tells the caller the upgrade did not happen.
	 */
	public void onBackPressed() {
		hideDialog();
		setResult(RESULT_CANCELED);
		finish();
	}
	
	/**
	 * Called when the receiver gets PURCHASE_SUCCEEDED; the caller receives RESULT_OK.
	 */
	public void dismissWithSuccess() {
		Tracker.getInstance().trackEvent("upgrade", "successful_plus_purchase", "button");
		hideDialog();
		
		setResult(RESULT_OK);
		finish();
	}
	
	/**
	 * Listens for notifications from the Backend about the progress
	 * of in-app billing purchases.
	 *
	 */
	protected class UpgradeAccountBroadcastReceiver extends BackendBroadcastReceiver {
		
		/**
		 * Informs the caller about which broadcasts from the backend this
		 * receiver is interested in.
		 * 
		 * @return the filter of backend broadcasts this receiver handles
		 */
		@Override
		public IntentFilter getIntentFilter() {
			IntentFilter intentFilter = new IntentFilter();
			
			// Receive broadcasts about failed purchases from Google Play.
			intentFilter.addAction("com.calrato.billing.BC_INTENT_ACTION_IAB_PURCHASE_FAILED");
			
			// Receive broadcasts about successful purchases from Google Play.
			intentFilter.addAction("com.calrato.billing.BC_INTENT_ACTION_IAB_PURCHASE_SUCCEEDED");
			
			// Receive broadcasts about cancelled purchases from Google Play.
			intentFilter.addAction("com.calrato.billing.BC_INTENT_ACTION_IAB_PURCHASE_CANCELLED");
			
			// Receive broadcasts about completion of the Google Play library setup
			intentFilter.addAction("com.calrato.billing.BC_INTENT_ACTION_SETUP_COMPLETED");
			
			// Receive broadcasts about failure to setup the Google Play library
			intentFilter.addAction("com.calrato.billing.BC_INTENT_ACTION_SETUP_FAILED");
			
			return intentFilter;
		}

		/**
		 * Dispatches on the action string; actions outside the filter match no branch and are
		 * ignored.
		 */
		@Override
		public void onReceive(Context c, Intent i) {
			String receivedAction = i.getAction();
			
			if (receivedAction.equals("com.calrato.billing.BC_INTENT_ACTION_SETUP_FAILED")) {
				if(!SlideshowBackendUtil.isNetworkAvailable(UpgradeAccountActivity.this)) {
		        	showFailureDialogWithMessage("You need Internet access to make a purchase but your network connection appears to be unavailable.");
		        } else {
		        	showFailureDialogWithMessage("There was an error setting up purchasing through Google Play. Please contact customer support.");
		        }
			} 
			else if (receivedAction.equals("com.calrato.billing.BC_INTENT_ACTION_SETUP_COMPLETED")) {
				enablePurchaseButtons();
			} 
			else if (receivedAction.equals("com.calrato.billing.BC_INTENT_ACTION_IAB_PURCHASE_SUCCEEDED")) {
				// The tracker's subscription type is updated before the screen finishes.
				Tracker.getInstance().setSubscriptionType();
				dismissWithSuccess();
			} 
			else if (receivedAction.equals("com.calrato.billing.BC_INTENT_ACTION_IAB_PURCHASE_FAILED")) {
				// The backend's failure text is only logged; the user sees a generic message or a
				// network message.
				enablePurchaseButtons();
				if(!SlideshowBackendUtil.isNetworkAvailable(UpgradeAccountActivity.this)) {
		        	showFailureDialogWithMessage("You need Internet access to make a purchase but your network connection appears to be unavailable.");
		        } else {
		        	final String failureMessageFromBackend = i.getStringExtra(
		        			"com.calrato.billing.BC_INTENT_EXTRA_IAB_MESSAGE");
		        	ANLog.err("Billing failed due to the following: " + failureMessageFromBackend);
		        	showFailureDialogWithMessage("There was an error completing your purchase. If the problem continues please contact customer support.");
		        }
				hideDialog();
			}
			else if (receivedAction.equals("com.calrato.billing.BC_INTENT_ACTION_IAB_PURCHASE_CANCELLED")) {
				// Cancellation restores the buttons and closes the progress dialog without showing
				// any message.
				enablePurchaseButtons();
				hideDialog();
			}
		}
	}
}
