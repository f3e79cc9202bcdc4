// Stand-in for a VMware vim25 type (the binding is not available here).
package com.vmware.vim25;

public class VirtualDeviceFileBackingInfo extends VirtualDeviceBackingInfo {
	private ManagedObjectReference datastore;

	public ManagedObjectReference getDatastore() { return datastore; }
	public void setDatastore(ManagedObjectReference datastore) { this.datastore = datastore; }
}
