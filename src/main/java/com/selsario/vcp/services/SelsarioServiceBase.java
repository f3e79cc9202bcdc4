/*
 * Shared base for service classes that holds their common collaborators and resolves an array
 * record by name through the DAO.
 */
package com.selsario.vcp.services;

import com.selsario.vcp.dao.IntelliFlashDao;
import com.selsario.vcp.exception.VCPException;
import com.selsario.vcp.model.IntelliFlashArray;
import com.selsario.vcp.vmware.dataservice.ModelObjectUriResolver;
import com.vmware.vise.data.query.ObjectReferenceService;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SelsarioServiceBase {
	protected static final String VCP_SERVER_GUID_SUFFIX = "encoded-vcp-source-time";
	protected static final Log _logger = LogFactory.getLog(SelsarioServiceBase.class);
	protected ObjectReferenceService objectReferenceService;
	protected SystemService systemService;
	protected ModelObjectUriResolver uriResolver;
	protected IntelliFlashDao intelliFlashDao;

	protected IntelliFlashArray locateIFA(String name) {
		// The lookup must match exactly one record. No match raises -3000002 and several matches
		// raise -3000003, so callers never have to handle an empty or ambiguous result.
		List<IntelliFlashArray> list = intelliFlashDao.queryIFAByKVPair("name", name);
		if (list == null || list.isEmpty()) {
			throw new VCPException("-3000002", "Locate failed. Cannot find target IFA array in DB: " + name);
		}
		if (list.size() > 1) {
			throw new VCPException("-3000003", "Locate failed. Found multiple IFA with same name: " + name);
		}

		return list.get(0);
	}
}
