package com.selsario.vcp.services;

import com.vmware.vim25.ManagedObjectReference;

/**
 * Selsario VCP permission verify interface.
 *
 */
public interface SelsarioPrivilegeChecker {
	/**
	 * Check permission against input moRef according to an input privilegeToCheck.
	 * @param entity source entity
	 * @param privilegeToCheck input privilege
	 * @return true only when the verify on given entity according to input privilege passes
	 */
	boolean hasPermission(Object entity, String privilegeToCheck);

	/**
	 * Checks one privilege on one managed object reference. The implementation shown returns true
	 * or throws; a null reference is checked against the root folder.
	 */
	boolean hasPermission(ManagedObjectReference mor, String privilegeToCheck);

	/**
	 * 
	 * @param mors Array of mors to check
	 * @param privilegesToCheck Array of privileges to check.
	 * @return true if permission is granted in at least one mor against at least one privilege.
	 */
	boolean hasPermissionInAny(ManagedObjectReference[] mors, String[] privilegesToCheck);

	/**
	 * 
	 * @param mors Array of mors to check
	 * @param privilegesToCheck Array of privileges to check.
	 * @return true if permission is granted in all mor against all privileges.
	 */
	boolean hasPermissionInAll(ManagedObjectReference[] mors, String[] privilegesToCheck);
}
