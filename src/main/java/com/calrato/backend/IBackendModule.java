package com.calrato.backend;

/**
 * This is an empty interface used for identification purposes only.
 * 
 * It contains no members or methods.
 * 
 * @see IBackend.addModule()
 * @see IBackend.getModule()
 */
public interface IBackendModule {}
