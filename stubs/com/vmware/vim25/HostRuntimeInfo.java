// Stand-in for a VMware vim25 type (the binding is not available here).
package com.vmware.vim25;

public class HostRuntimeInfo {
	private HostSystemConnectionState connectionState;

	public HostSystemConnectionState getConnectionState() { return connectionState; }
	public void setConnectionState(HostSystemConnectionState connectionState) { this.connectionState = connectionState; }
}
