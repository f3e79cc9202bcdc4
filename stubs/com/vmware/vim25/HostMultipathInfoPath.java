// Stand-in for a VMware vim25 type (the binding is not available here).
package com.vmware.vim25;

public class HostMultipathInfoPath {
	private String key;
	private boolean isWorkingPath;

	public String getKey() { return key; }
	public void setKey(String key) { this.key = key; }
	public boolean isIsWorkingPath() { return isWorkingPath; }
	public void setIsWorkingPath(boolean isWorkingPath) { this.isWorkingPath = isWorkingPath; }
}
