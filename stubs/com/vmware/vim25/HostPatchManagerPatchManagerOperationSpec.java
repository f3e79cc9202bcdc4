// Stand-in for a VMware vim25 type (the binding is not available here).
package com.vmware.vim25;

public class HostPatchManagerPatchManagerOperationSpec {
	private String cmdOption;

	public String getCmdOption() { return cmdOption; }
	public void setCmdOption(String cmdOption) { this.cmdOption = cmdOption; }
}
