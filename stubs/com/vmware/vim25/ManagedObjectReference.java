// Stand-in for a VMware vim25 type (the binding is not available here).
package com.vmware.vim25;

public class ManagedObjectReference {
	private String type;
	private String value;
	private String serverGuid;

	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }
	public String getServerGuid() { return serverGuid; }
	public void setServerGuid(String serverGuid) { this.serverGuid = serverGuid; }
}
