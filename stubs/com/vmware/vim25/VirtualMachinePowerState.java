// Stand-in for a VMware vim25 enum (the binding is not available here).
package com.vmware.vim25;

public enum VirtualMachinePowerState {
	/**
	 * This stub lacks SUSPENDED, which the vim25 enum has.
	 */
	POWERED_OFF, POWERED_ON
}
