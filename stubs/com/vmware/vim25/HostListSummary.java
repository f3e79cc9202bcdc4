// Stand-in for a VMware vim25 type (the binding is not available here).
package com.vmware.vim25;

public class HostListSummary {
	private boolean rebootRequired;
	private HostConfigSummary config;

	public boolean isRebootRequired() { return rebootRequired; }
	public void setRebootRequired(boolean rebootRequired) { this.rebootRequired = rebootRequired; }
	public HostConfigSummary getConfig() { return config; }
	public void setConfig(HostConfigSummary config) { this.config = config; }
}
