/*
 * Declares management of registered IntelliFlash arrays: create, update, delete, locate, list,
 * register, unregister and refresh, plus listing the datastores on an array. Several operations
 * come in two forms, one addressing the array by URI and one by string id.
 */
package com.selsario.vcp.services;

import com.selsario.intelliflashapi.entity.DatastoreInfoObject;
import com.selsario.vcp.model.IntelliFlashArray;
import com.selsario.vcp.model.IntelliFlashArrayInfo;

import java.net.URI;
import java.sql.SQLException;
import java.util.Map;

public interface IntelliFlashArrayService {

	public Map<String, Object> handleIntelliFlashArrayActions(String actionUid,
			URI intelliFlashArrayUri, String json) throws Exception;

	public URI createIntelliFlashArray(IntelliFlashArrayInfo intelliFlashArrayInfo) throws Exception;

	public boolean updateIntelliFlashArray(URI intelliFlashArrayUri, IntelliFlashArrayInfo intelliFlashArrayInfo) throws Exception;

	public boolean updateIFA(String intelliFlashArrayId, IntelliFlashArrayInfo intelliFlashArrayInfo) throws Exception;

	public boolean deleteIntelliFlashArray(URI intelliFlashArrayUri) throws SQLException;
	
	public boolean deleteIFA(String intelliFlashArrayId) throws SQLException;

	public IntelliFlashArray locateIFA(URI intelliFlashArrayUri);

	public IntelliFlashArray locateIFA(String intelliFlashArrayId);

	
	public IntelliFlashArrayInfo[] retrieveAllIFA();
	public Object deleteAllIFA() throws SQLException;
	public DatastoreInfoObject[] getAllDSOnIFA(String intelliFlashArrayId);

	public boolean registerIFA(IntelliFlashArrayInfo info);
	
	public boolean unregisterIFA(String ifaId);
	
	public void uninstallSelsarioLegacyPlugin(IntelliFlashArrayInfo info);
	
	/**
	 * refreshIFA targets one array by id and can throw SQLException; refreshAllIFA covers all
	 * arrays and declares no checked exception.
	 */
	public boolean refreshIFA(String ifaId) throws SQLException;
	public void refreshAllIFA();
	
}
