package com.calrato.backend;

import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

import com.calrato.android.slideshowbackend.concurrency.ControllableThreadPoolExecutor;

/**
 * Default implementation of IBackendServiceProvider.
 * 
 * Gives access to BackendService features such as getting a Context to use, the thread pools available,
 * access to the main backend broadcast system, etc.
 * 
 */
public class StandardBackendServiceProvider implements IBackendServiceProvider {
	protected ControllableThreadPoolExecutor mShortNetworkPool = null;
	protected ControllableThreadPoolExecutor mLongNetworkPool = null;
	
	/**
	 * Stored exactly as given; it is not converted to the application context.
	 */
	protected Context mAppContext = null;
	
	public StandardBackendServiceProvider(Context appContext) 
	{
		mAppContext = appContext;
	}

	/* (non-Javadoc)
	 * @see com.calrato.backend.IBackendServiceProvider#getShortNetworkPool()
	 */
	public ControllableThreadPoolExecutor getShortNetworkPool() 
	{
		// Created on the first request and then handed to every later caller.
		if(mShortNetworkPool == null) {
	        mShortNetworkPool = new ControllableThreadPoolExecutor(2);
		}
		return mShortNetworkPool;
	}

	/* (non-Javadoc)
	 * @see com.calrato.backend.IBackendServiceProvider#getLongNetworkPool()
	 */
	public ControllableThreadPoolExecutor getLongNetworkPool() 
	{
		if(mLongNetworkPool == null) {
			mLongNetworkPool = new ControllableThreadPoolExecutor(2);
        }
		return mLongNetworkPool;
	}
	
	public LocalBroadcastManager getLocalBroadcastManager() 
	{
		// getInstance returns one manager per process, so receivers registered through any
		// provider share broadcasts.
		return LocalBroadcastManager.getInstance(mAppContext);
	}
	
	public void registerReceiver(BackendBroadcastReceiver br) 
	{
		// The filter is read once, at registration. Later changes to getIntentFilter need a fresh
		// registration.
		getLocalBroadcastManager().registerReceiver(br, br.getIntentFilter());
	}
	
	public void unregisterReceiver(BackendBroadcastReceiver br) 
	{
		getLocalBroadcastManager().unregisterReceiver(br);
	}
	
	public Context getContext() 
	{
		return mAppContext;
	}
}
