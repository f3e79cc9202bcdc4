// Stand-in for a VMware vim25 type (the binding is not available here).
package com.vmware.vim25;

public class HostIpConfig {
	private String ipAddress;

	public String getIpAddress() { return ipAddress; }
	public void setIpAddress(String ipAddress) { this.ipAddress = ipAddress; }
}
