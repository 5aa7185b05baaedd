package com.calrato.backend;

/**
 * The interface through which a backend is accessible.
 * 
 * Implementations can be stand-alone or proxies to more than one backend depending on what makes sense for your application.
 * 
 * @see StandardBackend
 */
public interface IBackend {
	public boolean addModule(String stringIdentifier, IBackendModule manager);
	/**
	 * In StandardBackend classType must equal the module's exact runtime class. A superclass or
	 * interface gives null.
	 */
	public IBackendModule getModule(String stringIdentifier, Class<? extends IBackendModule> classType);
	public IBackendServiceProvider getBackendServiceProvider();
}
