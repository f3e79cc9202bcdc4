// Stand-in for a VMware vim25 type (the binding is not available here).
package com.vmware.vim25;

public class PrivilegeAvailability {
	private String privId;
	private boolean isGranted;

	public String getPrivId() { return privId; }
	public void setPrivId(String privId) { this.privId = privId; }
	public boolean isIsGranted() { return isGranted; }
	public void setIsGranted(boolean isGranted) { this.isGranted = isGranted; }
}
