// Stand-in for a VMware vim25 type (the binding is not available here).
package com.vmware.vim25;

public class DatastoreInfo {
	private String name;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
}
