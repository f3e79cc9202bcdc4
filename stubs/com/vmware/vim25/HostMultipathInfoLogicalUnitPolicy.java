// Stand-in for a VMware vim25 type (the binding is not available here).
package com.vmware.vim25;

public class HostMultipathInfoLogicalUnitPolicy {
	private String policy;

	public String getPolicy() { return policy; }
	public void setPolicy(String policy) { this.policy = policy; }
}
