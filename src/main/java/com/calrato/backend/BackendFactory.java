package com.calrato.backend;

import android.content.Context;

import com.calrato.android.videoslideshow.billing.V3PurchaseBackendModule;
import com.calrato.android.videoslideshow.usersongs.UserSongsBackendModule;

/**
 * Factory to handle setup of backend modules and instantiation of StandardBackend instances.
 */
public class BackendFactory {
	private static BackendFactory sharedFactory = null;
	
	/**
	 * Instantiate a new StandardBackend.
	 * 
	 * @param ctx The Context to pass to the backend
	 * @param moduleIdentifiers An array of strings that the Factory should use during initialization to determine which Modules to instantiate and register.
	 * 
	 * @return A StandardBackend with the requested modules registered
	 */
	public static StandardBackend instantiateNewBackend(Context ctx, String[] moduleIdentifiers) 
	{
		// The factory is created on first use and reused for every later backend.
		if (sharedFactory == null)
			sharedFactory = new BackendFactory();
		
		return sharedFactory.createBackend(ctx, moduleIdentifiers);
	}
	
	private StandardBackend createBackend(Context ctx, String[] moduleIdentifiers) 
	{
		StandardBackend b = new StandardBackend(ctx);
		// Unrecognized identifiers are skipped. A repeated identifier builds a second module,
		// which addModule rejects.
		for(String identifier : moduleIdentifiers) {
			if (identifier.equals(V3PurchaseBackendModule.PURCHASE_BACKEND_MODULE_IDENTIFIER))
				addV3PurchaseModule(b, ctx);
			else if(identifier.equals(UserSongsBackendModule.USER_SONGS_BACKEND_MODULE_IDENTIFIER))
				addUserSongsModule(b, ctx);
		}
				
		return b;
	}
		
	private void addV3PurchaseModule(StandardBackend b, Context ctx) 
	{
		V3PurchaseBackendModule v3pbm = new V3PurchaseBackendModule(ctx, b.getBackendServiceProvider());
		b.addModule(V3PurchaseBackendModule.PURCHASE_BACKEND_MODULE_IDENTIFIER, v3pbm);
		// Setup starts only after registration, so getModule can already return this module while
		// setup runs.
		v3pbm.startSetup();
	}
	
	private void addUserSongsModule(StandardBackend b, Context ctx) 
	{
		// Unlike the purchase module, this module gets no setup call here.
		UserSongsBackendModule usbm = new UserSongsBackendModule(ctx, b.getBackendServiceProvider());
		b.addModule(UserSongsBackendModule.USER_SONGS_BACKEND_MODULE_IDENTIFIER, usbm);
	}
}
