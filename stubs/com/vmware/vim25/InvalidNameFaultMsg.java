// Stand-in for a VMware vim25 fault (the binding is not available here).
package com.vmware.vim25;

/**
 * No fault-info constructor or getFaultInfo(), unlike vim25.
 */
public class InvalidNameFaultMsg extends Exception {
	public InvalidNameFaultMsg(String message) {
		super(message);
	}
}
