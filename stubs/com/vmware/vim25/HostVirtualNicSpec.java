// Stand-in for a VMware vim25 type (the binding is not available here).
package com.vmware.vim25;

public class HostVirtualNicSpec {
	private HostIpConfig ip;

	public HostIpConfig getIp() { return ip; }
	public void setIp(HostIpConfig ip) { this.ip = ip; }
}
