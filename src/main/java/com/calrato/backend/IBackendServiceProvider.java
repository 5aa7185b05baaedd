package com.calrato.backend;

import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

import com.calrato.android.slideshowbackend.concurrency.ControllableThreadPoolExecutor;

/**
 * Interface for BackendService to provide access to various services and common resources.
 * 
 * Get access to BackendService features such as getting a Context to use, the thread pools available,
 * access to the main backend broadcast system, etc.
 */
public interface IBackendServiceProvider {
	
	/**
	 * Get a system context for use in the BackendService.
	 * 
	 * @return Context
	 */
	public Context getContext();
	
	/**
	 * Register a broadcast reciever with the backend broadcast system.
	 * 
	 * @param br BackendBroadcastReceiver
	 */
	public void registerReceiver(BackendBroadcastReceiver br);
	
	/**
	 * Unegister a broadcast reciever from the backend broadcast system.
	 * 
	 * @param br BackendBroadcastReceiver
	 */
	public void unregisterReceiver(BackendBroadcastReceiver br);
	
	/**
	 * The localBroadCastManager used by the BackendService.
	 * 
	 * @return LocalBroadcastManager
	 */
	public LocalBroadcastManager getLocalBroadcastManager();
	
	/**
	 * Get the short running network thread pool.
	 * 
	 * This thread pool is set up for short running network tasks.
	 * 
	 * @return ControllableThreadPoolExecutor
	 */
	public ControllableThreadPoolExecutor getShortNetworkPool();
	/**
	 * Get the long running network thread pool.
	 * 
	 * This thread pool is set up for long running network tasks such as large file uploads / 
	 * downloads which can not be broken in to smaller pieces.
	 * 
	 * @return ControllableThreadPoolExecutor
	 */
	public ControllableThreadPoolExecutor getLongNetworkPool();
}
