package com.selsario.vcp.services;

import com.selsario.intelliflashapi.rest.PluginHttpClient;
import com.selsario.vcp.model.IntelliFlashArray;
import com.selsario.vcp.model.IntelliFlashArrayInfo;

/**
 * Describes general system level interface.
 *
 */
public interface SystemService {
	/**
	 * Initialize a database.
	 */
	void initDatabase();
	
	/**
	 * @return true when the database path has been determined
	 */
	boolean databaseInitReady();
	
	/**
	 * @param ifa target array
	 * @return API client for the given array
	 */
	PluginHttpClient getAPIClient(IntelliFlashArray ifa);
	
	/**
	 * @param info target array info
	 * @return API client for the given array info
	 */
	PluginHttpClient getAPIClient(IntelliFlashArrayInfo info);
}
