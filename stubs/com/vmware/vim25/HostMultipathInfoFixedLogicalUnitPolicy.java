// Stand-in for a VMware vim25 type (the binding is not available here).
package com.vmware.vim25;

public class HostMultipathInfoFixedLogicalUnitPolicy extends HostMultipathInfoLogicalUnitPolicy {
	private String prefer;

	public String getPrefer() { return prefer; }
	public void setPrefer(String prefer) { this.prefer = prefer; }
}
