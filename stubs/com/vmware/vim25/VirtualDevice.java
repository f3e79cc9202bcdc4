// Stand-in for a VMware vim25 type (the binding is not available here).
package com.vmware.vim25;

public class VirtualDevice {
	private Description deviceInfo;
	private VirtualDeviceBackingInfo backing;

	public Description getDeviceInfo() { return deviceInfo; }
	public void setDeviceInfo(Description deviceInfo) { this.deviceInfo = deviceInfo; }
	public VirtualDeviceBackingInfo getBacking() { return backing; }
	public void setBacking(VirtualDeviceBackingInfo backing) { this.backing = backing; }
}
