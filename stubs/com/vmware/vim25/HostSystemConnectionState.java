// Stand-in for a VMware vim25 enum (the binding is not available here).
package com.vmware.vim25;

/**
 * Has no value() or fromValue(), unlike the vim25 enum.
 */
public enum HostSystemConnectionState {
	CONNECTED, DISCONNECTED, NOT_RESPONDING
}
