// Stand-in for a VMware vim25 type (the binding is not available here).
package com.vmware.vim25;

public class VirtualMachineSummary {
	private ManagedObjectReference vm;
	private VirtualMachineStorageSummary storage;

	public ManagedObjectReference getVm() { return vm; }
	public void setVm(ManagedObjectReference vm) { this.vm = vm; }
	public VirtualMachineStorageSummary getStorage() { return storage; }
	public void setStorage(VirtualMachineStorageSummary storage) { this.storage = storage; }
}
