package com.calrato.android.slideshowbackend;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.calrato.android.ANLog;
import com.calrato.android.featureconfig.FeatureConfig;
import com.calrato.android.slideshowbackend.concurrency.ControllableThreadPoolExecutor;
import com.calrato.android.slideshowbackend.operations.CheckSiteStatusOP;
import com.calrato.android.videoslideshow.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The SiteStatusManager checks the status of the app services site to
 * determine when it goes down and comes back up, and then displays a notification
 * to the user in either case.  The SiteStatusManager performs this work when
 * alerted to by any object within this app through a local broadcast.
 */
public class SiteStatusManager {
	
	/**
	 * Action values are the intent actions a caller broadcasts locally; only the first two are
	 * registered in the constructor's filter.
	 */
	public static final String CHECK_AN_SITE_STATUS = "com.calrato.android.slideshowbackend.CHECK_AN_SITE_STATUS";
	public static final String REPORT_NETWORK_ERROR = "com.calrato.android.slideshowbackend.REPORT_NETWORK_ERROR";
	public static final String SITE_IS_UNAVAILABLE = "com.calrato.android.slideshowbackend.SITE_IS_UNAVAILABLE";
	public static final String SITE_IS_AVAILABLE = "com.calrato.android.slideshowbackend.SITE_IS_AVAILABLE";
	
	private Context mContext;	
	/**
	 * A check starts only once errorCount exceeds this, so the 10th reported error while the site
	 * is believed up triggers it.
	 */
	private final int ERROR_THRESHOLD = 9;
	private final int ERROR_CHECK_INTERVAL = 60000;  //Check the site status every 60 seconds if the site is unavailable.
	private Timer checkSiteStatusTimer;
	
	/**
	 * Executor that runs the site status checks.
	 * 
	 * @see com.calrato.android.slideshowbackend.operations.CheckSiteStatusOP
	 */
	protected ControllableThreadPoolExecutor mShortNetworkPoolExecutor = null;
	private SiteStatusHandler mHandler = null;
	protected BroadcastReceiver receiver;
	protected LocalBroadcastManager mBroadcastManager;
	
	private NotificationCompat.Builder notificationBuilder;
	private boolean siteCurrentlyAvailable;
	private int errorCount; 
	
	/**
	 * When the feature flag is off, nothing is set up and every field keeps its default of null or
	 * false.
	 */
	public SiteStatusManager(Context ctx) {
		
		/*
		 * This class is only enabled when the FeatureConfig reports the site status
		 * manager as enabled.
		 * 
		 * @see com.calrato.android.featureconfig.FeatureConfig
		 */
		if (FeatureConfig.isSite_Status_Manager_Enabled()) {
			// The application context is held because the registered receiver and the handler
			// outlive the caller's context.
			this.mContext = ctx.getApplicationContext();
			this.mBroadcastManager = LocalBroadcastManager.getInstance(mContext);
			this.receiver = new SiteStatusBroadcastReceiver();
			this.notificationBuilder = new NotificationCompat.Builder(mContext);
			this.siteCurrentlyAvailable = true;
			this.errorCount = 0;
			
			IntentFilter filter = new IntentFilter();
			filter.addAction(CHECK_AN_SITE_STATUS);
			filter.addAction(REPORT_NETWORK_ERROR);
			mBroadcastManager.registerReceiver(receiver, filter);
			this.mHandler = new SiteStatusHandler();
			
			/*
			 * If the site goes down, there's a chance a lot of traffic may be going back and forth.  This sets up
			 * a small thread executor to limit the number of outstanding site status requests.
			 */
			this.mShortNetworkPoolExecutor = new ControllableThreadPoolExecutor(2);
		}
	}
	
	/**
	 * Stops the rechecks and the executor, and marks the site available again, so a later manager
	 * or check starts from the "up" state. A manager built with the feature off has nothing to stop.
	 */
	public void tearDownStatusManager() {
		if (mBroadcastManager != null) {
			mBroadcastManager.unregisterReceiver(receiver);
		}
		if (checkSiteStatusTimer != null) {
			checkSiteStatusTimer.cancel();
			checkSiteStatusTimer = null;
		}
		if (mShortNetworkPoolExecutor != null) {
			mShortNetworkPoolExecutor.shutdown();
		}
		this.siteCurrentlyAvailable = true;
	}
	
	/**
	 * Runs on the broadcast thread or on the timer thread. Resetting errorCount first means
	 * another ten reported errors are needed before the next error-triggered check.
	 */
	private void shouldCheckSiteStatus () {
		
		if(FeatureConfig.isSite_Status_Manager_Enabled()) {			
			/* Clear the current errorCount and run a CheckSiteStatusOP
			 * to see if the servers are up or not.
			 */
			this.errorCount = 0;
			CheckSiteStatusOP checkSiteStatus = new CheckSiteStatusOP(this.mHandler, this.mContext);
			this.mShortNetworkPoolExecutor.execute(checkSiteStatus);
		}
	}
	
	/**
	 * Every banner uses notification id 10, so a new status replaces the previous one instead of
	 * stacking.
	 */
	public void displaySiteStatusBanner(String title, String text) {
		notificationBuilder.setSmallIcon(R.drawable.calrato_small);
		notificationBuilder.setContentTitle(title);
		notificationBuilder.setContentText(text);
		notificationBuilder.setTicker(text);

		NotificationManager mNotificationManager =
			    (NotificationManager) this.mContext.getSystemService(Context.NOTIFICATION_SERVICE);

		mNotificationManager.notify(10, notificationBuilder.build());
	}
	
	/**
	 * Bound to the main looper, so results posted by CheckSiteStatusOP from pool threads are
	 * handled on the main thread.
	 */
	public class SiteStatusHandler extends Handler {
		public SiteStatusHandler() {
			super(Looper.getMainLooper());
		}
		
		@Override
		public void handleMessage(Message msg) {
			CheckSiteStatusOP.HandlerMessages[] knownMessages = CheckSiteStatusOP.HandlerMessages.values();
			// msg.what is taken as an ordinal of CheckSiteStatusOP.HandlerMessages, so senders
			// must use those ordinals.
			CheckSiteStatusOP.HandlerMessages message = knownMessages[msg.what];
			switch (message) {
			case SiteOffline:				
				// Only the first offline result after being up starts a timer. Repeated offline
				// results just re-post the banner.
				if (SiteStatusManager.this.siteCurrentlyAvailable) {
					SiteStatusManager.this.siteCurrentlyAvailable = false;
					
					class ReCheckSiteOnIntervalTask extends TimerTask {
						@Override
						public void run () {
							shouldCheckSiteStatus();
						}
					}					
					TimerTask recheckAgainStatusTask = new ReCheckSiteOnIntervalTask();
					
					// Daemon timer. A delay of 0 rechecks at once, then every ERROR_CHECK_INTERVAL
					// ms (60000 = 60 s) until the site reports online.
					SiteStatusManager.this.checkSiteStatusTimer = new Timer(true);
					SiteStatusManager.this.checkSiteStatusTimer.scheduleAtFixedRate(recheckAgainStatusTask, 0, ERROR_CHECK_INTERVAL);

				}
				displaySiteStatusBanner("Site Currently Down", 
						"Apologies! Our site is currently down");
				break;
			case SiteOnline:
				if (SiteStatusManager.this.siteCurrentlyAvailable == false) {
					SiteStatusManager.this.siteCurrentlyAvailable = true;
					
					displaySiteStatusBanner(
							"Site Currently Online", 
							"And we're back! Thanks for your patience"
					);
					
					// cancel stops further rechecks and purge drops the cancelled task. Nulling
					// the field lets the next offline transition create a fresh timer.
					if (SiteStatusManager.this.checkSiteStatusTimer != null ) {
						SiteStatusManager.this.checkSiteStatusTimer.cancel();
						SiteStatusManager.this.checkSiteStatusTimer.purge();
						SiteStatusManager.this.checkSiteStatusTimer = null;
					}
				}
				break;
			case ExceptionThrown:
				ANLog.err("A CheckSiteStatusException was thrown while attempting to check for the site's status.");
			default:
				ANLog.warn("Unknown message sent to SiteStatusManaer: " + msg);
			}			
		}
	}
	
	private class SiteStatusBroadcastReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(CHECK_AN_SITE_STATUS)) {				
				shouldCheckSiteStatus();
			} else if (intent.getAction().equals(REPORT_NETWORK_ERROR)){
				// Errors are counted only while the site is believed up. While it is down, the
				// timer drives the rechecks instead.
				if (SiteStatusManager.this.siteCurrentlyAvailable) {
					SiteStatusManager.this.errorCount++;
					if( SiteStatusManager.this.errorCount > ERROR_THRESHOLD) {
						shouldCheckSiteStatus();
					}
				} 
			} else {
				ANLog.warn("Unknown action specified in SiteStatusBroadcastReceiver: " + intent.getAction());
			}
		}
	}	
}
