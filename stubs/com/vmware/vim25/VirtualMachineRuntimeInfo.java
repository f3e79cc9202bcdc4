// Stand-in for a VMware vim25 type (the binding is not available here).
package com.vmware.vim25;

public class VirtualMachineRuntimeInfo {
	private VirtualMachinePowerState powerState;
	private ManagedObjectReference host;

	public VirtualMachinePowerState getPowerState() { return powerState; }
	public void setPowerState(VirtualMachinePowerState powerState) { this.powerState = powerState; }
	public ManagedObjectReference getHost() { return host; }
	public void setHost(ManagedObjectReference host) { this.host = host; }
}
