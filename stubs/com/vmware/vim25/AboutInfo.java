// Stand-in for a VMware vim25 type (the binding is not available here).
package com.vmware.vim25;

public class AboutInfo {
	private String version;

	public String getVersion() { return version; }
	public void setVersion(String version) { this.version = version; }
}
