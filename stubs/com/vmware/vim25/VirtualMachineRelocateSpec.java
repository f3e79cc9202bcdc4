// Stand-in for a VMware vim25 type (the binding is not available here).
package com.vmware.vim25;

public class VirtualMachineRelocateSpec {
	private ManagedObjectReference pool;
	private ManagedObjectReference host;

	public ManagedObjectReference getPool() { return pool; }
	public void setPool(ManagedObjectReference pool) { this.pool = pool; }
	public ManagedObjectReference getHost() { return host; }
	public void setHost(ManagedObjectReference host) { this.host = host; }
}
