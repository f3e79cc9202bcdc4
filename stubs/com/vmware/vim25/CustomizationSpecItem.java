// Stand-in for a VMware vim25 type (the binding is not available here).
package com.vmware.vim25;

public class CustomizationSpecItem {
	private CustomizationSpecInfo info;
	private CustomizationSpec spec;

	public CustomizationSpecInfo getInfo() { return info; }
	public void setInfo(CustomizationSpecInfo info) { this.info = info; }
	public CustomizationSpec getSpec() { return spec; }
	public void setSpec(CustomizationSpec spec) { this.spec = spec; }
}
