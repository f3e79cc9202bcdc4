// Stand-in for a VMware vim25 type (the binding is not available here).
package com.vmware.vim25;

public class VirtualMachineCloneSpec {
	private VirtualMachineRelocateSpec location;
	private boolean template;
	private boolean powerOn;

	public VirtualMachineRelocateSpec getLocation() { return location; }
	public void setLocation(VirtualMachineRelocateSpec location) { this.location = location; }
	public boolean isTemplate() { return template; }
	public void setTemplate(boolean template) { this.template = template; }
	public boolean isPowerOn() { return powerOn; }
	public void setPowerOn(boolean powerOn) { this.powerOn = powerOn; }
}
