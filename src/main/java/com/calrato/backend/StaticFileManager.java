package com.calrato.backend;

import android.content.Context;
import android.content.SharedPreferences;

import com.calrato.android.ANLog;
import com.calrato.android.ToolBelt;
import com.calrato.android.slideshowbackend.SlideshowBackendUtil;
import com.calrato.android.slideshowbackend.concurrency.AbstractControllableOp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * Manages static file caches. 
 */
public class StaticFileManager {

	/**
	 * One flag per domain is stored in this preferences file, keyed by the domain string.
	 */
	protected static final String CACHE_PRIMING_SHARED_PREFERENCES = "com.calrato.backend.StaticFileManager.CACHE_PRIMING_SHARED_PREFERENCES";
	
	protected Context mContext;
	
	protected String mDomain;
	
	protected SharedPreferences mPrefs;
	
	protected ToolBelt mToolBelt;
	
	protected HttpClient mHttpClient;
	
	public final long DEFAULT_MAX_AGE_MILLISECONDS = 1000 * 60 * 60 * 24; // 24 hours
	protected long mMaxAge = DEFAULT_MAX_AGE_MILLISECONDS;
	
	/**
	 * Two meg default cache size
	 */
	protected static final long DEFAULT_RECOMMENDED_CACHE_SIZE = 1024 * 1024 * 2;
	/**
	 * Starts at 2,097,152 bytes (1024 * 1024 * 2). Only trimCache reads it.
	 */
	protected long mRecommendedCacheSize = DEFAULT_RECOMMENDED_CACHE_SIZE;
	
	public StaticFileManager(Context ctx, String domain) {
		mContext = ctx;
		mDomain = domain;
	}
	
	/**
	 * Use package resources to pre-fill cache. Intended for first-time use.
	 * @param urlResourceMap map of url keys to resource ids.
	 */
	public void primeCacheWithResources(Map<String, Integer> urlResourceMap) {
		// If we have not already initialized the cache, pre-fill it
		SharedPreferences prefs = mContext.getSharedPreferences(CACHE_PRIMING_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		// The flag is written only after every file is copied. A failure mid-loop means the next
		// call copies everything again.
		boolean domainPrimed = prefs.getBoolean(mDomain, false);
		if (!domainPrimed) {
			for (String url : urlResourceMap.keySet()) {
				File targetFile = mapUrlToExpectedCachedFile(url);
				InputStream resInputStream = mContext.getResources().openRawResource(urlResourceMap.get(url));
				getToolBelt().inputStreamToFile(resInputStream, targetFile);
				// Backdated past the default age, e.g. now minus 86,400,001 ms. If mMaxAge is
				// raised above the default, the file may count as fresh.
				long lastModified = System.currentTimeMillis() - DEFAULT_MAX_AGE_MILLISECONDS - 1;
				targetFile.setLastModified(lastModified);  // mark as stale so it gets refetched
			}
			prefs.edit().putBoolean(mDomain, true).commit();
		}
		prefs.edit().commit();
	}
	
	/**
	 * not safe for super big files
	 * @param url the url to fetch
	 * @param policy how the cached copy may be used
	 * @return the body as a string, or null if it could not be obtained
	 */
	public String getBodyAsString(String url, CachePolicy policy) {
		String contents = null;
		
		File cachedFile = mapUrlToExpectedCachedFile(url);
		// The cache is used when the file exists, the policy is not FORCE_REFRESH, and it is not a
		// stale file under REQUIRE_VALID. A null policy acts like FALLBACK_TO_CACHED.
		if (cachedFile != null && cachedFile.exists() && policy != CachePolicy.FORCE_REFRESH && !(policy == CachePolicy.REQUIRE_VALID && isStaleInCache(cachedFile, mMaxAge))) {
			if (cachedFile.exists()) {
				// File is in cache, but is it fresh?
				if (isStaleInCache(cachedFile, mMaxAge)) { 
					// If is stale, keep the stale cached content as fallback but try to refetch... 
					InputStream contentStream = fetchContentsFromNetwork(getHttpClient(), url);
					if (contentStream != null) {
						// ...but if we can re-fetch it, save it in cache.
						cachedFile = addToCache(url, contentStream);
					}
				} 
				
				contents = getToolBelt().fileToString(cachedFile);
			}
		} else {
			if (cachedFile != null) {
				// The old copy is gone before fetching, so a failed fetch returns null, not stale
				// content.
				cachedFile.delete();
			}
			InputStream contentStream = fetchContentsFromNetwork(getHttpClient(), url);
			if (contentStream != null) {
				cachedFile = addToCache(url, contentStream);
				contents = getToolBelt().fileToString(cachedFile);
			}
		}
		
		return contents;
	}
	
	/**
	 * will remove oldest files until cache size has shrunk less than the value specified by {@link setRecommendedCacheSize()}
	 */
	public void trimCache() {
		File[] cachedFiles = cacheDirectory().listFiles();
		long totalSize = 0;
		for (File cachedFile : cachedFiles) {
			totalSize += cachedFile.length();
		}
		
		if (totalSize > getRecommendedCacheSize()) {
			// Sorted oldest modification time first. Primed files are backdated, so they go first
			// unless already refetched.
			Arrays.sort(cachedFiles, new Comparator<File>() {
				public int compare(File f1, File f2) {
					return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
				}	        	
	        });
			
			long bytesDeleted = 0;
			// Example: 3,000,000 bytes cached with a 2,097,152 limit gives 902,848 to delete. The
			// last deleted file can overshoot that.
			long bytesToDelete = totalSize - getRecommendedCacheSize();
			for (File cachedFile : cachedFiles) {
				if (bytesDeleted >= bytesToDelete) {
					break;
				} else {
					// Length is read before deleting, since a deleted file reports zero.
					long cachedFileLength = cachedFile.length();
					cachedFile.delete();
					if (cachedFileLength > 0) {
						bytesDeleted += cachedFileLength;
					}
				}
			}
		}
	}
	
	/**
	 * 
	 * @return toolbelt
	 */
	public ToolBelt getToolBelt() {
		if (mToolBelt == null) {
			mToolBelt = new ToolBelt();
		}
		return mToolBelt;
	}
	
	public long getMaxAge() {
		return mMaxAge;
	}

	public void setMaxAge(long pMaxAge) {
		mMaxAge = pMaxAge;
	}

	public void setClient(HttpClient client) {
		mHttpClient = client;
	}
	
	/**
	 * 
	 * @return httpclient to use for fetching resources
	 */
	public HttpClient getHttpClient() {
		if (mHttpClient == null) {
			// Used unless setClient supplied a client first.
			mHttpClient = AbstractControllableOp.getThreadSafeClient();
		}
		return mHttpClient;
	}

	/**
	 * The size limit this class will put on the cached data when trimming the cache.
	 * @return the recommended cache size in bytes
	 */
	public long getRecommendedCacheSize() {
		return mRecommendedCacheSize;
	}

	public void setRecommendedCacheSize(long pRecommendedCacheSize) {
		mRecommendedCacheSize = pRecommendedCacheSize;
	}
	
	protected File addToCache(String url, InputStream data) {
		File f = null;
		if (url != null && data != null) {
			f = mapUrlToExpectedCachedFile(url);
			if (f.exists()) {
				f.delete();
			}
			getToolBelt().inputStreamToFile(data, f);
		}
		return f;
	}
	
	protected InputStream fetchContentsFromNetwork(HttpClient pClient, String pUrl) {
		InputStream stream = null;
		try {
			HttpGet req = new HttpGet(pUrl);
			HttpResponse resp = pClient.execute(req);
			// Only status 200 with a body yields a stream. Every other outcome returns null.
			if (resp != null && resp.getStatusLine() != null && resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = resp.getEntity();
				if (resp.getEntity() != null) {
					stream = entity.getContent();
				}
			} else if (resp != null && resp.getEntity() != null) {
				resp.getEntity().consumeContent();
			}
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} catch (Exception e) {
			// Protocol and I/O errors above return null without logging. Only other exceptions are
			// logged.
			ANLog.err("Got the following exception while fetching " + pUrl + " in fetchContentsFromNetwork(): " + getToolBelt().exceptionStackTraceAsString(e));
		}
		return stream;
	}
	
	protected boolean isStaleInCache(File f, long maxAge) {
		boolean stale = true;
		// A negative maxAge or a missing file counts as stale. An age exactly equal to maxAge is
		// still fresh.
		if (f != null && maxAge >= 0 && f.exists()) {
			long age = System.currentTimeMillis() - f.lastModified();
			if (age <= maxAge) {
				stale = false;
			}
		}
		return stale;
	}

	protected File mapUrlToExpectedCachedFile(String url) {
		File file = null;
		if (url != null) {
			// The name is the md5 of the URL, so the same URL always maps to the same file. A null
			// URL gives null.
			String cachedFilename = SlideshowBackendUtil.md5(url);
			String fullFilePath = cacheDirectory() + File.separator + cachedFilename;
			file = new File(fullFilePath);
		}
		return file;
	}
	
	protected SharedPreferences getPreferencesForCache() {
		if (mPrefs == null) {
			mPrefs = mContext.getSharedPreferences(mDomain, Context.MODE_PRIVATE);
		}
		return mPrefs;
	}
	
	
	/**
	 * This also creates the directory, don't call it in a loop.
	 * 
	 * @return the cache directory for this domain
	 */
	protected File cacheDirectory() {
		// mkdirs runs on every call and creates a per-domain folder under the app cache directory.
		File dir = new File(mContext.getCacheDir(), "/" + mDomain);
		dir.mkdirs();
		return dir;
	}
	
	/**
	 * FORCE_REFRESH ignores the cache, REQUIRE_VALID accepts only fresh copies, FALLBACK_TO_CACHED
	 * returns a stale copy when refetching fails.
	 */
	public enum CachePolicy {
		FORCE_REFRESH,
		REQUIRE_VALID,
		FALLBACK_TO_CACHED
	}

}
