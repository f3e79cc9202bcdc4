// Stand-in for a VMware vim25 type (the binding is not available here).
package com.vmware.vim25;

public class Description {
	private String label;

	public String getLabel() { return label; }
	public void setLabel(String label) { this.label = label; }
}
