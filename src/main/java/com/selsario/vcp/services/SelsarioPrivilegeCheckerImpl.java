/*
 * Checks whether the current vSphere user session holds given privileges on entities, using the
 * authorization manager's hasPrivilegeOnEntities. The four public methods all pass through one
 * private hasPermission with a mode: UNANIMOUS requires every returned privilege to be granted,
 * and AFFIRMATIVE accepts the first granted one. That method opens an operation context, reads
 * ServiceContent and VimPort from it, turns non-MOR entities into MORs through the session
 * service, fetches the session key through the property collector, and frees the context in a
 * finally block. A check never returns false: it returns true or throws PluginExceptionBean with
 * NO_PERMISSION.
 */
package com.selsario.vcp.services;

import com.selsario.intelliflashapi.exception.PluginExceptionBean;
import com.selsario.intelliflashapi.exception.PluginExceptionCode;
import com.selsario.vcp.adapter.VMwareBaseUtils;
import com.selsario.vcp.exception.VCPException;
import com.selsario.vcp.model.VcpOperation;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.EntityPrivilege;
import com.vmware.vim25.InvalidPropertyFaultMsg;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PrivilegeAvailability;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.VimPortType;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.usersession.UserSession;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SelsarioPrivilegeCheckerImpl implements SelsarioPrivilegeChecker {
	
	/**
	 * AFFIRMATIVE stops with success at the first granted privilege, and UNANIMOUS stops with
	 * failure at the first denied one.
	 */
	enum PermissionMode {
		AFFIRMATIVE, UNANIMOUS
	}

	@Autowired
	private SelsarioSessionService sessionService;
	
	@Autowired
	protected ObjectReferenceService objectReferenceService;
	
	@Autowired
	private VMwareBaseUtils _vmwBase;

	private final Log logger = LogFactory.getLog(SelsarioPrivilegeCheckerImpl.class);


	@Override
	public boolean hasPermission(Object objRef, String privilegeToCheck) {
		// The entity may be any type, so it goes through constructMOR later unless it is already a
		// MOR.
		return hasPermission(new Object[] { objRef }, new String[] { privilegeToCheck }, PermissionMode.UNANIMOUS);
	}

	@Override
	public boolean hasPermission(ManagedObjectReference mor, String privilegeToCheck) {
		return hasPermission(new ManagedObjectReference[] { mor }, new String[] { privilegeToCheck },
				PermissionMode.UNANIMOUS);
	}

	@Override
	public boolean hasPermissionInAny(ManagedObjectReference[] mors, String[] privilegesToCheck) {
		return hasPermission(mors, privilegesToCheck, PermissionMode.AFFIRMATIVE);
	}

	@Override
	public boolean hasPermissionInAll(ManagedObjectReference[] mors, String[] privilegesToCheck) {
		return hasPermission(mors, privilegesToCheck, PermissionMode.UNANIMOUS);
	}

	/**
	 * Example with two entities and one privilege: AFFIRMATIVE returns true if either entity
	 * grants it, and UNANIMOUS throws if either denies it. If the server returns no results,
	 * UNANIMOUS returns true and AFFIRMATIVE throws.
	 */
	private boolean hasPermission(Object[] entities, String[] privilegesToCheck, PermissionMode mode) {
		UserSession userSession = sessionService.getUserSession();
		if (userSession == null) {
			// This is thrown before the try block, so it reaches the caller as a VCPException and
			// not as NO_PERMISSION.
			throw new VCPException("Invalid User session.");
		}
		VcpOperation opContext = null;
		try {
			Object objRef = null;
			// Only the first entity selects the operation context; the other entities share it.
			if (entities == null || entities.length == 0 || entities[0] == null) {
				objRef = null;
			} else {
				objRef = entities[0];
			}
			ServiceContent serviceContent;
			VimPortType vimPort;

			try {
				// Managed object references and missing entities use the user session's context
				if (objRef instanceof ManagedObjectReference || objRef == null) {
					objRef = userSession;
				}
				opContext = _vmwBase.allocateOpContext(objRef, userSession);
				serviceContent = _vmwBase.getOpServiceContent(objRef);
				vimPort = _vmwBase.getOpVimport(objRef);
			} catch (Exception e1) {
				// The original cause is dropped here, and the outer catch then logs only this
				// message and reports NO_PERMISSION.
				throw new VCPException("Unable to get ServiceContent and VIMPort for VCP operations");
			}

			ManagedObjectReference authorizationManager = serviceContent.getAuthorizationManager();
			// With no entity given, the check runs against the inventory root folder.
			if (entities == null || entities.length == 0 || entities[0] == null) {
				entities = new ManagedObjectReference[] { serviceContent.getRootFolder() };
			}

			List<ManagedObjectReference> entitesRef = new ArrayList<ManagedObjectReference>(entities.length);
			for (Object entity : entities) {
				if (entity instanceof ManagedObjectReference) {
					entitesRef.add((ManagedObjectReference) entity);
				} else {
					// Entities that are not MORs are resolved by the session service.
					entitesRef.add(sessionService.constructMOR(entity));
				}
			}

			// One server call covers every entity and privilege pair for the current session key.
			List<EntityPrivilege> entityPrivileges = vimPort.hasPrivilegeOnEntities(authorizationManager, entitesRef,
					getCurrentUserSessionKey(serviceContent, vimPort), Arrays.asList(privilegesToCheck));
			for (EntityPrivilege entityPrivilege : entityPrivileges) {
				for (PrivilegeAvailability privilegeAvailability : entityPrivilege.getPrivAvailability()) {
					if (!privilegeAvailability.isIsGranted()) {
						// In UNANIMOUS mode a single denial ends the check. In AFFIRMATIVE mode
						// the denial is skipped and the next result is examined.
						if (mode.equals(PermissionMode.UNANIMOUS)) {
							throw new PluginExceptionBean(PluginExceptionCode.NO_PERMISSION);
						}
						continue;
					} else if (mode.equals(PermissionMode.AFFIRMATIVE)) {
						return true;
					}
				}
			}
		} catch (PluginExceptionBean e1) {
			// This is rethrown unchanged so the general handler below does not log it as an error
			// or wrap it again.
			throw e1;
		} catch (Exception e) {
			logger.error("Unable to verify permissions: " + e.getMessage());
			throw new PluginExceptionBean(PluginExceptionCode.NO_PERMISSION);
		} finally {
			// This runs on every exit, including the early return true and any exception.
			_vmwBase.freeOpContext(opContext);
		}

		// Reaching here in AFFIRMATIVE mode means nothing was granted, and in UNANIMOUS mode it
		// means nothing was denied.
		if (mode.equals(PermissionMode.AFFIRMATIVE)) {
			throw new PluginExceptionBean(PluginExceptionCode.NO_PERMISSION);
		}
		return true;
	}

	/**
	 * Lets the session service be supplied without autowiring.
	 */
	public void setSessionService(SelsarioSessionService sessionService) {
		this.sessionService = sessionService;
	}

	/**
	 * Reads SessionManager.currentSession through the property collector and returns the key of
	 * that vim25 UserSession, which is a different type from the vise UserSession used above. It
	 * returns null if the first object or property is missing.
	 */
	private String getCurrentUserSessionKey(ServiceContent serviceContent, VimPortType vimPort)
			throws RemoteException, InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {

		PropertySpec pSpec = new PropertySpec();
		// With all set to false, only the listed currentSession path is fetched.
		pSpec.setAll(Boolean.FALSE);
		pSpec.setType("SessionManager");
		pSpec.getPathSet().add("currentSession");

		ObjectSpec oSpec = new ObjectSpec();
		oSpec.setObj(serviceContent.getSessionManager());

		PropertyFilterSpec pfSpec = new PropertyFilterSpec();
		pfSpec.getObjectSet().add(oSpec);
		pfSpec.getPropSet().add(pSpec);

		List<PropertyFilterSpec> pfSpecs = new ArrayList<PropertyFilterSpec>();
		pfSpecs.add(pfSpec);

		List<ObjectContent> objs = vimPort.retrieveProperties(serviceContent.getPropertyCollector(), pfSpecs);
		if (objs != null && objs.get(0) != null) {
			List<DynamicProperty> dProps = objs.get(0).getPropSet();
			if (dProps != null && dProps.get(0) != null)
				return ((com.vmware.vim25.UserSession) dProps.get(0).getVal()).getKey();
		}

		return null;
	}
}
