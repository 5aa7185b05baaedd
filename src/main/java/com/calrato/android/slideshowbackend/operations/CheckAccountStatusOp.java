/*
 * Runs as a cancellable background operation that refreshes a signed-in user from the remote side
 * and reports through a Handler whether the subscription type changed. run reads the last check
 * time, kept in epoch seconds in the default SharedPreferences, and skips the remote call while
 * that check is younger than the validity window. Each outcome is posted as a Message whose what
 * is an AppServiceOpMessages ordinal, and a changed subscription also carries the new type in a
 * Bundle. getOpKey and equals identify the operation by the user's email.
 */
package com.calrato.android.slideshowbackend.operations;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.SlideshowBackendUtil;
import com.calrato.android.slideshowbackend.concurrency.AbstractControllableOp;
import com.calrato.android.slideshowbackend.model.User;

public class CheckAccountStatusOp extends AbstractControllableOp {
	public static final String CHECK_ACCOUNT_STATUS_LAST_RUN 
	   = "com.calrato.android.videoslideshow.CHECK_ACCNOUT_LAST_RUN";
	public static final int CHECK_ACCOUNT_STATUS_VALIDITY_SECONDS = 5 * 60; //How long the test remains valid. 
	public static final String CHECK_ACCOUNT_STATUS_RETURN_NAME_KEY 
	   = "com.calrato.android.videoslideshow.CHECK_ACCOUNT_STATUS_RETURN_KEY";
	
	private Handler mHandler;
	private User user;
	private Context context;
	
	public CheckAccountStatusOp(User u, Handler h, Context c) {
		super();
		
		mHandler = h;
		user = u;
		context = c;		
	}
	
	
	/* (non-Javadoc)
	 * @see com.calrato.android.slideshowbackend.concurrency.AbstractControllableOp#run()
	 */
	@Override
	public void run() {
		// A cancelled op returns before posting any message.
		if ( isCancelled() ) return;
		
		//Is this an anon? 
		if ( user != null && !user.isAnonymous ) {			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();
			// -1 marks that no check has been recorded yet.
			long lLastRunSeconds = prefs.getLong(CHECK_ACCOUNT_STATUS_LAST_RUN, -1);
			long lSeconds =  System.currentTimeMillis() / 1000;
			
			// Checks when never run, when the subscription type is unknown, or when at least 300
			// seconds have passed, e.g. last run at 1000 and now 1299 skips, 1300 checks. A
			// skipped check posts no message at all.
			if ( lLastRunSeconds == -1 || user.subscriptionType == null
				 || ( lSeconds - lLastRunSeconds ) >= CHECK_ACCOUNT_STATUS_VALIDITY_SECONDS ) {
			
				//If it has been five minutes or more, do the check. 
				
				//Try updating user from Remote 
				String currSubscriptionType = user.subscriptionType;
				
				boolean updateUserFromRemote = true;
				// On an exception the failure message goes out and the timestamp stays as it was,
				// so the next run tries again.
				try {
					updateUserFromRemote = UpdateUserOp.updateUserFromRemote(user, null, null);
				} catch (Exception e) {
					e.printStackTrace();
					messageFailure();
					return;
				}
				
				// A false result also leaves the timestamp untouched.
				if (!updateUserFromRemote) {
					messageFailure();
				} else {
					
					// A change is reported only when the previous type was known and differs, e.g.
					// a previous A and a new B posts B. A previous null, or equal types, count as
					// no change.
					String newSubType = user.subscriptionType;
					
					//Is different? 
					if ( !( currSubscriptionType == null ||
							( currSubscriptionType != null && currSubscriptionType.equals(newSubType) ) 
							) ) {
						
						//Tell caller.
						messageUserChanged(newSubType);
					} else {
						messageNoChange();
					}
					
					//write to prefs the timestamp.
						editor.putLong(CHECK_ACCOUNT_STATUS_LAST_RUN, lSeconds);
						// commit writes synchronously; the timestamp is stored only after a
						// successful remote update.
						editor.commit();
				}
			}
		} else {
			// A null or anonymous user gets the failure message without any remote call.
			messageFailure();
		}
	}
	
	
	public void messageNoChange() {
		Message successMessage = Message.obtain(mHandler, SlideshowBackendUtil.AppServiceOpMessages.CheckAccountStatusSuccessNoChange.ordinal());	
		mHandler.sendMessage(successMessage);		
	}
	
	public void messageFailure() {
		Message failureMessage = Message.obtain(mHandler, SlideshowBackendUtil.AppServiceOpMessages.CheckAccountStatusFailed.ordinal());	
		mHandler.sendMessage(failureMessage);		
	}
	
	/**
	 * Puts the new subscription type under CHECK_ACCOUNT_STATUS_RETURN_NAME_KEY so the handler can
	 * read it from the message data.
	 */
	public void messageUserChanged(String subType) {
		Message successMessage = Message.obtain(mHandler, SlideshowBackendUtil.AppServiceOpMessages.CheckAccountStatusSuccessAccountChanged.ordinal());				
		Bundle retData = new Bundle();
		retData.putString(CHECK_ACCOUNT_STATUS_RETURN_NAME_KEY, subType);
		successMessage.setData(retData);
		mHandler.sendMessage(successMessage);
	}
	

	/**
	 * Hashes with md5 a seed of the package name, class name, ".." and the user's email, so ops
	 * for the same user share a key. Returns null and logs a warning when the user is null.
	 */
	@Override
	public String getOpKey() {
		String opKey = null;

		if ( user != null ) {
			String seedString = this.getClass().getPackage().getName() + "." + this.getClass().getName() + ".." + user.email;
			opKey = SlideshowBackendUtil.md5(seedString);
		} else {
			ANLog.warn("user needed by getOpKey is null.");
		}
		
		return opKey;
	}
	

	/**
	 * Two ops are equal when they are of exactly the same class and their users' emails match
	 * under safeEquals.
	 */
	@Override
	public boolean equals(Object o) {
		boolean safeEquals = false;
		if ( o != null && o.getClass().equals(this.getClass()) ) {
			CheckAccountStatusOp oCasted = (CheckAccountStatusOp)o;
			safeEquals = safeEquals(this.user.email, oCasted.user.email);
		}
		
		return safeEquals;
	}

	
	
}
