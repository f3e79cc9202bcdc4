/*
 * Hands database initialisation and readiness checks to the DAO and builds a REST client for an
 * array from its stored IP, authentication, thumbprint and version.
 */
package com.selsario.vcp.services;

import com.selsario.intelliflashapi.rest.PluginHttpClient;
import com.selsario.vcp.dao.SelsarioBaseDao;
import com.selsario.vcp.exception.VCPException;
import com.selsario.vcp.model.IntelliFlashArray;
import com.selsario.vcp.model.IntelliFlashArrayInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SystemServiceImpl implements SystemService {
	private static final Log _logger = LogFactory.getLog(SystemServiceImpl.class);

	private SelsarioBaseDao selsarioBaseDao;
	
	@Override
	public void initDatabase() {
		selsarioBaseDao.initializeDB();
	}
	
	@Override
	public boolean databaseInitReady() {
		return selsarioBaseDao.isDbPathDetermined();
	}
	
	@Override
	public PluginHttpClient getAPIClient(IntelliFlashArray ifa) {
		// The array is reduced to its info object, so both overloads share the same validation
		// below.
		return getAPIClient(ifa.getInfoObject());
	}

	@Override
	public PluginHttpClient getAPIClient(IntelliFlashArrayInfo ifaInfo) {
		// The info, its IP and its authentication must all be non-null. The thumbprint and version
		// are not checked and are passed on unchanged.
		if (ifaInfo != null && ifaInfo.ip != null && ifaInfo.authentication != null) {

			// A new client is built on every call, and none is cached.
			return new PluginHttpClient(ifaInfo.ip, ifaInfo.authentication, ifaInfo.thumbPrint, ifaInfo.intelliFlashVersion);
		}
		throw new VCPException("Unable to read IP or auth data with given IFA.");
	}
	
	public void setSelsarioBaseDao(SelsarioBaseDao selsarioBaseDao) {
		this.selsarioBaseDao = selsarioBaseDao;
	}
}
