// Stand-in for a VMware vim25 type (the binding is not available here).
package com.vmware.vim25;

public class VirtualMachineConfigInfo {
	private String name;
	private VirtualHardware hardware;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public VirtualHardware getHardware() { return hardware; }
	public void setHardware(VirtualHardware hardware) { this.hardware = hardware; }
}
