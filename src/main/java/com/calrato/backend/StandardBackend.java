/*
 * Holds named backend modules alongside one service provider built from the constructor's context;
 * each identifier keeps one module, returned only on an exact class match.
 */
package com.calrato.backend;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class StandardBackend implements IBackend {
	protected IBackendServiceProvider mServiceProvider;

	protected Map<String, IBackendModule> mModules = new HashMap<String, IBackendModule>();
		
	public StandardBackend(Context ctx) 
	{
		mServiceProvider = new StandardBackendServiceProvider(ctx);
	}
	
	/**
	 * Returns false and leaves the map unchanged for a null argument or an identifier already in
	 * use, so the first module registered under a name stays.
	 */
	public boolean addModule(String moduleIdentifier, IBackendModule module) 
	{
		boolean success = false;
		
		// Do not allow a null module or identifier.
		if ( (module != null) && (moduleIdentifier != null) ) {
			if (mModules != null) {
				// Do not allow overwriting an existing module
				if(mModules.get(moduleIdentifier) == null) {
					mModules.put(moduleIdentifier, module);
					success = true;
				}
			}
		}			
		return success;
	}
	
	public IBackendModule getModule(String identifier, Class<? extends IBackendModule> classType) 
	{
		IBackendModule manager = mModules.get(identifier);
		
		// Exact class equality, so asking with a superclass or interface of the stored module
		// yields null.
		if( (manager != null) && manager.getClass().equals(classType) ) {
			return manager;
		}
		return null;
	}
	
	public IBackendServiceProvider getBackendServiceProvider() 
	{
		return mServiceProvider;
	}
}
