// Stand-in for a VMware vim25 type (the binding is not available here).
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class EntityPrivilege {
	private ManagedObjectReference entity;
	private List<PrivilegeAvailability> privAvailability;

	public ManagedObjectReference getEntity() { return entity; }
	public void setEntity(ManagedObjectReference entity) { this.entity = entity; }
	public List<PrivilegeAvailability> getPrivAvailability() { if (privAvailability == null) privAvailability = new ArrayList<>(); return privAvailability; }
}
