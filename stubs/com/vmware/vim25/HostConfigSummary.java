// Stand-in for a VMware vim25 type (the binding is not available here).
package com.vmware.vim25;

public class HostConfigSummary {
	private AboutInfo product;

	public AboutInfo getProduct() { return product; }
	public void setProduct(AboutInfo product) { this.product = product; }
}
