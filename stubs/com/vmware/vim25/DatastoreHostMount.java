// Stand-in for a VMware vim25 type (the binding is not available here).
package com.vmware.vim25;

public class DatastoreHostMount {
	private ManagedObjectReference key;

	public ManagedObjectReference getKey() { return key; }
	public void setKey(ManagedObjectReference key) { this.key = key; }
}
