/*
 * Declares a startup hook, init, taking no arguments and returning nothing.
 */
package com.selsario.vcp.services;

public interface InitializingService {
	public void init();
}
