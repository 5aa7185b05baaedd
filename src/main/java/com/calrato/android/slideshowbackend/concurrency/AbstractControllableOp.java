package com.calrato.android.slideshowbackend.concurrency;

import android.os.Build;

import com.calrato.android.ANLog;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

/**
 * Base for ops run by ControllableThreadPoolExecutor, which tracks them by getOpKey(). Cancelling
 * only sets a flag, and nothing here interrupts a running op.
 */
public abstract class AbstractControllableOp implements Runnable {
	
	// shared by all ops so every client sends the same user agent
	private static String userAgent = null;
	
	protected boolean isCancelled;
	
	
	public AbstractControllableOp() {
		isCancelled = false;
	}
	
	/**
	 * Always returns true.
	 */
	public synchronized boolean cancelOp() {
		isCancelled = true;
		return isCancelled;
	}
	
	/**
	 * Must be thread-safe.
	 * @return
	 */
	public synchronized boolean isCancelled() {
		return this.isCancelled;
	}
	
	/**
	 * Returns true if both o1 and o2 are null. Used by safeEquals(Object x1, Object x2).
	 * 
	 * @param o1
	 * @param o2
	 * @return
	 */
	protected boolean bothNull(Object o1, Object o2) {
		return (o1 == null && o2 == null);
		
	}
	
	
	/**
	 * Null-safe equals: true if both are null or x1 equals x2. Great
	 * for Strings, or NumberTypes, etc.
	 * 
	 * @param x1
	 * @param x2
	 * @return
	 */
	protected boolean safeEquals(Object x1, Object x2) {
		return (bothNull(x1, x2) ||
				(x1 != null && x1.equals(x2)));
	}
	
	/**
	 * Builds an HTTP client with a thread-safe connection manager, an SNI-capable https
	 * scheme and the app's user agent. Falls back to a plain client if setup fails.
	 */
	public static DefaultHttpClient getThreadSafeClient() {
		  // If anything below throws, this plain client is returned without the SNI scheme, the
		  // thread-safe manager or the user agent.
		  DefaultHttpClient client = new DefaultHttpClient();  
		  ClientConnectionManager mgr = client.getConnectionManager();
		  HttpParams params = client.getParams();
		  try {
		    SchemeRegistry schemeReg = mgr.getSchemeRegistry();
		    // This reuses the default client's registry, so http stays registered and the https
		    // entry for port 443 is replaced.
		    Scheme newScheme = new Scheme("https", new TLSSniSocketFactory(), 443);
		    schemeReg.register(newScheme);
		    ThreadSafeClientConnManager connMgr = new ThreadSafeClientConnManager(
		                    params, schemeReg);
		    client = new DefaultHttpClient(connMgr, params);
		    client.getParams().setParameter("http.useragent", getUserAgent());
		    
		  } catch (Exception e) {
		    ANLog.err("Exception in getThreadSafeClient", e);
		  }
		  return client;
	}
	
	
	public static String getUserAgent() {
		if (userAgent == null) {
			// Built on first use from the Build fields, then cached for the life of the process.
			userAgent = Build.MANUFACTURER+" " + Build.MODEL+" (Android OS "+Build.VERSION.SDK_INT+" "+Build.VERSION.RELEASE+") (app_version 33 1.14.0)";
		}
		
		return userAgent;
	}
	
	/**
	 * Ensure that the operation has a notion of how to get a hash code, as well as hashing logic,
	 * as it is placed in the ControllableThreadPool. See the interface for the ControllableThreadPool
	 * for more info.
	 * @return
	 */
	public abstract String getOpKey();
	
	/**
	 * @see getOpKey().
	 * 
	 * @return
	 */
	public int hashCode() {
		String opKey = getOpKey();
		// All ops without a key hash to -1.
		return (opKey != null) ? opKey.hashCode() : -1;
	};
	
	
	/**
	 * Classes that extend this *must* implement equality based on their state.
	 * Implementation can be based off of getOpKey(), or the state of the object itself,
	 * as long as it is honored by .hashCode() and .equals().
	 * 
	 * @return
	 */
	public abstract boolean equals(Object o);
	
};
