// Stand-in for a VMware vim25 type (the binding is not available here).
package com.vmware.vim25;

public class HostFileSystemVolume {
	private String type;

	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
}
